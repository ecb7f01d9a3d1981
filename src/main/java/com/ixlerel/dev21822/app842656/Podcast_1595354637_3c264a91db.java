/*
 * Shows a podcast episode list in a RecyclerView and drives playback, download caching, ringtone
 * setting and a track-info dialog by talking to separate services. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop undoes each of these
 * steps, so the two methods must stay paired. The shared playlist field is built in one of two
 * ways: directly from resource arrays, or, for expandable lists, by the playlist manager service,
 * which answers with broadcasts that replace the field, refresh the adapter and hand the list to
 * the player. CacheSyncTask runs after the services connect and when a cache file finishes
 * loading, and brings each item's cache state in line with the files on storage and with the track
 * the player is on. Context menu entries encode an action in their group id and a track position
 * in their item id, and onContextItemSelected turns them into service intents.
 */
package com.ixlerel.dev21822.app842656;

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

public class Podcast_1595354637_3c264a91db extends AndromoActivity implements View.OnClickListener,
        EpisodeAdapter.TrackClickListener, EpisodeAdapter.TrackContextMenuListener {
    /**
     * Per-item cache file name. It is passed to setCurrentFile whenever the cache service is bound
     * or started, and it is compared with the FILENAME extra of a LOADED broadcast to decide
     * whether to resync.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * List cache file that is preloaded alongside the per-item cache. A LOADED broadcast naming
     * either of the two files restarts CacheSyncTask.
     */
    private static final String AUDIO_LIST_CACHE_FILENAME = "Podcast_1595354637_3c264a91db_cache.dat";
    /**
     * File the playlist manager loads from, saves to and expands into. createPlayIntent also
     * passes it so that the audio service can reload the list by itself.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Podcast_1595354637_3c264a91db_playlist.json";
    /**
     * DLG_SHOUTCAST_INFO is the progress dialog shown while metadata loads. DLG_TRACK_INFO shows
     * the result. showTrackInfo removes the first before showing the second.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_SHOUTCAST_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it and then
     * continues the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static switch read only in onTrackContextMenu. When false, the download and
     * download-and-play entries are left out of the menu.
     */
    private static boolean sDownloadEnabled = true;

    /**
     * Shared helper used by isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Filled when playerConnection connects and cleared in onDestroy. It is null until the bind
     * completes, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and set to null in onStop after unbinding. Rows and menus fall back
     * to their no-cache form while it is null.
     */
    private AudioCacheService audioCache;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Only one sync should run at a time. Every place that starts a new CacheSyncTask first
     * cancels the old one, and onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Playlist shown in the list. It is replaced wholesale by manager broadcasts and by the
     * service's own instance when both hold the same list, so holding on to a reference from
     * before a broadcast may leave you with a stale list.
     */
    private Playlist playlist;
    private AudioCacheApi cacheItems;

    /**
     * True from the moment onStart asks to bind the cache until onStop unbinds. Together with
     * audioCacheBound it stops onStart from binding twice while a connection is still pending, and
     * it lets onStop unbind a binding that never connected.
     */
    private boolean audioCacheBinding;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only while refreshNeeded is true. When it is null, showRefreshAction falls back to
     * setting progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle. It is kept even when no view exists, so it can be saved
     * and shown again after the activity is recreated.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppId. It is later passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int colorScheme = -1;

    /**
     * Track index from the AutoPlayTrack intent extra. Whichever of playerConnection or
     * refreshAdapter first sees both a playlist and a service consumes it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * pendingRequestType (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex carry a
     * ringtone request across the permission dialogs and the settings screen. A value of -1 means
     * no request is pending, and both are reset once the request is resolved or dropped.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * The track-info dialog content is held in these fields rather than in the dialog. That way
     * onPrepareDialog can refill a recreated dialog and onSaveInstanceState can write them out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DLG_SHOUTCAST_INFO) and
     * cleared when the result is shown or the fetch is cancelled. It is saved in the instance
     * state, and onCreate treats a restored value as a pending fetch.
     */
    AudioItem pendingAudioItem;
    /**
     * Running metadata task. The progress dialog's cancel listener cancels it, and so does
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewBadHtml compares against it
     * so that opening the dialog again for the same stream skips the network fetch. It is
     * volatile, so a write is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once by onCreateDialog(DLG_TRACK_INFO). onPrepareDialog looks up its sections, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up; the OK button and cancel clear it. It is saved across
     * recreation, and in onCreate it forces a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * A single toast is reused for repeat-mode messages, so quick repeated taps replace the text
     * instead of stacking toasts.
     */
    private Toast toast = null;

    private int savedPosition = -536870913;
    private int savedDuration = -536870913;

    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * serviceStarted means a bind to the player has been requested, and serviceBound means that
     * bind has connected. onStop unbinds when either is set, which covers a bind that is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Decides whether onStop saves the list through the manager and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private boolean audioCacheBound;
    /**
     * Records that the refresh progress should appear once the options menu exists.
     * onCreateOptionsMenu calls showRefreshAction when it is set.
     */
    private boolean progressWhenReady;
    /**
     * When set and no auto-play track is pending, the first track is played once both the playlist
     * and the service are available.
     */
    private boolean refreshPending;
    /**
     * Each of these gates one ringtone context action (groups 1 to 3). When the flag is false, the
     * action is consumed without doing anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry in the context menu and the share action for a track.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share item is always shown with an icon or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility to apply on the next blink. It flips after each run, so successive runs
     * alternate.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on that thread. Metadata callbacks rely on this to touch dialogs safely.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the player service once bound and reconciles the activity's playlist with the one
     * the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // If the service has no list or an empty one, it takes ours, becomes active and
                // switches to player type 2.
                if (currentList == null || currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(currentList)) {
                    playlist = currentList;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentList);
                    }
                }

                // Cache states depend on what the service is playing, so a new sync starts once
                // the service is known.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // The auto-play track starts only when the service is stopped, or is paused on a
                // different list. A paused session on this same list is left alone, and the
                // pending value is dropped either way.
                if (pendingAutoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(currentList))) {
                        Podcast_1595354637_3c264a91db.this.playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    Podcast_1595354637_3c264a91db.this.playTrack(0);
                    refreshPending = false;
                }
            }

            // Asks for the menu to be rebuilt so the go-to-current-track item reflects the
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at this screen's cache files, gives it to the adapter
     * and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            // Does the same as the already-bound branch of onStart, so the cache targets this
            // screen's files whichever path got here.
            audioCache.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCache.preloadCache(AUDIO_LIST_CACHE_FILENAME);

            // Marks the player active again if it is already playing this list.
            if (audioService != null && playlist != null) {
                Playlist currentList = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentList)) {
                    audioService.setActive(true);
                }
            }

            // The adapter reads download state and progress from the cache, so rows can show them
            // once this is set.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCache);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter drops the cache, so its rows stop showing cache state until the cache
            // binds again.
            audioCacheBound = false;
            cacheItems = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Toggles the current-time label between visible and invisible on each run. Nothing happens if
     * the label has not been looked up yet.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label. It reposts itself every 1000 ms
     * only while the service reports playing, so it stops by itself once playback pauses or ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is passed to the seek bar unchanged, while the label shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }
                // The update is posted on the seek bar, so it runs on the seek bar's UI thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1595354637_3c264a91db_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 leaves the previous toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int i) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds share text as the title, then the non-empty album, artist and formatted date in
     * parentheses, then the uri, all wrapped in the listening_to string. For example, title "Ep 1"
     * with only artist "Ann" gives "Ep 1 (Ann) " followed by the uri. With no title, the name is
     * just the uri, and with a null item the name is empty.
     */
    private String describeItem(AudioItem item) {
        String name = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                // Album, artist and date are joined with ", " in that order. When only a date
                // exists it follows the "(" with no comma.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Build a combined title.
                if (hasAlbum || hasArtist || hasYear) {
                    Date date;
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date text is parsed with DateParser and then formatted as an
                            // abbreviated date for the current locale.
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(Podcast_1595354637_3c264a91db.this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(Podcast_1595354637_3c264a91db.this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(Podcast_1595354637_3c264a91db.this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // Adds the space that separates the title part from the uri.
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
                name = title;
            } else {
                // With no title, the uri alone is used, and only when it is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * @param requestType    1 to set a ringtone, 2 a notification sound, 3 an alarm sound
     * @param itemIndex      Index in the playlist of item to be dealt with
     */
    private void ensureStoragePermissionThen(int requestType, int itemIndex) {
        // All of these operations require WRITE_EXTERNAL_STORAGE permission.
        pendingRequestType = requestType;
        // Stored first so the dialog callbacks and onRequestPermissionsResult can recover the
        // request after the asynchronous permission flow.
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request type doubles as the permission request code, so onRequestPermissionsResult's
        // cases 1, 2 and 3 map straight back to the ringtone type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Check if we need to present a rationale to the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still equals requestType at this point,
                                // because nothing changes it between the call and the button
                                // press.
                                ActivityCompat.requestPermissions(
                                        Podcast_1595354637_3c264a91db.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative, or any other button, drops the pending request.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast_1595354637_3c264a91db.this.pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission is already granted, so take action now.
            switch (requestType) {
                // Already granted, so the ringtone type is applied right away and the pending pair
                // is cleared.
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the list from its file with the given maximum age.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.action.LOAD",
                null, this, Podcast_1595354637_3c264a91db_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        // Callers pass 86400000 ms (24 hours) normally, or 0 when the activity is being recreated
        // with the info dialog or a fetch pending.
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Metadata tasks call this when they finish. All dialog work is posted to the main-thread
     * handler, and the progress dialog is replaced by the info dialog there.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing these first means a later save no longer records a fetch in progress, so a
        // recreated activity will not fetch again.
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_SHOUTCAST_INFO);
                    String shoutcast;
                    // StreamInfo.empty() is compared by reference to tell a fetch that found
                    // nothing from one that returned data.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A song title is appended after a blank line. For example, item
                            // "Radio" and song "Tune" give "Radio", two line separators, then
                            // "Tune".
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream statistics block: online or offline, current and
                        // unique listeners, peak listeners, max listeners and bitrate, one per
                        // line.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Emptied so onPrepareDialog hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    // A live stream that returned no info is remembered, so the next info request
                    // for it shows the dialog with empty info and skips the network.
                    if (item.type.isLiveStream() && (info == null || info == StreamInfo.empty())
                            && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, then persists its enum name under
     * REPEAT_MODE. getSavedRepeatMode later reads that name back to seed loaded lists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Uses the same preferences file name that getSavedRepeatMode reads. commit writes
        // synchronously.
        SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev21822.app842656.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The menu choices pass null and stay silent; only the repeat indicator button passes a
        // message to show.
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

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        // Looked up lazily because onStop and playTrack clear the cached view reference.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Used on API 23 and later when the app cannot write system settings. It records the request,
     * then either sends the user to the system screen for this package or drops the request.
     */
    private void showWriteSettingsDialog(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        String explanation = getString(R.string.write_settings_permission_request);
        showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Redirect to the settings so that the user can enable the permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev21822.app842656"));
                        // The result returns to onActivityResult under REQUEST_WRITE_SETTINGS,
                        // which checks the permission again and continues with the storage check.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Starts the given track through the service. It needs an adapter item at that index and a
     * bound service, and returns without playing otherwise.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local current index moves even when the method later returns early, so the row
            // highlight still follows the choice.
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service gets this list before the play intent arrives, so TRACK_INDEX refers to it.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1595354637_3c264a91db.this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);

        if (audioCache != null) {
            // Set the seek-to position if this item is cached.
            int position = audioCache.getProgress(item.uri);
            // A saved position of 0 or more is passed as SEEK_TO, so a cached episode resumes
            // where it stopped.
            if (position >= 0) {
                intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", position);
            }
        }

        startService(intent);

        // Forces setTrackTitle to look up the title view again.
        trackTitleView = null;

        // If the player is not bound yet, the same intent is used to bind, so playerConnection
        // runs its reconcile step afterwards.
        if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent so the cache service can start playback
     * after a download finishes. Callers supply distinct request codes from IdGenerator, which
     * keeps separate PendingIntents from matching one another.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String track,
                                                 int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, position, track), 0);
    }

    /**
     * Builds a PLAY intent that works without this activity: it carries the track index, player
     * type 2, the playlist id, the manager's action prefix and an optional title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String track) {
        Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", position);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1595354637_3c264a91db_PlaylistManager.getActionPrefix());
        // The title extra is added only when the text is non-empty.
        if (track != null && !track.isEmpty()) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TITLE", track);
        }

        // Ask AudioService to load its playlist from a persistent location if needed.
        Intent loadPlaylistIntent = Podcast_1595354637_3c264a91db_PlaylistManager
                .createLoadIntent(context, AUDIO_PLAYLIST_FILENAME);
        // A PendingIntent for the manager's load action travels with the play request. Each one
        // gets a new request code from IdGenerator, so earlier ones stay distinct.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(),
                loadPlaylistIntent, 0);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid index, a non-live item, and
     * telephony when the target is the ringtone. The first failing check shows a toast and stops.
     * Otherwise the item, audio folder and type are handed to SetRingtoneService.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {

        // Check the SD card.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Podcast_1595354637_3c264a91db.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index is treated the same as a missing item.
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(Podcast_1595354637_3c264a91db.this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // On wifi-only devices we don't have a telephony service to set the system ringtone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Podcast_1595354637_3c264a91db.this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(Podcast_1595354637_3c264a91db.this, SetRingtoneService.class);
        serviceIntent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        serviceIntent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Maps the three RingtoneManager types to their display strings.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            // Any other type throws, so setAsRingtone must only be reached with these three.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    /**
     * Keeps the service's current track and playback state when it is playing a copy of the
     * given playlist, then hands the playlist to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist entries = audioService.getPlaylist();
            if (entries != null) {
                Playlist.checkState();
                // Callers have just assigned the new list to the playlist field. When the service
                // list equals it, the index search is skipped and only the playback state is
                // copied.
                if (!entries.isEqualTo(playlist)) {
                    // A different list that is not the same playlist leaves the service untouched.
                    if (!entries.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the new list has the playing item at that
                    // index. Otherwise the index is found by item, then by uri. For example, if
                    // the service is at index 3 playing X and the refreshed list put a new episode
                    // first, getItem(3) is no longer X and indexOf(X) gives 4.
                    int selectedTrack = entries.getCurrentIndex();
                    if (selectedTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(selectedTrack),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            selectedTrack = newPlaylist.indexOf(current);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // Copies the live playback state, which onTrackContextMenu later reads from the
                // list when choosing its entries.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever both the service and the new list exist, unless the early return
            // above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * This class listens for messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev21822.app842656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * This class listens for messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service is playing some other list.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);

                // A state change can affect any row's indicator, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time label to the broadcast position, with 0 when the
                // extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title text with the error message.
                String description = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                if (description != null) {
                    setTrackTitle(description);
                }
            }
        }
    }

    /**
     * This class listens for messages from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced, by comparing the service's
                // list with the old field. It is also true when the service has no list at all.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode defaultRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                // The manager holds the loaded list in static state, which is read here after the
                // broadcast.
                Playlist player = Podcast_1595354637_3c264a91db_PlaylistManager.getCurrentPlaylist();
                if (player != null) {
                    playlist = player;
                    // A loaded list always starts with the stored repeat mode and the current
                    // shuffle mode, whatever was stored with it.
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    // The order matters: sync keeps the service's current track in the new list,
                    // then the rows are rebuilt, then the list is saved and handed to the service.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // The service also gets the list when it had none or was playing this one.
                    // This covers the case where syncPlaylistWithService returned early because
                    // the two lists differed.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is expanded from the resource arrays
                // instead.
                refreshPlaylist();
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded branch except for the save step, since the expand request
                // already asks the manager to save.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode defaultRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist player = Podcast_1595354637_3c264a91db_PlaylistManager.getCurrentPlaylist();
                if (player != null) {
                    playlist = player;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf; of the statuses, only ERROR_EXPANDING
                // stops the refresh progress.
                String statusString = intent.getStringExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This class listens for messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Called if an item in the cache has its status changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Called if the item was already downloaded when we requested it, or if it has
                // downloaded successfully.
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only when the deleted uri belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1595354637_3c264a91db.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                if (filename != null) {
                    // Only this screen's two cache files trigger a resync and a redraw.
                    if (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(AUDIO_LIST_CACHE_FILENAME)) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute(new Void[0]);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
                // Non-empty cache errors are shown as a long toast.
                String description = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                if (description != null && description.length() > 0) {
                    Toast.makeText(Podcast_1595354637_3c264a91db.this, description, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which uses it to register receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1595354637_3c264a91db_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so layout can skip remeasuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorScheme == -1) {
            colorScheme = AppUtils.getAppId(this);
        }

        boolean fetchData;

        if (savedInstanceState != null) {
            // fetchData ends up true when the info dialog was showing or a fetch was pending. That
            // choice makes the expandable list load with a max age of 0 instead of 24 hours.
            fetchData = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fetchData;
            // These keys must match the ones written in onSaveInstanceState, including the exact
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                fetchData = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fetchData = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Stays -1 when the extra is missing, so no track auto-plays.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Unless the manager is loading or expanding, an expandable list is loaded from its
        // file, and any other list is built right now from the resource arrays.
        if (!Podcast_1595354637_3c264a91db_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list needs expanding is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1595354637_3c264a91db_track_types, R.array.Podcast_1595354637_3c264a91db_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The list arrives later through PlaylistManagerReceiver. refreshNeeded keeps the
                // refresh item in the menu meanwhile.
                loadPlaylist(!showingTrackInfo && !fetchData ? 86400000L : 0L);
            } else {
                // The playlist is not expandable; fill our playlist now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id and settings are used in refreshPlaylist, so both ways of building
                // the list describe the same playlist.
                expander.id = "Podcast_1595354637_3c264a91db/podcast_playlist_2";
                Playlist.PlaylistExpander pl = expander.addTracks(this,
                        R.array.Podcast_1595354637_3c264a91db_track_files,
                        R.array.Podcast_1595354637_3c264a91db_track_titles,
                        R.array.Podcast_1595354637_3c264a91db_track_descriptions,
                        R.array.Podcast_1595354637_3c264a91db_track_types);
                pl.source = Playlist.PlaylistSource.MANUAL;
                pl.shuffleMode = getShuffleMode();
                // A freshly built list starts with repeat off. Lists that come from the manager
                // get the saved repeat mode in the receiver instead.
                pl.repeatMode = Playlist.RepeatMode.OFF;
                pl.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db_Episode";
                playlist = pl.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will supply the list. On a fresh start the
            // expandable flags are still worked out here, while a recreated activity keeps its
            // restored values.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1595354637_3c264a91db_track_types,
                        R.array.Podcast_1595354637_3c264a91db_track_files);
            }
            // Shows the refresh progress, or defers it until the menu exists, while the manager is
            // expanding.
            if (Podcast_1595354637_3c264a91db_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and dropping the pending item stop a late metadata result from
        // opening dialogs on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True only when the service holds the same playlist. Transport buttons and receivers use it
     * to choose between driving the service and moving the local index.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result;

        // Runtime write-settings checks exist only from API 23; older versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasTelephony() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager, assume telephony is available; otherwise check the phone type.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * @return true if external storage is present and mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With a menu item, its action view is expanded to show progress. Without one,
     * progressWhenReady records the request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        boolean showProgress;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        } else {
            showProgress = true;
        }

        progressWhenReady = showProgress;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * The manager reads the list from its static slot, so setPlaylist must run before startService
     * hands over the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.action.SAVE",
                null, this, Podcast_1595354637_3c264a91db_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Podcast_1595354637_3c264a91db_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * answer comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.action.EXPAND",
                null, context, Podcast_1595354637_3c264a91db_PlaylistManager.class);
        // Seeds the manager with an empty list that has this screen's id, modes and episode class,
        // so the expanded result keeps those settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1595354637_3c264a91db/podcast_playlist_2";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db_Episode";
        Podcast_1595354637_3c264a91db_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1595354637_3c264a91db_track_files);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1595354637_3c264a91db_track_titles);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1595354637_3c264a91db_track_descriptions);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1595354637_3c264a91db_track_types);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The mode that setRepeatMode stored; OFF when none is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the name that setRepeatMode stored. valueOf only accepts enum names, which is
        // exactly what setRepeatMode writes.
        String name = getSharedPreferences("com.ixlerel.dev21822.app842656.SoundBoardActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode defaultShuffleMode = null;
        if (defaultShuffleMode == null) {
            // Precedence is the local list's mode, then the service's, then SEQUENTIAL.
            if (playlist != null) {
                defaultShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultShuffleMode = audioService.getShuffleMode();
            } else {
                defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultShuffleMode;
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * updates it in place afterwards. It then restores the scroll position and handles a pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCache,
                    R.layout.podcast_list_row_podcast_1595354637_3c264a91db));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    // Replaces the adapter's cache only when a cache is bound, so an unbound
                    // moment does not clear the one the adapter already has.
                    adapter.setCache(audioCache);
                }
            }
        }
        restoreScrollPosition();

        // Auto-play needs both a list and a service; otherwise the pending values wait for
        // playerConnection.
        if (playlist == null || audioService == null) {
            return;
        }

        // Start a pending track unless the service is already playing this playlist.
        if (pendingAutoPlayTrack >= 0) {
            // As in playerConnection, playback starts only when the service is stopped, or is
            // paused on another list. The pending index is dropped either way.
            boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped())
                    || (audioService.isPaused() && !playingPlaylist)) {
                Podcast_1595354637_3c264a91db.this.playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else if (refreshPending) {
            // The first track plays under the same condition. refreshPending is cleared afterwards
            // even when nothing started.
            boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped())
                    || (audioService.isPaused() && !playingPlaylist)) {
                Podcast_1595354637_3c264a91db.this.playTrack(0);
            }
        } else {
            return;
        }

        refreshPending = false;
    }

    private void restoreScrollPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            // Falls back to the top of the list when no position is stored.
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Store the scroll position.
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor stateEditor = state.edit();
                if (stateEditor != null) {
                    stateEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Also records the list's playback state name and current index alongside
                        // the scroll position.
                        stateEditor.putString("playerState", playlist.playbackState.name());
                        stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. An EXPANDED status expands the list
        // again, a SAVED status reloads it with a 24-hour max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast_1595354637_3c264a91db_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on each pause, so the list can scroll back when it is next built.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, and onCreate treats its presence as one.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read only while the dialog is showing. Otherwise the
        // bundle has no TrackInfoScrollY and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is either always shown with its icon, or removed from the menu.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be refreshed. Pending progress is
        // applied now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base class with the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrack = playlist.getCurrentIndex();
                // The go-to-current-track item is visible only while the service plays this list
                // and the list has a current index. supportInvalidateOptionsMenu calls elsewhere
                // make this check run again.
                if (playingPlaylist && playlistTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;
        Intent intent;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                // Repeat menu choices need a list and show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.share:
                String listeningTo = "";
                // Prefers the service's now-playing text unless it is empty or equals no_track,
                // then appends the current item's uri. Without a current track, the local list's
                // current item is described instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the share text falls back to the app name.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                eventHandled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the rows are rebuilt from the expanded list.
                saveListState();

                refreshPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playlistTrack = playlist.getCurrentIndex();

                    if (playingPlaylist && playlistTrack != -1) {
                        // CLEAR_TOP reuses an existing episode screen. The screen reads the list
                        // that the manager holds statically.
                        intent = new Intent(Podcast_1595354637_3c264a91db.this, Podcast_1595354637_3c264a91db_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playlistTrack);
                        Podcast_1595354637_3c264a91db_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                        eventHandled = true;
                        break;
                    }
                }
                // Reached when no current track could be opened.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            case R.id.preferences:
                intent = new Intent(Podcast_1595354637_3c264a91db.this, PodcastPreferences.class);
                eventHandled = true;
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast_1595354637_3c264a91db.this, audioService.getClass()));
                }
                eventHandled = true;
                break;
            default:
                break;
        }

        return eventHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is read again on each start.
        streamType = PodcastPreferences.getPlayMode(this);

        // The player service is only bound here, with BIND_AUTO_CREATE. serviceStarted stops a
        // second bind until onStop resets it.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Context context = this;
            Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, context,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            Context context = getApplicationContext();
            Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, context,
                    AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCache != null) {
            // A cache that is already bound is pointed at this screen's files again, as in
            // cacheConnection.
            audioCache.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCache.preloadCache(AUDIO_LIST_CACHE_FILENAME);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so every start registers it exactly once.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev21822.app842656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop, unless the manager is saving or expanding.
        if (playlistExpandable && !Podcast_1595354637_3c264a91db_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops any sync still running before the services it reads are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind exists or is still pending; the flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // The adapter drops the cache before audioCache is set to null below.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Must run before audioCache is cleared, since it is handed the cache instance.
        AudioCacheService.saveCacheIfChanged(this, audioCache);

        // Covers both a connected cache and a bind that had not yet connected.
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped, and lookup methods find them again on the next use.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress. The reference to the menu item is kept.
        hideRefreshAction();
    }

    /**
     * Runs before each showing of a managed dialog. For DLG_SHOUTCAST_INFO this is where the
     * metadata fetch starts, so the fetch is restarted each time that dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fill in the dialog contents before it is shown.
        super.onPrepareDialog(id, dialog);

        // DLG_TRACK_INFO fills the inflated view from the trackInfo fields. DLG_SHOUTCAST_INFO
        // starts the fetch for pendingAudioItem.
        switch (id) {
            case DLG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, line and text are shown only when its field is
                    // non-empty, and are removed from layout otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; a restored trackInfoScrollY then lands on the right spot.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_SHOUTCAST_INFO:
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed. The removal is posted rather than done during prepare.
                if (pendingAudioItem != null) {
                    final AudioItem audioItem = pendingAudioItem;
                    String streamUrl = audioItem.uri;
                    if (audioItem.type.isLiveStream()) {
                        // A live stream that already came back empty shows the dialog straight
                        // away with empty info.
                        if (isNewBadHtml(streamUrl)) {
                            pendingAudioItem = audioItem;
                            MetadataCallback taskListener = new MetadataCallback() {
                                @Override
                                public void onStreamInfoAvailable(StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            MediaLoader trackListTask = new MediaLoader(taskListener);
                            trackInfoTask = trackListTask;
                            trackListTask.execute(new String[]{streamUrl});

                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        MetadataCallback taskListener = new MetadataCallback() {
                            @Override
                            public void onStreamInfoAvailable(StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        // Bundled assets are read through a file descriptor. Everything else goes
                        // to InfoLoadTask by uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask trackInfoTask = new AssetInfoTask(taskListener);
                            Podcast_1595354637_3c264a91db.this.trackInfoTask = trackInfoTask;
                            try {
                                String assetFileName = audioItem.uri;
                                String audioFolder = playlist.audioFolder;
                                // The playlist's audio folder, when set, is the asset directory,
                                // so it is joined to the file name.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFileName = audioFolder + "/" + assetFileName;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
                                trackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                // If the asset cannot be opened, the task is dropped and the
                                // dialog shows with null info, which gives just the title and
                                // description.
                                Podcast_1595354637_3c264a91db.this.trackInfoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            InfoLoadTask trackInfoTask = new InfoLoadTask(taskListener);
                            Podcast_1595354637_3c264a91db.this.trackInfoTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{streamUrl});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_SHOUTCAST_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_SHOUTCAST_INFO:
                // Cancelling the progress dialog stops the fetch and removes the dialog, but only
                // when a task exists.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DLG_SHOUTCAST_INFO);
                        }
                    }
                });
                break;
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK button and cancel both clear showingTrackInfo, so a save
                                // afterwards no longer restores the dialog.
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
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service gets this list and plays its current index, or index 0 when there is
                // no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, previous and next go to it. Otherwise only the
            // local index moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            String message;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing list or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from ensureStoragePermissionThen and use the stored item
        // index. Other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, whether or not permission was granted.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestType, int resultCode, Intent data) {
        switch (requestType) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // After the settings screen, the storage permission check runs next, but only
                    // when a request is still pending.
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        ensureStoragePermissionThen(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    // The permission was not granted; drop the pending request.
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestType, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called by EpisodeAdapter to open the episode screen for a track.
     *
     * @param trackIndex Index of the track in the playlist
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(Podcast_1595354637_3c264a91db.this, Podcast_1595354637_3c264a91db_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The episode screen reads the list from the manager's static slot, so it is stored before
        // launching.
        Podcast_1595354637_3c264a91db_PlaylistManager.setPlaylist(playlist);
        // The launch goes through AdLoader.launch with an ActivityLauncher wrapping the intent.
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Called by EpisodeAdapter to fill the context menu of a track.
     *
     * @param menu     The menu that we'll be filling in
     * @param position Index of the track in the playlist
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action code as the group id and the track position as the item id;
        // onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // With no cache bound, only the share entry can be added.
        if (audioCache != null) {
            if ((item != null) &&
                    (item.isRemote()) &&
                    (!item.isLocal()) &&
                    (!audioCache.isDownloaded(item.uri))) {
                // Offer a download unless the item is already queued, downloading, downloaded or playing.
                if (sDownloadEnabled) {
                    // Download entries are offered only while the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is also held back while it is
                    // streaming.
                    CacheItem.CacheState state = audioCache.getState(item.uri);
                    boolean canDownload = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCache.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // If we're currently downloading this item, offer to cancel the download.
                if (audioCache.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                CacheItem.CacheState streamState = audioCache.getState(item.uri);
                boolean canStream = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Pause and stop follow the service's live state, and only for the track the
                // service has current in this list.
                boolean servicePlayingList = audioService != null && playlist.isSamePlaylist(
                        audioService.getPlaylist());
                boolean serviceIsPlaying = servicePlayingList && playlist.isCurrentIndex(position);
                if (serviceIsPlaying && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (serviceIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    // Rewind is offered when playback is past 0, or, for a track that is not
                    // current, when a saved cache position above 0 exists.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {

                // If our service is playing this list, figure out what to offer for this track.
                boolean servicePlayingList = audioService != null && playlist.isSamePlaylist(
                        audioService.getPlaylist());
                boolean serviceIsPlaying =
                        servicePlayingList && playlist.isCurrentIndex(position);
                // Here the state comes from the list's copy, which syncPlaylistWithService sets
                // from the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Play is offered unless this track is current and playing; pause while playing or
                // preparing; stop unless stopped.
                if (!serviceIsPlaying || (playbackState != AudioService.PlaybackState.Playing)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (serviceIsPlaying) {
                    if ((playbackState == AudioService.PlaybackState.Playing) ||
                            (playbackState == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete is offered only for a downloaded item.
                if ((item != null) && (audioCache.isDownloaded(item.uri))) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle user selection of a context menu item.
     *
     * @param item The selected menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        Intent intent;
        AudioItem audioItem;

        // The item id holds the track position set in onTrackContextMenu.
        int selectedTrack = item.getItemId();

        // No track is attached to this item.
        if (selectedTrack == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Group 6 (info) and groups 1 to 3 (ringtones) are
        // handled here even though onTrackContextMenu adds none of them.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // Set Ringtone
                if (!ringtoneAllowed) {
                    return true;
                }
                // Write-settings permission is checked first, then storage permission inside
                // ensureStoragePermissionThen, and only then is the ringtone set.
                if (canWriteSettings()) {
                    ensureStoragePermissionThen(1, selectedTrack);
                } else {
                    showWriteSettingsDialog(1, selectedTrack);
                }
                break;
            case 2: // Set Notification Sound
                if (!notificationAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    ensureStoragePermissionThen(2, selectedTrack);
                } else {
                    showWriteSettingsDialog(2, selectedTrack);
                }
                break;
            case 3: // Set Alarm Sound
                if (!alarmAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    ensureStoragePermissionThen(3, selectedTrack);
                } else {
                    showWriteSettingsDialog(3, selectedTrack);
                }
                break;
            case 4: // Share
                if (!shareEnabled) {
                    return true;
                }
                intent = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        String listeningTo = describeItem(audioItem);
                        // describeItem wraps even an empty name in the listening_to string. The
                        // app-name fallback covers a completely empty result.
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case 6: // Info
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        // Setting the pending item before showDialog makes onPrepareDialog start
                        // the fetch for it.
                        pendingAudioItem = audioItem;
                        showDialog(DLG_SHOUTCAST_INFO);
                    }
                }
                break;
            case 11: // Download & Play
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(selectedTrack);
                // Only remote, non-live items can be downloaded.
                if (audioItem == null ||
                        (!audioItem.isRemote()) ||
                        (audioItem.type.isLiveStream())) {
                    return true;
                }

                // A fresh request code keeps this PendingIntent from matching an earlier one.
                int requestCode = IdGenerator.nextId();
                PendingIntent pendingPlayIntent = createPlayPendingIntent(this, playlist,
                        selectedTrack, audioItem.title, requestCode);
                if (pendingPlayIntent == null) {
                    Context context = this;
                    Toast.makeText(context, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                if (audioCache != null) {
                    // The cache service fires the play intent once the download completes.
                    audioCache.downloadWithOptions(audioItem.uri, false, true, pendingPlayIntent);
                } else {
                    // If we're not connected to the cache service, start it with the request.
                    Intent pendingServiceIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    pendingServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI",
                            audioItem.uri);
                    pendingServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
                    pendingServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT",
                            pendingPlayIntent);
                    // Without a bound cache, a started DOWNLOAD intent carries the same request
                    // with AUTOPLAY and the play intent.
                    startService(pendingServiceIntent);
                }

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 12: // Download
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(selectedTrack);
                if (audioItem == null ||
                        (!audioItem.isRemote()) ||
                        (audioItem.type.isLiveStream())) {
                    return true;
                }

                if (audioCache != null) {
                    // Plain download without playing; the unbound path sends AUTOPLAY false.
                    audioCache.download(audioItem.uri, false);
                } else {
                    // If we're not connected to the cache service, start it with the request.
                    Intent pendingServiceIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    pendingServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI",
                            audioItem.uri);
                    pendingServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                    startService(pendingServiceIntent);
                }
                break;
            case 13: // Cancel Download
                if (playlist == null || audioCache == null) {
                    return true;
                }

                audioItem = playlist.getItem(selectedTrack);
                if (audioItem != null) {
                    audioCache.cancelDownload(audioItem.uri);
                }
                break;
            // Stream and Play both go through playTrack. playTrack passes a saved cache position
            // as SEEK_TO.
            case 14: // Stream
            case 15: // Play
                playTrack(selectedTrack);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if (audioService == null || playlist == null) {
                    return true;
                }

                boolean servicePlayingList = audioService != null && playlist.isSamePlaylist(
                        audioService.getPlaylist());
                boolean serviceIsPlaying = servicePlayingList && playlist.isCurrentIndex(selectedTrack);
                // Pause and stop act only on the track the service has current in this list, which
                // guards against a menu opened before the track changed.
                if (!serviceIsPlaying) {
                    return true;
                }

                audioService.playerType = 2;
                audioService.setActive(true);

                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                break;
            case 17: // Stop
                if (audioService == null || playlist == null) {
                    return true;
                }

                servicePlayingList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                serviceIsPlaying = servicePlayingList && playlist.isCurrentIndex(selectedTrack);
                if (!serviceIsPlaying) {
                    return true;
                }

                audioService.playerType = 2;
                audioService.setActive(true);

                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                break;
            case 18: // Rewind
                if (audioService == null || playlist == null) {
                    return true;
                }

                servicePlayingList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                serviceIsPlaying = servicePlayingList && playlist.isCurrentIndex(selectedTrack);
                // A current track is seeked to 0. In both cases the cached position is reset to 0
                // so a later play starts from the beginning, and the rows are redrawn when
                // something changed.
                boolean refreshAdapter = false;
                if (serviceIsPlaying) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    audioService.seekTo(0);

                    // Reset the saved position if this item is cached.
                    if (audioCache != null) {
                        audioCache.setProgress2(playlist.getUri(selectedTrack), 0);
                    }
                    refreshAdapter = true;
                } else {
                    // Reset the saved position if this item is cached.
                    if (audioCache != null) {
                        audioCache.setProgress2(playlist.getUri(selectedTrack), 0);
                        refreshAdapter = true;
                    }
                }
                if (refreshAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(selectedTrack);
                if (audioItem != null) {
                    if (audioCache != null) {
                        // Without a bound cache, a started DELETE intent carries the request
                        // instead.
                        audioCache.deleteCache(audioItem.uri);
                    } else {
                        // If we're not connected to the cache service, start it with the request.
                        Intent pendingServiceIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        pendingServiceIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI",
                                audioItem.uri);
                        startService(pendingServiceIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed.
        return true;
    }

    /**
     * Lowercases the type name and appends _event, giving "podcast_event".
     */
    private static String buildEventName() {
        String b = "Podcast";
        String string = b.toLowerCase() + "_event";
        return string;
    }

    /**
     * Brings the cache state of the playlist's items in line with the files on storage and
     * with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a background thread and reads playlist and audioService straight from the
         * activity, taking audioCache from it once. It returns false without doing anything if
         * the playlist or the cache is missing. onStop cancels it and onPostExecute skips the
         * redraw once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            if ((playlist == null) || (audioCache == null)) {
                if (playlist != null) {
                    AudioCacheService audioCache = Podcast_1595354637_3c264a91db.this.audioCache;
                }
                return false;
            }
            final AudioCacheService audioCache = Podcast_1595354637_3c264a91db.this.audioCache;
            if (audioCache == null) {
                return false;
            }

            boolean changed = false;

            // When storage is unavailable, fileAvailable is always false, so every downloaded flag
            // is cleared and every DOWNLOADED state falls back to NONE.
            boolean listDownloading = StorageUtils.isStorageAvailable();
            // Queued items are downloaded by this task only when downloading is allowed.
            boolean listAutoDownloading = StorageUtils.isDownloadAllowed();

            if (audioService != null) {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another list, the empty item stands in as the current
                // one, so no row matches as playing.
                AudioItem currentItem = playingList ?
                        audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = playlist.size();

                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String audioUri = item.uri;
                    boolean currentlyPlaying = item.isSameAs(currentItem);
                    // Only items the cache already tracks have their download flag and state
                    // checked.
                    if (audioCache.hasItem(audioUri)) {
                        CacheItem cacheitem =
                                audioCache.getCacheItem(audioUri);
                        // A downloaded item stays downloaded only if its file exists in the cache
                        // path. An item in the DOWNLOADED state without the flag gets the flag
                        // when its file is found, and is reset to NONE otherwise.
                        if (cacheitem.downloaded) {
                            // Clear the cached flag if the file is no longer there.
                            boolean fileAvailable = listDownloading &&
                                    cacheitem.fileName != null && cacheitem.fileName.length() > 0 &&
                                    new File(audioCache.getCachePath(), cacheitem.fileName).exists();
                            if (!fileAvailable) {
                                audioCache.setDownloaded(audioUri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark it cached if the file is there, otherwise reset its state.
                                boolean fileAvailable = listDownloading &&
                                        cacheitem.fileName != null && cacheitem.fileName.length() > 0 &&
                                        new File(audioCache.getCachePath(), cacheitem.fileName).exists();
                                if (fileAvailable) {
                                    audioCache.setDownloaded(audioUri, true);
                                } else {
                                    audioCache.setState(audioUri,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }

                        CacheItem.CacheState state = cacheitem.state;

                        // Queued remote items that are not live streams are handed to the cache
                        // for download.
                        if (listAutoDownloading && (state == CacheItem.CacheState.QUEUED) &&
                                item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                audioCache.download(item.uri, false);
                            }
                        } else if (((state == CacheItem.CacheState.PLAYING) ||
                                (state == CacheItem.CacheState.STREAMING)) &&
                                (!playingList || !currentlyPlaying)) {
                            // This item is marked as playing but the service isn't playing it.
                            audioCache.setState(audioUri, CacheItem.CacheState.STOPPED);
                            // A stale playing or streaming mark is reset to STOPPED when this item
                            // is not the service's current track in this list.
                            changed = true;
                        }
                    }

                    // Ensure that we're indicating the right state for our playing audio.
                    if (playingList && currentlyPlaying) {
                        CacheItem.CacheState state;
                        // The current item is marked STREAMING or PLAYING while playing, and
                        // PAUSED while paused. Any other service state leaves it unchanged.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        audioCache.setState(item.uri, state);
                        changed = true;
                    }
                }
            } else {
                // With no service, only the file checks run and playback states are left as they
                // are.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String audioUri = item.uri;
                    if (audioCache.hasItem(audioUri)) {
                        CacheItem cacheitem =
                                audioCache.getCacheItem(audioUri);
                        if (cacheitem.downloaded) {
                            // Clear the cached flag if the file is no longer there.
                            boolean fileAvailable = listDownloading &&
                                    cacheitem.fileName != null && cacheitem.fileName.length() > 0 &&
                                    new File(audioCache.getCachePath(), cacheitem.fileName).exists();
                            if (!fileAvailable) {
                                audioCache.setDownloaded(audioUri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark it cached if the file is there, otherwise reset its state.
                                boolean fileAvailable = listDownloading &&
                                        cacheitem.fileName != null && cacheitem.fileName.length() > 0 &&
                                        new File(audioCache.getCachePath(), cacheitem.fileName).exists();
                                if (fileAvailable) {
                                    audioCache.setDownloaded(audioUri, true);
                                } else {
                                    audioCache.setState(audioUri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Reports whether any cache entry was changed, so onPostExecute can skip a needless
            // redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();

            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null) {
                // At least one cache item changed, so refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
