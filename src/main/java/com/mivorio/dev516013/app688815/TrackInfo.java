package com.mivorio.dev516013.app688815;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track as AssetInfoTask and FileInfoTask read them. A field is null when the
 * track has no such tag; description is never in the tags, so it stays null.
 */
public class TrackInfo
{
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. Returns null
     * when none of them is there.
     */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.title == null && info.artist == null && info.album == null && info.year == null)
            return null;
        return info;
    }

    public String getTitle()
    {
        return title;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getYear()
    {
        return year;
    }

    public String getDescription()
    {
        return description;
    }
}
