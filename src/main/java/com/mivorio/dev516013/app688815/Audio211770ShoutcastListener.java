package com.mivorio.dev516013.app688815;

final class Audio211770ShoutcastListener implements MetadataTask2.ResultListener
{
    final AudioItem item;
	final Audio211770 audio;

	Audio211770ShoutcastListener(Audio211770 audio, AudioItem item)
    {
	    this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatusReceived(ShoutcastStatus status)
    {
	    audio.showStreamTrackInfo(item, status);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        switch(code)
        {
            // Only a bad response or a page that is not a status page stores the URL in
            // lastBadHtml; every other code is ignored.
            case MetadataTask2.BAD_RESPONSE:
            case MetadataTask2.NOT_A_STATUS_PAGE:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
