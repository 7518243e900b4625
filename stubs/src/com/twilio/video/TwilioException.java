// Stand-in for Twilio Video's TwilioException: an error reported to the room listener.
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(String message) {
        super(message);
    }
}
