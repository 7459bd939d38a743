/*
 * Persists a cache map so AudioCacheLoader can unmarshall the same bytes back; each intent is
 * handled in turn on the IntentService worker thread.
 */
package com.mivorio.dev516013.app688815;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of the intent, parcelled, to a private file of the app and broadcasts
 * SAVED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev516013.app688815.extra.AUDIO_CACHE");

        // Stays ERROR unless the whole write succeeds; a null or empty filename or a missing map
        // skips writing.
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                // Set only after the stream closes, so a failed close also reports ERROR.
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            } finally {
                // The parcel goes back to the pool on every path, including a failed write.
                parcel.recycle();
            }
        }

        Intent resultIntent = new Intent("com.mivorio.dev516013.app688815.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is returned for either result, null when the intent had none.
        resultIntent.putExtra("com.mivorio.dev516013.app688815.extra.FILENAME", filename);
        sendBroadcast(resultIntent);
    }
}
