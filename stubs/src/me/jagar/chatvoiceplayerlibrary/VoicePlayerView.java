// Stand-in for jagar ChatVoicePlayer's VoicePlayerView: shows the voice note's file name (no playback).
package me.jagar.chatvoiceplayerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;

/**
 * Shows only the file name; setAudio plays nothing, unlike the library's player view.
 */
public class VoicePlayerView extends LinearLayout {
    private final TextView label;
    private String path;

    public VoicePlayerView(Context context) {
        this(context, null);
    }

    public VoicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        addView(label);
    }

    public void setAudio(String path) {
        this.path = path;
        label.setText(new File(path).getName());
    }

    public void setViewBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
