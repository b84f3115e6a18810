/*
 * Runs each download request in turn on the IntentService worker thread and reports its life cycle
 * as local broadcasts. Cancel intents are counted per source URI in a map that onStartCommand
 * (main thread) and onHandleIntent (worker) share. Every request checks that map, so a cancel
 * stops the running copy and any queued requests for the same URI until the cancel's own turn
 * clears its count. Each broadcast is built from its request, so receivers get the request's
 * identifying extras back.
 */
package com.NorroTia.PianoSound;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI over HTTP to TO_PATH (through a ".part" file renamed when complete) and
 * broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each carrying FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, TIMESTAMP and the
 * autoplay extras back. An answer of one of the UNACCEPTABLE_MIME_TYPES is an error. Without
 * OVERWRITE an existing TO_PATH is kept and reported as downloaded.
 * The CANCEL action is acted on in onStartCommand, so it reaches a download that is running or
 * still queued: every download of FROM_URI handled before the cancel intent's own turn stops.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.NorroTia.PianoSound.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.NorroTia.PianoSound.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.NorroTia.PianoSound.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.NorroTia.PianoSound.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.NorroTia.PianoSound.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.NorroTia.PianoSound.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.NorroTia.PianoSound.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.NorroTia.PianoSound.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.NorroTia.PianoSound.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.NorroTia.PianoSound.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.NorroTia.PianoSound.extra.TIMESTAMP";

    /** Source URI -> cancel intents for it that are queued but not yet handled. */
    private final Map<String, Integer> cancels = new HashMap<>();

    public FileDownloader() { super("FileDownloader"); }

    /**
     * Runs on the main thread as each intent arrives, before the intent waits in the queue. A
     * cancel is therefore counted at once, not after the downloads ahead of it. A cancel without
     * FROM_URI is never counted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // The map is locked because the worker thread reads and changes it at the same
                // time.
                synchronized (cancels) {
                    Integer count = cancels.get(fromUri);
                    // Counting keeps overlapping cancels for one URI active until each has had its
                    // turn: after two arrivals the entry is 2, the first turn leaves 1 and the
                    // second removes it.
                    cancels.put(fromUri, count != null ? count + 1 : 1);
                }
            }
        }
        // The cancel intent is still queued, so stopSelf keeps its count; its turn ends the cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True while any cancel for the URI is counted but not yet handled. The copy loop polls this
     * between reads, so a cancel stops the copy at the next read.
     */
    private boolean isCancelled(String fromUri) {
        synchronized (cancels) {
            return cancels.containsKey(fromUri);
        }
    }

    /**
     * Runs one intent at a time in arrival order. Every request ends in exactly one final
     * broadcast, except a null intent and the cancel action, which broadcast nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            synchronized (cancels) {
                // Remove followed by a re-put of count - 1 drops the entry when it reaches zero,
                // so later requests for the URI download normally again.
                Integer count = cancels.remove(fromUri);
                if (count != null && count > 1) {
                    cancels.put(fromUri, count - 1);
                }
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // This is checked before the cancel test, so a request without a source or target is
        // always an ERROR. String.valueOf turns a null URI into the text "null" for the message.
        if (fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            broadcast(intent, "ERROR", getString(R.string.download_failed, String.valueOf(fromUri)));
            return;
        }
        // The cancel test comes before the existing-file test, so a cancelled request reports
        // CANCELLED even when TO_PATH already exists. It ends here without any network access.
        if (isCancelled(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        // TO_PATH changes only through the rename below, after a copy that was not cancelled and
        // matched any announced length.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            // Only the lower-cased media type is kept, so "Audio/MPEG; charset=x" matches
            // "audio/mpeg" in the list. A missing Content-Type becomes "", which the list may also
            // contain.
            mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // A non-2xx status is tested first, so an error page is rejected by its code before
            // its type.
            if (code < 200 || code >= 300) {
                error = getString(R.string.download_failed_http, code, fromUri);
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = getString(R.string.download_failed_mime_type, mimeType, fromUri);
            } else {
                // getContentLength returns -1 when the server sends no length, which turns off the
                // size check after the copy.
                long total = connection.getContentLength();
                long read = 0;
                long reported = 0;
                // Progress is reported about every 1% but at most once per 8192 bytes. For
                // example, 1,000,000 bytes gives a step of 10,000, and an unknown length of -1
                // gives 0, so the step becomes 8192.
                long step = Math.max(total / 100, 8192);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!isCancelled(fromUri) && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        read += count;
                        // read == total forces a final report at full size even when the last
                        // chunk is smaller than step.
                        if (read - reported >= step || read == total) {
                            reported = read;
                            Intent progress = result(intent, "PROGRESS");
                            progress.putExtra("com.NorroTia.PianoSound.extra.PROGRESS_BYTES", read);
                            progress.putExtra("com.NorroTia.PianoSound.extra.TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancelled copy skips both checks and is reported as CANCELLED. Fewer bytes
                // than announced means the connection ended early; with an unknown length the data
                // is taken as it is. The old target is removed only after the new data passes, and
                // a failed delete or rename is an error.
                if (!isCancelled(fromUri)) {
                    if (total >= 0 && read != total) {
                        error = getString(R.string.download_failed, fromUri);
                    } else if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                        error = getString(R.string.download_failed, fromUri);
                    }
                }
            }
        } catch (IOException e) {
            error = getString(R.string.download_failed, fromUri);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // This removes the partial file after a cancel or error. After a successful rename the
        // file no longer exists, so this does nothing.
        part.delete();
        // Cancel is tested again last, so a cancel that arrived during the copy reports CANCELLED
        // even if an error was also set.
        if (isCancelled(fromUri)) {
            broadcast(intent, "CANCELLED", null);
        } else if (error != null) {
            broadcast(intent, "ERROR", error);
        } else {
            broadcast(intent, "DOWNLOADED", null);
        }
    }

    /**
     * A missing timestamp is echoed as 0 and a missing autoplay flag as false.
     */
    private Intent result(Intent request, String name) {
        Intent result = new Intent(BROADCAST + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        result.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        result.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        // The autoplay PendingIntent is copied only when the request carried one.
        if (autoPlayIntent != null) {
            result.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        return result;
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent result = result(request, name);
        if (errorMessage != null) {
            result.putExtra("com.NorroTia.PianoSound.extra.ERROR_MESSAGE", errorMessage);
        }
        send(result);
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
