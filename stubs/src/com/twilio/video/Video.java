// Stand-in for Twilio Video's Video: connects to an in-JVM room; the identity comes from the token's JWT payload.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Video {
    private Video() {
    }

    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        Room room = new Room(options.roomName, listener);
        String identity = identityOf(options.token);
        if (identity == null) {
            room.fail(new TwilioException("Invalid Access Token"));
        } else {
            room.join(identity, options.videoTracks);
        }
        return room;
    }

    /**
     * Reads a top-level identity field from the token's second dot-separated part and checks no
     * signature or expiry, unlike Twilio's server-side token validation.
     */
    static String identityOf(String token) {
        try {
            String json = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            JsonElement id = new JsonParser().parse(json).getAsJsonObject().get("identity");
            String identity = id == null || id.isJsonNull() ? null : id.getAsString();
            return identity == null || identity.isEmpty() ? null : identity;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
