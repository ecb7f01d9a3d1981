/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel, delete and share it. onStart binds an audio playback service and an audio cache service
 * and registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. The receivers turn service broadcasts into status text, seek bar
 * position, play/pause button visibility and menu item visibility, and each one first compares the
 * broadcast's file against getCurrentFileUrl so events for other tracks are ignored. trackIndex
 * selects the shown item in playlist, and user actions go through startPlayback, pausePlayback or
 * action intents sent to the services. The playback position is also written into the cache
 * service, so the seek bar can be restored for a track the player is not currently on.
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

/**
 * The layout is chosen in the overridden setContentView(), and the toolbar colour arrives later
 * through onToolbarSwatchReady. Most view references are looked up lazily and kept in fields.
 * onStop clears seekBar and statusText, so those two are found again after a restart.
 */
public class Podcast_1595355635_051152bdc5_Episode extends AndromoActivity {
	/**
	 * Created and registered in onStart only while null, and unregistered and set back to null in
	 * onStop, so a non-null value means the receiver is currently registered.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Reacts to downloader progress, cancel and error broadcasts for the shown track only. The
	 * filter in onStart also lists the downloader's DOWNLOADED action, but no branch here matches
	 * it. Completion reaches the screen through the cache receiver's DOWNLOADED and
	 * ALREADY_IN_CACHE branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// File download progress
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				// An empty FROM_URI is rejected before the comparison. getCurrentFileUrl returns
				// "" when no track is selected, so without this check an empty extra would match.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						long currentBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.TOTAL_BYTES", 0);
						// A missing TOTAL_BYTES extra defaults to 0, which is treated as an
						// unknown size. Then only the byte count is shown, with the shorter format
						// string, and the progress bar is left as it was.
						if (totalBytes > 0) {
							String msg = TimeFormatter.formatBytes(context, 
								currentBytes,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));

							setStatusMessage(msg);						

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								// Both byte counts go through the same TimeFormatter.formatSize
								// call, so progress and max are on one scale. The bar is visible
								// while progress is below max and hidden once they are equal. For
								// example, equal current and total values hide it on the final
								// progress event.
								int progress = TimeFormatter.formatSize(currentBytes);
								int max = TimeFormatter.formatSize(totalBytes);
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								if (progress < max) {
									downloadProgress.setVisibility(View.VISIBLE);
								} else {
									downloadProgress.setVisibility(View.GONE);
								}
							}
						} else {
							String msg = TimeFormatter.formatBytes(context, 
								currentBytes,
								context.getString(R.string.downloading_x_bytesize));
	
							setStatusMessage(msg);
						}

						// Refreshed on every progress event so the download, cancel and delete
						// menu items follow the cache state while the transfer runs.
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// File download cancelled
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// Shows the CANCELLED label and hides the bar. The cache receiver has its
						// own CANCELLED branch, which updates the label and menu but leaves the
						// bar alone.
						showCacheState(CacheState.CANCELLED);

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR".equals(action)) {
				// Error occured while downloading file
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE is shown through the error_message format
						// string. Otherwise the generic ERROR label of the cache state is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							String msg = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(msg);
						} else {
							showCacheState(CacheState.ERROR);
						}
		
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	};

	/**
	 * Same lifecycle as fileDownloaderReceiver: registered in onStart when null, and unregistered
	 * and nulled in onStop.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles cache service broadcasts: cache loaded, download started, finished or already
		 * cached, deleted, cancelled, failed, and generic status change. Except for LOADED, each
		 * branch applies only when the broadcast's uri equals the shown track's uri.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {
				// Cache info loaded?
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
				// Only the two cache file names that this activity hands to the cache service
				// trigger a menu refresh. These are the current file set with setCurrentFile and
				// the one preloaded with preloadCache, both set in cacheConnection and onStart.
				if (filename != null) {
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1595355635_051152bdc5_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// File download start
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// File was either downloaded earlier or now
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						hideDownloadProgress();

						updateMenuItems();

						showCacheState(CacheState.DOWNLOADED);

						// The finished download is recorded together with the current playback
						// position. When the audio service is not on this track the position stays
						// -1, and only the state is stored.
						if (audioCacheService != null && playlist != null) {
							// Save the current audio progress
							int progress = -1;
							// isCurrentlyPlaying is true whenever the service holds this playlist
							// with this track selected, even when paused. For example, with the
							// service paused on the shown track at 42000, that position is stored
							// together with DOWNLOADED.
							if (isCurrentlyPlaying()) {
								progress = audioService.getPosition();
							}
							
							if (progress != -1) {
								audioCacheService.setProgressWithState(fromUri, progress, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted status stays for 4500 ms and the toast appears at once. After the
				// delay the label is rebuilt from the live player state, or from the cache state
				// when the player is idle or unbound.
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							// The Runnable calls getCurrentFileUrl again when it runs, so if the
							// user switched tracks during the delay, the label shows the newly
							// shown track's state.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheState(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showCacheState(CacheState.PAUSED);
										} else {
											if (audioCacheService != null) {
												showCacheState(audioCacheService.getState(getCurrentFileUrl()));
											}
										}
									} else {
										if (audioCacheService != null) {
											showCacheState(audioCacheService.getState(getCurrentFileUrl()));
										}
									}

									updateMenuItems();
								}
							}, 4500);
						}

						String msg = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast_1595355635_051152bdc5_Episode.this, msg, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action)) {
				// File download cancelled
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						showCacheState(CacheState.CANCELLED);

						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
				// Error occured while downloading file
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
						
						if (errorMessage != null && errorMessage.length() > 0) {
							String msg = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(msg);
						} else {
							showCacheState(CacheState.ERROR);
						}
						
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Cache state changed
				String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFileUrl())) {
						String statusAsString = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATUS");
						if (statusAsString != null) {
							// CacheState.valueOf needs the exact name of an enum constant. A null
							// STATUS is filtered out above, and a string that names no constant
							// makes valueOf throw IllegalArgumentException.
							CacheState state = CacheState.valueOf(statusAsString);
							showCacheState(state);

							updateMenuItems();
						}
					}
				}
			}
		}
	};
	
	/**
	 * Registered in onStart with the five audio service actions and unregistered in onStop.
	 */
	private AudioServiceReceiver audioReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles playback state changes, position ticks, track changes and errors from the audio
		 * service. STATE_CHANGED updates this screen only when the broadcast belongs to this
		 * screen's player type, playlist position and track. In every other case the controls are
		 * reset to the idle look.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action)) {
				String stateAsString = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev21822.app842656.extra.CURRENT_ITEM");

				// The value 2 is the same player type this activity sets on audioService and puts
				// into its PLAY intents. The playlist's current index must equal the shown
				// trackIndex, and the broadcast item must match the playlist's current item. If
				// any of these fail, another track or player is active, and the else branch shows
				// a reset seek bar, the play button and a steady time text.
				if (playerType == 2 &&
					playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {

					// Enum.valueOf throws NullPointerException for a null STATE extra and
					// IllegalArgumentException for an unknown name. Nothing here catches either.
					PlaybackState state = PlaybackState.valueOf(stateAsString);

					updatePlayPauseButtons(state == PlaybackState.Playing);

					if (state == PlaybackState.Playing) {
						setupSeekBar();

						stopBlinking();

						// resolveCacheState prefers the cache's stored state over the plain label.
						// For example, a downloaded file that starts playing shows DOWNLOADED, and
						// a track with state NONE shows PLAYING.
						showCacheState(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));						
					} else if (state == PlaybackState.Paused) {
						startBlinking();

						showCacheState(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();

						stopBlinking();

						showCacheState(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// The buffering text is shown only for remote items without a local
							// copy. When the cache service is unbound, the item counts as not
							// downloaded.
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The go-to-current-track menu item is re-evaluated only when playback starts,
					// not on pause or stop.
					if (PlaybackState.valueOf(stateAsString) == PlaybackState.Playing) {
						updateGotoCurrentTrackItem();
					}
				} else {
					resetSeekBar();

					updatePlayPauseButtons(false);
		
					stopBlinking();
				}						
			} else if ("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
				// isCurrentFile rejects null or empty names and any file other than the shown
				// track's uri.
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));					
					}

					// Each position tick is also stored in the cache under the file name.
					// restoreDownloadProgress and setupSeekBar read it back when this track is not
					// loaded in the player.
					if (audioCacheService != null) {
						audioCacheService.setProgress2(filename, position);
					}
				}
			} else if ("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", -1);
				// The local trackIndex shadows the field, so the field is reached through the
				// outer-class qualifier. The screen follows the player only to a different track,
				// and only while the service plays this activity's playlist.
				if (trackIndex != Podcast_1595355635_051152bdc5_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
				// The error label is shown only while bound. The broadcast is not checked against
				// the shown track.
				if (audioService != null) {
					showCacheState(CacheState.ERROR);
				}
			}
		}
	};

	/**
	 * Wired to the play button in onCreate, and to the buttons container by updatePlayPauseButtons
	 * while the play button is showing. It starts playback with playMode, which onStart loads from
	 * preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Wired to the pause button, and to the buttons container while the pause button is showing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Static and never changed here. It gates the download context menu entries and all three
	 * download-related options menu items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound is set when the connection arrives, and cacheBindRequested is set when onStart
	 * calls bindService. Together they stop onStart from binding twice and tell onStop whether
	 * unbindService must be called.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * These four menu references are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every use checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * This is the current-time view (time_current). It is found by setCurrentTime, and
	 * blinkReceiver toggles its visibility while paused.
	 */
	private TextView blinkingText;
	/**
	 * Flipped on every blink tick, so the view alternates between visible and invisible.
	 */
	private boolean blinkVisible;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsContainer;
	private ProgressBar downloadProgress;
	private AudioService audioService;
	/**
	 * serviceBinding is true from bindService until onStop, and serviceBound is true once
	 * onServiceConnected received a service. onStart binds only when both are false.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * -1 means no track has been shown yet. showTrack sets it only for an index that has an item,
	 * and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * The default is used only until onStart replaces it with the value from
	 * PodcastPreferences.getPlayMode.
	 */
	private PlayMode playMode = PlayMode.STREAM; 
	private int swatchColor;
	private int textColor;
	/**
	 * Taken from the playlist manager in onStart or onNewIntent. When isSamePlaylist matches,
	 * onServiceConnected replaces it with the service's own instance, so current index and state
	 * are then read from the object the service updates.
	 */
	private Playlist playlist;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private LocalBroadcastManager localBroadcastManager;
	private static ActivityHelper parentChecker = new ActivityHelper();

	/**
	 * Gives textColor an initial value, which applyToolbarColor replaces once a theme or swatch
	 * colour is known.
	 */
	public Podcast_1595355635_051152bdc5_Episode() {
		textColor = -1 ^ 0x20000000;
	}
	
	/**
	 * Looks the view up lazily. Because onStop sets seekBar to null, the view is found again after
	 * the activity restarts.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the cache's state for the file unless it is NONE or the cache is unbound; in those
	 * cases it returns defaultState. For example, an unbound cache with default PLAYING gives
	 * PLAYING, and a cached DOWNLOADED gives DOWNLOADED.
	 */
	private CacheState resolveCacheState(String file, CacheState defaultState) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getState(file);			
		}
		
		if (state != CacheState.NONE) {
			return state;
		}
		
		return defaultState;
	}

	/**
	 * With -1, the colour comes from the theme's toolbar_theme attribute. If that attribute does
	 * not resolve (result 0), textColor keeps its previous value. Any other value is used
	 * directly. The play and pause icons are tinted with SRC_IN, which keeps their shape and
	 * replaces their colour, and the time, status, track and date texts take the same colour.
	 */
	@SuppressWarnings("deprecation")
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int res = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (res != 0) {
				android.content.res.TypedArray themeContext = ThemeUtils.getThemeColor(this, res);
				color = ThemeUtils.getColor(themeContext); 
				textColor = color;
			}
		} else {
			textColor = color;
		}

		// Dynamically colorize music control buttons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	/**
	 * startService runs first so the playback service keeps running after this activity unbinds in
	 * onStop. If already bound, onServiceConnected will not fire again, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		
		startService(intent);
		
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();			
		}

	}

	/**
	 * Skips ids already in the menu, so each entry appears once even when two branches of
	 * onCreateContextMenu add the same id. The ids 11 to 19 are matched in onContextItemSelected.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringResId);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		// Adopts or seeds the service's playlist, then refreshes the seek bar, menu and blinking
		// to match the service.
		public void onServiceConnected(ComponentName className, IBinder binder) {
		    // If the binder's referenced service is already gone, the connection is ignored and
		    // serviceBound stays false. serviceBinding remains true, so onStart does not bind
		    // again until onStop clears it.
		    ServiceBinder myBinder = (ServiceBinder) binder;
		    audioService = (AudioService) myBinder.serviceReference.get();			
		    if (audioService == null) {
		        return;
		    }
		    
		    serviceBound = true;
		    
			setupSeekBar();

			if (playlist != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// When both playlists are the same, the service's instance replaces the local
					// one, so later getCurrentIndex calls reflect the service.
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
					} else {
						// A different playlist that is preparing, playing or paused is left alone.
						// Only an idle service is switched to this activity's playlist and player
						// type 2.
						PlaybackState state = newPlaylist.playbackState;
						
						boolean activePlaylist = (state == PlaybackState.Preparing ||
												  state == PlaybackState.Playing ||
												  state == PlaybackState.Paused);
						if (!activePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Forces onPrepareOptionsMenu to run again now that the service is available for
				// the go-to-track and download rules.
				supportInvalidateOptionsMenu();
				
				// Adjust playback buttons
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.currentState == PlaybackState.Paused) {
						AudioItem trackItem = playlist.getCurrentItem();
						if (trackItem != null && trackItem.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}

			} else {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() > 0) {
					// Without a local playlist, the service's playlist is adopted only when it was
					// made for player type 2 and names this activity. The name must equal
					// className or contain classNameFragment, and the screen then jumps to the
					// playlist's current track.
					if (audioService.getPlayerType() == 2) {
						// Check if the current playlist is targeted for this activity
						String activityName = Podcast_1595355635_051152bdc5_Episode.this.getClass().getName();
						if (activityName.equals(newPlaylist.className) ||
							activityName.contains(newPlaylist.classNameFragment)) {
							playlist = newPlaylist;
							Podcast_1595355635_051152bdc5_Episode.this.showTrack(Podcast_1595355635_051152bdc5_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Clears the service reference, so every check of audioService != null treats the player
		// as absent until the next bind.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label from
	 * getLabel.
	 */
	private void showCacheState(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}	
			
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * On connection it points the cache at its files, shows the shown track's cache state and
	 * restores a saved position. The saved position is restored only when the player is not on
	 * this track, because otherwise setupSeekBar and the position broadcasts supply the live
	 * value.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
		    ServiceBinder myBinder = (ServiceBinder) binder;
		    audioCacheService = (AudioCacheService) myBinder.serviceReference.get();			

			// Set even when the referenced service is gone. In that case audioCacheService stays
			// null and nothing else happens until the next bind.
			cacheBound = true;
			
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadCache("Podcast_1595355635_051152bdc5_cache.dat");

				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						refreshCacheState(trackItem.uri);
						
						if (audioService == null ||
							!playlist.isSamePlaylist(audioService.getPlaylist()) ||
							audioService.currentTrackIndex != trackIndex) {
	
							restoreDownloadProgress(trackItem.uri);
						} 
					}
					
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;		
			audioCacheService = null;
		}
	};

	/**
	 * Exactly one of the two buttons is visible. The buttons container's click listener switches
	 * with it, so a tap on the container pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		
		if (buttonsContainer != null) {
			buttonsContainer.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns false when the cache is unbound, or when the file is queued, downloading, downloaded
	 * or playing. Any other state, such as NONE, CANCELLED or ERROR, allows a new download.
	 */
	private boolean canStartDownload(String file) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getState(file);

		return !(state == CacheState.QUEUED ||
				 state == CacheState.DOWNLOADING ||
				 state == CacheState.DOWNLOADED ||
				 state == CacheState.PLAYING);
	}

	/**
	 * Used for the cancel entries. It returns false when the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getState(file);

		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * Unlike isQueuedOrDownloading, a QUEUED file returns false here.
	 */
	private boolean isDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		
		return (audioCacheService.getState(file) == CacheState.DOWNLOADING);
	}
	
	/**
	 * Returns NONE when the cache is unbound, the same value resolveCacheState treats as unknown.
	 */
	private CacheState getCacheState(String file) {
		if (audioCacheService != null) {
			return audioCacheService.getState(file);
		}
		return CacheState.NONE;
	}
	
	/**
	 * Pauses only when the service is on this playlist and track. The PAUSED state is written to
	 * the cache first, and then a PAUSE action is delivered to the service through startService.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex) {
	
				if (audioCacheService != null) {
					String currentFile = getCurrentFileUrl();
					audioCacheService.setState(currentFile, CacheState.PAUSED);
				}

				startService(new Intent("com.ixlerel.dev21822.app842656.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * True whenever the service holds this playlist with the shown track selected, regardless of
	 * whether it is playing, paused or stopped. Callers add isPlaying or isPaused checks where
	 * playback itself matters.
	 */
	private boolean isCurrentlyPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Looser than isCurrentlyPlaying: any track of this playlist may be selected in the service.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The seek bar's progress is the position sent as SEEK_TO when playback starts. It is 0 when
	 * the view is missing.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	/**
	 * Compares against the local playlist's current index. After onServiceConnected adopts the
	 * service's instance, this is the service's current track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Null or empty names never match, even though getCurrentFileUrl can return "".
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()));
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(message);
		}		
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex, for example while trackIndex
	 * is still -1.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem != null) {
				return trackItem.uri;
			}
		}
		return "";
	}

	/**
	 * Does nothing when the cache is unbound, so the previous label stays.
	 */
	private void refreshCacheState(String file) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(file);
			showCacheState(state);
		}
	}
	
	/**
	 * Looks the bar up lazily. Only the downloader's progress branch makes it visible again.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);	
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Restores a saved playback position, not a download amount. Only positive values are applied,
	 * so a saved 0 leaves the seek bar unchanged.
	 */
	private void restoreDownloadProgress(String file) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(file);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
		}
	}

	/**
	 * Visible only while the service plays this activity's playlist on a track other than the
	 * shown one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean enabled = gotoCurrentTrackItem.isVisible();
			boolean activePlaylist = audioService != null && trackIndex != -1 && isPlaylistActive();
			boolean newEnabled = activePlaylist && !isCurrentTrack();
			
			if (enabled != newEnabled) {
				gotoCurrentTrackItem.setVisible(newEnabled);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);	
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	/**
	 * Recomputes the download, cancel and delete visibility from the cache and calls
	 * supportInvalidateOptionsMenu only if at least one changed. Here cancel requires DOWNLOADING,
	 * while onPrepareOptionsMenu also accepts QUEUED, and the next menu preparation applies that
	 * rule. With the cache unbound or no playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean refreshRequired = false;
		
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFileUrl();	
			AudioItem trackItem = playlist.getItem(trackIndex); 
			// Cacheable means a remote item that is not yet downloaded. The download and cancel
			// items are built on it, and delete uses the opposite condition.
			boolean cacheable = trackItem != null && trackItem.isRemote() &&
								!audioCacheService.isDownloaded(currentFile);

			if (downloadItem != null) {
				boolean visibilityChanged = downloadItem.isVisible();
				boolean visible = cacheable && canStartDownload(currentFile);
				if (visibilityChanged != visible) {
					downloadItem.setVisible(visible);
					refreshRequired = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visibilityChanged = cancelDownloadItem.isVisible();
				boolean visible = cacheable && isDownloading(currentFile);
				if (visibilityChanged != visible) {
					cancelDownloadItem.setVisible(visible);
					refreshRequired = true;
				}
			}

			if (deleteItem != null) {
				boolean visibilityChanged = deleteItem.isVisible();
				boolean visible = trackItem != null && trackItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl());
				if (visibilityChanged != visible) {
					deleteItem.setVisible(visible);
					refreshRequired = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					refreshRequired = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					refreshRequired = true;
				}
			}
			
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					refreshRequired = true;
				}
			}
		}
		
		// A single invalidation covers all three changes.
		if (refreshRequired) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Also stores the view in blinkingText. Until this has run once, blinkReceiver and
	 * stopBlinking have no view to act on.
	 */
	private void setCurrentTime(String text) {
		if (blinkingText == null) {
			blinkingText = (TextView) findViewById(R.id.time_current);
		}
		if (blinkingText != null) {
			blinkingText.setText(text);
		}
	}

	/**
	 * Applies the service's current state to this screen the same way the STATE_CHANGED branch
	 * does. It reads the service directly and does not first check that the service is on the
	 * shown track. It runs last in showTrack so the live state overrides the cache labels set
	 * earlier there.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			
			if (state == PlaybackState.Playing) {
				setupSeekBar();					
				stopBlinking();
				
				showCacheState(resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startBlinking();

				showCacheState(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();

				stopBlinking();

				showCacheState(resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Zeroes the bar and writes "0:00", for example after a Stopped broadcast.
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
	 * Re-finds the seek bar on every call. If the service is prepared on the shown track, it shows
	 * the live position and duration. Otherwise it shows the position saved in the cache for the
	 * shown item.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);	
		if (seekBar != null && audioService != null) {
			boolean activePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean matchingTrack = activePlaylist && audioService.currentTrackIndex == trackIndex;
			
			// For the live track, max is the service duration and the text is formatted from it.
			// For other tracks, showTrack sets max from item.duration × 1000. For example, a
			// duration of 1800 gives a max of 1800000.
			if (audioService.isPrepared() && matchingTrack) {
				seekBar.setMax(audioService.getDuration());

				int currentPosition = audioService.getPosition();
	
				// A position of 0 or less shows the start, "0:00", instead of a formatted time.
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
	
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				
				if (audioService.isPlaying()) {
					// Starts the 1000 ms progress loop only while playing. progressUpdater
					// reschedules itself as long as playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Off the live track, only a positive saved position from the cache is shown.
				// Without the cache or an item, the bar is zeroed and the time text is left
				// unchanged.
				AudioItem trackItem = null;				
				if (playlist != null) {
					trackItem = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && trackItem != null) {
					int position = audioCacheService.getProgress(trackItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");						
					}
				} else {
					seekBar.setProgress(0);
				}				
			}
			
			// A user drag seeks the player only when it is on the shown track, but the new time
			// text and the saved cache position are always updated. For example, dragging to 30000
			// on an inactive track stores 30000, and a later Play sends SEEK_TO 30000.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean activePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean matchingTrack = activePlaylist && audioService.currentTrackIndex == trackIndex;
						if (matchingTrack) {
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							String file = getCurrentFileUrl();
							audioCacheService.setProgress2(file, progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {}

				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// Shows the pause button only when the service is playing the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && matchingTrack);
		}
	}

	/**
	 * Runs on the thread that creates the activity and is used for the delayed status restore
	 * after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the bar and time text from the player while it is on the shown track. It stops
	 * rescheduling itself once playback is no longer playing, so pausing ends the loop until
	 * setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// The loop stops when the view was cleared in onStop or the service was unbound.
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused())) {
				boolean activePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean matchingTrack = activePlaylist && audioService.currentTrackIndex == trackIndex;
				if (matchingTrack) {
					int currentPosition = audioService.getPosition();
		
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");									
					}
				}

				// While playing, it reschedules even when the player is on another track. It keeps
				// ticking without updating this screen until playback stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);					
				}
			}
		}
	};

	/**
	 * Each run flips the time text between visible and invisible. The timing comes from the
	 * BlinkTimer it is handed to.
	 */
	private Runnable blinkReceiver = new Runnable() {
		public void run() {
			if (blinkingText != null) {
				if (blinkVisible) {
					blinkingText.setVisibility(View.VISIBLE);
				} else {
					blinkingText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	};

	/**
	 * Created with blinkReceiver as the action it runs on each tick, and never replaced, so the
	 * null checks in the two methods below never fail for it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(blinkReceiver);

	/**
	 * Called on Paused states and when reconnecting to a paused service on this track.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until setCurrentTime has found the view. Otherwise it stops the timer and
	 * leaves the time text visible, so stopping during an invisible tick does not hide it.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && blinkingText != null) {
			blinkTimer.stop();
			blinkingText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Switches the screen to the item at index. An index without an item is ignored and trackIndex
	 * stays unchanged. It fills the title, position, date and description, then the cache label,
	 * download bar and saved position, the duration, and the menu items, and finally applies the
	 * live service state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
		    if (item != null) {
				// Set before any other update, because getCurrentFileUrl and the menu and seek bar
				// helpers called below all read trackIndex.
				trackIndex = index;

				String title = item.title;
				String description = item.description;

				String dateString = "";
				// A date that DateParser can parse is shown as a relative, abbreviated span
				// measured in minutes from now. An unparsable date is shown as its raw text.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateString = android.text.format.DateUtils.getRelativeTimeSpanString(
														date.getTime(),
														now.getTime(),
														android.text.format.DateUtils.MINUTE_IN_MILLIS,
														android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE |
														android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}

				String artist = "";

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position shown is 1-based. For example, trackIndex 2 in a 10-item
					// playlist passes 3 and 10 to x_of_y.
					String track = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(track);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (textView != null) {
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					String desc = description;
					if (desc == null) {
						desc = getString(R.string.no_description);
					}
					textView.setText(desc);							
				}
				
				TextView headingView = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				refreshCacheState(item.uri);

				// The progress bar stays only when the new track is downloading. Its next progress
				// broadcast updates it.
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// Restores the saved position before the duration below sets the bar's max.
				restoreDownloadProgress(item.uri);

				// A duration of 0 or less leaves the total time and max from the previously shown
				// track.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));							
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);						
					}
				}

				updateGotoCurrentTrackItem();
				updateMenuItems();							

				// Applied after the cache labels above, so a playing or paused service overrides
				// them.
				syncWithService();
				
				String screenTitle = getActivityTitleForAnalytics();
				
				String category = "Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")";
		    }
		}
	}

	/**
	 * Registered on the play button, the pause button and the buttons container. The menu is built
	 * only when both the cache service and a playlist are present. Download, cancel and stream
	 * entries apply to remote items not yet downloaded. Play, pause and stop depend on the player,
	 * rewind needs a seek position above 0, and delete needs a downloaded file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// In the first branch Play is never offered, so a remote item without a download starts
		// through Download and play or Stream.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex); 
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
				if (downloadsEnabled && canStartDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);			
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered only when the file is not already in use
				boolean showStreamOption = false;
				if (audioCacheService != null) {
					CacheState state = audioCacheService.getState(getCurrentFileUrl());
					showStreamOption = state != CacheState.STREAMING &&
									   state != CacheState.DOWNLOADING &&
									   state != CacheState.DOWNLOADED &&
									   state != CacheState.PLAYING &&
									   state != CacheState.PAUSED;
				}
				if (showStreamOption) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);					
				}

				if (isCurrentlyPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);											
				}

				if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);											
				}
			} else if (audioService == null) {
				// Here audioService is null, so isCurrentlyPlaying returns false, Play is always
				// added, and audioService is never dereferenced.
				if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);										
				}
			} else {
				if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);										
				}

				if (isCurrentlyPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);											
				}

				if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);											
				}
			}

			// Reads the seekBar field directly, so no Rewind entry is added after onStop cleared
			// it and before setupSeekBar finds it again.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);			
			}
		}
	}

	// Handle context menu item selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Menu ids 11 to 19 come from onCreateContextMenu. Download, cancel and delete call the
		// cache service directly when it is bound, and otherwise mostly fall back to a
		// startService intent. Cancel has no fallback. Play and Stream go through startPlayback.
		boolean changeTitle = false;

		switch (item.getItemId()) {
			case 11: // Download and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						// A fresh request code for each download and play request keeps
						// PendingIntents made for different requests from replacing each other.
						int requestCode = IdGenerator.nextId();
						PendingIntent autoplayIntent = Podcast_1595355635_051152bdc5.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
		
						if (audioCacheService != null) {
							audioCacheService.downloadWithOptions(getCurrentFileUrl(), false, true, autoplayIntent);						
						} else {
							Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
							intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);						
						}
						changeTitle = true;
					}
				}
				break;
			case 12: // Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);					
				} else {
					Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
					startService(intent);						
				}
				break;
			case 13: // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());					
				}
				break;
			case 14: // Stream
				startPlayback(PlayMode.STREAM);
				changeTitle = true;
				break;
			case 15: // Play
				startPlayback(playMode);
				changeTitle = true;
				break;
			case 16: // Pause
				if (isCurrentlyPlaying()) {
					pausePlayback();
				}
				break;
			case 17: // Stop playback
				if (isPlaylistActive()) {
					startService(new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
			case 18: // Rewind
				// Seeks the player to 0 and clears the saved position of the playlist's current
				// item. The seek bar is zeroed only when the player is on the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						AudioItem trackItem = playlist.getCurrentItem(); 
						
						if (trackItem != null) {
							audioCacheService.setProgress2(trackItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentlyPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			case 19: // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUrl());
				} else {
					Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);						
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (changeTitle) {
			getActivityTitleForAnalytics();
		}
		
		return true;
	}

	/**
	 * Does nothing without a playlist or with an invalid trackIndex. The service gets this
	 * playlist and player type 2 before any PLAY intent, so TRACK_INDEX refers to this playlist.
	 * Local and asset items play at once. A remote item plays from the cache when it is
	 * downloaded, streams in STREAM mode, and otherwise is downloaded with an autoplay intent.
	 */
	private void startPlayback(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setShouldPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocal() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isDownloaded(item.uri)) {
								// Play the cached copy
								Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								// TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO appear on every PLAY
								// intent built here.
								intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
								// The seek bar position is both sent as SEEK_TO and saved in the
								// cache. For example, a bar at 30000 resumes at 30000 and records
								// 30000.
								int position = getSeekPosition();
								intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", position);
								audioCacheService.setProgress2(item.uri, position);
								showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
										? CacheState.STREAMING : CacheState.PLAYING);
								startAndBindService(intent);
								return;
							}

							if (mode == PlayMode.STREAM) {
								Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", position);
								audioCacheService.setProgress2(item.uri, position);
								showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
										? CacheState.PLAYING : CacheState.STREAMING);
								startAndBindService(intent);
								return;
							}

							// Download first, then play
							if (canStartDownload(item.uri)) {
								// The download needs a non-empty uri and external storage. A false
								// return from downloadWithOptions shows the unable-to-start toast.
								String url = item.uri;
								if (url != null && url.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress2(item.uri, getSeekPosition());
										int requestCode = IdGenerator.nextId();
										PendingIntent autoplayIntent = Podcast_1595355635_051152bdc5.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
										if (!audioCacheService.downloadWithOptions(url, false, true, autoplayIntent)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(item.uri, position);
					}
					showCacheState(CacheState.PLAYING);
					startAndBindService(intent);
				}
			}
		}
	}

	/**
	 * A swatch of -1 leaves the backgrounds unchanged. Any other value colours the controls and
	 * the episode header, and textAlpha is passed on to applyToolbarColor, where -1 again means
	 * use the theme colour.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onToolbarSwatchReady(int swatch, int textAlpha) {
		if (swatch != -1) {
			swatchColor = swatch;					
	
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(textAlpha);
	}

	/**
	 * Stays -1 until onCreate looks it up from the podcast's class name.
	 */
	int analyticsId = -1;
	
	/**
	 * Inflates the episode controls into the stub, wires both buttons and the container for clicks
	 * and context menus, and reads the saved trackIndex. On a new instance playlist is still null
	 * here, so the track is normally shown by onStart using trackIndex or the intent's
	 * TRACK_INDEX.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1595355635_051152bdc5_activity_title);	

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) in
			// onToolbarSwatchReady can still find a LinearLayout.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View stubContent = controlsStub.inflate();
			if (stubContent == null) {
				controlsStub.setVisibility(View.GONE);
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

		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			registerForContextMenu(buttonsContainer);
		}
		
		if (analyticsId == -1) {
			analyticsId = AppUtils.getAnalyticsId(this, "com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5");
		}

		if (savedInstanceState != null) {
	    	trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);	    							
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1595355635_051152bdc5_PlaylistManager.getCurrentPlaylist();
				
				showTrack(index);
			}
		}			

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme colour at once. onToolbarSwatchReady may later replace it.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only trackIndex is saved. The playlist is taken again from the playlist manager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Keeps references to the go-to, download, cancel and delete items for later visibility
	 * changes. Share is forced into the toolbar with an icon, or removed when shareEnabled is
	 * false, before the base class's three-argument overload runs.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    	
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);				
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Options menu actions mirror the context menu. Download and delete fall back to service
	 * intents when the cache is unbound. Cancel, rewind and stop need a bound service, and share
	 * sends a plain-text intent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    	
		Intent intent;

		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else {
					String msg = getString(R.string.no_current_track);
					Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
					toast.show();				
				}
			} else {
				String msg = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);					
			} else {
				intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
				startService(intent);						
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());					
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentFileUrl());
			} else {
				intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			break;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null) {
					AudioItem trackItem = playlist.getCurrentItem(); 
					
					if (trackItem != null) {
						audioCacheService.setProgress2(trackItem.uri, 0);
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentlyPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");					
					}
				}
			}
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				startService(new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.share:
			// For an item with title T, artist A, album B and a parseable date, the message is "T
			// (A, B, <short date>) <uri>". With none of the three, it is "T <uri>". It is passed
			// into the listening_to format string. Without a playlist, the activity title is used.
			String message = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					String artist = trackItem.artist;
					String album = trackItem.album;
					String date = trackItem.date;
					boolean artistValid = artist != null && artist.length() > 0;
					boolean albumValid = album != null && album.length() > 0;
					boolean dateValid = date != null && date.length() > 0;
					if (artistValid || albumValid || dateValid) {
						message = trackItem.title + " (";
						if (artistValid) {
							message += artist;
							if (albumValid) {
								message += ", " + album;
							}
							if (dateValid) {
								Date d = DateParser.parse(date);
								if (d != null) {
									message += ", " + android.text.format.DateUtils.formatDateTime(this,
																d.getTime(), 
																android.text.format.DateUtils.FORMAT_SHOW_DATE |
																android.text.format.DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (albumValid) {
							message += album;
							if (dateValid) {
								Date d = DateParser.parse(date);
								if (d != null) {
									message += ", " + android.text.format.DateUtils.formatDateTime(this,
																d.getTime(), 
																android.text.format.DateUtils.FORMAT_SHOW_DATE |
																android.text.format.DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (dateValid) {
							Date d = DateParser.parse(date);
							if (d != null) {
								message += android.text.format.DateUtils.formatDateTime(this,
															d.getTime(), 
															android.text.format.DateUtils.FORMAT_SHOW_DATE |
															android.text.format.DateUtils.FORMAT_ABBREV_ALL);
							}
						}
		
						message += ")";
					} else {
						message = trackItem.title;
					}
					
					message += " " + trackItem.uri;
				}
				
				if (message.length() > 0) {
					title = message;
				}
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");        				
            shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
            startActivity(shareIntent);
			break;
		default:    	
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * The go-to item is visible only when the service holds this playlist with a current track
	 * other than the shown one. The download items follow the same cacheable rules as
	 * updateMenuItems, but are also gated by downloadsEnabled, and cancel also accepts QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(activePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFileUrl();
			AudioItem trackItem = playlist.getItem(trackIndex); 
			boolean cacheable = trackItem != null && trackItem.isRemote() &&
								!audioCacheService.isDownloaded(currentFile);
			
			if (downloadItem != null) {
				downloadItem.setVisible(cacheable && canStartDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(trackItem != null && trackItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Loads the playlist if needed, shows the saved or requested track and reads the play mode. It
	 * then binds the audio service once and starts and binds the cache service once, registers the
	 * three receivers and refreshes the seek bar. When the cache is already bound, it only points
	 * the service at this podcast's cache files again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1595355635_051152bdc5_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}			
		}			

		playMode = PodcastPreferences.getPlayMode(this);

 	    // Binding with a START action and player type 2 only connects. No PLAY intent is sent
 	    // until the user starts playback.
 	    if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	    	
			Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
        
	    if (!cacheBound && !cacheBindRequested) {
	    	cacheBindRequested = true;
    	    
			Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is started first so it keeps running after onStop unbinds.
			// BIND_IMPORTANT asks the system to treat it as important to this client.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    } else {
	    	if (cacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadCache("Podcast_1595355635_051152bdc5_cache.dat");
	    	}
	    }
        
    	// Each receiver is registered only when its field is null, so running onStart again
    	// without onStop does not register it twice.
    	if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
	        }
    	}        	        

    	if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
	        }
    	}        	        

    	if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
	        }
    	}

		// Runs last so the seek bar can use a service that may already be bound. Otherwise
		// onServiceConnected calls it again later.
		setupSeekBar();
	}

	/**
	 * Tears down everything onStart set up. The cache is saved while the reference is still set,
	 * then both services are unbound and the seekBar and statusText views are dropped. The three
	 * receivers are unregistered, so no broadcast reaches this screen while it is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Called before audioCacheService is set to null, so unsaved cache changes are passed
		// along while the reference still exists.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);		
		
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
	        serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		seekBar = null;

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses the running instance for a new track request. setIntent makes a later onStart see the
	 * new TRACK_INDEX. The playlist is replaced only when the manager has one, and -1 leaves the
	 * shown track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
        if (intent != null) {
        	setIntent(intent);
        	
            Playlist value = Podcast_1595355635_051152bdc5_PlaylistManager.getCurrentPlaylist();
            if (value != null) {
            	playlist = value;
            }

        	int index = intent.getIntExtra("TRACK_INDEX", -1);
	        if (index != -1) {
	        	showTrack(index);	        	
	        }
        }
	}
	
	/**
	 * Loads the banner into the same content layout as onCreate, once the base class signals a
	 * delayed load.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Podcast_1595355635_051152bdc5_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Passes "material" to the shared static ActivityHelper and returns its answer.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * finish is called before the base handler, so Back always closes this screen.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
