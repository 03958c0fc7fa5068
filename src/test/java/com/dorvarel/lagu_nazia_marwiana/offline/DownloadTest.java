/*
 * Tests the audio cache service end to end against a local HTTP server built in setUp. Each test
 * asks the service for URLs, drains pending work with host.run(), then checks the broadcasts the
 * listener caught, the files on disk, each URL's cache state and that the service left the
 * foreground. Besides two songs, the server has endpoints that send HTML, a 404, a body shorter
 * than its declared length, and a body that stalls halfway until the shared latch is released.
 * tearDown releases that latch before it stops the server.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import static com.dorvarel.lagu_nazia_marwiana.offline.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorvarel.lagu_nazia_marwiana.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * P prefixes every action and broadcast name and X every extra name; both end in a dot, so
     * names are built by plain concatenation, as in X + "FROM_URI".
     */
    static final String P = "com.example.lagu_nazia_marwiana.offline.", X = P + "extra.";
    /**
     * Broadcasts caught by the listener from setUp, in arrival order; tests clear it to drop
     * earlier ones.
     */
    List<Intent> got;
    AppHost host;
    AudioCacheService svc;
    HttpServer srv;
    /**
     * Blocks the /slow handler after its first half; it opens only once, so after countDown no
     * later /slow request stalls.
     */
    final CountDownLatch latch = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        svc = host.service(AudioCacheService.class);
        got = host.listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.ERROR");
        srv = AppHost.songServer("/a.wav", "AAAA", "/b.wav", "BB");
        srv.createContext("/page", e -> {
            e.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of -1 means no body at all, so the client gets only an HTML content type,
            // which failedDownloadsEndInError expects to end in ERROR.
            e.sendResponseHeaders(200, -1);
            e.close();
        });
        srv.createContext("/gone", e -> {
            e.sendResponseHeaders(404, -1);
            e.close();
        });
        srv.createContext("/cut", e -> {
            // Declares 8 bytes but writes only 4 before closing, so the client reads a truncated
            // body.
            e.sendResponseHeaders(200, 8);
            e.getResponseBody().write("CCCC".getBytes());
            e.close();
        });
        srv.createContext("/slow", e -> {
            // Declares 8 bytes, then sends and flushes the first 4 so the client can report 4 of 8
            // before the handler blocks on the latch.
            e.sendResponseHeaders(200, 8);
            OutputStream out = e.getResponseBody();
            out.write("SSSS".getBytes());
            out.flush();
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
            out.write("SSSS".getBytes());
            out.close();
        });
    }

    @After
    public void tearDown() {
        // Released before stop(0) so a /slow handler blocked in await can finish writing and close
        // its exchange.
        latch.countDown();
        srv.stop(0);
    }

    String url(String path) {
        return AppHost.url(srv, path);
    }

    /**
     * Returns the first caught intent whose action's last segment is action and, unless uri is
     * null, whose FROM_URI extra equals uri; returns null if none matches.
     */
    Intent find(String action, String uri) {
        for (Intent i : got)
            if (i.getAction().endsWith("." + action) && (uri == null || uri.equals(i.getStringExtra(X + "FROM_URI"))))
                return i;
        return null;
    }

    @Test
    public void downloadsIntoCacheAndPlays() throws Exception {
        // The cache map is saved under this file name, which the end of the test reads back with
        // openFileInput.
        svc.setCurrentFile("dl4");
        host.run();
        String a = url("/a.wav"), b = url("/b.wav");
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", a).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        // Returns true once the download is accepted; b then runs alongside a, which was queued
        // through the started intent.
        assertTrue(svc.downloadFile(b));
        host.run();
        assertNotNull(find("DOWNLOADING", a));
        String path = find("DOWNLOADED", a).getStringExtra(X + "TO_PATH");
        assertEquals(svc.getFilePath(a), path);
        assertEquals(svc.getCacheDirectory(), new File(path).getParent());
        assertEquals("AAAA", new String(Files.readAllBytes(new File(path).toPath())));
        assertNotNull(find("DOWNLOADED", b));
        assertEquals(DOWNLOADED, svc.getCacheItem(a).state);
        assertTrue(svc.isInCache(a));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(svc).isForegroundStopped());
        // A fresh map reads the saved file back, showing that both finished downloads were
        // persisted and not only held in memory.
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.readFrom(host.app.openFileInput("dl4"));
        assertTrue(saved.isInCache(a) && saved.isInCache(b));
    }

    @Test
    public void fetchesOnlyWhenNeededAndPossible() throws Exception {
        String a = url("/a.wav");
        // Fills the cache first; got is then cleared so the later find() calls see only the second
        // request's broadcasts.
        svc.downloadFile(a);
        host.run();
        got.clear();
        // A URL already in the cache is answered on the main looper with ALREADY_IN_CACHE (hence
        // idle()), and no downloader service is started.
        assertTrue(svc.downloadFile(a));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(svc.getFilePath(a), find("ALREADY_IN_CACHE", a).getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(svc).isForegroundStopped());
        // Without its file the entry no longer counts as cached, so the same URL must start
        // FileDownloader again.
        new File(svc.getFilePath(a)).delete();
        assertTrue(svc.downloadFile(a));
        assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertFalse(svc.downloadFile(""));
        // With no active network the request is refused and, again, no service is started.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(svc.downloadFile(url("/b.wav")));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Binding port 0 and closing the socket gives a port with nothing listening, so the fourth
        // URI fails at connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String[] uris = {url("/page"), url("/gone"), url("/cut"), "http://127.0.0.1:" + closed.getLocalPort() + "/x"};
        for (String u : uris)
            assertTrue(svc.downloadFile(u));
        host.run();
        Set<String> errors = new HashSet<>();
        for (Intent i : got)
            if (i.getAction().endsWith(".ERROR") && i.getStringExtra(X + "ERROR_MESSAGE") != null)
                errors.add(i.getStringExtra(X + "ERROR_MESSAGE"));
        // Each of the four failures must give a non-null and distinct ERROR_MESSAGE; the set's
        // text becomes the assertion message on failure.
        assertEquals(errors.toString(), 4, errors.size());
        for (String u : uris) {
            assertEquals(ERROR, svc.getCacheItem(u).state);
            assertFalse(new File(svc.getFilePath(u)).exists());
            assertFalse(new File(svc.getTempPath(u)).exists());
        }
        assertNull(find("DOWNLOADED", null));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        String s = url("/slow"), q = url("/a.wav");
        svc.downloadFile(s);
        svc.downloadFile(q);
        // The downloader's start intents are caught by Robolectric, so the test hands them by hand
        // to one FileDownloader, putting s and q in the same service.
        FileDownloader fd = host.service(FileDownloader.class);
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; )
            fd.onStartCommand(i, 0, 90);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle n;
        // Polls the download notification up to 500 times, 10 ms apart and idling the main looper
        // each time, until progress leaves 0, which means /slow's first 4 bytes have arrived.
        for (int k = 0; (n = shadowOf(nm).getNotification(R.id.audio_download_notification).extras).getInt(Notification.EXTRA_PROGRESS) == 0; k++) {
            assertTrue(k < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The maximum of 8 is the Content-Length that /slow declared.
        assertEquals(8, n.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(DOWNLOADING, svc.getCacheItem(s).state);
        // Partial data lives at the temp path; the final path is written only on success.
        assertTrue(new File(svc.getTempPath(s)).exists());
        // s is mid-transfer and q still waits behind it; each cancel emits intents that go to the
        // same downloader.
        svc.cancelDownload(s);
        svc.cancelDownload(q);
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; )
            fd.onStartCommand(i, 0, 99);
        // Unblocks /slow so its transfer can return and notice the cancel; host.run() then drains
        // the rest.
        latch.countDown();
        host.run();
        for (String u : new String[]{s, q}) {
            assertEquals(CANCELLED, svc.getCacheItem(u).state);
            assertFalse(new File(svc.getFilePath(u)).exists());
            assertFalse(new File(svc.getTempPath(u)).exists());
        }
        assertNull(find("DOWNLOADED", null));
        // q was cancelled before it started, so it never broadcast DOWNLOADING.
        assertNull(find("DOWNLOADING", q));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        svc.setCurrentFile("up4a");
        host.run();
        String a = url("/a.wav");
        svc.downloadFile(a);
        // Switches the map file while a's download is still pending.
        svc.setCurrentFile("up4b");
        host.run();
        String path = find("DOWNLOADED", a).getStringExtra(X + "TO_PATH");
        assertTrue(new File(path).exists());
        AudioCacheMap m = new AudioCacheMap(9, null);
        // The finished download is recorded in up4a, the file current when it was requested; svc
        // now tracks up4b, so a is not tracked there.
        m.readFrom(host.app.openFileInput("up4a"));
        assertTrue(m.isInCache(a));
        assertEquals(path, m.getFilePath(a));
        assertFalse(svc.isTracked(a));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }
}
