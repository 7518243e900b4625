// Stand-in for Twilio Video's RemoteParticipant: another participant as seen from one room connection.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteParticipant {
    private final String identity;
    private final List<RemoteVideoTrackPublication> videoTracks = new ArrayList<>();
    Listener listener;

    /**
     * Only hasVideo shapes the tracks: at most one video publication, always subscribed with an
     * enabled track, and no audio or data tracks, while Twilio mirrors what the remote participant
     * actually published.
     */
    RemoteParticipant(String identity, boolean hasVideo) {
        this.identity = identity;
        if (hasVideo) videoTracks.add(new RemoteVideoTrackPublication());
    }

    public String getIdentity() {
        return identity;
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        return videoTracks;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant p, RemoteAudioTrackPublication pub);
        void onAudioTrackSubscribed(RemoteParticipant p, RemoteAudioTrackPublication pub, RemoteAudioTrack t);
        void onAudioTrackSubscriptionFailed(RemoteParticipant p, RemoteAudioTrackPublication pub, TwilioException e);
        void onAudioTrackUnpublished(RemoteParticipant p, RemoteAudioTrackPublication pub);
        void onAudioTrackUnsubscribed(RemoteParticipant p, RemoteAudioTrackPublication pub, RemoteAudioTrack t);
        void onDataTrackPublished(RemoteParticipant p, RemoteDataTrackPublication pub);
        void onDataTrackSubscribed(RemoteParticipant p, RemoteDataTrackPublication pub, RemoteDataTrack t);
        void onDataTrackSubscriptionFailed(RemoteParticipant p, RemoteDataTrackPublication pub, TwilioException e);
        void onDataTrackUnpublished(RemoteParticipant p, RemoteDataTrackPublication pub);
        void onDataTrackUnsubscribed(RemoteParticipant p, RemoteDataTrackPublication pub, RemoteDataTrack t);
        void onVideoTrackPublished(RemoteParticipant p, RemoteVideoTrackPublication pub);
        void onVideoTrackSubscribed(RemoteParticipant p, RemoteVideoTrackPublication pub, RemoteVideoTrack t);
        void onVideoTrackSubscriptionFailed(RemoteParticipant p, RemoteVideoTrackPublication pub, TwilioException e);
        void onVideoTrackDisabled(RemoteParticipant p, RemoteVideoTrackPublication pub);
        void onVideoTrackEnabled(RemoteParticipant p, RemoteVideoTrackPublication pub);
        void onVideoTrackUnsubscribed(RemoteParticipant p, RemoteVideoTrackPublication pub, RemoteVideoTrack t);
        void onVideoTrackUnpublished(RemoteParticipant p, RemoteVideoTrackPublication pub);
    }
}
