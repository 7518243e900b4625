// Stand-in for Twilio Video's RemoteAudioTrackPublication: named in RemoteParticipant.Listener only.
package com.twilio.video;

public class RemoteAudioTrackPublication {
}
