package com.mivorio.dev516013.app688815;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as the AssetFileDescriptor the caller opened, and hands them
 * to the callback (null when there is nothing to read). The descriptor is closed afterwards.
 * A cancelled task calls nothing.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds)
    {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing more to free
            }
            try
            {
                fd.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
