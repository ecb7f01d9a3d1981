/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every request records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read progress without a service instance. Loading reads a file through a PlaylistLoader and may
 * reject it as stale. Expanding builds a new playlist from the current one plus four string-array
 * resources and can save it afterwards. The loaded or expanded playlist is kept in a static field
 * shared with callers, and cancel requests take effect in onStartCommand, ahead of the queue.
 */
package com.ixlerel.dev21822.app842656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1595355874_42f4eba0df_PlaylistManager
  extends IntentService
{
  private static final String ACTION_BASE = "com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager.";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
  private static final String EXTRA_FILENAME = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.STATUS";
  private static final String PREFERENCES_NAME = "com.ixlerel.dev21822.app842656.Podcast_1595355874_42f4eba0df.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Shared by all instances and set after a successful load or expand, or through
   * setCurrentPlaylist; expand and save requests both read it as their input.
   */
  private static Playlist currentPlaylist = null;
  /**
   * 86,400,000 ms is 24 hours; this applies when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE = 86400000L;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel these objects
   * while onHandleIntent may be using them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Assigned in onCreate; every broadcast path dereferences it, so broadcasting works only after
   * onCreate.
   */
  private LocalBroadcastManager broadcastManager;
  
  public Podcast_1595355874_42f4eba0df_PlaylistManager()
  {
    super("Podcast_1595355874_42f4eba0df_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return ACTION_BASE;
  }
  
  /**
   * Puts 0 as the max age, which turns off the staleness check in load, so the file is accepted
   * however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1595355874_42f4eba0df_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the loader opened the file without being cancelled or failing and
   * the age check passed; then AudioService is told before returning. Otherwise it returns null
   * and leaves STALE, NOT_FOUND, ERROR_LOADING or the earlier status for the caller to report.
   */
  private Playlist load(String filename, long maxAge)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before open, so the time spent reading the file is not added to the playlist's
        // age.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Example with the default max age: a timestamp 25 hours old gives 90,000,000 ms, more
          // than 86,400,000, so the playlist is marked STALE and null is returned.
          long playlistAge = now - loader.timestamp;
          // A positive max age rejects playlists that are older than it or dated in the future
          if ((maxAge > 0L) && ((playlistAge < 0L) || (playlistAge > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException ex)
      {
        // A missing file gets its own status; this catch must stay above the IOException one
        // because FileNotFoundException is its subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  /**
   * Reads the persisted status, so it reflects the latest setStatus of any service instance;
   * returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null) 
    {
      if (preferences.contains(PREF_STATUS)) 
      {
        result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
   * and an error broadcast; only a successful write returns early with SAVED and a saved
   * broadcast.
   */
  private void save(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field feeds the status extras of broadcasts, while the preference is what getStatus and
   * the is-queries read; the literal key is the same as PREF_STATUS.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatusPref("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void putStatusPref(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra is taken from the field, so callers set the failure status first; a null
   * filename or id leaves that extra out.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left alone so the loader can finish writing the file; pending or
    // running loads and expansions are cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if ((loader.isPending()) || (loader.isRunning())) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if ((expander.isPending()) || (expander.isRunning())) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set before any check, so isLoadingOrExpanding reports true for the whole request,
        // including the empty-filename case.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = load(filename, maxAge);
        // Only onStartCommand sets this flag and nothing shown resets it, so after a cancel every
        // later load or expand on this instance ends as cancelled.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
      
        // A loader cancelled during open makes load return null with the status still LOADING;
        // this check turns that into CANCELLED_LOADING.
        if (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast, so a receiver that calls getCurrentPlaylist already
              // sees the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // The status explains the failure, for example STALE when the age check rejected the
            // file, or NOT_FOUND.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } 
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the current playlist, so a load or setCurrentPlaylist must come
        // first; without one the request ends in ERROR_EXPANDING with neither filename nor id in
        // the broadcast.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saves only when asked and the filename is not empty; a null filename passes this test,
          // and save then reports ERROR_SAVING.
          boolean save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist expanded = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copied from the source playlist, so the expanded one keeps its title, author,
                // description and image.
                expander.title = playlist.title;
                expander.author = playlist.author;
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first, then currentPlaylist is replaced and the expanded
            // broadcast sent; an optional save runs only after that, so a save failure still
            // follows an EXPANDED broadcast.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (save) {
              save(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever currentPlaylist holds at this moment; with none, save reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        save(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancellation is handled here because onHandleIntent runs queued requests one at a time
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping leads to onDestroy, which again cancels any loader or expander still pending or
      // running.
      stopSelf();
    }
    // The cancel intent still reaches the base class and is queued, but onHandleIntent does
    // nothing for that action.
    return super.onStartCommand(intent, flags, startId);
  }
}
