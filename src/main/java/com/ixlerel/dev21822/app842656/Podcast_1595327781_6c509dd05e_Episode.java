/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, delete and share it. onStart takes the playlist from the playlist manager, loads the
 * track index from saved state or the TRACK_INDEX extra, binds the audio service and the cache
 * service, and registers three local broadcast receivers; onStop saves the cache, unbinds both
 * services and unregisters the receivers. The play/pause buttons, seek bar, status text, download
 * bar and menu items are recomputed from the bound services whenever a connection arrives, a track
 * is loaded or a broadcast about the shown file's URI comes in. When a service is not bound, most
 * actions send an action Intent through startService instead of calling it directly.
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

public class Podcast_1595327781_6c509dd05e_Episode extends AndromoActivity
{
    /**
     * -1 means the id has not been looked up yet; onCreate fills it once from
     * AppUtils.getAnalyticsId, and loadTrack reads it to build the activity name.
     */
    int analyticsId = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its share icon; when
     * false it removes the share item from the menu.
     */
    private boolean showShareItem = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it applies to every instance; when false, onPrepareOptionsMenu hides the
     * download, cancel and delete items and the context menu leaves out the two download entries.
     */
    private static boolean cacheEnabled = true;

    /**
     * Playlist that the shown episode belongs to. It can be replaced by the audio service's own
     * instance when both describe the same playlist, so that the current index and playback state
     * are read from one object.
     */
    private Playlist playlist;
    /**
     * Index of the episode shown on this screen, which can differ from the playlist's current
     * (playing) index; -1 means nothing is loaded yet. Only loadTrack changes it, after getItem
     * returns an item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives; onStart checks both so a second bind is not requested while one is
     * pending, and onStop clears both.
     */
    private boolean serviceBinding, serviceBound;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService cacheService;
    /**
     * Same pair for the cache service: cacheBindRequested when the bind is requested, cacheBound
     * when the connection callback has run.
     */
    private boolean cacheBindRequested, cacheBound;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Defaults to STREAM and is overwritten in onStart from PodcastPreferences; the play button
     * and the MI_PLAY context item start playback in this mode, while MI_STREAM_AND_PLAY forces
     * STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Static helper shared by all instances; only isParentReachable uses it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Created with the activity, so it posts to the main thread's looper; it delays the status
     * refresh after a cached file is deleted.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The four menu item references are captured in onCreateOptionsMenu and stay null until the
     * options menu exists, which is why every user checks them for null.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views below are looked up lazily on first use; onStop clears statusText and seekBar so the
     * next lookup finds them again.
     */
    private ProgressBar downloadProgress;
    private TextView statusText;

    private SeekBar seekBar;
    private TextView currentTimeText, totalTimeText;
    private ImageButton playButton, pauseButton;
    private View buttonsView;

    /**
     * Flipped by the blink timer after each tick so the current-time label alternates between
     * visible and invisible.
     */
    private boolean labelVisible;

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the "material" key to the shared helper, which decides whether the parent screen
        // can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1595327781_6c509dd05e_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private SeekBar getSeekBar()
    {
        // Looks the view up only once per cache; returns null when the layout has no seek bar, so
        // callers test the result before using the field.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache service's own state for the file over the given default. Example: while a
     * track plays but its file is still downloading, the cache reports DOWNLOADING and that is
     * returned instead of PLAYING; with no bound cache service, or a NONE state, the default is
     * returned.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState currentState = (cacheService != null) ? cacheService.getState(filename) : CacheItem.CacheState.NONE;

        if (currentState != CacheItem.CacheState.NONE)
        {
            return currentState;
        }

        return defaultState;
    }

    /**
     * Tint used for the control icons and the text labels; it keeps its initial literal until
     * applyToolbarColor finds a color.
     */
    private int themeColor = 0xDFFFFFFF;

    /**
     * Chooses the tint and applies it to the play and pause icons and to the time, status, track
     * and date labels; any view missing from the layout is skipped.
     */
    private void applyToolbarColor(int resolvedTextColor)
    {
        int textColor = resolvedTextColor;

        // -1 means: take the text color from the toolbar theme
        if (textColor == -1)
        {
            // If the toolbar theme attribute resolves to 0, themeColor keeps its previous value,
            // so the views are repainted with the old tint.
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                textColor = ThemeUtils.getColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
                themeColor = textColor;
            }
        }
        else
        {
            themeColor = textColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(themeColor);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
        {
            statusView.setTextColor(themeColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(themeColor);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null)
        {
            trackView.setTextColor(themeColor);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null)
        {
            dateView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor)
    {
        // A vibrant color of -1 leaves both backgrounds untouched; the text color is applied
        // either way, and -1 there means taking it from the toolbar theme.
        if (vibrantColor != -1)
        {
            // Kept in the field so later code can reuse the swatch color; the controls strip and
            // the episode header both get it as their background.
            toolbarColor = vibrantColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Starts playback in the current preference mode; it is set on the play button and, while
     * nothing plays, also on the surrounding buttons container by updatePlayPauseButtons.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            startPlayback(playerMode);
            String extra = getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pauses only if the audio service is on this playlist and track; it is set on the pause
     * button and, while playing, on the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Handles the audio service binding: marks it bound, refreshes the seek bar, then reconciles
     * this screen's playlist with the service's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference that can yield null; then the connection is ignored and
            // serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            serviceBound = true;
            // Run before the playlist reconciliation so the seek bar first reflects whatever the
            // player is doing right now.
            updateSeekBarState();

            // Three cases: the service has no playlist yet, it has a different one, or it already
            // has this one.
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours, with player type 2,
                // the same value this class puts in PLAYER_TYPE extras and checks on STATE_CHANGED
                // broadcasts.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (!playlist.isSamePlaylist(servicePlaylist))
                {
                    // A different playlist is replaced only when its state is none of Preparing,
                    // Playing or Paused; while it is in one of these states, the service keeps its
                    // own playlist.
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) {
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) {
                            if (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                }
                else
                {
                    // Same playlist: adopt the service's instance so index and state are shared
                    // with the player.
                    playlist = servicePlaylist;
                }

                // The go-to-current item depends on the service's playlist, so the options menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track and the items match, the time
                // label stops blinking.
                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.currentState == AudioService.PlaybackState.Paused)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                }
            }
            else
            {
                // Opened without a playlist: adopt the service's playlist only if it is non-empty,
                // uses player type 2, and was recorded for this class (exact class name or one
                // containing the stored fragment); then show its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    if (servicePlaylist.size() > 0)
                    {
                        if (audioService.getPlayerType() == 2)
                        {
                            String currentActivity = Podcast_1595327781_6c509dd05e_Episode.this.getClass().getName();
                            if (currentActivity.equals(servicePlaylist.className) ||
                                currentActivity.contains(servicePlaylist.classNameFragment))
                            {
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only clears state; onStart binds again on the next start.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Handles the cache service binding: points it at the cache files, then refreshes status,
     * stored position and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheBound is set before the null check, so onStart does not request a new bind
            // while this connection is open even if the reference came back null.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (cacheService == null)
            {
                return;
            }

            // The same setCurrentFile and preloadCache pair is repeated in onStart when the
            // service is already bound; LOADED broadcasts for either file name refresh the menu.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1595327781_6c509dd05e_cache.dat");

            if (playlist != null)
            {
                // Uses trackIndex, the shown episode, not the playlist's current index.
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    updateCacheStatus(audioItem.uri);

                    // The stored position is restored only when the player is not on this track;
                    // otherwise the player's own position, via updateSeekBarState and
                    // POSITION_CHANGED broadcasts, drives the seek bar.
                    boolean servicePlaying = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex);

                    if (!servicePlaying)
                    {
                        restoreDownloadProgress(audioItem.uri);
                    }
                }

                refreshMenuItems();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts from both services are received through this manager, registered in
        // onStart and unregistered in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1595327781_6c509dd05e_activity_title);

        // Inflates the episode controls into the stub. With inflated id -1 (View.NO_ID) the
        // inflated root keeps the id from episode_controls instead of the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // All three control views register for the context menu, so a long press on any of them
        // opens the episode menu built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1)
        {
            analyticsId = AppUtils.getAnalyticsId(this, "com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e");
        }

        // The saved "Track" index is restored here. When playlist is still null at this point,
        // onStart fetches it and loads the restored index instead.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // Only runs when a playlist exists but no track was restored; the playlist is taken from
        // the manager again before loading the TRACK_INDEX extra.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist();

                loadTrack(index);
            }
        }

        // onDelayedAdLoad loads a banner into the same layout again.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the tint from the toolbar theme until a palette swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Item references are captured here so later code can toggle their visibility without
        // searching the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem)
        {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null)
            {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (miShare != null)
                {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Passes the inflater and menu to the base class's three-argument variant, whose result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the long-press menu afresh from the cache and playback state of the shown track; each
     * id goes in at most once through addMenuItemIfMissing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header is set before the service checks, so without a bound cache service or a
        // playlist the menu shows only the header and any items the base class added.
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null)
        {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        // Remote episodes that are not yet downloaded get download, cancel and stream entries;
        // every other case falls to the plain play branch.
        if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFileUrl()))
        {
            // Download entries need caching enabled and a state other than QUEUED, DOWNLOADING,
            // DOWNLOADED or PLAYING (see canDownload).
            if (cacheEnabled && canDownload(getCurrentFileUrl()))
            {
                addMenuItemIfMissing(menu, MI_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, MI_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUrl()))
            {
                addMenuItemIfMissing(menu, MI_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered only in states outside the five listed, for example NONE or
            // STOPPED, so a file already streaming, downloading, downloaded, playing or paused
            // gets no stream entry.
            CacheItem.CacheState state = getCacheState(getCurrentFileUrl());
            boolean isNoneOrSimilar =
                state != CacheItem.CacheState.STREAMING &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING &&
                state != CacheItem.CacheState.PAUSED;

            if (isNoneOrSimilar)
            {
                addMenuItemIfMissing(menu, MI_STREAM_AND_PLAY, R.string.audio_context_menu_stream);
            }

            // isPlayingCurrentTrack returns true only with a bound audio service, so the calls
            // after it run only when audioService is set.
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItemIfMissing(menu, MI_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItemIfMissing(menu, MI_STOP, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            if (audioService == null)
            {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, MI_PLAY, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Play is offered unless the shown track is the one playing right now; pause and
                // stop need the player to be on this track.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, MI_PLAY, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, MI_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, MI_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered only when the seek bar has moved past the start.
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItemIfMissing(menu, MI_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete appears whenever the shown file is in the cache, whichever branch ran above.
        if (cacheService.isDownloaded(getCurrentFileUrl()))
        {
            addMenuItemIfMissing(menu, MI_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Ids for the context items, added in onCreateContextMenu and dispatched in
     * onContextItemSelected; they must differ from each other.
     */
    private static final int MI_DOWNLOAD_AND_PLAY = 11;
    private static final int MI_DOWNLOAD = 12;
    private static final int MI_CANCEL_DOWNLOAD = 13;
    private static final int MI_STREAM_AND_PLAY = 14;
    private static final int MI_PLAY = 15;
    private static final int MI_PAUSE = 16;
    private static final int MI_STOP = 17;
    private static final int MI_REWIND = 18;
    private static final int MI_DELETE_DOWNLOAD = 19;

    /**
     * Adds an item only if no item with that id is already in the menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MI_PLAY:
            {
                startPlayback(playerMode);
                String extra2 = getActivityTitleForAnalytics();
                return true;
            }

            case MI_STREAM_AND_PLAY:
            {
                // Streams regardless of the preferred play mode.
                startPlayback(PlayMode.STREAM);
                String extra3 = getActivityTitleForAnalytics();
                return true;
            }

            case MI_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code gives each download its own PendingIntent, so an
                        // earlier pending play request is not reused for this one.
                        int requestCode = IdGenerator.nextId();

                        PendingIntent downloadIntent =
                            Podcast_1595327781_6c509dd05e.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD Intent carries the URI, AUTOPLAY true and the play
                        // PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.downloadWithOptions(getCurrentFileUrl(), false, true, downloadIntent);
                        }
                        else
                        {
                            Intent downloadServiceIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
                            downloadServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
                            downloadServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", downloadIntent);
                            startService(downloadServiceIntent);
                        }

                        String extra = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case MI_DOWNLOAD:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent downloadServiceIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
                    downloadServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                    startService(downloadServiceIntent);
                }
                return true;
            }

            case MI_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; there is no Intent fallback.
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }

            case MI_PAUSE:
            {
                // Pauses only when the player is on the shown track.
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;
            }

            case MI_STOP:
            {
                // Stop is sent whenever the service holds this playlist, whichever of its tracks
                // is loaded.
                if (isPlaylistPlaying())
                {
                    Intent audioIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            }

            case MI_REWIND:
            {
                // The player goes to position 0 and the stored position of the playlist's current
                // item is reset; the seek bar is reset only when the shown track is the playing
                // one.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            cacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case MI_DELETE_DOWNLOAD:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCache(getCurrentFileUrl());
                }
                else
                {
                    Intent cacheIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
                    startService(cacheIntent);
                }
                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Jumps to the playlist's current track; a toast explains why not when there is no
            // playlist or its current index is -1.
            case R.id.goto_current_track:
            {
                int messageRes;
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        loadTrack(currentIndex);
                        return true;
                    }
                    messageRes = R.string.no_current_track;
                }
                else
                {
                    messageRes = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences:
            {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
            }

            // Options-menu stop, rewind, download, cancel and delete follow the same rules as
            // their context-menu counterparts.
            case R.id.stop:
            {
                if (isPlaylistPlaying())
                {
                    Intent audioIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            }

            case R.id.rewind:
            {
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            cacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent downloadServiceIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
                    downloadServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                    startService(downloadServiceIntent);
                }
                return true;
            }

            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }

            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCache(getCurrentFileUrl());
                }
                else
                {
                    Intent cacheIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFileUrl());
                    startService(cacheIntent);
                }
                return true;
            }

            // Shares a line built from the episode. Example: title "Ep 5", artist "Ann" and album
            // "Talk" give "Ep 5 (Ann, Talk, abbreviated date) " followed by the episode URI; with
            // no episode found the activity title is shared.
            case R.id.share:
            {
                String shareText = "";

                String episodeTitle = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null)
                    {
                        shareText = episode.title;

                        String epAuthor = episode.artist;
                        String epSubtitle = episode.album;
                        String epDateStr = episode.date;

                        boolean hasAuthor = epAuthor != null && epAuthor.length() > 0;
                        boolean hasSubtitle = epSubtitle != null && epSubtitle.length() > 0;
                        boolean hasDate = epDateStr != null && epDateStr.length() > 0;

                        // Parts are joined with ", " inside one pair of parentheses; a date that
                        // does not parse adds nothing, so when the date is the only part the
                        // parentheses stay empty.
                        if (hasAuthor || hasSubtitle || hasDate)
                        {
                            shareText += " (";

                            if (hasAuthor)
                            {
                                shareText += epAuthor;

                                if (hasSubtitle)
                                {
                                    shareText += ", " + epSubtitle;
                                }

                                if (hasDate)
                                {
                                    Date date = DateParser.parse(epDateStr);
                                    if (date != null)
                                    {
                                        shareText += ", " + DateUtils.formatDateTime(Podcast_1595327781_6c509dd05e_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSubtitle)
                            {
                                shareText += epSubtitle;

                                if (hasDate)
                                {
                                    Date date = DateParser.parse(epDateStr);
                                    if (date != null)
                                    {
                                        shareText += ", " + DateUtils.formatDateTime(Podcast_1595327781_6c509dd05e_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(epDateStr);
                                if (date != null)
                                {
                                    shareText += DateUtils.formatDateTime(Podcast_1595327781_6c509dd05e_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            shareText += ")";
                        }

                        shareText += " ";
                        shareText += episode.uri;
                    }

                    // shareText stays empty only when no episode was found for trackIndex; then
                    // the activity title is kept.
                    if (shareText.length() > 0)
                    {
                        episodeTitle = shareText;
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The listening_to format string wraps the chosen text before it goes to the
                // system share chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
                startActivity(shareIntent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Background color taken from the toolbar palette swatch.
     */
    private int toolbarColor;

    /**
     * Recomputes the menu each time it is prepared. Go-to-current shows only when the service
     * holds this playlist and its current index is set and differs from the shown track; download,
     * cancel and delete follow the cache state of the shown file.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (goToCurrentItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(servicePlaying && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                goToCurrentItem.setVisible(false);
            }
        }

        if (cacheEnabled && cacheService != null && playlist != null)
        {
            String fileUrl = getCurrentFileUrl();

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isCacheable = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(fileUrl);

            if (downloadItem != null)
            {
                downloadItem.setVisible(isCacheable && canDownload(fileUrl));
            }

            if (cancelDownloadItem != null)
            {
                // Cancel shows while the file is queued or downloading; refreshMenuItems uses the
                // narrower downloading-only rule between menu preparations.
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(fileUrl));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFileUrl()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reuses this instance for a new request: the stored Intent is replaced, the playlist is
     * refreshed only if the manager has one, and an index of -1 keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist currentPlaylist = Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                this.playlist = currentPlaylist;
            }

            int idx = intent.getIntExtra("TRACK_INDEX", -1);
            if (idx != -1)
            {
                loadTrack(idx);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onBackPressed()
    {
        // finish() runs before the base class handles the back press.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A playlist restored through the binding or onNewIntent is kept; only a missing one is
        // fetched from the manager.
        if (playlist == null)
        {
            playlist = Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // An index already in trackIndex (restored or loaded earlier) wins over the
            // TRACK_INDEX extra.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int idx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1)
                    {
                        loadTrack(idx);
                    }
                }
            }
        }

        // Re-read on each start so a mode changed in the preferences screen applies on return.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Only binds here; BIND_AUTO_CREATE creates the audio service for the binding, and
        // startAudioService starts it explicitly once playback is requested. The PLAYER_TYPE extra
        // carries the same value 2 used everywhere else in this class.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            if (cacheService != null)
            {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadCache("Podcast_1595327781_6c509dd05e_cache.dat");
            }
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // it to null so the next start registers a new one.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Returns early when the audio service is not yet bound; the connection callback calls it
        // again.
        updateSeekBarState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Runs before the service reference is cleared below, so the cache can still be saved.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // A pending bind is also released: bindService was already called, so the connection is
        // unbound even if no callback arrived.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate as the shown track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Shows the episode at the given index and brings every dependent view, the menu and the
     * playback controls up to date; an index with no item leaves everything, trackIndex included,
     * unchanged.
     */
    private void loadTrack(int newTrackIndex)
    {
        if (playlist == null)
        {
            return;
        }

        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null)
        {
            return;
        }

        trackIndex = newTrackIndex;

        String titleText = item.title;
        String bodyCopy = item.description;

        String dateText = "";

        // A parseable date shows as an abbreviated span relative to now, rounded to minutes; an
        // unparseable one is shown as the raw string.
        if (item.date != null && item.date.length() > 0)
        {
            Date date = DateParser.parse(item.date);
            Date today = new Date();
            if (date != null)
            {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                dateText = item.date;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null)
        {
            titleTextView.setText(titleText);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // Shown 1-based: trackIndex 0 in a 12-item playlist gives the arguments 1 and 12.
            final String description = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackTextView != null)
            {
                trackTextView.setText(description);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackTextView != null)
            {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0)
        {
            if (dateTextView != null)
            {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateTextView != null)
            {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView bodyCopyTextView = (TextView) findViewById(R.id.description_text);
        if (bodyCopyTextView != null)
        {
            // A null description is replaced by the no_description text; an empty one is shown as
            // it is.
            if (bodyCopy == null)
            {
                bodyCopy = getString(R.string.no_description);
            }

            bodyCopyTextView.setText(bodyCopy);
        }

        TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
        View artistLine = (View) findViewById(R.id.artist_line);
        TextView artist = (TextView) findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0)
        {
            if (artistHeader != null)
            {
                artistHeader.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null)
            {
                artist.setText(artistText);
                artist.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeader != null)
            {
                artistHeader.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }
            if (artist != null)
            {
                artist.setVisibility(View.GONE);
            }
        }

        // Status text is taken from the cache state first; syncPlaybackState below can overwrite
        // it with the player's state.
        updateCacheStatus(item.uri);

        // The download bar stays visible only while the new file is still downloading, then the
        // stored position for the file is put on the seek bar.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        restoreDownloadProgress(item.uri);

        // item.duration is scaled by 1000 for the seek bar max, the same scale as the positions
        // the player reports; for example 95 gives a max of 95000. updateSeekBarState later
        // replaces the max with the player's own duration once the player is prepared on this
        // track.
        int duration = item.duration;
        if (duration > 0)
        {
            setTotalTime(TimeFormatter.formatDuration(duration));

            if (getSeekBar() != null)
            {
                seekBar.setMax(duration * 1000);
            }
        }

        updateGotoItem();

        refreshMenuItems();

        syncPlaybackState();

        String extra = getActivityTitleForAnalytics();

        new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
    }

    /**
     * Updates the go-to-current item only when its visibility must change, and rebuilds the menu
     * in that case only.
     */
    private void updateGotoItem()
    {
        if (goToCurrentItem != null)
        {
            boolean visible = goToCurrentItem.isVisible();

            // Visible when the service holds this playlist and the playlist's current track is not
            // the shown one.
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (visible != shouldBeVisible)
            {
                goToCurrentItem.setVisible(shouldBeVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack()
    {
        // False without a playlist; compares the playlist's current index with the shown index,
        // whatever the player's state.
        return (playlist != null ? playlist.getCurrentIndex() == trackIndex : false);
    }

    private boolean isPlaylistPlaying()
    {
        // True whenever the bound service holds this playlist, even if it is stopped.
        return (audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);
    }

    private boolean isPlayingCurrentTrack()
    {
        // Like isPlaylistPlaying but also needs the service's track to be the shown one; playing,
        // paused and stopped all count.
        return (audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex : false);
    }

    private boolean isCurrentFile(String filename)
    {
        // An empty or null name never matches, so the empty-string fallback of getCurrentFileUrl
        // cannot match an empty name.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl());
    }

    private void updateCacheStatus(String filename)
    {
        if (cacheService != null)
        {
            // Does nothing without a bound cache service, leaving the status text as it was.
            updateStatusText(cacheService.getState(filename));
        }
    }

    /**
     * Moves the seek bar to the position the cache service stored for the file; a stored 0 or less
     * leaves the bar and the time label untouched.
     */
    private void restoreDownloadProgress(String filename)
    {
        if (cacheService != null)
        {
            int lastProgress = cacheService.getProgress(filename);
            if (lastProgress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(lastProgress);
                    setCurrentTime(TimeFormatter.formatTime(lastProgress));
                }
            }
        }
    }

    /**
     * URI of the shown episode, used as the key for every cache call and for matching broadcasts;
     * an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUrl()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * False without a bound cache service; otherwise true for any state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, PAUSED or ERROR.
     */
    private boolean canDownload(String url)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheItem.CacheState currentState = cacheService.getState(url);

        return (currentState != CacheItem.CacheState.QUEUED &&
            currentState != CacheItem.CacheState.DOWNLOADING &&
            currentState != CacheItem.CacheState.DOWNLOADED &&
            currentState != CacheItem.CacheState.PLAYING);
    }

    private boolean isQueuedOrDownloading(String url)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheItem.CacheState currentState = cacheService.getState(url);

        // Used for the cancel entries; refreshMenuItems uses isDownloading instead.
        return (currentState == CacheItem.CacheState.QUEUED ||
            currentState == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isDownloading(String url)
    {
        if (cacheService == null)
        {
            return false;
        }

        return (cacheService.getState(url) == CacheItem.CacheState.DOWNLOADING);
    }

    private CacheItem.CacheState getCacheState(String url)
    {
        // NONE stands for "unknown" when the cache service is not bound.
        return (cacheService != null) ? cacheService.getState(url) : CacheItem.CacheState.NONE;
    }

    /**
     * Maps the audio service's state onto the buttons, seek bar, blinking label and status text;
     * does nothing when the service is unbound.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
        {
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();

        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBarState();
            startBlinking();

            // While playing, a cache state such as DOWNLOADING outranks PLAYING in the status
            // text.
            updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            stopBlinking();

            updateStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            startBlinking();

            updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            startBlinking();

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // "Buffering" is shown only for remote files that are not in the cache, or when
                // the cache service is unbound.
                if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call and syncs it either with the player (prepared and
     * on this track) or with the position stored in the cache; it also reinstalls the drag
     * listener and the play/pause buttons.
     */
    private void updateSeekBarState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null)
        {
            return;
        }

        boolean servicePlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

        if (audioService.isPrepared() && servicePlaying)
        {
            // The max is the player's duration, so positions from getPosition fit the bar
            // directly.
            seekBar.setMax(audioService.getDuration());

            int playerPosition = audioService.getPosition();
            if (playerPosition > 0)
            {
                seekBar.setProgress(playerPosition);
                setCurrentTime(TimeFormatter.formatTime(playerPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int playerDuration = audioService.getDuration();
            setTotalTime((playerDuration > 0) ? TimeFormatter.formatTime(playerDuration) : "0:00");

            if (audioService.isPlaying())
            {
                // Starts the once-per-second refresh; progressUpdater reposts itself while the
                // player keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // Not playing this track: the stored position is shown, or 0:00 when none is stored.
            AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

            if (cacheService != null && audioItem != null)
            {
                int lastProgress = cacheService.getProgress(audioItem.uri);
                if (lastProgress > 0)
                {
                    seekBar.setProgress(lastProgress);
                    setCurrentTime(TimeFormatter.formatTime(lastProgress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                // Without a cache service or an item only the bar is reset; the time label keeps
                // its text.
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the previous one on each call. Only user drags act: the player
        // seeks if it is on this track, the label follows, and the position is stored for the file
        // so a later startPlayback resumes from it via getSeekPosition. Without a bound audio
        // service a drag moves only the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        boolean servicePlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                        if (servicePlaying)
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (cacheService != null)
                        {
                            cacheService.setProgress2(getCurrentFileUrl(), progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // The pause button shows only when the player is playing this very track.
        updatePlayPauseButtons(audioService.isPlaying() && servicePlaying);
    }

    /**
     * Refreshes the seek bar from the player every second while it plays; when paused it does one
     * final update and does not reschedule, and it ends at once if the seek bar or the service is
     * gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar == null || audioService == null)
            {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused())
            {
                boolean servicePlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                if (servicePlaying)
                {
                    int playerPosition = audioService.getPosition();
                    if (playerPosition > 0)
                    {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime(TimeFormatter.formatTime(playerPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // keep updating the seek bar while playing

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause and points the buttons container at the opposite action,
     * so tapping it while playing pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the shown track along one of three paths: local or asset files play at once; a
     * remote, non-live file plays if it is downloaded or the mode is STREAM; otherwise a download
     * with autoplay is queued.
     */
    private void startPlayback(PlayMode playerMode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // The playlist is handed to the service before the PLAY Intent, so the TRACK_INDEX extra
        // refers to this playlist.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setShouldPlay(true);
        }

        Intent audioIntent;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
        {
            return;
        }

        if (audioItem.isLocal() || audioItem.isAsset())
        {
            audioIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);

            // Playback resumes from the seek bar's position, which is also stored for the file.
            int seekTo = getSeekPosition();

            audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekTo);

            if (cacheService != null)
            {
                cacheService.setProgress2(audioItem.uri, seekTo);
            }

            updateStatusText(CacheItem.CacheState.PLAYING);

            startAudioService(audioIntent);
        }
        else if (!audioItem.isLiveStream() && audioItem.isRemote())
        {
            if (cacheService != null)
            {
                if (cacheService.isDownloaded(audioItem.uri))
                {
                    audioIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);

                    int seekTo = getSeekPosition();

                    audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekTo);

                    cacheService.setProgress2(audioItem.uri, seekTo);

                    // Status shows STREAMING if the service is already streaming this same file,
                    // otherwise PLAYING.
                    boolean isStreaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming());

                    updateStatusText(isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                    startAudioService(audioIntent);
                }
                else
                {
                    if (playerMode == PlayMode.STREAM)
                    {
                        audioIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);

                        int seekTo = getSeekPosition();

                        audioIntent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekTo);

                        cacheService.setProgress2(audioItem.uri, seekTo);

                        // In stream mode the status is PLAYING when the service already plays this
                        // file from the cache, otherwise STREAMING.
                        boolean isCached = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache());

                        updateStatusText(isCached ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                        startAudioService(audioIntent);
                    }
                    else
                    {
                        // Download mode: nothing happens when the file is already queued,
                        // downloading, downloaded or playing; otherwise the download needs
                        // external storage, and a toast reports when it cannot start.
                        if (canDownload(audioItem.uri))
                        {
                            String fileUrl = audioItem.uri;

                            if (fileUrl != null && fileUrl.length() > 0)
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    int seekTo = getSeekPosition();

                                    cacheService.setProgress2(audioItem.uri, seekTo);

                                    int requestCode = IdGenerator.nextId();

                                    PendingIntent downloadIntent =
                                        Podcast_1595327781_6c509dd05e.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                                    // The PendingIntent built with a fresh request code plays this
                                    // track once the download finishes.
                                    boolean started = cacheService.downloadWithOptions(fileUrl, false, true, downloadIntent);

                                    if (!started)
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }

                            return;
                        }
                    }
                }
            }
            else
            {
                // Remote files need the cache service even when streaming, so without it only an
                // error toast is shown.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Current seek bar position, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition()
    {
        int seekTo = 0;
        if (getSeekBar() != null)
        {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Starts the service with the Intent, then binds if not bound; when already bound no
     * connection callback follows, so the seek bar is refreshed here.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBarState();
        }
    }

    // toggles the current time label on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                // The label is set from labelVisible before the flip, so successive ticks
                // alternate visible and invisible.
                currentTimeText.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Pauses only when the player is on the shown track; the cache state is set to PAUSED before
     * the PAUSE Intent goes out.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
            {
                if (cacheService != null)
                {
                    cacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
                }

                Intent audioIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
        }
    }

    /**
     * Lazily looked-up label; the text is dropped when the layout has no such view.
     */
    private void setTotalTime(String formattedTime)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(formattedTime);
        }
    }

    private void setCurrentTime(String formattedTime)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(formattedTime);
        }
    }

    /**
     * Writes free text into the status label, for example buffering or byte counts, instead of a
     * cache-state label.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the status; every other state shows the label the state itself
     * provides.
     */
    private void updateStatusText(CacheItem.CacheState state)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The label is reset to 0:00 even when there is no seek bar.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Needs currentTimeText to be set already, which happens on the first setCurrentTime; until
     * then no blinking starts. The label is forced visible right after the timer starts.
     */
    private void startBlinking()
    {
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.start();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, except that cancel uses isDownloading and
     * caching being disabled is not checked; the menu is rebuilt only when some visibility
     * actually changed.
     */
    private void refreshMenuItems()
    {
        boolean needSupportInvalidate = false;

        if (cacheService != null && playlist != null)
        {
            String url = getCurrentFileUrl();

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isCacheable = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(url);

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = isCacheable && canDownload(url);

                if (visible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    needSupportInvalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isCacheable && isDownloading(url);

                if (visible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needSupportInvalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFileUrl());

                if (visible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    needSupportInvalidate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    needSupportInvalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    needSupportInvalidate = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    needSupportInvalidate = true;
                }
            }
        }

        if (needSupportInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reacts to the audio service's broadcasts: state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev21822.app842656.extra.CURRENT_ITEM");

                // A broadcast for another player type, another item or a current index other than
                // the shown one resets this screen to "not playing". Example: the playlist's
                // current index is 4 while track 2 is shown, so the seek bar is reset and play is
                // shown.
                if (playerType != 2 || playlist == null || currentItem == null ||
                    playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
                else
                {
                    // The STATE extra must name a PlaybackState constant; valueOf throws on an
                    // unknown or null name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    if (newState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBarState();
                        startBlinking();

                        String filename = getCurrentFileUrl();

                        CacheItem.CacheState downloadingState = resolveCacheState(filename, CacheItem.CacheState.PLAYING);

                        updateStatusText(downloadingState);
                    }
                    else if (newState == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();

                        updateStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (newState == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlinking();

                        String filename = getCurrentFileUrl();

                        CacheItem.CacheState stoppedState = resolveCacheState(filename, CacheItem.CacheState.STOPPED);

                        updateStatusText(stoppedState);
                    }
                    else if (newState == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // The go-to-current item is reconsidered only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
            }
            else if ("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action))
            {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");

                // Only positions for the shown file move the seek bar; each one is also stored so
                // playback can resume from it.
                if (isCurrentFile(filename))
                {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (cacheService != null)
                    {
                        cacheService.setProgress2(filename, seekPosition);
                    }
                }
            }
            else if ("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // now-playing text is not shown on this screen
            }
            else if ("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action))
            {
                int currentTrackIndex = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", -1);

                // Follows the service to its new track whenever it holds this playlist and the
                // index differs from the shown one. Example: the player moves from track 3 to 4
                // while track 3 is shown, so track 4 is loaded.
                if (currentTrackIndex != trackIndex && isPlaylistPlaying())
                {
                    loadTrack(currentTrackIndex);
                }
            }
            else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the audio service is bound.
                if (audioService != null)
                {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to progress, cancel and error broadcasts from the file downloader, for the shown file
     * only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.TOTAL_BYTES", 0);

                    // A total of 0 means the size is unknown: only the downloaded byte count is
                    // shown and the bar is left as it is.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Byte counts are longs, while ProgressBar takes ints, so both go through
                        // TimeFormatter.formatSize. The bar hides itself once progress reaches the
                        // max.
                        int progressValue = TimeFormatter.formatSize(progressBytes);
                        int maxValue = TimeFormatter.formatSize(totalBytes);

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility((progressValue < maxValue) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menu visibility follows, since a running download hides the download item
                    // and shows cancel.
                    refreshMenuItems();
                }
            }
            else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();

                    refreshMenuItems();
                }
            }
            else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();

                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts; apart from LOADED, which is matched on the cache file
     * name, each action applies only to the shown file's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                // Only the two cache files this screen points the service at trigger a menu
                // refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1595327781_6c509dd05e_cache.dat")))
                {
                    refreshMenuItems();
                }
            }
            else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    refreshMenuItems();
                }
            }
            else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    hideDownloadProgress();

                    refreshMenuItems();

                    updateStatusText(CacheItem.CacheState.DOWNLOADED);

                    // On completion, the player's current position is stored together with the
                    // DOWNLOADED state. When the audio service is unbound or not on this track,
                    // the position stays -1 and only the state is written.
                    if (cacheService != null && playlist != null)
                    {
                        int progress = -1;

                        if (isPlayingCurrentTrack())
                        {
                            progress = audioService.getPosition();
                        }

                        if (progress != -1)
                        {
                            cacheService.setProgressWithState(fileUrl, progress, CacheItem.CacheState.DOWNLOADED);
                        }
                        else
                        {
                            cacheService.setState(fileUrl, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    // The "deleted" message stays for 4500 ms, after which the status falls back
                    // to the player's state or the file's cache state and the menu is refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (uiHandler != null)
                    {
                        uiHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                // The delayed task can run after onStop, so each service reference
                                // is checked again at that time.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (cacheService != null)
                                    {
                                        updateStatusText(cacheService.getState(getCurrentFileUrl()));
                                    }
                                }
                                else if (cacheService != null)
                                {
                                    updateStatusText(cacheService.getState(getCurrentFileUrl()));
                                }

                                refreshMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1595327781_6c509dd05e_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");

                // A cancel from the cache service does not hide the download bar; only the
                // downloader's CANCELLED does.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);

                    refreshMenuItems();
                }
            }
            else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    // A non-empty error message is shown in the error_message format; without one
                    // the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    refreshMenuItems();
                }
            }
            else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
                {
                    String stateString = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATUS");
                    if (stateString != null)
                    {
                        // The STATUS extra must name a CacheState constant; valueOf throws on an
                        // unknown name.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);

                        updateStatusText(state);

                        refreshMenuItems();
                    }
                }
            }
        }
    }
}
