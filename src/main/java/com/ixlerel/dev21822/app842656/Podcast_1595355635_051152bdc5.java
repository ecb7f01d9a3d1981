/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloading for them
 * through two bound services, AudioService for the player and AudioCacheService for the download
 * cache. The playlist comes from one of two places. When the resource arrays mark it as
 * expandable, the PlaylistManager service loads or expands it and reports back by local broadcast.
 * Otherwise the list is built directly from resource arrays in onCreate. onStart binds both
 * services and registers four broadcast receivers, and onStop saves the playlist and the cache,
 * then unbinds and unregisters them. CacheSyncTask keeps cache entries in step with the files on
 * disk and with the track the service is playing. Setting a track as a ringtone, notification or
 * alarm sound passes through a write-settings check and then a storage-permission check, with
 * pendingRequestCode and pendingTrackIndex carrying the request between the two steps.
 */
package com.ixlerel.dev21822.app842656;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1595355635_051152bdc5
extends AndromoActivity
implements View.OnClickListener, EpisodeAdapter.TrackClickListener, EpisodeAdapter.TrackContextMenuListener
{
	/**
	 * Playlist file name given to PlaylistManager for load, save and expand, and also put into the
	 * load intent nested inside every play intent, so each of these paths uses the same file.
	 */
	protected static final String PLAYLIST_FILENAME = "Podcast_1595355635_051152bdc5_playlist.json";
	
	/**
	 * Per-podcast cache file that AudioCacheService preloads next to "audio_cache.dat"; a LOADED
	 * broadcast naming either file restarts CacheSyncTask.
	 */
	protected static final String CACHE_FILENAME = "Podcast_1595355635_051152bdc5_cache.dat";
	
	/**
	 * SharedPreferences file holding REPEAT_MODE, written by setRepeatMode and read by
	 * getSavedRepeatMode; scroll position is kept apart in getPreferences.
	 */
	private static final String PREFERENCES_ID = "com.ixlerel.dev21822.app842656.SoundBoardActivity";

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable queries it
	 * with "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Reads the track type and file arrays to decide whether the playlist must be loaded or
     * expanded by PlaylistManager (true) or can be built directly from resources (false); onCreate
     * and onRestart branch on it.
     */
    private static boolean isPlaylistExpandable(Context context) {
    	return Playlist.isExpandable(context
    		, R.array.Podcast_1595355635_051152bdc5_track_types
    		, R.array.Podcast_1595355635_051152bdc5_track_files);
	}

	/**
	 * The list on screen; it is replaced by the service's own instance when both describe the same
	 * playlist, and by the manager's list after a load or expand.
	 */
	private Playlist playlist;

	private AudioCacheApi nowPlaying;
	
	/**
	 * Updated by POSITION_CHANGED broadcasts and by progressUpdater, both of which check for null;
	 * onStop sets it to null.
	 */
	private SeekBar seekBar;
	
	/**
	 * Looked up lazily from R.id.time_current the first time a position is shown, then reused.
	 */
	private TextView timeCurrentView;
	
	// The Now Playing view title. We track it so it can be updated.
	//
	private TextView trackTitleView;
	
	private int toolbarColor;

	// Fetching information for audio items.
	//
	private MetadataTask trackInfoTask;
    /**
     * True while DIALOG_TRACK_INFO is open; the dialog's OK and cancel handlers reset it, and it
     * is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
	/**
	 * -1 means not yet set; onCreate then fills it from AppUtils.getAppId, and it is later passed
	 * to AppUtils.getAppName for the share fallback text.
	 */
	int swatchColor = -1;
    private View trackInfoView;
    /**
     * The trackInfo* strings are filled by showTrackInfo, read by onPrepareDialog and carried
     * across recreation by onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog; captured in onSaveInstanceState only while the dialog
     * shows, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; if a saved state holds one, onCreate treats track info
     * as in progress and asks for a playlist load with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    
    /** 
     * Request code of the pending permission request.
     */
    private int pendingRequestCode = -1;
    
    /** 
     * Context menu track associated with the current pending request.
     */
    private int pendingTrackIndex = -1;
    
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode streamType = PlayMode.STREAM;
	
	/**
	 * One Toast is reused by setRepeatMode, so repeated repeat-mode taps change the text of a
	 * single toast instead of stacking new ones.
	 */
	private Toast toast = null;

	private int lastLoadedSecond = 0xDFFFFFFF;
	private int lastSavedSecond = 0xDFFFFFFF;

    /**
     * Saved and restored with the instance state; onRestart and onStop branch on it to reload,
     * re-expand or save the playlist.
     */
    private boolean playlistExpandable;

    /**
     * URI of the last live stream whose metadata fetch returned nothing; hasNewHtml compares
     * against it so a second request for the same stream skips the network fetch. It is saved
     * under "LastBad7Html" and is volatile because it is read from other threads.
     */
    private volatile String lastHtml;
    
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;

    private AudioCacheService audioCacheService;
    /**
     * audioCacheBound is set when the connection arrives, while audioCacheStarted is set as soon
     * as onStart issues start plus bind; onStart checks both so it does not bind twice before the
     * callback.
     */
    private boolean audioCacheBound = false;
    private boolean audioCacheStarted = false;
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	// The binder exposes the service through its serviceReference, which is read and cast
        	// here.
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	audioCacheBound = true;
    		// Selecting the shared cache file and then preloading this podcast's file leads to a
    		// LOADED broadcast, which restarts CacheSyncTask in AudioCacheServiceReceiver.
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.preloadCache(CACHE_FILENAME);
    		
    		// If the audio service connected first and already holds this playlist, it is marked
    		// active again now that the cache is ready.
    		if (audioService != null && playlist != null) {
    			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
    				audioService.setActive(true);
    			}
    		}
    		
			// The adapter needs the cache service to show each row's download state.
			final EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			
    		// Any running sync is cancelled first so only one task walks the playlist, and the new
    		// task sees the service that was just bound.
    		if (cacheSyncTask != null) {
    			cacheSyncTask.cancel(true);
    		}
    		cacheSyncTask = new CacheSyncTask();
        	if (cacheSyncTask != null) {
        		cacheSyncTask.execute();
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	// On disconnect the adapter's cache is cleared so rows stop asking a service that is
        	// gone.
        	audioCacheBound = false;
        	nowPlaying = null;

			final EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache((AudioCacheApi)null);
			}
        }
	};
	
	
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Audio service bound: this block reconciles the activity's playlist with the
            // service's, then handles any pending auto-play.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	serviceBound = true;
            
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it, and this activity adopts that
				// instance when it is the same playlist; a service with no playlist or an empty
				// one receives this activity's list instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means the current index and
						// playbackState shown here are the service's own, and the adapter is
						// switched to it below.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						final EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				// Sync is restarted because the PLAYING, STREAMING and PAUSED states depend on
				// what this service is playing.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				
				// autoPlayTrack comes from the launching intent. The track is started only when
				// the service is stopped, or paused on a different playlist, so a track already
				// playing here is not restarted; both flags are consumed either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(servicePlaylist))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Rebuilds the options menu so goto_current_track visibility reflects the service now
			// being available.
			supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	serviceBound = false;
        }
    };
    
	/**
	 * With these flags false, context-menu groups 1 to 3 break out without acting, and
	 * onContextItemSelected still returns true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	
	/**
	 * shareEnabled controls the per-track Share entry (group 4); shareMenuEnabled controls the
	 * toolbar share action.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Last text shown by setStatusText, kept so it survives recreation.
	 */
	private String statusText;
		
	// Refresh button on the action bar.
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * then expands the action view.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

	@Override
	public final void onItemClick(int itemIndex)
	{
		// A negative index, meaning no row, is ignored.
		if (itemIndex < 0) return;
		
		final Intent activityIntent = new Intent(this, Podcast_1595355635_051152bdc5_Episode.class);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activityIntent.putExtra("TRACK_INDEX", itemIndex);
		
		// The Episode screen receives only TRACK_INDEX, so the playlist itself is handed over
		// through PlaylistManager's static slot before launching.
		Podcast_1595355635_051152bdc5_PlaylistManager.setCurrentPlaylist(playlist);
		
		// The launch goes through AdLoader, which is given an ActivityLauncher for the intent.
		AdLoader.launch(this, new ActivityLauncher(this, activityIntent));
	}
	
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int itemIndex)
	{
		// The group id of each entry names the action handled in onContextItemSelected, and the
		// item id carries the track index. Nothing is added for an invalid index, and
		// cache-dependent entries need the cache service to be bound.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote, non-local tracks that are not yet downloaded get download, stream and
				// cancel entries; all other tracks get play, pause, stop and delete entries.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
					
					if (downloadEnabled) {
						String itemUri = item.uri;
						CacheItem.CacheState cacheState;
						boolean enableDownload = (audioCacheService != null)
							&& ((cacheState = audioCacheService.getState(itemUri)) != CacheItem.CacheState.QUEUED
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING);
						if (enableDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}
					String cacheUri = item.uri;
					// Cancel appears only while the cache reports DOWNLOADING.
					boolean enableCancelDownload = (audioCacheService != null)
							&& audioCacheService.getState(cacheUri) == CacheItem.CacheState.DOWNLOADING;
					if (enableCancelDownload) { 
						menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					String findCacheUri = item.uri;
					CacheItem.CacheState streamState;
					// Stream is hidden while the track is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					boolean enableStream = (audioCacheService != null)
							&& ((streamState = audioCacheService.getState(findCacheUri)) != CacheItem.CacheState.STREAMING
								&& streamState != CacheItem.CacheState.DOWNLOADING
								&& streamState != CacheItem.CacheState.DOWNLOADED
								&& streamState != CacheItem.CacheState.PLAYING);
					if (enableStream) { 
						menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
					} 
					
					// The track counts as current only when the service plays this same playlist
					// and the row is its current index.
					boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					}
	
					// Stop is offered for the current track while it plays or is paused, and
					// rewind when the service position is past 0. A non-current track offers
					// rewind from its saved cache progress instead.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					// In this branch the state comes from the playlist's playbackState, which
					// holds the service's state once the service's instance has been adopted.
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is the current track and it is actually
					// Playing.
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						// Pause is also offered during Preparing, so a track that is still
						// buffering can be paused.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only for tracks whose download is present in the cache.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Wraps the play intent as a service PendingIntent. Because extras do not make PendingIntents
	 * distinct and flags are 0, callers pass a fresh requestCode (IdGenerator.nextId) so each
	 * track's intent is not merged with an earlier one.
	 */
	static PendingIntent createPlayPendingIntent(Context context
		, Playlist tracks
		, int trackIndex
		, String title
		, int requestCode)
	{
		final Intent intent = createPlayIntent(context, tracks, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	
	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
	 * playlist id and PlaylistManager's action prefix. It also nests a PendingIntent that starts a
	 * load of PLAYLIST_FILENAME, so whoever receives this intent can trigger that load.
	 */
	private static Intent createPlayIntent(Context context
		, Playlist tracks
		, int trackIndex
		, String title)
	{
		final Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null
			, context, AudioService.class);
		
		intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
		
		if (tracks != null) {
			intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_ID", tracks.id);
		}
		intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_MANAGER_PREFIX"
				, Podcast_1595355635_051152bdc5_PlaylistManager.getActionPrefix());
			
		// The title extra is left out when the title is null or empty.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.ixlerel.dev21822.app842656.extra.TITLE", title);
		}
	
		Intent serviceLoadIntent = Podcast_1595355635_051152bdc5_PlaylistManager.newLoadIntent(
			context
			, PLAYLIST_FILENAME);
		
		// Each call gets a new id, so the nested load PendingIntent stays distinct from earlier
		// ones.
		final PendingIntent getPlaylistFromServiceIntent = PendingIntent.getService(
			context
			, IdGenerator.nextId()
			, serviceLoadIntent
			, 0);
		
		intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_LOAD_INTENT", getPlaylistFromServiceIntent);
			
		return intent;
	}

	/**
	 * Composes "title (artist, album, date) uri", leaving out missing parts. For example, title
	 * "T", artist "A", no album and a date give "T (A, <formatted date>) <uri>". With no title the
	 * text is the URI alone, and with neither it is "". The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String trackInfo = null;
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				trackInfo = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.date;
				final boolean haveArtist = (artist != null && artist.length() > 0);
				final boolean haveAlbum = (album != null && album.length() > 0);
				final boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					trackInfo += " (";
					if (haveArtist) {
						trackInfo += artist;
						if (haveAlbum) {
							trackInfo += ", " + album;
						}
						if (haveYear) {
							// The stored date string goes through DateParser and is shown as an
							// abbreviated date.
							final Date date = DateParser.parse(year);
							trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime()
									, DateUtils.FORMAT_ABBREV_ALL
									| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveAlbum) {
						trackInfo += album;
						if (haveYear) {
							final Date date = DateParser.parse(year);
							trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime()
									, DateUtils.FORMAT_ABBREV_ALL
									| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveYear) {
						final Date date = DateParser.parse(year);
						trackInfo += DateUtils.formatDateTime(this, date.getTime()
								, DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_SHOW_DATE);
					}
					trackInfo += ")"; 
				}
				// trackInfo holds the non-empty title at this point, so a space always separates
				// it from the URI.
				trackInfo = (trackInfo.length() > 0 ? trackInfo + " " : trackInfo) + item.uri;
			}
			else
			{
				final String location = item.uri;
				if (location != null && location.length() > 0) {
					trackInfo = item.uri;
				} else {
					trackInfo = "";
				}
			}
		} else {
			trackInfo = "";
		}
		return getString(R.string.listening_to, trackInfo);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Returning from the system write-settings screen: if permission was granted and a
		// ringtone request is pending, the flow moves on to the storage-permission step; otherwise
		// the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
    		if (canWriteSettings() == true) {
    			if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
    				handleStoragePermission(pendingRequestCode, pendingTrackIndex);
    			}
    		} else {
    			pendingRequestCode = -1;
    			pendingTrackIndex = -1;
    		}
    	}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Second step of the set-as-sound flow. It records the pending request, then either explains
	 * and asks for WRITE_EXTERNAL_STORAGE or, when that is already granted, calls setAsSound at
	 * once. Request codes 1, 2 and 3 mean ringtone, notification and alarm, and
	 * onRequestPermissionsResult maps them back the same way.
	 */
	private void handleStoragePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    		    
    			// When the platform says a rationale should be shown, the request is made only
    			// after the user accepts the dialog.
    			final String rationale = getString(R.string.file_save_permission_request);
    			final DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				switch (which) {
	    				case DialogInterface.BUTTON_POSITIVE:
		    				// Uses the field rather than the parameter; both hold the same code
		    				// because it was stored at the top of this method.
		    				ActivityCompat.requestPermissions(Podcast_1595355635_051152bdc5.this
		    					, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
		    					, pendingRequestCode);
		    				break;
	    				// Negative, default and cancel all clear the pending pair, so a later
	    				// permission result cannot act on a stale track.
	    				case DialogInterface.BUTTON_NEGATIVE:
    					default:
    						pendingRequestCode = -1;
    						pendingTrackIndex = -1;
    						break;
    					}
	    			}
    			};
    			final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionRationale(rationale, permissionListener, cancelListener);
    			
    		} else {
	    		// No rationale needed, so the permission is requested directly with the same 1 to
	    		// 3 code.
	    		ActivityCompat.requestPermissions(Podcast_1595355635_051152bdc5.this
	    			, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
	    			, requestCode);
    		}
        	
    	} else {
    	    switch (requestCode) {
	    	case 1:
	    		setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case 2:
	    		setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case 3:
	    		setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
	    		break;
    	    }
    	
    	    // After a direct setAsSound the pending pair is cleared, because no permission result
    	    // will follow.
    	    pendingRequestCode = -1;
    	    pendingTrackIndex = -1;
    	}
	}
	
    /**
     * Request code for the write-settings screen; it is kept apart from the permission codes 1 to
     * 3 so onActivityResult can recognise it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    

	/**
	 * Asks PlaylistManager to load the saved playlist file, passing maxAgeMillis through. The
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.action.LOAD", null
				, this, Podcast_1595355635_051152bdc5_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME"
				, PLAYLIST_FILENAME);
		intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.MAX_AGE_MILLISECS"
				, maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 * 
	 * @param item
	 * @param streamInfo
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Called from metadata callbacks and from an IOException path. The task fields are cleared
		// first, then all dialog work is posted to handler, which was created with the activity
		// and so runs on its thread.
		pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override
				public void run() {
        			// The "getting track info" progress dialog is removed before the result dialog
        			// is shown.
        			removeDialog(DIALOG_GET_TRACK_INFO);
        			// StreamInfo.empty() is compared by identity, so only that exact instance
        			// counts as no stream data.
        			if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			    		final String SEPARATOR = System.getProperty("line.separator");
			            if (streamInfo.getSongTitle().length() > 0) {
			            	// The stream's current song is appended below the episode title,
			            	// separated by two line separators.
			            	trackInfoTitle = item.title + SEPARATOR + SEPARATOR + streamInfo.getSongTitle();
			            } else {
			            	trackInfoTitle = item.title;
			            }
			            // Builds a block of lines: online or offline (status not 0 means online),
			            // current and unique listeners, peak, max and bitrate.
			            String siInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
			        		+ SEPARATOR + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
			        		+ SEPARATOR + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
			        		+ SEPARATOR + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
			        		+ SEPARATOR + getString(R.string.metadata_bitrate, streamInfo.bitrate);
			            trackInfoShoutcast = siInfo;
    				} else {
			    		trackInfoTitle = item.title;
			    		trackInfoShoutcast = "";
    				}
            		// Artist, album and year are blanked on every call, so onPrepareDialog hides
            		// those rows and the dialog shows only title, stream info and description.
            		trackInfoArtist = "";
            		trackInfoAlbum = "";
            		trackInfoYear = "";
            		trackInfoDescription = item.description;
            		trackInfoScrollY = 0;
            		showingTrackInfo = true;
    				showDialog(DIALOG_TRACK_INFO);
		        	// A live stream that yielded no info has its URI remembered, so hasNewHtml
		        	// returns false for it next time and onPrepareDialog shows the dialog without
		        	// fetching again.
		        	if (item.type.isLiveStream() && (streamInfo == null || streamInfo == StreamInfo.empty())
		        			&& hasNewHtml(item.uri)) {
		        		lastHtml = item.uri;
		        	}
        		}
        	});
        }
	}

	/**
	 * Applies the mode to the service and the playlist, then persists it so that later playlist
	 * loads (getSavedRepeatMode) reapply it. A toast is shown only for a non-empty message; the
	 * menu paths pass null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences sharedPreferences = getSharedPreferences(
			PREFERENCES_ID
				, Activity.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored as the enum name because getSavedRepeatMode rebuilds it with valueOf;
				// commit writes synchronously.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			
			final int id = view.getId();

			// Transport buttons: play, pause and stop go to the service as intents, while prev and
			// next act on the service only when it is playing this playlist.
			if (id == R.id.play) {
				if (audioService != null)
				{
					// The service gets this playlist before the PLAY intent, which starts at the
					// playlist's current index, or 0 if there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
					startService(intent);

					final String eventName = getEventName();
					final String eventLabel = getActivityTitleForAnalytics();
				}
				return;
			} else if (id == R.id.pause) {
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return;
			} else if (id == R.id.stop) {
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return;
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
				// playlist or a null mode counts as OFF.
				final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK
								, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
								, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF
								, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action set in onTrackContextMenu.
	 * Actions run directly on a bound service when possible; otherwise an intent is built and
	 * started after the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int MY_REQUEST_CODE = -1;
		int itemNumber = menuItem.getItemId();
		if (itemNumber != MY_REQUEST_CODE)
		{			
			final int groupId = menuItem.getGroupId();
			
			// Service intent started after the switch.
			//
			Intent intent = null;
			
			boolean enablePlaybackToaster = false;
			
			switch (groupId)
			{
				// Groups 1 to 3 first check write-settings permission; if it is missing, the user
				// goes to the system screen and onActivityResult continues the flow.
				case 1:
					if (ringtoneAllowed == true) {
				        if (canWriteSettings() == true) {
				        	handleStoragePermission(1, itemNumber);
				        } else {
				        	requestWriteSettingsPermission(1, itemNumber);
				        }
					}
					break;
				case 2:
					if (notificationAllowed == true) {
				        if (canWriteSettings() == true) {
				        	handleStoragePermission(2, itemNumber);
				        } else {
				        	requestWriteSettingsPermission(2, itemNumber);
				        }
					}
					break;
				case 3:
					if (alarmAllowed == true) {
				        if (canWriteSettings() == true) {
				        	handleStoragePermission(3, itemNumber);
				        } else {
				        	requestWriteSettingsPermission(3, itemNumber);
				        }
					}
					break;
				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem item = playlist.getItem(itemNumber);
							if (item != null) {
								String trackInfo = buildShareText(item);
								// Falls back to "listening to <app name>" when the share text is
								// empty.
								if (trackInfo.length() == 0) {
									trackInfo = getString(R.string.listening_to,
										AppUtils.getAppName(this, swatchColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Only records the item and opens the progress dialog; onPrepareDialog for
				// DIALOG_GET_TRACK_INFO starts the actual fetch.
				case 6:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemNumber);
						if (item != null)
						{
				    		pendingTrackInfoItem = item;

							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemNumber);
						// Download and play applies to remote tracks that are not live streams.
						// With the cache bound, the cache is given a PendingIntent that plays this
						// track; otherwise an equivalent DOWNLOAD intent with AUTOPLAY extras is
						// sent to the cache service.
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							final int requestCode = IdGenerator.nextId();
							final PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemNumber, item.title, requestCode);
							if (playIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadWithOptions(item.uri
										, false
										, true
										, playIntent);
								} else {
									intent = new Intent(
											"com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD"
											, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", item.uri);
									intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", playIntent);
								}
								enablePlaybackToaster = true;
							} else {
								// A null PendingIntent is reported as failing to start the audio
								// service.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemNumber);
						// Download only, without autoplay: a direct call when the cache is bound,
						// else a DOWNLOAD intent with AUTOPLAY false.
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false);
							} else {
								intent = new Intent(
										"com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD"
										, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", item.uri);
								intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(itemNumber);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				// Stream (14) and Play (15) both call playTrack; the cache state tells whether the
				// result is a stream or a playback of a downloaded file.
				case 14:
				case 15:
					playTrack(itemNumber);
					enablePlaybackToaster = true;
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when this row is the service's current track on
						// this playlist; any other row leaves intent null, so nothing is sent.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemNumber);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemNumber);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}
					break;
				case 18:
					// Rewind: the current track seeks the service to 0 and its saved progress is
					// cleared; any other track has only its saved progress reset, so its next
					// playTrack starts from 0. The list is redrawn only when something was reset.
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemNumber);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(itemNumber), 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemNumber), 0);
							rewound = true;
						}
						if (rewound) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemNumber);
						if (item != null) {
							if (audioCacheService != null) {
								// Delete removes the cached download directly, or through a DELETE
								// intent when the cache is not bound; the DELETED broadcast then
								// shows a toast.
								audioCacheService.deleteCache(item.uri);
							} else {
								intent = new Intent(
									"com.ixlerel.dev21822.app842656.AudioCache.action.DELETE"
									, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", item.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			
			// Deferred service intents from the cases above are started here, once.
			if (intent != null) {
				startService(intent);
			}
			if (enablePlaybackToaster) {
				final String eventName = getEventName();
				final String eventLabel = getActivityTitleForAnalytics();
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String eventLabel = getString(R.string.Podcast_1595355635_051152bdc5_activity_title);
		return eventLabel;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the list, restores dialog and refresh state, then loads, expands or builds the
		// playlist depending on whether PlaylistManager is busy and whether the playlist is
		// expandable.
		super.onCreate(savedInstanceState);
	
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    
		setToolbarTitle(R.string.Podcast_1595355635_051152bdc5_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
       	recyclerView.setLayoutManager(layoutManager);
       	
       	// Only the -1 initial value is replaced, with the app id from AppUtils.
       	if (swatchColor == -1) {
       		swatchColor = AppUtils.getAppId(this);
       	}
		
        boolean getTrackInfo = false;
        // Restores the info-dialog fields. A pending fetch item also counts as showing track info,
        // which affects the playlist max age below.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	getTrackInfo = showingTrackInfo;
        	lastHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackInfoItem != null) {
        		getTrackInfo = true;
        	}
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
       		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
       		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");

	        // A restored status text is pushed straight back into the Now Playing title view.
	        if (statusText != null) setStatusText(statusText);
	        
	        progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        final Intent intent = getIntent();
        if (intent != null) {
			// -1 means no auto-play; a value of 0 or more is consumed by the service connection or
			// by updateAdapter.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// While the manager is idle, an expandable playlist is loaded from file. Its max age is 0
		// when track info was open, otherwise one day: 86400 × 1000 = 86,400,000 ms. A
		// non-expandable playlist is built from resources at once.
		if (Podcast_1595355635_051152bdc5_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = isPlaylistExpandable(this);
			if (playlistExpandable == true) {
				refreshNeeded = true;
				
				final long MILLISECONDS_PER_DAY = 86400 * 1000L;
				final long MAX_AGE_MILLISECS = (showingTrackInfo || getTrackInfo) ? 0 : MILLISECONDS_PER_DAY;
				loadPlaylist(MAX_AGE_MILLISECS);
			} else {
				// Uses the same id, source, repeat mode and episode class as expandPlaylist, so
				// lists built on either path carry the same settings.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Podcast_1595355635_051152bdc5/podcast_playlist_3";
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this
					, R.array.Podcast_1595355635_051152bdc5_track_files, R.array.Podcast_1595355635_051152bdc5_track_titles, R.array.Podcast_1595355635_051152bdc5_track_descriptions, R.array.Podcast_1595355635_051152bdc5_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5_Episode";
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		} else {
			// While the manager is busy its result comes through PlaylistManagerReceiver; here
			// only the flags are set (on a fresh start) and progress is shown if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = isPlaylistExpandable(this);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast_1595355635_051152bdc5_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout inlineAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout); 		
		AdLoader.loadBanner(this, inlineAdLayout);
		
        final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
    	if (display != null) {
    		// Records the display rotation at creation.
    		rotation = display.getRotation();
    	}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// -1 means no swatch colour, and the previous toolbar colour is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}
	
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

	@Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id) {
        case DIALOG_GET_TRACK_INFO:
        	// Indeterminate progress shown while metadata loads; cancelling it stops the running
        	// task and clears the pending item.
        	final ProgressDialog progressDialog = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
                public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
			        	pendingTrackInfoItem = null;
			        	removeDialog(DIALOG_GET_TRACK_INFO);
					}
                }
			});
            dialog = progressDialog;
        	break;
        case DIALOG_TRACK_INFO:
        	// The inflated view is kept in a field so onPrepareDialog can fill it and
        	// onSaveInstanceState can read its scroll offset.
        	trackInfoView = LayoutInflater.from(Podcast_1595355635_051152bdc5.this).inflate(R.layout.audio_track_info, null);
        	dialog = new android.support.v7.app.AlertDialog.Builder(this)
	        	.setTitle(R.string.track_info_dialog_title)
	        	.setView(trackInfoView)
	        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int id) {
	        			// Both the OK button and cancelling clear showingTrackInfo, so a later
	        			// save and restore does not reopen the dialog.
	        			showingTrackInfo = false;
	        		}
	        	})
	        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		@Override
	        		public void onCancel(DialogInterface dialog) {
	        			showingTrackInfo = false;
	        		}
	        	})
	        	.create();
	        break;
        default:
        	dialog = super.onCreateDialog(id);
        	break;
        }
        return dialog; 
    }
 
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For DIALOG_TRACK_INFO each section (heading, divider line, text) is hidden when its
        // string is null or empty and shown with the text otherwise; the title falls back to
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO)
        {
        	if (showingTrackInfo && trackInfoView != null)
        	{
		        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title);
		            textView.setText(title);
				}
				View v1 = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist == null || trackInfoArtist.length() == 0)
		        {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
		        } else
		        {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			            textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
			        }
		        }
				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
		        {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else
				{
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			        	textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
			        }
				}
				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear == null || trackInfoYear.length() == 0)
		        {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else
				{
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			        	textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
			        }
				}
				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
		        } else
		        {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			        	textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
			        }
				}
				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
		        else
		        {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			        	textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the text has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{ 
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}); 
						}
			        }
		        }
        	}
        } else if (id == DIALOG_GET_TRACK_INFO) {
        	// For DIALOG_GET_TRACK_INFO this starts the metadata fetch matching the item type, and
        	// every callback ends in showTrackInfo. A null item dismisses the progress dialog
        	// instead.
        	final AudioItem item = pendingTrackInfoItem;
        	if (item != null) {
        		if (item.type.isLiveStream()) {
					String cacheLocation = item.uri;
					// A live stream whose URI matches lastHtml already failed once, so the dialog
					// opens with empty stream info and no fetch.
					if (hasNewHtml(cacheLocation)) {
						pendingTrackInfoItem = item;
						final MetadataCallback listener = new MetadataCallback() {
							@Override
							public void onStreamInfoAvailable(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo != null ? streamInfo : StreamInfo.empty());
							}
						};
						final MediaLoader loader = new MediaLoader(listener);
						trackInfoTask = loader;
						loader.execute(cacheLocation);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					
					final MetadataCallback listener = new MetadataCallback() {
						@Override
						public void onStreamInfoAvailable(StreamInfo streamInfo) {
							showTrackInfo(item, streamInfo != null ? streamInfo : StreamInfo.empty());
						}
					};
					if (item.isAsset()) {
		            	AssetInfoTask task = new AssetInfoTask(listener);
		            	trackInfoTask = task;
		            	try {
							String assetFileName = item.uri;
							// Asset names are prefixed with the playlist's audio folder when one
							// is set; for example, folder "audio" and file "ep1.mp3" open
							// "audio/ep1.mp3".
							final String playlistLocation = playlist.audioFolder;
							if (playlistLocation != null && !"".equals(playlistLocation)) {
								assetFileName = playlistLocation + "/" + assetFileName;
							}
		            		AssetFileDescriptor afd = getAssets().openFd(assetFileName);
		            		task.execute(afd);
		            	} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears, showing the
							// item's own title and description.
							e.printStackTrace();
		            		trackInfoTask = null;
		            		pendingTrackInfoItem = null;
		            		if (handler != null) {
		            			handler.post(new Runnable() {
		            				@Override
		            				public void run() {
		            					showTrackInfo(item, StreamInfo.empty());
		            				}
		            			});
		            		}
		            	}
					} else {
		            	InfoLoadTask task = new InfoLoadTask(listener);
		            	trackInfoTask = task;
		            	task.execute(item.uri);
					}
				}
        	} else 
        	{
        		if (handler != null) {
        			handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
        			});
        		}
        	}
        }
    }

    private boolean hasNewHtml(String html) {
		// True for a non-null URI that differs from the last stream that yielded no metadata.
		return (html != null && !html.equals(lastHtml));
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// With sharing enabled the share action is always shown on the toolbar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem emailItem = menu.findItem(R.id.share);
			if (emailItem != null)
			{
				emailItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (emailItem != null) {
					emailItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					emailItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists; a progress request that arrived
		// before the menu existed is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument overload with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		final LinearLayout inlineAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout); 		
		// The inline banner is loaded again into the same layout once the delayed ad load fires.
		AdLoader.loadBanner(this, inlineAdLayout);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels any metadata task so its callback does not post dialog work for a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
				
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        	// Jumping to the current track requires the service to be playing this playlist with a
        	// valid current index; otherwise a toast says there is none.
        	if (playlist == null || audioService == null
        			|| ! playlist.isSamePlaylist(audioService.getPlaylist())
        			|| playlist.getCurrentIndex() == -1) {
    			Toast.makeText(Podcast_1595355635_051152bdc5.this, 
    					R.string.no_current_track,
    					Toast.LENGTH_LONG).show();
        	} else {
				Intent intent = new Intent(this, Podcast_1595355635_051152bdc5_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());

				// As in onItemClick, the Episode screen receives the playlist through the
				// manager's static slot.
				Podcast_1595355635_051152bdc5_PlaylistManager.setCurrentPlaylist(playlist);
				
				startActivity(intent);
        	}
        	break;
        case R.id.shuffle_mode_off:
        	{
        		final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        		// The shuffle items report themselves as not handled, so they fall through to the
        		// base class.
        		handled = false;
        	}
        	break;
        case R.id.shuffle_mode_on:
        	{
        		final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
        	} else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	} else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	} else {
        		handled = false;
        	}
        	break;
        case R.id.preferences:
        	final Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        	startActivity(preferencesIntent);
        	break;
        case R.id.share:
        	{
	        	String trackInfo = "";
	        	// Share text comes from the service's now-playing text plus the current item's
	        	// URI; the no_track placeholder text is skipped. Without a service track, the
	        	// playlist's current item is used, and without either, the app name.
	        	if (audioService != null && audioService.hasCurrentTrack()) {
	        		final String title = audioService.getNowPlayingText();
	        		if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
	        			trackInfo = getString(R.string.listening_to, title);
	        		}
	        		final AudioItem currentItem = audioService.getCurrentItem();
	        		if (currentItem != null)
	        		{
	        			if (trackInfo.length() > 0) {
	        				trackInfo += " ";
	        			}
	        			trackInfo += currentItem.uri;
	        		}
	    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    			trackInfo = buildShareText(playlist.getCurrentItem());
	        	}
	        	if (trackInfo.length() == 0) {
	        		trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
	        	}
	        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        	sendIntent.setType("text/plain");
	        	sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
	        	startActivity(sendIntent);
        	}
        	break;
        case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
        	break;
		case R.id.refresh:
			// Saves the scroll position and playback state first, because the expanded list
			// replaces the adapter's playlist when PLAYLIST_EXPANDED arrives.
			savePlaybackState();

			expandPlaylist();

			final String eventName = getEventName();
			final String activityTitle = getActivityTitleForAnalytics();
			break;
        default:
        	handled = false;
        	break;
        }
        if ( handled ) {
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause()
	{
		super.onPause();
	
		// Stores scroll position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		
		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}
	private boolean retainingInstance;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only when the service plays this playlist and there is a
		// current index.
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				if (isCurrent && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 match those used by handleStoragePermission; a grant applies setAsSound to
		// pendingTrackIndex, and the pending pair is cleared whatever the result.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
    public void onResume()
    {
   		super.onResume();
    }
   
    @Override
    protected void onRestart()
    {
   		super.onRestart();
   		// On restart an expandable playlist is refreshed from the manager's stored status:
   		// EXPANDED expands again, while SAVED reloads the file with a one-day max age.
   		if (playlistExpandable) {
   			AdLoader.reset();
   			final PlaylistStatus status = Podcast_1595355635_051152bdc5_PlaylistManager.readStatus(this);
   			if (status == PlaylistStatus.EXPANDED)
   			{
   				expandPlaylist();
   			} else if (status == PlaylistStatus.SAVED) {
   				final long MILLISECONDS_PER_DAY = 86400 * 1000L;
   				final long MAX_AGE_MILLISECS = MILLISECONDS_PER_DAY;
   				loadPlaylist(MAX_AGE_MILLISECS);
   			}
   		}
    }
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The pending item is saved so onCreate can restart the metadata fetch after recreation.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
    	outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read only while the dialog is showing; otherwise no
				// TrackInfoScrollY is written and onCreate defaults it to 0.
				trackInfoScrollY = scrollView.getScrollY();
		        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Play mode is reread each start so preference changes take effect.
		streamType = PodcastPreferences.getPlayMode(this);
		
		// serviceBindRequested blocks a second bind between bindService and the connection
		// callback; onStop clears both flags.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, this
					, AudioService.class);
			intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheStarted) {
			// The cache service is started as well as bound, with BIND_IMPORTANT. If it is already
			// bound, only the cache files are reselected and preloaded again.
			audioCacheStarted = true;
			Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null
				, getApplicationContext(), AudioCacheService.class);
			startService(intent);
	    	bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.preloadCache(CACHE_FILENAME);
		}
		
		// Each receiver is created and registered once per start, since onStop unregisters it and
		// sets it to null.
		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheReceiver = new AudioCacheServiceReceiver();
		    if (audioCacheReceiver != null) {
		    	broadcastManager.registerReceiver(audioCacheReceiver, filter);
		    }
		}
		
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	broadcastManager.registerReceiver(audioServiceReceiver, filter);
		    }
		}
		
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev21822.app842656.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
		    	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		    }
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
		    	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		    }
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Podcast_1595355635_051152bdc5_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
	
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds when a bind was at least requested, so a bind still waiting for its callback is
		// released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter drops its cache reference before the cache is saved and the service
		// reference is cleared.
		final EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache((AudioCacheApi)null);
		}
		// Saves the cache before the reference is dropped below, while the service is still
		// reachable.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		
		if (audioCacheBound || audioCacheStarted) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}		
		
		// Views are released so broadcasts and progress updates that arrive after stop skip them.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}
	
    @Override
    protected void onUserLeaveHint() {
    }
    
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, and -1 (none fully visible) becomes 0;
			// restoreScrollPosition reads the same "listIndex" key.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The current track and the playback state name are stored only when a
						// playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
			        editor.commit();
				}
			}
        }
	}

	/**
	 * When true, the service connection or updateAdapter plays track 0 if the service is idle, and
	 * then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Static switch that gates the download entries in the context menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Index to auto-play from the launching intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	// Last known screen rotation.
	//
	private int rotation = -1;

	private void showRefreshProgress() {
		// If the refresh item exists its action view is expanded now; otherwise progressWhenReady
		// defers it to onCreateOptionsMenu.
		boolean showAsync = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showAsync = false;
		}
		progressWhenReady = showAsync;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Background pass over the playlist that reconciles each cache entry with the files on disk
	 * and with the service's current track, and returns whether anything changed so onPostExecute
	 * can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean cacheUpdated = false;
			// Read once, so this thread keeps one service reference while onStop clears the field.
			final AudioCacheService audioCacheService = Podcast_1595355635_051152bdc5.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// Storage availability gates every file check below, so with storage missing each
				// downloaded entry is marked not downloaded.
				final boolean cacheEnabled = StorageUtils.isStorageAvailable();
				final boolean autoDownload = StorageUtils.isDownloadAllowed();
				
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
					// Only items matching the service's current item on this same playlist get
					// PLAYING, STREAMING or PAUSED.
					AudioItem trackItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = playlist.size();
					// The loop also stops as soon as the task is cancelled, for example by onStop
					// or a newer sync.
					for (int rawUrlPosition = 0; rawUrlPosition < itemCount && !isCancelled(); ++rawUrlPosition)
					{
						final AudioItem item = playlist.getItem(rawUrlPosition);
						if (item != null) {
							
							String rawUrl = item.uri;
							boolean isPlayingTrack = item.isSameAs(trackItem);
							boolean update = false;
							if (audioCacheService.hasItem(rawUrl))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(rawUrl);
								// A downloaded entry whose file is gone loses its downloaded flag.
								// An entry left in DOWNLOADED state without the flag is fixed both
								// ways: the flag is set if the file exists, otherwise the state
								// goes back to NONE.
								if (cacheItem.downloaded)
								{
									boolean exists = cacheEnabled && isSeekTrackAvailable(Podcast_1595355635_051152bdc5.this, cacheItem.fileName);
									if (!exists) {
										audioCacheService.setDownloaded(rawUrl, false);
										update = true;
									}
								} else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = cacheEnabled && isSeekTrackAvailable(Podcast_1595355635_051152bdc5.this, cacheItem.fileName);
										if (exists) {
											audioCacheService.setDownloaded(rawUrl, true);
										} else
										{
											audioCacheService.setState(rawUrl, CacheItem.CacheState.NONE);
										}
										update = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items resume downloading when auto-download is allowed,
								// except live streams and non-remote items.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any other track is left over
									// from earlier playback, so it becomes STOPPED.
									if (! isCurrentPlaylist || ! isPlayingTrack) {
										audioCacheService.setState(rawUrl, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}
							// The playing track is marked STREAMING or PLAYING from the service,
							// or PAUSED; a stopped service leaves its state as it is.
							if (isCurrentPlaylist && isPlayingTrack) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState state;
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
									audioCacheService.setState(rawUrl, state);
									update = true;
								} else if (audioService.isPaused())
								{
									audioCacheService.setState(rawUrl, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
							cacheUpdated |= update;
						}
					}
					
				} else {
					// Without an audio service only the download files are reconciled; playback
					// states are left untouched.
					final int itemCount = playlist.size();
					for (int rawUrlPosition = 0; rawUrlPosition < itemCount && !isCancelled(); ++rawUrlPosition) {
						final AudioItem item = playlist.getItem(rawUrlPosition);
						if (item != null) {	
							String rawUrl = item.uri;
							boolean update = false;
							if (audioCacheService.hasItem(rawUrl))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(rawUrl);
								if (cacheItem.downloaded)
								{
									if (!(cacheEnabled && isSeekTrackAvailable(Podcast_1595355635_051152bdc5.this, cacheItem.fileName))) {
										audioCacheService.setDownloaded(rawUrl, false);
										update = true;
									}
								} else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled && isSeekTrackAvailable(Podcast_1595355635_051152bdc5.this, cacheItem.fileName)) {
											audioCacheService.setDownloaded(rawUrl, true);
										} else
										{
											audioCacheService.setState(rawUrl, CacheItem.CacheState.NONE);
										}
										update = true;
									}
								}
							}
							cacheUpdated |= update;
						}
					}
				}
			} else if (playlist != null)
			{
				final AudioCacheService service = audioCacheService;
			}
			return Boolean.valueOf(cacheUpdated);
		}

		@Override
		protected void onPostExecute(Boolean updated)
		{
			// Redraws only when the task was not cancelled and at least one entry changed.
			if (!isCancelled() && updated.booleanValue() && recyclerView != null)
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Receives the audio service's local broadcasts; all of them are ignored unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			final boolean playingPlaylist = isPlayingPlaylist();
			if (playingPlaylist == false) {
				return;
			}
			
			if ( "com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action) ) {
				final String state = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
				final int playerTypeValue = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);

				// A state change redraws every row so play and pause marks follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action) ) {
						
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
					// The seek bar and elapsed-time label follow the broadcast position, but only
					// while the seek bar reference is set.
					seekBar.setProgress(seekPosition);

					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Service errors replace the Now Playing title text through setStatusText.
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		
			final String action = intent.getAction();
			if ("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev21822.app842656.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Applies PlaylistManager results: a loaded or expanded list replaces the current one, a
	 * failed load triggers an expand, and an expand error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, because it asks whether the service
				// holds no playlist or the previous one.
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedList = Podcast_1595355635_051152bdc5_PlaylistManager.getCurrentPlaylist(); 
				if (loadedList != null) {
					playlist = loadedList;
					// Every load takes the stored repeat mode and takes shuffle from getShuffleMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the adapter update, so the new list already
					// carries the playing track's index and state when the rows are drawn.
					syncServicePlaylist(playlist);
					updateAdapter();
					// A freshly loaded list is written back to file; the expanded path below does
					// not save here, because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expand from resources.
				expandPlaylist();
			} else if ("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedList = Podcast_1595355635_051152bdc5_PlaylistManager.getCurrentPlaylist(); 
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden even when the manager has no list to hand over.
				hideRefreshProgress();
			} else if ("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra(
						"com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives cache broadcasts: status changes redraw the list, a deletion shows a toast for
	 * tracks in this playlist, a LOADED cache file restarts sync, and errors are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
		    final String action = intent.getAction();
		    
		    if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		    	
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
		    	
		    } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		    	
				String rawUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if (rawUrl != null && rawUrl.length() > 0 && playlist != null){

					playlist.indexOfUri(rawUrl);
				}
		    	
		    } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
		    	
				String rawUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if (rawUrl != null && rawUrl.length() > 0 && playlist != null
						&& playlist.indexOfUri(rawUrl) != -1)
				{
					Toast.makeText(Podcast_1595355635_051152bdc5.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
				
		    } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {

				final String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
				
				// Only the two cache files this activity uses trigger a new sync, and any running
				// sync is cancelled first.
				if (fileName != null && (fileName.equals("audio_cache.dat")
						|| fileName.equals(CACHE_FILENAME))) {
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}		
		    } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action)) {
		    } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1595355635_051152bdc5.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reads the mode stored by setRepeatMode; OFF when none is stored.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_ID, Activity.MODE_PRIVATE);
		final String name = (sharedPreferences != null) ? sharedPreferences.getString("REPEAT_MODE", null) : null;
		// valueOf expects the enum name written by setRepeatMode and throws on any other string.
		return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	private boolean isPlayingPlaylist() {
		// True when the service is bound and holds the same playlist as this activity.
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * when the service is already playing a matching playlist.
	 */
	private void syncServicePlaylist(final Playlist loadedList) {
		// Does nothing until both the service and a list exist; a service with no playlist is
		// simply handed the new list.
		if (audioService != null && loadedList != null) {
			final Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.checkState();
				// When the service's list is not equal to the current one and is not the same
				// playlist either, the method returns without handing over anything. Otherwise the
				// playing track is located in the new list: first the old index if it still holds
				// the same item, then the item itself, then its URI. For example, an old index of
				// 3 pointing elsewhere and the item found at 4 makes 4 current.
				if (!oldList.isEqualTo((Object) playlist)) {
					if (!oldList.isSamePlaylist(loadedList)) {
						return;
					}
					int trackIndex = oldList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(loadedList.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = loadedList.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = loadedList.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (loadedList.isValidIndex(trackIndex)) {
						loadedList.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state, so play and pause marks stay
				// right after the swap.
				loadedList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedList);
			audioService.playerType = 2;
		}
	}
	
	private void expandPlaylist() {
		// Asks PlaylistManager to expand from the resource arrays and then save to
		// PLAYLIST_FILENAME. The new list built here is placed in the manager's static slot before
		// the service starts, and the result comes back as PLAYLIST_EXPANDED.
		final Intent intent = new Intent(
			"com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.action.EXPAND"
				, null
				, getApplicationContext()
				, Podcast_1595355635_051152bdc5_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast_1595355635_051152bdc5/podcast_playlist_3";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5_Episode";
		Podcast_1595355635_051152bdc5_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILES_RES_ID"
				, R.array.Podcast_1595355635_051152bdc5_track_files);
		intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TITLES_RES_ID"
				, R.array.Podcast_1595355635_051152bdc5_track_titles);
		intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
				, R.array.Podcast_1595355635_051152bdc5_track_descriptions);
		intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TRACK_TYPES_RES_ID"
				, R.array.Podcast_1595355635_051152bdc5_track_types);
		intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Progress is shown now and hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		showRefreshProgress();
	}
	
	/**
	 * Sets up or refreshes the list adapter and starts any pending auto-play.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls swap in the current playlist and, when bound, the cache.
		RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
		if (oldAdapter == null) {
		    EpisodeAdapter newAdapter = new EpisodeAdapter(this
	    		, this
    			, this
	    		, playlist
	    		, audioCacheService
	    		, R.layout.podcast_list_row_podcast_1595355635_051152bdc5);

		    recyclerView.setAdapter(newAdapter);
		} else {
			final EpisodeAdapter adapter = (EpisodeAdapter)oldAdapter;
			if	(adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		// The saved scroll position is reapplied after every adapter update.
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			// A pending auto-play index wins over refreshPending; both start playback only when
			// the service is stopped, or paused on another playlist.
			if (autoPlayTrack >= 0) {
	    		final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent)) {
					playTrack(autoPlayTrack); 
				}
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
					// With nothing pending this returns early, without touching refreshPending.
					return;
				}
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}
	
	private void playTrack(int position)
	{
		// The index is set before the lookup, so the service receives the playlist already
		// pointing at this track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		final EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		// The item is read through the adapter; with no adapter yet, no play intent is sent.
		final AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", position);
			
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(selectedItem.uri);
				// Saved progress of 0 or more is sent as SEEK_TO, so playback resumes where the
				// track was left, and a rewound track starts at 0.
				if (progress >= 0) {
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", progress);
				}
			}
			
			startService(intent);
			
			trackTitleView = null;
			
			// Starting playback also binds the service when it is not bound yet, so the connection
			// callback can sync state.
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	private static boolean isSeekTrackAvailable(Podcast_1595355635_051152bdc5 activity
		, String itemUrl)
	{
		final AudioCacheService cacheService = activity.audioCacheService;
		// A file name is resolved against the cache directory; the check is false when the cache
		// service is unbound or the name is null or empty.
		return cacheService != null
				&& itemUrl != null
				&& (itemUrl.length() > 0)
				&& (new File(cacheService.getCachePath(), itemUrl)).exists();
	}
	
	private void setAsSound(final int trackIndex, final int ringtoneType) {
    	
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast, and
        // SetRingtoneService receives the item, audio folder and sound type.
        if (isExternalStorageMounted() == true) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (! item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only a ringtone needs a phone.
						if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

					        Intent intent = new Intent(this, SetRingtoneService.class);
					        intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_ITEM", item);
					        intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					        intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					        
					        startService(intent);
						} else {
					        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi
					        	, Toast.LENGTH_LONG).show();						
						}
					} else {
				        Toast.makeText(this, getString(R.string.unable_to_set_live_stream
				        	, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item
						, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
	        	, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }
	
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
			default:
				// Only the three RingtoneManager types used by the permission flow are valid; any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}
	
    /**
     * Returns whether external storage is mounted.
     * 
     * @return true if external storage is available.
     */
    private static boolean isExternalStorageMounted()
    {
        // True only when the external storage state is MEDIA_MOUNTED, not mounted read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Gets the event name used for analytics.
     * @return Event name.
     */
    private static String getEventName()
    {
    	// Lower-casing "Podcast" and appending "_event" yields "podcast_event".
    	final String EVENT_PREFIX = "Podcast".toLowerCase();
    	final String EVENT_NAME = EVENT_PREFIX + "_event";

    	return EVENT_NAME;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
    	// The mode comes from the playlist first, then from the service, and SEQUENTIAL is used
    	// when neither exists.
    	Playlist.ShuffleMode shuffleMode = null;
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		} else if (audioService != null)
    		{
    			shuffleMode = audioService.getShuffleMode();
    		} else {
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }

	private void restoreScrollPosition() {
		final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// A missing entry scrolls to row 0.
			final int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
	        	layoutManager.scrollToPosition(listIndex);
			}
        }
	}
	
    private void savePlaylist() {
		Intent intent = new Intent(
			"com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.action.SAVE"
				, null
				, this
				, Podcast_1595355635_051152bdc5_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// PlaylistManager saves the list taken from its static slot, so it is set before the SAVE
		// intent is started.
		Podcast_1595355635_051152bdc5_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);					
	}
    
    private boolean canWriteSettings() {
    	// The runtime write-settings check exists from Android M on; earlier versions report
    	// permission as granted.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
    }
    
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
    	// The pending pair survives the trip to the system settings screen, and onActivityResult
    	// reads it on return.
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	
    	final String rationale = getString(R.string.write_settings_permission_request);
    	final DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
    		
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
    			case DialogInterface.BUTTON_POSITIVE:
    				// Opens this package's write-settings page, and the result returns under
    				// REQUEST_WRITE_SETTINGS.
    				final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlerel.dev21822.app842656"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
    			case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
    	final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionRationale(rationale, permissionListener, cancelListener);
    }
    
	/**
	 * Shows a dialog with the rationale for a requested permission.
	 *
	 * @param rationale
	 * @param onClickListener
	 * @param cancelListener
	 */
	private void showPermissionRationale(final String rationale
		, final DialogInterface.OnClickListener onClickListener
		, final DialogInterface.OnCancelListener cancelListener)
	{
	    // Both buttons share one listener, which tells them apart by the which argument;
	    // dismissing the dialog goes to the cancel listener instead.
	    new android.support.v7.app.AlertDialog.Builder(this)
	        .setMessage(rationale)
	        .setPositiveButton(android.R.string.ok, onClickListener)
	        .setNegativeButton(android.R.string.cancel, onClickListener)
	        .setOnCancelListener(cancelListener)
	        .create()
    		.show();
	}
	
	private boolean isPhoneCapable()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE blocks
		// ringtones.
		return (telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
    
	/**
	 * Set the Now Playing view title on the activity.
	 * 
	 * @param text
	 */
	private void setStatusText(final String text) {
		// The text is kept in a field so onSaveInstanceState can restore it; the title view is
		// looked up lazily and skipped if absent.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
    /**
     * Each run flips the elapsed-time label between visible and invisible, but only while that
     * view is set.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (timeCurrentView != null) {
			    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			    blinkVisible = !blinkVisible;
			}
		}
	});
    
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the activity's thread, so runnables posted to it run on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	
    /**
     * Updates the seek bar and elapsed time from the service position, and reposts itself every
     * 1000 ms through the seek bar only while the service is playing. It stops once playback stops
     * or the seek bar or service is null.
     */
    private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int seekPosition = audioService.getPosition();
				
				// An unknown position (-1) is shown as 0:00.
				//
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
					}
				} else {
					// The -1 position is still passed to the seek bar; only the label is forced to
					// "0:00".
					seekBar.setProgress(seekPosition);
					
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}
				
				// Once playback is no longer playing, the runnable is not posted again, so the
				// update loop ends.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
}
