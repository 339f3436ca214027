package com.vallanor.violininstrumental;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, in the app's default preferences.
 */
final class PodcastPreferences {
    static final String PLAYBACK_MODE_KEY = "playback_mode";

    private PodcastPreferences() {
    }

    /** The saved mode, STREAM when none or an unknown name is saved. */
    static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE_KEY, PlaybackMode.STREAM.name());
        for (PlaybackMode mode : PlaybackMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PlaybackMode.STREAM;
    }
}
