// Stand-in for Twilio Video's ConnectOptions: token, room name and the tracks and preferences to connect with.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class ConnectOptions {
    String token;
    String roomName;
    boolean dominantSpeaker;
    boolean automaticSubscription = true;
    List<LocalAudioTrack> audioTracks = new ArrayList<>();
    List<LocalVideoTrack> videoTracks = new ArrayList<>();
    List<AudioCodec> audioCodecs = new ArrayList<>();
    List<VideoCodec> videoCodecs = new ArrayList<>();
    EncodingParameters encodingParameters;

    private ConnectOptions() {
    }

    public static class Builder {
        private final ConnectOptions o = new ConnectOptions();

        public Builder(String token) {
            o.token = token;
        }

        public Builder roomName(String roomName) {
            o.roomName = roomName;
            return this;
        }

        public Builder enableDominantSpeaker(boolean enable) {
            o.dominantSpeaker = enable;
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> tracks) {
            o.audioTracks = tracks;
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> tracks) {
            o.videoTracks = tracks;
            return this;
        }

        public Builder preferAudioCodecs(List<AudioCodec> codecs) {
            o.audioCodecs = codecs;
            return this;
        }

        public Builder preferVideoCodecs(List<VideoCodec> codecs) {
            o.videoCodecs = codecs;
            return this;
        }

        public Builder encodingParameters(EncodingParameters parameters) {
            o.encodingParameters = parameters;
            return this;
        }

        public Builder enableAutomaticSubscription(boolean enable) {
            o.automaticSubscription = enable;
            return this;
        }

        /**
         * Returns the one object the builder keeps filling, so builder calls made after build
         * still change it, whereas Twilio's build returns a separate ConnectOptions.
         */
        public ConnectOptions build() {
            return o;
        }
    }
}
