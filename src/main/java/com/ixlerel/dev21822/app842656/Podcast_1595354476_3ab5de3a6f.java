/*
 * Shows a podcast's episode list and drives playback and downloads through two bound services, an
 * audio player service and a cache service. onStart binds both and registers four local broadcast
 * receivers; onStop saves, cancels background work, unbinds and unregisters them again. The
 * playlist is either built from resource arrays in onCreate or, when expandable, requested from a
 * playlist manager service whose loaded or expanded broadcast replaces the playlist field, hands
 * it to the player and redraws the list. Row context menus encode the action as the menu group id
 * and the track index as the item id. A background task reconciles cached-file states with storage
 * and the player.
 */
package com.ixlerel.dev21822.app842656;

import android.Manifest;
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

/**
 * Row taps and long-presses from EpisodeAdapter come back here through the two listener
 * interfaces, and onClick handles the player buttons by switching on the view id.
 */
public class Podcast_1595354476_3ab5de3a6f extends AndromoActivity
    implements 
        View.OnClickListener,
        EpisodeAdapter.TrackClickListener,
        EpisodeAdapter.TrackContextMenuListener
{
	
    /**
     * Player service taken from the binder; it stays set after a disconnect and is cleared only in
     * onDestroy, so code here checks it for null rather than checking audioServiceBound.
     */
    private AudioService audioService;
    /**
     * audioServiceBound is true from onServiceConnected until a disconnect or onStop;
     * audioServiceBinding marks that bindService was called and stays true until onStop, so
     * onStart never issues a second bind while one is pending or live.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Same pair of flags for the cache service: cacheBinding is set when onStart binds and is
     * cleared only in onStop, together with cacheBound.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Cache service taken from its binder; null while unbound, which the context menu treats as
     * offering only share and onContextItemSelected handles by sending intents to the service
     * instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is null while unregistered: onStart creates and registers one only when its
     * field is null, and onStop unregisters and nulls it, so none is registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The latest sync task; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text of the track info dialog, written by showTrackInfo and carried through the saved
     * instance state so a recreated activity shows the same content; trackInfoScrollY is the
     * description's scroll offset, restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context-menu choice until showTrackInfo
     * or a cancel clears it, and saved as a Parcelable so a recreated activity starts loading
     * again when dialog 3 is prepared.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata was not available; onPrepareDialog skips loading
     * when the same uri comes up again and shows empty info instead. Saved and restored under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable; then the playlist comes from
     * the playlist manager service, is saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are available;
     * onServiceConnected and refreshList clear it after use.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress; null while the menu is not
     * built or when refreshNeeded was false and the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * refreshInProgress records a progress request made before refreshItem existed so
     * onCreateOptionsMenu can start it; refreshNeeded decides whether the menu keeps the refresh
     * item. Both survive recreation through the saved state.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is shown; cleared by its OK button or by cancelling, and
     * used by onCreate to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist; replaced by the manager's current playlist on each PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast and passed to the adapter and the player service.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSnapshot;
    /**
     * Views found lazily by id and nulled in onStop so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    
    private int toolbarColor;
    /**
     * Last status text shown in the title view, saved in the instance state and shown again in
     * onCreate.
     */
    private String statusText;
    
    /**
     * -1 until onCreate reads the app id; also used to look up the app name for the fallback share
     * text.
     */
    int analyticsId = -1;
    /**
     * Pending ringtone request: type 1, 2 or 3 for ringtone, notification or alarm, and the track
     * index; -1 when none. They carry the request across the permission dialogs, the settings
     * screen and onRequestPermissionsResult, which clears both.
     */
    private int permissionType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from the podcast preferences in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated repeat-mode taps update the same toast's text
     * instead of making new ones.
     */
    private Toast toast = null;
    
    private int unusedSentinelA = -1 ^ 0x20000000;
    private int unusedSentinelB = -1 ^ 0x20000000;
    
    private boolean ringtoneEnabled = false;   // set true to enable set ringtone
    private boolean notificationEnabled = false;   // set true to enable set notification tone
    private boolean alarmEnabled = false;   // set true to enable set alarm tone
    private boolean shareEnabled = true;   // set true to enable share option (popup menu)
    private boolean shareMenuEnabled = true;   // set true to enable share option (options menu)

    /**
     * Visibility to apply on the next blink tick; flipped on each tick.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; used
     * to move dialog changes out of loader callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
     * by whichever of onServiceConnected or refreshList first sees both the service and the
     * playlist.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Shared helper that decides whether the parent screen can be reached; static, so one instance
     * serves every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    /**
     * Static switch that gates the download entries of the row context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Binding callbacks for the player service. On connect it reconciles the playlist with what
     * the service already holds, starts a cache sync and consumes any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder exposes the service through a reference; if that reference yields null,
            // audioService stays null and the whole block below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it, and it is adopted here only
                // when it is the same playlist; a service with no playlist or an empty one is
                // given ours instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's copy of this playlist so the playback position is kept
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Now that the player state is known, cache states can be matched to it.
                startCacheSync();
                // Auto-play only starts the track when the player is stopped, or paused on another
                // playlist; a track paused on this playlist is left alone. Example: AutoPlayTrack
                // 3 while paused on this playlist resets autoPlayTrack to -1 without playing.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show or hide the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }

    };

    /**
     * Binding callbacks for the cache service; on connect it chooses the cache files, reactivates
     * the player if it holds this playlist, gives the adapter the cache and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // A shared cache file and this screen's own file; the LOADED broadcast handler matches
            // these two names to start a sync and redraw.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1595354476_3ab5de3a6f_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The adapter loses its cache so rows no longer query the disconnected service.
            cacheSnapshot = null;
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCacheApi) null);
            }
        }

    };

    /**
     * Each tick flips the current-time view between visible and invisible; nothing happens while
     * that view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Copies the player position into the seek bar and time label and reposts itself after 1000 ms
     * while the player is playing; it stops once playback stops or when the service or seek bar is
     * null. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    showCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast_1595354476_3ab5de3a6f.this.progressUpdater, 1000L);
                }
            }
        }

    };
    
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1595354476_3ab5de3a6f_activity_title);
	}
	
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast";
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // implementation of TrackClickListener and TrackContextMenuListener interfaces
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public final void onItemClick(final int trackIndex) {
		// Negative indices are ignored. The intent carries only the index, so the playlist is
		// handed to the episode screen through the playlist manager's current playlist before
		// launch; CLEAR_TOP reuses an episode screen already in the task instead of stacking
		// another.
		if (trackIndex >= 0) {
			final Intent intent = new Intent(this, Podcast_1595354476_3ab5de3a6f_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast_1595354476_3ab5de3a6f_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.launch(this, new ActivityLauncher(this, intent));
		}
    }
    
    @Override
    public final void onTrackContextMenu(final ContextMenu menu, final int trackIndex) {
    	// Each entry is added with the action as group id and the track index as item id;
    	// onContextItemSelected reads both back. Nothing is added for an index outside the
    	// playlist.
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		final AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
        		menu.setHeaderTitle(item.title);
        	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// Without a bound cache service only the share entry is offered.
    		if (audioCacheService != null) {
		    	// Remote items not yet on the device take the download branch; local or downloaded
		    	// items take the play, pause, stop and delete branch below.
		    	if (item != null &&
		    			item.isRemote() &&
		    			!item.isLocal() &&
		    			!audioCacheService.isDownloaded(item.uri)) {
		    		if (downloadEnabled) {
		    			final CacheItem.CacheState cacheState = audioCacheService.getState(item.uri);
		    			// Download entries appear only in states other than QUEUED, DOWNLOADING,
		    			// DOWNLOADED and PLAYING, and download-and-play is also held back while
		    			// STREAMING. Example: a STREAMING item gets only group 12, plain download.
		    			if (cacheState != CacheItem.CacheState.QUEUED &&
					    		cacheState != CacheItem.CacheState.DOWNLOADING &&
					    		cacheState != CacheItem.CacheState.DOWNLOADED &&
					    		cacheState != CacheItem.CacheState.PLAYING) {
				    		if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
				    			menu.add(
				    					11,
				    					trackIndex,
				        				0, 
				        				R.string.audio_context_menu_download_and_play);
				    		}
				        	menu.add(
				        			12,
			        				trackIndex,
			        				0, 
			        				R.string.audio_context_menu_download);
					    }
		        	}
		        	// Cancel is offered while downloading even when downloadEnabled is false,
		        	// since this check sits outside that block.
		        	final boolean isDownloading = audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
		        	if (isDownloading) {
		        		menu.add(
		        				13,
		        				trackIndex,
		        				0, 
		        				R.string.audio_context_menu_cancel_download);
		        	}
		        	final CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
		        	// Stream is offered unless the item is already streaming, downloading,
		        	// downloaded or playing.
		        	final boolean canStream = (streamState != CacheItem.CacheState.STREAMING &&
		        			streamState != CacheItem.CacheState.DOWNLOADING &&
		        			streamState != CacheItem.CacheState.DOWNLOADED &&
		        			streamState != CacheItem.CacheState.PLAYING);
		        	if (canStream) {
		        		menu.add(
		        				14,
			        			trackIndex,
			        			0, 
			        			R.string.audio_context_menu_stream);
		        	}
		        	// A row counts as current only when the player holds this same playlist and
		        	// the index is that playlist's current one; pause needs it playing, while stop
		        	// and service-based rewind need it playing or paused.
		        	final boolean isCurrentTrack = audioService != null &&
		        			playlist.isSamePlaylist(audioService.getPlaylist()) &&
		        			playlist.isCurrentIndex(trackIndex);
		        	final boolean isPlaying = isCurrentTrack && audioService.isPlaying();
		        	if (isPlaying) {
		        		menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
		        	}
		        	final boolean isPlayingOrPaused = isCurrentTrack && (audioService.isPlaying() || audioService.isPaused());
		        	if (isPlayingOrPaused) {
		        		menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
		        		if (audioService != null && audioService.getPosition() > 0) {
		        			menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
		        		}
		        	} else {
		        		// For any other row, rewind is offered when the cache holds a saved
		        		// position above 0 for its uri.
		        		int position = audioCacheService.getProgress(item.uri);
		        		if (position > 0) {
	        				menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
		        		}
		        	}
		    	} else {
		    		// Here the state comes from the playlist's own playbackState rather than from
		    		// the service: play unless current and Playing, pause when Playing or
		    		// Preparing, stop in any state but Stopped.
		    		final boolean isCurrentTrack = audioService != null &&
		    				playlist.isSamePlaylist(audioService.getPlaylist()) &&
		    				playlist.isCurrentIndex(trackIndex);
		    		final AudioService.PlaybackState playbackState = playlist.playbackState;
		    		final boolean isPlaying = isCurrentTrack && playbackState == AudioService.PlaybackState.Playing;
			        if (!isPlaying) {
			        	menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
			        }
		        	if (isCurrentTrack) {
		        		if (playbackState == AudioService.PlaybackState.Playing ||
			        			playbackState == AudioService.PlaybackState.Preparing) {
			        		menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
			        	}
		        		if (playbackState != AudioService.PlaybackState.Stopped) {
			        		menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
			        	}
		        		if (audioService != null && audioService.getPosition() > 0) {
		        			menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
		        		}
		        	} else {
		        		int position = audioCacheService.getProgress(item.uri);
		        		if (position > 0) {
	        				menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
		        		}
		        	}
		        	// Delete is offered only when the cache reports the file as downloaded.
		        	if (item != null && audioCacheService.isDownloaded(item.uri)) {
        				menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
		        	}
		    	}
    		}
        	// Share goes on every valid row when enabled, whether or not the cache is bound.
        	if (shareEnabled) {
        		menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	    	}
		}
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // helper methods for the audio service
    ///////////////////////////////////////////////////////////////////////////

    static PendingIntent buildPlayPendingIntent(
            final Context context,
            final Playlist playlist,
            final int trackIndex,
            final String title,
            final int requestCode) {
        // Callers pass a fresh request code from IdGenerator.nextId(). PendingIntents that match
        // on action, component and request code are shared regardless of extras, and flags 0 keeps
        // the existing one's extras, so a reused code could deliver an older track index.
        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(context, playlist, trackIndex, title),
                0);
    }

    private static Intent buildPlayIntent(
            final Context context,
            final Playlist playlist,
            final int trackIndex,
            final String title) {
        // The PLAY intent names the track by index and, when known, the playlist by id, together
        // with the manager's action prefix and a pending intent that, when sent, starts the
        // manager with a load request for the saved playlist file.
        final Intent intent = new Intent(
                "com.ixlerel.dev21822.app842656.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "com.ixlerel.dev21822.app842656.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1595354476_3ab5de3a6f_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast_1595354476_3ab5de3a6f_PlaylistManager.createLoadIntent(
                context,
                "Podcast_1595354476_3ab5de3a6f_playlist.json");
        intent.putExtra(
                "com.ixlerel.dev21822.app842656.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }
    
    private String describeTrack(final AudioItem item) {
    	// Builds share text: the title, then album, artist and formatted date in parentheses for
    	// whichever are non-empty, then the uri. Example: title Ep1, artist Ann, no album or date
    	// gives Ep1 (Ann), a space and the uri. Without a title only the uri is used; a null item
    	// leaves the text empty before listening_to wraps it.
    	String result = "";
    	if (item != null) {
	    	final String title = item.title;
	    	if (title != null && title.length() > 0) {
	    		final String album = item.album;
	    		final String artist = item.artist;
	    		final String year = item.date;
		   		final boolean hasAlbum = album != null && album.length() > 0;
		   		final boolean hasArtist = artist != null && artist.length() > 0;
		   		final boolean hasYear = year != null && year.length() > 0;
		   		String str = title;
	    		if (hasAlbum || hasArtist || hasYear) {
	    			String details = title + " (";
	    			if (hasAlbum) {
	    				details += album;
	        			if (hasArtist)
	        				details += ", " + artist;
		   		    	if (hasYear) {
		   		    		final Date date = DateParser.parse(year);
        					// The item's date string is parsed and shown as an abbreviated date in
        					// the device's format.
        					details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		   		    	}
	    			} else if (hasArtist) {
	    				details += artist;
	    		    	if (hasYear) {
	    		    		final Date date = DateParser.parse(year);
        					details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    		    	}
	    			} else if (hasYear) {
	    		    	final Date date = DateParser.parse(year);
    					details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    			}
	   		    	str = details + ")";
	    		}
	   		    // str holds at least the title here, so a single space separates it from the uri.
	   		    result = (str.length() > 0 ? str + " " : str) + item.uri;
	    	} else {
	    		final String filename = item.uri;
	        	if (filename != null && filename.length() > 0)
	        		result = item.uri;
	    	}
    	}
    	result = getString(R.string.listening_to, result);
		return result;
    }
    
	private void requestStoragePermissionThen(
			final int type,
			final int trackIndex) {
		// The request is stored before any dialog so the asynchronous callbacks, including
		// onRequestPermissionsResult, can find the type and track. The permission request code
		// equals the type, and onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
		// notification and alarm.
		permissionType = type;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, an explanation dialog comes first:
			// OK requests the permission, while Cancel or dismissing it drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
	
					@Override
					public final void onClick(
							final DialogInterface dialog,
							final int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Podcast_1595354476_3ab5de3a6f.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionType = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
					
				}, new DialogInterface.OnCancelListener() {
	
					@Override
					public final void onCancel(
							final DialogInterface dialog) {
						permissionType = -1;
						permissionTrackIndex = -1;
					}
	
				});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// With the permission already granted the sound is set at once and the pending request
			// cleared; a type outside 1 to 3 sets nothing.
			switch (type) {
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
			permissionType = -1;
			permissionTrackIndex = -1;
		}
	}
	
	private void loadPlaylist(final long maxAgeMilliseconds) {
		// Asks the playlist manager service to load the saved playlist file with the given maximum
		// age in milliseconds; the outcome arrives later as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
		Intent intent = new Intent(
    			"com.ixlerel.dev21822.app842656." + 
    					"Podcast_1595354476_3ab5de3a6f." + 
    					"PlaylistManager.action.LOAD",
    			null,
    			this,
    			Podcast_1595354476_3ab5de3a6f_PlaylistManager.class);
    	intent.putExtra(
    			"com.ixlerel.dev21822.app842656." + 
    					"PlaylistManager.extra.FILENAME",
    			"Podcast_1595354476_3ab5de3a6f_playlist.json");
    	intent.putExtra(
    			"com.ixlerel.dev21822.app842656." + 
    			"PlaylistManager.extra.MAX_AGE_MILLISECS",
    			maxAgeMilliseconds);
    	startService(intent);
	}
	
	/** Shows the track info dialog once loading the track's info has finished. */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing these first means a later cancel of the progress dialog has nothing to cancel
        // and saved state will not restart loading.
        trackInfoTask = null;
        trackInfoItem = null;
 
    	// The dialog work is posted so it runs on the main thread after the caller returns;
    	// callers are loader callbacks and onPrepareDialog itself.
    	final Handler handler = Podcast_1595354476_3ab5de3a6f.this.handler;
        if (handler != null)
	        handler.post(new Runnable() {
	        	
	        	@Override
	        	public final void run() {
	            	// The progress dialog is removed before the info dialog is shown, and the
	            	// fields are filled before showDialog(2) so onPrepareDialog reads the new
	            	// values.
	            	removeDialog(3);
	            	String shoutcast;
	            	final StreamInfo info = streamInfo;
	            	if (info != null && info != StreamInfo.empty()) {
	            		String sep1 = System.getProperty("line.separator");
	            		// With stream info, its song title goes two line separators below the item
	            		// title, e.g. Live, a blank line, then Tune; without stream info the item
	            		// title alone is used.
	            		if (info.getSongTitle().length() > 0)
	            			trackInfoTitle = item.title + sep1 + sep1 + info.getSongTitle();
	            		else
	            			trackInfoTitle = item.title;
	            		// The status block lists online or offline by a non-zero status, current
	            		// and unique listeners, peak listeners, maximum listeners and bitrate, one
	            		// per line.
	            		shoutcast = getString(info.status != 0 ?
	            			R.string.metadata_status_online : R.string.metadata_status_offline)
	            			+ sep1 +
	            			getString(R.string.metadata_current_listeners,
	            					info.currentListeners, info.uniqueListeners)
	            			+ sep1 +
	            			getString(R.string.metadata_peak_listeners,
	            					info.peakListeners)
	            			+ sep1 +
	            			getString(R.string.metadata_max_listeners,
	            					info.maxListeners)
            				+ sep1 +
	            			getString(R.string.metadata_bitrate,
	            					info.bitrate);
	            	} else {
	            		shoutcast = "";
	            		trackInfoTitle = item.title;
		            }
	            	trackInfoShoutcast = shoutcast;
	            	// Artist, album and year are cleared here, so onPrepareDialog hides those
	            	// sections.
	            	trackInfoArtist = "";
	            	trackInfoAlbum = "";
	            	trackInfoYear = "";
	            	trackInfoDescription = item.description;
	            	trackInfoScrollY = 0;
	            	showingTrackInfo = true;
		            showDialog(2);
		            differsFromLastBadHtml(item.uri);
	            }
	        	
	        });
    	
    }

    ///////////////////////////////////////////////////////////////////////////
    // helper methods for showing dialogs and messages
    ///////////////////////////////////////////////////////////////////////////
    
    private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves OK and Cancel; it tells them apart by the button constant.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
    
	private boolean differsFromLastBadHtml(final String html) {
		// True only for a non-null value that differs from lastBadHtml, so a null uri counts as
		// not loadable.
		boolean result = false;
		if (html != null && !html.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}
    
	private void requestWriteSettingsPermission(
			final int type,
			final int trackIndex) {
		// Opens the system write-settings screen for this package with request code 50;
		// onActivityResult rechecks the permission and, if granted with a request still pending,
		// goes on to the storage permission step, so a ringtone request clears write-settings
		// first and storage second.
		permissionType = type;
		permissionTrackIndex = trackIndex;
    	showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(
							final DialogInterface dialog,
							final int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(
										Uri.parse(
												"package:com.ixlerel.dev21822.app842656"));
								startActivityForResult(
										intent, 
										50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionType = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
					
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(
							final DialogInterface dialog) {
						permissionType = -1;
						permissionTrackIndex = -1;
					}

				});
	}
    
	///////////////////////////////////////////////////////////////////////////
    // helper methods for interacting with the task service
    ///////////////////////////////////////////////////////////////////////////
    
    private void setRepeatMode(
    		final Playlist.RepeatMode mode,
    		final String toastText) {
    	// The mode goes to the service and the playlist, then is stored by name under REPEAT_MODE,
    	// where getSavedRepeatMode reads it when a playlist arrives; commit writes synchronously.
    	// A null or empty toast text, as the options menu passes, shows no toast.
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
        final SharedPreferences prefs = getSharedPreferences(
        		"com.ixlerel.dev21822.app842656" + "." + "SoundBoardActivity",
        		MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("REPEAT_MODE",
            			mode.name());
    	        editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
        	if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (toast != null) {
        	    toast.setText(toastText);
        	    toast.show();
        	}
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the track the
     * service is currently on when the service already holds the same playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds a different version of the same playlist, its current
                // track is carried over: the service's index is kept if the new list has the same
                // item there, otherwise the item is looked up, then its uri. Example: service on
                // index 2 playing X, X now at 4 in the new list, so index 4 becomes current.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service busy with another playlist keeps it; nothing is handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list shows what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void startCacheSync() {
        // A new task starts on every call and cancels the one before it, so the latest, kept in
        // cacheSyncTask, is the only one onStop has to cancel.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask can be executed only once, so each sync needs a new instance.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // helper methods for the views
    ///////////////////////////////////////////////////////////////////////////
    
    private void showStatusText(final String statusText) {
    	// Stored so onSaveInstanceState can keep it; the title view is looked up only when not yet
    	// cached.
    	this.statusText = statusText;
    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(statusText);
    }

    private void showCurrentTime(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    
    private void playTrack(final int trackIndex) {
    	// Sets the current index, then, when the adapter has the item and the player is known,
    	// gives the service this playlist and starts its play action with the track index and,
    	// when the cache has a saved position of 0 or more, a SEEK_TO extra. Example: saved
    	// progress 120000 for the uri sends SEEK_TO 120000; -1 sends none.
    	if (playlist != null)
    		playlist.setCurrentIndex(trackIndex);
    	final EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
    	AudioItem item = null;
    	if (adapter != null)
    		item = (AudioItem)adapter.getItem(trackIndex);
    	if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setActive(true);
    	    final Intent intent = new Intent(
    				audioService.getPlayAction(),
    				null,
    				this,
    				audioService.getClass());
	        intent.putExtra(
	        		"com.ixlerel.dev21822.app842656" + ".extra.TRACK_INDEX",
	        		trackIndex);
	        if (audioCacheService != null) {
	        	final int seekTo = audioCacheService.getProgress(item.uri);
	        	if (seekTo >= 0)
	        		intent.putExtra(
	        				"com.ixlerel.dev21822.app842656" + ".extra.SEEK_TO",
	        				seekTo);
	        }
	        startService(intent);
    		// The title view is looked up again on next use.
    		trackTitleView = null;
        	// Binds with the same intent when no connection is live; onServiceConnected then
        	// reconciles the playlists.
        	if (!audioServiceBound) {
	        	audioServiceBinding = true;
	        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        	}
    	}
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // helper methods for ringtones, notifications and alarms
    ///////////////////////////////////////////////////////////////////////////
    
	private void setAsSound(final int trackIndex, final int type) {
    	// Checks run in order: storage mounted, playlist present, item at the index, not a live
    	// stream, and for ringtones a phone radio; each failure shows its own toast. When all
    	// pass, SetRingtoneService receives the item, the playlist's audio folder and the sound
    	// type.
    	if (isExternalStorageMounted()) {
    		if (playlist != null) {
	    		AudioItem item = null;
	    		if (playlist.isValidIndex(trackIndex)) {
	    			item = playlist.getItem(trackIndex);
	    		}
	    		if (item != null) {
		    		if (item.type.isLiveStream()) {
		    			Toast.makeText(
	    					this,
	    					getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
		    		} else {
			    		// Only the ringtone type needs telephony; notification and alarm sounds
			    		// are set without it.
			    		if (!isPhoneServiceAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
			    			Toast.makeText(
		    					this,
		    					R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
			    		} else {
		    				Intent intent = new Intent(this, SetRingtoneService.class);
		    				intent.putExtra(
		    						"com.ixlerel.dev21822.app842656" + "." + "SetRingtoneService" + "." + "AUDIO_ITEM",
		    						item);
		    				intent.putExtra(
		    						"com.ixlerel.dev21822.app842656" + "." + "SetRingtoneService" + "." + "AUDIO_FOLDER",
		    						playlist.audioFolder);
		    				intent.putExtra(
		    						"com.ixlerel.dev21822.app842656" + "." + "SetRingtoneService" + "." + "RINGTONE_TYPE",
		    						type);
		    				startService(intent);
			    		}
		    		}
	    		} else {
	    			Toast.makeText(
    					this,
    					R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
	    		}
    		} else {
    			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
    		}
    	} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
    	}
	}

    ///////////////////////////////////////////////////////////////////////////
    // miscellaneous helper methods
    ///////////////////////////////////////////////////////////////////////////
    
    private String getSoundTypeName(final int type) {
    	// Maps a RingtoneManager type to its display name; any other value throws, and setAsSound,
    	// the only caller, receives one of the three types.
    	int stringRes;
    	switch (type) {
    		case RingtoneManager.TYPE_RINGTONE:
    			stringRes = R.string.ringtone;
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			stringRes = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			stringRes = R.string.alarm_sound;
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return getString(stringRes);
    }

    private static String getEventName() {
        // Returns podcast_event.
        return ("Podcast").toLowerCase() + "_event";
    }

    private boolean isCachedFileValid(final String fileName) {
        // The field is read once into a local so the null check and the path lookup use the same
        // service; true only when a service is bound, the name is non-empty and the file exists
        // under the cache path.
        final AudioCacheService service = audioCacheService;
        return service != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(service.getCachePath(), fileName).exists();
    }

    ///////////////////////////////////////////////////////////////////////////
    // helper methods for list navigation and retrieval
    ///////////////////////////////////////////////////////////////////////////
    
    private void expandPlaylist() {
        // Before starting the EXPAND request, the manager's current playlist is set to a shell
        // with this screen's id, modes and episode class; the intent names the four resource
        // arrays and the playlist file and asks for a save afterwards. The result arrives as
        // PLAYLIST_EXPANDED, and the refresh spinner runs until then.
        Intent intent = new Intent(
    			"com.ixlerel.dev21822.app842656." + 
    					"Podcast_1595354476_3ab5de3a6f." + 
    					"PlaylistManager.action.EXPAND",
    			null,
    			getApplicationContext(),
    			Podcast_1595354476_3ab5de3a6f_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same id as the playlist built in onCreate.
		builder.id = "Podcast_1595354476_3ab5de3a6f" + "/" + "podcast_playlist_" + 1;
		builder.source = Playlist.PlaylistSource.MANUAL;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "com.ixlerel.dev21822.app842656" + "." + "Podcast_1595354476_3ab5de3a6f" + "_" + "Episode";
        Podcast_1595354476_3ab5de3a6f_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.ixlerel.dev21822.app842656" + "." + "PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1595354476_3ab5de3a6f_track_files);
		intent.putExtra(
				"com.ixlerel.dev21822.app842656" + "." + "PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1595354476_3ab5de3a6f_track_titles);
		intent.putExtra(
				"com.ixlerel.dev21822.app842656" + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1595354476_3ab5de3a6f_track_descriptions);
		intent.putExtra(
				"com.ixlerel.dev21822.app842656" + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1595354476_3ab5de3a6f_track_types);
    	intent.putExtra(
    			"com.ixlerel.dev21822.app842656." + "PlaylistManager.extra.FILENAME",
    			"Podcast_1595354476_3ab5de3a6f_playlist.json");
    	intent.putExtra(
    			"com.ixlerel.dev21822.app842656." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    			true);
    	startService(intent);
    	startRefreshProgress();
    }
    
    private void refreshList() {
    	// Creates the adapter on first use, otherwise gives it the current playlist and cache;
    	// then restores the scroll position and handles auto-play like onServiceConnected, because
    	// either the service or the playlist may arrive first. Unlike there, pendingAutoPlay plays
    	// track 0 only when stopped or paused on another playlist.
    	if (recyclerView == null)
    		return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new EpisodeAdapter(
							Podcast_1595354476_3ab5de3a6f.this,
		    				Podcast_1595354476_3ab5de3a6f.this,
		    				Podcast_1595354476_3ab5de3a6f.this,
		    				playlist,
		    				audioCacheService,
		    				R.layout.podcast_list_row_podcast_1595354476_3ab5de3a6f));
		} else {
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null) {
	    		adapter.setPlaylist(playlist);
	    		if (audioCacheService != null)
	    			adapter.setCache(audioCacheService);
			}
		}
    	restoreListPosition();
    	if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
    	        final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
    		    if (audioService.isStopped() ||
    		    		(audioService.isPaused() &&
    		    				!isCurrentTrack)) {
    		    	playTrack(autoPlayTrack);
    		    }
    	    	autoPlayTrack = -1;
    	    	pendingAutoPlay = false;
    		} else if (pendingAutoPlay) {
    			final boolean isCurrentTrack = playlist.isSamePlaylist(
    					audioService.getPlaylist());
		    	if (audioService.isStopped() ||
		    			audioService.isPaused() && !isCurrentTrack) {
		    		playTrack(0);
		    	}
    			pendingAutoPlay = false;
    		}
    	}
    }
    
    // the mode that setRepeatMode stored; OFF when none is stored
    private Playlist.RepeatMode getSavedRepeatMode() {
    	final String name = getSharedPreferences("com.ixlerel.dev21822.app842656" + "." + "SoundBoardActivity",
    			MODE_PRIVATE).getString("REPEAT_MODE", null);
    	// valueOf throws IllegalArgumentException for a stored name that matches no constant.
    	return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
    	// Takes the playlist's mode, else the service's, else SEQUENTIAL.
    	Playlist.ShuffleMode result = null;
    	if (result == null) {
    		if (playlist != null) {
    			result = playlist.shuffleMode;
    		} else if (audioService != null) {
    			result = audioService.getShuffleMode();
    		} else
    			result = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return result;
    }
    
    private void restoreListPosition() {
		// Reads listIndex from this activity's private preferences, 0 when absent, and scrolls
		// there.
		final SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			final String key = "listIndex";
			final int value = prefs.getInt(key, 0);
			if (layoutManager != null) {
	    		layoutManager.scrollToPosition(value);
			}
		}
    }
    
    private void saveListPosition() {
	       // Stores the first fully visible row, or 0 when none is fully visible (-1), along with
	       // the playlist's playback state and current track; nothing is stored without a layout
	       // manager. Example: rows 6 and 7 on screen with 7 the first complete one stores 7.
	       int position = 0;
	       if (layoutManager != null) {
	       	int value = layoutManager.findFirstCompletelyVisibleItemPosition();
	       	if (value != -1)
	       		position = value;
	       	SharedPreferences prefs = getPreferences(0);
	       	if (prefs != null) {
	       		SharedPreferences.Editor editor = prefs.edit();
	       		if (editor != null) {
	       			final String key = "listIndex";
	       			final int value2 = position;
	       			editor.putInt(key, value2);
	       			if (playlist != null) {
		       			editor.putString("playerState", playlist.playbackState.name());
		       			editor.putInt("currentTrack", playlist.getCurrentIndex());
	       			}
	       			editor.commit();
	       		}
	       	}
	       }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // helper methods with conditional logic
    ///////////////////////////////////////////////////////////////////////////

    private boolean isPlayingPlaylist() {
		// True whenever the service holds this playlist, whatever its playback state.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
		// Below API level M there is no runtime grant for system settings, so the result is true;
		// from M on, Settings.System.canWrite decides.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(Podcast_1595354476_3ab5de3a6f.this);
		}
		return result;
    }
    
    private boolean isPhoneServiceAvailable() {
    	// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE means no phone.
    	final TelephonyManager tm = 
    			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
	///////////////////////////////////////////////////////////////////////////
    // helper methods for the options menu
    ///////////////////////////////////////////////////////////////////////////

    private void startRefreshProgress() {
		// Expands the refresh action view now or, when the menu item does not exist yet, records
		// the request for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
    private void stopRefreshProgress() {
		// Collapses the action view if present and drops any recorded request.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}
   
	///////////////////////////////////////////////////////////////////////////
    // helper methods for other services
    ///////////////////////////////////////////////////////////////////////////
    
	private void savePlaylist() {
    	// The intent carries only the file name, so the playlist is handed over as the manager's
    	// current playlist before the service starts.
    	final Intent intent = new Intent(
    			"com.ixlerel.dev21822.app842656." + 
    					"Podcast_1595354476_3ab5de3a6f." + 
    					"PlaylistManager.action.SAVE",
    			null,
    			Podcast_1595354476_3ab5de3a6f.this,
    			Podcast_1595354476_3ab5de3a6f_PlaylistManager.class);
    	intent.putExtra(
    			"com.ixlerel.dev21822.app842656." + 
    					"PlaylistManager.extra.FILENAME",
    			"Podcast_1595354476_3ab5de3a6f_playlist.json");
    	Podcast_1595354476_3ab5de3a6f_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}
	
    ///////////////////////////////////////////////////////////////////////////
    // method overrides for Activity 
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(
    		int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the write-settings screen: if writing is now allowed and a
		// request is pending, the storage step follows; otherwise the pending request is dropped.
		switch (requestCode) {
			case 50:
	    		if (canWriteSettings()) {
	    			if (permissionType != -1 &&
	    					permissionTrackIndex != -1) {
		    			requestStoragePermissionThen(
		    					permissionType, permissionTrackIndex);
	    			}
	    		} else {
		    		permissionType = -1;
		    		permissionTrackIndex = -1;
	    		}
	    		break;
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
    	// Play, pause and stop are sent as intents to the service, and without a service reference
    	// these buttons do nothing. Play hands over this playlist and starts at its current index,
    	// or 0 without a playlist.
    	if (view != null) {
    		int buttonId = view.getId();
	    	if (buttonId == R.id.play) {
	    		if (audioService != null) {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 2;
	                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                intent.putExtra(
	                		"com.ixlerel.dev21822.app842656" + ".extra.TRACK_INDEX",
	                		playlist != null ? playlist.getCurrentIndex() : 0);
	    	        intent.putExtra(
	    	        		"com.ixlerel.dev21822.app842656" + ".extra.PLAYER_TYPE",
	    	                2);
	                startService(intent);
	                
	        		final String eventName = getEventName();
	        		final String label =
	        				getActivityTitleForAnalytics();
	    		}
	    	} else if (buttonId == R.id.pause) {
	    		if (audioService != null) {
		    		final Intent intent = new Intent(
		    				audioService.getPauseAction(),
		    				null,
		    				this,
		    				audioService.getClass());
		            startService(intent);
	    		}
	    	} else if (buttonId == R.id.stop) {
	    		if (audioService != null) {
		    		final Intent intent = new Intent(
		    				audioService.getStopAction(),
		    				null,
		    				this,
		    				audioService.getClass());
		            startService(intent);
	    		}
	    	} else if (buttonId == R.id.prev) {
	    		// If the service holds this playlist it moves tracks itself; otherwise only the
	    		// playlist's current index moves and the list redraws.
	    		if (isPlayingPlaylist()) {
		    		final Intent intent = new Intent(
		    				audioService.getPrevAction(),
		    				null,
		    				this,
		    				audioService.getClass());
		            startService(intent);
	        	} else if (playlist != null) {
	        		playlist.previous();
	        		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	        	} else {
	    			Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
	    		}
	    	} else if (buttonId == R.id.next) {
	    		if (isPlayingPlaylist()) {
		    		final Intent intent = new Intent(
		    				audioService.getNextAction(),
		    				null,
		    				this,
		    				audioService.getClass());
		            startService(intent);
	        	} else if (playlist != null) {
	        		playlist.next(Playlist.AdvanceMode.MANUAL);
	        		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	        	} else {
	    			Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
	    		}
	    	} else if (buttonId == R.id.indicator_shuffle) {
	    		final Playlist.ShuffleMode mode = getShuffleMode();
	    		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
			    	final String description = getString(R.string.audio_shuffle_is_on);
	    		} else {
	        		final String description2 = getString(R.string.audio_shuffle_is_off);
		    	}
	    	} else if (buttonId == R.id.indicator_repeat) {
	    		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, a null mode counting
	    		// as OFF; each step persists the mode and shows a toast.
	    		final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
	    				playlist.repeatMode : Playlist.RepeatMode.OFF;
	    		switch (mode) {
	    			case OFF:
	    		    	setRepeatMode(
	    		    			Playlist.RepeatMode.ONE_TRACK,
	    		    			getString(R.string.repeating_current_song));
	        			break;
	    			case ONE_TRACK:
				    	setRepeatMode(
				    			Playlist.RepeatMode.ALL_TRACKS,
				    			getString(R.string.repeating_all_songs));
	        			break;
	    			case ALL_TRACKS:
	    				setRepeatMode(
	    						Playlist.RepeatMode.OFF,
	    						getString(R.string.repeat_is_off));
	        			break;
	    		}
	    	}
    	}
    }
    
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action, as set in
        // onTrackContextMenu; an id of -1 goes to the superclass. Handled groups return true even
        // when their checks let nothing happen.
        int idx = item.getItemId();
        if (idx != -1) {
            Intent intent;
			switch (item.getGroupId()) {
				case 1:
					// Groups 1 to 3 set a sound only when the matching flag is on, asking for
					// write-settings access first when it is missing, then storage access.
					if (ringtoneEnabled) {
						if (canWriteSettings())
							requestStoragePermissionThen(1, idx);
						else
							requestWriteSettingsPermission(1, idx);
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings())
							requestStoragePermissionThen(2, idx);
						else
							requestWriteSettingsPermission(2, idx);
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings())
							requestStoragePermissionThen(3, idx);
						else
							requestWriteSettingsPermission(3, idx);
					}
					break;
				case 11:
					// Download and play is only for remote items that are not live streams. A
					// pending intent that starts the player on this track goes with the download,
					// either by direct call or, without a bound cache service, as the
					// AUTOPLAY_INTENT extra of a DOWNLOAD intent.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(idx);
			    		if (audioItem != null &&
			    				audioItem.isRemote() &&
			    				!audioItem.type.isLiveStream()) {
							final int requestCode = IdGenerator.nextId();
							final PendingIntent serviceIntent = buildPlayPendingIntent(
									Podcast_1595354476_3ab5de3a6f.this,
									playlist,
									idx,
									audioItem.title,
									requestCode);
							if (serviceIntent != null) {
						    	if (audioCacheService != null) {
						    		audioCacheService.downloadWithOptions(
						    				audioItem.uri,
						    				false,
						    				true,
						    				serviceIntent);
						    	} else {
									intent = new Intent(
											"com.ixlerel.dev21822.app842656" + "." + "AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.ixlerel.dev21822.app842656" + "." + "extra.FROM_URI",
											audioItem.uri);
									intent.putExtra(
											"com.ixlerel.dev21822.app842656" + "." + "extra.AUTOPLAY",
											true);
									intent.putExtra(
											"com.ixlerel.dev21822.app842656" + "." + "extra.AUTOPLAY_INTENT",
											serviceIntent);
									startService(intent);
						    	}
						    	getEventName();
						    	getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
			        	}
					}
		        	break;
				case 12:
					// Plain download, with the same item checks and autoplay off.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(idx);
			    		if (audioItem != null &&
			    				audioItem.isRemote() &&
			    				!audioItem.type.isLiveStream()) {
					    	if (audioCacheService == null) {
								intent = new Intent(
										"com.ixlerel.dev21822.app842656" + "." + "AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ixlerel.dev21822.app842656" + "." + "extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.ixlerel.dev21822.app842656" + "." + "extra.AUTOPLAY",
										false);
								startService(intent);
					    	} else {
					    		audioCacheService.download(
					    				audioItem.uri,
						    			false);
					    	}
			        	}
			    	}
		        	break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(idx);
			    		if (audioItem != null) {
				    		audioCacheService.cancelDownload(audioItem.uri);
			        	}
			    	}
		        	break;
				case 14:
					// Stream and play both go through playTrack.
					playTrack(idx);
					getEventName();
					getActivityTitleForAnalytics();
		        	break;
				case 15:
					playTrack(idx);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null) {
						// Pause and stop act only on the current track of this playlist in the
						// service; other rows are ignored.
						if (playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
	    						playlist.isCurrentIndex(idx)) {
		        			audioService.playerType = 2;
		                	audioService.setActive(true);
					        intent = new Intent(
					        		audioService.getPauseAction(),
					        		null,
					        		this,
					        		audioService.getClass());
		                    startService(intent);
	            		}
		        	}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
	    						playlist.isCurrentIndex(idx)) {
		        			audioService.playerType = 2;
		                	audioService.setActive(true);
					        intent = new Intent(
					        		audioService.getStopAction(),
					        		null,
					        		this,
					        		audioService.getClass());
		                    startService(intent);
	            		}
		        	}
					break;
				case 18:
		        	// Rewind seeks the player to 0 when the row is the current track and, with a
		        	// bound cache, resets the saved position for the row's uri to 0, which
		        	// playTrack would otherwise send as SEEK_TO; the list then redraws.
		        	if (audioService != null &&
		        			playlist != null) {
		        		boolean handled = false;
		        		if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
		        				playlist.isCurrentIndex(idx)) {
		            		handled = true;
		        			audioService.playerType = 2;
				        	audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(
										playlist.getUri(idx),
										0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(
									playlist.getUri(idx),
									0);
							handled = true;
		            	}
							
		            	if (handled) {
			    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    			if (adapter != null)
			    				adapter.notifyDataSetChanged();
			        	}
		        	}
	            	break;
				case 19:
					// Delete goes to the cache directly, or as a DELETE intent when the cache is
					// not bound.
					if (playlist != null) {
			    		final AudioItem audioItem = playlist.getItem(idx);
			    		if (audioItem != null) {
					    	if (audioCacheService == null) {
								intent = new Intent(
										"com.ixlerel.dev21822.app842656" + "." + "AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ixlerel.dev21822.app842656" + "." + "extra.FROM_URI",
										audioItem.uri);
								startService(intent);
					    	} else {
					    		audioCacheService.deleteCache(audioItem.uri);
					    	}
			    		}
					}
		        	break;
 	        case 4: // share
	            // Share sends describeTrack's text as a plain-text ACTION_SEND; a missing item or
	            // playlist shows a toast and starts nothing.
	            if (shareEnabled) {
		        	if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(idx);
	        			if (audioItem != null) {
				        	String text = describeTrack(audioItem);
				    		if (text.length() == 0)
					        	text = getString(
					        			R.string.listening_to,
					        			AppUtils.getAppName(this, analyticsId));
				    		intent = new Intent(Intent.ACTION_SEND);
					        intent.setType("text/plain");
					        intent.putExtra(Intent.EXTRA_TEXT, text);
				        } else {
				        	Toast.makeText(
				        			this,
					    			R.string.error_could_not_get_selected_item,
					    			Toast.LENGTH_LONG).show();
			        		intent = null;
				        }
		        	} else {
	        			Toast.makeText(
	        					this,
		    			    R.string.error_no_playlist,
		    			    Toast.LENGTH_LONG).show();
		        		intent = null;
		        	}
		        	if (intent != null) {
		        		startActivity(intent);
		        	}
	            }
	        	break;
	        case 6: // track info
	        	// Track info stores the item and shows the progress dialog; onPrepareDialog for id
	        	// 3 then starts the loader.
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(idx);
	        		if (audioItem != null) {
			        	trackInfoItem = audioItem;
			        	showDialog(3);
	        		}
	        	}
	        	break;
	        default:
	        	return super.onContextItemSelected(item);
	        	
			}
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Sets up the list, restores dialog and refresh state from the bundle, reads auto-play
        // from the intent, then obtains the playlist.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1595354476_3ab5de3a6f_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
        if (analyticsId == -1) {
        	analyticsId = AppUtils.getAppId(this);
        }
        
        // restore the track info state and the refresh action state
		boolean hasBundleState = false;
        if (savedInstanceState != null) {
	        // hasBundleState marks a recreation with the info dialog open or info still loading;
	        // it makes the playlist load below pass a max age of 0.
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        hasBundleState = showingTrackInfo;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	        if (trackInfoItem != null)
	            hasBundleState = true;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            	showStatusText(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
        // get the intent that created the activity (new or restored)
        Intent intent = getIntent();
        if (intent != null) {
        	// AutoPlayTrack selects the track to start once the service and playlist are ready; -1
        	// when absent.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

		// If the manager is not already busy, this decides how to get the playlist; otherwise its
		// result arrives later through PlaylistManagerReceiver.
		if (!Podcast_1595354476_3ab5de3a6f_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast_1595354476_3ab5de3a6f_track_types,
					R.array.Podcast_1595354476_3ab5de3a6f_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Max age is 0 when the info dialog is open or loading, otherwise 86400000 ms,
				// which is 24 hours. Example: a fresh launch passes 86400000; a rotation while
				// info loads passes 0.
				loadPlaylist(
						!showingTrackInfo ?
								(hasBundleState ? 0L : 86400000L) : 
								0L);
			} else {
		    	// Not expandable: the playlist is built right here from the four resource arrays
		    	// and shown.
		    	Playlist.PlaylistExpander builder =
		    			new Playlist.PlaylistExpander(this);
	    		builder.id = "Podcast_1595354476_3ab5de3a6f" + "/" + "podcast_playlist_" + 1;
	    		Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
						this,
						R.array.Podcast_1595354476_3ab5de3a6f_track_files,
						R.array.Podcast_1595354476_3ab5de3a6f_track_titles,
						R.array.Podcast_1595354476_3ab5de3a6f_track_descriptions,
						R.array.Podcast_1595354476_3ab5de3a6f_track_types);
	    		resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
	    		resourceBuilder.shuffleMode = getShuffleMode();
	    		resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
	    		resourceBuilder.episodeClassName = "com.ixlerel.dev21822.app842656" + "." + "Podcast_1595354476_3ab5de3a6f" + "_" + "Episode";
				playlist = resourceBuilder.build();
		        refreshList();
	    	}
    	} else {
    		// On a fresh start the expandable flag is recomputed, while a recreation keeps the
    		// restored one; the spinner runs while the manager expands.
    		if (savedInstanceState == null) {
    			refreshNeeded = playlistExpandable = Playlist.isExpandable(
    			        Podcast_1595354476_3ab5de3a6f.this,
    					R.array.Podcast_1595354476_3ab5de3a6f_track_types,
    					R.array.Podcast_1595354476_3ab5de3a6f_track_files);
    		}
    		if (Podcast_1595354476_3ab5de3a6f_PlaylistManager.isExpanding(this)) {
	    		startRefreshProgress();
    		}
        }
        
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(
                this,
        		(LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
        
    }
    
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 wraps the inflated track info view, and OK and cancel both clear
		// showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
		// loader, drops the item and removes itself.
		Dialog dialog;
		switch (id) {
        	case 2: // track info
        		final LayoutInflater inflater = LayoutInflater.from(this);
			    trackInfoView = inflater.inflate(
			    		R.layout.audio_track_info, null);
		        dialog = new android.support.v7.app.AlertDialog.Builder(this).
	            	    setTitle(R.string.track_info_dialog_title).
	            	    setView(
	            	        trackInfoView).
	            	    setPositiveButton(android.R.string.ok,
	            	        new DialogInterface.OnClickListener() {
				
				                @Override
				                public final void onClick(
				                	DialogInterface dialog,
				                	int which) {
				
				            		showingTrackInfo = false;
				                }
				            }).
	            	    setOnCancelListener(
	            	    	new DialogInterface.OnCancelListener() {

								@Override
								public final void onCancel(
										final DialogInterface dialog) {
				            		showingTrackInfo = false;
								}
	            	        }).
	            	    create();
        		break;
        	case 3: // getting track info
        		final ProgressDialog progressDialog = new ProgressDialog(this);
        		dialog = progressDialog;
        		progressDialog.setMessage(
        				getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
        		progressDialog.setOnCancelListener(
    					new DialogInterface.OnCancelListener() {

    						@Override
    						public final void onCancel(
    								final DialogInterface dialog) {
    							if (trackInfoTask != null) {
    						        trackInfoTask.cancel(true);
    						        trackInfoTask = null;
    						        trackInfoItem = null;
    						        removeDialog(3);
    							}
    						}

    					});
    			break;
        	default:
        		dialog = super.onCreateDialog(id);
        		break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The share item is pinned to the action bar when enabled and removed otherwise; the
    	// refresh item is kept only when refreshNeeded, and a progress request recorded earlier
    	// starts once it exists.
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
    	} else {
    		menu.removeItem(R.id.share);
    	}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
        AdLoader.loadBanner(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
	    // Cancels any running metadata loader and drops the player reference.
	    if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
	    }
	    trackInfoItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Refresh saves the scroll position first, since the expanded playlist replaces the list
        // and refreshList restores the saved position.
        boolean handled = false;
        Intent intent = null;
		switch (item.getItemId()) {
	        case R.id.refresh: {
	        	saveListPosition();
	        	expandPlaylist();
	        	final String eventName = getEventName();
	        	final String label = getActivityTitleForAnalytics();
            	handled = true;
			break;
	        }
		    case R.id.share: {
		    	// Share text prefers the service's now-playing text, unless it is empty or the
		    	// no-track string, followed by the current item's uri; without a current service
		    	// track it describes the playlist's current item; empty text falls back to
		    	// listening_to with the app name. Example: now playing Show 5 gives
		    	// listening_to(Show 5), a space, then the uri.
		    	String text = "";
	    		if (audioService != null &&
	    				audioService.hasCurrentTrack()) {
	    			final String name = audioService.getNowPlayingText();
    				if (name != null && name.length() > 0 &&
    						!name.equals(getString(R.string.no_track))) {
		    			text = getString(R.string.listening_to, name);
		    		}
		    		final AudioItem audioItem = audioService.getCurrentItem();
	    			if (audioItem != null) {
	    		    	if (text.length() > 0)
	    		    		text += " ";
    					text += audioItem.uri;
		    		}
	    		} else {
		        	if (playlist != null &&
		        			playlist.getCurrentIndex() != -1) {
		        		text = describeTrack(playlist.getCurrentItem());
		        	}
	        	}
	    		if (text.length() == 0)
		        	text = getString(
		        			R.string.listening_to,
		        			AppUtils.getAppName(this, analyticsId));
		        intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, text);
	        	startActivity(intent);
	        	handled = true;
          break;
		    }
			case R.id.shuffle_mode_on:
				break;
	  		case R.id.shuffle_mode_off:
	  		break;
			case R.id.repeat_mode_off:
				// Options-menu repeat choices pass null text, so no toast.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			break;
			case R.id.stop:
	    		if (audioService != null) {
		    		intent = new Intent(
		    				audioService.getStopAction(),
		    				null,
		    				this,
		    				audioService.getClass());
		            startService(intent);
	    		}
	    		handled = true;
          break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
	        handled = true;
      break;
      case R.id.goto_current_track:
    	  // intent stays null unless the service holds this playlist and it has a current index,
    	  // and a null intent shows the no-current-track toast.
    	  if (playlist != null && audioService != null) {
    		  final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
    		  final int currentIndex = playlist.getCurrentIndex();
	  		  if (isCurrentTrack && currentIndex != -1) {
				  intent = new Intent(this, Podcast_1595354476_3ab5de3a6f_Episode.class);
				  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				  intent.putExtra("TRACK_INDEX", currentIndex);
				  Podcast_1595354476_3ab5de3a6f_PlaylistManager.setCurrentPlaylist(playlist);
				  startActivity(intent);
    		  }
    	  }
		  if (intent == null) {
			  Toast.makeText(
					  this,
					  R.string.no_current_track,
					  Toast.LENGTH_LONG).show();
		  }
		  handled = true;
    	  break;
		}
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The scroll position and playback state are saved whenever the screen leaves the
    	// foreground.
    	saveListPosition();
    	retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(
    		final int id,
    		final Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Each section's heading, separator and text are shown only when its text is non-empty and
    	// set to GONE otherwise, so empty fields take no space.
    	if (id == 2) {
    		if (!showingTrackInfo || trackInfoView == null)
    			return;
    		final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
    		if (title != null)
    			title.setText(
    				trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title));
    		final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    		final View artistLine = trackInfoView.findViewById(R.id.artist_line);
    		final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    			if (artistHeading != null)
        			artistHeading.setVisibility(View.VISIBLE);
    			if (artistLine != null)
        			artistLine.setVisibility(View.VISIBLE);
    			if (artistText != null) {
	    			artistText.setText(trackInfoArtist);
        			artistText.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (artistHeading != null)
        			artistHeading.setVisibility(View.GONE);
    			if (artistLine != null)
        			artistLine.setVisibility(View.GONE);
    			if (artistText != null)
        			artistText.setVisibility(View.GONE);
    		}
    		final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    		final View albumLine = trackInfoView.findViewById(R.id.album_line);
    		final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    			if (albumHeading != null)
        			albumHeading.setVisibility(View.VISIBLE);
    			if (albumLine != null)
        			albumLine.setVisibility(View.VISIBLE);
    			if (albumText != null) {
    				albumText.setText(trackInfoAlbum);
        			albumText.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (albumHeading != null)
        			albumHeading.setVisibility(View.GONE);
    			if (albumLine != null)
        			albumLine.setVisibility(View.GONE);
    			if (albumText != null)
        			albumText.setVisibility(View.GONE);
    		}
    		final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    		final View yearLine = trackInfoView.findViewById(R.id.year_line);
    		final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
    			if (yearHeading != null)
        			yearHeading.setVisibility(View.VISIBLE);
    			if (yearLine != null)
        			yearLine.setVisibility(View.VISIBLE);
    			if (yearText != null) {
    				yearText.setText(trackInfoYear);
        			yearText.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (yearHeading != null)
        			yearHeading.setVisibility(View.GONE);
    			if (yearLine != null)
        			yearLine.setVisibility(View.GONE);
    			if (yearText != null)
        			yearText.setVisibility(View.GONE);
    		}
    		final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    		final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    		final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    			if (shoutcastHeading != null)
        			shoutcastHeading.setVisibility(View.VISIBLE);
    			if (shoutcastLine != null)
        			shoutcastLine.setVisibility(View.VISIBLE);
    			if (shoutcastText != null) {
    				shoutcastText.setText(trackInfoShoutcast);
        			shoutcastText.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (shoutcastHeading != null)
        			shoutcastHeading.setVisibility(View.GONE);
    			if (shoutcastLine != null)
        			shoutcastLine.setVisibility(View.GONE);
    			if (shoutcastText != null)
        			shoutcastText.setVisibility(View.GONE);
    		}
    		final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    		final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    		final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    			if (descriptionHeading != null)
        			descriptionHeading.setVisibility(View.VISIBLE);
    			if (descriptionLine != null)
        			descriptionLine.setVisibility(View.VISIBLE);
    			if (descriptionText != null) {
    				descriptionText.setText(trackInfoDescription);
        			descriptionText.setVisibility(View.VISIBLE);
	    			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    			if (scrollView != null) {
		    			// The scroll is posted so it runs after the new text has been laid out.
		    			scrollView.post(new Runnable() {
		    				
		    				@Override
		    				public final void run() {
		    					scrollView.scrollTo(
		    							0,
		    							trackInfoScrollY);
		    				}
		    				
		    			});
	    			}
    			}
    		} else {
    			if (descriptionHeading != null)
        			descriptionHeading.setVisibility(View.GONE);
    			if (descriptionLine != null)
        			descriptionLine.setVisibility(View.GONE);
    			if (descriptionText != null)
        			descriptionText.setVisibility(View.GONE);
    		}
    	} else if (id == 3) {
	    	// Picks a loader by item kind: live streams use MediaLoader unless the uri failed
	    	// before, assets use AssetInfoTask on a descriptor opened from the app's assets, and
	    	// anything else uses InfoLoadTask.
	    	final AudioItem trackInfoTemp = trackInfoItem;
	    	if (trackInfoTemp != null) {
		    	if (trackInfoTemp.type.isLiveStream()) {
		    		// Example: a stream whose metadata was unavailable before has its uri in
		    		// lastBadHtml, so this is false and empty info is shown at once without a new
		    		// request.
		    		boolean okToLoad = differsFromLastBadHtml(trackInfoTemp.uri);
		    		if (okToLoad) {
				        trackInfoItem = trackInfoTemp;
				        MetadataCallback l = new MetadataCallback() {
				            
				        	@Override
				            public final void onStreamInfoAvailable(
				            		final StreamInfo result) {
				            	showTrackInfo(trackInfoTemp, result);
				            }
				 
				        	@Override
							public final void onMetadataNotAvailable(
									final String html) {
				            	// Recording the uri stops the next info request for the same
				            	// stream from trying again.
				            	lastBadHtml = trackInfoTemp.uri;
				            	showTrackInfo(trackInfoTemp, StreamInfo.empty());
							}
				        };
				        MediaLoader info = new MediaLoader(l);
				        trackInfoTask = info;
				 
				        // set trackInfoTask before executing so the task can be cancelled
				        info.execute(new String[] {trackInfoTemp.uri});
		    		} else {
		    			showTrackInfo(trackInfoTemp, StreamInfo.empty());
		    		}
		    		return;
		    	}
		    	trackInfoItem = trackInfoTemp;
	            MetadataCallback metadataCallback =
	            		new MetadataCallback() {
	            
			            @Override
			            public final void onStreamInfoAvailable(
			            		final StreamInfo result) {
			                showTrackInfo(trackInfoTemp, result);
			            }
			 
				        @Override
						public final void onMetadataNotAvailable(
								final String html) {
				        	showTrackInfo(trackInfoTemp, StreamInfo.empty());
						}
		        };
		    	if (trackInfoTemp.isAsset()) {
		    		AssetInfoTask task = new AssetInfoTask(metadataCallback);
		    		trackInfoTask = task;
		    		try {
		    			String path = trackInfoTemp.uri;
		    			final String audioFolder = playlist.audioFolder;
		    			// A non-empty audio folder prefixes the asset path: folder audio and uri
		    			// ep1.mp3 open audio/ep1.mp3.
		    			if (audioFolder != null &&
		    					!"".equals(audioFolder))
		    				path = audioFolder + "/" + path;
			    		task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
		    		} catch (IOException e) {
		    			e.printStackTrace();
			            trackInfoTask = null;
			            trackInfoItem = null;
			            // The dialog removal is posted so it runs after onPrepareDialog returns.
			            if (handler != null)
				            handler.post(new Runnable() {
				
				                @Override
				                public final void run() {
				                	removeDialog(3);
	        	                }
	                    
				            });
		    		}
		    	} else {
			        InfoLoadTask info = new InfoLoadTask(metadataCallback);
			        trackInfoTask = info;
		 
			        // set trackInfoTask before executing so the task can be cancelled
			        info.execute(new String[] {trackInfoTemp.uri});
		    	}
	    	} else {
	            // Without an item there is nothing to load, so the progress dialog is removed
	            // after this call returns.
	            if (handler != null)
	            	handler.post(new Runnable() {
			
		                @Override
		                public final void run() {
		                	removeDialog(3);
        	            }
                    
		            });
	    	}
    	}
    }

    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Go to current track is visible only when the service holds this playlist and it has a
		// current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null &&
					audioService != null) {
				final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
		    	visible = isCurrentTrack && currentIndex != -1;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		// The request code is the sound type set by requestStoragePermissionThen, and the track
		// comes from the stored index; a denied or empty result sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
		        super.onRequestPermissionsResult(
		                requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the outcome or code.
		permissionType = -1;
		permissionTrackIndex = -1;
    }
    
    @Override
	protected void onRestart() {
		// For expandable playlists the manager's status decides: EXPANDED re-expands, SAVED
		// reloads with a 24-hour max age, and other statuses do nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast_1595354476_3ab5de3a6f_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
    public void onSaveInstanceState(final Bundle bundleToSaveTo) {
    	super.onSaveInstanceState(bundleToSaveTo);
        // Track info state and refresh flags are saved under the keys onCreate reads; the scroll
        // offset is captured from the live view only while the dialog shows.
        if (trackInfoItem != null)
        	bundleToSaveTo.
        			putParcelable("GettingTrackInfo", trackInfoItem);
        bundleToSaveTo.putString("LastBad7Html", lastBadHtml);
        bundleToSaveTo.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundleToSaveTo.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
        bundleToSaveTo.putString("TrackInfoTitle", trackInfoTitle);
        bundleToSaveTo.putString("TrackInfoAlbum", trackInfoAlbum);
        bundleToSaveTo.putString("TrackInfoArtist", trackInfoArtist);
        bundleToSaveTo.putString("TrackInfoYear", trackInfoYear);
        bundleToSaveTo.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundleToSaveTo.putString("TrackInfoDescription", trackInfoDescription);
        bundleToSaveTo.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundleToSaveTo.putBoolean("NeedRefreshAction", refreshNeeded);
        bundleToSaveTo.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundleToSaveTo.putString("StatusText", statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // The binding flag stops onStart from binding twice while a connection is still pending.
        // onStop resets both flags, whether or not the bind has completed.
        if (!audioServiceBound && !audioServiceBinding) {
        	// Binds with a START intent; onServiceConnected does the rest.
        	audioServiceBinding = true;
            final Intent intent = new Intent(
            		"com.ixlerel.dev21822.app842656" + "." + "audio" + "." + "action.START",
            		null,
            		this,
            		AudioService.class);
            intent.putExtra(
            		"com.ixlerel.dev21822.app842656" + "." + "extra.PLAYER_TYPE",
            		2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
        	// The cache service is both started and bound, so it keeps running after onStop
        	// unbinds it, and BIND_IMPORTANT raises its priority along with this client's. If it
        	// is still bound, only its cache files are chosen again.
        	cacheBinding = true;
            Intent intent = new Intent(
            		"com.ixlerel.dev21822.app842656" + ".AudioCache." + "action.START",
            		null,
            		getApplicationContext(),
            		AudioCacheService.class);
            startService(intent);
            bindService(
            		intent,
            		cacheConnection,
            		Context.BIND_AUTO_CREATE |
            		Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
        	audioCacheService.setCurrentFile("audio_cache.dat");
        	audioCacheService.preloadCache("Podcast_1595354476_3ab5de3a6f_cache.dat");
        }
        // Each receiver listens on the local broadcast manager for the actions its inner class
        // dispatches on.
        if (cacheReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter(
	        		"com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "DOWNLOADED");
	        intentFilter.addAction(
	        		"com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "STATUS_CHANGE");
	        intentFilter.addAction(
	        		"com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "ALREADY_IN_CACHE");
	        intentFilter.addAction(
	        		"com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "DELETED");
	        intentFilter.addAction(
	        		"com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "LOADED");
	        intentFilter.addAction(
	        		"com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "CANCELLED");
	        intentFilter.addAction(
	        		"com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null)
	        	localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter(
        			"com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "STATE_CHANGED");
        	intentFilter.addAction(
        			"com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction(
        			"com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "POSITION_CHANGED");
        	intentFilter.addAction(
        			"com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "TRACK_CHANGED");
        	intentFilter.addAction(
        			"com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null)
        		localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter(
        			"com.ixlerel.dev21822.app842656" + "." + 
        			"SetRingtoneService" + "." + "RINGTONE_SET");
        	intentFilter.addAction(
        			"com.ixlerel.dev21822.app842656" + "." + 
        			"SetRingtoneService" + "." + "ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null)
        		localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter(
        			"com.ixlerel.dev21822.app842656." +
        					"Podcast_1595354476_3ab5de3a6f." +
        					"PlaylistManager.broadcast." + "PLAYLIST_LOADED");
        	intentFilter.addAction(
        			"com.ixlerel.dev21822.app842656." +
    					"Podcast_1595354476_3ab5de3a6f." +
        					"PlaylistManager.broadcast." + "PLAYLIST_NOT_LOADED");
        	intentFilter.addAction(
        			"com.ixlerel.dev21822.app842656." +
    					"Podcast_1595354476_3ab5de3a6f." +
        					"PlaylistManager.broadcast." + "PLAYLIST_SAVED");
        	intentFilter.addAction(
        			"com.ixlerel.dev21822.app842656." +
    					"Podcast_1595354476_3ab5de3a6f." +
        					"PlaylistManager.broadcast." + "PLAYLIST_EXPANDED");
        	intentFilter.addAction(
        			"com.ixlerel.dev21822.app842656." +
    					"Podcast_1595354476_3ab5de3a6f." +
        					"PlaylistManager.broadcast." + "ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null)
        		localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// Teardown order: save the playlist unless the manager is busy, cancel the sync task,
    	// unbind the player, detach the cache from the adapter, save the cache while the reference
    	// is still set, unbind the cache, then unregister receivers and drop views.
    	if (playlistExpandable &&
    			!Podcast_1595354476_3ab5de3a6f_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	if (audioServiceBound || audioServiceBinding) {
    		unbindService(audioConnection);
	        audioServiceBound = false;
	        audioServiceBinding = false;
    	}
    	final EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
	    if (adapter != null)
	    	adapter.setCache((AudioCacheApi)null);
    	// Runs before the cache field is nulled below, so the bound service can still be saved.
    	AudioCacheService.saveCacheIfChanged(this, audioCacheService);
    	if (cacheBound || cacheBinding) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBinding = false;
    		audioCacheService = null;
    	}
        if (cacheReceiver != null) {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
	        cacheReceiver = null;        	
        }
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(
    		final int default_color,
    		final int default_color_dark) {
        // -1 means no swatch color was found, and the previous color is kept.
        if (default_color != -1)
        	toolbarColor = default_color;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Reacts to cache broadcasts: status changes redraw, a deleted file of this playlist shows a
     * toast, loading one of this screen's two cache files starts a sync, and errors that carry a
     * message show it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
    	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (("com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "STATUS_CHANGE").equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (("com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "DOWNLOADED").equals(action) ||
					("com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "ALREADY_IN_CACHE").equals(action)) {
				String path = intent.getStringExtra("com.ixlerel.dev21822.app842656" + "." + "extra.FROM_URI");
				if (path != null && path.length() > 0) {
					if (playlist != null) {
			        	playlist.indexOfUri(path);
					}
				}
			} else if (("com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "DELETED").equals(action)) {
				String path = intent.getStringExtra("com.ixlerel.dev21822.app842656" + "." + "extra.FROM_URI");
				if (path != null && path.length() > 0) {
					if (playlist != null &&
							playlist.indexOfUri(path) != -1)
						Toast.makeText(
			    		    Podcast_1595354476_3ab5de3a6f.this,
			    		    R.string.downloaded_file_deleted,
			    		    Toast.LENGTH_LONG).show();
				}
			} else if (("com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "LOADED").equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656" + "." + "extra.FILENAME");
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1595354476_3ab5de3a6f_cache.dat"))) {
		        	startCacheSync();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (("com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "CANCELLED").equals(action)) {
			} else if (("com.ixlerel.dev21822.app842656" + "." + "AudioCache.broadcast" + "." + "ERROR").equals(action)) {
				String message = intent.getStringExtra("com.ixlerel.dev21822.app842656" + "." + "extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(
							Podcast_1595354476_3ab5de3a6f.this,
	        				message,
	        				Toast.LENGTH_LONG).show();
			}
		}
    	
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another playlist does not touch this list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if (("com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "STATE_CHANGED").equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev21822.app842656" + "." + "extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev21822.app842656" + "." + "extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if (("com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "POSITION_CHANGED").equals(action)) {
            	final SeekBar seekBar1 = seekBar;
            	// Position updates move the seek bar and time label only while a seek bar is
            	// present.
            	if (seekBar1 != null) {
                    int progress = intent.getIntExtra("com.ixlerel.dev21822.app842656" + "." + "extra.SEEK_POSITION", 0);
                    seekBar1.setProgress(progress);
                    showCurrentTime(TimeFormatter.formatTime(progress));
            	}
            } else if (("com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
            } else if (("com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "TRACK_CHANGED").equals(action)) {
		    } else if (("com.ixlerel.dev21822.app842656" + "." + "broadcast" + "." + "ERROR").equals(action)) {
		        String message = intent.getStringExtra("com.ixlerel.dev21822.app842656" + "." + "extra.ERROR_MESSAGE");
		        if (message != null) {
		        	// Player errors replace the title text and are kept as the saved status text.
		        	showStatusText(message);
		    	}
		    }
        }
        
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (("com.ixlerel.dev21822.app842656" + "." + "SetRingtoneService" + "." + "RINGTONE_SET").equals(action)) {
            } else if (("com.ixlerel.dev21822.app842656" + "." + "SetRingtoneService" + "." + "ERROR").equals(action)) {
            }
        }
    	
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Playlist manager results: a loaded or expanded playlist replaces the field, a
            // playlist that could not be loaded leads to expansion, and an expansion error stops
            // the spinner.
            String action = intent.getAction();
            if (("com.ixlerel.dev21822.app842656" + "." + 
            		"Podcast_1595354476_3ab5de3a6f" + "." + 
            				"PlaylistManager.broadcast" + "." + 
            						"PLAYLIST_LOADED").equals(action)) {
            	// Computed before the field is replaced, so it compares the service's playlist
            	// with the old one; a service with no playlist counts as matching.
            	boolean isCurrentTrack = audioService != null &&
                		(audioService.getPlaylist() == null ||
                				audioService.getPlaylist().isSamePlaylist(playlist));
            	Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            	// Read before replacement too, so the shuffle mode carries over from the old
            	// playlist, or the service, or SEQUENTIAL.
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	final Playlist currentPlaylist = Podcast_1595354476_3ab5de3a6f_PlaylistManager.getCurrentPlaylist();
            	if (currentPlaylist != null) {
                	playlist = currentPlaylist;
                	// Repeat mode is set to the stored one each time a playlist arrives from the manager.
                	playlist.repeatMode = repeatMode; 
                	playlist.shuffleMode = shuffleMode;
                	// syncServicePlaylist keeps the service on its track; the loaded playlist is
                	// then shown, saved back and the menu rebuilt.
                	syncServicePlaylist(playlist);
                	refreshList();
	    			savePlaylist();
	    			if (isCurrentTrack) {
	    				audioService.setPlaylist(playlist);
	    				audioService.playerType = 2;
	    			}
    				supportInvalidateOptionsMenu();
	    		}
            } else if (("com.ixlerel.dev21822.app842656" + "." + 
            		"Podcast_1595354476_3ab5de3a6f" + "." + "PlaylistManager.broadcast" + "." + 
            		"PLAYLIST_NOT_LOADED").equals(action)) {
            	// The saved playlist could not be loaded, so it is expanded afresh from the
            	// resource arrays.
            	expandPlaylist();
            } else if (("com.ixlerel.dev21822.app842656" + "." + 
            		"Podcast_1595354476_3ab5de3a6f" + "." + 
            		"PlaylistManager.broadcast" + "." + "PLAYLIST_EXPANDED").equals(action)) {
            	boolean isCurrentTrack = audioService != null &&
                		(audioService.getPlaylist() == null ||
                				audioService.getPlaylist().isSamePlaylist(playlist));
            	Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	final Playlist currentPlaylist = Podcast_1595354476_3ab5de3a6f_PlaylistManager.getCurrentPlaylist();
            	if (currentPlaylist != null) {
                	playlist = currentPlaylist;
                	playlist.repeatMode = repeatMode; 
                	playlist.shuffleMode = shuffleMode;
                	syncServicePlaylist(playlist);
                	refreshList();
	    			if (isCurrentTrack) {
	    				audioService.setPlaylist(playlist);
	    				audioService.playerType = 2;
	    			}
    				supportInvalidateOptionsMenu();
	    		}
	    		// Expansion is over either way, so the spinner stops even when no playlist
	    		// arrived.
	    		stopRefreshProgress();
            } else if (("com.ixlerel.dev21822.app842656" + "." + 
            		"Podcast_1595354476_3ab5de3a6f" + "." + 
            		"PlaylistManager.broadcast" + "." + "PLAYLIST_SAVED").equals(action)) {
    		} else if (("com.ixlerel.dev21822.app842656" + "." + 
    				"Podcast_1595354476_3ab5de3a6f" + "." + 
    				"PlaylistManager.broadcast" + "." + "ERROR").equals(action)) {
	        	final String status = intent.getStringExtra("com.ixlerel.dev21822.app842656" + "." + 
	        			"PlaylistManager" + "." + "extra.STATUS");
	        	if (status != null) {
	        		// valueOf throws IllegalArgumentException for a status name that is not a
	        		// PlaylistStatus constant.
	        		PlaylistStatus expanderStatus = PlaylistStatus.valueOf(status);
	        		// Only an expansion error is acted on; other statuses leave the spinner as it
	        		// is.
	        		switch (expanderStatus) {
	        			case ERROR_EXPANDING:
	        				stopRefreshProgress();
	        				break;
	        			default:
	        				break;
	        		}
	        	}
	    	}
        }
        
    }
    
    /** Brings the cache states of the playlist's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }
    	
    	@Override
		protected final Object doInBackground(Object[] params) {
    		// Returns true when any cache state changed. Both loops fix downloaded flags against
    		// storage: a flagged item whose file is missing, or with storage unmounted, loses the
    		// flag, and a DOWNLOADED state without the flag gains it if the file exists or falls
    		// back to NONE. Loops stop early once cancelled.
    		boolean result = false;
    		final AudioCacheService audioCacheService = Podcast_1595354476_3ab5de3a6f.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				final boolean isExternalStorageMounted = StorageUtils.isStorageAvailable();
				final boolean writeExternalStorageAllowed = StorageUtils.isDownloadAllowed();
        		// With the player known, queued downloads resume when downloads are allowed,
        		// playing or streaming states on rows that are not current become STOPPED, and the
        		// current row takes the player's STREAMING, PLAYING or PAUSED state.
        		if (audioService != null) {
					final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	        		final AudioItem currentItem =
	        				isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
	        		for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
		        			boolean isCurrentTrack = item.isSameAs(currentItem);
		        			if (audioCacheService.hasItem(path)) {
		        				CacheItem cacheItem = audioCacheService.getCacheItem(path);
		        				if (cacheItem.downloaded) {
		        					boolean cacheOk = isExternalStorageMounted && isCachedFileValid(cacheItem.fileName);
		        					if (!cacheOk) {
		        						audioCacheService.setDownloaded(path, false);
		        						result = true;
		        					}
		        				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		        					boolean cacheOk = isExternalStorageMounted && isCachedFileValid(cacheItem.fileName);
		        					if (cacheOk) {
		        						audioCacheService.setDownloaded(path, true);
		        					} else {
		        						audioCacheService.setState(path, CacheItem.CacheState.NONE);
		        					}
		        					result = true;
	        					}
		    					CacheItem.CacheState state = cacheItem.state;
			    		        if (writeExternalStorageAllowed &&
			    		        		state == CacheItem.CacheState.QUEUED) {
			    					// Live streams and non-remote items stay queued; only remote
			    					// non-live items restart downloading.
			    					if (item.isRemote() &&
			    							!item.type.isLiveStream()) {
			    						audioCacheService.download(item.uri, false);
			    					}
		    					} else if ((state == CacheItem.CacheState.PLAYING ||
		    							state == CacheItem.CacheState.STREAMING) &&
		    							(!isPlaylistPlaying || !isCurrentTrack)) {
		        					audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
		        					result = true;
		        				}
		        			}
		        			if (isPlaylistPlaying && isCurrentTrack) {
		        				if (audioService.isPlaying()) {
		        					if (audioService.isStreaming()) {
				        				audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
		        					} else {
				        				audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
		        					}
		        					result = true;
		        				} else if (audioService.isPaused()) {
			        				audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
		        				    result = true;
		        				}
		        			}
		        		}
					}
        		} else {
					// Without the player only the downloaded flags are reconciled.
					int size = playlist.size();
	        		for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
				    		if (audioCacheService.hasItem(path)) {
				    			CacheItem cacheItem = audioCacheService.getCacheItem(path);
				    			if (cacheItem.downloaded) {
				    				boolean cacheOk = isExternalStorageMounted && isCachedFileValid(cacheItem.fileName);
				    				if (!cacheOk) {
				    					audioCacheService.setDownloaded(path, false);
				    					result = true;
				    				}
				    			} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    				boolean cacheOk = isExternalStorageMounted && isCachedFileValid(cacheItem.fileName);
		        					if (cacheOk) {
		        						audioCacheService.setDownloaded(path, true);
		        					} else {
		        						audioCacheService.setState(path, CacheItem.CacheState.NONE);
		        					}
		        					result = true;
	        					}
				    		}
						}
					}
        		}
        	}
    		return result;
		}
    	
    	@Override
    	protected final void onPostExecute(Object result) {
    		// The list redraws only when the sync changed something and was not cancelled.
    		if (!isCancelled() && (Boolean)result) {
    			final RecyclerView recyclerView1 = recyclerView;
    			if (recyclerView1 != null) {
    				final RecyclerView.Adapter adapter = recyclerView1.getAdapter();
    				if (adapter != null)
    					adapter.notifyDataSetChanged();
    			}
    		}
    	}
    	
    	@Override
    	protected final void onCancelled() {
    	}
    	
    }
    
}
