package com.mivorio.dev516013.app688815;

final class Audio211770$17 implements InfoCallback
{
    final AudioItem item;
	final Audio211770 audio;

	Audio211770$17(Audio211770 audio, AudioItem item)
    {
	    this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo result)
    {
	    // Dialog 3 is removed before dialog 2 is shown with the new fields.
	    audio.removeDialog(3);
        audio.setBottomTrackInfo();

        audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked instead of
		// keeping values from an earlier track.
		if(result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
        else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.clearAPCDisplay();
        audio.showingTrackInfo = true;
        audio.hideViewFlipperIfNeeded();
        audio.showDialog(2);
    }
}
