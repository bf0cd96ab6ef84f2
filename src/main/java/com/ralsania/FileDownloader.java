/*
 * Downloads one HTTP resource per queued request into a given file on the IntentService worker
 * thread, reporting each stage by local broadcasts that carry the request's URI, target path and
 * cache file name. A request passes a cancel check, a DOWNLOADING notice and response-code and
 * content-type checks, then a copy loop with throttled PROGRESS broadcasts, and ends in CANCELLED,
 * ERROR or DOWNLOADED. Cancellation is shared state: the main thread marks a URI in cancelledUris,
 * and the worker consumes that mark before connecting and after each buffer.
 */
package com.ralsania;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports by local broadcasts.
 */
public final class FileDownloader extends IntentService {
    /**
     * Synchronized because the main thread adds and the worker removes; remove returns true once
     * per mark, so repeated cancels of one URI stop a single download.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is flagged here, on the main thread, so it reaches a download that waits in the
     * queue or is running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ralsania.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.ralsania.extra.FROM_URI"));
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a queued cancel has nothing to download.
        if (intent == null || "com.ralsania.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.ralsania.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.ralsania.extra.TO_PATH"));
        // A request cancelled while it waited in the queue ends here without any connection.
        if (cancelledUris.remove(fromUri)) {
            broadcast("com.ralsania.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        broadcast("com.ralsania.FileDownloader.broadcast.DOWNLOADING", intent);
        try {
            // A malformed URL throws MalformedURLException, and one that does not yield an
            // HttpURLConnection fails this cast with a RuntimeException; both end in the catch
            // below.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.ralsania.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The error text is the status line, such as 404 Not Found.
                    broadcastError(intent, connection.getResponseCode() + " " + connection.getResponseMessage());
                    return;
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ralsania.extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut and case lowered before the lookup, so Audio/MPEG; charset=x
                // becomes audio/mpeg, and the list must hold lower-case types to match.
                if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    broadcastError(intent, contentType);
                    return;
                }
                // This is -1 when the server gives no length, and is passed on as such in
                // TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long lastProgressTime = SystemClock.uptimeMillis();
                boolean cancelled = false;
                broadcastProgress(intent, 0, totalBytes);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // Progress goes out at most once per 250 ms of uptime, besides the 0 sent
                        // before the loop and the total sent after it.
                        if (SystemClock.uptimeMillis() - lastProgressTime >= 250) {
                            lastProgressTime = SystemClock.uptimeMillis();
                            broadcastProgress(intent, progressBytes, totalBytes);
                        }
                        // Checked after each buffer; a set mark ends the loop before the next
                        // read.
                        cancelled = cancelledUris.remove(fromUri);
                    }
                }
                // The streams are closed by this point, so the partial file can be deleted.
                if (cancelled) {
                    file.delete();
                    broadcast("com.ralsania.FileDownloader.broadcast.CANCELLED", intent);
                    return;
                }
                broadcastProgress(intent, progressBytes, totalBytes);
            } finally {
                // Runs on the early returns as well as on success and failure.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Any partial file is removed; delete just returns false when nothing was written.
            file.delete();
            broadcastError(intent, e.toString());
            return;
        }
        // All the extras it was given go back, AUTOPLAY, AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME among them.
        Intent downloaded = new Intent("com.ralsania.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = create("com.ralsania.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.ralsania.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.ralsania.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = create("com.ralsania.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.ralsania.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(create(action, request));
    }

    /**
     * Each broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request.
     */
    private static Intent create(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An extra missing from the request is copied as null.
        intent.putExtra("com.ralsania.extra.FROM_URI", request.getStringExtra("com.ralsania.extra.FROM_URI"));
        intent.putExtra("com.ralsania.extra.TO_PATH", request.getStringExtra("com.ralsania.extra.TO_PATH"));
        intent.putExtra("com.ralsania.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.ralsania.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
