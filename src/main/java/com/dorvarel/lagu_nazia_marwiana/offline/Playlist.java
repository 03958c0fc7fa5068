/*
 * Holds a playlist's descriptive strings and its ordered AudioItem tracks, along with two helpers
 * that produce one. PlaylistLoader writes a playlist to an app-private file and reads it back
 * field by field. PlaylistExpander collects tracks from parallel arrays and copies itself into a
 * plain Playlist on build. Both track a volatile LoaderState: a call moves PENDING to RUNNING, and
 * it ends as FINISHED, CANCELLED or ERROR. A cancel set from elsewhere is noticed between tracks.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's fields and its tracks. PlaylistLoader reads and writes it as an app-private file,
 * PlaylistExpander builds one from arrays of track fields.
 */
public class Playlist {
    public String idTag;
    public String title;
    public String author;
    public String artwork;
    public String description;
    public String album;
    public String path;
    public String type;
    /**
     * Final, so the list object never changes; its order is the track order written and read by
     * PlaylistLoader.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * The file form: the playlist's eight fields, the track count, then each track's title, path,
     * description and type, all as UTF strings (null written as ""). The file's timestamp is its
     * last-modified time.
     */
    public static class PlaylistLoader {
        /**
         * A loader that is not PENDING or RUNNING has ended in one of the other three states.
         */
        enum LoaderState {
            PENDING, RUNNING, FINISHED, CANCELLED, ERROR
        }

        /**
         * Volatile so that a cancel written by another thread is seen by the loop in readFile.
         */
        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;
        /**
         * Set by the constructor for writeFile, or by a readFile that reads every track; otherwise
         * it stays null.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /** Stops at the next track once cancelled, leaving no playlist. */
        void readFile(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            // Try-with-resources closes the stream on every exit, including the early return on
            // cancel.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                // Taken before parsing, so the timestamp is updated even when the read then fails.
                timestamp = context.getFileStreamPath(name).lastModified();
                Playlist pl = new Playlist();
                // Nulls were written as "", so a null field comes back as an empty string, not
                // null.
                pl.idTag = in.readUTF();
                pl.title = in.readUTF();
                pl.author = in.readUTF();
                pl.artwork = in.readUTF();
                pl.description = in.readUTF();
                pl.album = in.readUTF();
                pl.path = in.readUTF();
                pl.type = in.readUTF();
                // The count comes from the file; zero or a negative value reads no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // Checked before each track. A cancel leaves the tracks read so far in a local
                    // playlist that is then dropped.
                    if (state == LoaderState.CANCELLED)
                        return;
                    AudioItem item = new AudioItem();
                    item.title = in.readUTF();
                    item.path = in.readUTF();
                    item.description = in.readUTF();
                    item.type = in.readUTF();
                    pl.tracks.add(item);
                }
                // Assigned only once every track is in, so a cancelled or failed read keeps the
                // previous playlist.
                playlist = pl;
            } catch (IOException e) {
                // ERROR is recorded before rethrowing, so callers can check hasError even after
                // catching the exception.
                state = LoaderState.ERROR;
                throw e;
            }
            // A cancel that arrives after the loop keeps CANCELLED, even though the playlist was
            // already stored.
            if (state == LoaderState.RUNNING)
                state = LoaderState.FINISHED;
        }

        Playlist createPlaylist(Context context) {
            return playlist;
        }

        void writeFile(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            // Writes the playlist passed to the constructor; the field order below must match the
            // reads in readFile.
            Playlist pl = playlist;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                write(out, pl.idTag, pl.title, pl.author, pl.artwork, pl.description, pl.album, pl.path, pl.type);
                out.writeInt(pl.tracks.size());
                for (AudioItem item : pl.tracks)
                    write(out, item.title, item.path, item.description, item.type);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
            // Reached only once the stream has closed; an IOException from the close, which
            // flushes the buffer, goes through the catch instead.
            state = LoaderState.FINISHED;
        }

        private static void write(DataOutputStream out, String... values) throws IOException {
            for (String value : values)
                out.writeUTF(value == null ? "" : value);
        }
    }

    /**
     * Builds a playlist with the fields set on it and the tracks added; cancelled, it builds none.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Separate from the inherited fields. It reuses the loader's enum so both helpers report
         * the same stages.
         */
        volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String idTag, String title) {
            this.idTag = idTag;
            this.title = title;
        }

        /** The four arrays hold one entry per track, in the same order. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so an earlier cancel stays CANCELLED and no tracks
            // are added.
            if (state == PlaylistLoader.LoaderState.PENDING)
                state = PlaylistLoader.LoaderState.RUNNING;
            // Each of titles, descriptions and types must hold at least files.length entries, or
            // indexing fails. The cancel check runs before every track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = types[i];
                tracks.add(item);
            }
            // Returns this so that calls can be chained before build.
            return this;
        }

        Playlist build() {
            if (isCancelled())
                return null;
            Playlist pl = new Playlist();
            pl.idTag = idTag;
            pl.title = title;
            pl.author = author;
            pl.artwork = artwork;
            pl.description = description;
            pl.album = album;
            pl.path = path;
            pl.type = type;
            // The new list is its own, but it holds the same AudioItem objects as the expander.
            pl.tracks.addAll(tracks);
            // FINISHED is set whether the state was PENDING, RUNNING or already FINISHED.
            state = PlaylistLoader.LoaderState.FINISHED;
            return pl;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
