/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, delete the cached copy and share it. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop undoes all of it. Each receiver drops
 * broadcasts that are not about the track at trackIndex in playlist, then updates the status text,
 * seek bar, play/pause buttons and menu items. The playlist, trackIndex and both service
 * references are shared by every helper, and the services may be null at any time because binding
 * is asynchronous. The playback position moves both ways: service broadcasts and positionUpdater
 * drive the seek bar and are saved through the cache service, and saved progress is put back on
 * the bar when the player is not on this track.
 */
package com.ixlerel.dev21822.app842656;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev21822.app842656.AudioService.PlaybackState;
import com.ixlerel.dev21822.app842656.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1595356116_dfb1ef24b4_Episode extends AndromoActivity {

    /**
     * Static switch that gates the download entries in both the context menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Toolbar colour last received from onToolbarSwatchReady. It is also painted behind the
     * controls and the episode header.
     */
    private int toolbarColor;
    
    /**
     * -1 means the analytics page id has not been looked up yet. onCreate resolves it once.
     */
    int pageId = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. It is compared with
     * playlist.getCurrentIndex() and audioService.currentTrackIndex to decide whether service
     * events belong to this screen.
     */
    private int trackIndex = -1;
    
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, statusText;
    private ProgressBar downloadProgress;
    
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private boolean shareEnabled = true;
    /**
     * Replaced by the stored preference in each onStart. It decides what playTrack does with a
     * remote episode that is not downloaded: stream it, or download it first.
     */
    private PlayMode playMode = PlayMode.STREAM;

    //fields
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The *Starting flags are set before bindService so that a second onStart cannot bind again
     * before the connection callback runs. onStop unbinds when either flag is set.
     */
    private boolean audioBound, cacheBound, audioStarting, cacheStarting;
    /**
     * Default tint, used until applyTint replaces it with an explicit or theme colour.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Flips on each blink tick to alternate the current-time label between visible and invisible.
     */
    private boolean blinkOn;
    /**
     * Both listeners are created once, and updateControls swaps them on the shared buttons view,
     * so tapping that area toggles play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    /**
     * Handles broadcasts from AudioService. Every branch first checks that the event concerns the
     * track shown here, because the service may be playing another track or another player type.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
                int type = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);
                AudioItem ci = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev21822.app842656.extra.CURRENT_ITEM");
                // If the state comes from another player type, the service's item is missing, or
                // the playlist's current index or item is not this screen's track, the screen is
                // reset to idle. Example: trackIndex 3 while the playlist's current index is 5
                // resets the bar to 0:00 and shows the play button.
                if (type != 2 || playlist == null || ci == null || playlist.getCurrentIndex() != trackIndex
        				|| !ci.isSameAs(playlist.getCurrentItem())) {
                	resetSeekBar();
                    updateControls(false);
                	stopBlink();
                    return;
                }
                CacheState state = null;
                // stateStr must be the name of a PlaybackState constant, because valueOf throws
                // for any other value.
                PlaybackState pState = PlaybackState.valueOf(stateStr);
                updateControls(pState == PlaybackState.Playing);
                if (pState == PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();
                    String currentFile = getCurrentFile();
                    // A cache state other than NONE wins over PLAYING, so playback of a downloaded
                    // file keeps showing its cache label.
                    state = resolveState(currentFile, CacheState.PLAYING);
                } else if (pState == PlaybackState.Paused) {
                    // Paused playback blinks the current-time label instead of clearing the seek
                    // bar, so the paused position stays readable.
                    startBlink();
                    state = CacheState.PAUSED;
                } else if (pState == PlaybackState.Stopped) {
                	resetSeekBar();
                    stopBlink();
                    String currentFile = getCurrentFile();
                    state = resolveState(currentFile, CacheState.STOPPED);
                } else {
                    // Preparing only shows "buffering" for a remote episode that is not in the
                    // cache. Any other state returns without touching the status text.
                    if (pState == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist == null) return;
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                            showStatus(getString(R.string.buffering));
                        }
                    }
                	return;
                }
                showCacheStatus(state);
                // The go-to-current-track item is refreshed only once playback has actually
                // started.
                if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
                	updateGotoItem();
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates name the file they belong to. Only updates for the shown
                // episode move the bar, and each one is also stored as that file's saved progress.
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
                if (isCurrentFile(file))  {
                    // The value is used directly as seek bar progress, in the same units as the
                    // max that showTrack or updateSeekBar set.
                    int sp = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(sp);
                        setCurrentTime(TimeFormatter.formatTime(sp));
                    }
                    if (cacheService != null) {
                    	cacheService.setProgress2(file, sp);
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action)) {
                final int newIndex = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track only when the service is playing
                // this screen's playlist.
                if (newIndex != trackIndex && isPlayingPlaylist())     {
                    showTrack(newIndex);
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
            	// Errors are shown only while the audio service is bound.
            	if (audioService != null) {
                   	showCacheStatus(CacheState.ERROR);
            	}
            }
        }
    }
    /**
     * Handles download progress, cancellation and errors from the file downloader, but only for
     * the URI of the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                // getCurrentFile returns "" when no track is shown, and the length check keeps an
                // empty FROM_URI from ever matching it.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	long progressBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.PROGRESS_BYTES", 0);
                	long totalBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.TOTAL_BYTES", 0);
                	// A total of 0 means the size is unknown. Then only the byte count so far is
                	// shown and the progress bar is left unchanged.
                	if (totalBytes > 0) {
                		showStatus(TimeFormatter.formatBytes(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes int values, so both byte counts go through the same
                        // formatSize conversion before becoming the max and the progress.
                        int progressInt = TimeFormatter.formatSize(progressBytes);
                        int totalSizeInt = TimeFormatter.formatSize(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSizeInt);
                            downloadProgress.setProgress(progressInt);
                            // The bar is hidden as soon as the converted progress reaches the
                            // converted total.
                            downloadProgress.setVisibility(progressInt < totalSizeInt ? View.VISIBLE : View.GONE);
                        }
                	} else {
                		showStatus(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                	}
                	updateMenuItems();
                }
            } else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    /**
     * Handles cache-service broadcasts: cache loads, download start and finish, deletion,
     * cancellation, errors and generic status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                // Only the two cache files this screen selects and preloads (see cacheConnection)
                // affect the menu.
                if (filename != null && 
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast_1595356116_dfb1ef24b4_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	updateMenuItems();
                }
        	} else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);
                    onFinished(fromUri);
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showStatus(context.getString(R.string.status_deleted));
                    // "Deleted" stays visible for 4500 ms, and then the status is rebuilt from the
                    // player state, or from the cache state when the player is idle. The runnable
                    // reads both service fields when it runs, so after onStop has cleared them
                    // only the menu update happens.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1595356116_dfb1ef24b4_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusStr = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATUS");
                    if (statusStr != null) {
                        CacheState state = CacheState.valueOf(statusStr);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }
	/**
	 * When the audio service connects, it decides whose playlist wins and syncs the seek bar, and
	 * it may also pick up the track the service is already playing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        	@Override
        	public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // The binder's reference can yield null. In that case the connection is not marked
                // as bound and nothing else runs.
                audioService = (AudioService) binder.serviceReference.get();
                if (audioService == null) return;
                audioBound = true;
                updateSeekBar();
                if (playlist != null) {
                	Playlist savedPlaylist = audioService.getPlaylist();
                	if (savedPlaylist != null && savedPlaylist.size() != 0) {
                		// The same playlist in the service is adopted, so its current index and
                		// playback state come from the service. A different playlist replaces the
                		// service's only when that one is idle, which keeps an active playback
                		// from another screen running.
                		if (playlist.isSamePlaylist(savedPlaylist)) {
                            playlist = savedPlaylist;
                		} else if (savedPlaylist.playbackState != PlaybackState.Preparing
                				&& savedPlaylist.playbackState != PlaybackState.Playing
                				&& savedPlaylist.playbackState != PlaybackState.Paused) {
                	            audioService.setPlaylist(playlist);
                	            // Player type 2 is the value AudioServiceReceiver requires before
                	            // it reacts to state changes.
                	            audioService.playerType = 2;
                		}
                	} else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                	}
                    // The options menu is rebuilt so the go-to-track item reflects the newly bound
                    // service.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                    	// If we are in the paused state and the current track matches ours, start the tracker animation.
                        if (playlist.getCurrentIndex() == trackIndex && audioService.currentState == PlaybackState.Paused) {
        	        		AudioItem triplist = playlist.getCurrentItem();
        	        		AudioItem tripservice = audioService.getCurrentItem();
        	        		if (triplist != null && triplist.isSameAs(tripservice)) {
                            	startBlink();
        	        		}
                        }
                    }
                } else {
            		// With no playlist of its own, the screen takes over the service's playlist.
            		// This happens only for player type 2 and only when the class recorded in that
            		// playlist matches this activity, either by full name or by containing the
            		// stored fragment.
            		Playlist savedPlaylist = audioService.getPlaylist();
            		if (savedPlaylist != null && savedPlaylist.size() > 0) {
            			if (audioService.getPlayerType() == 2) {
                			String currentClass = getClass().getName();
                			if (currentClass.equals(savedPlaylist.className) || currentClass.contains(savedPlaylist.classNameFragment)) {
                    			playlist = savedPlaylist;
                    			showTrack(playlist.getCurrentIndex());
                			}
            			}
            		}
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                audioBound = false;
                audioService = null;
            }
        };
	/**
	 * When the cache service connects, it selects the shared cache file, preloads this podcast's
	 * cache file, and updates status, saved progress and menu for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
            	@Override
            	public void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    cacheService = (AudioCacheService) binder.serviceReference.get();
                    cacheBound = true;
                    if (cacheService != null) {
                        cacheService.setCurrentFile("audio_cache.dat");
                        cacheService.preloadCache("Podcast_1595356116_dfb1ef24b4_cache.dat");
                        if (playlist != null) {
                            AudioItem ci = playlist.getItem(trackIndex);
                            if (ci != null) {
                            	updateCacheState(ci.uri);
                            	// When the service is on this same track, its live position is
                            	// authoritative. The saved progress is then not restored, so it
                            	// cannot overwrite the bar.
                            	boolean canMotivate = false;
                            	if (audioService != null) {
	                        		Playlist savedPlaylist = audioService.getPlaylist();
	                        		if (playlist.isSamePlaylist(savedPlaylist) && audioService.currentTrackIndex == trackIndex) {
	                        			canMotivate = true;
	                        		}
                            	}
                            	if (!canMotivate) {
                            		restoreProgress(ci.uri);
                            	}
                            }
                            updateMenuItems();
                        }
                    }
                }
	            @Override
	            public void onServiceDisconnected(ComponentName arg0) {
	            	cacheBound = false;
	                cacheService = null;
	            }
	        };
	/**
	 * Records that a download finished. If the player is on this track, the live position is saved
	 * together with the DOWNLOADED state. Otherwise only the state changes, and the stored
	 * progress is kept.
	 */
	private void onFinished(String fromUri) {
		if (fromUri == null || cacheService == null || playlist == null) return;
		// Persist current position in cache.
		int progress = -1;
		if (isPlayingCurrent()) {
			progress = audioService.getPosition();
		}
		// -1 here means the player is not on this track. Then only the state is written and the
		// stored progress is left alone.
		if (progress != -1) {
			cacheService.setProgressWithState(fromUri, progress, CacheState.DOWNLOADED);
		} else {
			cacheService.setState(fromUri, CacheState.DOWNLOADED);
		}
	}
	/**
	 * Each tick of the timer alternates the current-time label between visible and invisible.
	 * startBlink runs it while paused, and stopBlink stops it and makes the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					int visibility = View.VISIBLE;
					if (blinkOn) {
						visibility = View.VISIBLE;
					} else {
						visibility = View.INVISIBLE;
					}
					currentTimeView.setVisibility(visibility);
			        blinkOn = !blinkOn;
				}
			}
		});
    // Calculates current position and sets the progress indicator.
    private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
	        if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
	            // The bar is moved only when the service is on this playlist and on this track.
	            // Otherwise the timer still reschedules but leaves another episode's bar alone.
	            boolean showCurrentTrack = (playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
	            showCurrentTrack = (showCurrentTrack && audioService.currentTrackIndex == trackIndex);
	            if (showCurrentTrack) {
	                int sp = audioService.getPosition();
	                // A position of 0 or less is shown as 0:00.
	                if (sp > 0) {
	                    seekBar.setProgress(sp);
	                    setCurrentTime(TimeFormatter.formatTime(sp));
	                } else {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                }
	            }
		        if (audioService.isPlaying()) {
		            seekBar.postDelayed(positionUpdater, 1000);
		        }
	        }
		}
	};
    /**
     * Prefers the cache's view of a file and falls back to the given state. Example: a cache state
     * of DOWNLOADED is returned as is, while NONE, or no bound cache service, returns
     * defaultState.
     */
    private CacheState resolveState(String file, CacheState defaultState) {
    	CacheState cacheState = CacheState.NONE;
    	if (cacheService != null) {
        	cacheState = cacheService.getState(file);
        }
    	if (cacheState == CacheState.NONE) {
    		cacheState = defaultState;
    	}
		return cacheState;
	}
	/**
	 * Context menu items use group 0 and order 0, and the id check keeps an item that is already
	 * present from being added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int labelResId) {
	    // Adds the item only if the menu doesn't contain it yet.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, labelResId);
		}
	}
    /**
     * Finds the seek bar lazily. onStop clears the field, so the view is looked up again after a
     * restart.
     */
    private SeekBar getSeekBar() {
		if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
    /**
     * Applies the specified color as tint to the play/pause buttons and the text labels above the seek bar.
     * <p>If the color is <tt>0xffffffff</tt>, the label color from the current theme is used as the tint color.
     */
    private void applyTint(int color) {
    	// onCreate passes -1, which as an int equals 0xffffffff, so the first call takes the theme
    	// path. If the theme attribute resolves to 0, tintColor keeps its previous value.
    	if (color == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveAttr(this,  R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
            	int labelColor = ThemeUtils.getColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            	tintColor = labelColor;
            }
    	} else {
    		tintColor = color;
    	}
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
           	play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
           	pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
        	currentTime.setTextColor(tintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
        	status.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
        	totalTime.setTextColor(tintColor);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
        	track.setTextColor(tintColor);
        }
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
        	date.setTextColor(tintColor);
        }
    }
    /**
     * startService keeps the service running on its own, separate from the binding. When the
     * service is already bound no new connection callback will come, so the seek bar is refreshed
     * here instead.
     */
    private void startAudio(Intent i) {
		startService(i);
		if (!audioBound) {
			audioStarting = true;
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
    	} else {
            updateSeekBar();
    	}
	}
    private void showCacheStatus(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status text, and every other state shows its own label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));  
			}
		}
	}
    /**
     * Starts playback of the shown track. Local and asset items play directly. Remote non-live
     * items play from the cache when downloaded, stream in STREAM mode, and otherwise start a
     * download that plays it when done. Items that fit none of these start nothing here.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist and player type 2 before the PLAY intent arrives, so
            // the receiver accepts its state broadcasts.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setShouldPlay(true);
            }
            AudioItem ci = playlist.getItem(trackIndex);
            if (ci != null) {
            	if (ci.isLocal() || ci.isAsset()) {
                   	Intent i = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            		i.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
            		i.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
            		// Playback resumes from the seek bar's current value, which may be progress
            		// restored from the cache, and that value is saved as the file's progress too.
            		final int currentProgress = getPosition();
            		i.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", currentProgress);
            		if (cacheService != null) {
            			cacheService.setProgress2(ci.uri, currentProgress);
            		}
           			showCacheStatus(CacheState.PLAYING);
            		startAudio(i);
            	} else if (!ci.isLiveStream() && ci.isRemote()) {
            		if (cacheService != null) {
	            		if (cacheService.isDownloaded(ci.uri)) {
	                       	Intent i = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                		i.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
	                		i.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
	                		final int currentProgress = getPosition();
	                		i.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", currentProgress);
	                		cacheService.setProgress2(ci.uri, currentProgress);
	            			CacheState state = CacheState.PLAYING;
	            			if (audioService != null) {
		                    	String fileUrl = audioService.getCurrentItem().uri;
		                    	// The label depends on whether the service is streaming this same
		                    	// file at the moment. In that case STREAMING is shown even though
		                    	// a download exists.
		                    	if (isCurrentFile(fileUrl) && audioService.isStreaming()) {
		                    		state = CacheState.STREAMING;
		                    	} else {
		                    		state = CacheState.PLAYING;
		                    	}
	            			}
	            			showCacheStatus(state);
	                		startAudio(i);
	            		} else if (playMode == PlayMode.STREAM) {
	                        Intent i = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                        i.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
	                        i.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
	                        final int currentProgress = getPosition();
	                        i.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", currentProgress);
	                        cacheService.setProgress2(ci.uri, currentProgress);
	                        CacheState state = CacheState.STREAMING;
	                        if (audioService != null) {
		                        String fileUrl = audioService.getCurrentItem().uri;
		                    	// In stream mode the label says PLAYING only if the service is
		                    	// already playing this file from the cache.
		                    	if (isCurrentFile(fileUrl) && audioService.isPlayingFromCache()) {
		                    		state = CacheState.PLAYING;
		                    	} else {
		                    		state = CacheState.STREAMING;
		                    	}
	                        }
	            			showCacheStatus(state);
	            			startAudio(i);
	            		} else if (canDownload(ci.uri)) { 
	                        String fileUrl = ci.uri;
		            		if (fileUrl != null && fileUrl.length() > 0) {
		                		// A download needs external storage. Without it the user gets a
		                		// toast and nothing is queued.
		                		if (StorageUtils.isExternalStorageAvailable()) {
		                            cacheService.setProgress2(ci.uri, getPosition());
		                    		// Initiate the download.
		                    		int autoplayId = IdGenerator.nextId();
		                    		PendingIntent contentIntent = Podcast_1595356116_dfb1ef24b4.createPlayPendingIntent(this, playlist, trackIndex, ci.title, autoplayId);
		                    		boolean downloading = cacheService.downloadWithOptions(fileUrl, false, true, contentIntent);
		                    		// downloadWithOptions returns false when the download could
		                    		// not be started.
		                    		if (!downloading) {
		            					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		                    		}
		                		} else {
		        					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		                		}
		            		}
	            		} else {
							// Nothing to do - already downloaded, downloading, queued or active.
	            		}
            		} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            		}
            	}
            }
        }
	}
    /**
     * Shows either the play or the pause button and points the shared buttons view at the matching
     * listener. All three views are looked up lazily.
     */
    private void updateControls(boolean playing) {
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	View.OnClickListener onClickListener = playing ? pauseClickListener : playClickListener;
        	buttonsView.setOnClickListener(onClickListener);
        }
    	if (playButton != null) {
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }
    /**
     * False without a cache service, and false while the file is queued, downloading, downloaded
     * or playing. Example: a file in state NONE or ERROR can be downloaded.
     */
    private boolean canDownload(String file) {
		if (cacheService == null) return false;
    	CacheState cacheState = cacheService.getState(file);
    	return !(cacheState == CacheState.QUEUED 
				|| cacheState == CacheState.DOWNLOADING
				|| cacheState == CacheState.DOWNLOADED
				|| cacheState == CacheState.PLAYING);
    }
    /**
     * Switches the screen to the track at index. Nothing changes if there is no playlist or no
     * item at that index. trackIndex is set before any other step, so getCurrentFile and the later
     * refresh calls already see the new episode.
     */
    private void showTrack(final int index) {
        if (playlist == null) return;
        AudioItem ci = playlist.getItem(index);
        if (ci == null) return;
        trackIndex = index;
        String title = ci.title;
        String info = ci.description;
        String date = "";
        if (ci.date != null && ci.date.length() > 0) {
            // A date that parses is shown relative to now with minute resolution and abbreviated
            // units. A date that does not parse is shown as stored.
            Date episodeDate = DateParser.parse(ci.date);
            Date currentDate = new Date();
            if (episodeDate != null) {
            	date = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
            	date = ci.date;
            }
        }
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
        	titleView.setText(title);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown 1-based. Example: trackIndex 0 in a 12-item playlist formats
            // as x_of_y with 1 and 12.
            String xYText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (trackView != null) {
            	trackView.setText(xYText);
                trackView.setVisibility(View.VISIBLE);	
            }
        } else {
        	if (trackView != null) {
        		trackView.setVisibility(View.GONE);
        	}
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
        	if (dateView != null) {
        		dateView.setText(date);
        		dateView.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (dateView != null) {
        		dateView.setVisibility(View.GONE);
        	}
        }
        TextView infoView = (TextView)findViewById(R.id.description_text);
        if (infoView != null) {
        	if (info == null) {
        		infoView.setText(getString(R.string.no_description));
        	} else {
        		infoView.setText(info);
        	}
        }
        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeadingView != null) {
            	artistHeadingView.setVisibility(View.VISIBLE);	
            }
            if (artistLineView != null) {
            	artistLineView.setVisibility(View.VISIBLE);	
            }
            if (artistView != null) {
            	artistView.setText(artist);
            	artistView.setVisibility(View.VISIBLE);	
            }
        } else {
        	if (artistHeadingView != null) {
            	artistHeadingView.setVisibility(View.GONE);
        	}
            if (artistLineView != null) {
            	artistLineView.setVisibility(View.GONE);
            }
        	if (artistView != null) {
            	artistView.setVisibility(View.GONE);
        	}
        }
        // The cache status is shown first. The download bar stays visible only for a file still
        // downloading, and then any saved progress is put back on the bar.
        updateCacheState(ci.uri);
        CacheState cacheState = getCacheState(ci.uri);
        if (cacheState != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(ci.uri);
        // The seek bar max is the duration times 1000. Example: a duration of 1800 gives a max of
        // 1,800,000. With no positive duration, the max and total time from the previous track are
        // kept.
        if (ci.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(ci.duration));
        	if (getSeekBar() != null) {
                seekBar.setMax(ci.duration * 1000);
        	}
        }
        updateGotoItem();
        updateMenuItems();
        // Aligns the buttons, seek bar and status with whatever the bound service is doing right
        // now.
        refreshState();
        getActivityTitleForAnalytics();
    	String label = AppUtils.getActivityName(this, pageId);
        String eventLabel = "Podcast" + " (" + label + ")";
	}
    /**
     * True when the service holds this screen's playlist, on any track.
     */
    private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean isDownloading(String file) {
	    if (cacheService == null) return false;
	    return cacheService.getState(file) == CacheState.DOWNLOADING;
	}
	/**
	 * Uses the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack() {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
	private boolean isQueuedOrDownloading(String file) {
	    if (cacheService == null) return false;
	    CacheState cacheState = cacheService.getState(file);
	    return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}
	/**
	 * Stricter than isPlayingPlaylist: the service must also be on trackIndex. Every service call
	 * that could affect another track is guarded by this check.
	 */
	private boolean isPlayingCurrent() {
	    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	private boolean isCurrentFile(String filePath) {
        return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile());
    }
	   /**
	    * NONE when the cache service is not bound.
	    */
	   private CacheState getCacheState(String file) {
	        if (cacheService != null) {
	            return cacheService.getState(file);
	        }
	        return CacheState.NONE;
	    }
    /**
     * Pausing only acts when the service is on this very track. The cache state is set to PAUSED
     * before the PAUSE command goes out.
     */
    private void pausePlayback() {
    	if (audioService == null || playlist == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
        	return;
        }
		if (cacheService != null) {
			final String fileUrl = getCurrentFile();
			cacheService.setState(fileUrl, CacheState.PAUSED);
		}
		Intent i = new Intent("com.ixlerel.dev21822.app842656.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(i);
    }
    /**
     * Takes the position from the seek bar, not the service, and returns 0 when no seek bar
     * exists.
     */
    private int getPosition() {
		if (getSeekBar() != null) {
	        return seekBar.getProgress();
		}
		return 0;
	}
    private void showStatus(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);  
		}
	}
    /**
     * Returns "" when no playlist or item exists. Broadcast handlers check that a URI is non-empty
     * before comparing, so "" never matches.
     */
    private String getCurrentFile() {
    	String file = "";
        if (playlist != null) {
        	AudioItem ci = playlist.getItem(trackIndex);
            if (ci != null) {
            	file = ci.uri;
            }
        }
        return file;
    }
    /**
     * Does nothing while the cache service is unbound, which leaves the previous status text in
     * place.
     */
    private void updateCacheState(String file) {
        if (cacheService != null) {
        	CacheState cacheState = getCacheState(file);
            showCacheStatus(cacheState);
        }
    }
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    private void restoreProgress(String file) {
        if (cacheService != null) {
            int lastProgress = cacheService.getProgress(file);
            // Only positive saved progress is applied. 0 leaves the bar as it is.
            if (lastProgress > 0) {
            	if (getSeekBar() != null) {
                    seekBar.setProgress(lastProgress);
                    setCurrentTime(TimeFormatter.formatTime(lastProgress));		
            	}
            }
        }
    }
    /**
     * The item is visible while the service plays this playlist on another track. The menu is
     * invalidated only when the visibility actually changes.
     */
    private void updateGotoItem() {
    	if (goToTrackItem == null) return;
        boolean wasVisible = goToTrackItem.isVisible();
        boolean isVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
        if (wasVisible != isVisible) {
            goToTrackItem.setVisible(isVisible);
            supportInvalidateOptionsMenu();
        }
    }
    private void setTotalTime(String timeStr) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(timeStr);
    	}
    }
    /**
     * Keeps the download, cancel and delete items in step with the cache. Download and cancel need
     * a remote episode that is not downloaded, and delete needs a downloaded one. Without a cache
     * service or playlist all three are hidden. The menu is invalidated once at the end, and only
     * if something changed.
     */
    private void updateMenuItems() {
        boolean invalidateMenu = false;
        if (cacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enableDownload = item != null && item.isRemote() && !cacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                // A download is offered only when canDownload also allows it, so it is hidden
                // while the file is queued or downloading.
                boolean isVisible = enableDownload && canDownload(currentFile);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = enableDownload && isDownloading(currentFile);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Show the delete option if the current track has been downloaded already.
                boolean isVisible = item != null && item.isRemote() && cacheService.isDownloaded(currentFile);
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
        } else {
        	if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
        	}
        	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
        	}
        	if (deleteItem != null && deleteItem.isVisible()) {
        		deleteItem.setVisible(false);
        		invalidateMenu = true;
        	}
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }
    private void setCurrentTime(final String formatted) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
            currentTimeView.setText(formatted);
    	}
	}
    /**
     * Applies the same state-to-display rules as the STATE_CHANGED branch, but reads the state
     * from the bound service. It does nothing while unbound.
     */
    private void refreshState() {
    	if (audioService == null) return;
        updateControls(audioService.isPlaying());
        PlaybackState playbackState = audioService.getState();
        if (playbackState == PlaybackState.Playing) {
           	updateSeekBar();
           	stopBlink();
       		String currentFile = getCurrentFile();
       		CacheState state = resolveState(currentFile, CacheState.PLAYING);
    		showCacheStatus(state);
        } else if (playbackState == PlaybackState.Paused) {
           	startBlink();
       		showCacheStatus(CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
        	resetSeekBar();
           	stopBlink();
       		String currentFile = getCurrentFile();
       		CacheState state = resolveState(currentFile, CacheState.STOPPED);
    		showCacheStatus(state);
        } else if (playbackState == PlaybackState.Preparing) {
        	stopBlink();
        	if (playlist == null) return;
            AudioItem item = playlist.getItem(trackIndex);
        	if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
        		showStatus(getString(R.string.buffering));
        	}
        	return;
        }
    }
    /**
     * Sets the bar to 0 and the label to 0:00. The label is reset even when no seek bar exists.
     */
    private void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
        setCurrentTime("0:00");
    }
    /**
     * The seek bar is always looked up again. When the service is prepared and on this track, the
     * bar shows its live duration and position and the updater is started. Otherwise the bar shows
     * the saved progress from the cache, or 0.
     */
    private void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar == null) return;
    	if (audioService == null) return;
    	// Initialize position.
        boolean showCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (audioService.isPrepared() && showCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int sp = audioService.getPosition();
            if (sp > 0) {
            	seekBar.setProgress(sp);
                setCurrentTime(TimeFormatter.formatTime(sp));
            } else {
            	seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // Initialize total time.
            int d = audioService.getDuration();
            setTotalTime(d > 0 ? TimeFormatter.formatTime(d) : "0:00");
            // Finally start the position updater.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000);
            }
        } else {
            // Just initialize position from the cache if available.
        	AudioItem currentItem = null;
        	if (playlist != null) {
        		currentItem = playlist.getItem(trackIndex);
        	}
            if (cacheService != null && currentItem != null) {
                int lastProgress = cacheService.getProgress(currentItem.uri);
                if (lastProgress > 0) {
                	seekBar.setProgress(lastProgress);
                	setCurrentTime(TimeFormatter.formatTime(lastProgress));
                } else {
                	seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }
            } else {
            	seekBar.setProgress(0);
            }
        }
        // Replaces any earlier listener on each call. A user drag seeks the service only when it
        // is on this track, and the value is always saved as progress so the next playTrack starts
        // from it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean showCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (showCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                    	setCurrentTime(TimeFormatter.formatTime(progress));
                        // Save seek position in cache.
                        if (cacheService != null) {
                        	final String fileUrl = getCurrentFile();
                        	cacheService.setProgress2(fileUrl, progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        // Show the play or the pause button.
        boolean showPlayButtons = audioService.isPlaying() && showCurrentTrack;
        updateControls(showPlayButtons);
    }
    private void startBlink() {
    	if (blinkTimer != null) {
    		blinkTimer.start(); 
    	}
    }
    private void stopBlink() {
        // Stopping needs the current-time view, so that the label can be made visible again after
        // the timer ends.
        if (blinkTimer != null && currentTimeView != null) {
        	blinkTimer.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //overrides
	@Override
	protected String getActivityTitleForAnalytics() {
		 return getString(R.string.Podcast_1595356116_dfb1ef24b4_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() {
    	return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
        return;
    }
    
    /**
     * Handles the long-press menu built in onCreateContextMenu, with ids 11 to 19. Cases that end
     * in break fall through to the analytics call and return true, and the rest return true
     * directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 11: {
            // Download and play 
        	if (playlist == null) return true;
        	final AudioItem currentItem = playlist.getItem(trackIndex);
        	if (currentItem == null) return true;
            int autoplayId = IdGenerator.nextId();
            PendingIntent contentIntent = Podcast_1595356116_dfb1ef24b4.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, autoplayId);
            // While the cache service is bound it is called directly. Otherwise a DOWNLOAD intent
            // carries the URI, an autoplay flag and the play pending intent, so the service can
            // still start.
            if (cacheService != null) {
            	String fileUrl = getCurrentFile();
            	cacheService.downloadWithOptions(fileUrl, false, true, contentIntent);
            } else { 
                Intent i = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                i.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
                i.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", contentIntent);
                startService(i);
            }
            break;
        }
        case 12:
            // Download  
        	if (cacheService != null) {
               	String fileUrl = getCurrentFile();
            	cacheService.download(fileUrl, false);
            } else { 
                Intent i = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                i.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                startService(i);
            }
            return true;
        case 13:
            // Cancel download 
            if (cacheService != null) {
            	String fileUrl = getCurrentFile();
                cacheService.cancelDownload(fileUrl);
            }
            return true;
        case 14: // Start stream
        	playTrack(PlayMode.STREAM);
            break;
        case 15: // Start 
        	playTrack(playMode);
            break;
        case 16: // Pause 
        	// Pause is applied only when the service is on this track.
        	if (isPlayingCurrent()) {
            	pausePlayback();	
        	}
            return true;
        case 17: // Stop 
            if (isPlayingPlaylist()) {
                Intent i = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(i);
            }
            return true;
        case 18: // Rewind 
            if (isPlayingPlaylist()) {
                // Rewind moves the service to 0 and stores 0 for the service's current item. The
                // bar here is reset only when that item is the one shown.
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                	AudioItem currentItem = playlist.getCurrentItem();
                	if (currentItem != null) {
                        cacheService.setProgress2(currentItem.uri, 0);		
                	}
                }
                if (getSeekBar() != null) {
                	if (isPlayingCurrent()) {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
                	}
                }
            }
            return true;
        case 19: // Delete
        	if (cacheService != null) {
        		String fileUrl = getCurrentFile();
               	cacheService.deleteCache(fileUrl);
            } else {
                Intent i = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                startService(i);
            }
        	return true;
        default:
            return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
	}

 	/**
 	 * Inflates the episode controls into the stub, wires up the play and pause buttons, and
 	 * registers them and the buttons area for long-press menus. Then it resolves the analytics id,
 	 * restores the track, loads the ad banner and applies the initial tint.
 	 */
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);

 		localBroadcastManager = LocalBroadcastManager.getInstance(this);

 		setToolbarTitle(R.string.Podcast_1595356116_dfb1ef24b4_activity_title);

 	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
 	    if (stub != null) {
 	        stub.setLayoutResource(R.layout.episode_controls);
 	        // An inflated id of -1, which is View.NO_ID, lets the inflated view keep the id from
 	        // its own layout.
 	        stub.setInflatedId(-1);
 	        View stubInflated = stub.inflate();
 	        if (stubInflated == null) {
 	            stub.setVisibility(View.GONE);
 	        }
 	    }

 	    if (playButton == null) {
 	        playButton = (ImageButton) findViewById(R.id.play);
 	    }
 		if (playButton != null) {
 			playButton.setOnClickListener(playClickListener);
 			registerForContextMenu(playButton);
 		}
 	    if (pauseButton == null) {
 	        pauseButton = (ImageButton) findViewById(R.id.pause);
 	    }
 		if (pauseButton != null) {
 			pauseButton.setOnClickListener(pauseClickListener);
 			registerForContextMenu(pauseButton);
 		}
 	    if (buttonsView == null) {
 	        buttonsView = findViewById(R.id.buttons);
 	    }
 		if (buttonsView != null) {
 			registerForContextMenu(buttonsView);
 		}

 	    if (pageId == -1) {
 	    	String activityClassName = "com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4";
			pageId = AppUtils.getAnalyticsId(this, activityClassName);
 	    }

 		if (savedInstanceState != null) {
 			// The "Track" value is the one written by onSaveInstanceState.
 			trackIndex = savedInstanceState.getInt("Track");
 			if (playlist != null && trackIndex != -1) {
 				showTrack(trackIndex);
 			}
 		}

 		if (playlist != null && trackIndex == -1) {
		    Intent startIntent = getIntent();
		    if (startIntent != null) {
			    // TRACK_INDEX in the start intent selects the episode, and -1 is passed on when it
			    // is missing.
			    int i = startIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1595356116_dfb1ef24b4_PlaylistManager.getCurrentPlaylist();
			    showTrack(i);
		    }
 		}

 		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
 		AdLoader.loadBanner(this, adLayout);

 		// Hardware volume keys adjust the music stream while this screen is in front.
 		setVolumeControlStream(AudioManager.STREAM_MUSIC);

 	    applyTint(-1);
	} 

	/**
	 * Builds the long-press menu only while the cache service and playlist are available. Episodes
	 * that can play right away (not remote, or already downloaded) get play, pause and stop.
	 * Remote episodes that are not downloaded get download, cancel, stream, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
        	AudioItem ci = playlist.getItem(trackIndex);
            if (ci == null || !ci.isRemote() || cacheService.isDownloaded(getCurrentFile())) {
            	if (audioService == null) {
        			// isPlayingCurrent is false when audioService is null, so in this branch the
        			// play item is always added.
        			if (!(isPlayingCurrent() && audioService.isPlaying())) { // start playing
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
            	} else {
                	if (!(isPlayingCurrent() && audioService.isPlaying())) { // start playing
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
        	        if (isPlayingCurrent() && audioService.isPlaying()) { // pause playback
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        	        }
        	        if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) { // stop playback
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        	        }
            	}
            } else {
            	// Download entries also require the static switch and a file that is not already
            	// queued, downloading, downloaded or playing.
            	if (downloadEnabled) {
	            	if (canDownload(getCurrentFile())) {
	                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play); 
	                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
	            	}
            	}
            	if (isQueuedOrDownloading(getCurrentFile())) { // cancel download
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            	}
            	// Handle the start command option.
            	boolean startStream = false;
            	String file = getCurrentFile();
            	if (cacheService != null) {
	    			CacheState cacheState = cacheService.getState(file);
	    	    	// A stream is offered only when the file is not already streaming,
	    	    	// downloading, downloaded, playing or paused.
	    	    	boolean isDownloading = cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED;
	                startStream = !isDownloading;
            	}
                if (startStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream); 
                }

                // Handle the pause command option.
    	        if (isPlayingCurrent() && audioService.isPlaying()) { // pause playback
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    	        }
    	        if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) { // stop playback
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    	        }
            }
            // Rewind is offered only when the bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
            	addMenuItem(menu, 18, R.string.audio_context_menu_rewind); 
            }
            if (cacheService.isDownloaded(getCurrentFile())) { // delete
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
	}

	/**
	 * Keeps references to the menu items so that updateMenuItems and updateGotoItem can change
	 * their visibility later. When sharing is on, the share item is always shown as an action with
	 * its own icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

	    if (shareEnabled) {
    	    MenuItem menuItem = menu.findItem(R.id.share);
    		if (menuItem != null) {
    	        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			menuItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
	    } else {
    		menu.removeItem(R.id.share);
	    }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
 		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * Reuses the running screen for a new request. It takes the newest playlist from the manager
     * if there is one, and shows the requested track only when TRACK_INDEX is given.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent == null) return;
        setIntent(intent);
        Playlist newPlaylist = Podcast_1595356116_dfb1ef24b4_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            this.playlist = newPlaylist;
        }
        int i = intent.getIntExtra("TRACK_INDEX", -1);
        if (i != -1) {
            showTrack(i);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // Jumps to the playlist's current track. A toast reports a missing playlist, or a playlist
        // with no current track.
        case R.id.goto_current_track:
        	int trackIndex = -1;
        	int infoResource = R.string.no_current_track;
        	if (playlist == null) {
            	infoResource = R.string.error_no_playlist;
        	} else {
        		trackIndex = playlist.getCurrentIndex();
        		if (trackIndex != -1) {
                    showTrack(trackIndex);
                    return true;
        		}
        	}
        	Toast.makeText(this, infoResource, Toast.LENGTH_LONG).show();
            return true;
        // Builds "title (artist, album, date) uri", where each part in the brackets is optional.
        // Example: title "Ep 5", artist "Host", no album and a parseable date give "Ep 5 (Host,
        // <date>) <uri>". Without an item, the activity title is shared instead. Either way the
        // text is wrapped in listening_to.
        case R.id.share:
	        Intent i = new Intent(android.content.Intent.ACTION_SEND);
	        i.setType("text/plain");
	        String message = "";
        	String shareText = getTitle().toString();
        	if (playlist != null) {
        		AudioItem ci = playlist.getItem(this.trackIndex);
        		if (ci != null) {
        			String title = ci.title;
        			String authorString = ci.artist;
        			String sourceString = ci.album;
        			String timeString = ci.date;
        			boolean hasAuthor = authorString != null && authorString.length() > 0;
        			boolean hasSource = sourceString != null && sourceString.length() > 0;
        			boolean hasTime = timeString != null && timeString.length() > 0;
        			if (hasAuthor || hasSource || hasTime) {
        				title += " (";
        				if (hasAuthor) {
        					title += authorString;
        					if (hasSource) {
            					title += ", " + sourceString;
        					}
        					// A date that cannot be parsed is left out, while the other parts
        					// stay.
        					if (hasTime) {
        						Date episodeDate = DateParser.parse(timeString);
        						if (episodeDate != null) {
	        						title += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(),
			        						DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        						}
        					}
        				} else if (hasSource) {
        					title += sourceString;
        					if (hasTime) {
        						Date episodeDate = DateParser.parse(timeString);
        						if (episodeDate != null) {
	        						title += ", " +DateUtils.formatDateTime(this, episodeDate.getTime(),
			        						DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        						}
        					}
        				} else if (hasTime) {
    						Date episodeDate = DateParser.parse(timeString);
    						if (episodeDate != null) {
	        					title += DateUtils.formatDateTime(this, episodeDate.getTime(), 
		        						DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    						}
    					}
        				title += ")";
        			}
        			message = title + " ";
        			message += ci.uri;
        		}
        		if (message.length() > 0) {
        			shareText = message;
        		}
        	}
	        shareText = getString(R.string.listening_to, shareText);
	        i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
	        startActivity(i);
            return true;
        case R.id.download:
            // Download 
            if (cacheService != null) {
            	String fileUrl = getCurrentFile();
            	cacheService.download(fileUrl, false);
            } else {
                Intent it = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                it.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                it.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                startService(it);
            }
            return true;
        case R.id.cancel_download:
            // Cancel download 
            if (cacheService != null) {
            	String fileUrl = getCurrentFile();
                cacheService.cancelDownload(fileUrl);
            }
            return true;
        case R.id.rewind:
            // Rewind 
            if (isPlayingPlaylist()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                	AudioItem currentItem = playlist.getCurrentItem();
                	if (currentItem != null) {
                        cacheService.setProgress2(currentItem.uri, 0);		
                	}
                }
                if (getSeekBar() != null) {
                	if (isPlayingCurrent()) {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
                	}
                }
            }
            return true;
        case R.id.delete:
            // Delete.
        	if (cacheService != null) {
               	String fileUrl = getCurrentFile();
            	cacheService.deleteCache(fileUrl);
            } else {
                Intent it = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                it.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                startService(it);
            }
            return true;
        case R.id.stop:
        	// Stop.
            if (isPlayingPlaylist()) {
                Intent i2 = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(i2);
            }
        	return true;
	    case R.id.preferences:
	    	final Intent it2 = new Intent(this, PodcastPreferences.class);
	    	startActivity(it2);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    /**
     * Recomputes every dynamic item each time the menu is shown. Go-to-track is visible when the
     * service holds this playlist and its current index is set and differs from trackIndex. The
     * download items follow the same rules as updateMenuItems, but here cancel also covers queued
     * files.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (goToTrackItem != null) {
        	if (playlist != null && audioService != null) {
    	        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    	        int currentIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
        	} else {
                goToTrackItem.setVisible(false);
        	}
        }

        boolean enableDownload = false;
        if (downloadEnabled && cacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            enableDownload = item != null && item.isRemote() && !cacheService.isDownloaded(currentFile);
            
            if (downloadItem != null) {
                downloadItem.setVisible(enableDownload && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enableDownload && isQueuedOrDownloading(currentFile));
            }
            // Show the delete option if the current track has been downloaded already.
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(currentFile));
            }
        } else {
	    	if (downloadItem != null) {
	        	downloadItem.setVisible(false);
        	}
	    	if (cancelDownloadItem != null) {
        		cancelDownloadItem.setVisible(false);
        	}
	        if (deleteItem != null) {
	        	deleteItem.setVisible(false);
	        }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Read back in onCreate as the restored track index.
	    savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * The order matters: the playlist and track are resolved first so the connection callbacks
	 * have something to sync, then the play mode is read, the services are bound and the receivers
	 * registered. The final updateSeekBar returns early until the audio service connects, and the
	 * connection callback calls it again.
	 */
	@Override
	public void onStart() {
		super.onStart();

	    if (playlist == null) {
	    	playlist = Podcast_1595356116_dfb1ef24b4_PlaylistManager.getCurrentPlaylist();
	    }
	    if (playlist != null) {
            if (trackIndex != -1) {
            	showTrack(trackIndex);
            } else {
            	Intent startIntent = getIntent();
                if (startIntent != null) {
                	final int i = startIntent.getIntExtra("TRACK_INDEX", -1);
	                if (i != -1) {
	                	showTrack(i);
	                }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

	    if (!audioBound && !audioStarting) {
	    	audioStarting = true;
		    // The audio service is only bound here with a START intent. It is started explicitly
		    // later by startAudio when playback begins.
		    Intent audioIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, getApplicationContext(), AudioService.class);
	        audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
		    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

	    if (!cacheBound && !cacheStarting) {
	    	cacheStarting = true;
	        // The cache service is started as well as bound, so it keeps running on its own.
	        // BIND_IMPORTANT raises its priority while bound.
	        Intent i = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(i);
	        bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    } else if (cacheBound && cacheService != null) {
            // On a restart with the cache already bound, the connection callback will not run
            // again, so the cache files are selected here instead.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1595356116_dfb1ef24b4_cache.dat");
	    }

	    // Create receivers.
        if (audioServiceReceiver == null) {
    	    IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
    	    audioFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	    audioFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
    	    audioFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
    	    audioFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
    	    audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
	    if (fileDownloaderReceiver == null) {
    	    IntentFilter downloadFilter = new IntentFilter("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADED");
    	    downloadFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS");
    	    downloadFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED");
    	    downloadFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR");
    	    downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }
	    if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before the service reference is cleared below.
		AudioCacheService.saveCacheIfChanged(this, cacheService);

	    // The *Starting flags count too, so a bind that has not connected yet is still released.
	    if (audioBound || audioStarting) {
	    	unbindService(audioConnection);
	    	audioBound = false;
	    	audioStarting = false;
			audioService = null;
	    }
	    if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
    	    cacheService = null;
        }

	    if (audioServiceReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    if (fileDownloaderReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
	    	fileDownloaderReceiver = null;
	    }
	    if (cacheReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(cacheReceiver);
	    	cacheReceiver = null;
	    }
        // Cached views are cleared so the next start looks them up again.
        statusText = null;
        seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int labelColor) {
		// -1 means no toolbar colour was given. The backgrounds stay unchanged, but the label
		// colour is still applied as the tint.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
	    	LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	    	if (musicControls != null) {
	    		musicControls.setBackgroundColor(this.toolbarColor);
	    	}
	    	LinearLayout episodeHeading = (LinearLayout) findViewById(R.id.episode_header);
	    	if (episodeHeading != null) {
	    		episodeHeading.setBackgroundColor(this.toolbarColor);
	    	}
		}
		applyTint(labelColor);
	}
	
	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
	}
}
