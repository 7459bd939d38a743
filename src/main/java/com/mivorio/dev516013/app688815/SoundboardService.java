/*
 * Runs soundboard audio playback as a service built on AudioService, and supplies its own action
 * strings, player type 1 and notification id 2. onStartCommand sends each incoming intent to the
 * matching playback call based on its action. play restarts a sound that is already playing, and
 * onPrepared marks the player as playing, updates the notification and then starts playback. The
 * position, source-change and lifecycle hooks are left empty.
 */
package com.mivorio.dev516013.app688815;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    final int getPlayerType() {return 1;}
    @Override
    final int getNotificationId() {return 2;}

    @Override
    final void play(Intent intent)
    {
        // a sound that is already playing starts over from the beginning
        if(playerState == PlayerState.Playing && player != null && player.isSupported(PlaybackControls.Control.SEEK_TO))
            player.seekTo(0);

        // The rewind to 0 happens before delegating, so the inherited play logic finds the player
        // already at the start.
        super.play(intent);
    }

    /**
     * onStartCommand matches against these getters, while the URL, PAUSE_IF_PLAYING and
     * PLAY_IF_PAUSED actions are compared there as literals instead.
     */
    @Override
    public final String getRewindAction() {return "com.mivorio.dev516013.app688815.soundboard.action.REWIND";}
    @Override
    public final String getPauseAction() {return "com.mivorio.dev516013.app688815.soundboard.action.PAUSE";}
    @Override
    public final String getPlayAction() {return "com.mivorio.dev516013.app688815.soundboard.action.PLAY";}
    @Override
    public final String getSkipAction() {return "com.mivorio.dev516013.app688815.soundboard.action.SKIP";}
    @Override
    public final String getStopAction() {return "com.mivorio.dev516013.app688815.soundboard.action.STOP";}

    @Override
    protected final void onPosition(String key, long pos) {}
    @Override
    protected final void onSourceChanged(String newSource) {}

    @Override
    final void restoreState()
    {
        // request audio focus for the music stream unless it is already held
        if(focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    @Override
    protected final void onCompleted() {}
    @Override
    protected final void onPaused() {}
    @Override
    protected final void onReset() {}
    @Override
    protected final void onStopped() {}

    @Override
    public IBinder onBind(Intent intent) {return new ServiceBinder<>(this);}

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // The state becomes Playing before the notification text is built, and startPlayback runs
        // last.
        setPlayerState(PlayerState.Playing);
        // The title and the playing string are joined with the string in parentheses, so a track
        // Rain with the string Playing shows "Rain (Playing)".
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is ignored, and so is any action that matches none of the names below.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(getPlayAction().equals(action))
                play(intent);
            else if(getPauseAction().equals(action))
                pause(true);
            else if(getSkipAction().equals(action))
                skip();
            else if(getStopAction().equals(action))
                stop();
            else if(getRewindAction().equals(action))
                rewind();
            else if("com.mivorio.dev516013.app688815.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if("com.mivorio.dev516013.app688815.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if("com.mivorio.dev516013.app688815.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }
}
