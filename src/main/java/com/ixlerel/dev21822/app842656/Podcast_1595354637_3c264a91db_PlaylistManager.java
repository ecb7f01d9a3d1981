/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isExpanding can read progress from any component. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. The static current playlist links the actions: a
 * successful load or expand replaces it, and expand and save read from it. Cancel requests are
 * handled in onStartCommand on the main thread, where they flag the running loader and expander.
 */
package com.ixlerel.dev21822.app842656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. <p>
 *
 */
public class Podcast_1595354637_3c264a91db_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy and onStartCommand,
     * hence volatile; setStatus also mirrors every change into SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for both reading and writing: loadPlaylist and savePlaylist each replace
     * it, so onDestroy and cancellation act on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * Set only by the expand action; onDestroy and onStartCommand cancel it if it is still running
     * or pending.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    // The playlist currently in use.
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is handled, so
     * every broadcast helper can use it; local broadcasts reach only receivers in this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Flag to indicate task cancellation.
    private volatile boolean cancelled;

    // Actions.
    private static final String ACTION_PREFIX = "com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.";

    /**
     * onHandleIntent compares these exactly against the intent action; ACTION_CANCEL does its work
     * in onStartCommand instead.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts.
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast actions for the outcome of each request; errors and cancellations both use
     * BROADCAST_ERROR and are told apart by the EXTRA_STATUS value.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Extras.
    private static final String EXTRA_FILENAME = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; zero or a negative value turns off the staleness check
     * in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of four string arrays that the expand action passes to the expander as parallel
     * lists of files, titles, descriptions and track types.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only takes effect together with a non-empty filename; see the saveAfter check in
     * onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Added to a broadcast only when a playlist id is known, and EXTRA_STATUS carries the
     * PlaylistStatus name.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS";

    // SharedPreferences.
    private static final String PREFS_NAME = "com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager";
    /**
     * Single key under which setStatus stores the PlaylistStatus name; getStatus returns UNKNOWN
     * while it is absent.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Creates an intent for this service to load a playlist. If
     * the service is already performing a task this action will be queued.<p>
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class, so the action string only picks the branch
        // in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1595354637_3c264a91db_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero do not check.
        return intent;
    }

    // Load a playlist file.
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        // Stays null on every path except a fresh, successful load, so callers treat null as "not
        // loaded" and read the reason from status.
        Playlist p = null;
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {

            try {
                // Save the current system time.
                long now = System.currentTimeMillis();
                // The clock is read before open, so the playlist's age is measured from when the
                // request started rather than after the file read.
                loadTask.open(this, filename);

                // If the loader was cancelled or failed, nothing is built and status is left as it
                // was; onHandleIntent then sees the cancellation or the null result.
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {

                    // Calculate age of playlist in milliseconds.
                    long age = now - loadTask.timestamp;

                    // Check if maxAge is initialized.
                    if (maxAge > 0) {

                        // Check the age of the file
                        // - invalid (negative) date files are considered to be stale.
                        if (age < 0 || age > maxAge) {
                            // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000
                            // ms before now, age exceeds maxAge, so the file is STALE and null is
                            // returned without building a playlist.
                            setStatus(PlaylistStatus.STALE);
                            return p;
                        }
                    }

                    p = loadTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the new playlist here, before onHandleIntent
                    // checks for cancellation or stores it as the current playlist.
                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException fnf) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; it lets a missing file report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status, so any component with a context can check progress without
     * binding to the service; returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Podcast_1595354637_3c264a91db_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast_1595354637_3c264a91db_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later expand and save requests read; it is static, so it
     * outlives a single service instance within the process.
     */
    static void setPlaylist(Playlist cp) {
        Podcast_1595354637_3c264a91db_PlaylistManager.currentPlaylist = cp;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                // Success returns straight after the SAVED broadcast; an IOException falls through
                // to the error path below.
                loadTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored preference are updated together, so static readers and the running
     * service see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a caller of getStatus right
                // after sees the new value.
                e.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Puts the current status name into the error broadcast, and adds the filename and playlist id
     * only when they are non-null.
     */
    private void broadcastError(String filename, String pid) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (pid != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three helpers compare only the persisted status, so they reflect the last status set,
     * not whether the service is actually running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader left in use by an ongoing save is not flagged as cancelled; otherwise a running
        // or pending load is marked CANCELLED when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loadTask != null) {
            if (loadTask.isRunning() || loadTask.isPending()) {
                // Cleanup.
                loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Each branch sets an in-progress status first, and every exit sends exactly one outcome
        // broadcast, apart from a SAVED or error broadcast added when saving after an expand.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: createLoadIntent always sends 0, so the age check is off; only an
                // intent without this extra gets the default of 24*60*60*1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename)) {
                    // Broadcast Failure
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation takes precedence over the result: even a playlist that did load is
                // then reported as CANCELLED_LOADING and is not stored as the current playlist.
                if (cancelled
                        || ((loadTask != null)
                        && loadTask.isCancelled()) || ((this.expandTask != null)
                        && this.expandTask.isCancelled())) {
                    // Broadcast Cancel
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast Loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces the shared playlist
                            // that later expand and save actions use.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast PlaylistNotLoaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set in loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, tells receivers why no playlist was produced.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // In the case of expanding, expand the current playlist.
                // The extras are resource ids of the string arrays to expand it with.
                setStatus(PlaylistStatus.EXPANDING);

                // Each id defaults to 0 when its extra is missing, and all four go straight to
                // getStringArray below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                Playlist playlist = null;
                Resources resources;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this check, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A local snapshot, so a setPlaylist call during expansion does not change
                // the source halfway through.
                Playlist currentP = currentPlaylist;

                if (currentP == null) {
                    // Broadcast Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The cancel flag is checked before any resources are read, so a cancel that came
                // in before this request skips the expansion entirely.
                if (!cancelled) {
                    resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title, and the
                        // lines below copy its description, image URL, author and category, so the
                        // built playlist keeps that metadata.
                        this.expandTask = new Playlist.PlaylistExpander(currentP.id, currentP.title);
                        if (this.expandTask != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expandTask.description = currentP.description;
                            this.expandTask.imageUrl = currentP.imageUrl;
                            this.expandTask.author = currentP.author;
                            this.expandTask.category = currentP.category;

                            playlist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    // Broadcast Cancel
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentP.id);
                    return;
                }

                // A cancel that arrives while expand runs is checked here, after the build, so a
                // playlist that was built is thrown away and CANCELLED_EXPANDING is reported.
                if ((expandTask != null) && expandTask.isCancelled()) {
                    // Broadcast Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentP.id);
                } else {
                    if (playlist != null) {
                        // EXPANDED is set before AudioService is told and the broadcast goes out,
                        // so listeners already find that status.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast Expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one, so a save that
                            // follows writes the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfter) {
                            // When this runs, status moves on to SAVING and then SAVED or
                            // ERROR_SAVING, so it ends as the save's result rather than EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Broadcast Error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentP.id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever shared playlist is current; if none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Podcast_1595354637_3c264a91db_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass and queued, but onHandleIntent does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
