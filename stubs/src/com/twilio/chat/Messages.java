// Stand-in for Twilio Programmable Chat's Messages: sending, paging and consumption of a channel's messages.
package com.twilio.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /**
     * Media is read, and its stream closed, on the calling thread, and the message is stored
     * directly, with no round trip to Twilio's service.
     */
    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        Hub.State state = channel.state;
        String author = channel.client.identity;
        Message.Media media = null;
        if (options.stream != null) {
            try (InputStream in = options.stream) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                media = new Message.Media(Hub.sid("ME"), options.contentType, options.fileName, bytes.toByteArray());
            } catch (IOException e) {
                if (listener != null) Hub.post(() -> listener.onError(new ErrorInfo("Media read failed: " + e.getMessage())));
                return;
            }
        }
        Member member = state.members.get(author);
        Message message = new Message(Hub.sid("IM"), state.messages.size(), author,
                member != null ? member : new Member(author), options.body, new Date(), media);
        state.messages.add(message);
        if (listener != null) Hub.post(() -> listener.onSuccess(message));
        Hub.toChannelListeners(state, null, (ch, l) -> l.onMessageAdded(message));
        for (ChatClient c : Hub.memberClients(state)) {
            Channel view = c.view(state);
            c.emit(l -> l.onChannelUpdated(view, Channel.UpdateReason.LAST_MESSAGE));
        }
    }

    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        deliver(channel.state.messages.size(), count, listener);
    }

    public void getMessagesBefore(long index, int count, CallbackListener<List<Message>> listener) {
        deliver((int) Math.max(0, Math.min(index, channel.state.messages.size())), count, listener);
    }

    private void deliver(int end, int count, CallbackListener<List<Message>> listener) {
        List<Message> page = new ArrayList<>(channel.state.messages.subList(Math.max(0, end - count), end));
        Hub.post(() -> listener.onSuccess(page));
    }

    public void setAllMessagesConsumedWithResult(CallbackListener<Long> listener) {
        channel.state.consumed.put(channel.client.identity, (long) channel.state.messages.size() - 1);
        if (listener != null) Hub.post(() -> listener.onSuccess(0L));
    }
}
