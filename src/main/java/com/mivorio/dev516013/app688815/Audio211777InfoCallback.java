/*
 * When a track-info lookup finishes, copies the item's title and description and the lookup's
 * artist, album and year into the activity's fields, clears the pending task and item, and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev516013.app688815;

final class Audio211777InfoCallback implements InfoCallback {
	final Audio211777 activity;
	final AudioItem item;
	
	Audio211777InfoCallback(Audio211777 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
	    activity.removeDialog(3);
	    activity.trackInfoTask = null;
	    activity.trackInfoTitle = item.title;
	    // A null result still shows the dialog, with empty strings instead of null values.
	    if (trackinfo != null) {
	        activity.trackInfoArtist = trackinfo.artist;
	        activity.trackInfoAlbum = trackinfo.album;
	        activity.trackInfoYear = trackinfo.year;
	    } else {
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	    }
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.pendingTrackItem = null;
	    activity.showDialog(2);
	}
}
