/*
 * Checks AudioCacheService's item bookkeeping, broadcasts and deletions under Robolectric. AppHost
 * supplies the service instance and drains its queued work. Each test fills the map with items
 * whose files really exist in the cache directory, makes it the current cache through use, calls
 * the service, then runs the host. It compares the recorded local broadcasts, flattened to
 * strings, against the expected sequence.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import static com.dorvarel.lagu_nazia_marwiana.offline.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorvarel.lagu_nazia_marwiana.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String X = "com.example.lagu_nazia_marwiana.offline.";
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh AppHost and broadcast
     * manager.
     */
    final AppHost host = new AppHost();
    /**
     * The same instance that AppHost bound, because service() builds one per class.
     */
    final AudioCacheService svc = host.service(AudioCacheService.class);
    List<Intent> got;
    /**
     * Shared by use and cached, so items placed here are the ones the service sees.
     */
    final AudioCacheMap map = new AudioCacheMap(2, null);

    @Before
    public void listen() {
        // Registered before the test body runs, so every broadcast the test causes is captured.
        got = host.listen(X + "AudioCache.broadcast.STATUS_CHANGE", X + "AudioCache.broadcast.DELETED",
                X + "AudioCache.broadcast.ERROR");
    }

    /** The broadcasts so far, each as its action's last word and its extras. */
    String got() {
        List<String> seen = new ArrayList<>();
        for (Intent i : got) {
            // The text after the action's last dot, for example DELETED.
            String s = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            // The extras are read in this fixed order, so each flattened string is predictable.
            for (String k : new String[]{"FILE", "STATUS", "FROM_URI", "TO_PATH", "ERROR_MESSAGE"})
                if (i.hasExtra(X + "extra." + k))
                    s += " " + i.getStringExtra(X + "extra." + k);
            seen.add(s);
        }
        return seen.toString();
    }

    /** Makes map the service's current cache file, as a loaded one is. */
    void use(String name) {
        // The map is registered under the name before switching, so the service works on this map
        // instead of reading a file.
        AudioCacheService.putCacheMap(name, map);
        svc.setCurrentFile(name);
    }

    /** A downloaded item whose file exists (a non-empty folder when stuck, so it can't be deleted). */
    String cached(String key, boolean stuck) throws Exception {
        File f = new File(host.app.getCacheDir(), key);
        if (stuck)
            new File(f, "x").mkdirs();
        else
            f.createNewFile();
        // The delete tests depend on all three settings: the file path, the downloaded flag and
        // the DOWNLOADED state.
        map.setPath(key, f.getPath());
        map.setDownloaded(key, true);
        map.setState(key, DOWNLOADED);
        return f.getPath();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundManagerQueriesAndSetsItemsBroadcastingRealStateChanges() {
        // The binder's service is used through the AudioCacheManager type.
        AudioCacheManager c = ((ServiceBinder<AudioCacheService>) svc.onBind(null)).getService();
        // An unknown key reads as READY, and reading it does not start tracking it, as the next
        // line confirms.
        assertEquals(READY, c.getCacheItem("k").state);
        assertFalse(c.isTracked("k"));
        // Joining the two paths checks that both are empty for an untracked key.
        assertEquals("", c.getFilePath("k") + c.getTempPath("k"));
        assertEquals(host.app.getCacheDir().getPath(), c.getCacheDirectory());
        c.setItemState("k", QUEUED);
        // Repeating the same state adds no second broadcast; the expected list holds one QUEUED.
        c.setItemState("k", QUEUED);
        c.setProgressAndState("k", 5, DOWNLOADING);
        // Progress changes alone broadcast nothing; only the two state changes appear.
        c.setProgress("k", 9);
        c.setItemFlag("k", true);
        // READY matches what an untracked key already reads as, so n becomes tracked without any
        // broadcast.
        c.setItemState("n", READY);
        host.run();
        CacheItem item = c.getCacheItem("k");
        assertEquals(DOWNLOADING, item.state);
        assertEquals(9, item.progress);
        // k, whose flag was set, counts as in the cache; n, which was only given a state, does
        // not.
        assertTrue(c.isTracked("k") && c.isInCache("k") && c.isTracked("n"));
        assertFalse(c.isInCache("n"));
        assertEquals("[STATUS_CHANGE k QUEUED, STATUS_CHANGE k DOWNLOADING]", got());
    }

    @Test
    public void deleteActionRemovesTheFileAndMarksTheItemReady() throws Exception {
        String p = cached("a", false);
        use("h3-delete");
        assertEquals(p, svc.getFilePath("a"));
        // The temporary path is the file path followed by ".part".
        assertEquals(p + ".part", svc.getTempPath("a"));
        // Goes through startService, so the DELETE intent takes effect only once host.run starts
        // the service.
        host.app.startService(new Intent(X + "AudioCache.action.DELETE").setClass(host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", "a"));
        host.run();
        assertFalse(new File(p).exists());
        assertFalse(svc.isInCache("a"));
        // The item is reset to READY before DELETED reports its key and the removed path.
        assertEquals("[STATUS_CHANGE a READY, DELETED a " + p + "]", got());
    }

    @Test
    public void deleteRefusesUncachedEmptyOfflineAndReportsAStuckFile() throws Exception {
        String a = cached("a", false), s = cached("s", true);
        use("h3-refuse");
        map.setDownloaded("a", false);
        // An item not marked downloaded is refused, and so is an empty key on the next line.
        assertFalse(svc.deleteCached("a"));
        assertFalse(svc.deleteCached(""));
        map.setDownloaded("a", true);
        // The request is accepted, but the delete fails later, when the host runs; the failure is
        // reported as ERROR with the stuck path, and the item stays cached.
        assertTrue(svc.deleteCached("s"));
        host.run();
        assertTrue(new File(s).exists() && svc.isInCache("s"));
        assertEquals("[ERROR s " + host.app.getString(R.string.unable_to_delete_file, s) + "]", got());
        // With no active network, the next delete is refused outright and leaves the file and the
        // item in place.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(svc.deleteCached("a"));
        host.run();
        assertTrue(new File(a).exists() && svc.isInCache("a"));
        // No broadcast beyond the earlier ERROR.
        assertEquals(1, got.size());
    }

    @Test
    public void fullCacheDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        String a = cached("a", true), b = cached("b", false);
        use("h3-lru");
        // Reading a makes b the least recently used. So b is dropped first, when c arrives; then
        // a, when d arrives, which fails because its folder is stuck; then c, when e arrives,
        // which has no file and no broadcast.
        svc.getCacheItem("a");
        svc.setItemState("c", QUEUED);
        svc.setItemFlag("d", true);
        svc.setItemFlag("e", true);
        host.run();
        assertFalse(new File(b).exists() || svc.isTracked("b") || svc.isTracked("a") || svc.isTracked("c"));
        assertEquals("[DELETED b " + b + ", STATUS_CHANGE c QUEUED, ERROR a "
                + host.app.getString(R.string.unable_to_delete_file, a) + "]", got());
    }
}
