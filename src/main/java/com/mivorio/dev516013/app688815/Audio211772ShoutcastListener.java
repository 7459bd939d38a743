package com.mivorio.dev516013.app688815;

/**
 * Passes metadata scan results for one item to the owning Audio211772.
 */
final class Audio211772ShoutcastListener implements MetadataTask2.ResultListener
{
	final Audio211772 owner;
	final AudioItem item;

	Audio211772ShoutcastListener(Audio211772 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onStatusReceived(ShoutcastStatus status)
	{
		owner.onTrackInfoFetched(item, status);
	}

	@Override
	public final void onFailure(String lastBadHtml, int resId)
	{
		// Only codes -3 and -1 keep the failing HTML on the owner. All other codes are ignored.
		switch (resId)
		{
			case -3:
			case -1:
				owner.lastBadHtml = lastBadHtml;
				break;
			default:
				break;
		}
	}
}
