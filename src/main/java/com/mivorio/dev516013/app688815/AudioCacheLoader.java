package com.mivorio.dev516013.app688815;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map that AudioCacheSaver wrote to a private file and broadcasts LOADED with it,
 * or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");

        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            try {
                FileInputStream in = openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                    parcel.setDataPosition(0);
                    cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                } finally {
                    parcel.recycle();
                }
            } catch (FileNotFoundException e) {
                // First use: nothing saved yet.
                cache = new AudioCacheMap();
            } catch (IOException e) {
                // Reported as ERROR.
            } catch (RuntimeException e) {
                // A damaged file does not unparcel; reported as ERROR.
            }
        }

        Intent resultIntent = new Intent(cache != null
                ? "com.mivorio.dev516013.app688815.AudioCacheLoader.broadcast.LOADED"
                : "com.mivorio.dev516013.app688815.AudioCacheLoader.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev516013.app688815.extra.FILENAME", filename);
        if (cache != null) {
            resultIntent.putExtra("com.mivorio.dev516013.app688815.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(resultIntent);
    }
}
