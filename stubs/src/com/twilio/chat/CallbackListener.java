// Stand-in for Twilio Programmable Chat's CallbackListener: result callback of an asynchronous chat call.
package com.twilio.chat;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
