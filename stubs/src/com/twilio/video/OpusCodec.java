// Stand-in for Twilio Video's OpusCodec: the Opus audio codec preference.
package com.twilio.video;

public class OpusCodec extends AudioCodec {
}
