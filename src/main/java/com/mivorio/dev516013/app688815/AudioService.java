package com.mivorio.dev516013.app688815;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The music service the audio screens bind. It plays the items of the playlist a screen hands
 * over, one MediaPlayer at a time, in the foreground, and tells the screens about every change
 * through broadcasts. Subclasses change the actions and the hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /** The state the screens see, sent by name in the STATE extra. */
    public enum PlaybackState
    {
        Preparing, Stopped, Playing, Paused
    }

    /** The state of the player; each has the PlaybackState of the same name. */
    enum PlayerState
    {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState
    {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    static final String ACTION_URL = "com.mivorio.dev516013.app688815.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev516013.app688815.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev516013.app688815.audio.action.PLAY_IF_PAUSED";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev516013.app688815.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev516013.app688815.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev516013.app688815.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev516013.app688815.broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev516013.app688815.extra.TRACK_INDEX";
    static final String EXTRA_FROM_URI = "com.mivorio.dev516013.app688815.extra.FROM_URI";
    static final String EXTRA_STATE = "com.mivorio.dev516013.app688815.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev516013.app688815.extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev516013.app688815.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev516013.app688815.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev516013.app688815.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "com.mivorio.dev516013.app688815.audio";
    private static final String POSITIONS = "com.mivorio.dev516013.app688815.AudioService.positions";

    /** Offset (ms) the next prepared track starts at. */
    public int startPosition;
    private boolean restorePosition = true;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentSource;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    volatile PlayerState playerState = PlayerState.Stopped;
    PlaybackControls player;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;

    /** The PLAYER_TYPE of the state broadcasts. */
    int getPlayerType() {return 0;}
    /** The id of the foreground notification. */
    int getNotificationId() {return 1;}

    public String getPlayAction() {return "com.mivorio.dev516013.app688815.audio.action.PLAY";}
    public String getPauseAction() {return "com.mivorio.dev516013.app688815.audio.action.PAUSE";}
    public String getStopAction() {return "com.mivorio.dev516013.app688815.audio.action.STOP";}
    public String getSkipAction() {return "com.mivorio.dev516013.app688815.audio.action.SKIP";}
    public String getRewindAction() {return "com.mivorio.dev516013.app688815.audio.action.REWIND";}
    public String getPreviousAction() {return "com.mivorio.dev516013.app688815.audio.action.PREVIOUS";}
    public String getNextAction() {return getSkipAction();}

    /** Keeps the position a track was left at, so it can resume there. */
    protected void onPosition(String key, long pos)
    {
        getSharedPreferences(POSITIONS, MODE_PRIVATE).edit().putLong(key, pos).apply();
    }

    protected void onSourceChanged(String newSource) {}
    protected void onCompleted() {}
    protected void onPaused() {}
    protected void onReset() {}
    protected void onStopped() {}

    @Override
    public void onCreate()
    {
        super.onCreate();
        player = new PlaybackControls(this, this, this);
        audioFocusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy()
    {
        player.release();
        audioFocusHelper.abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getSkipAction().equals(action))
                skip();
            else if (getStopAction().equals(action))
                stop();
            else if (getRewindAction().equals(action))
                rewind();
            else if (getPreviousAction().equals(action))
                previous();
            else if (ACTION_URL.equals(action))
                playUrl(intent);
            else if (ACTION_PAUSE_IF_PLAYING.equals(action))
                pauseIfPlaying();
            else if (ACTION_PLAY_IF_PAUSED.equals(action))
                playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Takes the playlist the next play, skip and completion work on; nothing starts here. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** With false, a prepared track starts at startPosition rather than where it was left. */
    public void setRestorePosition(boolean restorePosition)
    {
        this.restorePosition = restorePosition;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState()
    {
        return PlaybackState.valueOf(playerState.name());
    }

    public boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return playerState == PlayerState.Stopped;
    }

    /** True when a track is loaded and prepared, so its position and duration are valid. */
    public boolean isPrepared()
    {
        return currentSource != null && player.isPrepared();
    }

    /** True when the track comes over the network. */
    public boolean isStreaming()
    {
        return AudioItem.isUrl(currentSource);
    }

    /** Position in ms, -1 when there is none. */
    public int getCurrentPosition()
    {
        return player.getCurrentPosition();
    }

    /** Duration in ms, -1 when it is unknown, as for a live stream. */
    public int getDuration()
    {
        return player.getDuration();
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The title of the loaded track, "" when none was loaded. */
    public String getNowPlayingText()
    {
        return currentSource != null ? getTrackTitle() : "";
    }

    String getTrackTitle()
    {
        return currentItem != null && !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentSource;
    }

    /**
     * Plays the TRACK_INDEX item of the playlist (the current one without the extra). The track
     * already loaded (or, with no such item, whatever is loaded) goes on playing, or resumes when
     * paused; any other item is loaded from the start.
     */
    void play(Intent intent)
    {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null)
            playlist.setCurrentIndex(index);
        if (playerState != PlayerState.Stopped && (item == null || AudioItem.areSame(item, currentItem)))
        {
            if (playerState == PlayerState.Paused)
                resume();
        }
        else if (item != null)
            playItem(item);
    }

    /** Plays the FROM_URI url, which need not be in the playlist. */
    void playUrl(Intent intent)
    {
        currentItem = null;
        load(intent.getStringExtra(EXTRA_FROM_URI), null);
    }

    void pauseIfPlaying()
    {
        if (playerState == PlayerState.Playing)
            pause(false);
    }

    void playIfPaused(Intent intent)
    {
        if (playerState == PlayerState.Paused)
            play(intent);
    }

    /**
     * Pauses a playing track. A pause the user asked for (leaveForeground) also shows the paused
     * text and takes the service out of the foreground, leaving the notification.
     */
    void pause(boolean leaveForeground)
    {
        if (playerState != PlayerState.Playing)
            return;
        player.pause();
        onPosition(currentSource, player.getCurrentPosition());
        onPaused();
        setPlayerState(PlayerState.Paused);
        if (leaveForeground)
        {
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            stopForeground(false);
        }
    }

    void stop()
    {
        if (player.isPrepared())
            onPosition(currentSource, player.getCurrentPosition());
        player.reset();
        onStopped();
        setPlayerState(PlayerState.Stopped);
        audioFocusHelper.abandonFocus();
        focusState = FocusState.NoFocusNoDuck;
        stopForeground(true);
        stopSelf();
    }

    /** Plays the next track in the playlist's order. */
    void skip()
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            playItem(playlist.getCurrentItem());
    }

    void previous()
    {
        if (playlist != null && playlist.size() != 0)
        {
            playlist.previous();
            playItem(playlist.getCurrentItem());
        }
    }

    /** Back to the start of the track. */
    void rewind()
    {
        seekTo(0);
    }

    public void seekTo(int pos)
    {
        if (player.isSupported(PlaybackControls.Control.SEEK_TO))
        {
            player.seekTo(pos);
            sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_SEEK_POSITION, pos));
        }
    }

    private void playItem(AudioItem item)
    {
        currentItem = item;
        load(item.uri, item.isAsset() ? (TextUtils.isEmpty(playlist.assetFolder) ? item.uri : playlist.assetFolder + "/" + item.uri) : null);
    }

    /** Loads source (from assetPath when it is an asset) and prepares it; onPrepared starts it. */
    private void load(String source, String assetPath)
    {
        player.reset();
        onReset();
        currentSource = source;
        try
        {
            if (assetPath != null)
            {
                final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                player.setDataSource(afd);
                afd.close();
            }
            else
                player.setDataSource(source);
        }
        catch (IOException e)
        {
            fail();
            return;
        }
        onSourceChanged(source);
        setPlayerState(PlayerState.Preparing);
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player.prepareAsync();
    }

    private void fail()
    {
        player.reset();
        onReset();
        setPlayerState(PlayerState.Stopped);
        sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getTrackTitle())));
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        setPlayerState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        final long position = restorePosition ? getSharedPreferences(POSITIONS, MODE_PRIVATE).getLong(currentSource, startPosition) : startPosition;
        if (position > 0 && player.isSupported(PlaybackControls.Control.SEEK_TO))
            player.seekTo((int) position);
        startPlayback();
    }

    /** Plays the next track as the playlist's repeat and shuffle modes say, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        onPosition(currentSource, 0);
        onCompleted();
        if (currentItem != null && playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
            playItem(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        return true;
    }

    private void resume()
    {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Asks for audio focus, then plays. */
    void startPlayback()
    {
        restoreState();
        player.start();
        setPlayerState(PlayerState.Playing);
    }

    /** Takes the audio focus back if it is not held and sets the volume it allows. */
    void restoreState()
    {
        if (focusState != FocusState.Focused && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
        player.setVolume(focusState == FocusState.NoFocusCanDuck ? 0.1f : 1.0f);
    }

    /** Keeps the playlist's state in step and tells the screens. */
    void setPlayerState(PlayerState state)
    {
        if (state == playerState)
            return;
        playerState = state;
        if (playlist != null)
            playlist.playerState = getPlaybackState();
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, getPlaybackState().name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlayerType())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /** Shows text in the foreground notification, which opens the playlist's screen. */
    void updateNotification(String text)
    {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null && playlist.className != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.className), PendingIntent.FLAG_UPDATE_CURRENT));
        startForeground(getNotificationId(), builder.build());
    }
}
