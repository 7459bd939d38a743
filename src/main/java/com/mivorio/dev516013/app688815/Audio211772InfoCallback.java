package com.mivorio.dev516013.app688815;

/**
 * Fills the owner's track-info fields from a lookup result, closes dialog 3 and shows dialog 2.
 */
final class Audio211772InfoCallback implements InfoCallback
{
	final Audio211772 owner;
	final AudioItem item;

	Audio211772InfoCallback(Audio211772 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		Audio211772.access$5100(owner);

		owner.trackInfoTitle = item.title;

		// A null result clears artist, album and year so that values from an earlier track are not
		// shown.
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio211772.access$4900(owner);

		owner.showingTrackInfo = true;
		Audio211772.access$5300(owner);

		owner.showDialog(2);
	}
}
