/*
 * Runs each download request on the service's single worker thread, while onStartCommand on the
 * main thread records which URIs are queued and which are asked to cancel. The worker checks the
 * cancel set before connecting and after each chunk, so a cancel takes effect within one buffer.
 * Both sets are cleared for the URI when its request ends, whatever the outcome.
 */
package com.qualeZo;

import android.app.IntentService;
import android.content.Intent;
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
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports through local broadcasts:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A partial file is removed.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.example.audioplayer.FileDownloader.broadcast.";

    /**
     * URIs queued or downloading, and those of them asked to stop. Filled on the main thread in
     * onStartCommand and read by the worker thread.
     */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel is handled here on the main thread, because the worker is busy with the current
     * download and would reach a queued cancel only afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            // A request without an action is a download; a cancel counts only for a URI already
            // queued, so a cancel sent before its download is dropped.
            if (intent.getAction() == null) {
                queued.add(fromUri);
            } else if ("com.example.audioplayer.FileDownloader.action.CANCEL".equals(intent.getAction())
                    && queued.contains(fromUri)) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the worker only after the work queued before them, so they are
        // ignored here; the set entry made in onStartCommand already did their work.
        if (intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        // Stays false until streaming starts, so failures while connecting leave any existing file
        // at toPath alone.
        boolean writing = false;
        try {
            // Cancelled while waiting in the queue: no connection is opened, and the finally block
            // still clears both sets.
            if (cancelled.contains(fromUri)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any non-2xx code fails; for example 404 yields the message "HTTP 404 " followed by
            // the URI.
            if (code < 200 || code > 299) {
                error(intent, "HTTP " + code + " " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lowercased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so list entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error(intent, "Unacceptable content type " + type + " " + fromUri);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            byte[] buffer = new byte[8192];
            // Set before the streams open, so an IOException from getInputStream or the file
            // stream also removes the target file.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked before writing, so the chunk read after a cancel is discarded.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // One PROGRESS broadcast per chunk of at most 8192 bytes; a 1 MiB body gives
                    // at least 128 of them.
                    Intent progress = result(intent, "PROGRESS");
                    progress.putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            if (cancelled.contains(fromUri)) {
                // Reached after the break; a cancel arriving after the last chunk also lands here,
                // so even a complete file is deleted.
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            Intent downloaded = result(intent, "DOWNLOADED");
            // putExtras copies every request extra onto the broadcast, so callers get back
            // ACCEPT_HEADER, the MIME list and anything else they sent.
            downloaded.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing both sets lets a later request for the same URI start fresh instead of
            // being seen as cancelled.
            queued.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    /** A result broadcast with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request. */
    private static Intent result(Intent request, String name) {
        Intent i = new Intent(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // A missing extra is put as null, so receivers must handle a null AUDIO_CACHE_FILENAME.
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            extra = "com.example.audioplayer.extra." + extra;
            i.putExtra(extra, request.getStringExtra(extra));
        }
        return i;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void error(Intent request, String message) {
        Intent i = result(request, "ERROR");
        i.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
