package com.mivorio.dev516013.app688815;

final class Audio211777$16 implements MetadataTask2.ResultListener {
	final Audio211777 activity;
	final AudioItem item;
	
	Audio211777$16(Audio211777 _artlst, AudioItem _item) {
		super();
		activity = _artlst;
		item = _item;
	}

	@Override
	public final void onStatusReceived(ShoutcastStatus res) {
	    // The status is passed back to the activity together with the item it was requested
	    // for.
	    activity.showTrackInfo(item, res);
	}

	@Override
	public final void onFailure(String msg, int code) {
		// Only codes -3 and -1 record the message. All other codes are ignored.
		switch(code) {
		case -3:
		case -1:
			activity.lastBadHtml = msg;
			break;		
		}
	}
}
