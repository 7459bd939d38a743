package com.mivorio.dev516013.app688815;

final class Audio211770$16 implements MetadataTask2.ResultListener
{
    final AudioItem item;
	final Audio211770 audio;

	Audio211770$16(Audio211770 audio, AudioItem item)
    {
	    this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatusReceived(ShoutcastStatus result)
    {
	    audio.showStreamTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String result, int resultCode)
    {
        switch(resultCode)
        {
            // Only codes -3 and -1 store the failure text in lastBadHtml; every other code is
            // ignored.
            case -3:
            case -1:
                audio.lastBadHtml = result;
                break;
            default:
                break;
        }
    }
}
