package com.mivorio.dev516013.app688815;

/**
 * Shows the track-info dialog with only the item's title and description, clearing the other
 * fields so earlier values do not show.
 */
final class Audio211772EmptyInfoRunnable implements Runnable
{
	final Audio211772 owner;
	final AudioItem item;

	Audio211772EmptyInfoRunnable(Audio211772 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio211772.access$5100(owner);
		Audio211772.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio211772.access$4900(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
