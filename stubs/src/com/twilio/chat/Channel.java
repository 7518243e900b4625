// Stand-in for Twilio Programmable Chat's Channel: one client's view of a shared in-process channel.
package com.twilio.chat;

import android.os.Handler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Channel {
    public enum UpdateReason { LAST_MESSAGE, ATTRIBUTES, FRIENDLY_NAME, UNCONSUMED_MESSAGES_COUNT }

    private static final long TYPING_TIMEOUT_MS = 5000;

    final ChatClient client;
    final Hub.State state;
    final List<ChannelListener> listeners = new ArrayList<>();
    private final Messages messages;

    Channel(ChatClient client, Hub.State state) {
        this.client = client;
        this.state = state;
        this.messages = new Messages(this);
    }

    public String getSid() {
        return state.sid;
    }

    /**
     * Returns the sid, unlike Twilio's Channel, whose friendly name is a separate, settable
     * display name.
     */
    public String getFriendlyName() {
        return state.sid;
    }

    public Messages getMessages() {
        return messages;
    }

    public JSONObject getAttributes() {
        return state.attributes;
    }

    public Date getLastMessageDate() {
        List<Message> all = state.messages;
        return all.isEmpty() ? null : all.get(all.size() - 1).getDateCreatedAsDate();
    }

    public void addListener(ChannelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    public void getUnconsumedMessagesCount(CallbackListener<Long> listener) {
        Long consumed = state.consumed.get(client.identity);
        long count = state.messages.size() - 1 - (consumed == null ? -1 : consumed);
        Hub.post(() -> listener.onSuccess(count));
    }

    public void leave(StatusListener listener) {
        Member gone = state.members.remove(client.identity);
        if (listener != null) Hub.post(listener::onSuccess);
        if (gone != null) Hub.toChannelListeners(state, null, (ch, l) -> l.onMemberDeleted(gone));
    }

    public void typing() {
        String id = client.identity;
        Member me = state.members.get(id);
        if (me == null) return;
        Handler handler = Hub.handler();
        Runnable end = state.typingEnds.remove(id);
        if (end != null) {
            handler.removeCallbacks(end);
        } else {
            Hub.toChannelListeners(state, id, (ch, l) -> l.onTypingStarted(ch, me));
        }
        end = () -> {
            state.typingEnds.remove(id);
            Hub.toChannelListeners(state, id, (ch, l) -> l.onTypingEnded(ch, me));
        };
        state.typingEnds.put(id, end);
        handler.postDelayed(end, TYPING_TIMEOUT_MS);
    }
}
