// Stand-in for Twilio Video's RemoteDataTrack: named in RemoteParticipant.Listener only.
package com.twilio.video;

public class RemoteDataTrack {
}
