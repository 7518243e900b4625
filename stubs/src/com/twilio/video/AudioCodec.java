// Stand-in for Twilio Video's AudioCodec: base of the preferred audio codecs.
package com.twilio.video;

public abstract class AudioCodec {
}
