// Stand-in for Twilio Video's VideoTrack: a track with its enabled flag and the renderers attached to it.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    final List<VideoRenderer> renderers = new ArrayList<>();
    boolean enabled;

    VideoTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public void addRenderer(VideoRenderer renderer) {
        if (!renderers.contains(renderer)) renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
