// Stand-in for Twilio Programmable Chat's ProgressListener: progress of a media download.
package com.twilio.chat;

public abstract class ProgressListener {
    public abstract void onStarted();

    public abstract void onProgress(long bytes);

    public abstract void onCompleted(String mediaSid);
}
