/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It reads the
 * track, its asset folder and the sound type from the extras. It maps the type to a public folder,
 * a MediaStore flag column and a label, then opens the track through open(). Before Android 10 the
 * bytes go to a file in the public folder first and the row is keyed by that path. From Android 10
 * the row is keyed by folder and display name, and the bytes are written through the row's URI
 * once it exists. Any failure skips the remaining steps, and report() sends the error instead.
 */
package com.mivorio.dev516013.app688815;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (an asset, or a
 * remote file taken from the cache or else downloaded) is copied to the public folder of that
 * type, registered with MediaStore and set with RingtoneManager. The result is broadcast as
 * RINGTONE_SET or ERROR and shown to the user in a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Bound to the main looper so the toast in report() is shown on the UI thread rather than on
     * the worker thread that runs onHandleIntent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        // The name is given to the worker thread that IntentService creates.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev516013.app688815.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // The ringtone values are the defaults, so any type other than notification or alarm, an
        // unknown one included, keeps them.
        String directory = Environment.DIRECTORY_RINGTONES;
        int typeName = R.string.ringtone;
        String column = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeName = R.string.notification_sound;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeName = R.string.alarm_sound;
            column = MediaStore.Audio.Media.IS_ALARM;
        }
        // An empty or null title falls back to the URI, e.g. an untitled asset "intro.wav" is
        // stored and reported as "intro.wav".
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;

        try {
            // The stream is opened before any MediaStore work, so an unreachable track ends in
            // ERROR with nothing registered; from Android 10 it stays open until the write after
            // the insert.
            InputStream in = open(item, folder);
            // The file name is the URI's last segment: an asset uri "intro.wav" gives "intro.wav",
            // and a remote one ending in "/files/track1.wav" gives "track1.wav".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The MIME type comes from the extension alone; for an extension MimeTypeMap does not
            // know, it is null and the column is left out.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Flags the row as a ringtone, notification or alarm, whichever column was chosen
            // above.
            values.put(column, true);

            // From Android 10 MediaStore places the file and the app writes it through MediaStore;
            // before, the app writes the file into the public folder and registers its path.
            String selection;
            String[] selectionArgs;
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH ends in a slash, e.g. "Ringtones/", and the query below uses the
                // same form so it finds a row inserted on an earlier run.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                selectionArgs = new String[]{directory + "/", name};
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs also returns false when the folder already exists, so its result is not
                // used; a folder that cannot be made surfaces as FileNotFoundException from the
                // FileOutputStream.
                dir.mkdirs();
                file = new File(dir, name);
                // copy closes both streams, so on this path the input is finished with before
                // MediaStore is touched.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                selection = MediaStore.MediaColumns.DATA + "=?";
                selectionArgs = new String[]{file.getAbsolutePath()};
            }

            // The entry of a copy set before is updated rather than added again.
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri soundUri = null;
            // Looks for a row at the same place: the same path before Android 10, the same folder
            // and name from Android 10.
            Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first match is used; its _ID is appended to the collection URI to
                    // address that row.
                    soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
                cursor.close();
            }
            if (soundUri != null) {
                // Updating rewrites the title, MIME type and flag of the row found, so setting the
                // same track again reuses its entry.
                getContentResolver().update(soundUri, values, null, null);
            } else {
                soundUri = getContentResolver().insert(contentUri, values);
            }
            // insert can return null; that case becomes an IOException so it is reported like any
            // other failure.
            if (soundUri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            if (file == null) {
                // Mode "wt" truncates, so a shorter track written over an older copy leaves no
                // trailing bytes.
                copy(in, getContentResolver().openOutputStream(soundUri, "wt"));
            }
            // The type constant is passed through unchanged, so 1, 2 and 4 set the ringtone,
            // notification sound and alarm.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            report("com.mivorio.dev516013.app688815.SetRingtoneService.RINGTONE_SET", null,
                    getString(R.string.sound_set, title, getString(typeName)));
        } catch (IOException | RuntimeException e) {
            report("com.mivorio.dev516013.app688815.SetRingtoneService.ERROR", e.toString(),
                    getString(R.string.unable_to_set_sound, title, getString(typeName)));
        }
    }

    /**
     * An asset is read from the playlist's asset folder. A remote file is read from the cache when
     * it was downloaded there, and else from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read from folder/uri, e.g. folder "Audio211770" and uri "intro.wav" open
        // "Audio211770/intro.wav".
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        // The cache path is derived from the uri alone; any file already at that path is read as
        // it is.
        File cached = new File(new AudioCacheMap().generateFilePath(item.uri));
        if (cached.exists()) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Any status other than 200 fails; the IOException carries the code and URI into the ERROR
        // broadcast.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // read returns -1 only at the end of the stream, and a short read writes just count
            // bytes.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when a read or write fails, so callers hand ownership
            // of both to copy.
            out.close();
            in.close();
        }
    }

    private void report(String action, String errorMessage, final String text) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only failures carry the error text; RINGTONE_SET broadcasts have no extra.
        if (errorMessage != null) {
            intent.putExtra("com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);

        // The toast is posted rather than shown here because this runs on the worker thread; text
        // is final so the anonymous Runnable can capture it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
