package com.mivorio.dev516013.app688815;

final class Audio211774ShoutcastListener
implements MetadataTask2.ResultListener {
    final Audio211774 outer;
    final AudioItem item;

    Audio211774ShoutcastListener(Audio211774 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only a bad response or a page that is not a status page keeps the URL on the outer
        // object. Other codes are ignored.
        switch (code) {
            case MetadataTask2.BAD_RESPONSE:
            case MetadataTask2.NOT_A_STATUS_PAGE: {
                this.outer.lastBadHtml = url;
                return;
            }
        }
    }

    @Override
    public final void onStatusReceived(ShoutcastStatus shoutcastStatus) {
        this.outer.showTrackInfo(this.item, shoutcastStatus);
    }
}
