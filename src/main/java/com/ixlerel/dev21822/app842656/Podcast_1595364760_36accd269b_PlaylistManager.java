/*
 * Runs playlist work on the IntentService worker thread: each queued intent is one LOAD, EXPAND,
 * SAVE or CANCEL request, handled in arrival order by onHandleIntent, which records progress with
 * setStatus and reports results through local broadcasts. The static currentPlaylist is the shared
 * hand-off. It is set by a successful load or expansion or by setCurrentPlaylist, and it is read
 * by EXPAND and SAVE, so one of those must come first or the request ends in ERROR_EXPANDING or
 * ERROR_SAVING. Status is kept both in a volatile field and in private preferences, which is how
 * the static readStatus helpers see it from other components. CANCEL is acted on at once in
 * onStartCommand on the main thread by flagging the live loader and expander, which the worker
 * checks afterwards.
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

public class Podcast_1595364760_36accd269b_PlaylistManager extends IntentService {

	// constant strings
	private static final String PREFIX = "com.ixlerel.dev21822.app842656.Podcast_1595364760_36accd269b.PlaylistManager.";
	/**
	 * Exposes the prefix shared by the action and broadcast names so receivers can build or match
	 * them.
	 */
	public static String getActionPrefix() { return PREFIX; }

	private static final String BROADCAST = "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + BROADCAST + "ERROR";

	/**
	 * An IntentService must always have a constructor that calls the super constructor. The
	 * string supplied to the super constructor is used to give a name to the IntentService's
	 * background thread.
	 */
	public Podcast_1595364760_36accd269b_PlaylistManager() {
		super("Podcast_1595364760_36accd269b_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist from a local playlist file.
	 * Succeeds only if the file is already present on the local storage.
	 * If successful, the loaded playlist is broadcast to local receivers.
	 * On failure, a message is broadcast to local receivers that contains the error status.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the freshness test in loadPlaylist, so any readable file is
		// accepted; an intent without this extra would get the one-day default read in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1595364760_36accd269b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	// constant strings
	private static final String ACTION = "action.";
	private static final String ACTION_LOAD = PREFIX + ACTION + "LOAD";
	private static final String ACTION_EXPAND = PREFIX + ACTION + "EXPAND";
	private static final String ACTION_SAVE = PREFIX + ACTION + "SAVE";
	private static final String ACTION_CANCEL = PREFIX + ACTION + "CANCEL";

	private static final String EXTRA = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.";
	// general
	private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA + "STATUS";
	// for loading
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	// for expanding
	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

	// current status, also persisted in the preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the status last written by setStatus from the private preferences, falling back to
	 * UNKNOWN when no value has been stored; PlaylistStatus.valueOf turns the stored name back
	 * into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * True while a load or an expansion is in progress according to the persisted status, not the
	 * in-memory field, so it works from any component holding a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// constants strings for preferences
	private static final String PREFS = PREFIX.substring(0, PREFIX.length()-1);
	/**
	 * PREFS is PREFIX without its trailing dot and names the preferences file; STATUS is the
	 * single key stored in it.
	 */
	private static final String STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors below
	 * and with any caller in the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns a reference to the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the reference to the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// set once a CANCEL request has been received
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent,
	 * which assigns these, runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;

	@Override
	public void onDestroy() {
		// A loader created for saving is left alone, so destroying the service does not mark an
		// in-progress write as cancelled; loads and expansions still pending or running are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) {
				if (fileStore.isRunning() || fileStore.isPending()) {
					fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and nothing is broadcast for it.
		if (intent == null) return;

		// get the requested action
		final String action = intent.getAction();
		// process LOAD action
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day: 24*60*60*1000 = 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

			Playlist playlist = null;
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked after loading returns, so a cancelled request ends as
				// CANCELLED_LOADING with an error broadcast, whatever status loadPlaylist set.
				if (cancelled || (fileStore != null && fileStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes current before the broadcast is sent, so
							// receivers can fetch it through getCurrentPlaylist.
							currentPlaylist = playlist;
							messageIntent.putExtra(EXTRA_FILENAME, filename);
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(messageIntent);
						}
					} else {
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						messageIntent.putExtra(EXTRA_STATUS, status.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(messageIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
			}

		// process EXPAND action
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Resources res = null;

			Playlist playlist = null;
			String playlistId = null;

			Playlist expandedPlaylist = null;

			// Expansion works on whatever playlist is current; without one the request ends at
			// ERROR_EXPANDING with neither filename nor id in the error.
			playlist = currentPlaylist;

			if (null != playlist) {
				playlistId = playlist.id;

				// files, titles, etc. are stored as string arrays in resources
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion happens only when the flag is set, and an empty filename
				// turns it off.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// cancelled?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else if (playlist != null) {
					res = this.getResources();
					if (res != null) {
						// The expander is stored in the field so a CANCEL arriving meanwhile can
						// reach it through onStartCommand; it copies the current playlist's id,
						// title, author, image, description and link, and only the track list
						// comes from resources.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}

				// A cancel during expansion takes precedence over any result it produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told first, and the expanded playlist replaces the current
					// one before receivers hear of it.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						messageIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}

					// Saving runs on this same worker thread, so the status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}

		// process SAVE action
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves the current playlist; a missing playlist or filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);

		// process CANCEL action
		} else if (ACTION_CANCEL.equals(action)) {
			// nothing to do here
		}
	}

	/**
	 * Writes the playlist through a loader wrapping it and broadcasts PLAYLIST_SAVED on success; a
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveOk = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set here as well because the expand path reaches this method without passing through
			// the SAVE branch.
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field where onStartCommand can still mark it cancelled; onDestroy leaves
			// it alone while the status is SAVING.
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.write(this, filename);
					saveOk = true;
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					saveOk = false;
					e.printStackTrace();
				}
			}
		}
		if (!saveOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}


	/**
	 * Loads a playlist and performs updates of the current status
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns a playlist only when the file opens and is fresh enough, setting FRESH; every
		// other outcome returns null with the reason left in the status.
		Playlist loaded = null;

		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				long ageMillis = 0;
				long now = System.currentTimeMillis();

				fileStore.open(this, filename);

				// A cancelled open leaves the status at LOADING, a failed one sets ERROR_LOADING;
				// both return null.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					// cancelled or failed
					if (fileStore.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age is measured against the timestamp the loader read. With the one-day
					// limit, a file written 25 hours ago gives 90,000,000 ms, over 86,400,000, so
					// the status becomes STALE and null is returned; a timestamp in the future
					// gives a negative age and is also stale; a limit of 0 skips the test.
					ageMillis = now - fileStore.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						loaded = fileStore.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the loaded playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a general load error;
				// this catch must stay before the IOException one, since FileNotFoundException
				// extends IOException.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Each change is written to the preferences at once, so readStatus in other components sees
	 * it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	/**
	 * The error broadcast always carries the current status name; filename and playlist id are
	 * added only when known.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning, so the status is stored before any broadcast
				// that follows a setStatus call.
				editor.commit();
			}
		}
	}

	/**
	 * Function is called every time startService() is called on the
	 * {@link Podcast_1595364760_36accd269b_PlaylistManager}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before the intent is queued, so a
		// CANCEL takes effect while an earlier request is still running on the worker.
		if (intent != null) {
			final String action = intent.getAction();
			// process CANCEL action
			if (Podcast_1595364760_36accd269b_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// This class never clears the flag, so any later LOAD or EXPAND handled by this
				// instance ends as cancelled.
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whatever is still pending
				// or running.
				stopSelf();
			}
		}

		// The intent is still passed on, so a CANCEL is also queued and then ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
