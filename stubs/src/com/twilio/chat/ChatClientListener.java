// Stand-in for Twilio Programmable Chat's ChatClientListener: client-level events.
package com.twilio.chat;

public interface ChatClientListener {
    void onChannelAdded(Channel channel);
    void onChannelUpdated(Channel channel, Channel.UpdateReason reason);
    void onChannelDeleted(Channel channel);
    void onChannelSynchronizationChange(Channel channel);
    void onError(ErrorInfo errorInfo);
    void onUserUpdated(User user, User.UpdateReason reason);
    void onUserSubscribed(User user);
    void onUserUnsubscribed(User user);
    void onClientSynchronization(ChatClient.SynchronizationStatus status);
    void onNewMessageNotification(String channelSid, String messageSid, long messageIndex);
    void onAddedToChannelNotification(String channelSid);
    void onInvitedToChannelNotification(String channelSid);
    void onRemovedFromChannelNotification(String channelSid);
    void onNotificationSubscribed();
    void onNotificationFailed(ErrorInfo errorInfo);
    void onConnectionStateChange(ChatClient.ConnectionState state);
    void onTokenExpired();
    void onTokenAboutToExpire();
    void onChannelJoined(Channel channel);
    void onChannelInvited(Channel channel);
}
