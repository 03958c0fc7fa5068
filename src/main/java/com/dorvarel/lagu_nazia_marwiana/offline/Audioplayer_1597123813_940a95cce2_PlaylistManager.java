/*
 * Runs playlist load, expand and save requests one at a time on a background worker, while cancel
 * requests act at once from onStartCommand on the main thread. Each operation records its progress
 * through setStatus, which keeps the status both in a field and in private shared preferences, so
 * static helpers such as isLoading can query it from outside the service. Results go out as local
 * broadcasts. A successful load or expand also places the playlist in a static slot that later
 * expand and save requests read, so one of them must come first. The loader and expander in use
 * are kept in fields so that cancel and onDestroy can reach them.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues every intent and hands them to onHandleIntent on one worker thread, so a
 * load, an expand and a save never overlap; the service stops itself once the queue is empty,
 * which runs onDestroy.
 */
public class Audioplayer_1597123813_940a95cce2_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name; receivers outside the class can build their
     * filters from getPackagePrefix.
     */
    static final String PACKAGE_PREFIX = "com.example.lagu_nazia_marwiana.offline.Audioplayer_1597123813_940a95cce2.PlaylistManager.";

    static final String ACTION_LOAD = PACKAGE_PREFIX + "action." + "LOAD";
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action." + "SAVE";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action." + "EXPAND";
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action." + "CANCEL";

    static final String EXTRA_PREFIX = "com.example.lagu_nazia_marwiana.offline.PlaylistManager.extra.";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Status is persisted under this private preferences file, so it outlives the service instance
     * and readStatus still sees the last state after the service has stopped.
     */
    static final String SHARED_PREFS_NAME = "com.example.lagu_nazia_marwiana.offline.Audioplayer_1597123813_940a95cce2.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set, it stays set for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever loader was created last, either a reader from loadPlaylist or a writer from
     * savePlaylist, so cancel and onDestroy act on whichever of the two is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist set by a load or expand is visible to later requests and to other
     * classes in the same process even after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597123813_940a95cce2_PlaylistManager() {
        super("Audioplayer_1597123813_940a95cce2_PlaylistManager");
    }

    /**
     * A max age of zero turns off the staleness test in loadPlaylist, so a load started from this
     * intent accepts the file whatever its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597123813_940a95cce2_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        // EXPANDING counts as both loading and saving because an expansion may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored value is an enum name written by writeStatus; a name that matches no
            // constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Se non è in corso il salvataggio del file, forza la terminazione del caricamento in esecuzione.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // L'espansione in esecuzione viene comunque terminata.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is caught here, before the intent joins the queue, because onHandleIntent
            // runs requests one at a time and would only reach it after the running task had
            // ended.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // Setta il flag di annullamento comunicando al thread di caricamento la cancellazione.
                // Ciò comunicherà al thread di terminare le proprie azioni.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Setta il flag di annullamento comunicando al thread di espansione la cancellazione.
                // Ciò comunicherà al thread di terminare le proprie azioni.
                if (expander != null) {
                    expander.cancel();
                }

                // Si assicura che sia bloccato nel caso in cui ci siano tasks in esecuzuione.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before any work starts, so isLoading reports true while
                // the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Caso in cui il nome del file della playlist non è stato specificato.
                if (filename == null || "".equals(filename)) {
                    // A missing or empty filename fails at once, and the error broadcast carries
                    // ERROR_LOADING as its status.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result, so even a playlist read in full is
                    // dropped; since loadPlaylist leaves the status alone when its loader is
                    // cancelled, CANCELLED_LOADING is set here.
                    if (cancelled ||
                            loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        // Aggiorna lo stato prima di comunicare l'azione all'utente.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        // Invia un avviso sotto forma di broadcast all'applicazione
                        broadcastPlaylistLoaded(pl, filename);
                    } else {
                        // Avviso su broadcast ad indicare l'errore nel caricamento della
                        // playlist dall'applicazione.
                        Intent notLoadedIntent = new Intent();
                        // The status sent here is whatever loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, which lets receivers tell why nothing was
                        // loaded.
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist, which a prior load or a call to
                // setCurrentPlaylist must have set; when there is none, the outer else reports
                // ERROR_EXPANDING.
                Playlist inPl = Audioplayer_1597123813_940a95cce2_PlaylistManager.getCurrentPlaylist();
                String plIdTag = null;
                Playlist outPl = null;

                if (inPl != null) {
                    plIdTag = inPl.idTag;
                    // Each of these four extras must name a string array resource; a missing one
                    // defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save, but a missing one does not:
                    // !"".equals(null) is true, so the save still runs and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before the arrays are read, so a cancel that arrived before this
                    // request started skips the work entirely.
                    if (cancelled) {
                        // Aggiorna lo stato prima di comunicare l'azione all'utente.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPl.idTag);
                        return;
                    } else if (inPl != null) {
                        Resources res = getResources();

                        // Per un'espansione sicura, bisogna essere sicuri che ci sia una corretta
                        // risorsa contenente la struttura della playlist.
                        if (res != null) {
                            // A new expander replaces the old one, so cancel and onDestroy act on
                            // this expansion.
                            expander = new Playlist.PlaylistExpander(inPl.idTag, inPl.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descr = res.getStringArray(descrResId);
                                final String[] trackTypesStr = res.getStringArray(trackTypesResId);
                                expander.author = inPl.author;
                                expander.artwork = inPl.artwork;
                                expander.description = inPl.description;
                                expander.album = inPl.album;
                                // The four arrays are passed to addTracks together, and build
                                // produces the expanded playlist.
                                outPl = expander.addTracks(files, titles, descr, trackTypesStr).build();
                            }
                        }
                    }

                    // Cancellation during addTracks or build is checked before outPl, so a
                    // playlist that was built anyway is still dropped.
                    if (expander != null && expander.isCancelled()) {
                        // Aggiorna lo stato prima di comunicare l'azione all'utente.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plIdTag);
                    } else if (outPl != null) {
                        // The order matters: the audio service gets the playlist first, the
                        // broadcast then makes it current, and only then is it saved, which moves
                        // the status on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notifica il servizio audio con la playlist espansa.
                        AudioService.onPlaylistExpanded(outPl);

                        // Invia un avviso sotto forma di broadcast all'applicazione
                        broadcastPlaylistExpanded(outPl);

                        if (saveAfterExpanding) {
                            savePlaylist(outPl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plIdTag);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plIdTag);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist pl = Audioplayer_1597123813_940a95cce2_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // L'annullamento è gestito in onStartCommand.
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reports an error. When
     * cancelled, the status is not changed here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on every path except a fresh read, which is how onHandleIntent tells success
        // from failure.
        Playlist pl = null;


        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                long currTimestamp = System.currentTimeMillis();

                loader.readFile(this, filename);

                if (loader.isCancelled()) {
                    // Do nothing
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // With the one-day default of 86,400,000 ms, a file stamped two days ago has
                    // an age of 172,800,000 and is STALE; a stamp in the future gives a negative
                    // age and is also STALE; a max age of 0 accepts any age.
                    final long age = currTimestamp - loader.timestamp;
                    // Modifica lo stato della playlist in seguito ai valori ottenuti dal file letto.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Carica i valori dal file della playlist nei riferimenti della piattaforma
                        // tramite il file descrittore.
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Passa la playlist caricata al servizio audio.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the broadcasts, while the preference serves readStatus outside this
        // instance.
        status = newStatus;
        writeStatus(PREF_STATUS, newStatus);
    }

    private void writeStatus(String prefs_key, PlaylistStatus newStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(prefs_key, newStatus.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist pl, String filename) {
        // Starts as failure, so any path that misses the end of the try (a null playlist, a
        // missing or empty filename, or an IOException) ends in ERROR_SAVING.
        boolean error = true;

        if (pl != null && filename != null && !"".equals(filename)) {

            try {
                setStatus(PlaylistStatus.SAVING);

                // Crea un loader a partire dalla playlist da salvare su file.
                loader = new Playlist.PlaylistLoader(pl);
                if (loader != null) {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (pl != null) {
            // Set before sending, so receivers that call getCurrentPlaylist when the broadcast
            // arrives see the new playlist.
            Audioplayer_1597123813_940a95cce2_PlaylistManager.setCurrentPlaylist(pl);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.idTag);
        }

        // Invio dell'avviso sotto forma di broadcast locale.
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        // Invio dell'avviso sotto forma di broadcast locale.
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (pl != null) {
            Audioplayer_1597123813_940a95cce2_PlaylistManager.setCurrentPlaylist(pl);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.idTag);
        }

        // Invio dell'avviso sotto forma di broadcast locale.
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private void broadcastError(String filename, String idTag) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells which operation failed, since this one action serves load, expand and
        // save errors; filename and playlist id are added only when they are given.
        errIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (idTag != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, idTag);
        }

        // Invio dell'avviso sotto forma di broadcast locale.
        broadcastManager.sendBroadcast(errIntent);
    }
}
