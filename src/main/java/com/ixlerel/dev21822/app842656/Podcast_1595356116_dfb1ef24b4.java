/*
 * Runs a podcast episode list screen that shows a playlist in a RecyclerView and drives playback,
 * downloads and playlist refreshes through three services. The list is either built inline from
 * resource arrays in onCreate or supplied by the playlist manager service, whose LOADED and
 * EXPANDED broadcasts swap in a new list. onStart binds AudioService and AudioCacheService and
 * registers four local receivers. The connection callbacks share the playlist field with the
 * player, attach the cache to the adapter and start CacheSyncTask. onStop undoes this, saving
 * playlist and cache first, and menu choices become service intents.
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
 * Audio library main activity
 */
public class Podcast_1595356116_dfb1ef24b4 extends AndromoActivity  implements View.OnClickListener, EpisodeAdapter.TrackClickListener, EpisodeAdapter.TrackContextMenuListener {

    /**
     * Group ids for the track context menu. onTrackContextMenu adds each entry with one of these
     * as the group and the track position as the item id, and onContextItemSelected switches on
     * the group and reads the position back from getItemId, so every value here must stay distinct
     * from the others.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_GET_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Managed dialog ids. They are passed to showDialog and removeDialog, and both onCreateDialog
     * and onPrepareDialog switch on them to build and fill the matching dialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Delay in milliseconds between runs of progressUpdater, which re-posts itself once a second
     * while the service reports that it is playing.
     */
    private static final int UPDATE_INTERVAL_MILLIS = 1000;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * set-sound request held in pendingRequestCode and pendingItemId.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Runtime permission request codes. They are also stored as pendingRequestCode, where they
     * select ringtone, notification or alarm in setSoundWithStoragePermission and
     * onRequestPermissionsResult. They share the values 1 to 3 with the MENU_SET_* groups but are
     * matched in a separate switch.
     */
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

    /**
     * Static, so the flag is shared by every instance of this activity; when it is false
     * onTrackContextMenu leaves out both download entries for remote tracks.
     */
    private static boolean downloadEnabled = true;

    /**
     * Set in onCreate. All four receivers register and unregister through it, so they only see
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onStart for the two SetRingtoneService result actions; neither action changes
     * any state of this activity.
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
     * Handles playlist manager results. LOADED swaps in the loaded list and saves it, NOT_LOADED
     * falls back to expanding from resources, EXPANDED swaps in the new list and ends the refresh
     * animation, and an ERROR carrying ERROR_EXPANDING also ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards
                // isSamePlaylist would compare against the new list. The value is true when the
                // service holds no playlist at all or holds the same playlist as the one being
                // replaced.
                boolean playlistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap. getShuffleMode reads playlist.shuffleMode,
                // so reading it afterwards would take the mode stored in the loaded list instead
                // of the one in use, and the repeat mode comes from preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1595356116_dfb1ef24b4_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshAdapter so that the current index
                    // copied over from the service is already set when the adapter redraws the
                    // rows.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saving right after a load writes the list back with the restored repeat and
                    // shuffle modes; savePlaylist also makes it the manager's current playlist.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        // The same player type value 2 is written at every point where this
                        // activity hands a playlist to the service.
                        audioService.playerType = 2;
                    }
                    // Rebuilding the menu lets onPrepareOptionsMenu show or hide the
                    // go-to-current-track item for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1595356116_dfb1ef24b4_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // No savePlaylist call here, because expandPlaylist asks the manager to save
                    // after expanding.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when getCurrentPlaylist returned null, so the refresh spinner stops
                // whatever the expand produced.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; valueOf throws IllegalArgumentException for
                // a name PlaylistStatus does not define. Only ERROR_EXPANDING changes anything
                // here: it stops the refresh animation.
                String statusStr = intent.getStringExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. STATUS_CHANGE redraws the list, LOADED of one of this
     * screen's two cache files restarts the sync and redraws, DELETED of a track in this playlist
     * shows a toast, and ERROR shows the message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // recyclerView is assigned in onCreate before onStart registers this receiver, so
                // it is set whenever a broadcast can arrive.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            // The toast appears only when the deleted URI belongs to this
                            // playlist; deletions of files from other lists stay silent here.
                            Toast.makeText(Podcast_1595356116_dfb1ef24b4.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                if (filename != null) {
                    // These are the two file names this activity passes to setCurrentFile and
                    // preloadCache, so loads of other screens' cache files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1595356116_dfb1ef24b4_cache.dat")) {
                        // A cache file read from disk may disagree with the files actually present
                        // and with the player, so a fresh CacheSyncTask reconciles them before the
                        // redraw.
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1595356116_dfb1ef24b4.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts. Every event is dropped unless the service is playing this
     * playlist, so a different list's playback never moves this screen's seek bar or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, as it is after onStop clears
                // it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // Uses the same TimeFormatter as progressUpdater, so broadcast updates and
                    // polled updates look the same.
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // setStatusText also stores the text in statusText, so onSaveInstanceState
                    // keeps the error across recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * A non-null receiver field means it is registered. onStart registers only when the field is
     * null and onStop unregisters and clears it, so each receiver is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Brings the cache states of the playlist's tracks in line with the files on storage
     * and with the player's current state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * A cancelled AsyncTask gets this call instead of onPostExecute, so a cancelled sync never
         * redraws the list.
         */
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // A local copy keeps the service reachable even if onStop clears the field mid-run.
            final AudioCacheService cacheService = Podcast_1595356116_dfb1ef24b4.this.cacheService;
            // Set whenever a cache item's state or downloaded flag is changed; it is returned as a
            // Boolean so onPostExecute can decide whether to redraw.
            boolean needsNotify = false;
            if (playlist != null && cacheService != null) {
                // Storage and download permission are read once per run and applied to every
                // track.
                final boolean hasStorage = StorageUtils.isStorageAvailable();
                final boolean queueTaskAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // With a bound player the loop also corrects playing states; the branch
                    // without a player only checks downloaded flags against the files.
                    final boolean trackListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this list is not the one playing, an empty placeholder item is compared
                    // instead of null. isSameAs then simply never matches.
                    final AudioItem nowPlayingTrack = trackListIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked before each track, so a cancel from startCacheSync or onStop
                        // ends the loop at the next track instead of finishing the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean nowPlayingTrackIsThisTrack = audioItem.isSameAs(nowPlayingTrack);
                            if (cacheService.hasItem(trackUri)) {
                                CacheItem item = cacheService.getCacheItem(trackUri);
                                // An item flagged as downloaded whose file is gone, or whose
                                // storage is unavailable, loses the flag. For example, a file
                                // deleted outside the app turns the row back into a remote track
                                // after the redraw.
                                if (item.downloaded) {
                                    final boolean fileExists = hasStorage
                                            && cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(cacheService.getCachePath(), item.fileName).exists();
                                    if (!fileExists) {
                                        cacheService.setDownloaded(trackUri, false);
                                        needsNotify = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = hasStorage
                                            && cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(cacheService.getCachePath(), item.fileName).exists();
                                    if (fileExists) {
                                        cacheService.setDownloaded(trackUri, true);
                                    } else {
                                        cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needsNotify = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloads are started again here when downloading is
                                // allowed, but only for remote tracks that are not live streams,
                                // with the same false argument the plain download menu entry
                                // passes.
                                if (queueTaskAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing becomes STOPPED. For example, if the service now
                                    // plays another list, every such mark in this list is reset.
                                    final boolean isPlaying = trackListIsPlaying && nowPlayingTrackIsThisTrack;
                                    if (!isPlaying) {
                                        cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        needsNotify = true;
                                    }
                                }
                            }
                            // The live player state is applied after the stale-state pass, so it
                            // wins for the current track: STREAMING or PLAYING while playing,
                            // PAUSED while paused. This runs even when the track had no cache
                            // entry yet.
                            if (trackListIsPlaying && nowPlayingTrackIsThisTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsNotify = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    needsNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; playing marks are corrected
                    // by the sync that onServiceConnected starts once the player connects.
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount;i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (cacheService.hasItem(trackUri)) {
                                CacheItem item = cacheService.getCacheItem(trackUri);
                                if (item.downloaded) {
                                    final boolean fileExists = hasStorage
                                            && cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(cacheService.getCachePath(), item.fileName).exists();
                                    if (!fileExists) {
                                        cacheService.setDownloaded(trackUri, false);
                                        needsNotify = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = hasStorage
                                            && cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(cacheService.getCachePath(), item.fileName).exists();
                                    if (fileExists) {
                                        cacheService.setDownloaded(trackUri, true);
                                    } else {
                                        cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needsNotify = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {

            }
            // Every path reaches this return, so onPostExecute always receives a Boolean.
            return needsNotify;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean needsNotify = (Boolean) result;
            // The redraw is skipped after a cancel or when no item changed, which avoids needless
            // notifyDataSetChanged calls.
            if (!isCancelled() && needsNotify && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds the most recent sync. startCacheSync cancels and replaces it, and onStop cancels it
     * and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    public Podcast_1595356116_dfb1ef24b4() {

    }

    /**
     * The list shown in the RecyclerView and shared with the service. It stays null after onCreate
     * for an expandable playlist until the manager broadcasts LOADED or EXPANDED.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private TextView currentTimeView;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    int themeColor = -1;
    /**
     * Preferences file that holds REPEAT_MODE. The list position and playback index go to
     * getPreferences instead, which is private to this activity.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev21822.app842656.SoundBoardActivity";
    /**
     * pendingRequestCode and pendingItemId carry a set-sound request across the rationale dialog,
     * the write-settings screen and the permission result. The value -1 means none, and each path
     * resets both to -1 when the request is done or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * The track whose info is being fetched. It is saved in instance state, and onCreate treats a
     * restored value as a reason to reload the playlist with no age limit.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Created lazily and reused by setRepeatMode, so quick repeated taps replace the toast text
     * instead of queuing new toasts.
     */
    private android.widget.Toast toast = null;
    /**
     * trackInfoScrollY and the trackInfo strings below hold the info dialog's contents, so
     * onPrepareDialog can fill the dialog again after recreation from the values saved in instance
     * state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the URI of the last stream whose page could not be read; isNewHtml compares against
     * it. volatile makes a write from one thread visible to reads on another without locking.
     */
    volatile String lastBadHtml;
    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;
    /**
     * serviceBound and serviceStarting track the audio binding. onStart binds only when both are
     * false and onStop unbinds when either is true, so a bind still waiting for its connection is
     * undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each flag gates its MENU_SET_* handler in onContextItemSelected; while a flag is false, that
     * choice is consumed without any action.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;
    /**
     * True when the playlist comes from the manager's load and expand path rather than being built
     * inline; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start the first track once both the playlist and the service are available;
     * onServiceConnected or refreshAdapter consumes it.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean configRetained;
    private boolean timeShown = false;
    /**
     * shareEnabled gates both the share entry of the context menu and its handler;
     * shareMenuVisible decides whether the toolbar keeps its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private AudioService audioService;

    /**
     * The binding fields for the cache service follow the audio pattern, except that onStop also
     * sets cacheService to null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheStarting;
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread; it
     * is used to change dialogs from metadata callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The menu item whose action view shows refresh progress; it is null until the options menu
     * exists and whenever the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation should be running but could not start because refreshItem
     * did not exist yet; onCreateOptionsMenu starts it later.
     */
    private boolean progressVisible;
    /**
     * Keeps the refresh item in the options menu; it is saved and restored across recreation.
     */
    private boolean refreshNeeded;
    private int displayRotation = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioCacheApi selectedEpisode;
    /**
     * True while the info dialog should be showing. The dialog's OK and cancel clear it, and
     * onCreate uses it to force a playlist reload with no age limit.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshAdapter consumes it, whichever runs last with both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /* Toggles the visibility of the current time view */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeShown) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeShown = !timeShown;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text and re-posts itself every
     * UPDATE_INTERVAL_MILLIS while playing. Once playback pauses or stops it no longer re-posts,
     * so it has to be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is written to the seek bar as-is, and the time text shows
                    // 0:00 instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so it runs on the UI thread.
                        seekBar.postDelayed(Podcast_1595356116_dfb1ef24b4.this.progressUpdater, UPDATE_INTERVAL_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, a PendingIntent whose intent
     * matches and whose request code is the same is reused with its old extras, so callers pass a
     * fresh IdGenerator id to keep each one separate.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int pendingIntentRequestCode) {
        final Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, pendingIntentRequestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a list, the manager's action prefix and a title when one is non-empty. It
     * also carries a PendingIntent that requests a manager load of the saved playlist file.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1595356116_dfb1ef24b4_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TITLE", title);
        }
        final Intent loadPlaylistIntent = Podcast_1595356116_dfb1ef24b4_PlaylistManager.newLoadIntent(context, "Podcast_1595356116_dfb1ef24b4_playlist.json");
        // A new IdGenerator id on every call keeps each load PendingIntent from replacing an
        // earlier one.
        final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadPlaylistIntent, 0);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return intent;
    }

    /**
     * Builds share text: the title, then album, artist and formatted date in parentheses separated
     * by ", ", then a space and the URI, all wrapped in listening_to. For example, title Ep1 with
     * album Show and no artist or date gives Ep1 (Show) plus the URI; a track without a title
     * gives just its URI.
     */
    private String buildNowPlayingText(final AudioItem trackInfo) {
        String trackText = "";
        if (trackInfo != null) {
            final String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                final String album = trackInfo.album;
                final String artist = trackInfo.artist;
                final String date = trackInfo.date;
                trackText = title;
                boolean hasExtraInfo = false;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasDate = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                    hasExtraInfo = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                    hasExtraInfo = true;
                }
                if (date != null && date.length() > 0) {
                    hasDate = true;
                    hasExtraInfo = true;
                }
                if (hasExtraInfo) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                            if (hasDate) {
                                // The date string is parsed by DateParser and shown with an
                                // abbreviated month name through DateUtils.
                                Date dateObj = DateParser.parse(date);
                                trackText += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else if (hasDate) {
                            Date dateObj = DateParser.parse(date);
                            trackText += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasDate) {
                            Date dateObj = DateParser.parse(date);
                            trackText += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date dateObj = DateParser.parse(date);
                        // With the date as the only extra field no leading comma is added, giving
                        // title (date).
                        trackText += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    trackText += ")";
                }
                // trackText holds at least the non-empty title here, so a space always separates
                // the text from the URI.
                trackText = (trackText.length() > 0 ? trackText + " " : trackText) + trackInfo.uri;
            } else {
                final String fileUri = trackInfo.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    trackText = trackInfo.uri;
                }
            }
        }
        // The result is never empty because listening_to wraps trackText; a null item gives the
        // template with an empty argument.
        final String message = getString(R.string.listening_to, trackText);
        return message;
    }

    /**
     * Stores the request first so the dialog buttons, onRequestPermissionsResult and
     * onActivityResult can resume it. Without the storage permission it shows a rationale dialog
     * or requests directly; with the permission it sets the sound at once and clears the pending
     * pair.
     */
    private void setSoundWithStoragePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String message = getString(R.string.file_save_permission_request);
                showMessageDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode, which still equals the
                                // requestCode argument when this button is pressed.
                                ActivityCompat.requestPermissions(Podcast_1595356116_dfb1ef24b4.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast_1595356116_dfb1ef24b4.this.pendingRequestCode = -1;
                                Podcast_1595356116_dfb1ef24b4.this.pendingItemId = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast_1595356116_dfb1ef24b4.this.pendingRequestCode = -1;
                        Podcast_1595356116_dfb1ef24b4.this.pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // The request code selects the sound type; an unknown code sets nothing but still
            // clears the pending pair below.
            switch (requestCode) {
                case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                    setAsSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
                    setAsSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
                    setAsSystemSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum
     * age; the result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass 0 or a day in milliseconds.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.action.LOAD", null, this, Podcast_1595356116_dfb1ef24b4_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", "Podcast_1595356116_dfb1ef24b4_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch and posts the rest to the handler, so it may be called from
     * metadata callbacks. It fills the dialog fields and calls showDialog, which makes
     * onPrepareDialog copy them into the views.
     */
    private void showTrackInfo(final AudioItem trackInfo, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first so it does not stay stacked behind the
                    // info dialog.
                    removeDialog(GET_INFO_PROGRESS_DIALOG_ID);
                    String shoutcast = "";
                    // StreamInfo.empty is compared by reference; the path where isNewHtml is false
                    // passes that instance, so it gets the plain title and no listener lines.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String nl = System.getProperty("line.separator");
                        final String streamTitle = streamInfo.getSongTitle();
                        if (streamTitle.length() > 0) {
                            // Two line separators leave a blank line between the station title and
                            // the current song title.
                            trackInfoTitle = trackInfo.title + nl + nl + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfo.title;
                        }
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl
                                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl
                                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl
                                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackInfo.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are reset to empty so onPrepareDialog hides rows left
                    // over from a previously shown track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(trackInfo.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showMessageDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for a non-null string that differs from lastBadHtml. Callers pass a track URI, so a
     * stream that just failed to give metadata returns false on the next request and the fetch is
     * skipped.
     */
    private boolean isNewHtml(final String html) {
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen;
     * onActivityResult retries the request when the screen returns with the permission granted.
     */
    private void promptWriteSettings(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        final String message = getString(R.string.write_settings_permission_request);
        showMessageDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry in the write-settings screen.
                        permissionIntent.setData(Uri.parse("package:com.ixlerel.dev21822.app842656"));
                        startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast_1595356116_dfb1ef24b4.this.pendingRequestCode = -1;
                        Podcast_1595356116_dfb1ef24b4.this.pendingItemId = -1;
                        break;
                    }
                    default: {
                        Podcast_1595356116_dfb1ef24b4.this.pendingRequestCode = -1;
                        Podcast_1595356116_dfb1ef24b4.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast_1595356116_dfb1ef24b4.this.pendingRequestCode = -1;
                Podcast_1595356116_dfb1ef24b4.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Applies the mode to the service and the playlist and persists it under REPEAT_MODE by enum
     * name, which getRepeatMode reads back with valueOf. commit writes synchronously before the
     * toast shows.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            // The toast is created once and only its text changes on later calls.
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service already plays the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no list in the service the new list is handed over directly. Otherwise, when the
        // service holds a list other than the current one, the new list must be the same playlist
        // or the method returns. The service's current track is then found in the new list, first
        // at its old index, then by item, then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // Returning here leaves the service on its other playlist, and playerType
                        // is not written.
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // For example, if the service plays index 3 and the reloaded list gained an
                    // episode at the top, index 3 now holds another item; indexOf finds the track
                    // at 4 and setCurrentIndex(4) keeps it selected.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null) {
                            trackIndex = newPlaylist.indexOf(oldTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Runs whenever the service already had a list, including when that list equals
                // the current one, so the new list shows the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * On connect it takes the service from the binder. If the service already holds a non-empty
     * list that is the same playlist, this activity adopts the service's instance so both share
     * one index and state; otherwise it gives the service this list. Then it syncs the cache and
     * handles pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist savedPlaylist = audioService.getPlaylist();
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        // After adopting the service's object, changes the service makes to its
                        // index or state are seen here with no copying.
                        playlist = savedPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this reads stopped, or paused on a different
                    // list. For example, a service paused on this list keeps its place, while one
                    // paused on another list switches to the requested track.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(savedPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so the launch request fires at most
                    // once.
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // The menu is refreshed even without a playlist, so the go-to-current-track item
            // reflects the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Sets the list's current index, then, if the adapter has an item at the position and the
     * service exists, sends a PLAY intent with the index and any saved position. The index is
     * still changed when nothing can play.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                // A negative value means no saved position; 0 is passed as well, which starts at
                // the beginning.
                int seekToPosition = cacheService.getProgress(item.uri);
                if (seekToPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekToPosition);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText call looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // If the connection is not up yet, binding with the same intent lets
                // onServiceConnected finish the setup.
                bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, an item, a non-live
     * track and, for ringtones, phone service, with a toast for each failure. It then starts
     * SetRingtoneService with the item, the audio folder and the sound type.
     */
    private void setAsSystemSound(final int position, final int ringToneType) {
        /*
         * Make sure external storage is available
         */
        final boolean hasExternalStorage = isExternalStorageMounted();
        if (hasExternalStorage) {
            /*
             * Make sure we have a playlist and the item is valid
             */
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    final boolean isStream = audioItem.type.isLiveStream();
                    if (isStream) {
                        final String typeName = getSoundTypeName(ringToneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        /*
                         * Can't set as ringtone if the device has no phone service
                         */
                        final boolean hasPhoneService = hasPhoneService();
                        // Only the ringtone type needs phone service; notification and alarm
                        // sounds go ahead without telephony.
                        final boolean setRingtone = ringToneType == RingtoneManager.TYPE_RINGTONE;
                        if (hasPhoneService || !setRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_TYPE", ringToneType);
                            startService(intent);
                        } else {
                            android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeName = getSoundTypeName(ringToneType);
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get display name for a ringtone type
     */
    private String getSoundTypeName(final int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers in this activity pass only those three.
        final int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * On connect it selects audio_cache.dat and preloads this screen's own cache file; their
     * LOADED broadcasts restart the sync in AudioCacheServiceReceiver. It marks the player active
     * if it is playing this list, then gives the cache to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // onStart repeats this same pair of calls when it finds the cache service already
            // bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1595356116_dfb1ef24b4_cache.dat");
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter and the selected episode let go of the cache, but cacheService keeps its
            // reference until onStop clears it.
            cacheBound = false;
            selectedEpisode = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCacheApi) null);
            }
        }
    };

    /**
     * Returns podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with this screen's id, the current shuffle mode and repeat OFF and
     * makes it the manager's current list. It then sends EXPAND with the four resource arrays and
     * asks for a save after expanding. PlaylistManagerReceiver applies the stored repeat mode to
     * the result.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1595356116_dfb1ef24b4_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1595356116_dfb1ef24b4/podcast_playlist_5";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4_Episode";
        Playlist tmp = expander.build();
        Podcast_1595356116_dfb1ef24b4_PlaylistManager.setCurrentPlaylist(tmp);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1595356116_dfb1ef24b4_track_files);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1595356116_dfb1ef24b4_track_titles);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1595356116_dfb1ef24b4_track_descriptions);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1595356116_dfb1ef24b4_track_types);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", "Podcast_1595356116_dfb1ef24b4_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Creates the EpisodeAdapter on the first call and otherwise pushes the current playlist and
     * cache into it, then restores the scroll position. It also handles pending autoplay the same
     * way onServiceConnected does, since either may be the last to see both a list and a service.
     */
    private void refreshAdapter() {
        final RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1595356116_dfb1ef24b4));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean trackListIsPlaying;
            boolean shouldAutoplay = false;
            if (autoPlayTrack >= 0) {
                trackListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as onServiceConnected: play when stopped, or when paused on a
                // different list.
                shouldAutoplay = audioService.isStopped() || audioService.isPaused() && !trackListIsPlaying;
                if (shouldAutoplay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                trackListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                shouldAutoplay = audioService.isStopped() || audioService.isPaused() && !trackListIsPlaying;
                if (shouldAutoplay) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending it returns before clearing playFirstPending.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Returns OFF when nothing was saved; valueOf throws IllegalArgumentException for a stored
     * name that RepeatMode does not define.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final String name = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null) {

        } else {
            // The playlist's own mode comes first, then the service's, then SEQUENTIAL when
            // neither exists.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The view is looked up lazily and cached; with no such view in the layout the text is
     * dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so it is kept for instance state even when no
     * title view exists.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, such as when the list
     * is empty or one row fills the screen. When a playlist exists it also stores its playback
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's list is the same playlist; receivers,
     * transport buttons and menus all use this test.
     */
    private boolean isPlayingThisPlaylist() {
        final boolean isPlayingThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingThisPlaylist;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean ableToWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return ableToWrite;
    }

    private void startCacheSync() {
        // The earlier sync is cancelled, so onStop's cancel of the latest reaches every sync.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask instance can run only once, so each sync needs a new task.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service, so setting a ringtone is allowed
     * in that case.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Check if external storage is in a usable state
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item does not exist yet, progressVisible records the request and
     * onCreateOptionsMenu starts the animation once it builds the item.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressVisible = false;
    }

    /**
     * Makes the field the manager's current playlist before sending SAVE, so the manager writes
     * this list to the playlist file.
     */
    private void savePlaylist()  {
        final Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.action.SAVE", null, this, Podcast_1595356116_dfb1ef24b4_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", "Podcast_1595356116_dfb1ef24b4_playlist.json");
        Podcast_1595356116_dfb1ef24b4_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Opens the episode screen for the tapped index with CLEAR_TOP and shares the list through
        // the manager's current playlist; AdLoader decides how the launch happens.
        Intent intent = new Intent(this, Podcast_1595356116_dfb1ef24b4_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1595356116_dfb1ef24b4_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position builds no menu at all, not even the share entry.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            // Remote tracks that are not downloaded get download and stream options. Local or
            // downloaded tracks get play controls driven by playlist.playbackState.
            if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheState state = cacheService.getState(item.uri);
                    // Downloading is offered unless the track is queued, downloading, downloaded
                    // or playing. A streaming track can still be downloaded but not offered
                    // download-and-play.
                    boolean canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState = cacheService.getState(item.uri);
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing, so a queued track can still be streamed.
                boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                boolean isPlaying = false;
                // isPlaying here means the row is the service's current track of this list;
                // whether audio is running is asked of the service separately.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    isPlaying = true;
                }
                if (isPlaying && audioService.isPlaying()) {
                    menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    // Rewind is offered for the current track once its position is past the start,
                    // or for any other track with saved progress.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isPlaying = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    isPlaying = true;
                }
                // This branch reads the playback state copied into the playlist rather than asking
                // the service.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!isPlaying || state != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isPlaying) {
                    // A track that is still preparing counts as pausable.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1595356116_dfb1ef24b4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the settings screen, the pending request is retried when writing is
        // now allowed and both pending values are set; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or index 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the previous and next buttons go to the
                // service; otherwise only the list's own cursor moves and the rows are redrawn.
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String statusMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String statusMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting the
                // mode and showing a toast through setRepeatMode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String statusMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, statusMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String statusMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, statusMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        String statusMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, statusMessage);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set by onTrackContextMenu; -1 marks an item this
        // activity did not add.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_SET_RINGTONE: {
                if (ringtonePermissionPending) {
                    final boolean canSetSettings = canWriteSettings();
                    if (canSetSettings) {
                        final int requestCode = REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_RINGTONE;
                        setSoundWithStoragePermission(requestCode, position);
                    } else {
                        promptWriteSettings(REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            }
            case MENU_SET_NOTIFICATION: {
                if (notificationPermissionPending) {
                    final boolean canSetSettings = canWriteSettings();
                    if (canSetSettings) {
                        final int requestCode = REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION;
                        setSoundWithStoragePermission(requestCode, position);
                    } else {
                        final int requestCode = REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION;
                        promptWriteSettings(requestCode, position);
                    }
                }
                break;
            }
            case MENU_SET_ALARM: {
                if (alarmPermissionPending) {
                    final boolean canSetSettings = canWriteSettings();
                    if (canSetSettings) {
                        final int requestCode = REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_ALARM;
                        setSoundWithStoragePermission(requestCode, position);
                    } else {
                        final int requestCode = REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_ALARM;
                        promptWriteSettings(requestCode, position);
                    }
                }
                break;
            }
            case MENU_SHARE: {
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String trackText = buildNowPlayingText(item1);
                            // buildNowPlayingText wraps its text in listening_to, so this fallback
                            // to the app name applies only if that string resource can produce
                            // empty text.
                            if (trackText.length() == 0) {
                                String shareText = AppUtils.getAppName(this, themeColor);
                                trackText = getString(R.string.listening_to, shareText);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_GET_INFO: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // Only the track is stored here; onPrepareDialog for the progress dialog
                        // starts the actual fetch.
                        pendingTrack = item1;
                        showDialog(GET_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from being merged with
                            // one made for another download.
                            final int pendingIntentRequestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, pendingIntentRequestCode);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    // When bound, the cache service is called directly; otherwise
                                    // a DOWNLOAD intent with the autoplay PendingIntent starts it,
                                    // so a download works before the binding is up.
                                    cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                final Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; without one this choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_STREAM:
            case MENU_PLAY: {
                // Streaming and playing both go through playTrackAt; the service decides whether
                // the track streams or plays from the cache.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_PAUSE: {
                // Pause and stop act only when the row is the service's current track of this
                // list, so stale menus cannot stop another list.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_STOP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean playThisTrack = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playThisTrack = true;
                    }
                    // The current track is sought to 0 and its saved progress cleared; other
                    // tracks only lose their saved progress. playThisTrack ends up meaning that
                    // something changed, which triggers the redraw.
                    if (playThisTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        playThisTrack = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        playThisTrack = true;
                    }
                    if (playThisTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved state, then picks the playlist source. An idle manager
        // with an expandable list loads the saved file, a non-expandable list is built inline and
        // shown at once, and a busy manager leaves the list empty while the spinner shows an
        // expand.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1595356116_dfb1ef24b4_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the color is unset, so the app id is taken instead.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppId(this);
        }
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            boolean val;
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            String badHtml = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = badHtml;
            AudioItem savedTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrack = savedTrack;
            if (savedTrack != null) {
                val = true;
                restoredTrackInfo = val;
            }
            String title = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = title;
            title = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = title;
            title = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = title;
            title = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = title;
            title = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = title;
            title = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = title;
            int scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = scrollY;
            title = savedInstanceState.getString("StatusText");
            statusText = title;
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent restoredIntent = getIntent();
        if (restoredIntent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = restoredIntent.getIntExtra("AutoPlayTrack", -1);
            restoredIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        if (!Podcast_1595356116_dfb1ef24b4_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1595356116_dfb1ef24b4_track_types, R.array.Podcast_1595356116_dfb1ef24b4_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, the same figure onRestart passes.
                // The age limit is 0 when an info dialog was open or a track info fetch was
                // pending.
                loadPlaylist(trackInfoShowing || restoredTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1595356116_dfb1ef24b4/podcast_playlist_5";
                expander = expander.addTracks(this,
                        R.array.Podcast_1595356116_dfb1ef24b4_track_files,
                        R.array.Podcast_1595356116_dfb1ef24b4_track_titles,
                        R.array.Podcast_1595356116_dfb1ef24b4_track_descriptions,
                        R.array.Podcast_1595356116_dfb1ef24b4_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start these flags come from the resources; on recreation they keep the
            // restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1595356116_dfb1ef24b4_track_types, R.array.Podcast_1595356116_dfb1ef24b4_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast_1595356116_dfb1ef24b4_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ll);
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            // The rotation is recorded only when a default display is reported.
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        // Dialogs made here are kept by the activity until removeDialog, and onPrepareDialog fills
        // them on each showDialog. The info dialog's OK and cancel both clear trackInfoShowing so
        // a recreation does not reopen it.
        android.app.Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Podcast_1595356116_dfb1ef24b4.this.trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast_1595356116_dfb1ef24b4.this.trackInfoShowing = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case GET_INFO_PROGRESS_DIALOG_ID: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling just dismisses the dialog; with one,
                        // the task is cancelled and the dialog removed so the next request builds
                        // a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(GET_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is forced into the toolbar with a fixed icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item stays only when refreshNeeded; a pending animation recorded by
        // startRefreshAnimation starts now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ll);
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle option selection
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first so refreshAdapter returns to it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                final String statusText = "";
                String trackText = statusText;
                // Share text prefers the service's now-playing text, unless it is the no_track
                // string, plus the URI. Otherwise it uses the list's current track, and finally a
                // listening_to line with the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String statusStr = audioService.getNowPlayingText();
                    if (statusStr != null && statusStr.length() > 0 && !statusStr.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, statusStr);
                    }
                    AudioItem itemInfo = audioService.getCurrentItem();
                    if (itemInfo != null) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += itemInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem itemInfo = playlist.getCurrentItem();
                    trackText = buildNowPlayingText(itemInfo);
                }
                if (trackText.length() == 0) {
                    String shareText = AppUtils.getAppName(this, themeColor);
                    trackText = getString(R.string.listening_to, shareText);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;
            }
            case R.id.goto_current_track: {
                boolean isPlayingThisPlaylist = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                // Same condition onPrepareOptionsMenu uses to show this item, checked again
                // because the state can change while the menu is open.
                if (isPlayingThisPlaylist && trackIndex != -1) {
                    Intent intent = new Intent(this, Podcast_1595356116_dfb1ef24b4_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast_1595356116_dfb1ef24b4_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                // Both shuffle items report unhandled, so the superclass gets to handle them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default: {
                handled = false;
            }
        }
        // Unhandled items are passed to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause gives restoreListPosition a current position when the list is
        // rebuilt.
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Filling is skipped when the dialog is not meant to show or its view was never
                // inflated.
                if (!trackInfoShowing || trackInfoView == null) {
                    break;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when its value
                // is non-empty and hidden with GONE otherwise, so no empty headings remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            /* Post so the text has a chance to lay out */
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restores the scroll saved before recreation, or 0 for a
                                    // freshly opened dialog.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GET_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams fetch listener statistics through MediaLoader, unless the URI
                    // is the last one that failed, in which case the dialog opens with the empty
                    // StreamInfo. Other tracks use AssetInfoTask for assets or InfoLoadTask
                    // otherwise, and their callback shows the dialog without stream data.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            MetadataCallback listener = new MetadataCallback() {
                                @Override
                                public void onStreamInfoAvailable(StreamInfo streamInfo) {
                                    showTrackInfo(track, streamInfo);
                                }

                                @Override
                                public void onMetadataNotAvailable(String rawHtml) {
                                    // An unreadable page records the track URI in lastBadHtml,
                                    // which isNewHtml compares against on the next request.
                                    lastBadHtml = track.uri;
                                    showTrackInfo(track, null);
                                }
                            };
                            MediaLoader loader = new MediaLoader(listener);
                            pendingTask = loader;
                            loader.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = track;
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onStreamInfoAvailable(StreamInfo streamInfo) {
                                showTrackInfo(track, null);
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String fileName = track.uri;
                                String dir = playlist.audioFolder;
                                // The audio folder and the URI are joined with a slash; for
                                // example, folder audio and file ep1.mp3 give audio/ep1.mp3, and
                                // an empty or null folder leaves the file name alone.
                                String trackPath = dir != null && !"".equals(dir) ? dir + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_INFO_PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            InfoLoadTask infoTask = new InfoLoadTask(listener);
                            pendingTask = infoTask;
                            infoTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no track to fetch, as after recreation without a saved track, the
                    // progress dialog is removed at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null) {
            boolean isPlayingThisPlaylist = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            // The item is visible only while the service plays this list and the list has a
            // current index.
            gotoTrack.setVisible(isPlayingThisPlaylist && trackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                // The sound is set only when the first result is a grant; the pending pair below
                // is cleared whether the request was granted or denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int itemId = pendingItemId;
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSystemSound(itemId, ringtoneType);
                }
                break;
            }
            case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists refresh here. An EXPANDED status expands again, a SAVED status
        // reloads the file with a one-day age limit, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Podcast_1595356116_dfb1ef24b4_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
    public  Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // The pending track is written only when one exists, so onCreate reads null otherwise.
        if (pendingTrack != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is captured only while the dialog shows; otherwise the key is absent
                // and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", progressVisible);
        saveState.putBoolean("NeedRefreshAction", refreshNeeded);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Play mode is reread on each start, so a change made in the preferences screen applies on
        // return.
        playerType = PodcastPreferences.getPlayMode(this);
        // The audio service is bound with a START intent but not started, so it runs while bound
        // unless something else started it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            final Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds,
            // since a started service stays up until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection,
                    android.content.Context.BIND_AUTO_CREATE | android.content.Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadCache("Podcast_1595356116_dfb1ef24b4_cache.dat");
            }
        }
        // Each receiver is created and registered only when its field is null, and onStop clears
        // the fields, so starts and stops stay paired.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595356116_dfb1ef24b4.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so it does not overlap the
        // manager's own save.
        if (playlistExpandable) {
            if (!Podcast_1595356116_dfb1ef24b4_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync first stops it from touching the cache service after the unbind
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter lets go of the cache before cacheService is cleared, so it keeps no
        // reference to an unbound service.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((AudioCacheApi) null);
        }
        // The cache is saved while the reference is still held, before the unbind sets
        // cacheService to null.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so the next lookups fetch them again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryDarkColor) {
        // A color of -1 leaves the stored swatch color unchanged.
        if (primaryColor != -1) {
            this.toolbarSwatchColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout; onCreate calls findViewById for the recycler right after
        // super.onCreate and uses the result without a null check.
        setContentView(R.layout.audio_main);
    }
}
