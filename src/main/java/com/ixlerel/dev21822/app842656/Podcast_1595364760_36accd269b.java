/*
 * Shows one podcast's episode list in a RecyclerView and controls playback and downloads for it.
 * The list comes from a playlist manager service that loads a JSON file or builds the list from
 * the feed, or it is built directly from resource arrays when it cannot be expanded. onStart binds
 * the audio and cache services and registers three local broadcast receivers, and onStop undoes
 * all of it. Service connections, receivers and the CacheSyncTask all meet in the shared fields
 * playlist, audioService and cacheService. Each row's context menu is built from the cache state
 * and the player state, and onContextItemSelected dispatches on the group id.
 */
package com.ixlerel.dev21822.app842656;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

/**
 * The list screen of this podcast copy. The first commit lacked this file; it was written for this
 * build after its sibling Podcast_1595356116_dfb1ef24b4, with only the jobs a user can reach there
 * (no ringtone, permission or track-info flows, no "AutoPlayTrack").
 */
public class Podcast_1595364760_36accd269b extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.TrackClickListener, EpisodeAdapter.TrackContextMenuListener {

    /**
     * These are context-menu group ids, and onContextItemSelected switches on them. The item id
     * carries the track position.
     */
    private static final int MENU_SHARE = 4;
    /**
     * These values must differ from one another, because duplicate case labels in the switch of
     * onContextItemSelected would not compile.
     */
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
     * Set in onCreate. It is used in onStart and onStop, which the lifecycle always runs after
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onStart for LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR. A SAVED broadcast
     * matches no branch here, so nothing happens for it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The manager hands over its result through a static holder rather than through
                // the intent, so the list is read from there.
                Playlist newPlaylist = Podcast_1595364760_36accd269b_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The repeat and shuffle modes chosen on this screen survive a reload. When
                    // there was no earlier list, they start as OFF and SEQUENTIAL.
                    newPlaylist.repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    newPlaylist.shuffleMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
                    playlist = newPlaylist;
                    // The service is synced before the adapter is refreshed. That way the
                    // playbackState and current index copied from the service are already on the
                    // list the rows are drawn from.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The goto_current_track item depends on the new list, so the menu is prepared
                    // again through onPrepareOptionsMenu.
                    supportInvalidateOptionsMenu();
                }
                // Only an expansion started the spinner, so a plain LOADED broadcast leaves it as
                // it is.
                if (Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                    stopRefreshAnimation();
                }
            } else if (Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // When the file could not be loaded, the list is rebuilt from the feed.
                expandPlaylist();
            } else if (Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // The status is sent as a PlaylistStatus name and compared as a string.
                String statusStr = intent.getStringExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS");
                // Only a failed expansion stops the spinner.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(statusStr)) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * Registered in onStart with seven cache actions. Those not tested below reach this method and
     * fall through without effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A change to any cache entry redraws every row, because the adapter reads states
                // from the cache.
                notifyAdapter();
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                // The toast appears only when the deleted file's uri is one of this list's tracks.
                // Deletions made for other screens stay silent.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1595364760_36accd269b.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                // These are the two cache files set on the cache service. A load of any other
                // file is ignored.
                if ("audio_cache.dat".equals(filename) || "Podcast_1595364760_36accd269b_cache.dat".equals(filename)) {
                    // The cache entries have just been read, so the sync runs again against them
                    // before the rows are redrawn.
                    startCacheSync();
                    notifyAdapter();
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                // A null or empty message shows nothing.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1595364760_36accd269b.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read before the playlist test, but it is used only after that test
            // passes.
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action)) {
                // Rows take their play state from the cache and the playlist, so a redraw is
                // enough here.
                notifyAdapter();
            } else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error replaces the text of the track_title view, which setStatusText
                    // looks up on demand.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * These three are null exactly while they are unregistered. onStart registers only the null
     * ones, and onStop sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Brings the cache states of the playlist's tracks in line with the files on storage
     * and with the player's current state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a worker thread and reads the activity's playlist and audioService fields
         * directly. The raw AsyncTask type means the result is returned as an Object and cast back
         * in onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The service is read once, so a later unbind does not change it during the loop.
            final AudioCacheService cacheService = Podcast_1595364760_36accd269b.this.cacheService;
            // Set whenever an entry's flag or state is changed, so the rows are redrawn only when
            // something moved.
            boolean needsNotify = false;
            if (playlist != null && cacheService != null) {
                // When storage is unavailable, every entry marked downloaded counts as missing.
                final boolean hasStorage = StorageUtils.isStorageAvailable();
                // Read once per run, like hasStorage, so every track in one pass is judged the
                // same way.
                final boolean queueTaskAllowed = StorageUtils.isDownloadAllowed();
                // True only when the service's list is this same playlist; the current-track
                // checks below all depend on it.
                final boolean trackListIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // When this list is not playing, an empty item is compared instead. The
                // player-state step below is also guarded by trackListIsPlaying, so it cannot run
                // in that case.
                final AudioItem nowPlayingTrack = trackListIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                final int trackCount = playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    // Checked before each track, so a cancel from startCacheSync or onStop ends
                    // the pass early. Changes already made stay.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        // Null items are skipped so one bad slot does not end the whole pass.
                        continue;
                    }
                    String trackUri = audioItem.uri;
                    boolean nowPlayingTrackIsThisTrack = audioItem.isSameAs(nowPlayingTrack);
                    // A track with no cache entry skips the file and queue checks. Only the
                    // player-state step at the end of the loop applies to it.
                    if (cacheService.hasItem(trackUri)) {
                        CacheItem item = cacheService.getCacheItem(trackUri);
                        // The file must be non-empty by name and present in the cache folder.
                        // Without storage, the value is false no matter what the entry says.
                        final boolean fileExists = hasStorage
                                && item.fileName != null
                                && item.fileName.length() > 0
                                && new File(cacheService.getCachePath(), item.fileName).exists();
                        // A downloaded flag whose file is gone is cleared. A DOWNLOADED state
                        // without the flag gets the flag when the file exists, and NONE otherwise.
                        if (item.downloaded) {
                            if (!fileExists) {
                                // For example, an entry with downloaded true whose file was
                                // removed from storage gets its flag cleared here. Its state is
                                // not changed.
                                cacheService.setDownloaded(trackUri, false);
                                needsNotify = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            if (fileExists) {
                                // For example, an entry with state DOWNLOADED, downloaded false
                                // and its file present gets the flag set. Without the file, the
                                // state drops to NONE instead.
                                cacheService.setDownloaded(trackUri, true);
                            } else {
                                cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                            }
                            needsNotify = true;
                        }
                        // Without a bound audio service, play states are left as they are.
                        if (audioService != null) {
                            CacheItem.CacheState state = item.state;
                            // A QUEUED entry is sent to download again when downloads are allowed.
                            // This does not set needsNotify, because the cache service reports its
                            // own state changes.
                            if (queueTaskAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Only remote tracks that are not live streams are queued, the
                                // same test the download menu actions use.
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // For example, a row left at PLAYING after the player moved to
                                // another track, or to another list, becomes STOPPED.
                                if (!(trackListIsPlaying && nowPlayingTrackIsThisTrack)) {
                                    cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    needsNotify = true;
                                }
                            }
                        }
                    }
                    // The player's state is the last write for the current track.
                    if (trackListIsPlaying && nowPlayingTrackIsThisTrack) {
                        // The player's state is applied last, so it overrides the STOPPED written
                        // above for the current track. When the player is neither playing nor
                        // paused, the cached state is kept.
                        if (audioService.isPlaying()) {
                            cacheService.setState(trackUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            needsNotify = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                            needsNotify = true;
                        }
                    }
                }
            }
            // Boxed to Boolean; onPostExecute relies on this being the only kind of value
            // returned.
            return needsNotify;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A run that changed nothing leaves the rows as they are.
            if (!isCancelled() && (Boolean) result) {
                notifyAdapter();
            }
        }
    }

    /**
     * Holds the latest task only; it is null after onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Null for an expandable list until the manager broadcasts LOADED or EXPANDED. Many methods
     * below test for that.
     */
    private Playlist playlist;
    /**
     * Static and shared by all instances. It only answers whether Up is shown for a given style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * The app's label, the fallback text of a share.
     */
    int appId = -1;
    /**
     * Created on first use by setRepeatMode and kept for the screen's life.
     */
    private Toast toast = null;
    /**
     * Set when the connection arrives, and left false by onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called. This keeps onStart and playTrackAt from binding a
     * second time before the connection arrives; onStop unbinds when either flag is set.
     */
    private boolean serviceStarting = false;
    /**
     * Decides whether the list is loaded through the manager, whether the refresh item exists, and
     * whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Same meaning for the cache service as serviceBound has for the audio service.
     */
    private boolean cacheBound;
    /**
     * Same meaning for the cache service as serviceStarting has for the audio service.
     */
    private boolean cacheStarting;
    /**
     * Only a colour other than -1 is stored. AndromoActivity.onPostCreate passes -1, so that call
     * leaves the default of 0.
     */
    private int toolbarSwatchColor;
    /**
     * Null before the menu is created and whenever the list is not expandable. The spinner methods
     * then fall back to progressVisible.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made while refreshItem was still null. onCreateOptionsMenu starts the
     * spinner when it finds this set.
     */
    private boolean progressVisible;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * A cached lookup of the track_title view. It is cleared in playTrackAt and onStop, so the
     * next setStatusText finds the view again.
     */
    private TextView trackTitleView;

    /**
     * The request code decides whether an existing pending intent is reused. Callers pass a new
     * code from IdGenerator for each track so that the extras differ. The play intent carries a
     * pending intent that asks the playlist manager to load the playlist file, so the service can
     * get the list loaded on its own.
     */
    static PendingIntent createAutoplayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        // The intent targets AudioService with the PLAY action, like a direct play from this
        // screen.
        final Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
        // 2 is the player type this screen also sets on the service in every play path.
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // Without a playlist, the intent carries no PLAYLIST_ID and relies on the load intent
            // below.
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1595364760_36accd269b_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TITLE", title);
        }
        final Intent loadPlaylistIntent = Podcast_1595364760_36accd269b_PlaylistManager.createLoadIntent(context, "Podcast_1595364760_36accd269b_playlist.json");
        // This pending intent gets its own fresh request code, separate from the caller's code for
        // the outer one.
        final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadPlaylistIntent, 0);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is returned unchanged, extras included.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The title, then album, artist and date in parentheses separated by ", ", then a space and
     * the URI, all wrapped in R.string.listening_to. Without a title, only the URI is used.
     */
    private String buildNowPlayingText(final AudioItem trackInfo) {
        // Stays empty when there is no item, and is then placed into listening_to as it is.
        String trackText = "";
        if (trackInfo != null) {
            final String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                final String album = trackInfo.album;
                final String artist = trackInfo.artist;
                final String date = trackInfo.date;
                // For example, title "Ep1", album "Show", artist "Host", no date and uri "u" give
                // "Ep1 (Show, Host) u" inside the listening_to text.
                trackText = title;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    String details = "";
                    if (hasAlbum) {
                        details = album;
                    }
                    if (hasArtist) {
                        // The separator ", " is added only when something came before, so a lone
                        // artist has no leading comma.
                        details += (details.length() > 0 ? ", " : "") + artist;
                    }
                    if (hasDate) {
                        // The feed expander keeps only dates that DateParser reads.
                        Date dateObj = DateParser.parse(date);
                        details += (details.length() > 0 ? ", " : "") + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    // The parentheses are added only when at least one of album, artist or date is
                    // present.
                    trackText += " (" + details + ")";
                }
                trackText += " " + trackInfo.uri;
            } else if (trackInfo.uri != null && trackInfo.uri.length() > 0) {
                // An item with neither title nor uri leaves trackText empty.
                trackText = trackInfo.uri;
            }
        }
        // R.string.listening_to takes the built text as its single format argument.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * maxAgeMillis is passed straight to the manager.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager is reached through an explicit intent; its answer arrives as a LOADED or
        // NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        final Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595364760_36accd269b.PlaylistManager.action.LOAD", null, this, Podcast_1595364760_36accd269b_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", "Podcast_1595364760_36accd269b_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // startService is used rather than a binding, so the load can finish after this screen
        // stops.
        startService(intent);
    }

    /**
     * The mode is applied to the service and the playlist. One Toast instance is reused, so quick
     * repeated changes replace its text.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            // When the service is not bound, only the playlist keeps the mode, and the service
            // gets it later with the list in syncServicePlaylist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The options-menu path passes null, so choosing a mode there shows no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * Hands the given playlist to the audio service. A service holding another playlist keeps it.
     * A service holding the same playlist keeps its current track, looked up in the new list by
     * the old index when it still matches, then by item, then by URI.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a bound service there is nothing to sync. The playlist is handed over later in
        // onServiceConnected.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // An equal list keeps the service's index as it is, and only the playback state is
                // copied.
                if (!oldPlaylist.isEqualTo(newPlaylist)) {
                    // A different playlist belongs to another screen, so the service is left
                    // untouched.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // For example, old index 3, when a new episode was added at the top, now holds
                    // another item. The item is then found again at index 4 with indexOf.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        trackIndex = newPlaylist.indexOf(oldTrack);
                        if (trackIndex == -1) {
                            // A uri match is the last attempt, for an item whose other fields
                            // changed between the two lists.
                            trackIndex = newPlaylist.indexOfUri(oldTrack.uri);
                        }
                    }
                    // When no match is found, the index stays -1 and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is carried over, so the adapter shows the real playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each hand-over also sets player type 2, as in every other place this screen gives
            // the service a list.
            audioService.playerType = 2;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference that may return null, which the check below allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist savedPlaylist = audioService.getPlaylist();
                // A service holding a non-empty list of another playlist keeps it; this screen
                // then only syncs its cache states.
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        // The screen adopts the service's instance, so both share one current
                        // index and one playbackState.
                        playlist = savedPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    // A service with an empty list, or none, takes this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // The sync needs the player state, so it runs again once the service is known.
                startCacheSync();
            }
            // goto_current_track depends on the service, so the menu is prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService is not cleared here, so playTrackAt can still reach the old instance
            // and bind again.
            serviceBound = false;
        }
    };

    /**
     * The current index is set before the service is started. Playback resumes at the cached
     * progress when one is stored.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Set before the service is started, so the list the service receives already points
            // at the chosen track.
            playlist.setCurrentIndex(position);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist. Both hold the same list
        // after refreshAdapter.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // The action and class come from the service itself, so this works with whatever
            // service class is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                // -1 means no stored position and sends no SEEK_TO. A rewound row stores 0 and so
                // starts at 0.
                int seekToPosition = cacheService.getProgress(item.uri);
                if (seekToPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekToPosition);
                }
            }
            startService(intent);
            // Cleared so the next status text looks the view up again.
            trackTitleView = null;
            // audioService was required above, so this case arises after onServiceDisconnected
            // cleared serviceBound, and the binding is made again.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // These are the same two file names AudioCacheServiceReceiver accepts in its LOADED
            // check.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1595364760_36accd269b_cache.dat");
            // The service is made active only when it is playing this screen's list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Rows drawn before this point had no cache; from now on they read states from it.
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheService keeps its old value; only the adapter is detached, so the rows stop
            // reading the cache.
            cacheBound = false;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCacheApi) null);
            }
        }
    };

    /**
     * An empty playlist is published as the current one before the manager starts; the manager
     * fails without one. It fills it from the feed and saves it to the JSON file afterward. The
     * spinner runs until the EXPANDED broadcast, or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // The application context is used, so the intent does not hold on to this screen.
        final Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595364760_36accd269b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1595364760_36accd269b_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This is the same id and episode activity as the playlist built directly in onCreate.
        // Keep the two in step.
        expander.id = "Podcast_1595364760_36accd269b/podcast_playlist_6";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595364760_36accd269b_Episode";
        // The expander has no tracks added, so the published list is empty until the manager fills
        // it.
        Podcast_1595364760_36accd269b_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager reads the four parallel resource arrays for the track files, titles,
        // descriptions and types.
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1595364760_36accd269b_track_files);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1595364760_36accd269b_track_titles);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1595364760_36accd269b_track_descriptions);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1595364760_36accd269b_track_types);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", "Podcast_1595364760_36accd269b_playlist.json");
        // With this extra, the expanded list is written to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after the request, and stopped by EXPANDED or by an ERROR carrying
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this screen as both click and context-menu
            // listener. cacheService may still be null and is set later through cacheConnection.
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1595364760_36accd269b));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            adapter.setPlaylist(playlist);
            // A null cache is not passed on here, so a detached adapter stays detached until the
            // next bind.
            if (cacheService != null) {
                adapter.setCache(cacheService);
            }
        }
        // Each refresh scrolls back to the saved index, including the refreshes that come with
        // every LOADED broadcast.
        restoreListPosition();
    }

    private void notifyAdapter() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Before the first refreshAdapter there is no adapter, and nothing is redrawn.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, so "listIndex" does not clash with
        // other screens. The default is 0.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        layoutManager.scrollToPosition(settings.getInt("listIndex", 0));
    }

    private void saveListPosition() {
        // For example, a list with no fully visible row returns NO_POSITION (-1), which is saved
        // as 0.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION) {
            firstPosition = 0;
        }
        // commit writes synchronously, so the index is stored before onStop returns.
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", firstPosition).commit();
    }

    private void setStatusText(final String text) {
        if (trackTitleView == null) {
            // The lookup can return null when the layout lacks track_title; the text is then
            // dropped.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This is the guard that every player-dependent receiver, menu and button action on this
        // screen uses.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startCacheSync() {
        // The earlier sync is cancelled, so onStop's cancel of the latest reaches every sync.
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the worker, and the loop checks isCancelled on each
            // track.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // An empty Void array is passed; doInBackground ignores its parameters.
        cacheSyncTask.execute(new Void[0]);
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view is what shows the spinner, so no request is
            // left pending.
            MenuItemCompat.expandActionView(refreshItem);
            progressVisible = false;
        } else {
            // Remembered until onCreateOptionsMenu, because the item does not exist yet.
            progressVisible = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // progressVisible is cleared in both cases, so a pending request is dropped as well.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressVisible = false;
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev21822.app842656.Podcast_1595364760_36accd269b.PlaylistManager.action.SAVE", null, this, Podcast_1595364760_36accd269b_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", "Podcast_1595364760_36accd269b_playlist.json");
        // The manager reads the list from the static holder, so it is set before the service
        // starts.
        Podcast_1595364760_36accd269b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1595364760_36accd269b_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The episode screen gets the row index under the plain key "TRACK_INDEX".
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the same static holder, so it is set before
        // the launch. CLEAR_TOP reuses an existing episode screen instead of stacking a new one.
        Podcast_1595364760_36accd269b_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through AdLoader, with the intent wrapped in an ActivityLauncher, rather
        // than through startActivity directly.
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each menu entry uses its action as the group id and the track position as the item id.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Without a list, or for a bad position, the menu stays empty, without even Share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        menu.setHeaderTitle(item.title);
        if (cacheService != null) {
            // True when this row is the service's current track in this list, whether or not it is
            // actually playing.
            boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Remote tracks that are not downloaded get download and stream options. Local or
            // downloaded tracks get play controls driven by playlist.playbackState.
            if (item.isRemote() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
                CacheItem.CacheState state = cacheService.getState(item.uri);
                // For example, CANCELLED allows both Download and Stream. STREAMING allows
                // Download only, without Download and play.
                boolean canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                if (canDownload) {
                    if (state != CacheItem.CacheState.STREAMING) {
                        menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                // Cancel is offered only while the download is running, not while it is queued.
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                // Pause and Stop here come from the service's own flags, because these rows have
                // no local playback state to go by.
                if (isPlaying && audioService.isPlaying()) {
                    menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService.getPosition() > 0) {
                        menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // The state comes from the list, and is copied from the service in
                // syncServicePlaylist.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is shown unless this row is current and Playing, so a paused or stopped
                // current track can be resumed.
                if (!isPlaying || state != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isPlaying) {
                    // Preparing counts as playing here, so a track that is still loading can be
                    // paused.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService.getPosition() > 0) {
                        menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // Only a downloaded file can be deleted; a local file has no Delete entry.
                if (cacheService.isDownloaded(item.uri)) {
                    menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added in every case, even without a cache service.
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1595364760_36accd269b_activity_title);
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
        // Up starts the first class of activity_000_classes, as
        // AndromoActivity.onOptionsItemSelected shows.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // ActivityHelper returns true for "material", so the toolbar shows Up.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // With the toolbar on, AndromoActivity.onCreate makes R.id.toolbar the action bar, so
        // audio_main must contain that view.
        return true;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The play button starts the list's current track, or index 0 without a list. Unlike
        // playTrackAt, it sends no SEEK_TO.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentIndex may be -1; it is sent as it is.
                intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service plays this list, it moves tracks itself. Otherwise only the local
            // index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                String action = id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                }
                notifyAdapter();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves on from the playlist's mode: OFF, the current track, all tracks. As in
            // the sibling screens, the shuffle indicator changes nothing.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // For example, three taps from OFF give ONE_TRACK, then ALL_TRACKS, then OFF again,
            // each with its toast.
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position, as set in onTrackContextMenu.
        int position = item.getItemId();
        // Every case below checks audioItem, or calls methods that take the position directly.
        AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
        switch (item.getGroupId()) {
            case MENU_SHARE: {
                if (audioItem != null) {
                    // The share text is built like the options-menu fallback, for the chosen row
                    // instead of the current one.
                    String trackText = buildNowPlayingText(audioItem);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case MENU_DOWNLOAD_AND_PLAY: {
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // A fresh request code per call keeps the pending intents apart.
                    PendingIntent pendingIntent = createAutoplayIntent(this, playlist, position, audioItem.title, IdGenerator.nextId());
                    if (cacheService != null) {
                        cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                    } else {
                        // Without a bound cache service, the same request is sent as a DOWNLOAD
                        // intent with the same extras, using the application context.
                        Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
                        intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_DOWNLOAD: {
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false);
                    } else {
                        final Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD: {
                if (audioItem != null && cacheService != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case MENU_STREAM:
            case MENU_PLAY: {
                // Stream and Play take the same path. The cache decides whether a downloaded file
                // or the URL is used.
                playTrackAt(position);
                break;
            }
            case MENU_PAUSE:
            case MENU_STOP: {
                // The action is sent only for the service's current track in this list; other rows
                // do nothing.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // One case serves both entries, and the group id picks the action.
                    String action = item.getGroupId() == MENU_PAUSE ? audioService.getPauseAction() : audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;
            }
            case MENU_REWIND: {
                if (audioService != null && playlist != null) {
                    // The current track goes back to 0 in the player. The row's stored progress
                    // is reset too, so its next play starts at 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                    }
                    if (cacheService != null) {
                        // The stored position becomes 0 even for a row that is not current, so the
                        // next playTrackAt sends SEEK_TO 0.
                        cacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    notifyAdapter();
                }
                break;
            }
            case MENU_DELETE: {
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            }
            default: {
                // Unknown group ids are passed on, and only the handled ones return true.
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AndromoActivity.onCreate calls setContentView(), so the views of audio_main can be
        // looked up right after this line.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1595364760_36accd269b_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip layout passes when only the rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // labelRes is the resource id of the app's label, which the share fallback reads.
        appId = AppUtils.getAppId(this);
        // Only an expandable playlist is loaded from its file and has the refresh item.
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1595364760_36accd269b_track_types, R.array.Podcast_1595364760_36accd269b_track_files);
        // When the manager is already busy, no new request is sent; its coming broadcast delivers
        // the list.
        if (!Podcast_1595364760_36accd269b_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist(24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1595364760_36accd269b/podcast_playlist_6";
                // addTracks returns the expander to keep using, so the result is assigned back.
                expander = expander.addTracks(this,
                        R.array.Podcast_1595364760_36accd269b_track_files,
                        R.array.Podcast_1595364760_36accd269b_track_titles,
                        R.array.Podcast_1595364760_36accd269b_track_descriptions,
                        R.array.Podcast_1595364760_36accd269b_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595364760_36accd269b_Episode";
                // A list built here needs no manager round trip and is shown at once.
                playlist = expander.build();
                refreshAdapter();
            }
        } else if (Podcast_1595364760_36accd269b_PlaylistManager.isExpanding(this)) {
            // Resumes the spinner for an expansion still running from an earlier instance.
            startRefreshAnimation();
        }
        // The volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded here, and again in onDelayedAdLoad after onPostCreate.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        final MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            // The share item always shows on the bar, using its own icon.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // A spinner requested before the menu existed is started now.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                // The pending spinner request from progressVisible is honoured now that
                // refreshItem exists.
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // The refresh item is removed, so a list that cannot be expanded cannot be refreshed.
            menu.removeItem(R.id.refresh);
        }
        // The base overload adds nothing and returns true, so the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded a second time after onPostCreate, when the base class calls this
        // method.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The position is saved first, so refreshAdapter can scroll back to it after
                // EXPANDED.
                saveListPosition();
                expandPlaylist();
                return true;
            }
            case R.id.share: {
                String trackText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String statusStr = audioService.getNowPlayingText();
                    // The service's "no track" text is not treated as a title.
                    if (statusStr != null && statusStr.length() > 0 && !statusStr.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, statusStr);
                    }
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    // For example, text "T" with uri "u" gives listening_to("T") followed by " u".
                    // An empty text gives just "u".
                    trackText += audioService.getCurrentItem().uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to the app's name.
                if (trackText.length() == 0) {
                    // The app name fills the text only when neither the service nor the playlist
                    // produced any.
                    trackText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                return true;
            }
            case R.id.goto_current_track: {
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    Intent intent = new Intent(this, Podcast_1595364760_36accd269b_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                    // The episode screen reads the list from the static holder, as in onItemClick.
                    Podcast_1595364760_36accd269b_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                // Without a list, the break falls through to the super call below.
                if (playlist == null) {
                    break;
                }
                int id = item.getItemId();
                setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                        : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                        : Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
        }
        // The home item reaches this line and is handled by AndromoActivity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null) {
            // Visible only when the service plays this list and it has a current track.
            gotoTrack.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The status is read from the manager's preferences. Statuses other than EXPANDED and
            // SAVED change nothing here.
            final PlaylistStatus status = Podcast_1595364760_36accd269b_PlaylistManager.readStatus(this);
            // An EXPANDED status means the expansion result was not picked up, so it runs again. A
            // SAVED list is reloaded with a one-day max age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is one day, the same limit onCreate uses.
                loadPlaylist(86400000L);
            }
            // The ads are reset only for expandable lists.
            AdLoader.reset();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The audio service is only bound here, not started. It stays up by the binding until
        // playTrackAt or a button starts it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarting) {
            // The cache service is started and bound, so it keeps running after onStop unbinds.
            cacheStarting = true;
            final Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the service's importance to that of this client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // An already-bound service gets the same two files again, since another screen may
            // have changed them meanwhile.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1595364760_36accd269b_cache.dat");
        }
        // Each receiver is registered once and unregistered in onStop.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
            // The senders add CATEGORY_DEFAULT, so the filters need it to match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(Podcast_1595364760_36accd269b_PlaylistManager.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when the manager is neither saving nor expanding, so a save does
        // not run over an expansion in progress.
        if (playlistExpandable && !Podcast_1595364760_36accd269b_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // The task is cancelled before cacheService is cleared, so a run in progress stops
            // early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            // The unbind also runs when only a bind request is pending, since bindService was
            // already called.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter is detached before the cache service is cleared, so no row reads a stale
            // service.
            adapter.setCache((AudioCacheApi) null);
        }
        // Called before the unbind, while cacheService still holds its value, which may be null.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            // Cleared here, unlike in onServiceDisconnected, so the next onStart binds again.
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        // The spinner is collapsed, and onCreate or onRestart starts it again when an expansion is
        // still running.
        stopRefreshAnimation();
        saveListPosition();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryDarkColor) {
        // Only a real colour is stored; -1 keeps the previous value.
        if (primaryColor != -1) {
            this.toolbarSwatchColor = primaryColor;
        }
    }

    @Override
    protected void setContentView() {
        // audio_main must contain recycler, toolbar, track_title and contentAdLayout, which this
        // screen looks up.
        setContentView(R.layout.audio_main);
    }
}
