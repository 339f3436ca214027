/*
 * A Runnable that removes dialog 3 from Audio625674 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.vallanor.violininstrumental;

import android.widget.Toast;

final class Audio625674_ShowTrackInfoError implements Runnable {
    final Audio625674 audio;

    Audio625674_ShowTrackInfoError(Audio625674 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
