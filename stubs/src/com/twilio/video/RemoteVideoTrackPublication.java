// Stand-in for Twilio Video's RemoteVideoTrackPublication: a subscribed remote video track.
package com.twilio.video;

public class RemoteVideoTrackPublication {
    private final RemoteVideoTrack track = new RemoteVideoTrack();

    public boolean isTrackSubscribed() {
        return true;
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return track;
    }
}
