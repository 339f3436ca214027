/*
 * A tag-reading callback that removes dialog 3, resets and refills Audio625674's track-info fields
 * from the item and any tag info, then shows dialog 2.
 */
package com.vallanor.violininstrumental;

final class Audio625674_TagInfoCallback implements TrackInfoCallback {
    final Audio625674 audio;
    final AudioItem item;

    Audio625674_TagInfoCallback(Audio625674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo info) {
        audio.removeDialog(3);

        audio.resetTrackInfoState();

        audio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDisplay();
        audio.showDialog(2);
    }

}
