package com.mivorio.dev516013.app688815;

final class Audio211774$16
implements MetadataTask2.ResultListener {
    final Audio211774 outer;
    final AudioItem item;

    Audio211774$16(Audio211774 audio211774, AudioItem audioItem) {
        this.outer = audio211774;
        this.item = audioItem;
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only codes -3 and -1 keep the returned html on the outer object. Other codes are
        // ignored.
        switch (code) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = html;
                return;
            }
        }
    }

    @Override
    public final void onStatusReceived(ShoutcastStatus shoutcastStatus) {
        this.outer.showTrackInfo(this.item, shoutcastStatus);
    }
}
