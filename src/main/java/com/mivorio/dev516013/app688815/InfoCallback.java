package com.mivorio.dev516013.app688815;

/**
 * Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread.
 */
public interface InfoCallback
{
    /** info is null when the source could not be read or has no tags. */
    void onTrackInfo(TrackInfo info);
}
