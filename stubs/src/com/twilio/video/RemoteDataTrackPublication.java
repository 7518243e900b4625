// Stand-in for Twilio Video's RemoteDataTrackPublication: named in RemoteParticipant.Listener only.
package com.twilio.video;

public class RemoteDataTrackPublication {
}
