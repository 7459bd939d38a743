package com.mivorio.dev516013.app688815;

/**
 * A stream server's status as its /7.html page gives it: current listeners, stream status
 * (1 when a source is connected), peak, max and unique listeners, bitrate in kbps and the title
 * being streamed. empty() is the one status that stands for "no status"; callers compare with it
 * by identity.
 */
public class ShoutcastStatus
{
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastStatus(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                    int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastStatus empty()
    {
        return EMPTY;
    }

    /** Never null; "" when the server streams no title. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
