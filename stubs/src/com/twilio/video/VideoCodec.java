// Stand-in for Twilio Video's VideoCodec: base of the preferred video codecs.
package com.twilio.video;

public abstract class VideoCodec {
}
