/*
 * Fetches one URL over HTTP per queued intent on the IntentService worker and reports each step by
 * local broadcast: CANCELLED, ERROR, DOWNLOADING, PROGRESS or DOWNLOADED. A request may set an
 * Accept header and a list of MIME type prefixes to reject. Cancelling goes through the cancelled
 * set. onStartCommand marks the URI at once on the main thread, the worker checks the mark before
 * connecting and after each read, and the queued CANCEL intent later clears it. DOWNLOADED also
 * passes on AUTOPLAY and AUTOPLAY_INTENT from the request.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time. The body is written beside TO_PATH (with
 * AudioCacheMap.TEMP_SUFFIX) and moved there once complete. Every broadcast carries FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME as received.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.lagu_nazia_marwiana.offline.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.example.lagu_nazia_marwiana.offline.FileDownloader.broadcast.";
    static final String EXTRA_PREFIX = "com.example.lagu_nazia_marwiana.offline.extra.";

    /** URIs whose download is to stop, added on the main thread and read by the worker. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is seen here, on the main thread, while the worker may be inside a download. The
     * intent is still queued, and handling it drops the mark, since every download queued before
     * it has ended by then.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null)
                cancelled.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Removing the mark lets a later request for the same URI download again.
            if (fromUri != null)
                cancelled.remove(fromUri);
            return;
        }
        // TO_PATH must be present. A null path throws here, outside the try, and no broadcast is
        // sent.
        File toFile = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        File tempFile = new File(toFile.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // A URI cancelled while its intent waited in the queue ends without any connection.
            if (cancelled.contains(fromUri)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            // A malformed URL throws MalformedURLException, an IOException. A non-HTTP URL fails
            // the cast with a RuntimeException. Both end in ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Only 200 counts as success, so a 204 or 206 reply is reported as an error too.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // The header is lower-cased and matched by prefix, so "audio/ogg; codecs=opus"
                    // is rejected by an entry "audio/ogg". The entries are not lower-cased, so an
                    // entry needs to be lower case to match.
                    if (contentType.toLowerCase().startsWith(mimeType)) {
                        broadcastError(intent, "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }
            broadcast(intent, "DOWNLOADING");
            // This is -1 when the server sends no length, and every PROGRESS but the last then
            // carries -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read, so a cancel takes effect at the next buffer. The
                    // stream is closed before the temp file is deleted.
                    if (cancelled.contains(fromUri)) {
                        out.close();
                        tempFile.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // at most four progress reports a second
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first read always reports. With a read every
                    // 100 ms, reports go out at 0, 300, 600 ms, and so on.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // With a known length, a short body such as 900 of 1000 bytes is an error. An unknown
            // length (-1) accepts whatever arrived.
            if (total >= 0 && done != total)
                throw new IOException("Incomplete download: " + done + " of " + total + " bytes");
            // The last report gives done of done, so listeners see completion even when the length
            // was unknown.
            broadcastProgress(intent, done, done);
            // File.renameTo does not reliably replace an existing target, so the old file is
            // deleted first.
            if (toFile.exists())
                toFile.delete();
            if (!tempFile.renameTo(toFile))
                throw new IOException("Cannot move " + tempFile + " to " + toFile);
            Intent downloaded = result(intent, "DOWNLOADED");
            downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            if (intent.hasExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"))
                downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            // The partial temp file is removed on every failure that reaches here.
            tempFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Disconnected on every path, the early returns included.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Missing extras go out as null, so every broadcast carries the same three keys.
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = result(request, "PROGRESS");
        // Both values are longs, so receivers must read them with getLongExtra.
        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        // The message is "HTTP <code> <message>", the unacceptable content type text, or the
        // exception's toString().
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
