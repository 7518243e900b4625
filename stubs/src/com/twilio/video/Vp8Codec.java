// Stand-in for Twilio Video's Vp8Codec: the VP8 video codec preference.
package com.twilio.video;

public class Vp8Codec extends VideoCodec {
    final boolean simulcast;

    public Vp8Codec(boolean simulcast) {
        this.simulcast = simulcast;
    }
}
