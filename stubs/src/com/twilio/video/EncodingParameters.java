// Stand-in for Twilio Video's EncodingParameters: maximum audio and video bitrates (0 = no limit).
package com.twilio.video;

public class EncodingParameters {
    public final int maxAudioBitrate;
    public final int maxVideoBitrate;

    public EncodingParameters(int maxAudioBitrate, int maxVideoBitrate) {
        this.maxAudioBitrate = maxAudioBitrate;
        this.maxVideoBitrate = maxVideoBitrate;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EncodingParameters)) return false;
        EncodingParameters p = (EncodingParameters) o;
        return p.maxAudioBitrate == maxAudioBitrate && p.maxVideoBitrate == maxVideoBitrate;
    }

    @Override
    public int hashCode() {
        return 31 * maxAudioBitrate + maxVideoBitrate;
    }
}
