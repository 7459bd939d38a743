package com.mivorio.dev516013.app688815;

final class Audio211777$18 implements Runnable {
	final Audio211777 activity;
	final AudioItem item;
	
	Audio211777$18(Audio211777 _artlst, AudioItem _item) {
		super();
		activity = _artlst;
		item = _item;
	}

	@Override
	public final void run() {
        // This shows the item's own title and description, with every other field blanked.
        activity.removeDialog(3);
        Audio211777.access$5100(activity);
        Audio211777.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio211777.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

}
