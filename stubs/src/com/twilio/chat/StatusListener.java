// Stand-in for Twilio Programmable Chat's StatusListener: success/failure callback of a chat call.
package com.twilio.chat;

public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
