/*
 * Each start intent is handled on the service's one worker thread, which reads the extras,
 * broadcasts DOWNLOADING, then fetches the file unless it is already there and must not be
 * overwritten, and ends with one of DOWNLOADED, CANCELLED or ERROR. The main thread's
 * onStartCommand and the worker share two volatile fields: currentUri, set only while a download
 * runs, and cancelled, which the copy loop polls. A CANCEL matches only the URI that is
 * downloading at that moment, so cancelling a download that is still queued has no effect.
 */
package com.mivorio.dev516013.app688815;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file over HTTP per start intent, on the service's worker thread, and reports
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR by broadcast. A CANCEL for the URI being downloaded
 * is taken at once in onStartCommand; the worker then stops and removes the partial file.
 */
public class FileDownloader extends IntentService {
    /**
     * Null between downloads. onStartCommand compares a CANCEL's FROM_URI against it, so a later
     * cancel for a finished URI is ignored.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || "com.mivorio.dev516013.app688815.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand().
            return;
        }

        String fromUri = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516013.app688815.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev516013.app688815.extra.UNACCEPTABLE_MIME_TYPES");

        // Reset for each intent so that a cancel meant for the previous download cannot stop this
        // one.
        cancelled = false;
        currentUri = fromUri;

        // Sent before any check, so listeners see DOWNLOADING even when the existing file is kept
        // and DOWNLOADED follows at once.
        Intent downloading = newBroadcast("DOWNLOADING", fromUri);
        downloading.putExtra("com.mivorio.dev516013.app688815.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // A file already there is kept unless it is to be overwritten.
            if (overwrite || !file.exists()) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // A status such as 404 becomes an IOException with the message "HTTP 404 Not
                // Found", which the catch turns into an ERROR broadcast.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String mimeType = connection.getContentType();
                if (mimeType != null && unacceptable != null) {
                    // Drops parameters and lowercases the type, so "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg". Entries in the list therefore match only when they are written
                    // in lowercase.
                    mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                    if (unacceptable.contains(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so after a cancel at most one more
                    // 8192-byte chunk is written.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }

                // The partial file is removed and only CANCELLED is sent; the DOWNLOADED broadcast
                // below is skipped.
                if (cancelled) {
                    file.delete();
                    sendBroadcast(newBroadcast("CANCELLED", fromUri));
                    return;
                }
            }

            // Also reached without any network access when the file exists and overwrite is false.
            Intent downloaded = newBroadcast("DOWNLOADED", fromUri);
            downloaded.putExtra("com.mivorio.dev516013.app688815.extra.TO_PATH", toPath);
            downloaded.putExtra("com.mivorio.dev516013.app688815.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // On the overwrite path this also removes the file that was there before.
            file.delete();
            Intent error = newBroadcast("ERROR", fromUri);
            // Some exceptions carry no message, so the exception's string form is sent in that
            // case.
            error.putExtra("com.mivorio.dev516013.app688815.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in every outcome, so onStartCommand stops matching this URI.
            currentUri = null;
        }
    }

    private Intent newBroadcast(String name, String fromUri) {
        // The action is the fixed prefix plus the state name, for example
        // "...FileDownloader.broadcast.ERROR".
        Intent intent = new Intent("com.mivorio.dev516013.app688815.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app688815.extra.FROM_URI", fromUri);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.mivorio.dev516013.app688815.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread while the worker may be busy with the download.
            String uri = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.FROM_URI");
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // CANCEL is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
