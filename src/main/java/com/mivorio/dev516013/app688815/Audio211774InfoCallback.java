/*
 * When track info arrives, this closes the owner's "getting track info" dialog and clears its task
 * reference. It then fills the owner's track-info fields from the result and the audio item, and
 * opens the track-info dialog. A null result leaves artist, album and year empty, and the title
 * and description always come from the item.
 */
package com.mivorio.dev516013.app688815;

final class Audio211774InfoCallback
implements InfoCallback {
    final Audio211774 outer;
    final AudioItem item;

    Audio211774InfoCallback(Audio211774 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(Audio211774.idDialogGettingTrackInfo);
    	outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog so the owner's state reports the track-info dialog as showing.
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(Audio211774.idDialogTrackInfo);
    }
}
