package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for an AudioService, and tells the service when another
 * app takes the focus away: a short loss that allows ducking lowers the volume, any other loss
 * pauses playback.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioManager audioManager;
    private final AudioService service;

    public AudioFocusHelper(Context context, AudioService service)
    {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /** True when the focus is granted. */
    public boolean requestFocus(int streamType)
    {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus()
    {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            service.focusState = AudioService.FocusState.Focused;
            service.player.setVolume(1.0f);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        {
            service.focusState = AudioService.FocusState.NoFocusCanDuck;
            service.player.setVolume(0.1f);
        }
        else
        {
            service.focusState = AudioService.FocusState.NoFocusNoDuck;
            service.pauseIfPlaying();
        }
    }
}
