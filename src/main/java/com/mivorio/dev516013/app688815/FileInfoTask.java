package com.mivorio.dev516013.app688815;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URL (http, https or file) or by path, and hands them to the
 * callback (null when there is nothing to read). A cancelled task calls nothing.
 */
public class FileInfoTask extends MetadataTask<String, TrackInfo>
{
    private final InfoCallback callback;

    public FileInfoTask(InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (url.startsWith("http://") || url.startsWith("https://"))
                retriever.setDataSource(url, new HashMap<String, String>());
            else if (url.startsWith("file://"))
                retriever.setDataSource(Uri.parse(url).getPath());
            else
                retriever.setDataSource(url);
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
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
