/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and track metadata
 * for it through a bound audio service, a bound audio cache service and a playlist manager
 * service. In onCreate the playlist is either built at once from resource arrays or requested from
 * the playlist manager, which answers through PlaylistManagerReceiver; updateList then hands it to
 * the EpisodeAdapter. onStart binds both services and registers four local broadcast receivers,
 * and onStop unbinds and unregisters them, so cache calls and broadcasts only reach the activity
 * between those two calls. When a service connects, the playlist is attached to the audio service
 * where they match, and CacheSyncTask reconciles cache records with files on storage. Row taps
 * open the episode screen, while context menu and toolbar actions become service calls or intents;
 * ringtone-style actions pass through a write-settings and storage-permission chain that parks the
 * request in pendingType and pendingTrackIndex.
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
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click, row-tap and row-context-menu listener, which is why updateList
 * passes this three times to the EpisodeAdapter constructor.
 */
public class Podcast_1595327781_6c509dd05e extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.TrackClickListener, EpisodeAdapter.TrackContextMenuListener {
    /**
     * Intent extra read in onCreate into autoPlayTrack; a value of 0 or more asks for that row to
     * start once both the playlist and the audio service are available.
     */
    public static final String AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    /**
     * Cache file preloaded into the cache service on connect and on each later onStart; a LOADED
     * broadcast naming this file or cacheFilename starts a cache sync.
     */
    public static final String PERSIST_FILENAME = "Podcast_1595327781_6c509dd05e_cache.dat";
    /**
     * JSON file the playlist manager loads from, expands into and saves to; also used to build the
     * reload intent nested inside every play PendingIntent.
     */
    public static final String PLAYLIST_FILENAME = "Podcast_1595327781_6c509dd05e_playlist.json";
    /**
     * Preferences file that in this class holds only the REPEAT_MODE entry; the list position and
     * track entries below go to the activity's own getPreferences file instead.
     */
    public static final String SHARED_PREFS_NAME = "com.ixlerel.dev21822.app842656.SoundBoardActivity";
    /**
     * Keys written together by saveScrollPosition; only the list position is read back, by
     * restoreScrollPosition when updateList runs.
     */
    public static final String SHARED_PREF_POS = "listIndex";
    public static final String SHARED_PREF_CURRENT_TRACK = "currentTrack";
    public static final String SHARED_PREF_TRACK_STATE = "playerState";
    /**
     * Bundle key under which statusText is saved in onSaveInstanceState and reapplied to the title
     * label in onCreate.
     */
    public static final String STATUS_TEXT = "StatusText";

    /**
     * Name the cache service is told to use as its current file, both on connect and on each
     * onStart while still bound.
     */
    private static final String cacheFilename = "audio_cache.dat";

    /**
     * Request code for the system write-settings screen, checked only in onActivityResult; the
     * ringtone permission requests use the type codes 1 to 3 instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Ringtone types passed to the ringtone service.
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    /**
     * Service-side values are 1, 2 and 4, while menu and permission codes are 1, 2 and 3;
     * setAudioWithPermission and onRequestPermissionsResult translate code 3 to ALARM_SOUND, and
     * ringtoneTypeName accepts only these three values.
     */
    private static final int ALARM_SOUND = 4;

    /**
     * Static, so shared by every instance; when false onTrackContextMenu leaves out both download
     * entries but still offers cancel download and stream.
     */
    private static boolean downloadEnabled = true;

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Playlist shown in the list; set in onCreate, replaced by the playlist manager broadcasts and
     * possibly by the audio service's own copy in audioConnection, and null until one of these
     * runs.
     */
    private Playlist playlist;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed in onStart from PodcastPreferences; the service intents built in this class send
     * the fixed player type 2.
     */
    private PlayMode playerType = PlayMode.STREAM;

    // App id, used by share function.
    int appId = -1;

    /**
     * A value of -1 in both fields means no ringtone request is pending; they carry the type code
     * and row across the permission dialog, the write-settings screen and the permission
     * callbacks, and every exit path of that chain resets them.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created on first use by setRepeatMode and reused, so each repeat change puts new text on the
     * same toast.
     */
    private Toast toast = null;

    // Saved colors for toolbar, etc.
    private int toolbarColor;
    @SuppressWarnings("unused")
    private int flagA = 0xDFFFFFFF, flagB = 0xDFFFFFFF;

    // Media services and related
    String trackInfoTitle;
    /**
     * Texts for the track info dialog: written by showTrackInfo, read by onPrepareDialog, and
     * saved and restored through the instance state bundle so a showing dialog can be refilled
     * after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * audioBinding is set when bindService is called and stays set until onStop; audioBound is set
     * in onServiceConnected; onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Assigned only by audioConnection and cleared in onDestroy; a disconnect leaves the reference
     * in place, and every use in this class is preceded by a null check or by isPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * cacheBindRequested is set before bindService and cacheBound once connected; onStop unbinds
     * if either is true, then clears both flags and cacheService.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheApi cacheApi;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no auto-play; it is reset to -1 the first time updateList or audioConnection finds
     * both a playlist and a service, so a requested row starts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set false in onCreate; when true, updateList or audioConnection plays row 0 once and clears
     * it.
     */
    private boolean startFromBeginning;

    // Seekbar for current track.
    private SeekBar seekBar;
    /**
     * Label views looked up lazily by setCurrentTimeText and setStatusText and then cached; onStop
     * drops trackTitleText so it is looked up again.
     */
    private TextView currentTimeText;
    private TextView trackTitleText;
    /**
     * Flipped on each blink timer tick to alternate the time label between visible and invisible.
     */
    private boolean labelVisible = false;

    // Dropdown menu items
    private boolean ringtoneEnabled = false;
    /**
     * While false, the matching ringtone, notification or alarm action is ignored in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the context menu share entry and its handling; showShareItem decides in
     * onCreateOptionsMenu whether the toolbar share item stays.
     */
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * True while the track info dialog is up; set by showTrackInfo, cleared by the dialog's OK and
     * cancel handlers, and saved across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; set before showDialog(DIALOG_GET_TRACK_INFO),
     * parcelled into the saved state, and cleared by showTrackInfo, by cancelling the progress
     * dialog or in onDestroy.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata loader, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * URL of the last live stream for which no stream info came back; isNewHtml treats it as
     * already tried, so the next info request for it shows an empty dialog without fetching. Saved
     * in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Refresh menu item whose action view is expanded as progress; null while the menu is not
     * built or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress ran before the menu existed; onCreateOptionsMenu then starts
     * the progress. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist can be
     * expanded.
     */
    private boolean needRefresh;
    /**
     * True when the playlist comes from the manager's load or expand steps rather than a direct
     * build; onStop and onRestart only save or re-check such playlists.
     */
    private boolean playlistExpandable;

    // Used for updating the currently playing text label.
    private String statusText;

    // Used in metadata display.
    private View trackInfoView;

    /*
     * Listen for state changes coming from the audio service while we are playing our playlist
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives audio service broadcasts between onStart and onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service holds this activity's playlist, so another
            // list's playback neither moves this seek bar nor overwrites the status label.
            String action = intent.getAction();

            // Test if we really need to handle these broadcasts
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so each row re-reads its playback and cache
                // state.
                RecyclerView.Adapter adapter = Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent; the seek bar and the
                    // formatted time label are updated together.
                    int position = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // Also update time displays
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
                // The ERROR_MESSAGE extra becomes the status label text and is also kept in
                // statusText for the saved state.
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                if (filename != null) {
                    setStatusText(filename);
                }
            }
        }
    }

    /*
     * Listen for events coming from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives playlist manager broadcasts; load and expand results replace the playlist,
            // a failed load falls back to expanding, and an expand error stops the refresh
            // progress.
            String action = intent.getAction();

            if ("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is true when the service holds no playlist yet or already holds this
                // one, meaning the loaded copy may be handed to the service without taking over
                // another list.
                boolean playing = false;
                if (audioService != null) {
                    Playlist currentlyPlaying = audioService.getPlaylist();
                    playing = currentlyPlaying == null || currentlyPlaying.isSamePlaylist(playlist);
                }
                // Modes are read before the field is replaced: currentShuffleMode reads the old
                // playlist, and currentRepeatMode prefers the saved preference, so both choices
                // carry over to the newly loaded copy.
                Playlist.RepeatMode playlistRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    // The service is attached first, then the list is redrawn with the possibly
                    // remapped current index.
                    attachPlayerIfMatching(playlist);
                    updateList();

                    // Only the loaded path saves here; the expanded path skips it because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylistToFile();

                    // playing can only be true with a non-null audioService, so this call never
                    // runs without a service.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand the playlist ourself.
                expandPlaylist();
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was expanded.  Need to attach the player if applicable.
                boolean playing = false;
                // Same attach sequence as for a loaded playlist, minus the save, followed by
                // stopping the refresh progress started by expandPlaylist.
                if (audioService != null) {
                    Playlist currentlyPlaying = audioService.getPlaylist();
                    playing = currentlyPlaying == null || currentlyPlaying.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode playlistRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast_1595327781_6c509dd05e_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    attachPlayerIfMatching(playlist);
                    updateList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved to disc.
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING needs
                // handling, by stopping the refresh progress.
                String status = intent.getStringExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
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

    // Called after playlist loaded or expanded
    private void attachPlayerIfMatching(Playlist playlist) {
        // With no service or no playlist nothing happens; a service holding no playlist gets the
        // new one directly.
        if (audioService != null && playlist != null) {
            Playlist currentlyPlaying = audioService.getPlaylist();
            if (currentlyPlaying != null) {
                Playlist.checkState();
                // When the service holds a list other than this.playlist, a list that is not the
                // same playlist leaves the service untouched; a copy of the same playlist gets its
                // current index remapped to the item the service is actually playing.
                if (!currentlyPlaying.isEqualTo(this.playlist)) {
                    if (!currentlyPlaying.isSamePlaylist(playlist)) {
                        return;
                    }
                    int track = currentlyPlaying.getCurrentIndex();
                    // Example: the service is on index 3 but a refresh inserted an episode at the
                    // top; getItem(3) is now a different item, so the service's current item is
                    // searched for, first with indexOf and then by URI, and lands on 4. With no
                    // current item the index becomes -1.
                    if (track == -1 || !AudioItem.areSame(playlist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            track = playlist.indexOf(currentTrack);
                            if (track == -1) {
                                track = playlist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(track)) {
                        playlist.setCurrentIndex(track);
                    }
                }
                // The live player state is copied so menus and rows reflect it, then the playlist
                // is attached to the service with player type 2.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Background pass over every playlist item that reconciles cache records with files on
     * storage, resumes queued downloads and corrects stale playing marks; it returns whether any
     * record changed, so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The outer field is read once into a local so the whole pass uses one service even if
            // onStop nulls the field meanwhile.
            final AudioCacheService cacheService = Podcast_1595327781_6c509dd05e.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Storage availability and download permission are checked once per run rather
                // than per item.
                final boolean externalDirMounted = StorageUtils.isStorageAvailable();
                final boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                // Also sync any download states.
                if (audioService != null) {
                    // playing means the service holds this playlist; otherwise the current item is
                    // AudioItem.empty(), which each row is compared against.
                    final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    final int numTracks = playlist.size();

                    // isCancelled is checked on each iteration so cancel(true) from startCacheSync
                    // or onStop ends the pass early.
                    for (int i = 0; i < numTracks && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean currentTrack = audioItem.isSameAs(current);
                        boolean cacheChanged = false;

                        if (cacheService.hasItem(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            // Example: a record flagged downloaded whose file is gone, or whose
                            // storage is not mounted, is flipped to not downloaded, so the context
                            // menu offers download again instead of delete.
                            if (cacheItem.downloaded) {
                                boolean recorderFileFound = externalDirMounted && isCachedFilePresent(cacheItem.fileName);
                                if (!recorderFileFound) {
                                    cacheService.setDownloaded(url, false);
                                    cacheChanged = true;
                                }
                            } else {
                                // Reverse case: the state says DOWNLOADED while the flag is off; a
                                // present file sets the flag, a missing one resets the state to
                                // NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean recorderFileFound = externalDirMounted && isCachedFilePresent(cacheItem.fileName);
                                    if (recorderFileFound) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items resume downloading only while downloads are allowed,
                            // and only for remote items that are not live streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playing || !currentTrack) {
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // Set the cache state of the currently playing track so it shows up
                        // correctly in the list.
                        if (playing && currentTrack) {
                            // The current track's mark then follows the live service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                        // changed accumulates over the loop, so one changed row is enough to
                        // trigger a redraw.
                        changed |= cacheChanged;
                    }
                } else {
                    // Without the audio service only the file-presence checks run; queued
                    // downloads and playing marks are left as they are.
                    final int numTracks = playlist.size();
                    for (int i = 0; i < numTracks && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (cacheService.hasItem(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean recorderFileFound = externalDirMounted && isCachedFilePresent(cacheItem.fileName);
                                if (!recorderFileFound) {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean recorderFileFound = externalDirMounted && isCachedFilePresent(cacheItem.fileName);
                                    if (recorderFileFound) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // result is the value returned by doInBackground; cancelled runs and runs that changed
            // nothing skip the redraw.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * True only when a cache service is bound, the name is non-empty and that file exists under
     * the service's cache path; called from CacheSyncTask's background pass.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getCachePath(), fileName).exists();
    }

    /**
     * Called when either service connects and when the cache reports one of this activity's files
     * loaded.
     */
    private void startCacheSync() {
        // The earlier sync is cancelled, so onStop's cancel of the latest reaches every sync.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Looks the label up on first use and keeps it; when the view does not exist the call changes
     * nothing.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * Created with the activity, so it posts to the main thread; used to run dialog updates after
     * the current callback returns.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Lowercases the type name and appends the suffix, giving "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code keeps this PendingIntent apart from others that differ only in extras,
     * since PendingIntent matching ignores extras; callers pass a fresh IdGenerator id.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int audioIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, audioIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the explicit PLAY intent for the audio service with the track index, player type 2,
     * the playlist id when known, the manager's action prefix, the title when non-empty, and a
     * nested PendingIntent that reloads PLAYLIST_FILENAME through the manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int audioIndex, String title) {
        Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", audioIndex);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1595327781_6c509dd05e_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1595327781_6c509dd05e_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // Each call takes a new id so this nested PendingIntent is not matched to one created
        // earlier.
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Example: title "Intro", no album, artist "Host" and a parsable air date give "Intro (Host,
     * short date) " followed by the URI, all wrapped in the listening_to string. With an album the
     * order is album, artist, date. Without a title the URI alone is used, and with neither an
     * empty string is wrapped.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String currentTrackTitle = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            currentTrackTitle = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String airDate = audioItem.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAirDate = airDate != null && airDate.length() > 0;
            if (hasAlbum || hasArtist || hasAirDate) {
                String suffix = " (";
                if (hasAlbum) {
                    suffix += album;
                    if (hasArtist) {
                        suffix += ", " + artist;
                    }
                    if (hasAirDate) {
                        Date date = DateParser.parse(airDate);
                        suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasArtist) {
                    suffix += artist;
                    if (hasAirDate) {
                        Date date = DateParser.parse(airDate);
                        suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAirDate) {
                    Date date = DateParser.parse(airDate);
                    suffix += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                suffix += ")";
                currentTrackTitle += suffix;
            }
            currentTrackTitle += " " + audioItem.uri;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            // Has track name but no title.
            currentTrackTitle = audioItem.uri;
        }
        return getString(R.string.listening_to, currentTrackTitle);
    }

    /**
     * Maps the service values 1, 2 and 4 to display names and throws for any other value, so
     * callers must pass RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND; passing the menu code 3 would
     * throw.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RINGTONE:
                resId = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Second step of the ringtone chain, after write-settings: checks storage write permission,
     * requests it if missing, and calls setAudioAs at once only when it is already granted. The
     * type code doubles as the permission request code, which is how onRequestPermissionsResult
     * knows which sound to set.
     */
    private void setAudioWithPermission(int type, int position) {
        // Check for external storage access.  If we don't have it ask for it.
        pendingType = type;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, a dialog explains first; OK requests the
            // permission with pendingType as the code, Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1595327781_6c509dd05e.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Skip saving and reset everything.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Skip saving and reset everything.
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // Both request paths return with the pending fields still set;
            // onRequestPermissionsResult resets them after acting.
            return;
        }
        // Example: the alarm action passes code 3, which becomes ALARM_SOUND, value 4, for the
        // service.
        switch (type) {
            case 1:
                setAudioAs(pendingTrackIndex, RINGTONE);
                break;
            case 2:
                setAudioAs(pendingTrackIndex, NOTIFICATION_SOUND);
                break;
            case 3:
                setAudioAs(pendingTrackIndex, ALARM_SOUND);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order for mounted storage, a playlist, a valid row, a track that is not a live
     * stream and, for ringtones only, a phone-capable device, each failure ending in a toast; on
     * success SetRingtoneService receives the item, the playlist's audio folder and the type.
     */
    private void setAudioAs(int position, int type) {
        String text;
        int duration = Toast.LENGTH_LONG;

        if (!isExternalStorageMounted()) {
            text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, text, duration).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
            } else {
                if (audioItem.type.isLiveStream()) {
                    text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                    Toast.makeText(this, text, duration).show();
                } else if (!isPhoneCapable() && type == RINGTONE) {
                    // Warn, unable to set ringtone on Wi-Fi only device.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, duration).show();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
     * ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev21822.app842656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Starts the given row on the audio service. The playlist's current index moves first in every
     * case, but playback needs an adapter, an item at that row and a service reference.
     */
    private void playTrackAt(int value) {
        if (playlist != null) {
            playlist.setCurrentIndex(value);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
        AudioItem ai = adapter != null ? (AudioItem) adapter.getItem(value) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play action comes from the service itself and carries the row index.
            startIntent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", value);
            // Resume from the saved position, if any.
            if (cacheService != null) {
                int position = cacheService.getProgress(ai.uri);
                // A negative saved progress leaves SEEK_TO out; a saved 0 is still sent.
                if (position >= 0) {
                    startIntent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", position);
                }
            }
            startService(startIntent);

            // Dropping the cached label makes the next setStatusText look the view up again.
            trackTitleText = null;
            // Binds with the play intent when no connection is up yet, marking audioBinding so
            // onStart does not bind again.
            if (!audioBound) {
                audioBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Receives cache service broadcasts between onStart and onStop and redraws rows or shows
     * toasts as cache records change.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Called after state has changed.  Style the track row as needed.
                RecyclerView.Adapter adapter = Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
                // Tell the user.
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                // The deletion toast appears only for URIs in this playlist, so deletions of other
                // lists' files stay silent.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1595327781_6c509dd05e.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                // Only loads of this activity's two cache files start a sync and redraw; loads of
                // other files are ignored.
                if (filename != null && (filename.equals(cacheFilename) || filename.equals(PERSIST_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action)) {
                // No need to alert the user if cancelled.
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message from the cache is shown as a long toast.
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                if (filename != null && filename.length() > 0) {
                    Toast.makeText(Podcast_1595327781_6c509dd05e.this, filename, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Receives metadata loader results and does the UI work in a runnable posted to uiHandler.
     * Both loader fields are cleared first, so a later cancel or onDestroy has nothing left to
     * stop.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String streamInfo;
                    // StreamInfo.empty() is compared with !=, so only the very object it returns
                    // counts as having no info.
                    if (info != null && info != StreamInfo.empty()) {
                        // Example: item "Morning Show" with stream song "Song A" gets a title of
                        // "Morning Show", a blank line, then "Song A"; an empty song title keeps
                        // the item title alone.
                        String newline = System.getProperty("line.separator");
                        // Show the stream title below the item title, if there is one.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
                        // A non-zero status shows the online text, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        streamInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        streamInfo = "";
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are blanked so showInfoRow hides their rows; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that produced no info is remembered, so the next info request
                    // for it shows an empty dialog at once instead of starting another loader.
                    if (audioItem.type.isLiveStream() && (info == null || info == StreamInfo.empty())
                            && isNewHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Return from the system write-settings screen: when writing is now allowed and a request is
     * pending, the chain continues to the storage-permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        setAudioWithPermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    // Skip saving and reset everything.
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the type codes from setAudioWithPermission and are translated
        // here to service values, so 3 becomes ALARM_SOUND; other codes go to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, NOTIFICATION_SOUND);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, ALARM_SOUND);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // After permission check, reset the pending request.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6.0 no special permission exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Counts the device as capable when the telephony service is missing; otherwise only
     * PHONE_TYPE_NONE marks it as Wi-Fi-only, which blocks the ringtone case in setAudioAs.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // If phone state available, see if capable of phone functions
            int phoneType = tm.getPhoneType();
            capable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return capable;
    }

    /**
     * The text is kept even when the label is absent, so onSaveInstanceState can still save it.
     */
    private void setStatusText(String value) {
        // Store text in case we need it later.
        statusText = value;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(value);
        }
    }

    /**
     * Managed dialog ids for showDialog and removeDialog: the track info dialog and the progress
     * dialog shown while its data loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The managed-dialog framework calls this once per id and reuses the result; per-showing setup
     * lives in onPrepareDialog, and removeDialog forces a fresh build next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running loader and removes the dialog so the next request
                // builds it anew; without a loader the dialog is only cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                AlertDialog.Builder builder;
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and back both clear showingTrackInfo, which onPrepareDialog
                                // and the saved state depend on.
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

    /**
     * Runs before each showing of a managed dialog: fills the info dialog's rows, or starts the
     * metadata loader for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The rows are filled only while showingTrackInfo is set; showTrackInfo sets it
                // right before showDialog.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Also toggle visibility of heading, line.
                        TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                        View heading;
                        View lineView;
                        TextView info;
                        if (t != null) {
                            // A null or empty title shows the no-title placeholder string.
                            t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Show/hide artist info.
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        showInfoRow(heading, lineView, info, trackInfoArtist);

                        // Show/hide album info.
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        info = (TextView) trackInfoView.findViewById(R.id.album_text);
                        showInfoRow(heading, lineView, info, trackInfoAlbum);

                        // Show/hide year info.
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        info = (TextView) trackInfoView.findViewById(R.id.year_text);
                        showInfoRow(heading, lineView, info, trackInfoYear);

                        // Show/hide shoutcast info.
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        showInfoRow(heading, lineView, info, trackInfoShoutcast);

                        // Show/hide description info.
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        info = (TextView) trackInfoView.findViewById(R.id.description_text);
                        showInfoRow(heading, lineView, info, trackInfoDescription);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the ScrollView lays out the new text, and only when a description is
                        // present.
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0 && info != null) {
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;

            case DIALOG_GET_TRACK_INFO:
                final AudioItem audioItem = this.gettingTrackInfo;
                if (audioItem != null) {
                    MetadataCallback callbacks = new MetadataCallback() {
                        @Override
                        public void onStreamInfoAvailable(StreamInfo result) {
                            showTrackInfo(audioItem, result);
                        }
                    };
                    // Three loaders by item kind: live streams use MediaLoader unless the URL
                    // already gave nothing, bundled assets use AssetInfoTask on an opened asset
                    // descriptor, and anything else uses InfoLoadTask on the URI; each reports
                    // through the callback to showTrackInfo.
                    if (audioItem.type.isLiveStream()) {
                        // Load the stream info in the background.
                        if (isNewHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            MediaLoader task = new MediaLoader(callbacks);
                            metadataTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            // Show empty responses right away
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            metadataTask = task;
                            try {
                                // Open the asset descriptor.
                                String filename = audioItem.uri;
                                String folder = playlist.audioFolder;
                                // Example: folder "audio" and file "ep1.mp3" open "audio/ep1.mp3";
                                // a null or empty folder opens the file name alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException x) {
                                x.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            InfoLoadTask infoTask = new InfoLoadTask(callbacks);
                            metadataTask = infoTask;
                            infoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Report failure asynchronously to get consistent behavior.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

        }
    }

    /**
     * A null or empty text hides the heading, divider and text views; otherwise the text is set
     * and all three are shown. Any of the views may be missing from the layout.
     */
    private void showInfoRow(View heading, View lineView, TextView info, String text) {
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (info != null) {
                info.setText(text);
                info.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (info != null) {
                info.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL never counts as new, so a live item without a URI goes straight to the empty
     * dialog.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when a service and a playlist exist and the service holds this same playlist.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlayingOurPlaylist = audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
        return isPlayingOurPlaylist;
    }


    /**
     * Group ids for context menu entries: onTrackContextMenu puts the action in the group and the
     * row position in the item id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_TRACK_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_TRACK_DOWNLOAD = 12;
    private static final int CONTEXT_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_TRACK_STREAM = 14;
    private static final int CONTEXT_TRACK_PLAY = 15;
    private static final int CONTEXT_TRACK_PAUSE = 16;
    private static final int CONTEXT_TRACK_STOP = 17;
    private static final int CONTEXT_TRACK_RESTART = 18;
    private static final int CONTEXT_TRACK_DELETE = 19;

    /**
     * Builds a row's context menu from cache and player state. Remote items that are not local and
     * not downloaded get download, cancel, stream and player entries; all other items get play,
     * player entries and delete. Everything but share needs a bound cache service, and share
     * depends only on shareEnabled.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isDownloaded(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state = cacheService.getState(audioItem.uri);
                        // Example: a remote episode currently STREAMING passes notDownloadingYet
                        // and gets Download but not Download and play, and canStream is false for
                        // it since it is already streaming.
                        boolean notDownloadingYet = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        if (notDownloadingYet) {
                            if (cacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_TRACK_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_TRACK_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = cacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(CONTEXT_TRACK_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = cacheService.getState(audioItem.uri);
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_TRACK_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Player entries in this branch follow the service's live state, whereas the
                    // other branch reads the playlist's stored playbackState.
                    boolean inPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (inPlaylist && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying()) {
                            menu.add(CONTEXT_TRACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Show stop item whenever paused or playing.
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(CONTEXT_TRACK_STOP, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(CONTEXT_TRACK_RESTART, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // Allow rewind only if there is a saved position for the track.
                            if (cacheService.getProgress(audioItem.uri) > 0) {
                                menu.add(CONTEXT_TRACK_RESTART, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Item is not playing.  Allow restart if there is a saved position for the track.
                        if (cacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(CONTEXT_TRACK_RESTART, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean inPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedPlaylistIsPlaying = inPlaylist && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered unless this row is the current one and the stored state is
                    // Playing.
                    if (!selectedPlaylistIsPlaying || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_TRACK_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (selectedPlaylistIsPlaying) {
                        // Pause is offered while Preparing as well as while Playing, and stop for
                        // any state but Stopped.
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_TRACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_TRACK_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_TRACK_RESTART, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Allow rewind only if there is a saved position for the track.
                        if (cacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(CONTEXT_TRACK_RESTART, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Allow delete of a downloaded file.
                    boolean loaded = audioItem != null ? cacheService.isDownloaded(audioItem.uri) : false;
                    // Delete appears only for items whose file the cache reports as downloaded.
                    if (loaded) {
                        menu.add(CONTEXT_TRACK_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_TRACK_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * itemId is the row and groupId the action, as set in onTrackContextMenu. Unknown groups go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem audioItem;
        // Items added by onTrackContextMenu always carry a position. An id of -1 comes from
        // elsewhere and goes to super.
        int audioIndex = item.getItemId();
        if (audioIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroupId = item.getGroupId();
        boolean isPlayingOurPlaylist;
        // Every handled group returns true at the end, including when its action was skipped for
        // lack of a playlist or service.
        switch (itemGroupId) {
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(audioIndex);
                    if (audioItem2 != null) {
                        gettingTrackInfo = audioItem2;
                        // Creates a dialog and starts an async task to load the track metadata
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_SET_RINGTONE:
                // Ringtone-style actions first need the write-settings permission, requested
                // through requestWriteSettings when missing, then storage permission in
                // setAudioWithPermission; the codes 1 to 3 passed here are translated to service
                // values later.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, audioIndex);
                    } else {
                        requestWriteSettings(1, audioIndex);
                    }
                }
                break;
            case CONTEXT_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, audioIndex);
                    } else {
                        requestWriteSettings(2, audioIndex);
                    }
                }
                break;
            case CONTEXT_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, audioIndex);
                    } else {
                        requestWriteSettings(3, audioIndex);
                    }
                }
                break;
            case CONTEXT_TRACK_SHARE:
                // Share this track
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(audioIndex);
                        if (audioItem != null) {
                            String description = buildNowPlayingText(audioItem);
                            // An empty description falls back to the listening_to text for the app
                            // name.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(Podcast_1595327781_6c509dd05e.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast_1595327781_6c509dd05e.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_TRACK_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh id keeps this auto-play PendingIntent apart from earlier ones.
                        // A file already downloaded is not overwritten.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoPlayIntent = Podcast_1595327781_6c509dd05e.buildPlayPendingIntent(this, playlist, audioIndex, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent starts the cache service with the same URI,
                            // auto-play flag and PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, /*overwrite*/false,
                                        /*autoplay*/true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Podcast_1595327781_6c509dd05e.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_TRACK_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // A plain download does not play when it ends.
                            cacheService.download(audioItem.uri, /*autoplay*/false);
                        } else {
                            intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_TRACK_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_TRACK_STREAM:
            case CONTEXT_TRACK_PLAY:
                // Play or stream this track
                playTrackAt(audioIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_TRACK_PAUSE:
                // Pause playback.
                isPlayingOurPlaylist = audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; other rows change nothing.
                if (isPlayingOurPlaylist && playlist.isCurrentIndex(audioIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_TRACK_STOP:
                isPlayingOurPlaylist = audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                if (isPlayingOurPlaylist && playlist.isCurrentIndex(audioIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_TRACK_RESTART:
                // Reset any resume position.
                if (audioService != null && playlist != null) {
                    // On the current track the player seeks to 0 and the saved progress is
                    // cleared; on any other row only the saved progress is cleared, and only with
                    // a bound cache service.
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(audioIndex), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(audioIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        // Update the item text.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_TRACK_DELETE:
                // Delete the downloaded file of this item.
                if (playlist != null) {
                    audioItem = playlist.getItem(audioIndex);
                    if (audioItem != null) {
                        // With a bound cache the file is deleted directly, otherwise through a
                        // DELETE intent; the cache's DELETED broadcast later produces the toast in
                        // AudioCacheServiceReceiver.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request and asks the user about write-settings; OK opens the system
     * screen for this package under REQUEST_WRITE_SETTINGS so onActivityResult resumes the chain,
     * and Cancel or back drops the request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingTrackIndex = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev21822.app842656"));
                        Podcast_1595327781_6c509dd05e.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Skip saving and reset everything.
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; back goes to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Keeps or removes the share and refresh items according to their flags before handing the
     * menu to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist can be expanded; its reference is kept for
        // the progress methods, and a progress start requested before the menu existed is carried
        // out now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name, which
     * currentRepeatMode reads back first. A null or empty toastText shows nothing, which is how
     * the menu items change mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(Podcast_1595327781_6c509dd05e.SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeText = repeatMode.name();
                editor.putString("REPEAT_MODE", modeText);
                // commit writes the preference synchronously, before the toast appears.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Podcast_1595327781_6c509dd05e.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Takes the mode from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = null;
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffleMode;
    }

    /**
     * The saved preference wins over the playlist's own mode, so a repeat choice survives playlist
     * reloads, where PlaylistManagerReceiver copies it onto each new playlist; with neither, OFF
     * is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(Podcast_1595327781_6c509dd05e.SHARED_PREFS_NAME, MODE_PRIVATE);
        String modeText = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (modeText != null) {
            // valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
            // setRepeatMode only ever stores name().
            return Playlist.RepeatMode.valueOf(modeText);
        }
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Returns true for items handled here and otherwise defers to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll first lets updateList return to the same spot once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // Example: the service reports "Episode 7" and an item URI, giving the
                // listening_to text for "Episode 7", a space, then the URI; the no_track text
                // counts as nothing playing. Without a service track the playlist's current row is
                // used through buildNowPlayingText, and with neither the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Use current track playing according to media service.
                    String baseName = audioService.getNowPlayingText();
                    if (baseName != null && baseName.length() > 0 && !baseName.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, baseName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Else use the current track of the playlist.
                    title = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }
                Intent intentshare = new Intent(Intent.ACTION_SEND);
                intentshare.setType("text/plain");
                intentshare.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intentshare);
                handled = true;
                break;
            // Repeat items act only with a playlist; otherwise handled stays false and the item
            // goes to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.goto_current_track: {
                Playlist playlist = this.playlist;
                boolean isPlayingOurPlaylist = playlist != null && audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                int index = playlist != null ? playlist.getCurrentIndex() : -1;
                if (isPlayingOurPlaylist && index != -1) {
                    Intent intent2 = new Intent(this, Podcast_1595327781_6c509dd05e_Episode.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("TRACK_INDEX", index);
                    // The playlist is published through the manager's static setter before the
                    // episode screen starts at the current index.
                    Podcast_1595327781_6c509dd05e_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent2);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Go to current track is visible only when the service holds this playlist and it has a
     * current index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            Playlist playlist = this.playlist;
            boolean isPlayingOurPlaylist = playlist != null && audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
            int index = playlist != null ? playlist.getCurrentIndex() : -1;
            item.setVisible(isPlayingOurPlaylist && index != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions are ignored; otherwise the episode screen opens at that row, with the
     * playlist published first and the start passed through AdLoader.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // set the extras for starting the details view
        Intent intent = new Intent(Podcast_1595327781_6c509dd05e.this, Podcast_1595327781_6c509dd05e_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast_1595327781_6c509dd05e_PlaylistManager.setCurrentPlaylist(playlist);

        // start the details activity
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1595327781_6c509dd05e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the player buttons; a null view or an unknown id changes nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service holds this playlist, previous and next become service actions;
                // otherwise only the playlist's own current index moves and the rows redraw, with
                // no playback started.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast_1595327781_6c509dd05e.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast_1595327781_6c509dd05e.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                shuffleMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String text = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on);
            }
            break;
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast naming
                // the new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    /**
     * Publishes the playlist to the manager and asks it to write PLAYLIST_FILENAME; completion
     * arrives later as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.action.SAVE", null, this, Podcast_1595327781_6c509dd05e_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1595327781_6c509dd05e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Creates a view for the activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores dialog and refresh state, then either requests the playlist from
     * the manager or builds it directly, and finally loads the banner and records the rotation.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1595327781_6c509dd05e_activity_title);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // bind layout manager to the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app id is looked up once here; the share actions use it for their fallback text.
        if (appId == -1) {
            appId = AppUtils.getAppId(this);
        }

        boolean trackInfoRestored;
        // Restores dialog and refresh state saved under the same keys by onSaveInstanceState; a
        // restored gettingTrackInfo also counts as info restored.
        if (savedState != null) {
            trackInfoRestored = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRestored;
            lastBadHtml = savedState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoRestored = true;
            }

            // Restore state for showing info.
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so none is requested here.
        boolean playlistLoading = Podcast_1595327781_6c509dd05e_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoading) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1595327781_6c509dd05e_track_types, R.array.Podcast_1595327781_6c509dd05e_track_files);
            // 86400000 ms is 24 × 60 × 60 × 1000, one day, sent as the maximum file age; 0 is sent
            // instead while track info is showing or was restored.
            if (playlistExpandable) {
                needRefresh = true;

                // First try to load from file.
                long timeStampMilliseconds = !showingTrackInfo && !trackInfoRestored ? 86400000L : 0L;
                loadPlaylist(timeStampMilliseconds);

            } else {
                // Lists that cannot be expanded are built synchronously from the resource arrays,
                // with the same id expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1595327781_6c509dd05e/podcast_playlist_0";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Podcast_1595327781_6c509dd05e_track_files, R.array.Podcast_1595327781_6c509dd05e_track_titles, R.array.Podcast_1595327781_6c509dd05e_track_descriptions, R.array.Podcast_1595327781_6c509dd05e_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.episodeClassName = ("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e_Episode");
                this.playlist = withTracks.build();
                updateList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they came from the
            // bundle.
            if (savedState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1595327781_6c509dd05e_track_types, R.array.Podcast_1595327781_6c509dd05e_track_files);
            }
            // Progress is requested now; if the menu does not exist yet, showRefreshProgress
            // defers it.
            if (Podcast_1595327781_6c509dd05e_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Save rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 leaves the saved toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int backgroundColorAlpha) {
        if (backgroundColor != -1) {
            // Save value if user moves out and then back in.
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Loads the banner again into the same layout when the delayed-ad callback fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) Podcast_1595327781_6c509dd05e.this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, bannerLayout);
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist and
     * cache, then restores the scroll spot and handles a pending auto-play once a service is
     * available.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(Podcast_1595327781_6c509dd05e.this, Podcast_1595327781_6c509dd05e.this, Podcast_1595327781_6c509dd05e.this, playlist, cacheService, R.layout.podcast_list_row_podcast_1595327781_6c509dd05e));
        } else {
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    episodeAdapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean autoPlayPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the row plays when the service is stopped, or when
                // it is paused on a different playlist. Example: paused on this same playlist
                // means no auto-play, keeping the user's paused spot.
                if (audioService.isStopped() || audioService.isPaused() && !autoPlayPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without startFromBeginning this returns before the final reset, which is
                // harmless as the flag is already false.
                if (!startFromBeginning) {
                    return;
                }
                boolean autoPlayPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !autoPlayPlaylist) {
                    playTrackAt(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * Saves the list position and playback state each time the screen goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the playlist's playback
     * state name and current index, in the activity's own preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItemPosition = firstVisibleItemPosition != RecyclerView.NO_POSITION ? firstVisibleItemPosition : 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SHARED_PREF_POS, firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(SHARED_PREF_TRACK_STATE, playlist.playbackState.name());
                        editor.putInt(SHARED_PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemPosition = prefs.getInt(SHARED_PREF_POS, 0);
            LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemPosition);
            }
        }
    }

    /**
     * Publishes a playlist built without addTracks, with the fixed id and modes, then asks the
     * manager to fill it from the four resource arrays and save it to PLAYLIST_FILENAME.
     * PLAYLIST_EXPANDED and an ERROR with ERROR_EXPANDING both stop the progress started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1595327781_6c509dd05e_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1595327781_6c509dd05e/podcast_playlist_0";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = ("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e_Episode");

        Podcast_1595327781_6c509dd05e_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1595327781_6c509dd05e_track_files);
        expandIntent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1595327781_6c509dd05e_track_titles);
        expandIntent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1595327781_6c509dd05e_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1595327781_6c509dd05e_track_types);
        expandIntent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }


    /**
     * Expanding the refresh item's action view serves as progress; with no menu yet the flag is
     * set so onCreateOptionsMenu starts it, and the flag survives recreation through the bundle.
     */
    private void showRefreshProgress() {
        boolean startLater;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            // Menu not ready yet; start the progress when it is.
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view and clears any deferred start.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On return to the screen an expandable list is re-checked: an EXPANDED status triggers a new
     * expansion, SAVED reloads the file with a one-day maximum age, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdLoader.reset();

            // Re-check current file status and see if the list needs updating.
            PlaylistStatus status = Podcast_1595327781_6c509dd05e_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Has been saved to json file; load file.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand instead.
     */
    private void loadPlaylist(long timeStampMilliseconds) {
        Intent loadIntent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.action.LOAD", null, this, Podcast_1595327781_6c509dd05e_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.MAX_AGE_MILLISECS", timeStampMilliseconds);
        startService(loadIntent);
    }

    /**
     * Takes the service from the binder, syncs this activity's playlist with the service's, starts
     * a cache sync and handles any pending auto-play.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference is read through the binder's serviceReference.
            Podcast_1595327781_6c509dd05e.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast_1595327781_6c509dd05e.this.audioBound = true;

            if (playlist != null && audioService != null) {
                // Get a copy from the service and attach view to it if it is appropriate.
                Playlist refreshedPlaylist = audioService.getPlaylist();
                // A non-empty playlist in the service that is the same playlist replaces this
                // activity's copy so rows show the live state; a different non-empty one is left
                // alone; a missing or empty one is replaced by this playlist.
                if (refreshedPlaylist != null && refreshedPlaylist.size() != 0) {
                    boolean matches = playlist.isSamePlaylist(refreshedPlaylist);
                    if (matches) {
                        playlist = refreshedPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(refreshedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Also sync any download states.
                startCacheSync();

                // The same stopped, or paused on a different playlist, test as updateList; the
                // pending row is cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(refreshedPlaylist)) {
                        Podcast_1595327781_6c509dd05e.this.playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    Podcast_1595327781_6c509dd05e.this.playTrackAt(0);
                    startFromBeginning = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast_1595327781_6c509dd05e.this.audioBound = false;
        }
    };


    /**
     * Takes the cache service from the binder, points it at this activity's cache files, gives it
     * to the adapter and starts a cache sync.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast_1595327781_6c509dd05e.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // A LOADED broadcast for either file name starts another sync through
            // AudioCacheServiceReceiver.
            cacheService.setCurrentFile(cacheFilename);
            cacheService.preloadCache(PERSIST_FILENAME);
            // The audio service is marked active only when it holds this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheSync();
        }

        // The adapter is detached from the cache on disconnect so rows stop reading from it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast_1595327781_6c509dd05e.this.cacheBound = false;
            cacheApi = null;
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCacheApi) null);
            }
        }
    };

    /**
     * Toggles the time label between visible and invisible on each tick, flipping labelVisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    // Updates the seek bar and time label while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows "0:00" on the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every 1000 ms only while playing, so once playback stops
                    // the updates end until the runnable is posted again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1595327781_6c509dd05e.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Binds both services and registers the four receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);

        // Skips binding while a bind is still pending, since audioBinding stays set until onStop.
        boolean noServiceRunning = !audioBound && !audioBinding;
        if (noServiceRunning) {
            audioBinding = true;
            Intent startIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: only the cache files are set again.
            if (cacheBound && cacheService != null) {
                cacheService.setCurrentFile(cacheFilename);
                cacheService.preloadCache(PERSIST_FILENAME);
            }
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls all four, keeping registration paired with unregistration.
        if (cacheReceiver == null) {
            // Make a filter and register the broadcast receiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            // Make a filter and register the broadcast receiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev21822.app842656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Make a filter and register the broadcast receiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595327781_6c509dd05e.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist, stops the sync, unbinds both services and unregisters the receivers, in
     * that order.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Podcast_1595327781_6c509dd05e_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is undone as well as a completed one, so the connection never leaks past
        // onStop.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Detach the cache from the adapter.
        EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1595327781_6c509dd05e.this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((AudioCacheApi) null);
        }

        // If needed, make sure cache items are saved.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbinding comes after the save above, which still needs cacheService; the field is
        // cleared only here.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped; trackTitleText is looked up again on its next use.
        trackTitleText = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels a running metadata loader and drops the references this activity holds before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            // Cancel any in-progress work so we release the activity for GC.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * Save user interface variables so they are not lost when activity gets
     * destroyed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here must match the one onCreate reads, including "LastBad7Html".
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise none
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Save state for showing info.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(Podcast_1595327781_6c509dd05e.STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
