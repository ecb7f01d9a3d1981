/*
 * Runs the podcast episode screen: it shows one track of a playlist, plays or pauses it through
 * AudioService, and downloads, cancels or deletes its cached copy through AudioCacheService.
 * onStart picks the playlist and track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters everything. Most methods work on the
 * shared fields playlist and trackIndex, and getCurrentFile turns them into the item URI. The
 * receivers use that URI to ignore broadcasts about other files. Service callbacks and broadcasts
 * keep the play buttons, seek bar, status text and menu items in step with playback and cache
 * state.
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

/**
 * Overrides AndromoActivity hooks for the toolbar, content view, parent navigation and analytics.
 * Everything else is driven by the lifecycle methods, the two service connections and the three
 * broadcast receivers.
 */
public class Podcast_1595364760_36accd269b_Episode extends AndromoActivity
{
    /**
     * Gates the download entries in the context menu and in onPrepareOptionsMenu. It is private
     * and is not reassigned anywhere in this class.
     */
    private static boolean downloadEnabled = true;
    /**
     * Holds the last swatch color from onToolbarSwatchReady, which paints the controls panel and
     * the episode header.
     */
    private int toolbarColor;

    private AudioService audioService;
    /**
     * Shared by all instances. isParentReachable queries it with the key "material".
     */
    private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();

    /**
     * audioBinding is set when bindService is requested, and audioBound once onServiceConnected
     * receives a non-null service. onStart checks both flags so it never binds twice, and onStop
     * unbinds when either is set, which also releases a request that has not connected yet.
     */
    private boolean audioBound;
    private boolean audioBinding;

    /**
     * Null until cacheConnection connects and again after onStop or a disconnect. Every
     * cache-dependent path checks it for null and either skips the step, falls back to a
     * startService intent, or shows a toast.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. A null
     * field therefore means "not registered", and that is what keeps onStart from registering a
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Comes from Podcast_1595364760_36accd269b_PlaylistManager, or is swapped for the service's
     * own instance in onServiceConnected when both lists are the same. Nearly every method checks
     * it for null before use.
     */
    private Playlist playlist;
    /**
     * These views are looked up lazily on first use. onStop clears statusView and seekBar, so the
     * next use finds them again.
     */
    private TextView statusView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Flipped on each blinkTimer tick to alternate the visibility of the current-time label.
     */
    private boolean blinkVisible;

    /**
     * Captured in onCreateOptionsMenu. They stay null until the options menu exists, so
     * updateMenuItems and updateGotoItem null-check them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * -1 means not looked up yet. onCreate resolves it once from the parent podcast class name.
     */
    int analyticsId = -1;

    /** The position of the track in the collection of tracks */
    private int trackIndex = -1;

    /**
     * Read in onCreateOptionsMenu. When false, the share entry is removed from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Starts as STREAM and is replaced in every onStart by the stored preference. The play button
     * and context item 15 pass it to playTrack, while item 14 always forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created when the activity is constructed, so its delayed runnables run on that thread. The
     * DELETED broadcast uses it to restore the status text later.
     */
    private final Handler handler = new Handler();
    private int tintColor = 0xdfffffff; // default tint
    /**
     * One instance of each is reused. updatePlayButtons swaps which one is attached to the buttons
     * container, so tapping the container toggles between play and pause.
     */
    private Podcast_1595364760_36accd269b_Episode.PlayClickListener playClickListener = new Podcast_1595364760_36accd269b_Episode.PlayClickListener();
    private Podcast_1595364760_36accd269b_Episode.PauseClickListener pauseClickListener = new Podcast_1595364760_36accd269b_Episode.PauseClickListener();

    /**
     * Callers use the seekBar field directly after a non-null result. This works because the
     * method stores the view in that field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Lets a known cache state override a fallback. For example, if the cache reports DOWNLOADED
     * while playback is running, DOWNLOADED is shown. If the cache reports NONE, or the service is
     * unbound, the given default such as PLAYING is returned.
     */
    private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(filename);
        }
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }

        return defaultStatus;
    }

    /**
     * When displayValue equals 0xffffffff, the tint comes from the toolbar_theme attribute. If
     * that attribute resolves to id 0, tintColor keeps its current value. Any other value becomes
     * the tint directly. The tint then goes to the play and pause icons with PorterDuff SRC_IN, so
     * the icon pixels take the tint color and keep their own alpha, and to the five text labels.
     */
    private void applyToolbarColor(int displayValue) {
        if (displayValue == 0xffffffff) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                displayValue = tintColor = ThemeUtils.getColor(ThemeUtils.getThemeColor(this, id));
            }
        } else {
            tintColor = displayValue;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(tintColor);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(tintColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(tintColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(tintColor);
        }
    }

    /**
     * startService comes first so playback keeps running after this screen unbinds in onStop. A
     * bound service is only synced through updateSeekBar. An unbound one is bound here, and
     * audioBinding is set so onStart and onStop see a request in progress.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // just sync with audio service
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only when its id is not already in the menu, so repeated calls or entries from
     * the superclass never create duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own label from
     * getLabel.
     */
    private void setStatus(CacheItem.CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Three paths lead to playback. Local or asset items always play. Remote items play from
     * disk when cached, or stream when the mode is STREAM. Otherwise a download starts.
     * Streaming-only and non-remote items that are neither local nor asset do nothing.
     */
    private void playTrack(PlayMode playMode) {
        // The track must be a valid playlist index. When the audio service is bound, it receives
        // the playlist, player type 2 and the play flag before any PLAY intent is sent, so the
        // intent refers to the same list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setShouldPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and asset items always go to the player. The seek bar position is sent as
                // SEEK_TO and also stored in the cache, so reopening the track starts from the
                // same point.
                if (item.isLocal() || item.isAsset()) {
                    Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                    // record the seek position in the cache
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekPosition);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(item.uri, seekPosition);
                    }
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAudioIntent(intent);
                } else if (item.isLiveStream() || !item.isRemote()) {
                    // nothing to do here
                } else {
                    // Remote items need the cache service to tell cached files from uncached ones.
                    // Without it, only a toast is shown.
                    if (audioCacheService != null) {
                        // The status reads STREAMING only if the service is still streaming this
                        // same file. In every other case the cached copy is labelled PLAYING.
                        if (audioCacheService.isDownloaded(item.uri)) {
                            // already cached, play from disk
                            Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                            // record the seek position in the cache
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress2(item.uri, seekPosition);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatus(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheState.PLAYING);
                            }
                            startAudioIntent(intent);
                        } else {
                            // Streaming mirrors the cached branch. The status reads PLAYING only
                            // when the service is already playing this file from cache, and
                            // STREAMING otherwise.
                            if (playMode == PlayMode.STREAM) {
                                // just start playing from remote server
                                Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
                                // record the seek position in the cache
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekPosition);

                                audioCacheService.setProgress2(item.uri, seekPosition);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                }
                                startAudioIntent(intent);
                            } else {
                                // download preferred over streaming
                                if (canDownload(item.uri)) {
                                    // A null or empty URI ends the call with no message. Missing
                                    // external storage gets a toast before any download starts.
                                    String fromUri = item.uri;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // remember where we stopped
                                            audioCacheService.setProgress2(item.uri, getSeekPosition());
                                            // The fresh id keys a PendingIntent that reopens this
                                            // track and plays it once the download finishes.
                                            // downloadWithOptions returning false means the
                                            // download never started, and the user sees a toast.
                                            int id = IdGenerator.nextId();
                                            PendingIntent intent = Podcast_1595364760_36accd269b.createAutoplayIntent(this, playlist, trackIndex, item.title, id);
                                            boolean success = audioCacheService.downloadWithOptions(fromUri, false, true, intent);
                                            if (!success) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    // do nothing, because file may be downloading or being played at the moment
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
     * Uses the playMode field at click time, so the preference read in the latest onStart decides
     * between streaming and downloading.
     */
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
     * Exactly one of the play and pause buttons stays visible. The container's click listener is
     * swapped to match, so a tap on the container does whatever the visible button would do.
     */
    private void updatePlayButtons(boolean playing) {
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
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Allows a download unless the cache state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     * States such as NONE, CANCELLED, ERROR, PAUSED or STREAMING let it through. With no cache
     * service bound, no download is allowed.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getState(filename);
        return  status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * An index for which getItem returns null is ignored and trackIndex stays as it was.
     * trackIndex is set before anything else because getCurrentFile, updateMenuItems and
     * syncWithService, called further down, all read it.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;

                String title = item.title;
                String description = item.description;
                String date = "";
                // Parsed dates are shown relative to now with minute resolution and abbreviated
                // units, so an episode from two hours ago reads as a span of hours rather than a
                // calendar date. A date string that fails to parse is shown as it is.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                String trackDetails = "";
                TextView trackView = (TextView) findViewById(R.id.track_text);
                // The label counts from 1. trackIndex 0 in a list of 10 passes 1 and 10 to the
                // x_of_y string.
                if (this.trackIndex != -1 && playlist != null) {
                    trackDetails = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackDetails);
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

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // Only a null description gets the placeholder text. An empty string is shown
                    // as it is.
                    String descriptionText = description == null ? getString(R.string.no_description) : description;
                    descriptionView.setText(descriptionText);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        String artist = "";
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status text comes first. The download bar is then hidden unless this file is
                // DOWNLOADING, and the saved playback position is put back on the seek bar.
                updateStatus(item.uri);
                CacheItem.CacheState status = getCacheStatus(item.uri);
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreDownloadProgress(item.uri);

                // The seek bar maximum is the item duration times 1000, so a duration of 90 gives
                // a maximum of 90000. Items with no positive duration keep the current total time
                // and maximum.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menu visibility and play state are refreshed last, after trackIndex and the item
                // views are already set.
                updateGotoItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up. It also makes the label visible right
     * away, so blinking always starts from a shown label.
     */
    private void startBlink() {
        if (blinkTimer == null) {
            return;
        }

        if (timeCurrentView == null) {
            return;
        }

        blinkTimer.start();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    private void stopBlink() {
        if (blinkTimer == null) {
            return;
        }

        blinkTimer.stop();
    }

    /**
     * Returns 0 when there is no seek bar. Play requests then start from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers ignore
     * broadcasts with an empty URI, so "" never matches a broadcast.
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
     * With no cache service bound, the status line is left as it is.
     */
    private void updateStatus(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getState(filename);
            setStatus(status);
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
     * Despite its name, this restores the saved playback position for the file. Only a positive
     * value moves the seek bar and the time label, so a value of 0 leaves whatever is already
     * shown.
     */
    private void restoreDownloadProgress(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * The item is visible when the service is bound, a track is loaded, the service holds this
     * playlist, and the playlist's current index differs from the track on screen. The menu is
     * invalidated only when visibility actually changes, so repeated calls cost nothing.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible =
                            audioService != null &&
                            trackIndex != -1 &&
                            isPlaylistActive() &&
                            !isCurrentTrack();
            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Download shows for a remote item that is not yet downloaded and passes canDownload. Cancel
     * shows while the state is DOWNLOADING. Delete shows once the remote item is downloaded.
     * toggled collects the changes so the menu is invalidated only once.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean toggled = false;
            boolean download = item != null && item.isRemote() && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = download && canDownload(filename);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    toggled = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = download && isDownloading(filename);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    toggled = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    toggled = true;
                }
            }
            if (toggled) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without both the cache service and a playlist, the download, cancel and delete items
            // are hidden, and the menu is invalidated only if one of them was visible.
            boolean toggled = false;
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    toggled = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    toggled = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    toggled = true;
                }
            }
            if (toggled) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /** Synchronize play buttons with current state of the playback service */
    private void syncWithService() {
        // Blinking runs in every handled state except Paused. Playing and Stopped let the cache
        // state override the default label, Paused always shows PAUSED, and Stopped also clears
        // the progress.
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                String filename = getCurrentFile();
                CacheItem.CacheState defaultStatus = CacheItem.CacheState.PLAYING;
                CacheItem.CacheState status = resolveCacheStatus(filename, defaultStatus);
                setStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                String filename = getCurrentFile();
                CacheItem.CacheState defaultStatus = CacheItem.CacheState.STOPPED;
                CacheItem.CacheState status = resolveCacheStatus(filename, defaultStatus);
                setStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                // The "buffering" text appears only for a remote item that has no downloaded copy.
                // A cached file is read from disk, so it does not buffer.
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                // streaming remote track
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the seek bar to 0 and shows "0:00". The saved cache progress is not touched.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again on every call. If the service is prepared on this same playlist
     * and track, the live duration and position are shown. Otherwise the position saved in the
     * cache is shown. Polling through progressUpdater starts only while the service is playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameList =
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = sameList && audioService.currentTrackIndex == trackIndex;
            boolean prepared = audioService.isPrepared();

            if (prepared && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int player = audioService.getPosition();
                if (player > 0) {
                    seekBar.setProgress(player);
                    setCurrentTime(TimeFormatter.formatTime(player));
                } else {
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Installs a fresh listener on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // User drags seek the service only when this track is the active one. The time
                    // label and the saved progress always follow the drag, so a later play sends
                    // this position through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean sameList = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = sameList &&
                                audioService.currentTrackIndex == trackIndex;
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(getCurrentFile(), progress);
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

            // The pause button shows only when the service is playing this exact track. Playback
            // of any other track leaves the play button visible.
            boolean playing = audioService.isPlaying();
            boolean activeTrack = sameList && audioService.currentTrackIndex == trackIndex;
            updatePlayButtons(playing && activeTrack);
        }
    }

    /**
     * Acts only on the track the service is currently playing. The cache state is set to PAUSED
     * before the PAUSE intent is sent, so the cache already reads PAUSED when the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.ixlerel.dev21822.app842656.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whichever track
     * it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Narrower than isPlaylistActive: the service's current index must also equal the track on
     * screen. Despite the name, a paused or stopped service can still satisfy it.
     */
    private boolean isCurrentPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty name never matches, even if getCurrentFile also returns "".
     */
    private boolean isCurrentFile(String filename)
    {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * Reports NONE when no cache service is bound, the same value the cache uses for files it does
     * not know.
     */
    private CacheItem.CacheState getCacheStatus(String filename) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(filename);
        }

        return status;
    }

    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return  false;
        }

        CacheItem.CacheState status = audioCacheService.getState(filename);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Treats QUEUED the same as DOWNLOADING, so the cancel option also appears before a queued
     * download has started.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return  false;
        }

        CacheItem.CacheState status = audioCacheService.getState(filename);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's, with the track shown.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible. Nothing happens
     * until timeCurrentView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service is playing. When the service pauses, it makes
     * one last update and stops, and it stops at once if the seek bar or service is gone. It
     * updates the bar only when the service is on this playlist and track, so another track's
     * position is never shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = sameList && audioService.currentTrackIndex == trackIndex;
                if (sameTrack) {
                    int player = audioService.getPosition();
                    if (player > 0) {
                        seekBar.setProgress(player);
                        setCurrentTime(TimeFormatter.formatTime(player));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. If that reference comes back null,
            // audioBound stays false and the connection is treated as not ready.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // The seek bar is synced before the playlist handover below, using whichever playlist
            // this screen already holds.
            Podcast_1595364760_36accd269b_Episode.this.updateSeekBar();

            if (playlist != null) {
                // hand this activity's playlist over to the service unless the service is busy with another one
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is always replaced with this screen's list
                // and player type 2.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // service has the same playlist, use the service's instance
                    playlist = audioPlaylist;
                } else {
                    // A different playlist is replaced only when its playbackState is not
                    // Preparing, Playing or Paused, so active playback of another list is left
                    // running.
                    if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing && audioPlaylist.playbackState != AudioService.PlaybackState.Playing && audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu so onPrepareOptionsMenu sees the newly bound service.
                supportInvalidateOptionsMenu();

                // When the service is paused on exactly this track, blinking stops so the time
                // label stays visible.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.currentState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() <= 0 || audioService.getPlayerType() != 2) {
                    // the service holds no podcast playlist, nothing to restore
                } else {
                    String className = Podcast_1595364760_36accd269b_Episode.this.getClass().getName();
                    // A service playlist is taken over only if its class name equals this
                    // activity's class name or contains its classNameFragment. That reopens the
                    // episode the service is already playing.
                    if (!className.equals(audioPlaylist.className) && !className.contains(audioPlaylist.classNameFragment)) {
                        // the playlist belongs to another activity
                    } else {
                        // The adopted playlist's current index becomes the track shown, which
                        // brings the screen back to what the service is playing.
                        playlist = audioPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing audioService makes every playback path fall back to its unbound branch
            // until the next connection.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * After connecting, the cache is pointed at "audio_cache.dat" and
     * "Podcast_1595364760_36accd269b_cache.dat" is preloaded. The status and menu then refresh for
     * the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1595364760_36accd269b_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);

                        boolean playing = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        // The saved position is restored only when the service is not on this
                        // track. An active track already gets its live position from the service.
                        if (!playing) {
                            restoreDownloadProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles playback broadcasts. STATE_CHANGED is applied only when it reports player type 2 and
     * the item is this screen's current track. Any other playback resets the progress and shows
     * the play button.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev21822.app842656.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must be the exact name of a PlaybackState constant for
                    // valueOf to succeed.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    boolean playing = playbackState == AudioService.PlaybackState.Playing;
                    updatePlayButtons(playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        String filename = getCurrentFile();
                        CacheItem.CacheState defaultStatus = CacheItem.CacheState.PLAYING;
                        CacheItem.CacheState status = resolveCacheStatus(filename, defaultStatus);
                        setStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        String filename = getCurrentFile();
                        CacheItem.CacheState defaultStatus = CacheItem.CacheState.STOPPED;
                        CacheItem.CacheState status = resolveCacheStatus(filename, defaultStatus);
                        setStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                        // streaming remote track
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // Preparing returns early, so the go-to-current item is refreshed only for
                        // the Playing state.
                        return;
                    }
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast_1595364760_36accd269b_Episode.this.updateGotoItem();
                    }
                } else {
                    // alien playback
                    resetProgress();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the file on screen move the seek bar. The same position is
                // saved in the cache so it survives this screen.
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(filename, position);
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable shadows the field. A new track is loaded only when it differs
                // from the one shown and the service holds this playlist.
                int trackIndex = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1595364760_36accd269b_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
                // The error label is set only while the service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress and results from the file downloader for the file on screen.
     * Broadcasts with a null, empty or different URI are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev21822.app842656.extra.TOTAL_BYTES", 0);
                        // A total of 0 means the size is unknown, so only the bytes received are
                        // shown and the progress bar is left alone.
                        if (totalBytes > 0) {
                            String status = TimeFormatter.formatBytes(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            Podcast_1595364760_36accd269b_Episode.this.setStatusText(status);
                            // Both byte counts go through TimeFormatter.formatSize before use as
                            // the bar's max and progress. The bar stays visible while progress is
                            // below the total and hides once it reaches it, so 50 of 100 shows the
                            // bar and 100 of 100 hides it.
                            int progressInt = TimeFormatter.formatSize(progressBytes);
                            int totalInt = TimeFormatter.formatSize(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalInt);
                                downloadProgress.setProgress(progressInt);
                                downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String status = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            Podcast_1595364760_36accd269b_Episode.this.setStatusText(status);
                        }
                        Podcast_1595364760_36accd269b_Episode.this.updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        Podcast_1595364760_36accd269b_Episode.this.setStatus(CacheItem.CacheState.CANCELLED);
                        Podcast_1595364760_36accd269b_Episode.this.hideDownloadProgress();
                        Podcast_1595364760_36accd269b_Episode.this.updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty message from the broadcast is shown inside the error_message
                        // string. Without one, the generic ERROR label is used.
                        String message = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Podcast_1595364760_36accd269b_Episode.this.setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            Podcast_1595364760_36accd269b_Episode.this.setStatus(CacheItem.CacheState.ERROR);
                        }
                        Podcast_1595364760_36accd269b_Episode.this.hideDownloadProgress();
                        Podcast_1595364760_36accd269b_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Apart from LOADED, each action is ignored unless its URI
     * or file extra matches the file on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
                if (filename != null) {
                    // Only loads of the two cache files this screen selects refresh the menu.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1595364760_36accd269b_cache.dat")) {
                        Podcast_1595364760_36accd269b_Episode.this.updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        Podcast_1595364760_36accd269b_Episode.this.updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // An already-cached file is handled exactly like a completed download.
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        Podcast_1595364760_36accd269b_Episode.this.updateMenuItems();
                        setStatus(CacheItem.CacheState.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // -1 marks "service not playing this track". In that case only the
                            // DOWNLOADED state is stored. Otherwise the service's current position
                            // is saved along with the state, in milliseconds.
                            int time = isCurrentPlaying() ? audioService.getPosition() : -1;
                            if (time != -1) {
                                audioCacheService.setProgressWithState(fromUri, time, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted text, then after 4500 ms replaces it with a status from live
                // state: playing or paused from the service, or otherwise the cache state. The
                // toast appears immediately.
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (Podcast_1595364760_36accd269b_Episode.this.handler != null) {
                            int duration = 4500;
                            Podcast_1595364760_36accd269b_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Podcast_1595364760_36accd269b_Episode.this.audioService != null) {
                                        if (Podcast_1595364760_36accd269b_Episode.this.audioService.isPlaying()) {
                                            Podcast_1595364760_36accd269b_Episode.this.setStatus(CacheItem.CacheState.PLAYING);
                                        } else if (Podcast_1595364760_36accd269b_Episode.this.audioService.isPaused()) {
                                            Podcast_1595364760_36accd269b_Episode.this.setStatus(CacheItem.CacheState.PAUSED);
                                        } else if (Podcast_1595364760_36accd269b_Episode.this.audioCacheService != null) {
                                            Podcast_1595364760_36accd269b_Episode.this.setStatus(Podcast_1595364760_36accd269b_Episode.this.audioCacheService.getState(getCurrentFile()));
                                        }
                                    } else if (Podcast_1595364760_36accd269b_Episode.this.audioCacheService != null) {
                                        Podcast_1595364760_36accd269b_Episode.this.setStatus(Podcast_1595364760_36accd269b_Episode.this.audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, duration);
                        }
                        Toast.makeText(Podcast_1595364760_36accd269b_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        Podcast_1595364760_36accd269b_Episode.this.setStatus(CacheItem.CacheState.CANCELLED);
                        Podcast_1595364760_36accd269b_Episode.this.updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Podcast_1595364760_36accd269b_Episode.this.setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            Podcast_1595364760_36accd269b_Episode.this.setStatus(CacheItem.CacheState.ERROR);
                        }
                        Podcast_1595364760_36accd269b_Episode.this.updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String value = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATUS");
                        if (value != null) {
                            // The status extra must be the exact name of a CacheState constant. A
                            // missing extra is skipped.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(value);
                            Podcast_1595364760_36accd269b_Episode.this.setStatus(status);
                            Podcast_1595364760_36accd269b_Episode.this.updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * A swatch of 0xffffffff leaves the panel backgrounds unchanged. Any other value paints both;
     * the controls panel and the header are cast to LinearLayout, so both must be LinearLayouts in
     * the layout. The text and icon tint is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int displayValue) {
        if (swatchRgb != 0xffffffff) {
            toolbarColor = swatchRgb;
            View controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                LinearLayout layout = (LinearLayout) controlsView;
                layout.setBackgroundColor(toolbarColor);
            }
            View headerView = findViewById(R.id.episode_header);
            if (headerView != null) {
                LinearLayout layout = (LinearLayout) headerView;
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(displayValue);
    }

    /**
     * Returns false, so the base class does not apply its custom window color here.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, because the play and pause
     * buttons live in that layout. The analytics id is resolved once, and the theme tint is
     * applied last so it reaches the new controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1595364760_36accd269b_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps the id of its own root.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons container all get a click listener or a context menu, so a
        // long press on them opens the playback menu.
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

        if (analyticsId == -1) {
            // The id is keyed by the parent podcast class name, not this episode class.
            String className = Podcast_1595364760_36accd269b.class.getName();
            analyticsId = AppUtils.getAnalyticsId(this, className);
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, so only a bundle saved by
            // onSaveInstanceState yields a real track.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1595364760_36accd269b_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xffffffff makes applyToolbarColor take the tint from the theme until a swatch arrives.
        applyToolbarColor(0xffffffff);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper with the key "material".
        return materialChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes resource array.
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);

        return parentClassNamesArray;
    }

    @Override
    protected void setContentView() {
        // Only the layout resource is supplied. The base class decides when this is called.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // context menu item ids: 11 download and play, 12 download, 13 cancel download, 14 stream,
        // 15 play, 16 pause, 17 stop, 18 rewind, 19 delete
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Uncached remote items get download, cancel, stream, pause and stop options. Other
            // items get play, pause and stop based on the service state.
            boolean remoteFile = item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile());
            if (remoteFile) {
                if (downloadEnabled && Podcast_1595364760_36accd269b_Episode.this.canDownload(getCurrentFile())) {
                    Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (Podcast_1595364760_36accd269b_Episode.this.isQueuedOrDownloading(getCurrentFile())) {
                    Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getState(getCurrentFile());
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (Podcast_1595364760_36accd269b_Episode.this.isCurrentPlaying() && audioService.isPlaying()) {
                    Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (Podcast_1595364760_36accd269b_Episode.this.isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!Podcast_1595364760_36accd269b_Episode.this.isCurrentPlaying() || !audioService.isPlaying()) {
                        Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!Podcast_1595364760_36accd269b_Episode.this.isCurrentPlaying() || !audioService.isPlaying()) {
                        Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (Podcast_1595364760_36accd269b_Episode.this.isCurrentPlaying() && audioService.isPlaying()) {
                        Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (Podcast_1595364760_36accd269b_Episode.this.isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the seek bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete depends only on a downloaded copy existing, not on the item being remote.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                Podcast_1595364760_36accd269b_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Branches that return skip the shared tail. Items 14 and 15, and item 11 when a track
        // exists, break out to the analytics call and return true.
        switch (item.getItemId()) {
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // As in playTrack, the PendingIntent lets the download reopen this track
                        // and play it when done.
                        int id = IdGenerator.nextId();
                        PendingIntent intent = Podcast_1595364760_36accd269b.createAutoplayIntent(Podcast_1595364760_36accd269b_Episode.this, playlist, trackIndex, trackItem.title, id);
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(getCurrentFile(), false, true, intent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: { // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case 13: { // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: { // stream
                Podcast_1595364760_36accd269b_Episode.this.playTrack(PlayMode.STREAM);
                break;
            }
            case 15: { // play
                Podcast_1595364760_36accd269b_Episode.this.playTrack(playMode);
                break;
            }
            case 16: { // pause
                // Pausing is ignored unless the service is on this exact track.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: { // stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: { // rewind
                if (isPlaylistActive()) {
                    // Rewinds the service and clears the saved progress of the playlist's current
                    // item. The seek bar resets only when that item is also the track on screen.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: { // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Menu items are kept in fields so later state changes can toggle them without rebuilding
        // the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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

        // The base class gets the inflater, the menu and true to finish building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are requested again into the same content layout once the base class allows a
        // delayed load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved while audioCacheService is still set, because the unbinding below
        // clears it.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Both flags and the service field are reset together, so the next onStart binds again
        // from scratch.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are cleared so the next start looks them up again.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track", the key onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The type label passed to analytics for this screen.
        return "Podcast Episode";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current item shows when the service holds this playlist, the playlist has a
        // current index, and that index is not the track on screen.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPlaylistIndex = playlist.getCurrentIndex();
                boolean hasCurrentIndex = currentPlaylistIndex != -1;
                boolean sameTrack = currentPlaylistIndex == trackIndex;
                gotoCurrentTrackItem.setVisible(sameList && hasCurrentIndex && !sameTrack);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Unlike updateMenuItems, cancel here also shows for a QUEUED file, and every download
        // item stays hidden unless downloadEnabled is set.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean remoteFile = item != null && item.isRemote() && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(remoteFile && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(remoteFile && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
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
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the same title string as the toolbar.
        return getString(R.string.Podcast_1595364760_36accd269b_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        // Tells the base class this is a detail screen.
        return true;
    }

    /**
     * The steps run in order: pick the playlist and track, read the play mode, bind both services,
     * register the receivers, and sync the seek bar.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1595364760_36accd269b_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A kept trackIndex wins over the launch intent. TRACK_INDEX is read only when no
            // track has been chosen yet.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started, so it runs only while bound until a
        // play request starts it.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound with BIND_IMPORTANT. If it is already bound, it
        // is only pointed at the two cache files again.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1595364760_36accd269b_cache.dat");
            }
        }

        // Receivers are registered on the local broadcast manager, so only broadcasts from inside
        // this app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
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
        if (audioCacheServiceReceiver == null) {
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
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Later calls to getIntent return this new intent, which onStart uses to pick the
            // track.
            setIntent(intent); // must store the new intent

            // A newer current playlist replaces this one. A null result keeps the existing list.
            Playlist currentPlaylist = Podcast_1595364760_36accd269b_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Options menu actions. Most mirror the matching context menu items, falling back to
     * startService intents when the cache service is not bound.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Jumps to the playlist's current track. A toast explains a missing track or
                    // playlist.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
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
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // Same rewind steps as context item 18.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.share: {
                // The shared text is the title, then any artist, album and date in parentheses,
                // then a space and the episode URI. For example, title "Ep" with artist "Ann" and
                // no album or date gives "Ep (Ann) " followed by the URI. This replaces the screen
                // title inside the listening_to string.
                String articleInfo = "";
                String title = getTitle().toString();
                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        String itemTitle = episode.title;

                        String artist = episode.artist;
                        String album = episode.album;
                        String date = episode.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum)
                                    itemTitle += ", " + album;
                                if (hasDate) {
                                    Date fullDate = DateParser.parse(date);
                                    if (fullDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, fullDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    Date fullDate = DateParser.parse(date);
                                    if (fullDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, fullDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date fullDate = DateParser.parse(date);
                                if (fullDate != null) {
                                    itemTitle += DateUtils.formatDateTime(this, fullDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";

                        articleInfo = itemTitle;
                        articleInfo += episode.uri;
                    }
                    // When a playlist exists but the item is missing, the screen title is shared.
                    if (articleInfo.length() > 0) {
                        title = articleInfo;
                    }
                }

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(shareIntent);

                return true;
            }
            case R.id.preferences: {
                // Opens the podcast preferences screen. The play mode chosen there is read again
                // in onStart.
                android.content.Intent PodcastPreferencesIntent = new android.content.Intent(this, PodcastPreferences.class);
                startActivity(PodcastPreferencesIntent);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

}
