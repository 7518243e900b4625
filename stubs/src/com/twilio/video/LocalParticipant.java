// Stand-in for Twilio Video's LocalParticipant: this device's identity and published video tracks in a room.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant {
    private final String identity;
    final List<LocalVideoTrack> videoTracks = new ArrayList<>();
    EncodingParameters encodingParameters;

    LocalParticipant(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public boolean publishTrack(LocalVideoTrack track) {
        if (track != null && !videoTracks.contains(track)) videoTracks.add(track);
        return track != null;
    }

    public void setEncodingParameters(EncodingParameters encodingParameters) {
        this.encodingParameters = encodingParameters;
    }
}
