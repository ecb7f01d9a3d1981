/*
 * Plays the tracks of one Playlist through a single MediaPlayer, driven by start intents, bound
 * screens and static callbacks from the playlist managers. A PLAY for another playlist is parked
 * in pendingPlay while that playlist's PendingIntent load runs; onPlaylistLoaded posts the result
 * to the main thread, which replays the parked intent. playTrack releases the old player,
 * broadcasts the track change and prepares asynchronously, and onPrepared then starts or pauses
 * according to shouldPlay and any pending seek. Every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it.
 */
package com.ixlerel.dev21822.app842656;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of a playlist with MediaPlayer. Screens bind it to read its state and
 * start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it answers with LocalBroadcasts.
 * It runs in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.ixlerel.dev21822.app842656.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev21822.app842656.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev21822.app842656.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev21822.app842656.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ixlerel.dev21822.app842656.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev21822.app842656.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.ixlerel.dev21822.app842656.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev21822.app842656.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev21822.app842656.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Created in onCreate on Android O and later; buildNotification posts on it.
     */
    private static final String CHANNEL_ID = "audio_playback";
    // The shared cache file; AudioCacheService registers its current map under this name.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running instance, for the playlist managers' static calls.
     */
    private static volatile AudioService instance;

    /**
     * Taken from each PLAY's extra and otherwise kept; it is echoed in every STATE_CHANGED
     * broadcast.
     */
    public int playerType;
    /**
     * -1 means no track; playTrack keeps it in step with the playlist's current index.
     */
    public int currentTrackIndex = -1;
    public PlaybackState currentState = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer, which clears it together with player, so a
     * true value also means player is not null.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean fromCache;
    /**
     * Milliseconds to seek to once prepared, -1 for none. onPrepared only applies values above 0,
     * so a pending 0 just starts from the beginning.
     */
    private int pendingSeek = -1;
    private boolean shouldPlay;
    private boolean active;
    /**
     * A PLAY waiting for its playlist to be loaded by the playlist's manager.
     */
    private Intent pendingPlay;

    /**
     * Bound to the main looper, so the position ticks and the managers' playlist callbacks run on
     * the same thread as the lifecycle and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    /**
     * Re-posts itself every 1000 ms while Playing; in any other state the chain ends after one
     * last broadcast. Callers remove it before posting, so only one chain runs at a time.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getPosition());
            if (currentState == PlaybackState.Playing) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * A manager has loaded a playlist: a PLAY waiting for it is played now.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        postPlaylistReady(playlist, false);
    }

    /**
     * A manager has expanded the playlist with this id (the playlist passed is the expanded one).
     * A PLAY waiting for it asks for the load again.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        postPlaylistReady(playlist, true);
    }

    /**
     * Hands the playlist to the running instance, if any, on the main thread: the managers call
     * from their worker threads.
     */
    private static void postPlaylistReady(final Playlist playlist, final boolean expanded) {
        // The volatile field is read once, so the check and the post use the same instance even if
        // it changes meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(playlist, expanded);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points here, so a newer instance is never
        // erased by an older one.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind on later binds. A service that is still
        // playing or paused keeps running after the last screen leaves.
        active = false;
        if (currentState == PlaybackState.Stopped) {
            stopSelf();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist is reset to the track actually playing first, so previous and next
                // step from it and not from an index moved elsewhere.
                playlist.setCurrentIndex(currentTrackIndex);
                playlist.previous();
                // moveTo ignores an unchanged or invalid index; for example, previous on the first
                // track that leaves the index at 0 does nothing.
                moveTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.setCurrentIndex(currentTrackIndex);
                playlist.next(Playlist.AdvanceMode.MANUAL);
                moveTo(playlist.getCurrentIndex());
            }
        }
        // START only starts the service.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A different playlist set while stopped clears the current track.
     */
    public void setPlaylist(Playlist playlist) {
        // For example, while stopped with track 3 current, switching to a different playlist or to
        // null resets the index to -1; the same playlist, or any change made while playing or
        // paused, keeps the track.
        if (currentState == PlaybackState.Stopped && (playlist == null || !playlist.isSamePlaylist(this.playlist))) {
            currentTrackIndex = -1;
            currentItem = null;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist at once carries the current state, as setState keeps it later.
            playlist.playbackState = currentState;
        }
    }

    /**
     * Never null: empty() when there is no current track.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /**
     * In ms; -1 until the track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; 0 until the track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return currentState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return currentState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return currentState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * The player plays the item's URL.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /**
     * The player plays a downloaded copy.
     */
    public boolean isPlayingFromCache() {
        return player != null && fromCache;
    }

    public PlaybackState getState() {
        return currentState;
    }

    /**
     * "title (album, artist)", or no_track when there is no current track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // The title falls back to the uri. For example, title "Ep 1", album "Show" and artist
        // "Host" give "Ep 1 (Show, Host)"; with only the artist set, "Ep 1 (Host)".
        String text = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        String details = "";
        if (currentItem.album != null && currentItem.album.length() > 0) {
            details = currentItem.album;
        }
        if (currentItem.artist != null && currentItem.artist.length() > 0) {
            details = details.length() > 0 ? details + ", " + currentItem.artist : currentItem.artist;
        }
        return details.length() > 0 ? text + " (" + details + ")" : text;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void seekTo(int ms) {
        // Before the track is prepared the seek is only remembered, and onPrepared applies it.
        if (prepared) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else {
            pendingSeek = ms;
        }
    }

    /**
     * Set while a list screen is bound and drives the service; a stop then leaves it running.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Whether the PLAY'd item starts once it is prepared.
     */
    public void setShouldPlay(boolean shouldPlay) {
        this.shouldPlay = shouldPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void onPlaylistReady(Playlist loaded, boolean expanded) {
        Intent intent = pendingPlay;
        // A loaded playlist is used only when a PLAY is waiting and the ids match; a playlist
        // without an id never matches.
        if (intent == null || loaded.id == null || !loaded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
            return;
        }
        if (expanded) {
            // The manager saves the expanded playlist next, then handles this load.
            sendLoadIntent(intent);
        } else {
            setPlaylist(loaded);
            play(intent);
        }
    }

    private void sendLoadIntent(Intent playIntent) {
        PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the waiting PLAY, so nothing starts.
                pendingPlay = null;
            }
        }
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id acts on the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not this service's playlist: its manager loads it, then onPlaylistLoaded plays it.
            pendingPlay = intent;
            sendLoadIntent(intent);
            return;
        }
        pendingPlay = null;
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // With no index in the intent and no current track, playback starts at the first track.
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // An index outside the playlist leaves the state unchanged.
        if (item == null) {
            return;
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Set before both branches, so even a track that is still preparing starts as soon as
        // onPrepared runs.
        shouldPlay = true;
        // Same player, index and uri: the track is resumed, not reloaded.
        if (player != null && index == currentTrackIndex && item.isSameAs(currentItem)) {
            // The same track: resume it, or let it start once prepared.
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (prepared) {
                if (currentState != PlaybackState.Playing) {
                    startPlayer();
                }
            } else {
                // Still preparing: Preparing is broadcast again, and onPrepared starts playback
                // because shouldPlay is now true.
                setState(PlaybackState.Preparing);
            }
        } else {
            playTrack(index, seekTo);
        }
    }

    private void moveTo(int index) {
        // For example, next on the last track with repeat off keeps the index unchanged, so
        // nothing happens.
        if (index != currentTrackIndex && playlist.isValidIndex(index)) {
            shouldPlay = true;
            playTrack(index, -1);
        }
    }

    private void playTrack(int index, int seekTo) {
        // Releasing first stops the old player's ticks; its late callbacks are ignored by the
        // mediaPlayer != player checks.
        releasePlayer();
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        pendingSeek = seekTo;
        // Screens learn of the new track before it is prepared, so they can update at once.
        broadcaster.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_TRACK_INDEX, index));
        broadcaster.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, currentItem);
            // Preparing is broadcast before prepareAsync, so listeners see it before onPrepared
            // can run.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A data source that cannot be opened ends in fail, which stops playback and
            // broadcasts ERROR with the message.
            fail(e.toString());
        }
    }

    /**
     * A downloaded copy first; otherwise the URL, the asset in the playlist's audio folder, or
     * the local path.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        fromCache = false;
        // Only remote items are looked up in the download cache.
        String downloaded = item.isRemote() ? getDownloadedPath(item.uri) : null;
        if (downloaded != null) {
            mediaPlayer.setDataSource(downloaded);
            fromCache = true;
        } else if (item.isRemote()) {
            mediaPlayer.setDataSource(item.uri);
            streaming = true;
        } else if (item.isAsset()) {
            String folder = playlist.audioFolder;
            // For example, folder "audio" and uri "ep1.mp3" give the asset path "audio/ep1.mp3";
            // with no folder the uri is used as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The player does not need the descriptor open once setDataSource has returned, so
                // it is closed even on success.
                descriptor.close();
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
    }

    /**
     * The path of the downloaded copy in the shared cache, or null when there is none.
     */
    private static String getDownloadedPath(String uri) {
        // Null while AudioCacheService has no map registered under this name; the track is then
        // streamed.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isDownloaded(uri)) {
            String path = map.getFilePath(uri);
            // An entry marked downloaded whose file is gone falls back to the URL.
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player already replaced by playTrack are ignored.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        if (shouldPlay) {
            startPlayer();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * ONE_TRACK replays, ALL_TRACKS wraps, OFF moves on until the last track and then stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // For example, with 5 tracks and index 2 playback moves on; at index 4 it stops unless the
        // mode is ALL_TRACKS. Without a playlist it always stops.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        if (playlist != null && repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            player.seekTo(0);
            startPlayer();
        } else if (playlist != null && (currentTrackIndex + 1 < playlist.size() || repeatMode == Playlist.RepeatMode.ALL_TRACKS)) {
            playlist.setCurrentIndex(currentTrackIndex);
            playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion.
        if (mediaPlayer == player) {
            fail("MediaPlayer error " + what + ", " + extra);
        }
        return true;
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
        // Calling startForeground on every start also refreshes the notification with the current
        // track.
        startForeground(R.id.audio_playback_notification, buildNotification());
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        // Pausing while stopped or already paused does nothing.
        if (currentState == PlaybackState.Playing) {
            player.pause();
            broadcastPosition(getPosition());
        } else if (currentState != PlaybackState.Preparing) {
            return;
        }
        // A track still preparing stays paused once prepared.
        shouldPlay = false;
        handler.removeCallbacks(positionUpdater);
        stopForeground(true);
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // While a list screen is bound and active, the service stays alive after stopping so it
        // can play again.
        if (!active) {
            stopSelf();
        }
    }

    /**
     * Ends like stop but keeps the service running and tells the screens why.
     */
    private void fail(String message) {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcaster.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so getPosition and getDuration never touch a
        // released one.
        prepared = false;
    }

    private void setState(PlaybackState state) {
        currentState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcaster.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra("com.ixlerel.dev21822.app842656.extra.CURRENT_ITEM", getCurrentItem()));
    }

    private void broadcastPosition(int ms) {
        broadcaster.sendBroadcast(new Intent("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", ms)
                .putExtra("com.ixlerel.dev21822.app842656.extra.FILE", getCurrentItem().uri));
    }

    /**
     * Opens the playlist's episode screen at the current track.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentItem().title)
                .setContentText(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        // Without a screen class the notification opens nothing when tapped. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras, so TRACK_INDEX is
        // always the current track.
        if (playlist != null && playlist.className != null && playlist.className.length() > 0) {
            Intent intent = new Intent()
                    .setClassName(this, playlist.className)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("TRACK_INDEX", currentTrackIndex);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
