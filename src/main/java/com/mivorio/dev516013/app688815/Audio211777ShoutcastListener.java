package com.mivorio.dev516013.app688815;

final class Audio211777ShoutcastListener implements MetadataTask2.ResultListener {
	final Audio211777 activity;
	final AudioItem item;
	
	Audio211777ShoutcastListener(Audio211777 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatusReceived(ShoutcastStatus status) {
	    // The status is passed back to the activity together with the item it was requested
	    // for.
	    activity.showTrackInfo(item, status);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Only a bad response or a page that is not a status page records the URL. All other
		// codes are ignored.
		switch(code) {
		case MetadataTask2.BAD_RESPONSE:
		case MetadataTask2.NOT_A_STATUS_PAGE:
			activity.lastBadHtml = url;
			break;		
		}
	}
}
