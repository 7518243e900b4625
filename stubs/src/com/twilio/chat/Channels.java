// Stand-in for Twilio Programmable Chat's Channels: channel lookup (made and joined on first use) and subscribed channels.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    public void getChannel(String sid, CallbackListener<Channel> listener) {
        Hub.State state = Hub.channel(sid);
        Channel channel = client.view(state);
        // Unlike Twilio's getChannel, which only fetches, a missing membership here joins this
        // client and fires the join events.
        if (!state.members.containsKey(client.identity)) {
            Member me = new Member(client.identity);
            state.members.put(client.identity, me);
            client.emit(l -> l.onChannelAdded(channel));
            client.emit(l -> l.onChannelJoined(channel));
            Hub.toChannelListeners(state, client.identity, (ch, l) -> l.onMemberAdded(me));
        }
        Hub.post(() -> listener.onSuccess(channel));
    }

    public List<Channel> getSubscribedChannels() {
        List<Channel> out = new ArrayList<>();
        for (Hub.State state : Hub.channels.values()) {
            if (state.members.containsKey(client.identity)) out.add(client.view(state));
        }
        return out;
    }
}
