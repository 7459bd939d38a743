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
	public final void onFailure(String url, int code)
	{
		// Only a bad response or a page that is not a status page keeps the failing URL on the
		// owner. All other codes are ignored.
		switch (code)
		{
			case MetadataTask2.BAD_RESPONSE:
			case MetadataTask2.NOT_A_STATUS_PAGE:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
