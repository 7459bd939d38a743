package com.mivorio.dev516013.app688815;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The controls of the one MediaPlayer an AudioService plays through. It remembers whether the
 * player is prepared, so position, duration and seeking are asked of it only when they are valid.
 */
public class PlaybackControls
{
    public enum Control
    {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private volatile boolean prepared;

    public PlaybackControls(final MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener)
    {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                prepared = true;
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /**
     * Seeking needs a prepared player and a known duration; a live stream reports none.
     */
    public boolean isSupported(Control control)
    {
        return prepared && mediaPlayer.getDuration() > 0;
    }

    public void setDataSource(String path) throws IOException
    {
        mediaPlayer.setDataSource(path);
    }

    public void setDataSource(AssetFileDescriptor afd) throws IOException
    {
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    public void prepareAsync()
    {
        mediaPlayer.prepareAsync();
    }

    public void start()
    {
        mediaPlayer.start();
    }

    public void pause()
    {
        mediaPlayer.pause();
    }

    public void reset()
    {
        prepared = false;
        mediaPlayer.reset();
    }

    public void release()
    {
        prepared = false;
        mediaPlayer.release();
    }

    public void seekTo(int ms)
    {
        mediaPlayer.seekTo(ms);
    }

    public void setVolume(float volume)
    {
        mediaPlayer.setVolume(volume, volume);
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    /** Position in ms, -1 when the player is not prepared. */
    public int getCurrentPosition()
    {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when the player is not prepared or the duration is unknown. */
    public int getDuration()
    {
        return prepared && mediaPlayer.getDuration() > 0 ? mediaPlayer.getDuration() : -1;
    }
}
