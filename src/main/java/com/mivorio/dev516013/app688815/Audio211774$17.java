package com.mivorio.dev516013.app688815;

final class Audio211774$17
implements InfoCallback {
    final Audio211774 outer;
    final AudioItem val$item;

    Audio211774$17(Audio211774 audio211774,AudioItem audioItem) {
        this.outer = audio211774;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// This follows the fallback Runnable, but fills artist, album and year from trackInfo. A
    	// null result blanks them. Title and description always come from the item.
    	outer.removeDialog(3);
    	outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.val$item.title;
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
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
    }
}
