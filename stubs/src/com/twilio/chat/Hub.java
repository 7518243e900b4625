// Stand-in for Twilio Programmable Chat's service: the in-process registry of channels and clients shared by every ChatClient.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Unlike Twilio, whose chat state lives on its service, channels and clients here sit in static
 * collections of this JVM, and callbacks sent through this class are posted to the main looper.
 */
final class Hub {
    static final Map<String, State> channels = new LinkedHashMap<>();
    static final List<ChatClient> clients = new ArrayList<>();
    private static Handler handler;

    private Hub() {
    }

    static final class State {
        final String sid;
        final JSONObject attributes = new JSONObject();
        final List<Message> messages = new ArrayList<>();
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, Long> consumed = new HashMap<>();
        final Map<String, Runnable> typingEnds = new HashMap<>();

        State(String sid) {
            this.sid = sid;
        }
    }

    static State channel(String sid) {
        State state = channels.get(sid);
        if (state == null) {
            state = new State(sid);
            channels.put(sid, state);
        }
        return state;
    }

    static Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) handler = new Handler(main);
        return handler;
    }

    static void post(Runnable r) {
        handler().post(r);
    }

    static String sid(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    static List<ChatClient> memberClients(State state) {
        List<ChatClient> out = new ArrayList<>();
        for (ChatClient c : clients) if (state.members.containsKey(c.identity)) out.add(c);
        return out;
    }

    /** Posts an event to the channel listeners of every member client, skipping identity {@code except}. */
    static void toChannelListeners(State state, String except, BiConsumer<Channel, ChannelListener> event) {
        for (ChatClient c : memberClients(state)) {
            if (c.identity.equals(except)) continue;
            Channel view = c.views.get(state.sid);
            if (view == null) continue;
            for (ChannelListener l : new ArrayList<>(view.listeners)) post(() -> event.accept(view, l));
        }
    }
}
