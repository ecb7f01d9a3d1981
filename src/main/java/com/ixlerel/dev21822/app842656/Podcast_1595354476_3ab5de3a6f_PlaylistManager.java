/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread and reports each outcome through local broadcasts. Every status change is also written to
 * SharedPreferences, so the static is… helpers can check progress from any Context without binding
 * to the service. The static currentPlaylist is the shared hand-off: the broadcast helpers set it
 * after a successful load or expand, and save and expand read it. Cancel intents are caught in
 * onStartCommand on the main thread, so they can reach a loader or expander that is still running;
 * volatile fields carry the flag and those objects across the two threads.
 */
package com.ixlerel.dev21822.app842656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev21822.app842656.Playlist.PlaylistExpander;
import com.ixlerel.dev21822.app842656.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1595354476_3ab5de3a6f_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names are built from this prefix, and getActionPrefix exposes it so
	 * outside receivers can match them.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev21822.app842656.Podcast_1595354476_3ab5de3a6f.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them.
	 */
	private static final String ACTION_LOAD_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_SAVE_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_NOT_LOAD_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extras use a different prefix from actions, so the constants below must be used as they are
	 * rather than rebuilt from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev21822.app842656.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Zero or less means a saved playlist is never treated as stale; see loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras name string arrays that the expand action reads; each defaults
	 * to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The status is kept here so it outlives this service instance and can be read by getStatus
	 * from any Context.
	 */
	private static final String PREF_NAME = "com.ixlerel.dev21822.app842656.Podcast_1595354476_3ab5de3a6f.PlaylistManager";
	private static final String PREF_KEY_PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every instance and by callers of getCurrentPlaylist, and it
	 * outlives the service.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Podcast_1595354476_3ab5de3a6f_PlaylistManager() {
		super("Podcast_1595354476_3ab5de3a6f_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status has been saved yet; a stored value is always an enum name,
	 * because setStatus is the only writer.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * These checks read the persisted status each time, so they reflect the last setStatus call
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String plistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1595354476_3ab5de3a6f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, plistFile);
		// NEVER STALE
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// During a save the loader field holds the writer, so it is left to finish; the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running in onHandleIntent instead of waiting behind it; the intent is still
		// passed on, and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * broadcastError and broadcastPlaylistNotLoaded read the in-memory field, so setStatus must
	 * come before them.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		savePref(PREF_KEY_PLAYLIST_STATUS, newStatus);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String plistFile = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms,
				// which is one day; createLoadIntent always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (plistFile == null || "".equals(plistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(plistFile, null);
				} else {
					final Playlist playlist = loadPlaylist(plistFile, maxAgeMillisecs);
					// Either the service-wide flag or a cancelled loader or expander turns the
					// result into CANCELLED_LOADING, even if a playlist was built.
					if (!cancelled) {
						if ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
							// A null playlist means the file was stale, missing or unreadable;
							// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and
							// the not-loaded broadcast carries that status.
							if (playlist != null) {
								// BROADCAST LOADED PLAYLIST ONLY IF THE PLAYLIST EXISTS
								broadcastPlaylistLoaded(plistFile, playlist);
							} else {
								broadcastPlaylistNotLoaded(plistFile);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(plistFile, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(plistFile, null);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String plistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Save writes whatever currentPlaylist holds now, so it depends on an earlier load
				// or expand having set it.
				if (currentPlaylist != null) {
					savePlaylist(currentPlaylist, plistFile);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(plistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied to a local so the expansion keeps the same source
				// even if setCurrentPlaylist is called meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String plistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String plistFile = intent.getStringExtra(EXTRA_FILENAME);
					// save only when requested and the file name is not empty
					final boolean autoSave = "".equals(plistFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									// getStringArray throws Resources.NotFoundException for an
									// unknown id such as the default 0, so callers must supply all
									// four ids.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// SET THE INHERITED PROPERTIES BEFORE CALLING THE PLAYLIST EXPANDER
									expander.author = sourcePlaylist.author;
									expander.description = sourcePlaylist.description;
									expander.subtitle = sourcePlaylist.subtitle;
									expander.imageUrl = sourcePlaylist.imageUrl;
									// expand returns a builder, and build produces the new
									// playlist that replaces the source.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Cancellation is checked after expand returns, because a cancel from the main
					// thread can arrive while it runs; a built playlist is then thrown away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plistId);
					} else {
						if (expandedPlaylist != null) {
							// EXPANDED is set before the optional save, which moves the status on
							// to SAVING and then SAVED or ERROR_SAVING; broadcastPlaylistExpanded
							// also makes the expanded playlist current.
							setStatus(PlaylistStatus.EXPANDED);
							// UPDATE PLAYLIST IN AUDIO SERVICE
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// BROADCAST EXPANDED PLAYLIST
							broadcastPlaylistExpanded(expandedPlaylist);
							// AUTO SAVE EXPANDED PLAYLIST
							if (autoSave) savePlaylist(expandedPlaylist, plistFile);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Staleness is measured from the moment open starts. With a one-day limit of 86,400,000 ms and
	 * a file stamped one hour earlier, age is 3,600,000, so the file is fresh. A timestamp in the
	 * future gives a negative age, which counts as stale unless the limit is 0 or less. Only a
	 * fresh file yields a non-null result.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it while open runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled or failed, the status stays LOADING and null is
				// returned; onHandleIntent then decides what to report.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					boolean stale = true; // PESSIMIST
					long age = start - loader.timestamp;
					if (maxAgeMillisecs <= 0) {
						stale = false; // NEVER STALE
					} else if (age >= 0 && age <= maxAgeMillisecs) {
						stale = false; // NOT STALE
					}
					if (!stale) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// PUT THE PLAYLIST INTO AUDIO SERVICE
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than a load error, so receivers
				// can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist plist, String outFile) {
		boolean error = false;
		// A null playlist, or a null or empty name, skips writing and falls through to
		// ERROR_SAVING with the name attached.
		if (plist == null || outFile == null || "".equals(outFile)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with the writer is what lets onDestroy recognise a save
			// in progress through the SAVING status.
			loader = new PlaylistLoader(plist);
			if (loader != null) {
				try {
					loader.write(this, outFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(outFile);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else { return; }
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFile, null);
		}
	}
	
	/**
	 * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist gets this
	 * playlist; the intent itself carries only the file name and id.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (filename != null && p != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(ACTION_LOAD_BROADCAST);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_SAVE_BROADCAST);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Like the load broadcast, this publishes the playlist through currentPlaylist and sends only
	 * its id.
	 */
	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(ACTION_EXPAND_BROADCAST);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}
	
	/**
	 * The current status name lets receivers tell a cancel from an error; the file name and id are
	 * added only when known, and expand failures send the id alone.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR_BROADCAST);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_NOT_LOAD_BROADCAST);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * commit writes before returning, so a getStatus call on another thread sees the new value as
	 * soon as setStatus returns.
	 */
	private void savePref(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(key, value.name());
				prefsEd.commit();
			}
		}
	}
}
