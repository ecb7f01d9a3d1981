/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers without binding. The working playlist lives in the static
 * currentPlaylist: a fresh LOAD or a successful EXPAND replaces it, and SAVE and EXPAND read it,
 * so both need a prior LOAD or setCurrentPlaylist call. CANCEL is acted on in onStartCommand on
 * the main thread, setting flags that the worker checks after each step.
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
 * Intents reach onHandleIntent in arrival order on a single worker thread, so a LOAD, SAVE or
 * EXPAND never overlaps another; only CANCEL takes effect outside that queue, through
 * onStartCommand.
 */
public class Podcast_1595327781_6c509dd05e_PlaylistManager extends IntentService {

    // Actions this Service can perform
    public static final String ACTION_CANCEL = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.action.SAVE";

    // Broadcast actions this Service sends to specific receivers.
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Defines intent keys
    public static final String EXTENDED_DATA_STATUS = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS";
    public static final String EXTENDED_DATA_PLAYLIST_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy set its state from the main thread while the
     * worker is using it; loadPlaylist and savePlaylist each replace it with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the last setStatus value; broadcasts read it for their status extra, and
     * onDestroy reads it to leave a save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcast action sent when an operation fails
    public static final String BROADCAST_ACTION = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.ERROR";

    // Defines the key for the status "extra" in an Intent
    public static final String EXTRA_STATUS = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS";

    // Defines the key for the file name "extra" in an Intent
    public static final String EXTRA_FILENAME = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME";

    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so once set, every
     * later LOAD or EXPAND handled by this instance reports a cancel.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a single service instance and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Created per EXPAND and volatile for the same cross-thread cancel as playlistLoader; its
     * cancelled flag also makes a later LOAD on this instance report a cancel.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // Actions this Service can perform
    public static final String ACTION_EXPAND = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.action.EXPAND";

    // Broadcast actions this Service sends to specific receivers.
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Defines intent keys
    public static final String EXTENDED_DATA_FILES_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTENDED_DATA_TITLES_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTENDED_DATA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTENDED_DATA_TRACK_TYPES_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTENDED_DATA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Defines the key for the maximum playlist age "extra" in an Intent
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public Podcast_1595327781_6c509dd05e_PlaylistManager() {
        super("Podcast_1595327781_6c509dd05e_PlaylistManager");
    }

	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so the
	 * one-day default in onHandleIntent applies only to intents that leave the extra out.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1595327781_6c509dd05e_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        long maxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

        return intent;
    }

    /**
     * Returns the playlist only when the file opens without cancel or failure and is young enough;
     * otherwise null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at the
     * caller's LOADING when the loader reports cancel or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from when loading started.
                long nowInMillis = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long modifiedMillisAgo = nowInMillis - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file stamped 3600000 ms before
                    // now, the age is 3600000 and the playlist is used; at 90000000 ms it is
                    // STALE. A timestamp after now gives a negative age, which is STALE unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (modifiedMillisAgo >= 0 && modifiedMillisAgo <= maxAgeMillis)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component in the app can poll progress; a
     * missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored string
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        // This file name must match the one in putStatusPreference or the stored status is never
        // found.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final String key = "STATUS";
            if (prefs.contains(key)) {
                rv = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rv;
    }

    /**
     * The returned string is the shared leading part of the action and broadcast constants, not of
     * the extra keys, which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader wrapping it and ends in SAVED with a saved
     * broadcast, or in ERROR_SAVING with an error broadcast when the playlist or file name is null
     * or empty or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistLoader here lets a CANCEL reach the writer; onDestroy still skips it
        // while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the persisted copy agree; commit
     * writes synchronously, so the new value is stored before the worker moves on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Constructs an Intent object with the action
        Intent intent = new Intent();

        // Sets the Intent action to the preset action; signals to app
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);

        // Sets the action category to the default to receive all Intent objects
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Adds the playlist file name
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app
        broadcaster.sendBroadcast(intent);
    }

    private void putStatusPreference(String keyId, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyId, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failure status first because the broadcast copies the current status into
     * EXTRA_STATUS; a null file name or playlist ID is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Constructs an Intent object with the action
        Intent intent = new Intent();

        // Sets the Intent action to the preset action; signals that an error occurred
        intent.setAction(BROADCAST_ACTION);

        // Sets the action category to the default to receive all Intent objects
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Adds the current status
        intent.putExtra(EXTRA_STATUS, status.name());

        // Adds the file name
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // Adds the playlist ID
        if (playlistId != null) {
            intent.putExtra(EXTENDED_DATA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent to receivers in this app
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, not the field, so they work from any context without
     * a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onHandleIntent runs only after onCreate;
        // every broadcast helper depends on it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so
        // stopping the service does not cut a write short; the expander is cancelled whatever the
        // status.
        if (PlaylistStatus.SAVING != status && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the file name is checked, so isLoadingOrExpanding is true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty file name skips loading and falls through to ERROR_LOADING
                // below.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel during the load wins even
                    // when a playlist was read; the expander flag can be left over from an earlier
                    // EXPAND on this instance.
                    boolean loadingCancelled = cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled());
                    if (loadingCancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed without throwing.
                    if (playlist == null) {
                        // Constructs an Intent object with the action
                        Intent broadcastIntent = new Intent();

                        // Sets the Intent action to the preset action
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);

                        // Sets the action category to the default to receive all Intent objects
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Adds the status code
                        broadcastIntent.putExtra(EXTENDED_DATA_STATUS, status.name());

                        // Adds the file name
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // Broadcasts the Intent to receivers in this app
                        broadcaster.sendBroadcast(broadcastIntent);

                        return;
                    }
                    if (playlist != null) {
                        // Constructs an Intent object with the action
                        Intent broadcastIntent = new Intent();

                        // Sets the Intent action to the preset action
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);

                        // Sets the action category to the default to receive all Intent objects
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        Podcast_1595327781_6c509dd05e_PlaylistManager.currentPlaylist = playlist;

                        // Adds the file name
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // Adds the playlist ID
                        broadcastIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, playlist.id);

                        // Broadcasts the Intent to receivers in this app
                        broadcaster.sendBroadcast(broadcastIntent);

                        return;
                    }
                }
                // Reached only when the file name was null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or file name ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from four string-array resources, keeping the
                // current playlist's ID and metadata.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // The four resource IDs default to 0 and go straight to getStringArray, so callers
                // must supply IDs of string arrays.
                final int filesResId = intent.getIntExtra(EXTENDED_DATA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTENDED_DATA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTENDED_DATA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTENDED_DATA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty file name turns saving off here; a null name with the flag set
                // still calls savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTENDED_DATA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // A CANCEL that arrived before this point stops the expand before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the ID and title at construction and the other
                        // metadata by assignment, then expands from the four parallel arrays and
                        // builds.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand or build is reported as cancelled even if a playlist
                // was built, and currentPlaylist stays unchanged.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Status becomes EXPANDED before AudioService is told and before the
                    // broadcast.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Constructs an Intent object with the action
                        Intent broadcastIntent = new Intent();

                        // Sets the Intent action to the preset action
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);

                        // Sets the action category to the default to receive all Intent objects
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so receivers read the expanded playlist.
                        Podcast_1595327781_6c509dd05e_PlaylistManager.currentPlaylist = expandedPlaylist;

                        // Adds the playlist ID
                        broadcastIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, expandedPlaylist.id);

                        // Broadcasts the Intent to receivers in this app
                        broadcaster.sendBroadcast(broadcastIntent);

                    }
                    // Saving runs after the expanded broadcast, so receivers see that first, then
                    // a saved or error broadcast, with status ending at SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // A null build result, including when getResources returned null, is reported
                    // as ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // executes in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is why CANCEL can
     * flag the loader, expander and cancelled field while the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping also runs onDestroy, which cancels the loader and expander again under
                // its own rules.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
