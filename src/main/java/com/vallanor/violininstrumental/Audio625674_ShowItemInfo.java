/*
 * A Runnable that fills Audio625674's track-info fields from the AudioItem alone, leaving artist,
 * album, year and the Shoutcast field blank. It then removes dialog 3 and shows dialog 2.
 */
package com.vallanor.violininstrumental;

final class Audio625674_ShowItemInfo implements Runnable {
    final Audio625674 audio;
    final AudioItem item;

    Audio625674_ShowItemInfo(Audio625674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.prepareTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
