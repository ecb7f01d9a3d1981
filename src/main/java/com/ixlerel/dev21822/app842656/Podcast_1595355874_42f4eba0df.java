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
 * Serves as click, track click and context menu listener for the episode rows; refreshAdapter
 * passes this activity to the EpisodeAdapter constructor three times.
 */
public class Podcast_1595355874_42f4eba0df extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.TrackClickListener, EpisodeAdapter.TrackContextMenuListener
{
    /**
     * Ids for the two managed dialogs. DIALOG_PROGRESS is shown first and its onPrepareDialog
     * starts the metadata fetch; the result reaches prepareTrackInfo, which removes the progress
     * dialog and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Group ids for the track context menu. onTrackContextMenu adds each entry with one of these
     * as its group id and the track index as its item id, and onContextItemSelected switches on
     * the group id. The ringtone, notification and alarm values 1, 2 and 3 equal the literal
     * request codes that setRingtoneWithPermission and onRequestPermissionsResult use for the same
     * three sound types.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * While true, onTrackContextMenu offers the download and download-and-play entries for remote
     * tracks that are not yet downloaded.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached under the
     * material theme.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Found in onCreate; several callbacks read its adapter without checking the view for null, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It is built from resources in onCreate, replaced by the
     * manager's loaded or expanded playlist, or replaced by the service's own instance when
     * isSamePlaylist matches; it may be null until one of these happens.
     */
    private Playlist playlist;
    private AudioCacheApi playlistSource;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView, titleView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * When true, the first track is played once a playlist and the service are both present;
     * refreshAdapter and onServiceConnected clear it after acting. onCreate starts it false.
     */
    private boolean pendingAutoPlay;
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it sees the flag. It is saved across
     * recreation.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh menu item: onCreateOptionsMenu removes the item when this is false. It is
     * set when the playlist can be expanded from its resource arrays.
     */
    private boolean needsRefresh;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose metadata is being fetched. Set before DIALOG_PROGRESS is shown, cleared when the
     * fetch ends, fails or is cancelled, and saved as GettingTrackInfo so onCreate can restore it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Last status or error text put in the title view; saved and restored so it survives
     * recreation.
     */
    private String statusText;
    /**
     * Pending ringtone request code (1 ringtone, 2 notification, 3 alarm), with
     * pendingRingtoneType holding the track index that goes with it, as passed from
     * onContextItemSelected. -1 means no request; cancelling a dialog, finishing a permission
     * result or running the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int toolbarColor;
    /**
     * cacheStarted marks that onStart issued startService and bindService for the cache service;
     * cacheBound turns true when the connection arrives. onStop unbinds when either is set,
     * because a bind that has not connected yet still holds the connection.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    /**
     * App id from AppUtils.getAppId, read in onCreate when still -1; share actions pass it to
     * AppUtils.getAppName to build the fallback text when no track text is available.
     */
    int defaultIcon = -1;

    /**
     * Play mode read again from PodcastPreferences in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Single toast reused by setRepeatMode, so repeated taps on the repeat control replace the
     * visible text instead of queuing new toasts.
     */
    private Toast toast = null;
    private int defaultSwatch = -536870913;
    private int defaultTint = -536870913;
    /**
     * audioBound is set by onServiceConnected; audioBindRequested is set whenever bindService is
     * called, so onStart does not bind again while a connection is pending. playTrackAt checks
     * only audioBound. onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Gate the ringtone, notification and alarm actions in onContextItemSelected; while false,
     * choosing one of them is consumed without doing anything.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled adds the Share entry to each track's context menu and lets it run;
     * shareMenuVisible keeps the Share item in the toolbar as an always-shown action with its
     * icon.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility applied on the next BlinkTimer tick; inverted after each tick, so the current
     * time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Inflated content of the track info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. prepareTrackInfo fills them, onPrepareDialog shows each
     * non-empty one, and onSaveInstanceState and onCreate carry them across recreation, so a
     * dialog rebuilt after rotation shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is used up
     * once, by whichever of refreshAdapter and onServiceConnected first finds both the playlist
     * and the service present, whether or not the track then plays.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Metadata task now running for the track info dialog; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    MetadataTask trackInfoTask;

    /**
     * Uri of the last live stream whose query returned no stream details. hasNewBadHtml compares
     * against it so the same stream is not queried again. volatile, so a write is seen by any
     * thread that reads it later. Saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is on screen; its OK button and cancel clear it.
     * onPrepareDialog fills the dialog only while it is set, and onCreate passes a max age of 0
     * instead of 86400000 when it was set.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service holds, restarts CacheSyncTask and carries out any auto-play request that waited
     * for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            // The binder exposes the service through a reference; if get returns null, the
            // playlist handling below is skipped and only audioBound and the menu are updated.
            audioService = (AudioService) b.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that isSamePlaylist with ours replaces our
                // instance, so the list shows the index and state the service is actually playing.
                // A null or empty service playlist is given ours instead. A different non-empty
                // playlist is left alone, so what the service plays from elsewhere keeps playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of the playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Restart the sync so cache states take the service's current item into account; a
                // task still running from an earlier trigger is cancelled first.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // The check uses servicePlaylist as read before adoption. For example, a service
                // paused on this same playlist keeps its paused track, while a stopped service
                // starts autoPlayTrackIndex; either way the index is reset to -1.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);

                    pendingAutoPlay = false;
                }
            }

            // Refresh toolbar menu
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache files, hands the service to
     * the adapter and restarts CacheSyncTask; on disconnect it detaches the adapter from the
     * service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file and preloads this podcast's own cache file. onStart
            // repeats these two calls when already bound, and a LOADED broadcast naming either
            // file restarts the sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1595355874_42f4eba0df_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the audio service already holds our playlist, it is marked active again.
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }

            // Rows read download state from the cache service, so the adapter receives it as soon
            // as it is connected.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // CacheSyncTask returns false at once while audioCacheService is null, so a run
            // started before this connection did nothing; this one can do the work.
            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The adapter loses its cache reference so rows stop querying the lost service; the
            // audioCacheService field itself is cleared in onStop.
            cacheBound = false;
            playlistSource = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Drives the blinking of the current time text: each tick applies blinkVisible and then
     * inverts it, so the view shows on one tick and hides on the next.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it is playing and mirrors the position on the seek
     * bar and time text. A position of -1 sets the bar to -1 and shows 0:00. It stops rescheduling
     * itself as soon as isPlaying is false, so it has to be posted again when playback resumes.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1595355874_42f4eba0df.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Build a pending intent that can be used to play a selected track.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // PendingIntent equality ignores extras, so two tracks built with the same requestCode and
        // flags 0 would share one token carrying the first track's extras. The caller in
        // onContextItemSelected passes a fresh IdGenerator id to keep each play request separate.
        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(context, playlist, index, title),
                0);
    }

    /**
     * Build an intent that can be used to play a selected track.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // Explicit PLAY intent for AudioService carrying the track index, player type 2, the
        // playlist id when a playlist is given, the playlist manager's action prefix and, when
        // non-empty, the title.
        Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", index);
        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1595355874_42f4eba0df_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TITLE", title);
        }

        // Load playlist passing a pending intent for AudioService
        Intent pliIntent = Podcast_1595355874_42f4eba0df_PlaylistManager.createLoadIntent(context, "Podcast_1595355874_42f4eba0df_playlist.json");

        // The nested load request gets its own IdGenerator request code, so it is not merged with
        // another pending intent built from the same load intent.
        intent.putExtra(
                "com.ixlerel.dev21822.app842656.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        IdGenerator.nextId(),
                        pliIntent,
                        0));

        return intent;
    }

    /**
     * Builds the share text: the title, then artist, album and formatted date in parentheses when
     * any is present, then the uri, all wrapped in the listening_to string. For example title Ep
     * 1, artist Ann, album Show and uri u give Ep 1 (Ann, Show) u. A missing title leaves only the
     * uri, and a missing title and uri pass an empty string to listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String currentText = "";

        if (audioItem != null) {
            String currentTitle = audioItem.title;

            if (currentTitle != null && currentTitle.length() > 0) {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The first present part is written bare and later ones get a leading comma and
                // space, so a date alone gives Title (date) and album with date gives Title
                // (album, date).
                if (hasArtist || hasAlbum || hasYear) {
                    currentTitle += " (";

                    if (hasArtist) {
                        currentTitle += artistText;
                        if (hasAlbum) {
                            currentTitle += ", " + albumText;
                        }
                        if (hasYear) {
                            // Dates go through DateParser and are shown abbreviated by DateUtils
                            // in the context's locale.
                            Date date = DateParser.parse(year);
                            currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasAlbum) {
                            currentTitle += albumText;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                currentTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    currentTitle += ")";
                }

                if (currentTitle.length() > 0) {
                    currentTitle += " ";
                }

                currentTitle += audioItem.uri;

                currentText = currentTitle;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    currentText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, currentText);
    }

    /**
     * Runs a ringtone request once WRITE_EXTERNAL_STORAGE is held. requestCode picks the sound
     * type (1 ringtone, 2 notification, 3 alarm) and ringtoneType carries the track index. Both
     * are stored first because the rationale dialog and onRequestPermissionsResult finish the
     * request later from those fields.
     */
    private void setRingtoneWithPermission(final int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks for the permission only on its positive button; the
                // negative button, any other button and cancel drop the pending request.
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast_1595355874_42f4eba0df.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Podcast_1595355874_42f4eba0df.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has been granted. Continue as usual.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the switch, so a code outside 1 to 3 also ends the request without
            // doing anything.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds;
     * onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0 while track
     * info is showing or pending. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts and expands from resources on the latter.
     */
    private void startPlaylistLoad(long maxAge) {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent(
                "com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1595355874_42f4eba0df_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", "Podcast_1595355874_42f4eba0df_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a metadata result into the track info dialog. The task and pending item are cleared at
     * once, so a cancel or a state save arriving later finds nothing to stop. The rest is posted
     * to uiHandler because the callback may arrive off the UI thread; there it removes the
     * progress dialog, fills the fields and shows DIALOG_TRACK_INFO, whose onPrepareDialog copies
     * them into the views.
     */
    private void prepareTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Remove progress dialog
                    removeDialog(DIALOG_PROGRESS);

                    String info;

                    // A null or StreamInfo.empty() result leaves only the item title and
                    // description. Otherwise the stream details fill the Shoutcast section, one
                    // per line: status, current and unique listeners, peak, maximum and bitrate.
                    if (result != null && result != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A song title from the stream is appended after a blank line: the item
                        // title, two line separators, then the song title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        info = "";

                        // A nonzero status counts as online, zero as offline.
                        int statusRes = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        info += getString(statusRes) + newLine;
                        info += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        info += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        info += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        info += getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }

                    trackInfoShoutcast = String.valueOf(info);

                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // three sections for every fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A freshly fetched dialog starts scrolled to the top; only a dialog restored
                    // from saved state reuses an earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // Remembering a live stream that gave no details lets onPrepareDialog skip the
                    // network query the next time the same uri is asked for, opening the dialog
                    // straight away with StreamInfo.empty().
                    if (item.type.isLiveStream() && (result == null || result == StreamInfo.empty())
                            && hasNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1595355874_42f4eba0df_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast_1595355874_42f4eba0df.this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True only when the cache service is bound and the named file exists under its cache path; a
     * null or empty name gives false. The field is read once into a local because CacheSyncTask
     * calls this from a background thread while onStop may set the field to null.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getCachePath(), fileName).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, which is looked up
     * again when needed because playTrackAt and onStop set titleView to null.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks up the current time view on first use and writes the text; if the layout has no such
     * view, nothing is shown.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Used when WRITE_SETTINGS is not yet granted. It stores the pending request, then asks
     * through a dialog; the positive button opens the system write-settings screen for this
     * package with request code 50, which onActivityResult checks to resume the request. Negative
     * and cancel drop it.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri has to name this app so the settings screen shows this
                        // app's toggle.
                        intent.setData(Uri.parse("package:com.ixlerel.dev21822.app842656"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Keeps the service in step with a freshly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. A service without a playlist simply
        // receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // The callers assign the new playlist to the playlist field before calling, so
                // this compares the service's playlist with the new one. When they differ but
                // isSamePlaylist still matches, the service's current track is located in the new
                // list; a different playlist makes the method return without touching the service.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current item in the new playlist
                    int localIndex = servicePlaylist.getCurrentIndex();
                    // The old index is kept when the new list holds the same item there; otherwise
                    // the item is searched for, then its uri. For example, if an episode was added
                    // at the top, the playing item moves from 3 to 4: getItem(3) no longer
                    // matches, indexOf finds 4 and the new list's index becomes 4.
                    if (localIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(localIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            localIndex = newPlaylist.indexOf(serviceItem);
                            if (localIndex == -1) {
                                localIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            localIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(localIndex)) {
                        newPlaylist.setCurrentIndex(localIndex);
                    }
                }

                // Also update status
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached for a null service playlist, for an equal one and for the same playlist
            // after its index was moved; only a different playlist returns before this.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays the track at an adapter position. The playlist's index is set first, even when nothing
     * can be played. The item must come from the adapter and the service must be bound; then the
     * service is given this playlist, made active and sent a play intent, with the cache service's
     * saved progress as SEEK_TO when it is zero or more. Without those, only the index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", index);

            // Resume from the saved position
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    play.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", progress);
                }
            }

            startService(play);
            // Makes setStatusText look the title view up again on its next call.
            titleView = null;

            // If the service is not bound yet, bind with the same intent so onServiceConnected
            // later reconciles the playlist; audioBindRequested keeps onStart from binding again
            // meanwhile.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type only, that the device has phone
     * service; each failed check shows its own toast and stops. The item, playlist folder and type
     * then go to SetRingtoneService, whose result broadcasts SetRingtoneReceiver is registered
     * for.
     */
    private void setRingtoneForItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneServiceAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE,
     * and shows message in the shared toast when it is non-empty. Menu items pass null, so they
     * change the mode without a toast; the repeat indicator passes a message. getSavedRepeatMode
     * reads the stored name back whenever a playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev21822.app842656.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns once the value is stored.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    /**
     * Returns podcast_event, the lower-cased activity type followed by _event.
     */
    private static String formatEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * for example 0 gives Invalid type: 0. The callers here pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist with
     * the id, manual source, current play order, repeat off and episode class, but no tracks added
     * here, goes into the manager's static slot, and the intent names the files, titles,
     * descriptions and track types arrays, the JSON file and saving afterwards. PLAYLIST_EXPANDED,
     * or an ERROR with ERROR_EXPANDING, ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1595355874_42f4eba0df_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        {
            builder.id = "Podcast_1595355874_42f4eba0df/podcast_playlist_4";
            builder.source = Playlist.PlaylistSource.MANUAL;
            // getPlayOrder reads the current playlist first, so a refresh keeps its shuffle mode.
            builder.shuffleMode = getPlayOrder();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df_Episode";
        }

        Podcast_1595355874_42f4eba0df_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1595355874_42f4eba0df_track_files);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1595355874_42f4eba0df_track_titles);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1595355874_42f4eba0df_track_descriptions);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1595355874_42f4eba0df_track_types);
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", "Podcast_1595355874_42f4eba0df_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show refresh progress
        startRefreshAnimation();
    }

    /**
     * The adapter is created once; after that it is only given the current playlist and, when
     * bound, the cache service. Auto-play runs only when both playlist and service are present,
     * and only if the service is stopped or paused on another playlist, so it never cuts into
     * something already playing. A requested index is used up whether it plays or not. If the
     * service is missing, the request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call only; later calls keep it and swap in the
        // playlist and, when bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1595355874_42f4eba0df));
        }
        else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Scrolls back to the first fully visible row stored by saveScrollPosition.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());

                // For example, a stopped service plays the track; a service playing anything, or
                // paused on this same playlist, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending auto-play there is nothing to do, and pendingAutoPlay is
                // already false.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * The mode that setRepeatMode stored; OFF when none is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        String name = getSharedPreferences("com.ixlerel.dev21822.app842656.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Takes the shuffle mode from the playlist, else from a bound service, else SEQUENTIAL. order
     * starts null, so the outer check always passes. PlaylistManagerReceiver calls this before
     * replacing the playlist, so a loaded or expanded playlist inherits the mode of the one it
     * replaces.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else {
                order = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row as listIndex, using 0 when no row is fully visible,
     * together with the playlist's playback state name and current index. Called from onPause and
     * before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * True when the bound service holds this playlist, whether it is playing, paused or stopped;
     * the previous and next buttons and AudioServiceReceiver use it to decide whether the
     * service's state concerns this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so this is true; from API 23 the
     * user grants it in system settings and Settings.System.canWrite reports it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio, so setting a ringtone is refused
     * there; a missing TelephonyManager is treated as having phone service.
     */
    private boolean isPhoneServiceAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only or removed storage fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * progressActive is cleared once the animation has started, so onCreateOptionsMenu does not
     * start it twice, and it is saved in instance state so recreation during an expansion keeps
     * the request.
     */
    private void startRefreshAnimation() {

        // Without the menu item, start once the action is ready
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh action view and clears the request flag, so a menu rebuilt later does
     * not restart the animation. onStop calls this so the animation ends with the screen.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * The playlist travels through setCurrentPlaylist, not the intent. expandPlaylist,
     * onItemClick and the go-to-current-track item overwrite the same slot.
     */
    private void savePlaylist() {
        // Save playlist to internal storage
        Intent intent = new Intent(
                "com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1595355874_42f4eba0df_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME", "Podcast_1595355874_42f4eba0df_playlist.json");
        // Set immediately before startService so the manager finds this playlist in its slot when
        // it handles the save.
        Podcast_1595355874_42f4eba0df_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A color of -1 is ignored and the previous toolbar color stays.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The result code is not
        // consulted; canWriteSettings is checked again instead, and when granted the pending
        // request continues through setRingtoneWithPermission, which may still ask for the storage
        // permission. When still not granted the request is dropped.
        if (requestCode == 50) {
           if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                   setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
               }
           }
           else {
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
           }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, pause and stop go to the service whenever
     * audioService is set; previous and next go to the service only while it holds this playlist,
     * and otherwise move this playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first so the index in the intent refers
                // to it; without a playlist it asks for index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                startService(play);

                formatEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Without the service holding this playlist, previous and next only move the
                // highlighted position; nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the
            // new mode; a missing playlist counts as OFF, so the first tap asks for ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id and takes the track index from the item id, matching how
     * onTrackContextMenu built the menu. An item id of -1 is not a track and goes straight to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The three sound actions check WRITE_SETTINGS first: when held they move on to the
            // storage permission step, otherwise they ask for settings access. The literal code 1,
            // 2 or 3 selects the sound type and the track index travels as the second argument.
            case CONTEXT_MENU_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case CONTEXT_MENU_SET_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case CONTEXT_MENU_SET_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            // Share sends buildNowPlayingText for the chosen track as plain text, with the
            // app-name text used when that result is empty.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String itemText = buildNowPlayingText(item2);

                            if (itemText.length() == 0) {
                                String appName = AppUtils.getAppName(this, defaultIcon);
                                itemText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Both download actions accept only remote tracks that are not live streams. When the
            // cache service is unbound, a DOWNLOAD intent starts it with the uri; when bound, the
            // call goes straight to the service.
            case CONTEXT_MENU_DOWNLOAD:
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        Intent intent = null;

                        // The group id tells the two merged cases apart; download only asks with
                        // autoplay false and no play intent.
                        if (item.getGroupId() == CONTEXT_MENU_DOWNLOAD) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                            }
                            else {
                                audioCacheService.download(item2.uri, false);
                            }
                        }
                        else {
                            // Download and play attaches a play pending intent for this track,
                            // with a fresh request code so it does not replace another track's;
                            // the intent form carries it as AUTOPLAY_INTENT, the bound form passes
                            // it to downloadWithOptions.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, item2.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent(
                                            "com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", pendingIntent);
                                }
                                else {
                                    audioCacheService.downloadWithOptions(item2.uri, false, true, pendingIntent);
                                }

                                formatEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancel needs a bound cache service; there is no intent form for it here.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;

            // Delete works like download: an intent starts the unbound cache service, or the bound
            // service deletes the cached file directly.
            case CONTEXT_MENU_DELETE_FILE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null) {
                        Intent intent = null;

                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.ixlerel.dev21822.app842656.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", item2.uri);
                        }
                        else {
                            audioCacheService.deleteCache(item2.uri);
                        }

                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                return true;

            // Stream and play both call playTrackAt, which uses the index as an adapter position
            // and resumes from saved progress when the cache service has one.
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
                playTrackAt(index);

                formatEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the track the service is currently on in this playlist;
            // for any other track the selection is consumed with no effect.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                return true;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                return true;

            // Rewind on the current track seeks the service to 0 and clears the saved progress; on
            // any other track it only clears the saved progress, which needs the cache service.
            // The rows are redrawn when something changed.
            case CONTEXT_MENU_REWIND:
                if (audioService != null && playlist != null) {
                    RecyclerView.Adapter adapter;
                    boolean notify = false;

                    // Is the service playing this playlist?
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        notify = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        notify = true;
                    }

                    if (notify) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Track info stores the item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the metadata fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play index from the
     * intent and obtains the playlist. When the playlist manager is idle, an expandable playlist
     * is loaded from the saved JSON, while a fixed one is built straight from the resource arrays
     * and shown. When the manager is already busy, its result arrives later through
     * PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1595355874_42f4eba0df_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, letting it skip
        // a full layout pass for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIcon == -1) {
            defaultIcon = AppUtils.getAppId(this);
        }

        boolean gettingInfo = false;

        // A recreated activity restores the track info fields, the pending item and the refresh
        // flags; gettingInfo becomes true when the dialog was showing or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo |= pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack selects a track to start once both playlist and service are present; -1
        // when the extra is absent.
        if (intent != null) {
            // Automatic play
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Load a previously expanded playlist or build it from resources
        if (!Podcast_1595355874_42f4eba0df_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable looks at the track types and files arrays; an expandable playlist goes
            // through the manager and keeps the refresh item, and a fixed one is built
            // synchronously below.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1595355874_42f4eba0df_track_types,
                    R.array.Podcast_1595355874_42f4eba0df_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // A max age of 86400000 ms, 24 hours, is passed normally and 0 while track info
                // was showing or pending; !showingTrackInfo is already implied by !gettingInfo.
                startPlaylistLoad(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            } else {
                // The service is bound only in onStart, so refreshAdapter cannot auto-play here; a
                // requested index waits for onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast_1595355874_42f4eba0df/podcast_playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
                        this,
                        R.array.Podcast_1595355874_42f4eba0df_track_files,
                        R.array.Podcast_1595355874_42f4eba0df_track_titles,
                        R.array.Podcast_1595355874_42f4eba0df_track_descriptions,
                        R.array.Podcast_1595355874_42f4eba0df_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.episodeClassName = "com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df_Episode";

                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Expandability is recomputed only on a fresh start; a restored instance already read
            // it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1595355874_42f4eba0df_track_types,
                        R.array.Podcast_1595355874_42f4eba0df_track_files);

                needsRefresh = playlistExpandable;
            }

            // An expansion already in progress keeps the refresh animation running on the new
            // instance.
            if (Podcast_1595355874_42f4eba0df_PlaylistManager.isExpanding(this)) {

                // Update progress bar
                startRefreshAnimation();
            }
        }

        // Allow volume keys change audio master channel volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. trackInfoView is kept so onPrepareDialog and
     * onSaveInstanceState can reach its views; OK and cancel clear showingTrackInfo, which
     * onPrepareDialog requires before filling the views and onCreate uses to pick the load age.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Cancelling the progress dialog stops a running metadata task, drops the pending item
            // and removes the dialog so it is not restored; with no task running, cancel only
            // dismisses it.
            case DIALOG_PROGRESS: {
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

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share becomes an always-shown action with its icon while
     * shareMenuVisible, else it is removed. The refresh item is kept only while needsRefresh, and
     * a refresh animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the animation that was requested before the menu existed
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the pending item and the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; cases that break return true, the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Refresh stores the scroll position and expands the playlist again from resources.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                formatEventName();
                getActivityTitleForAnalytics();
                break;

            // Opens the episode screen for the current track only when the service holds this
            // playlist and it has a current index. The break inside the if leaves the switch, so
            // the toast runs only when nothing was opened.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    // Is the service using our playlist?
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (samePlaylist && index != -1) {
                        intent = new Intent(this, Podcast_1595355874_42f4eba0df_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        // Save playlist in shared object so we don't have to reload it
                        Podcast_1595355874_42f4eba0df_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            // Shuffle items are left to the base class.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                return super.onOptionsItemSelected(item);

            // Repeat items need a playlist; without one they go to the base class. They pass no
            // message, so no toast appears.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // Share prefers the service's now-playing text, skipping the no_track placeholder,
            // followed by the current item's uri; otherwise the playlist's current item is
            // formatted. An empty result falls back to the app name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appName = AppUtils.getAppName(this, defaultIcon);
                    text = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the list position, current track and playback state each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it copies the stored fields into
     * the views; for the progress dialog it starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // The title falls back to track_has_no_title when empty.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }

                        textView.setText(text);
                    }

                    // Each section below follows one pattern: heading, divider line and text are
                    // shown together when the field is non-empty and all set to GONE otherwise, so
                    // an empty section takes no space.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable because the scroll
                            // view has no content height until the text is laid out, and
                            // ScrollView clamps an earlier scrollTo to 0.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are queried with MediaLoader unless their uri equals
                    // lastBadHtml. In that case the dialog opens at once with no stream details.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            MetadataCallback callback = new MetadataCallback() {
                                @Override
                                public void onStreamInfoAvailable(StreamInfo result) {
                                    prepareTrackInfo(item, result);
                                }
                            };

                            // trackInfoTask is set before execute so cancelling the progress
                            // dialog can stop the query.
                            MediaLoader downloader = new MediaLoader(callback);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});

                        } else {
                            prepareTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onStreamInfoAvailable(StreamInfo result) {
                                prepareTrackInfo(item, result);
                            }
                        };

                        // When isAsset is true, the file is opened from the app's assets, under
                        // the playlist folder if one is set. Any other non-live item is read by
                        // InfoLoadTask from its uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String assetPath = item.uri;
                                String folderPath = playlist.audioFolder;

                                // A set folder is joined with a slash; for example folder audio
                                // and uri ep1.mp3 open audio/ep1.mp3.
                                if (folderPath != null && !"".equals(folderPath)) {
                                    assetPath = folderPath + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e) {
                                // An unreadable asset clears the task and pending item, then
                                // removes the progress dialog and toasts the track title; both are
                                // posted so they run after showDialog has finished with the
                                // dialog.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            // Remove progress dialog
                                            removeDialog(DIALOG_PROGRESS);

                                            String message = String.format(
                                                    getString(R.string.audio_file_could_not_be_read),
                                                    item.title);

                                            Toast.makeText(
                                                    Podcast_1595355874_42f4eba0df.this,
                                                    message,
                                                    Toast.LENGTH_LONG).show();

                                        }
                                    });
                                }
                            }
                        } else {
                            InfoLoadTask metadataTask = new InfoLoadTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the dialog is removed
                    // once showing completes.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                // Remove progress dialog
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and it has a current
     * index; connecting the service and loading a playlist invalidate the menu so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Is the service using our playlist?
            boolean samePlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int index = playlist != null ? playlist.getCurrentIndex() : -1;
            item.setVisible(samePlaylist && index != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission. A grant continues with the
     * stored index for the matching sound type, and a denial does nothing. The pending fields are
     * cleared after every result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On returning to the screen, an expandable playlist is refreshed: expanded again when the
     * manager reports EXPANDED, reloaded with a 24-hour max age when SAVED, and left alone for
     * other statuses. Ads are reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdLoader.reset();

            PlaylistStatus status = Podcast_1595355874_42f4eba0df_PlaylistManager.getStatus(this);
            // If it was previously expanded update it
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, the known-bad stream uri, the track
     * info fields, the refresh flags and the status text. The scroll offset is read from the live
     * dialog only while it is showing; otherwise TrackInfoScrollY is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }

        // Save current tags so they are persisted on reflow
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, and starts then binds the
     * cache service unless it is bound or started; when already bound, the cache files are
     * selected again. Then the four local receivers are registered, each only when its field is
     * null, as it is at first and after onStop.
     */
    @Override
    public void onStart() {
        // The activity is about to become visible.
        super.onStart();

        // Update player type
        playerType = PodcastPreferences.getPlayMode(this);

        // Try to reconnect to the service
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The bind uses a START intent with player type 2; onServiceConnected decides whether
            // anything plays.
            Intent bindIntent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Try to reconnect to the service
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            // Started as well as bound, so its life is not tied only to this binding;
            // BIND_IMPORTANT raises its priority while bound.
            Intent serviceIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1595355874_42f4eba0df_cache.dat");
        }

        // Register for receiver interested in download events
        if (cacheReceiver == null) {
            // Cache events: downloads, status changes, files already cached, deletions, cache file
            // loads, cancellations and errors.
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

                // Using local broadcast manager we don't expose our broadcast
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register for receiver interested in player events
        if (audioServiceReceiver == null) {
            // Player events; AudioServiceReceiver ignores them unless the service holds this
            // playlist.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                // Using local broadcast manager we don't expose our broadcast
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for receiver interested in ringtone events
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev21822.app842656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {

                // Using local broadcast manager we don't expose our broadcast
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for receiver interested in playlist manager events
        if (playlistReceiver == null) {
            // Playlist manager results for load, failed load, save, expand and errors, using this
            // podcast's action names.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {

                // Using local broadcast manager we don't expose our broadcast
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Releases what onStart acquired, in order: saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the sync task, unbinds the audio service, detaches and
     * saves the cache, unbinds the cache service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Podcast_1595355874_42f4eba0df_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet still registered the connection, so
        // it is unbound as well.
        if (audioBound || audioBindRequested) {
            // Unbind from service
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter drops its cache reference before the service is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Runs before audioCacheService is set to null, so the bound instance is the one passed
        // in.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            // Unbind from service
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;

            audioCacheService = null;
        }

        // Unregister receivers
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

        // Views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // Ensure actionbar animation is interrupted
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Opens the episode screen for a row; negative positions are ignored. The playlist travels
     * through the manager's static slot and the launch goes through AdLoader.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1595355874_42f4eba0df_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // Save playlist in shared object so we don't have to reload it
        Podcast_1595355874_42f4eba0df_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the context menu for one track. Without a bound cache service only Share is offered.
     * Remote tracks not yet downloaded get download, cancel and stream entries by cache state plus
     * transport entries judged by the service; local or downloaded tracks get play, pause and stop
     * by playlist.playbackState, plus rewind and delete. For example a remote episode in state
     * NONE that is not current gets Download and play, Download, Stream, Rewind if it has saved
     * progress, and Share.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean currentItem = false;

            if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {

                if (showDownloadOptions) {

                    String uri = item.uri;
                    CacheItem.CacheState downloadState = null;
                    // Download entries are hidden while the track is queued, downloading,
                    // downloaded or playing; download-and-play is also hidden while streaming, and
                    // Stream is hidden while streaming, downloading, downloaded or playing.
                    boolean allowsDownload = audioCacheService != null && (downloadState = audioCacheService.getState(uri)) != CacheItem.CacheState.QUEUED &&
                            downloadState != CacheItem.CacheState.DOWNLOADING &&
                            downloadState != CacheItem.CacheState.DOWNLOADED &&
                            downloadState != CacheItem.CacheState.PLAYING;

                    if (allowsDownload) {
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }

                String uri2 = item.uri;
                boolean isDownloading = audioCacheService != null && audioCacheService.getState(uri2) == CacheItem.CacheState.DOWNLOADING;

                if (isDownloading) {

                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }

                String uri3 = item.uri;
                CacheItem.CacheState state = null;
                boolean allowsStream = audioCacheService != null && (state = audioCacheService.getState(uri3)) != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING;

                if (allowsStream) {
                    menu.add(CONTEXT_MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
                }

                // currentItem means the service holds this playlist and this row is its current
                // index.
                currentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                if (currentItem) {
                    if (audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                }

                // For the current track, Stop and Rewind need the service to be playing or paused,
                // and Rewind also needs a position above 0; other tracks offer Rewind only when
                // their saved progress is above 0.
                if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {

                    menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);

                    // Only show the rewind option if the track has a position
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            else {
                currentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                // This branch judges the current track by playlist.playbackState, which
                // syncServicePlaylist copies from the service, rather than by asking the service.
                AudioService.PlaybackState state = playlist.playbackState;

                if (!currentItem || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
                }

                if (currentItem) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                    }

                    // Only show the rewind option if the track has a position
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for tracks the cache reports as downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {

                    menu.add(CONTEXT_MENU_DELETE_FILE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Supplies the audio_main layout that onCreate's view lookups read from.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to cache broadcasts: a status change redraws the rows, a deletion of a track in this
     * playlist shows a toast, a load of either cache file restarts CacheSyncTask and redraws, and
     * an error with a non-empty message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }

            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {

                            Toast.makeText(Podcast_1595355874_42f4eba0df.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                if (filename != null) {
                    // Only the two files selected in onServiceConnected and onStart trigger a
                    // resync.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1595355874_42f4eba0df_cache.dat")) {

                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();

                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {

                    Toast.makeText(Podcast_1595355874_42f4eba0df.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist: state changes redraw
     * the rows, position changes update the seek bar and time text, and an error message replaces
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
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
                if (seekBar != null) {
                    // A position missing from the intent reads as 0.
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

            } else if ("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");

                // Notify why
                if (errorMessage != null) {

                    setStatusText(errorMessage);
                }
            }
        }
    }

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
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one,
     * takes the saved repeat mode and the previous play order, is synced with the service and
     * shown; a failed load starts an expansion from resources, and an expansion error ends the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as a match.
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // The manager hands the playlist over through its static slot; a null slot leaves
                // the current playlist untouched.
                Playlist newPlaylist = Podcast_1595355874_42f4eba0df_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored repeat mode and the play order are applied again on every loaded
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Save playlist again
                    savePlaylist();

                    // When the service matched the old playlist, it is given the new one as well.
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh the menu items
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was previously loaded or it has been removed
                expandPlaylist();

            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the load branch but does not save again, since expandPlaylist already
                // asks the manager to save after expanding, and it ends the refresh animation even
                // when the slot is empty.
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist newPlaylist = Podcast_1595355874_42f4eba0df_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh the menu items
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();

            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Playlist loading or expanding got an error
                String statusName = intent.getStringExtra("com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; among valid statuses only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles this playlist's cache entries with files on disk and with the audio service in
     * the background, and reports whether anything changed so onPostExecute can redraw. Each
     * trigger cancels the previous task and starts a new one, and the loops stop early once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateList = false;
            // The field is read once, so onStop setting it to null during the run does not affect
            // this run's reference.
            final AudioCacheService audioCacheService = Podcast_1595355874_42f4eba0df.this.audioCacheService;

            // Without a playlist or a bound cache service there is nothing to compare, and false
            // is returned.
            if (playlist == null || audioCacheService == null) {
                return updateList;
            }

            AudioItem currentItem;

            // When storage is not readable, fileExists is always false. Pinned items are then
            // unpinned, and DOWNLOADED items drop to NONE.
            boolean checkOnDownloaded = StorageUtils.isStorageAvailable();
            boolean autoDownloadEnabled = StorageUtils.isDownloadAllowed();

            // With the service bound, the loop also requests queued downloads again and updates
            // play states; without it, only file existence is checked.
            if (audioService != null) {

                // Is the service playing this playlist?
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (samePlaylist) {
                    currentItem = audioService.getCurrentItem();
                } else {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and samePlaylist being false keeps the current-item branches below from
                    // running.
                    currentItem = AudioItem.empty();
                }

                int count = playlist.size();

                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                        // A pinned entry whose file is gone is unpinned. An unpinned entry in
                        // state DOWNLOADED is pinned when its file exists and reset to NONE when
                        // it does not. For example, an entry saved as DOWNLOADED whose file was
                        // deleted ends as NONE with updateList true.
                        if (cacheItem.downloaded) {
                            boolean fileExists = checkOnDownloaded && isCachedFilePresent(cacheItem.fileName);

                            if (!fileExists) {

                                audioCacheService.setDownloaded(uri, false);
                                updateList = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = checkOnDownloaded && isCachedFilePresent(cacheItem.fileName);

                            if (fileExists) {

                                // Treat file pinned although was not pinned in the cache file
                                audioCacheService.setDownloaded(uri, true);
                            } else {

                                // File has been deleted after cache list was saved so update state
                                audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }

                            updateList = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Reset downloads which were not started last time
                        if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {

                            // Re-queue the new download to the cache service
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                // Only when downloads are allowed and the track is remote and not
                                // live; requesting the download again does not set updateList.
                                audioCacheService.download(item.uri, false);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {

                            // Not the item being played: mark it as stopped
                            audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            updateList = true;
                        }
                    }

                    // Put the service status in sync
                    if (samePlaylist && isCurrentItem) {
                        // The current track's entry takes the service's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped service leaves the
                        // entry as it is.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }

                            updateList = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            updateList = true;
                        }
                    }
                }
            } else {
                // Same file checks as above, without any play-state handling.
                int count = playlist.size();

                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    if (audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            boolean fileExists = checkOnDownloaded && isCachedFilePresent(cacheItem.fileName);

                            if (!fileExists) {

                                audioCacheService.setDownloaded(uri, false);
                                updateList = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = checkOnDownloaded && isCachedFilePresent(cacheItem.fileName);

                            if (fileExists) {

                                // Treat file pinned although was not pinned in the cache file
                                audioCacheService.setDownloaded(uri, true);
                            } else {

                                // File has been deleted after cache list was saved so update state
                                audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }

                            updateList = true;
                        }
                    }
                }
            }

            return updateList;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && result) {

                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
