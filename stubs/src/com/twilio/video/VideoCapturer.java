// Stand-in for Twilio Video's VideoCapturer: marker for a source of video frames.
package com.twilio.video;

public interface VideoCapturer {
}
