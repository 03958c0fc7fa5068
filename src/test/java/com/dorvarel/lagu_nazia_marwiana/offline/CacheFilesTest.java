/*
 * Checks how AudioCacheService saves, loads, switches and merges cache files in app-private
 * storage. Commands go straight to onStartCommand, and AppHost's run drains the resulting work.
 * The SAVED, LOADED and ERROR broadcasts are reduced to their action and FILENAME extra, sorted
 * and then cleared, so each assertion sees only what happened since the previous one. A null
 * FILENAME in a command targets the current file; an ERROR broadcast here shows null.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import static com.dorvarel.lagu_nazia_marwiana.offline.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    static final String P = "com.example.lagu_nazia_marwiana.offline.", F = P + "extra.FILENAME";
    List<Intent> got;
    AppHost h;
    AudioCacheService s;

    @Before
    public void listen() {
        // Built in @Before, so every test starts with a fresh host, service and broadcast manager.
        h = new AppHost();
        s = h.service(AudioCacheService.class);
        got = h.listen(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR");
    }

    /** The broadcasts so far, sorted (a saver and a loader may end in either order), then forgets them. */
    String got() {
        List<String> seen = new ArrayList<>();
        for (Intent i : got)
            seen.add(i.getAction().replace(P + "AudioCache.broadcast.", "") + " " + i.getStringExtra(F));
        // Sorting keeps the comparison stable when a save and a load finish in either order.
        Collections.sort(seen);
        got.clear();
        return seen.toString();
    }

    void cmd(String action, String file, boolean onlyIfChanged) {
        s.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(F, file)
                .putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
        h.run();
    }

    void file(String name, byte[] b) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, so this writes the app-private file that the service
        // reads by name.
        try (OutputStream o = h.app.openFileOutput(name, 0)) {
            o.write(b);
        }
    }

    /** A cache file's bytes: key k, file /p, downloaded, DOWNLOADED at 5 %. */
    static byte[] cacheK() throws IOException {
        AudioCacheMap m = new AudioCacheMap(9, null);
        m.setPath("k", "/p");
        m.setDownloaded("k", true);
        m.setProgressAndState("k", 5, DOWNLOADED);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Serialises the map in the file form that the service loads.
        m.writeTo(b);
        return b.toByteArray();
    }

    @Test
    public void savedCacheLoadsBackAfterRestart() {
        s.setCurrentFile("h5s");
        // No file named h5s exists yet, so this load ends in an ERROR broadcast, which is cleared
        // at the next step.
        h.run();
        AudioCacheService.getCacheMap("h5s").setPath("k", "/p");
        s.setItemFlag("k", true);
        s.setProgressAndState("k", 5, DOWNLOADED);
        // An item in the ERROR state is saved and restored as well.
        s.setItemState("j", ERROR);
        got.clear();
        cmd("SAVE_CACHE", null, false);
        assertEquals("[SAVED h5s]", got());
        s.onDestroy(); // restart: a new service, an empty registry
        // Clears the registry entry, so the next setCurrentFile has to read the saved file.
        AudioCacheService.putCacheMap("h5s", null);
        s = Robolectric.buildService(AudioCacheService.class).create().get();
        s.setCurrentFile("h5s");
        h.run();
        assertEquals("[LOADED h5s]", got());
        CacheItem k = s.getCacheItem("k");
        assertEquals("/p true DOWNLOADED 5 ERROR",
                k.path + " " + k.downloaded + " " + k.state + " " + k.progress + " " + s.getCacheItem("j").state);
    }

    @Test
    public void loadCacheMergesFileWithItemsGatheredMeanwhile() throws IOException {
        s.setCurrentFile("h5l");
        h.run();
        // The load finds no file, and the ERROR broadcast carries no file name.
        assertEquals("[ERROR null]", got());
        // Gathered after the failed load; the later load must keep it next to the file's k.
        s.setItemState("g", QUEUED);
        file("h5l", cacheK());
        cmd("LOAD_CACHE", null, false);
        assertEquals("[LOADED h5l]", got());
        assertTrue(s.isInCache("k") && s.isTracked("g"));
    }

    @Test
    public void onlyIfChangedSavesOnlyAfterChanges() {
        // Nothing has changed yet, so this save is skipped. In total only the saves after the two
        // changes broadcast SAVED.
        cmd("SAVE_CACHE", "h5c", true);
        s.setItemState("k", QUEUED);
        cmd("SAVE_CACHE", "h5c", true);
        // No change since the previous save, so it is skipped.
        cmd("SAVE_CACHE", "h5c", true);
        SystemClock.sleep(1); // Robolectric's clock: saves and changes in one ms count as saved
        s.setItemState("k", DOWNLOADED);
        cmd("SAVE_CACHE", "h5c", true);
        assertEquals("[SAVED h5c, SAVED h5c]", got());
    }

    @Test
    public void setCurrentFileSavesOldAndLoadsOrReusesNew() {
        s.setCurrentFile("h5x");
        h.run();
        s.setItemState("x", QUEUED);
        got.clear();
        // Switching saves h5x and tries to load h5y, which does not exist, hence ERROR.
        s.setCurrentFile("h5y");
        h.run();
        assertEquals("[ERROR null, SAVED h5x]", got());
        assertFalse(s.isTracked("x"));
        s.setItemState("y", QUEUED);
        // Switching back saves h5y and reuses the registered h5x map, so nothing is loaded and no
        // LOADED is sent.
        s.setCurrentFile("h5x");
        h.run();
        assertEquals("[SAVED h5y]", got());
        assertTrue(s.isTracked("x") && !s.isTracked("y"));
    }

    @Test
    public void mergeAndDeleteTakesItemsAndDeletesFileOnce() throws IOException {
        file("h5m", cacheK());
        s.setCurrentFile("h5n");
        h.run();
        s.setItemState("n", QUEUED);
        got.clear();
        // The items of h5m are loaded into the current map, which keeps n, and the h5m file is
        // then deleted.
        s.mergeAndDelete("h5m");
        h.run();
        assertEquals("[LOADED h5m]", got());
        assertTrue(s.isInCache("k") && s.isTracked("n"));
        assertFalse(h.app.getFileStreamPath("h5m").exists());
        // With the file gone, neither this call nor merging the current file into itself starts
        // the service.
        s.mergeAndDelete("h5m");
        s.mergeAndDelete("h5n");
        assertNull(shadowOf(h.app).peekNextStartedService());
    }

    @Test
    public void unreadableFileEndsInError() throws IOException {
        file("h5g", "garbage".getBytes());
        cmd("LOAD_CACHE", "h5g", false);
        // ISO-8859-1 maps each byte to one character and back. Both state names are 10 characters
        // long, so every length stays valid and only the state name becomes unknown.
        file("h5g", new String(cacheK(), "ISO-8859-1").replace("DOWNLOADED", "BOGUSSTATE").getBytes("ISO-8859-1"));
        cmd("LOAD_CACHE", "h5g", false);
        assertEquals("[ERROR null, ERROR null]", got());
        // A failed load leaves no map registered under the name.
        assertNull(AudioCacheService.getCacheMap("h5g"));
    }
}
