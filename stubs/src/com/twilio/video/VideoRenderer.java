// Stand-in for Twilio Video's VideoRenderer: marker for whatever shows a video track.
package com.twilio.video;

public interface VideoRenderer {
}
