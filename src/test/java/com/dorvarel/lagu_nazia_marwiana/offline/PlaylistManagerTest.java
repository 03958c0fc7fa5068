/*
 * Runs each scenario twice through both(), once for each playlist manager service, swapping the
 * action prefix, extra prefix, status query and current-playlist access so one test body covers
 * both. expect() starts an intent, drains work and compares the broadcasts seen, each reduced to
 * its last segment and optional STATUS, with an exact ordered list. Fixtures build a one-track
 * playlist, write it to app storage with a chosen age, and flatten any playlist to text for a
 * whole-value comparison.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import static com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_42f125a182_PlaylistManager.*;
import static com.dorvarel.lagu_nazia_marwiana.offline.Audioplayer_1597123813_940a95cce2_PlaylistManager.*;
import static com.dorvarel.lagu_nazia_marwiana.offline.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.app.Service;
import android.content.Intent;

import com.dorvarel.lagu_nazia_marwiana.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each scenario runs on both managers, with their own action and extra names.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One day in milliseconds, used both as the maximum age and to date files.
     */
    static final long DAY = 86400000L;
    List<Intent> got;
    AppHost h;
    boolean nine; // the 940a95cce2 manager, else the 42f125a182 one
    String p, x; // its action/broadcast prefix, its extra prefix

    @Before
    public void setUp() {
        h = new AppHost();
        Audioplayer_1597123813_940a95cce2_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597123813_42f125a182_PlaylistManager.setCurrentPlaylist(null);
        List<String> actions = new ArrayList<>();
        // Listens under both prefixes with five broadcast names each, so either manager's
        // broadcasts are caught.
        for (String q : new String[] {PACKAGE_PREFIX, getActionPrefix()})
            for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" "))
                actions.add(q + "broadcast." + b);
        got = h.listen(actions.toArray(new String[0]));
    }

    void both(ThrowingRunnable s) throws Throwable {
        for (boolean n : new boolean[] {true, false}) {
            nine = n;
            p = n ? PACKAGE_PREFIX : getActionPrefix();
            // The 42f125a182 manager's extras use this literal prefix rather than a constant.
            x = n ? EXTRA_PREFIX : "com.dorvarel.lagu_nazia_marwiana.offline.PlaylistManager.extra.";
            // Cleared on every pass so the checks on AudioService.playlist see only what this pass
            // set.
            AudioService.playlist = null;
            s.run();
        }
    }

    Class<? extends Service> cls() {
        return nine ? Audioplayer_1597123813_940a95cce2_PlaylistManager.class
                : Audioplayer_1597123813_42f125a182_PlaylistManager.class;
    }

    Intent in(String action, String file) {
        // FILENAME is always put, even when file is null or empty, so tests reach the managers'
        // checks for those names.
        return new Intent(p + "action." + action, null, h.app, cls()).putExtra(x + "FILENAME", file);
    }

    Intent expand(String file) {
        // Points at the bundled track arrays and asks for a save once expanded, under the same
        // FILENAME extra.
        return in("EXPAND", file).putExtra(x + "FILES_RES_ID", R.array.track_files)
                .putExtra(x + "TITLES_RES_ID", R.array.track_titles).putExtra(x + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.track_types).putExtra(x + "SAVE_AFTER_EXPANDING", true);
    }

    // broadcasts as ACTION or ACTION:STATUS
    void expect(Intent i, String... broadcasts) {
        got.clear();
        h.app.startService(i);
        h.run();
        List<String> seen = new ArrayList<>();
        for (Intent b : got) {
            String s = b.getStringExtra(x + "STATUS");
            // Drops the prefix plus "broadcast." (10 characters) and appends ":STATUS" when
            // present, so an ERROR broadcast with status STALE reads "ERROR:STALE".
            seen.add(b.getAction().substring(p.length() + 10) + (s == null ? "" : ":" + s));
        }
        assertEquals(Arrays.asList(broadcasts), seen);
    }

    String extra(String name) {
        return got.get(0).getStringExtra(x + name);
    }

    PlaylistStatus status() {
        // The two managers expose the stored status under different method names.
        return nine ? readStatus(h.app) : getStatus(h.app);
    }

    Playlist current() {
        return nine ? Audioplayer_1597123813_940a95cce2_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1597123813_42f125a182_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrent(Playlist pl) {
        if (nine) Audioplayer_1597123813_940a95cce2_PlaylistManager.setCurrentPlaylist(pl);
        else Audioplayer_1597123813_42f125a182_PlaylistManager.setCurrentPlaylist(pl);
    }

    static Playlist playlist() {
        Playlist pl = new Playlist();
        pl.idTag = "id"; pl.title = "T"; pl.author = "A"; pl.artwork = "W";
        pl.description = "D"; pl.album = "B"; pl.path = "P"; pl.type = "Y";
        AudioItem t = new AudioItem();
        t.title = "t"; t.path = "http://h/a.wav"; t.description = "d"; t.type = "audio/wav";
        pl.tracks.add(t);
        return pl;
    }

    static String text(Playlist l) {
        // Header fields joined with "|", then each track appended with a leading "|", giving
        // "id|T|A|W|D|B|P|Y|t|<path>|d|audio/wav" for the fixture.
        StringBuilder s = new StringBuilder(String.join("|", l.idTag, l.title, l.author, l.artwork, l.description, l.album, l.path, l.type));
        for (AudioItem t : l.tracks) s.append(String.join("|", "", t.title, t.path, t.description, t.type));
        return s.toString();
    }

    void file(String name, long age) throws Exception {
        new Playlist.PlaylistLoader(playlist()).writeFile(h.app, name);
        // Dates the file back by age, so a negative age puts it in the future; asserted because
        // setLastModified can fail silently.
        assertTrue(h.app.getFileStreamPath(name).setLastModified(System.currentTimeMillis() - age));
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws Throwable {
        both(() -> {
            setCurrent(playlist());
            expect(in("SAVE", "a.pl"), "PLAYLIST_SAVED");
            assertEquals("a.pl", extra("FILENAME"));
            assertEquals(SAVED, status());
            setCurrent(null);
            expect(in("LOAD", "a.pl"), "PLAYLIST_LOADED");
            assertEquals("a.pl", extra("FILENAME"));
            assertEquals("id", extra("PLAYLIST_ID"));
            assertEquals(FRESH, status());
            assertEquals(text(playlist()), text(current()));
            // The loaded playlist must also be the very object handed to AudioService.
            assertSame(current(), AudioService.playlist);
        });
    }

    @Test
    public void loadRefusesStaleMissingBrokenAndUnnamedFiles() throws Throwable {
        both(() -> {
            file("old.pl", 2 * DAY);
            // A file two days old with a one-day maximum is STALE, and so is one dated a day
            // ahead; a missing file is NOT_FOUND and an empty one ERROR_LOADING, both as
            // PLAYLIST_NOT_LOADED, while an empty name gives an ERROR broadcast.
            expect(in("LOAD", "old.pl").putExtra(x + "MAX_AGE_MILLISECS", DAY), "PLAYLIST_NOT_LOADED:STALE");
            assertEquals("old.pl", extra("FILENAME"));
            assertEquals(STALE, status());
            assertNull(current());
            assertNull(AudioService.playlist);
            file("future.pl", -DAY);
            expect(in("LOAD", "future.pl").putExtra(x + "MAX_AGE_MILLISECS", DAY), "PLAYLIST_NOT_LOADED:STALE");
            expect(in("LOAD", "none.pl"), "PLAYLIST_NOT_LOADED:NOT_FOUND");
            h.app.openFileOutput("bad.pl", 0).close();
            expect(in("LOAD", "bad.pl"), "PLAYLIST_NOT_LOADED:ERROR_LOADING");
            expect(in("LOAD", ""), "ERROR:ERROR_LOADING");
            assertEquals(ERROR_LOADING, status());
            // its own load intent: no age check
            expect(nine ? Audioplayer_1597123813_940a95cce2_PlaylistManager.createLoadIntent(h.app, "old.pl")
                    : Audioplayer_1597123813_42f125a182_PlaylistManager.createLoadIntent(h.app, "old.pl"), "PLAYLIST_LOADED");
        });
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Throwable {
        both(() -> {
            // An empty base, so after expansion exactly the 3 bundled tracks are present.
            Playlist base = new Playlist.PlaylistExpander("id", "T").build();
            setCurrent(base);
            // With SAVE_AFTER_EXPANDING set but an empty name only PLAYLIST_EXPANDED follows;
            // "e.pl" below adds PLAYLIST_SAVED.
            expect(expand(""), "PLAYLIST_EXPANDED"); // an empty name turns the save off
            assertEquals("id", extra("PLAYLIST_ID"));
            assertEquals(EXPANDED, status());
            assertEquals(3, current().tracks.size());
            assertSame(current(), AudioService.playlist);
            AudioItem t = current().tracks.get(2);
            assertEquals("Lagu Tiga|http://127.0.0.1:8765/lagu3.wav|Third track|audio/wav",
                    String.join("|", t.title, t.path, t.description, t.type));
            // Reset to the empty base so the saved file holds just the 3 expanded tracks, not them
            // added twice.
            setCurrent(base);
            expect(expand("e.pl"), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            expect(in("LOAD", "e.pl"), "PLAYLIST_LOADED");
            assertEquals(3, current().tracks.size());
            setCurrent(null);
            // With no current playlist there is nothing to expand, so the result is
            // ERROR_EXPANDING.
            expect(expand(null), "ERROR:ERROR_EXPANDING");
            assertEquals(ERROR_EXPANDING, status());
        });
    }

    @Test
    public void saveWithoutPlaylistOrNameFails() throws Throwable {
        both(() -> {
            // Saving needs both a current playlist and a name; without a playlist nothing is
            // written.
            expect(in("SAVE", "s.pl"), "ERROR:ERROR_SAVING");
            assertEquals(ERROR_SAVING, status());
            assertFalse(h.app.getFileStreamPath("s.pl").exists());
            setCurrent(playlist());
            expect(in("SAVE", null), "ERROR:ERROR_SAVING");
        });
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Throwable {
        both(() -> {
            file("c.pl", 0);
            // CANCEL goes straight to onStartCommand before any work; the next load and expansion
            // still end as cancelled, and the one-track playlist keeps its single track.
            h.service(cls()).onStartCommand(in("CANCEL", null), 0, 1);
            expect(in("LOAD", "c.pl"), "ERROR:CANCELLED_LOADING");
            assertEquals(CANCELLED_LOADING, status());
            assertNull(current());
            setCurrent(playlist());
            expect(expand(null), "ERROR:CANCELLED_EXPANDING");
            assertEquals(CANCELLED_EXPANDING, status());
            assertEquals(1, current().tracks.size());
        });
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Throwable {
        both(() -> {
            // With nothing stored the status reads UNKNOWN.
            assertEquals(UNKNOWN, status());
            for (PlaylistStatus s : PlaylistStatus.values()) {
                // The status is stored in preferences named after the prefix minus its trailing
                // dot, under key STATUS; EXPANDING must count as both loading and saving in both
                // managers.
                h.app.getSharedPreferences(p.substring(0, p.length() - 1), 0).edit().putString("STATUS", s.name()).commit();
                boolean e = s == EXPANDING;
                assertEquals(s, status());
                assertEquals(e || s == LOADING, nine ? isLoading(h.app) : isLoadingOrExpanding(h.app));
                assertEquals(e || s == SAVING, nine ? isSaving(h.app) : isSavingOrExpanding(h.app));
                assertEquals(e, nine ? Audioplayer_1597123813_940a95cce2_PlaylistManager.isExpanding(h.app)
                        : Audioplayer_1597123813_42f125a182_PlaylistManager.isExpanding(h.app));
            }
        });
    }
}
