/*
 * Tests the player activity under Robolectric on a 360x640dp screen. Each test builds it through
 * its lifecycle, drains pending work with host.run(), then inspects the track list, dialogs,
 * toasts and the shadow MediaPlayers. setUp clears the current playlist so every start loads or
 * expands it again, and it collects each MediaPlayer created, in order. Tests that need a real
 * download start their own song server through startWithSavedSong, and tearDown stops it.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvarel.lagu_nazia_marwiana.R;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayerActivityTest {
    private AppHost host;
    private HttpServer server;
    /**
     * Filled by the create listener in creation order, so index 0 is the first player the activity
     * made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // Clears the manager's current playlist so start() takes its load or expand path instead
        // of reusing one set by an earlier test.
        Audioplayer_1597123813_940a95cce2_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every data source counts as 1000 ms media with no preparation delay, so prepare and
        // start finish at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    private Audioplayer_1597123813_940a95cce2 start() {
        // setup() drives the activity to resumed; host.run() then lets the playlist work finish
        // before the list is read.
        Audioplayer_1597123813_940a95cce2 activity = Robolectric.buildActivity(Audioplayer_1597123813_940a95cce2.class).setup().get();
        host.run();
        return activity;
    }

    private static RecyclerView list(Audioplayer_1597123813_940a95cce2 activity) {
        return activity.findViewById(R.id.track_list);
    }

    /** Saves a one-track playlist on a song server of the test's own, and starts the player. */
    private Audioplayer_1597123813_940a95cce2 startWithSavedSong() throws Exception {
        server = AppHost.songServer("/song.wav", "RIFF-song");
        // A one-track playlist pointing at this server, written under PLAYLIST_FILE so start()
        // finds a saved playlist and skips the bundled one.
        Playlist pl = new Playlist.PlaylistExpander("t", "T").addTracks(new String[]{AppHost.url(server, "/song.wav")},
                new String[]{"Song"}, new String[]{""}, new String[]{"audio/wav"}).build();
        new Playlist.PlaylistLoader(pl).writeFile(host.app, Audioplayer_1597123813_940a95cce2.PLAYLIST_FILE);
        return start();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about 5 s, idling the main looper after each; the final
        // assert turns a timeout into a failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void firstStartExpandsTheBundledPlaylistAndSavesIt_secondStartLoadsIt() {
        // With no saved file the bundled three tracks show and status is SAVED; the second start,
        // after clearing the current playlist, reads the file and reports FRESH.
        RecyclerView list = list(start());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Lagu Satu", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1597123813_940a95cce2_PlaylistManager.readStatus(host.app));

        Audioplayer_1597123813_940a95cce2_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("Lagu Tiga", ((TextView) list(start()).getChildAt(2)).getText().toString());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597123813_940a95cce2_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void gridHasMoreColumnsInLandscape() {
        assertEquals(2, ((GridLayoutManager) list(start()).getLayoutManager()).getSpanCount());
        // Switches the running configuration to landscape, so the next activity lays out with 4
        // columns instead of 2.
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView list = list(start());
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        ViewGroup parent = (ViewGroup) list.getParent(); // detached and attached again: still 4
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapDownloadsAndPlays_aSecondTapPlaysFromTheCache() throws Exception {
        View cell = list(startWithSavedSong()).getChildAt(0);
        // The first tap downloads, caches and plays the song, and the cache map file is written.
        cell.performClick();
        host.run();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(host.app.getFileStreamPath(Audioplayer_1597123813_940a95cce2.CACHE_FILE).exists());

        // With the server stopped the second tap can succeed only from the cache; the first player
        // is released (END) and a second one plays.
        server.stop(0);
        cell.performClick();
        host.run();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    }

    @Test
    public void longPressShowsTheTrackFields() throws Exception {
        Audioplayer_1597123813_940a95cce2 activity = startWithSavedSong();
        View cell = list(activity).getChildAt(0);
        String url = AppHost.url(server, "/song.wav");
        cell.performLongClick();
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        // Before any metadata is read the fields come from the playlist, so artist, album and
        // genre are empty and the path is the URL.
        assertEquals("Title: Song\nArtist: \nAlbum: \nGenre: \nPath: " + url, shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getDialogById(3));

        cell.performClick();
        host.run();
        String file = host.service(AudioCacheService.class).getFilePath(url);
        // Metadata is registered for the cached file's path; the next long press reads it on
        // another thread, hence await().
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nazia");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        cell.performLongClick();
        await(() -> shadowOf(dialog).getMessage().toString().contains("Artist: Nazia\nAlbum: \nGenre: Pop"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // Makes the retriever throw for the cached file, so the long press must end in a toast
        // rather than a new dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException("bad"));
        cell.performLongClick();
        await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
