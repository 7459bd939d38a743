package com.mivorio.dev516013.app688815;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
    public enum PlaybackState
    {
        Preparing, Stopped, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
