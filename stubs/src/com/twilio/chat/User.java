// Stand-in for Twilio Programmable Chat's User: only its update reasons are used.
package com.twilio.chat;

public class User {
    public enum UpdateReason { FRIENDLY_NAME }
}
