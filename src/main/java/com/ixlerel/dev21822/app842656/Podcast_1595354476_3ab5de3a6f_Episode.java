/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete it. It keeps two service bindings, one to AudioService for playback and one to
 * AudioCacheService for downloaded files and saved positions. It also listens to local broadcasts
 * from both services and from FileDownloader. onStart picks the playlist and track, binds both
 * services and registers the receivers, and onStop saves the cache, unbinds and unregisters. In
 * between, the connection callbacks and broadcasts keep the views in step with the services: seek
 * bar, time labels, status text, play and pause buttons, and menu items. The broadcasts only
 * affect the screen when they concern the track at trackIndex.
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

public class Podcast_1595354476_3ab5de3a6f_Episode extends AndromoActivity {

    /**
     * A value of -1 means the id has not been looked up yet. onCreate resolves it only in that
     * case, so it is fetched once per instance.
     */
    int analyticsId = -1;
    /**
     * Stays -1 until showTrack accepts an index for which playlist.getItem returns an item.
     * getCurrentFile, the broadcast filters and every "is this my track" check read it. It is
     * saved under "Track" so a recreated activity returns to the same episode.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * STREAM is only the starting value; onStart replaces it with the stored preference each time
     * the activity starts. The play button and context item 15 use it, while context item 14
     * always passes STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
    private final Handler handler = new Handler();
    /**
     * ARGB colour for icons and text on the controls. The alpha is 0xDF and the colour is white.
     * applyToolbarColor overwrites it with a theme colour or a palette colour.
     */
    private int colorTint = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;

    /**
     * Null whenever the playback service is not connected, so every use checks it first.
     * serviceBound turns true only after a connection that yields a non-null service.
     * serviceBinding is set as soon as bindService is requested, so onStart does not bind twice
     * and onStop still unbinds a connection that is pending.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Same three-part state as the playback service, for the cache service. Unlike the playback
     * connection, cacheServiceBound is set true on connect even if the binder's reference is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * These menu items are taken from the menu in onCreateOptionsMenu and stay null until the menu
     * exists, which is why each visibility update checks them first. updateMenuItems changes them
     * in place and rebuilds the menu only when a visibility flips.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * A static flag shared by all instances. When false, the download, cancel and delete items are
     * hidden and the context menu offers no download entries.
     */
    private static boolean downloadEnabled = true;

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Click handler for the play button and for the whole buttons area when not playing. It plays
     * in the preferred mode from playMode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Click handler that pauses, used by the pause button and the buttons area while playing.
     * pausePlayback does nothing unless the service is on this page's track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Receives AudioService broadcasts. It is registered in onStart and unregistered in onStop, so
     * it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A state change only drives the controls when the service runs player type 2 and the
            // playlist's current item is the episode on screen. Example: the page shows track 3
            // while the playlist's current index is 5. The else branch then resets the seek bar to
            // 0, shows the play button and starts the blinking idle look.
            if ("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev21822.app842656.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or does not name a
                    // PlaybackState, so the sender must always include a valid name.
                    updatePlaybackState(AudioService.PlaybackState.valueOf(playbackState));
                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action)) {
                final String audioFile = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
                // Position ticks for another file are ignored. For this file the position moves
                // the seek bar and is stored in the cache service, so the next play or a later
                // visit can resume from it.
                if (isCurrentFile(audioFile)) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(audioFile, seekPosition);
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignore
            } else if ("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of the same playlist, the page follows
                // it. A broadcast for the track already shown changes nothing.
                final int trackIdx = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", -1);
                if (trackIdx != trackIndex && isPlaylistActive()) {
                    showTrack(trackIdx);
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
                // A playback error is shown as the ERROR cache label, but only while the playback
                // service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts. All branches except LOADED act only when the FROM_URI
     * or FILE extra equals the uri of the episode on screen; a null or empty extra is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                // LOADED carries a cache file name instead of a uri. The menu refreshes when
                // either of the two names this activity passes to setCurrentFile and preloadCache
                // finishes loading, because download states can only be read after that.
                if (loadedFile != null &&
                        (loadedFile.equals("audio_cache.dat") ||
                                loadedFile.equals("Podcast_1595354476_3ab5de3a6f_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled alike: hide the bar,
                // refresh the menu, show the DOWNLOADED label and store that state. saveCacheState
                // also stores the live position if the player is on this track.
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        saveCacheState(file, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // The deletion message stays for 4.5 seconds. After that the label is
                        // rebuilt from the live player first (playing, then paused) and from the
                        // stored cache state otherwise, and the menu is updated because the delete
                        // item should now hide.
                        showStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1595354476_3ab5de3a6f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // A non-empty error text from the service is shown inside the
                        // error_message string; otherwise the generic ERROR label is used.
                        final String errorMsg = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the uri in the FILE extra, not FROM_URI. Enum.valueOf
                // throws if STATUS is not a CacheState name.
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATUS");
                        if (status != null) {
                            final CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            showCacheStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts for download progress, cancellation and errors, again
     * only for the uri of the episode on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.TOTAL_BYTES", 0);
                        // With a known total size the status reads "x of y" and the progress bar
                        // is set through TimeFormatter.formatSize for both max and progress. The
                        // bar hides once the converted progress is no longer below the converted
                        // total, for example on the final tick where both are equal. With an
                        // unknown size (0) only the downloaded amount is shown and the bar is left
                        // as it is.
                        if (totalBytes > 0) {
                            showStatusMessage(TimeFormatter.formatBytes(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(TimeFormatter.formatSize(totalBytes));
                                downloadProgress.setProgress(TimeFormatter.formatSize(progressBytes));
                                downloadProgress.setVisibility(TimeFormatter.formatSize(progressBytes) <
                                        TimeFormatter.formatSize(totalBytes) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        final String errorMsg = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * On connect, the playlist on this page is reconciled with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceReference. If that yields null,
            // the method returns and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
            } else {
                return;
            }

            updateSeekBar();

            // There are three cases. If the service has no tracks, it takes this playlist as
            // player type 2. If it holds the same playlist, this page adopts the service's
            // instance so both share one current index. If it holds a different one, it is only
            // replaced when its state is not Preparing, Playing or Paused.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
                    if (playbackState == AudioService.PlaybackState.Preparing || playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Paused) {
                        // do not interfere with other player
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The options menu is rebuilt so the goto-track item can take the service's
                // playlist into account.
                supportInvalidateOptionsMenu();

                // update blinking status
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.currentState == AudioService.PlaybackState.Paused) {
                    final AudioItem currentPlaylistItem = playlist.getCurrentItem();
                    if (currentPlaylistItem != null) {
                        final boolean currentMatches = currentPlaylistItem.isSameAs(audioService.getCurrentItem());
                        if (currentMatches) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // Without its own playlist, the page adopts the service's playlist when the
                // service runs player type 2 and the playlist's className matches this activity,
                // or contains its classNameFragment. It then shows the track the service is on.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityName = getClass().getName();
                        if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, the cache service is pointed at "audio_cache.dat" and the episode cache file is
     * preloaded. Then the status and saved position for the track on screen are shown.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1595354476_3ab5de3a6f_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // The saved position is only copied onto the seek bar when the player is
                        // not on this track. When it is, updateSeekBar has already shown the live
                        // position, which must not be overwritten.
                        boolean currentMatches = false;

                        if (audioService != null) {
                            currentMatches = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                        }

                        if (!currentMatches) {
                            restoreDownloadProgress(item.uri);
                        }
                    }

                    // The menu is updated even when trackIndex has no item; updateMenuItems then
                    // hides the download items.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1595354476_3ab5de3a6f_activity_title);
    }

    // -----------------------------------------------------------------
    // UI meta data and initialization
    // -----------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource rather
        // than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable is left to the shared static helper, given this activity
        // and the "material" key.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // views
    // -----------------------------------------------------------------

    private int toolbarColor;

    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private boolean statusVisible;

    /**
     * Looks the seek bar up once and caches it. onStop clears the cache, so after a restart the
     * view is looked up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The view is looked up again on every call and the method returns early without a bound
     * service. If the service is prepared on this track, the bar gets the live duration and
     * position and a 1-second ticker starts while playing. Otherwise it shows the position saved
     * in the cache, keeping the max that showTrack set from the episode length. Either way it
     * installs the drag listener and sets the play or pause button.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        boolean currentMatches = false;

        if (playlist != null) {
            currentMatches = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        }

        if (audioService.isPrepared() && currentMatches) {
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                showCurrentTime(TimeFormatter.formatTime(seekPosition));
            } else {
                seekBar.setProgress(0);
                showCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            showTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            final AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;

            if (audioCacheService != null && currentItem != null) {
                int seekPosition = audioCacheService.getProgress(currentItem.uri);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drags by the user only act while the playback service is bound. The service
                // seeks only if it is on this track, but the time label and the saved progress
                // always follow the thumb. Later, playEpisode reads that thumb position as its
                // start offset, so dragging before play chooses where playback begins.
                if (fromUser) {
                    if (audioService != null) {
                        boolean currentMatches = false;
                        if (playlist != null) {
                            currentMatches = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                        }
                        if (currentMatches) {
                            audioService.seekTo(progress);
                        }
                        showCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(getCurrentFile(), progress);
                        }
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

        // The pause button shows only when the service is playing this page's track; playing
        // another track leaves the play button visible.
        updatePlayPauseButtons(audioService.isPlaying() && currentMatches);
    }

    /**
     * A null or empty name never matches, so a broadcast without a file extra cannot update this
     * page.
     */
    private boolean isCurrentFile(final String audioFile) {
        return audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile());
    }

    /**
     * Puts the seek bar and time label back at zero when playback on this track ends or moves
     * elsewhere. The stored cache position is not changed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        showCurrentTime("0:00");
    }

    private void showTotalTime(final String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    private void showCurrentTime(final String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    // -----------------------------------------------------------------
    // App lifecycle
    // -----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable local broadcasting
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title text
        setToolbarTitle(R.string.Podcast_1595354476_3ab5de3a6f_activity_title);

        // The episode controls layout is inflated into the stub. With NO_ID as inflated id, the
        // inflated view keeps the id from its own layout. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Besides the click listeners, each control is registered for a context menu, so a long
        // press opens the menu built in onCreateContextMenu.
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

        // resolve analytics id
        if (analyticsId == -1) {
            analyticsId = AppUtils.getAnalyticsId(this, "com.ixlerel.dev21822.app842656.Podcast_1595354476_3ab5de3a6f");
        }

        // restore state
        if (savedInstanceState != null) {
            // Restores the track index from "Track". The page is only filled here if a playlist is
            // already present; otherwise onStart fills it once it fetches the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no restored track, the index comes from the launch intent's
        // TRACK_INDEX extra, and the playlist is refreshed from the manager first.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1595354476_3ab5de3a6f_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIdx);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this activity is in front, the volume keys adjust the music stream that the
        // episode plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1);
    }

    /**
     * A theme of -1 means "resolve from the toolbar_theme attribute"; if that attribute resolves
     * to 0, colorTint keeps its previous value. Any other value is used as the colour directly.
     * The icons are tinted with SRC_IN, which keeps each icon's shape and alpha but replaces its
     * colour. The time, status, track and date labels get the same colour.
     */
    private void applyToolbarColor(int theme) {
        if (theme == -1) {
            final int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                theme = ThemeUtils.getColor(ThemeUtils.getThemeColor(this, themeAttr));
                colorTint = theme;
            }
        } else {
            this.colorTint = theme;
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(colorTint);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(colorTint);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(colorTint);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(colorTint);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(colorTint);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A mutedRgb of -1 means no palette colour, so the control and header backgrounds stay
     * unchanged. textColor goes to applyToolbarColor, which reads -1 (opaque white in ARGB) as
     * "resolve from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int mutedRgb, int textColor) {
        if (mutedRgb != -1) {
            toolbarColor = mutedRgb;
            LinearLayout buttonsView = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonsView != null) {
                buttonsView.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
            if (headerView != null) {
                headerView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);

        Playlist p = Podcast_1595354476_3ab5de3a6f_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
            playlist = p;
        }
        int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIdx != -1) {
            showTrack(trackIdx);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same "Track" key that onCreate reads back.
        outState.putInt("Track", trackIndex);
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called just before the activity stops.
     */
    @Override
    public void onStop() {
        // The cache is saved first because audioCacheService is nulled a few steps later. Both
        // bindings are released even if their connection was still pending. The receivers are then
        // unregistered so no broadcast reaches views of a stopped activity.
        super.onStop();

        // save cache data
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // unbind from service
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // unregister broadcast receiver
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

        // Clearing these cached views makes the next start look them up again. The other cached
        // views stay as they are.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // check for a valid Playlist object derived from Podcast (parent)
        if (playlist == null) {
            // The playlist from the manager is only taken when none is held yet. After that, the
            // track shown comes from the restored index or, on a first start, from the intent's
            // TRACK_INDEX.
            playlist = Podcast_1595354476_3ab5de3a6f_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // restore track index
            if (trackIndex != -1) {
                showTrack(trackIndex); // re-fill views
            } else {
                // first of all, get the track index
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIdx != -1) {
                        showTrack(trackIdx); // update views
                    }
                }
            }
        }

        // The preference is read on every start, so a play mode changed on the preferences screen
        // takes effect on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // global initializations
        if (!serviceBound && !serviceBinding) {
            // The binding intent carries player type 2, the same value this activity sets on the
            // service and checks in broadcasts.
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is started as well as bound, so under standard Android rules it
            // keeps running after onStop unbinds. BIND_IMPORTANT raises the priority of the bound
            // service. When already bound, only the two cache files are selected again.
            cacheServiceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1595354476_3ab5de3a6f_cache.dat");
        }

        // Each receiver is created and registered once per start, on the in-process
        // LocalBroadcastManager. The null checks prevent a second registration, because onStop
        // clears the fields.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Until the playback service connects this returns early; the connection callback calls it
        // again once the service is there.
        updateSeekBar();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // options menu
    // -----------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references captured here are what updateMenuItems and updateGotoTrackItem later
        // toggle. When showShareItem is false, the share item is removed instead of shown in the
        // toolbar.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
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
     * Takes action based on the ID of the Item that's selected.
     *
     * @param item The menu item that's been selected.
     * @return Returns true to consume the selection i.e. no further processing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent;

        switch (id) {
            // Jumps the page to the playlist's current track; an index of -1 means nothing is
            // current and a toast says so.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.download: {
                // When the cache service is bound it is called directly; otherwise the same
                // request goes out as a DOWNLOAD intent with AUTOPLAY false. Either way the result
                // comes back through the cache broadcasts.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                // Rewinding needs the service to hold this playlist. The saved progress is reset
                // for the playlist's current item, which may not be the episode on screen. The
                // seek bar is only zeroed when the service is on this page's track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                // stop playback if this playlist is active in the service
                if (isPlaylistActive()) {
                    // Stop is sent as a STOP intent and only when the service holds this playlist,
                    // so another player's playback is left alone.
                    intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.share: {
                String title = getTitle().toString();
                String shareText = "";

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        final String track = currentItem.title;
                        final String artist = currentItem.artist;
                        final String album = currentItem.album;
                        final String pubdate = currentItem.date;

                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasPubdate = pubdate != null && pubdate.length() > 0;

                        // The text is built as title, an optional part in brackets, then the uri.
                        // With artist "A" and a date: "T (A, <date>) uri". With only an album: "T
                        // (Album) uri". With no metadata: "T uri". A date that DateParser cannot
                        // parse is left out.
                        shareText = track;

                        if (hasArtist || hasAlbum || hasPubdate) {
                            shareText += " (";
                            if (hasArtist) {
                                shareText += artist;
                                if (hasAlbum) {
                                    shareText += ", " + album;
                                }
                                if (hasPubdate) {
                                    Date date = DateParser.parse(pubdate);
                                    if (date != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += album;
                                if (hasPubdate) {
                                    Date date = DateParser.parse(pubdate);
                                    if (date != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubdate) {
                                Date date = DateParser.parse(pubdate);
                                if (date != null) {
                                    shareText += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " " +
                                currentItem.uri;
                    }
                    // The episode text replaces the window title only when one was built; the
                    // result is inserted into the listening_to string.
                    if (shareText.length() > 0) {
                        title = shareText;
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(intent);

                return true;
            }
            case R.id.preferences: {
                // The preferences screen may change the play mode, which onStart reads back when
                // this activity returns.
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Goto-track shows only while the service holds this playlist and its current index is set
        // and differs from the track on screen.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(matchesCurrentPlaylist && currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download shows for a remote, not yet downloaded episode that canDownload allows. Cancel
        // shows while that episode is queued or downloading. Delete shows once a remote episode is
        // downloaded. Without the cache service or a playlist, all three hide.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String file = getCurrentFile();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel items apply only to downloadable items that are not downloaded yet.
            final boolean isDownloadable = currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.isDownloaded(file);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(file));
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

    /**
     * Applies almost the same rules as onPrepareOptionsMenu, but rebuilds the menu only when a
     * visibility actually changes, which matters because progress broadcasts call it often. Here
     * cancel counts only DOWNLOADING, while onPrepareOptionsMenu also counts QUEUED; any rebuild
     * applies the latter rule.
     */
    private void updateMenuItems() {
        boolean invalidateOptionsMenu = false;

        if (audioCacheService != null && playlist != null) {
            final String file = getCurrentFile();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(file);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean visible = isDownloadable && canDownload(file);
                if (isVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean visible = isDownloadable && isDownloading(file);
                if (isVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean visible = currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(file);
                if (isVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True while the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares only the service's playlist and currentTrackIndex with this page; it is also true
     * while the player is paused or stopped on this track.
     */
    private boolean isCurrentTrackPlaying() {
        return playlist != null && audioService != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Uses the playlist's own current index, without asking the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null &&
                playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Goto-track appears when the service holds this playlist and the playlist's current index is
     * not the track on screen. Example: viewing track 2 while track 4 plays shows it.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack();
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Adds the specified {@code menuId} to the ContextMenu.
     *
     * @param contextMenu The menu.
     * @param id The menu id to add.
     * @param titleId The resource id of the menu title.
     */
    private static void addContextMenuItem(ContextMenu contextMenu, int id, int titleId) {
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                String file = getCurrentFile();
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getState(file);
                    // Streaming is offered only when the episode is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = !(CacheItem.CacheState.STREAMING == status || CacheItem.CacheState.DOWNLOADING == status ||
                            CacheItem.CacheState.DOWNLOADED == status || CacheItem.CacheState.PLAYING == status ||
                            CacheItem.CacheState.PAUSED == status);
                }
                if (canStream) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Without a bound service isCurrentTrackPlaying is false, so the condition holds
                // and play is always offered.
                if (audioService == null) {
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that return true finish at once. Cases 14 and 15, and case 11 once it has started
        // a download, break out of the switch and reach the shared analytics call before returning
        // true. Case 11 without an item returns true directly.
        int id = item.getItemId();
        switch (id) {
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh id from IdGenerator is passed with the playlist and track to
                        // buildPlayPendingIntent. When the cache service is not bound, the
                        // DOWNLOAD intent carries AUTOPLAY true and that pending intent.
                        final int requestId = IdGenerator.nextId();
                        final PendingIntent contentIntent = Podcast_1595354476_3ab5de3a6f.buildPlayPendingIntent(this,
                                playlist, trackIndex, currentItem.title, requestId);
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(getCurrentFile(), false, true, contentIntent);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", contentIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 15: {
                playEpisode(playMode);
                break;
            }
            case 14: {
                playEpisode(PlayMode.STREAM);
                break;
            }
            case 16: {
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                if (isPlaylistActive()) {
                    final Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {
                // rewind playback to position 0 for desired track
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        // seek back progress text
                        showCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();

        return true;
    }

    private void playEpisode(PlayMode playerType) {
        // Nothing happens unless the playlist reports trackIndex as valid. When bound, the service
        // is handed this playlist as player type 2 and told it should play before the PLAY intent
        // is sent.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setShouldPlay(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // Local and asset episodes play at once. The start offset comes from the seek bar,
                // which holds either the live position or the position saved earlier. Example: the
                // thumb at 90000 gives SEEK_TO 90000, and the same value is stored as progress.
                final boolean isLocalOrDirectFile = currentItem.isLocal() || currentItem.isAsset();
                if (isLocalOrDirectFile) {
                    final Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                    final int seekPosition = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(currentItem.uri, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(currentItem.uri)) {
                            final Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress2(currentItem.uri, seekPosition);
                            // The label is STREAMING only when the service is already on this file
                            // and streaming, otherwise PLAYING.
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING);
                            startAndBindAudio(intent);
                        } else if (playerType == PlayMode.STREAM) {
                            final Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress2(currentItem.uri, seekPosition);
                            // The label is PLAYING only when the service is already on this file
                            // and playing from cache, otherwise STREAMING.
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING :
                                    CacheItem.CacheState.STREAMING);
                            startAndBindAudio(intent);
                        } else {
                            // When canDownload refuses (queued, downloading, downloaded or
                            // playing), the request ends here with no message.
                            if (canDownload(currentItem.uri)) {
                                final String file = currentItem.uri;
                                if (file != null && file.length() > 0) {
                                    // The download needs external storage mounted. A false return
                                    // from downloadWithOptions means it did not start.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress2(currentItem.uri, getSeekPosition());
                                        final int requestId = IdGenerator.nextId();
                                        final PendingIntent contentIntent = Podcast_1595354476_3ab5de3a6f.buildPlayPendingIntent(this,
                                                playlist, trackIndex, currentItem.title, requestId);
                                        if (!audioCacheService.downloadWithOptions(file, false, true, contentIntent)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The service is started before binding so it runs as a started service. If already bound, no
     * connection callback will come, so the seek bar is refreshed here instead.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }


    /**
     * Refuses while the file is queued, downloading, downloaded or playing, and when no cache
     * service is bound. Every other state, for example NONE, CANCELLED or ERROR, allows a new
     * download.
     */
    private boolean canDownload(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(file);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ||
                    state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Only DOWNLOADING counts here; a queued file returns false.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(file);
            return state == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(file);
            return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    /**
     * The PAUSED state is written to the cache before the PAUSE intent goes out, so the label
     * survives a restart. Both steps happen only when the service is on this page's track.
     */
    private void pausePlayback() {
        boolean isCurrentTrackPlaying = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (isCurrentTrackPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label from getLabel.
     */
    private void showCacheStatus(final CacheItem.CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusTextView.setText(state.getLabel(this));
            } else {
                statusTextView.setText("");
            }
        }
    }

    private void showStatusMessage(final String statusText) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(statusText);
        }
    }

    /**
     * Returns the uri of the episode on screen, or an empty string without a playlist or item.
     * isCurrentFile rejects empty names, so an empty result never matches a broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without a bound cache service the state reads as NONE, which resolveCacheStatus treats as
     * unknown.
     */
    private CacheItem.CacheState getCacheStatus(final String file) {
        if (audioCacheService != null) {
            return audioCacheService.getState(file);
        }
        return CacheItem.CacheState.NONE;
    }

    private void refreshCacheStatus(final String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(file);
            showCacheStatus(state);
        }
    }

    /**
     * Falls back to the given state only for NONE. Example: playing with no cache record shows
     * PLAYING, while a downloaded file being played shows DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheStatus(final String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = getCacheStatus(file);
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }
        return defaultState;
    }

    // stores the cache state, together with the playback position when the player knows it
    private void saveCacheState(final String file, final CacheItem.CacheState state) {
        // A position of -1 stands for no player on this track, and then only the state is stored.
        if (file != null && audioCacheService != null && playlist != null) {
            int position;
            // isCurrentTrackPlaying checks the track, not whether audio is running, so a player
            // paused on this track still supplies its position.
            if (isCurrentTrackPlaying()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressWithState(file, position, state);
                return;
            }
            audioCacheService.setState(file, state);
        }
    }

    /**
     * Changes nothing unless getItem returns an item, so an invalid index leaves the old track on
     * screen. The position label is 1-based: trackIndex 2 in a 10-item playlist gives "3 of 10"
     * through x_of_y. A parsable date shows as relative time in minute steps, and an unparsable
     * one is shown as raw text.
     */
    private void showTrack(int trackIdx) {
        // check for a valid Playlist object derived from Podcast (parent)
        if (playlist != null) {
            // get track from playlist
            final AudioItem track = playlist.getItem(trackIdx);
            if (track != null) {
                trackIndex = trackIdx;

                final String name = track.title;
                final String description = track.description;
                String pubdateText = "";
                if (track.date != null && track.date.length() > 0) {
                    Date date = DateParser.parse(track.date);
                    Date now = new Date();
                    if (date != null) {
                        pubdateText = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubdateText = track.date;
                    }
                }

                final TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(name);
                }

                final TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                final TextView dateView = (TextView) findViewById(R.id.date_text);
                if (pubdateText != null && pubdateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(pubdateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                final TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(description != null ? description : getString(R.string.no_description));
                }

                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistView = (TextView) findViewById(R.id.artist_text);

                final String artistText = "";

                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The cache label is shown first, the download bar stays only while DOWNLOADING,
                // and the saved playback position moves the seek bar.
                refreshCacheStatus(track.uri);

                if (getCacheStatus(track.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreDownloadProgress(track.uri);

                // Example: 1800 seconds shows as the total time through formatDuration and sets
                // the seek bar max to 1,800,000.
                if (track.duration > 0) { // detail length in sec.
                    showTotalTime(TimeFormatter.formatDuration(track.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000); // set max in milli sec.
                    }
                }

                // Menus and buttons are refreshed last, once trackIndex points at the new episode.
                updateGotoTrackItem();
                updateMenuItems();

                // handle play pause button visibility dependent on current player / playing status
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
            }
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

    /**
     * Moves the seek bar and time label to the position saved for this file. A value of 0 or less
     * leaves both unchanged.
     */
    private void restoreDownloadProgress(final String file) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(file);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
        }
    }

    /**
     * Reads the service's overall state without checking which track it is on. Stopped resets the
     * bar and shows the cache state, or clears the text via STOPPED. Paused stops blinking and
     * shows PAUSED. Preparing shows buffering for a remote file that is not downloaded. Playing
     * restarts the seek bar ticker and shows the cache state or PLAYING.
     */
    private void syncWithService() {
        if (audioService != null) {
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            final AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                final String file = getCurrentFile();
                final CacheItem.CacheState cacheState = resolveCacheStatus(file, CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheState);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                final CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                showCacheStatus(cacheState);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            } else if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                final String file = getCurrentFile();
                final CacheItem.CacheState cacheState = resolveCacheStatus(file, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheState);
            }
        }
    }

    /**
     * Uses the same state-to-view mapping as syncWithService, but the receiver calls it only after
     * confirming that the broadcast is about this track.
     */
    private void updatePlaybackState(final AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()
                        && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. The whole buttons area is rewired to whichever
     * action that visible button stands for.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // UI updating
    //___________________________________________________________________________

    private Runnable progressRunnable = new Runnable() {
        // Ticks every second while the service plays and stops rescheduling once it pauses or
        // stops; updateSeekBar starts it again. Positions from another track are not shown, but
        // the ticker keeps going while the service plays.
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentMatches = false;
                if (playlist != null) {
                    currentMatches = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                }
                if (currentMatches) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // blinking for loading indication
    // -----------------------------------------------------------------
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips the time label between visible and invisible; statusVisible holds the
        // value for the next tick.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Stops the flashing; startBlinking is what makes the label visible again.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void startBlinking() {
        // Does nothing until showCurrentTime has looked up the time label, because the blink
        // runnable needs that view.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

}
