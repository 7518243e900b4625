// Stand-in for Twilio Video's RemoteAudioTrack: named in RemoteParticipant.Listener only.
package com.twilio.video;

public class RemoteAudioTrack {
}
