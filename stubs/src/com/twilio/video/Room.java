// Stand-in for Twilio Video's Room: one participant's connection to a room kept by name in this JVM.
package com.twilio.video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Room {
    public enum State { CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED }

    public interface Listener {
        void onConnected(Room room);
        void onConnectFailure(Room room, TwilioException e);
        void onReconnecting(Room room, TwilioException e);
        void onReconnected(Room room);
        void onDisconnected(Room room, TwilioException e);
        void onParticipantConnected(Room room, RemoteParticipant participant);
        void onParticipantDisconnected(Room room, RemoteParticipant participant);
        void onRecordingStarted(Room room);
        void onRecordingStopped(Room room);
    }

    private static final Map<String, List<Room>> ROOMS = new HashMap<>();

    private final String name;
    private final Listener listener;
    private State state = State.CONNECTING;
    private LocalParticipant localParticipant;
    private final Map<Room, RemoteParticipant> remotes = new LinkedHashMap<>();

    Room(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remotes.values());
    }

    void fail(TwilioException e) {
        state = State.DISCONNECTED;
        Video.post(() -> listener.onConnectFailure(this, e));
    }

    /**
     * Peers are other Room objects of this JVM under the same name, not a Twilio media server;
     * connecting completes in one posted step, which is skipped if disconnect ran first.
     */
    void join(String identity, List<LocalVideoTrack> videoTracks) {
        LocalParticipant me = new LocalParticipant(identity);
        if (videoTracks != null) for (LocalVideoTrack t : videoTracks) me.publishTrack(t);
        Video.post(() -> {
            if (state != State.CONNECTING) return;
            state = State.CONNECTED;
            localParticipant = me;
            List<Room> members = ROOMS.computeIfAbsent(name, k -> new ArrayList<>());
            for (Room other : members) {
                remotes.put(other, other.asRemote());
                RemoteParticipant newcomer = asRemote();
                other.remotes.put(this, newcomer);
                Video.post(() -> other.listener.onParticipantConnected(other, newcomer));
            }
            members.add(this);
            listener.onConnected(this);
        });
    }

    /**
     * Peers see only whether video was published at join time; later publishTrack calls never
     * reach them, unlike Twilio.
     */
    private RemoteParticipant asRemote() {
        return new RemoteParticipant(localParticipant.getIdentity(), !localParticipant.videoTracks.isEmpty());
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        List<Room> members = ROOMS.get(name);
        if (members != null && members.remove(this) && members.isEmpty()) ROOMS.remove(name);
        for (Room other : remotes.keySet()) {
            RemoteParticipant leaver = other.remotes.remove(this);
            Video.post(() -> other.listener.onParticipantDisconnected(other, leaver));
        }
        remotes.clear();
        Video.post(() -> listener.onDisconnected(this, null));
    }
}
