/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling one
 * intent at a time and reporting each result as a local broadcast. onHandleIntent picks the work
 * by intent action. LOAD reads a file through a PlaylistLoader and checks the file's age. EXPAND
 * builds a larger playlist from four string-array resources and can then save it. SAVE writes the
 * static currentPlaylist to a file. Every state change goes through setStatus, which also persists
 * the status to SharedPreferences so the static readStatus helpers work without a service
 * instance, while CANCEL is handled in onStartCommand on the main thread so it can stop a job
 * already running.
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

public class Podcast_1595355635_051152bdc5_PlaylistManager extends IntentService
{
    /**
     * Base of every action and broadcast name. Extras use their own EXTRA_PREFIX with a different
     * base string, not this one.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager.";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Broadcast actions come out as ACTION_PREFIX + "broadcast." + event, for example
     * "...PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EVENT_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String EVENT_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String EVENT_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EVENT_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EVENT_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev21822.app842656.PlaylistManager.extra.";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A LOAD intent without this extra gets DAY_MILLISECS as its default in onHandleIntent. A
     * value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int, so the int product cannot overflow
     * before it is widened to long.
     */
    private static final long DAY_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * These three fields are written on the worker thread in onHandleIntent and read or changed on
     * the main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader   fileLoader;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus. Broadcasts read their status from
     * here, not from preferences.
     */
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist. EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Only set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster;

	public Podcast_1595355635_051152bdc5_PlaylistManager()
    {
		// IntentService uses this name for its worker thread.
		super("Podcast_1595355635_051152bdc5_PlaylistManager");
    }
    
    static Intent newLoadIntent(final Context context,
            final String fileName)
    {
    	final Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Podcast_1595355635_051152bdc5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0L overrides the one-day default that onHandleIntent would apply, so a file loaded
        // through this intent is accepted whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. In the
     * cancelled case the status is not changed here and stays LOADING.
     */
    private Playlist loadPlaylist(final String fileName,
            final long maxAge)
    {
        Playlist playlist = null;
        // A fresh loader goes into the field for each load, so a cancel from onStartCommand or
        // onDestroy reaches the loader actually in use.
        fileLoader = new Playlist.PlaylistLoader();
        
        if (fileLoader != null)
        {
            try
            {
            	// now is taken before open, so time spent reading the file does not count toward
            	// its age.
            	long now = System.currentTimeMillis();
                fileLoader.open(this, fileName);
            		
        		if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
        		{
                    // Example: with maxAge 86,400,000 and a timestamp two days old, fileAge is
                    // 172,800,000, which exceeds maxAge, so the file is STALE. A timestamp in the
                    // future gives a negative age and is treated as stale too.
                    final long fileAge = now - fileLoader.timestamp;
                    
            		if (maxAge > 0L && 
            		    (fileAge < 0L  || fileAge > maxAge))
            		{
            			setStatus(PlaylistStatus.STALE);
            			return null;
            		}
            		
            		// The playlist is created only after the age check passes. FRESH is persisted
            		// before AudioService is told of the new playlist.
            		playlist = fileLoader.createPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
            		AudioService.onPlaylistLoaded(playlist);
        		}
        		else if (fileLoader.hasFailed())
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
            }
            catch (final FileNotFoundException fnfe)
            {
        		setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
            	ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
    	return playlist;
    }
    
    /**
     * Reads the same preferences file and "STATUS" key that saveStatus writes, so any component
     * can query the status through a ContextWrapper. Returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.
                getSharedPreferences("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager", 
                                     Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                final String name = prefs.getString("STATUS",
                                                    PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }
        
        return playlistStatus;
    }
    
    public static String getActionPrefix ()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents will work on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist and reports SAVED plus a PLAYLIST_SAVED broadcast. A null playlist, a
     * null or empty file name, or an IOException all end in ERROR_SAVING and an error broadcast
     * carrying the file name.
     */
    private void savePlaylist(final Playlist playlist,
            final String     fileName)
    {
    	// Stays false on every path that does not reach a completed write, which routes all of
    	// them to the single error branch below.
    	boolean saved = false;
    	
        if (playlist != null &&
            fileName != null &&
            !"".equals(fileName))
        {
        	setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            
            if (fileLoader != null)
            {
	    		try
	    		{
                    fileLoader.write(this, fileName);
                    // Set only once write has returned without throwing.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
	    		}
	    		catch (final IOException e)
	    		{
	    			e.printStackTrace();
	    		}
            }
        }
        
        if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }
    
    /**
     * Every status change must go through here so the field and the persisted value stay in step.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(
            final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(EVENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Stores the enum constant's name as a string; readStatus turns it back into the constant with
     * valueOf.
     */
    private void saveStatus(final String key,
            final PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences = 
                this.getSharedPreferences("com.ixlerel.dev21822.app842656.Podcast_1595355635_051152bdc5.PlaylistManager",
                                          Context.MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Always carries the current status name, so receivers can tell which failure occurred. The
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(
            final String fileName,
            final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Like the other two helpers, this reads the persisted status rather than the field, so it
     * works without a running instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus playlistStatus = readStatus(context);
        
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus playlistStatus = readStatus(context);
        
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts stay within the app's own process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is left alone while SAVING so a write in progress is not interrupted. An
        // expander that is pending or running is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileLoader != null && 
                (fileLoader.isPending() ||
                 fileLoader.isRunning()))
            {
                // The loader's state is set directly; loadPlaylist and onHandleIntent see it
                // through isCancelled.
                fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        
        if (expander != null && 
            (expander.isPending() ||
             expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
		    final String action = intent.getAction();
		    
            if (ACTION_LOAD.equals(action)) 
            {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports it at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. Intents from newLoadIntent
                // always carry 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                
                // onStartCommand can cancel through the flag, the loader or the expander, so
                // success requires all three to be clear. The expander field keeps whatever an
                // earlier EXPAND in this instance left in it.
                if (!this.cancelled &&
                    (fileLoader == null || !fileLoader.isCancelled()) &&
                    (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(EVENT_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Replaces whatever status loadPlaylist left behind, including the LOADING it
                    // keeps on cancellation.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                final Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first; otherwise the else branch reports
                // ERROR_EXPANDING.
                playlist = currentPlaylist;

                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // These are resource ids for four parallel string arrays and default to 0 when
                    // the extra is missing.
                    final int idsEntries = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleEntries = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionEntries = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeEntries = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(fileName) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                                                        false);
                    Playlist expandedPlaylist = null;

                    // A cancel received earlier in this instance stops expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander goes into the field before the slow expand call, so
                            // onStartCommand or onDestroy can cancel it mid-way.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.title);

                            if (expander != null)
                            {
                                final String[] ids = resources.getStringArray(idsEntries);
                                final String[] titles = resources.getStringArray(titleEntries);
                                final String[] descriptions = resources.getStringArray(descriptionEntries);
                                final String[] trackTypes = resources.getStringArray(trackTypeEntries);
                                // Metadata is copied from the source playlist so the expanded one
                                // keeps its author, description, link and image.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(ids, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A null expander here means resources was null; expandedPlaylist is then
                    // still null, which leads to ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled())
                    {
                        if (expandedPlaylist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(EVENT_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after AudioService has been
                                // notified with the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING, so EXPANDED is not the final
                            // persisted status.
                            if (savePlaylist)
                            {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist, so the error broadcast carries neither a file name nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist is
                // null or the file name is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
		}
	}

    /**
     * Runs on the main thread before IntentService queues the intent, so a CANCEL takes effect
     * while another intent is still being handled. The CANCEL intent itself still passes to super
     * and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
            // Nothing resets this flag, so every later LOAD or EXPAND handled by the same instance
            // is also reported as cancelled.
            cancelled = true;
            
            if (fileLoader != null)
            {
                // Unlike onDestroy, this cancels the loader even while a save is running.
                fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            
            if (expander != null)
            {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
