// Stand-in for Twilio Video's RemoteVideoTrack: another participant's video track.
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    RemoteVideoTrack() {
        super(true);
    }
}
