package com.mivorio.dev516013.app688815;

final class Audio211770$18 implements Runnable
{
    final AudioItem item;
	final Audio211770 audio;

    Audio211770$18(Audio211770 audio, AudioItem item)
    {
	    this.audio = audio;
        this.item = item;
    }

	@Override
    public final void run()
    {
        // Only the item's title and description are shown. Artist, album, year and Shoutcast text
        // are cleared so that no earlier values remain.
        audio.removeDialog(3);
        audio.setBottomTrackInfo();
        audio.hideViewFlipperIfNeeded();

        audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.clearAPCDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
