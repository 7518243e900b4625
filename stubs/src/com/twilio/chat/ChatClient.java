// Stand-in for Twilio Programmable Chat's ChatClient: a client of the in-process chat service, identified by its token.
package com.twilio.chat;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ChatClient {
    public enum SynchronizationStatus { STARTED, CHANNELS_COMPLETED, COMPLETED, FAILED }

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DENIED, ERROR }

    public static class FCMToken {
        final String token;

        public FCMToken(String token) {
            this.token = token;
        }
    }

    public static class Properties {
        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    final String identity;
    final Map<String, Channel> views = new HashMap<>();
    private final Channels channels = new Channels(this);
    private ChatClientListener listener;
    FCMToken fcmToken;

    private ChatClient(String identity) {
        this.identity = identity;
    }

    public static void create(Context context, String token, Properties properties,
                              CallbackListener<ChatClient> listener) {
        // Identity is read from the token's JWT payload here, with no call to Twilio's service,
        // which checks the token in the real create.
        String identity = identityOf(token);
        if (identity == null) {
            Hub.post(() -> listener.onError(new ErrorInfo(20101, "Invalid access token")));
            return;
        }
        ChatClient client = new ChatClient(identity);
        Hub.clients.add(client);
        Hub.post(() -> {
            listener.onSuccess(client);
            // Only COMPLETED is reported; the Twilio client also reports STARTED and
            // CHANNELS_COMPLETED first.
            client.emit(l -> l.onClientSynchronization(SynchronizationStatus.COMPLETED));
        });
    }

    private static String identityOf(String token) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            JsonElement id = new JsonParser().parse(payload).getAsJsonObject().get("identity");
            String s = id == null || id.isJsonNull() ? null : id.getAsString();
            return s == null || s.isEmpty() ? null : s;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    public Channels getChannels() {
        return channels;
    }

    public String getMyIdentity() {
        return identity;
    }

    public void registerFCMToken(FCMToken token, StatusListener listener) {
        // The token is only kept in a field, while Twilio registers it for push notifications.
        fcmToken = token;
        if (listener != null) Hub.post(listener::onSuccess);
    }

    public void unregisterFCMToken(FCMToken token, StatusListener listener) {
        fcmToken = null;
        if (listener != null) Hub.post(listener::onSuccess);
    }

    Channel view(Hub.State state) {
        Channel view = views.get(state.sid);
        if (view == null) {
            view = new Channel(this, state);
            views.put(state.sid, view);
        }
        return view;
    }

    /** Posts an event to whatever client listener is set when it runs. */
    void emit(Consumer<ChatClientListener> event) {
        Hub.post(() -> {
            if (listener != null) event.accept(listener);
        });
    }
}
