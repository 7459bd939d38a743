/*
 * Shows the track info dialog for an item with no looked-up tags: it closes the waiting dialog,
 * clears the pending lookup, and fills only the title and description from the item.
 */
package com.mivorio.dev516013.app688815;

final class Audio211774EmptyInfoRunnable
implements Runnable {
    final Audio211774 outer;
    final AudioItem item;

    Audio211774EmptyInfoRunnable(Audio211774 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio211774.idDialogGettingTrackInfo);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The info dialog always opens scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio211774.idDialogTrackInfo);
    }
}
