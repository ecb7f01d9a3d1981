/*
 * Shows one podcast episode from a playlist with play and pause buttons, a seek bar, time and
 * status text, and options and context menus for streaming, downloading, cancelling, deleting,
 * rewinding and sharing. onStart binds AudioService for playback and AudioCacheService for
 * downloads, saved positions and per-URI cache states, and registers three local broadcast
 * receivers; onStop undoes all of it. Broadcasts from the services drive the UI. Each receiver
 * first matches the broadcast to the shown track, by its URI from getCurrentUri or by playlist and
 * track index. The shared state is playlist, trackIndex and the two service references, and any of
 * these may be null at any moment, so nearly every method checks them first.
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

import java.util.Date;

public class Podcast_1595355874_42f4eba0df_Episode extends AndromoActivity {

  /**
   * -1 means not looked up yet; onCreate fills it once from AppUtils.getAnalyticsId, and showTrack
   * passes it to AppUtils.getActivityName.
   */
  int activityCode = -1;

  /**
   * Static and never reassigned here. It gates the Download entries in both the options menu and
   * the context menu.
   */
  private static boolean canDownload = true;

  /**
   * One helper shared by all instances; isParentReachable asks it with the key "material".
   */
  private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();

  // context menu item ids
  private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
  /**
   * These ids and 11 above are matched in onContextItemSelected. They must stay distinct, because
   * addMenuItem skips any id that is already in the menu.
   */
  private static final int CONTEXT_DOWNLOAD = 12;
  private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_STREAM = 14;
  private static final int CONTEXT_PLAY = 15;
  private static final int CONTEXT_PAUSE = 16;
  private static final int CONTEXT_STOP = 17;
  private static final int CONTEXT_REWIND = 18;
  private static final int CONTEXT_DELETE = 19;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1595355874_42f4eba0df_activity_title);
	}

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return materialChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Handles AudioService broadcasts: playback state, position ticks, track changes and errors.
	 * Registered only between onStart and onStop, so it only touches views of a started activity.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");

				// check player type
				int playerType = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev21822.app842656.extra.CURRENT_ITEM");

				// State is applied only when the service reports player type 2, this activity has
				// a playlist, and the service's current item is the playlist's current item at the
				// shown index. In every other case the controls fall back to the idle look: bar at
				// zero, play button showing, time blinking.
				if(playerType != 2 ||
						playlist == null ||
						currentItem == null ||
						playlist.getCurrentIndex() != trackIndex ||
						!currentItem.isSameAs(playlist.getCurrentItem())) {
					// playlist shown in this activity isn't playing
					resetSeekBar();
					updatePlayButtons(false);
					startBlink();
					return;
				}

				// Enum.valueOf throws if the STATE extra is null or is not a PlaybackState
				// constant name, so the service must always send it on this action.
				updatePlayButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				if(playbackState == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					startBlink();
					// resolveCacheState keeps a known cache state such as DOWNLOADED or STREAMING
					// and shows PLAYING only when the cache reports NONE.
					showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
				}
				else if(playbackState == AudioService.PlaybackState.Paused) {
					stopBlink();
					showCacheState(CacheItem.CacheState.PAUSED);
				}
				else if(playbackState == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					startBlink();
					showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
				}
				else if(playbackState == AudioService.PlaybackState.Preparing) {
					// The early return below skips the goto-menu refresh. The buffering text shows
					// only for a remote item that is not yet in the cache; local or downloaded
					// items just blink.
					startBlink();

					if(playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null && item.isRemote() &&
								(audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
							// show buffering progress
							setStatusMessage(getString(R.string.buffering));
						}
					}
					return;
				}

				// Only in the Playing state can the service's current index have moved, so only
				// then is the goto item recomputed.
				if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					updateGotoMenu(); // might have changed
			}
			else if("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action)) {
				// Ticks for other files are ignored. For the shown file the position is in
				// milliseconds, the same unit as the seek bar max, so it goes in unchanged. It is
				// also stored in the cache so a later play resumes there.
				int msec = 0;
				final String currentUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");

				if(isCurrentFile(currentUri)) {
					msec = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.formatTime(msec));
					}
					if(audioCacheService != null)
						audioCacheService.setProgress2(currentUri, msec);	// store position to keep track
				}
			}
			else if("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			}
			else if("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field; the qualified this compares it with the field. The
				// view follows the service only while it plays this playlist, and showTrack leaves
				// the view unchanged when getItem returns null, as for the default -1.
				int trackIndex = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", -1);

				if(trackIndex != Podcast_1595355874_42f4eba0df_Episode.this.trackIndex && isPlaylistActive())
					showTrack(trackIndex);
			}
			else if("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
				// The error state is shown only while the audio service is bound.
				if(audioService != null)
					showCacheState(CacheItem.CacheState.ERROR);
			}
		}
	}

	/**
	 * Handles FileDownloader progress, cancel and error broadcasts. Each one is applied only when
	 * its FROM_URI equals the shown track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				// getCurrentUri gives "" when no track is shown, and the length check stops that
				// from matching an empty FROM_URI.
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.TOTAL_BYTES", 0);

					// With a known total, the status shows "x of y" and the progress bar is set.
					// With an unknown total (0), only the bytes so far are shown and the bar is
					// left as it was.
					if(total > 0) {
						setStatusMessage(TimeFormatter.formatBytes(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both values go through the same TimeFormatter.formatSize conversion, so
						// the bar's max and progress share one scale and fit in an int.
						int kbDownloaded = TimeFormatter.formatSize(progress);
						int kbTotal = TimeFormatter.formatSize(total);
						setDownloadProgress(kbDownloaded, kbTotal);
					}
					else {
						setStatusMessage(TimeFormatter.formatBytes(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
					// A non-empty service message is shown inside the error_message format;
					// otherwise the generic ERROR label is shown.
					if(errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheState(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. Every branch returns, so at most one action is handled
	 * per broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");

				// Only the two cache files this activity selects and preloads in cacheConnection
				// and onStart can change what the menu should show.
				if(fileName != null &&
						(fileName.equals("audio_cache.dat") ||
								fileName.equals("Podcast_1595355874_42f4eba0df_cache.dat")))
					updateMenuItems();
				return;
			}
			else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
				return;
			}
			else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					// For DOWNLOADED and ALREADY_IN_CACHE alike: drop the bar, show Delete, show
					// DOWNLOADED, and store that state with the live position if this track is
					// playing.
					hideDownloadProgress();
					updateMenuItems();
					showCacheState(CacheItem.CacheState.DOWNLOADED);
					updateCacheProgress(fileUri, CacheItem.CacheState.DOWNLOADED);
				}
				return;
			}
			else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if(handler != null) {
						// After 4500 ms the deleted message is replaced by the live state, in this
						// order: playing, then paused, then the cache state. The runnable may run
						// after onStop, when both services are null; then it only updates the
						// menu.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// replace the deleted message with the current state
								if(audioService != null) {
									if(audioService.isPlaying())
										showCacheState(CacheItem.CacheState.PLAYING);
									else if(audioService.isPaused())
										showCacheState(CacheItem.CacheState.PAUSED);
									else if(audioCacheService != null)
										showCacheState(audioCacheService.getState(getCurrentUri()));
								}
								else if(audioCacheService != null) {
									showCacheState(audioCacheService.getState(getCurrentUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1595355874_42f4eba0df_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
				return;
			}
			else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheState(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
				return;
			}
			else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
				if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String stateValue = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATUS");
					if(stateValue != null) {
						// valueOf throws on a STATUS string that is not a CacheState name; a null
						// STATUS is skipped above.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateValue);
						showCacheState(state);
						updateMenuItems();
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Uses playMode, which onStart reloads from PodcastPreferences, so a changed preference
	 * applies on the next start.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * One instance each; updatePlayButtons swaps the buttons container's listener between this one
	 * and the pause one.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// pausePlayback does nothing unless the shown track is the service's current track.
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Set in audioConnection and cleared in onStop or on disconnect. Any method may run while it
	 * is null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * audioBinding is set once a bind is requested. It is cleared in onStop, whether or not the
	 * bind has completed.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	/**
	 * True from cacheConnection's callback until onStop or disconnect, even when the service
	 * reference turns out null.
	 */
	private boolean cacheBound;
	/**
	 * Set when start and bind are requested, so onStart does not repeat them. Cleared in onStop
	 * together with the unbind.
	 */
	private boolean cacheStarted;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Flipped on each blink tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	/**
	 * Comes from Podcast_1595355874_42f4eba0df_PlaylistManager or from the service. It is swapped
	 * for the service's instance when isSamePlaylist matches, so indices and states are shared.
	 */
	private Playlist playlist;
	/**
	 * These four are captured in onCreateOptionsMenu and stay null until the menu exists; every
	 * updater checks them.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * -1 means no track is shown. Only showTrack sets it, and only after getItem returns an item.
	 * It is saved under "Track" for re-creation.
	 */
	private int trackIndex = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;

	/**
	 * Cached lazily. onStop nulls it and statusView so the views are looked up again after a
	 * restart. Its max and progress are in milliseconds.
	 */
	private SeekBar seekBar;
	private ProgressBar downloadProgress;

	// toggles the current time view while not playing
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// The ticks do nothing until setCurrentTime has cached timeCurrentView.
		@Override
		public void run() {
			if(timeCurrentView == null)
				return;
			
			if(blinkVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			blinkVisible = !blinkVisible;
		}
	});
	
	/**
	 * True pins Share to the action bar with its own icon; false removes the item.
	 */
	private boolean showShareItem = true;

	/**
	 * Only a default; onStart replaces it from PodcastPreferences before any click can use it.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created on the main thread, so delayed UI work posted here, such as the post-delete status
	 * refresh, runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The default icon and text colour, until applyToolbarTint resolves a theme colour or receives
	 * a swatch tint.
	 */
	private int iconColor = 0xdfffffff;

	/**
	 * Binds the playback service and reconciles the service's playlist with this activity's
	 * playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// If the reference from serviceReference.get() is gone, the method returns without
			// setting audioBound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if(audioService == null)
				return;

			audioBound = true;

			updateSeekBar();

			/*
       * try to get show that was played previously
			 */
      if(playlist != null) {
        // If the service already holds this same playlist, its instance is adopted. If it holds a
        // different one and is idle, meaning not Preparing, Playing or Paused, it is given ours.
        // If it is busy, it is left alone. If it holds nothing, it is given ours.
        Playlist playingPlaylist = audioService.getPlaylist();
        if(playingPlaylist != null && playingPlaylist.size() != 0) {
          if(playlist.isSamePlaylist(playingPlaylist)) {
            playlist = playingPlaylist;
          }
          else {
            if(playingPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                playingPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                playingPlaylist.playbackState != AudioService.PlaybackState.Paused) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // The goto item depends on the service's playlist, so the menu is rebuilt.
        supportInvalidateOptionsMenu();

        // When the service is paused on this exact item, blinking stops so the paused position
        // stays visible.
        if(audioService != null && playlist.getCurrentIndex() == trackIndex) {
          // check playback state, and sync play buttons again
          if(audioService.currentState == AudioService.PlaybackState.Paused) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
              stopBlink();
            }
          }
        }
      }
      else {
        // Without a playlist of its own, the activity adopts the service's playlist only when it
        // was started for player type 2 and its className equals this class or classNameFragment
        // is part of this class name. It then shows the track being played.
        Playlist playingPlaylist = audioService.getPlaylist();
        if(playingPlaylist != null && playingPlaylist.size() > 0 &&
            audioService.getPlayerType() == 2) {
          String myClassName = Podcast_1595355874_42f4eba0df_Episode.this.getClass().getName();
          String classNameFragment = playingPlaylist.classNameFragment;
          String playlistClassName = playingPlaylist.className;
          if(myClassName.equals(playlistClassName) || myClassName.contains(classNameFragment)) {
            playlist = playingPlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    public void onServiceDisconnected(ComponentName arg0) {
      audioBound = false;
      audioService = null;
    }
  };

  /**
   * Binds the cache service, selects its files and refreshes the cache-dependent parts of the
   * view.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      // Set before the null check, so onStop still unbinds even when the reference is gone.
      cacheBound = true;

      if(audioCacheService == null)
        return;

      // The current file is set before the podcast cache is preloaded. The LOADED broadcast for
      // either file refreshes the menu.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadCache("Podcast_1595355874_42f4eba0df_cache.dat");

      if(playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if(item != null) {
          updateCacheState(item.uri);

          // in case this item is currently playing
          boolean isCurrentPlaying = false;
          // If the service is on this track, updateSeekBar owns the position, so the saved cache
          // position is not applied over the live one.
          if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
              audioService.currentTrackIndex == trackIndex) {
            isCurrentPlaying = true;
          }
          if(!isCurrentPlaying) {
            updateSeekFromCache(item.uri);
          }
        }
        updateMenuItems();
      }
    }

    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      audioCacheService = null;
    }
  };

  /**	Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // initialize toolbar
    setToolbarTitle(R.string.Podcast_1595355874_42f4eba0df_activity_title);

		// Inflates episode_controls into the music_controls stub. NO_ID keeps the inflated root's
		// own id, and the play, pause and buttons views are looked up only after inflation.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedMusicControls = musicControlsStub.inflate();
			if(inflatedMusicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Both buttons and the buttons container also open the context menu on long press.
		if(playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
		
		if(playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
		}

    if(pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if(pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

		if(buttonsView == null)
      buttonsView = findViewById(R.id.buttons);

		if(buttonsView != null) {
      registerForContextMenu(buttonsView);
		}
		
		if(activityCode == -1) {
      activityCode = AppUtils.getAnalyticsId(this,
          "com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df");
		}
		
		// The restored index is shown by onStart once a playlist is loaded.
		if(savedInstanceState != null) {
      // may be orientation change
      trackIndex = savedInstanceState.getInt("Track");

      if(playlist != null && trackIndex != -1)
        showTrack(trackIndex);
		}

    if(playlist != null && trackIndex == -1) {
      // restore from intent
      Intent intent = getIntent();

      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1595355874_42f4eba0df_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }

		// Loaded again in onDelayedAdLoad.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 means the colour comes from the theme until onToolbarSwatchReady supplies a tint.
    applyToolbarTint(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTint) {
		// -1 means there is no swatch colour, so backgrounds stay unchanged, but the tint is still
		// applied below.
		if(toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if(controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);

      final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
      if(headerLayout != null)
        headerLayout.setBackgroundColor(toolbarColor);
		}
    applyToolbarTint(toolbarTint);
	}

  private void applyToolbarTint(int toolbarTint) {
    // Reads toolbar_theme from the current theme. If the attribute resolves to 0, iconColor keeps
    // its previous value.
    if(toolbarTint == -1) {
      final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(toolbarThemeId != 0) {
        final android.content.res.TypedArray actionBarTheme = ThemeUtils.getThemeColor(this, toolbarThemeId);
        iconColor = ThemeUtils.getColor(actionBarTheme);
      }
    }
    else
      iconColor = toolbarTint;

    // SRC_IN fills the icon's shape with iconColor.
    final ImageView playImageView = (ImageView) findViewById(R.id.play);
    if(playImageView != null)
      playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if(pauseImageView != null)
      pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    final TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
    if(timeCurrentTextView != null)
      timeCurrentTextView.setTextColor(iconColor);

    final TextView statusTextView = (TextView) findViewById(R.id.status_text);
    if(statusTextView != null)
      statusTextView.setTextColor(iconColor);

    final TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
    if(timeTotalTextView != null)
      timeTotalTextView.setTextColor(iconColor);

    final TextView trackTextView = (TextView) findViewById(R.id.track_text);
    if(trackTextView != null)
      trackTextView.setTextColor(iconColor);

    final TextView dateTextView = (TextView) findViewById(R.id.date_text);
    if(dateTextView != null)
      dateTextView.setTextColor(iconColor);
  }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
      // Replacing the intent makes later onStart calls read this TRACK_INDEX, not the old one.
      setIntent(intent);
      Playlist playlist = Podcast_1595355874_42f4eba0df_PlaylistManager.getCurrentPlaylist();
      // If the manager returns null, the previous playlist is kept.
      if (playlist != null)
        this.playlist = playlist;
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1)
        showTrack(index);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
  public void onStart() {
    super.onStart();

    // Order matters: the playlist is loaded, then the track is shown (a restored index wins over
    // the intent extra), then the play mode is read, then the services are bound. showTrack runs
    // before binding, so the connection callbacks refresh cache state and seek position again.
    if(playlist == null)
      playlist = Podcast_1595355874_42f4eba0df_PlaylistManager.getCurrentPlaylist();

    if(playlist != null) {
      // restore from intent
      int index = trackIndex;
      if(index != -1) {
        showTrack(index);
      }
      else {
        Intent intent = getIntent();

        if(intent != null) {
          index = intent.getIntExtra("TRACK_INDEX", -1);
          if(index != -1)
            showTrack(index);
        }
      }
    }

    playMode = PodcastPreferences.getPlayMode(this);

		// Guards against a second bind while one is pending. BIND_AUTO_CREATE creates the service
		// if it is not running.
		if(!audioBound && !audioBinding) {
			audioBinding = true;
			Intent i = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			i.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is also started, so it keeps running after this activity unbinds;
		// BIND_IMPORTANT raises the binding's priority.
		if(!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound && audioCacheService != null) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadCache("Podcast_1595355874_42f4eba0df_cache.dat");
		}

		// register receivers
    if(audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
		if(fileDownloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}
		}
		if(audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
			}
		}
		
		// Returns early until the audio service is bound; audioConnection calls it again after
		// connecting.
		updateSeekBar();
	}
	
	@Override
  public void onStop() {
    super.onStop();

    // Runs before the reference is dropped below.
    AudioCacheService.saveCacheIfChanged(this, audioCacheService);

    // Unbinds whenever a bind was requested, even if it never completed, and resets the flags so
    // the next onStart binds again.
    if(audioBound || audioBinding) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
      audioService = null;
    }
    if(cacheBound || cacheStarted) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheStarted = false;
      audioCacheService = null;
    }

    if(audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if(fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if(audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Views are looked up afresh on the next start.
    statusView = null;
    seekBar = null;
  }

	@Override
  public void onBackPressed() {
    // finish comes before the default back handling.
    finish();
    super.onBackPressed();
  }

	@Override
  public void onDestroy() {
    super.onDestroy();
  }
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as "Track".
		outState.putInt("Track", trackIndex);
	}
	
	@Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Kept so updateMenuItems and updateGotoMenu can toggle them without rebuilding the menu.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if(showShareItem) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Goto shows only when the service holds this playlist and its current index is a real track
    // other than the shown one.
    if(goToTrackItem != null) {
      // show if current playing, and not current track
      if(playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        goToTrackItem.setVisible(samePlaylist && trackIndex != -1 && trackIndex != this.trackIndex);
      }
      else {
        goToTrackItem.setVisible(false);
      }
    }

    // Download shows for a remote, uncached item whose cache state allows a download. Cancel shows
    // while queued or downloading. Delete shows for a remote item already in the cache. Without
    // the cache service or a playlist, all three are hidden.
    if(canDownload && audioCacheService != null && playlist != null) {
      String fileUri = getCurrentUri();
      boolean visible = false;

      // must be remote and not in cache
      AudioItem item = playlist.getItem(trackIndex);
      if(item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUri))
        visible = true;

      if(downloadItem != null) {
        downloadItem.setVisible(visible && isDownloadable(fileUri));
      }

      if(cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(fileUri));
      }

      if(deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(fileUri));
      }
    }
    else {
      if(downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if(cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if(deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		
		switch(item.getItemId()) {
			case R.id.stop:
				// Stop is sent only when the service holds this playlist, whatever track it is on.
				if(isPlaylistActive()) {
					// stop playing current track
					intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
        return true;
				
			case R.id.rewind:
				// Rewind seeks the service and clears the saved position of the playlist's current
				// item, which is not necessarily the shown one. The bar is reset only when the
				// shown track is the service's current one.
				if(isPlaylistActive()) {
					// rewind current track (if Audio service is present)
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress2(item2.uri, 0);
						}
					}
					
					// also make sure to rewind seekbar
					if(getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
        return true;
				
			case R.id.download:
        // autoplay is false here. The fallback intent carries the same request when the cache
        // service is not bound.
        if (audioCacheService != null) {
          // don't autoPlay when downloading from here
          audioCacheService.download(getCurrentUri(), false);
        } else {
          intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
			case R.id.delete:
				if(audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUri());
				}
				else {
					intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
        return true;
			case R.id.cancel_download:
				// Without a bound cache service this does nothing; there is no fallback intent.
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
        return true;
			case R.id.share:
				// initialize strings
				String listeningTo = this.getTitle().toString();
    		String sharedName = "";
      	if(playlist != null) {
	        AudioItem episode = playlist.getItem(trackIndex);
	        if(episode != null) {
	        	String title = episode.title;        	
	        		String artist = episode.artist;
	        		String album = episode.album;
	        		String pubDate = episode.date;
	        		boolean hasAuthor = (artist != null && artist.length() > 0);
	        		boolean hasAlbum = (album != null && album.length() > 0);
	        		boolean hasDate = (pubDate != null && pubDate.length() > 0);
		        	if(hasAuthor || hasAlbum || hasDate) {
		        		title += " (";
		        		if(hasAuthor) {
		        			title += artist;
		        			if(hasAlbum)
		        				title += ", " + album;
		        			if(hasDate) {
		        				Date dt = DateParser.parse(pubDate);
		        				if(dt != null)
		        					title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        			}
		        		}
		        		else if(hasAlbum) {
		        			title += album;
		        			if(hasDate) {
		        				Date dt = DateParser.parse(pubDate);
		        				if(dt != null)
		        					title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        			}
		        		}
		        		else if(hasDate) {
		        			Date dt = DateParser.parse(pubDate);
		        			if(dt != null)
		        				title += DateUtils.formatDateTime(this, dt.getTime(),
                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        		}
		        		title += ")";
		        	}
            title += " ";
            title += episode.uri;
            sharedName = title;
	        	}
      	     	
      		// sharedName stays empty only when there is no episode at trackIndex.
      		if(sharedName.length() > 0)
      			listeningTo = sharedName;
      	}
      	
      	// share intent
      	intent = new Intent(Intent.ACTION_SEND);
      	intent.setType("text/plain");
      	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
      	startActivity(intent);
        return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
        return true;

      case R.id.goto_current_track:
        if(playlist != null) {
          // -1 means the playlist has no current track, and a toast says so.
          int currentTrack = playlist.getCurrentIndex();
          if(currentTrack != -1) {
            showTrack(currentTrack);
          }
          else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
		}
		
    return super.onOptionsItemSelected(item);
	}

	@Override
  public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

    // Cases that return true skip the trailing code. DOWNLOAD_AND_PLAY with an item, STREAM and
    // PLAY break out and reach the final return true.
    switch(item.getItemId()) {
      case CONTEXT_DOWNLOAD_AND_PLAY:
        if(playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            // A fresh request code keeps this PendingIntent from matching one made earlier for
            // another download.
            final int requestCode = IdGenerator.nextId();
            PendingIntent autoPlayIntent = Podcast_1595355874_42f4eba0df.buildPlayPendingIntent(this,
                playlist, trackIndex, item2.title, requestCode);
            if (audioCacheService != null) {
              // The fallback intent carries the same request as extras: AUTOPLAY true and the play
              // PendingIntent.
              audioCacheService.downloadWithOptions(getCurrentUri(), false, true, autoPlayIntent);
            } else {
              intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentUri());
              intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
              intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(intent);
            }
            break;
          }
        }
        return true;
			case CONTEXT_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false);
        } else {
          intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
			case CONTEXT_CANCEL_DOWNLOAD:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
        return true;
			case CONTEXT_STREAM:
				// Stream ignores the play mode preference; Play uses it.
				startPlayback(PlayMode.STREAM);
				break;
			case CONTEXT_PLAY:
				startPlayback(playMode);
				break;
			case CONTEXT_PAUSE:
				// Pause is sent only when the shown track is the service's current track.
				if(isCurrentPlaying()) {
					pausePlayback();
				}
        return true;
			case CONTEXT_STOP:
				if(isPlaylistActive()) {
					intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
        return true;
			case CONTEXT_REWIND:
				if(isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress2(item2.uri, 0);
						}
					}
					
					if(getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
        return true;
			case CONTEXT_DELETE:
				if(audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUri());
				}
				else {
					intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
        return true;
			default:
				return super.onContextItemSelected(item);
		}

    getActivityTitleForAnalytics();
    return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// The header is always set; items need both the cache service and a playlist.
		if(menu == null)
			return;
		
		// init menu
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService == null || playlist == null)
			return;
		
		AudioItem item = playlist.getItem(trackIndex);
		// For a remote, uncached item: Download and Download and Play when the state allows,
		// Cancel while queued or downloading, Stream when not already streaming, downloading,
		// downloaded, playing or paused, and Pause or Stop according to the service.
		if(item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
			if(canDownload) {
        if (isDownloadable(getCurrentUri())) {
          addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				  addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
        }
      }
			if(isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			
			// streamable when not already streaming, downloading, downloaded, playing or paused
			String fileUri = getCurrentUri();
			boolean streamable = false;
      if (audioCacheService != null) {
        final CacheItem.CacheState state = audioCacheService.getState(fileUri);
        if (state != CacheItem.CacheState.STREAMING &&
            state != CacheItem.CacheState.DOWNLOADING &&
            state != CacheItem.CacheState.DOWNLOADED &&
            state != CacheItem.CacheState.PLAYING &&
            state != CacheItem.CacheState.PAUSED) {
          streamable = true;
        }
      }

			if(streamable) {
				addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
			}

			// isCurrentPlaying is true only with a non-null audioService, so the calls after it
			// run only while bound.
			if (isCurrentPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
			}
		}
		else {
			if(audioService == null) {
				if(!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				// Play unless this track is playing now; Pause while it plays; Stop while it plays
				// or is paused.
				if(!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
				}
				
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		
		// Rewind depends on the bar position, which may be a saved cache position and not a live
		// one.
		if(seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
		}
		
		// audioCacheService cannot be null here, because of the early return above.
		if(audioCacheService.isDownloaded(getCurrentUri())) {
			addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
		}
		
	}
	
	/**
	 * Skips an id already present, so a repeated call never lists an entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if(menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
	}

	private void showCacheState(CacheItem.CacheState state) {
		if(statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		
		if(statusView == null)
			return;
		
		// STOPPED and READY clear the status line; every other state shows its label.
		if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
			statusView.setText("");
		}
		else {
			statusView.setText(state.getLabel(this));
		}
	}


	/**
	 * False when unbound or when the state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. NONE,
	 * CANCELLED, ERROR, PAUSED and STREAMING all allow a download.
	 */
	private boolean isDownloadable(String fileUri) {
		if(audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getState(fileUri);
		if(state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING ||
				state == CacheItem.CacheState.DOWNLOADED ||
				state == CacheItem.CacheState.PLAYING)
			return false;
		
		return true;
	}
	
	/**
	 * True only for DOWNLOADING. isQueuedOrDownloading also counts QUEUED.
	 */
	private boolean isDownloading(String fileUri) {
		if(audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getState(fileUri);
		if(state == CacheItem.CacheState.DOWNLOADING)
			return true;
		
		return false;
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if(audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getState(fileUri);
		if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			return true;
		
		return false;
	}

	/**
	 * True when the service holds this playlist, whatever its track or playback state.
	 */
	private boolean isPlaylistActive() {
		if(audioService != null && playlist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if(playlist.isSamePlaylist(playingPlaylist))
				return true;
		}
		return false;
	}
	
	/**
	 * Also requires the service's track to be the shown one. Paused or stopped on that track still
	 * counts.
	 */
	private boolean isCurrentPlaying() {
		Playlist playingPlaylist = null;

		if(audioService != null && playlist != null) {
			playingPlaylist = audioService.getPlaylist();
			if(playlist.isSamePlaylist(playingPlaylist) && audioService.currentTrackIndex == trackIndex)
				return true;
		}
		
		return false;
	}

  /**
   * Uses the playlist's own current index, which is not necessarily the service's
   * currentTrackIndex.
   */
  private boolean isCurrentTrack() {
    if(playlist == null)
      return false;
    return playlist.getCurrentIndex() == trackIndex;
  }

	private boolean isCurrentFile(String fileUri) {
		// A null or empty URI never matches, so an empty FILE extra cannot select the "" returned
		// when no track is shown.
		if(fileUri == null || fileUri.length() <= 0 || !fileUri.equals(getCurrentUri()))
			return false;
		return true;
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * In milliseconds; 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	/**
	 * Builds a PLAY request for the shown track, or starts a download. The service gets this
	 * playlist first, so the TRACK_INDEX extra points into the right list. Local or asset
	 * items play directly. Live streams do nothing. Remote items play from the cache if
	 * downloaded, or stream when the mode is STREAM; otherwise they are queued for a download that
	 * autoplays. The seek bar position goes out as SEEK_TO and is also saved, so playback resumes
	 * where the bar shows.
	 */
	private void startPlayback(PlayMode playerType) {
		// Without a playlist or with an index outside it, nothing is sent.
		if(playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		
		// The service must hold this playlist before the PLAY intent arrives, so that TRACK_INDEX
		// points into it.
		if(audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
			audioService.setShouldPlay(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null)
			return;
		
		// check if downloadfile, if so, play local
		if(item.isLocal() || item.isAsset()) {
			Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
			// The same position is saved in the cache, so the stored progress agrees with SEEK_TO.
			int progress = getSeekPosition();
			intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", progress);
			if(audioCacheService != null)
				audioCacheService.setProgress2(item.uri, progress);
			
			showCacheState(CacheItem.CacheState.PLAYING);

			startAudioService(intent);
		}
		else if(item.isLiveStream()) {
			// live streams are not played
		}
		else if(item.isRemote()) {
			if(audioCacheService != null) {
				if(audioCacheService.isDownloaded(item.uri)) {
					// downloaded, play from cache
					Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", progress);
					audioCacheService.setProgress2(item.uri, progress);
					
					boolean currentStreaming = false;
					// If the service is already streaming this same file, the status stays
					// STREAMING instead of PLAYING.
					if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isStreaming()) {
						currentStreaming = true;
					}

					showCacheState(currentStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

					startAudioService(intent);
				}
				else if(playerType == PlayMode.STREAM) {
					Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", progress);
					audioCacheService.setProgress2(item.uri, progress);

					boolean currentDownload = false;
					// If the service is already playing this file from the cache, the status shows
					// PLAYING even in stream mode.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isPlayingFromCache()) {
						currentDownload = true;
					}

					showCacheState(currentDownload ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

					startAudioService(intent);
				}
				else if(isDownloadable(item.uri)) {
					String fileUri = item.uri;
					if(fileUri != null && fileUri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							// The bar position is saved first, so the autoplay after download
							// resumes there.
							audioCacheService.setProgress2(item.uri, getSeekPosition());
							// The PendingIntent plays the track once the file is downloaded. A
							// false result means the download could not be started.
							final int requestCode = IdGenerator.nextId();
							PendingIntent autoPlayIntent = Podcast_1595355874_42f4eba0df.buildPlayPendingIntent(this,
									playlist, trackIndex, item.title, requestCode);
							if (!audioCacheService.downloadWithOptions(fileUri, false, true, autoPlayIntent)) {
								// not downloadable
								Toast.makeText(this, R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							// no external storage, unable to cache
							Toast.makeText(this, R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else {
				// cache service not bound
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void startAudioService(Intent intent) {
		// to show up as running in activity manager and not deleted
		startService(intent);
		// to start updating timeline
		if(!audioBound) {
			// audioBinding makes onStop unbind even if the connection never completes. When
			// already bound, the bar is refreshed at once.
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	private void pausePlayback() {
		if(audioService != null && playlist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			// The PAUSED state is written to the cache before the PAUSE intent goes out, so cache
			// queries made meanwhile already report it.
			if(playlist.isSamePlaylist(playingPlaylist) && audioService.currentTrackIndex == trackIndex) {
				if(audioCacheService != null) {
					audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	private void showTrack(int trackIndex) {
		if(playlist == null)
			return;
		
		// An index with no item leaves the view and trackIndex unchanged.
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null)
			return;

    this.trackIndex = trackIndex;

    // get title
    String title = item.title;

    // get description
    String description = item.description;

    // get publish date text
    String date = "";
    if(item.date != null && item.date.length() > 0) {
      // The date is shown relative to now, with minute resolution and abbreviated units; a date
      // DateParser cannot read is shown as the raw text.
      Date dt = DateParser.parse(item.date);
      Date today = new Date();
      if(dt != null) {
        date = DateUtils.getRelativeTimeSpanString(dt.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      }
      else {
        date = item.date;
      }
    }

    TextView titleView = (TextView) findViewById(R.id.title_text);
    if(titleView != null)
      titleView.setText(title);

    TextView trackView = (TextView) findViewById(R.id.track_text);
    if(this.trackIndex != -1 && playlist != null) {
      // The count is 1-based: index 2 in a 10-item playlist passes 3 and 10 to x_of_y.
      String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
      if(trackView != null) {
        trackView.setText(trackText);
        trackView.setVisibility(View.VISIBLE);
      }
    }
    else if(trackView != null) {
      trackView.setVisibility(View.GONE);
    }

    TextView dateView = (TextView) findViewById(R.id.date_text);
    if(date != null && date.length() > 0) {
      if(dateView != null) {
        dateView.setText(date);
        dateView.setVisibility(View.VISIBLE);
      }
    }
    else if(dateView != null) {
      dateView.setVisibility(View.GONE);
    }

    TextView descriptionView = (TextView) findViewById(R.id.description_text);
    if(descriptionView != null) {
      // A null description shows the no_description text; an empty one is shown as is.
      if(description == null)
        description = getString(R.string.no_description);
      descriptionView.setText(description);
    }

    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistView = (TextView) findViewById(R.id.artist_text);
    if("".length() > 0) {
      if(artistHeading != null)
        artistHeading.setVisibility(View.VISIBLE);
      if(artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      if(artistView != null) {
        artistView.setText("");
        artistView.setVisibility(View.VISIBLE);
      }
    }
    else {
      if(artistHeading != null)
        artistHeading.setVisibility(View.GONE);
      if(artistLine != null)
        artistLine.setVisibility(View.GONE);
      if(artistView != null)
        artistView.setVisibility(View.GONE);
    }

		// The download bar stays visible only while the cache reports DOWNLOADING.
		updateCacheState(item.uri);
		if(getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		
		// The saved position is applied only when positive, so 0 keeps the current bar position.
		updateSeekFromCache(item.uri);
		
		// showing track means seekBar is not reset, so show correct total time
		if(item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			// calculate max seek position
			if (getSeekBar() != null) {
				// Multiplying by 1000 puts the max in the same millisecond unit as the positions:
				// a duration of 1800 gives a max of 1,800,000.
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		updateGotoMenu();
		updateMenuItems();
		// Play buttons and status are aligned with the service last, after the cache state above.
		syncWithService();

    getActivityTitleForAnalytics();
    new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, activityCode)).append(")");
  }

	private CacheItem.CacheState getCacheState(String fileUri) {
		if(audioCacheService != null) {
			return audioCacheService.getState(fileUri);
		}
		// NONE when unbound, the same fallback resolveCacheState uses.
		return CacheItem.CacheState.NONE;
	}
	private void updateCacheState(String fileUri) {
		if(audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getState(fileUri);
			showCacheState(state);
		}
	}
	/**
	 * PROGRESS broadcasts call this on every update, so the menu is rebuilt only when a visibility
	 * actually changed. Here Cancel shows only while DOWNLOADING, not while QUEUED.
	 */
	private void updateMenuItems() {
		if(audioCacheService != null && playlist != null) {
			String fileUri = getCurrentUri();
			boolean changed = false;
			
			// must be remote and not in cache
			AudioItem item = playlist.getItem(trackIndex);
			boolean visible = (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUri));
			
			if(downloadItem != null) {
				boolean downloadable = visible && isDownloadable(fileUri);
				if(downloadItem.isVisible() != downloadable) {
					downloadItem.setVisible(downloadable);
					changed = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean canCancel = visible && isDownloading(fileUri);
				if(cancelDownloadItem.isVisible() != canCancel) {
					cancelDownloadItem.setVisible(canCancel);
					changed = true;
				}
			}
			if(deleteItem != null) {
				boolean deletable = item != null && item.isRemote() && audioCacheService.isDownloaded(fileUri);
				if(deleteItem.isVisible() != deletable) {
					deleteItem.setVisible(deletable);
					changed = true;
				}
			}
			
			if(changed) {
				supportInvalidateOptionsMenu();
			}
		}
		else {
			boolean changed = false;
			
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
			
			if(changed) {
				supportInvalidateOptionsMenu();
			}
		}
	}
	private void updateGotoMenu() {
		if(goToTrackItem != null) {
			boolean oldVisible = goToTrackItem.isVisible();
			boolean visible = false;

			// Visible while the service plays this playlist and the playlist's current index
			// differs from the shown track.
			if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
				visible = true;
			}

			if(oldVisible != visible) {
				goToTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	private void stopBlink() {
		if(blinkTimer != null)
			blinkTimer.stop();
	}
	private void startBlink() {
		if(blinkTimer != null) {
			// Starts only once setCurrentTime has cached timeCurrentView, and makes the time
			// visible right away so the first tick can hide it.
			if(timeCurrentView != null) {
				blinkTimer.start();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}
	private void hideDownloadProgress() {
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	/**
	 * The bar hides once progress reaches max: 512 of 1024 is visible, 1024 of 1024 is gone.
	 */
	private void setDownloadProgress(int progress, int max) {
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Reads the service's state directly. Unlike the STATE_CHANGED handler, it does not first
	 * check that the service's item is the shown one.
	 */
	private void syncWithService() {
		if(audioService == null)
			return;
		
		updatePlayButtons(audioService.isPlaying());
		
		AudioService.PlaybackState state = audioService.getState();
		if(state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
		}
		else if(state == AudioService.PlaybackState.Paused) {
			stopBlink();
			showCacheState(CacheItem.CacheState.PAUSED);
		}
		else if(state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
		}
		else if(state == AudioService.PlaybackState.Preparing) {
			startBlink();
			
			if(playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if(item != null && item.isRemote() &&
						(audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
					// show buffering progress
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * A known cache state wins over the default: DOWNLOADED stays DOWNLOADED, and NONE, or no
	 * bound cache, becomes defaultState.
	 */
	private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = audioCacheService != null
				? audioCacheService.getState(fileUri)
				: CacheItem.CacheState.NONE;
		if (state == CacheItem.CacheState.NONE) {
			state = defaultState;
		}
		return state;
	}

	private void updateSeekFromCache(String fileUri) {
		if(audioCacheService != null) {
			int savedPosition = audioCacheService.getProgress(fileUri);
			if(savedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormatter.formatTime(savedPosition));
			}
		}
	}

	private void updateCacheProgress(String fileUri, CacheItem.CacheState state) {
		if(fileUri != null && audioCacheService != null && playlist != null) {
			// -1 means the audio service is not on this track, so only the state is stored.
			int position = -1;
			// -1 means the service is not on this track, so only the state is stored.
			if(isCurrentPlaying())
				position = audioService.getPosition();

			if(position != -1) {
				audioCacheService.setProgressWithState(fileUri, position, state);
			}
			else {
				audioCacheService.setState(fileUri, state);
			}
		}
	}
	
	private SeekBar getSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	private void updateSeekBar() {
		// Always looks up the view again, because onStop nulls the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean currentPlaying = false;

		// in case this track is currently playing
		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex) {
			currentPlaying = true;
		}

		// A prepared service on this track supplies max, position and total. Otherwise the saved
		// cache position, or 0, is shown.
		if(audioService.isPrepared() && currentPlaying) {
			seekBar.setMax(audioService.getDuration());
			int curPos = audioService.getPosition();

			if(curPos > 0) {
				seekBar.setProgress(curPos);
				setCurrentTime(TimeFormatter.formatTime(curPos));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int total = audioService.getDuration();
			if (total > 0) {
				setTotalTime(TimeFormatter.formatTime(total));
			} else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				// Starts the once-a-second refresh only while playing; progressUpdater reschedules
				// itself.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem item = null;
			if(playlist != null)
				item = playlist.getItem(trackIndex);
			
			if(audioCacheService != null && item != null) {
				int savedPosition = audioCacheService.getProgress(item.uri);
				if(savedPosition > 0) {
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatTime(savedPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
				seekBar.setProgress(0);
		}
		
		// Installed again on each call and captures no state, so the newest listener behaves the
		// same.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seeker, int progress, boolean fromUser) {
				// Only user drags count. The service is seeked only when it is on this track, but
				// the position is always saved, so the next play sends it as SEEK_TO.
				if (fromUser && audioService != null) {
					boolean currentPlaying = false;

					// in case this track is currently playing
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex) {
						currentPlaying = true;
					}

					if (currentPlaying) {
						audioService.seekTo(progress);
					}
					
					setCurrentTime(TimeFormatter.formatTime(progress));
					
					if (audioCacheService != null) {
						String fileUri = getCurrentUri();
						audioCacheService.setProgress2(fileUri, progress);
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seeker) {
				// nothing to do
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seeker) {
				// nothing to do
			}
		});

		// The pause button shows only while the service plays this exact track.
		updatePlayButtons(audioService.isPlaying() && currentPlaying);
	}

	private void resetSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if(seekBar != null)
			seekBar.setProgress(0);
		
		// Runs even when the seek bar is missing, so the time text still reads 0:00.
		setCurrentTime("0:00");
	}
	
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(seekBar == null || audioService == null)
				return;
			
			// Neither playing nor paused means stopped or idle, and updates stop.
			if(!audioService.isPlaying() && !audioService.isPaused())
				return;
			
			boolean currentPlaying = false;

			// in case this track is currently playing
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex) {
				currentPlaying = true;
			}

			if(currentPlaying) {
				int curPos = audioService.getPosition();
				if(curPos > 0) {
					seekBar.setProgress(curPos);
					setCurrentTime(TimeFormatter.formatTime(curPos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			// A paused service gets one final update and is not rescheduled.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	private void updatePlayButtons(boolean isPlaying) {
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

    if(buttonsView == null)
      buttonsView = findViewById(R.id.buttons);

    // A tap on the buttons area does what the visible button does: pause while playing, play
    // otherwise.
    if(buttonsView != null)
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

    if(playButton != null) {
      // Exactly one of play and pause is visible at a time.
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if(pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setCurrentTime(String text) {
		// Caching the view here is also what lets startBlink and the blink ticks act.
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	private void setTotalTime(String text) {
		if(timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		
		if(timeTotalView != null)
			timeTotalView.setText(text);
	}
	
	private void setStatusMessage(String text) {
		// Shares the cached statusView with showCacheState, so the newer status text simply
		// replaces the older one.
		if(statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);

		if(statusView != null)
			statusView.setText(text);
	}
}
