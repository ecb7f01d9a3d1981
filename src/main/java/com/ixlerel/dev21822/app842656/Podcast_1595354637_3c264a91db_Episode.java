/*
 * Runs the episode detail screen of a podcast player: it shows one playlist track's title, date,
 * description, position and download state, and drives playback and downloads through two
 * services. onStart binds AudioService for playback and AudioCacheService for cached files and
 * saved positions, and registers three local broadcast receivers; onStop saves the cache and
 * undoes all of it, so the service fields are only usable between those calls. loadTrack sets
 * trackIndex and refreshes the views, and every receiver acts only on broadcasts whose file equals
 * getCurrentFile, the uri of that track. Play, pause, download, delete and rewind requests go to a
 * bound service directly or, when none is bound, as start intents to the service class.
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

import com.ixlerel.dev21822.app842656.AudioService.PlaybackState;
import java.util.Date;

public class Podcast_1595354637_3c264a91db_Episode extends AndromoActivity
{
	/**
	 * Static, so it is shared by every instance of this screen; when false, onPrepareOptionsMenu
	 * hides all three download items and onCreateContextMenu leaves out both download entries.
	 */
	private static boolean canDownload = true;
	
	/**
	 * Carries the in-app broadcasts from the audio, downloader and cache services to the three
	 * receivers registered in onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private TextView statusView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private ProgressBar downloadProgress;
	
	/**
	 * Menu item references are filled by onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every method that touches them checks for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private int toolbarColor;
	
	/**
	 * -1 means the id has not been looked up yet; onCreate fills it once, and loadTrack passes it
	 * to AppUtils.getActivityName.
	 */
	int contextId = -1;

	/**
	 * The playlist is usually the one held by the playlist manager; onServiceConnected may replace
	 * it with the service's own instance when both describe the same playlist, so later index and
	 * state reads come from the service.
	 */
	private Playlist playlist;
	/**
	 * Index of the track shown on screen, -1 when none is loaded. It is saved under "Track" and
	 * can differ from the playlist's current index, which is what the go-to-current-track menu
	 * item compares against.
	 */
	private int trackIndex = -1;

	private boolean showShareAction = true;

	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound only once a live
	 * service arrives; onStop unbinds when either is set, and onStart binds only when both are
	 * false, so a pending bind is never requested twice.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Read from PodcastPreferences on every onStart; the play button and context entry 15 pass it
	 * to playTrack, while context entry 14 always streams.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Posts only the delayed status refresh that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private boolean statusBlinkVisible;
	private ServiceConnection audioConnection;
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	/**
	 * ARGB color applied to the play and pause icons and the time, status, track and date texts;
	 * applyTint replaces it from the toolbar theme or the swatch text color.
	 */
	private int tintColor = -536870913;

	/**
	 * cacheStarted marks that the cache service was started and a bind requested, cacheBound that
	 * the connection arrived; onStop clears both so the next onStart starts and binds again.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	private ServiceConnection cacheConnection;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Both listeners are created once; setPlayPauseButtons swaps them onto the buttons area so a
	 * tap there pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Adds the entry only when no item with that id exists yet, so calling it twice for the same
	 * id leaves one entry; group and order are both 0.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int titleResourceId)
	{
		MenuItem item = menu.findItem(id);
		if(item == null) {
			menu.add(0, id, 0, titleResourceId);
		}
	}
	
	/**
	 * Each time the BlinkTimer runs this task it flips the current-time text between visible and
	 * invisible. startBlink stops the timer and forces the text visible, while stopBlink starts
	 * it, so the time flashes only while playback is paused.
	 */
	private BlinkTimer statusBlinkTimer = new BlinkTimer(new Runnable() {
	    @Override
	    public void run() {
			if(timeCurrentView != null) 
			{
				if(statusBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Flipping after the visibility is applied makes the next run show the opposite
				// state.
				statusBlinkVisible = !statusBlinkVisible;
			}
	    }
	});
	
    /**
     * Builds the views once: inflates the controls, wires the buttons, looks up the analytics id,
     * restores the saved track and applies the initial tint; services and receivers are left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Podcast_1595354637_3c264a91db_activity_title);

		// The controls layout replaces the stub; -1 equals View.NO_ID, so the inflated layout
		// keeps its own id. If inflation yields nothing the stub is hidden so no empty space
		// remains.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Each of the three views is registered for the context menu, so a long press on play,
		// pause or the buttons area opens the menu built in onCreateContextMenu.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// App data:
		if(contextId == -1) {
			// The lookup happens only while contextId is still -1, so a value set earlier is kept.
			contextId = AppUtils.getAnalyticsId(this,
					"com.ixlerel.dev21822.app842656.Podcast_1595354637_3c264a91db");
		}
		
        // Intent data:
        if(savedInstanceState != null)
        {
        	// Reload the current track if activity is recreated:
        	trackIndex = savedInstanceState.getInt("Track");
        	// trackIndex comes back from the "Track" entry written by onSaveInstanceState; the
        	// track is loaded here only if a playlist is already set, otherwise onStart loads it
        	// after fetching the playlist.
        	if(playlist != null && trackIndex != -1)
        	{
            	loadTrack(trackIndex);
        	}
        }
        
        if(playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                
                playlist = Podcast_1595354637_3c264a91db_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Banner ad:
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is requested again from onDelayedAdLoad.
        AdLoader.loadBanner(this, adLayout);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyTint to take the color from the toolbar theme; onToolbarSwatchReady may
        // later replace it with the swatch text color.
        applyTint(-1);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

        // Banner ad:
	    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdLoader.loadBanner(this, layout);
	}

    /**
     * Receives the toolbar palette: a color of -1 leaves the control and header backgrounds as
     * they are, and the text color is handed to applyTint, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor)
    {
    	if(color != -1)
    	{
        	toolbarColor = color;
    		LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
    		if(layout != null) {
    			layout.setBackgroundColor(toolbarColor);
    		}
    		
    		layout = (LinearLayout)findViewById(R.id.episode_header);
    		if(layout != null) {
    			layout.setBackgroundColor(toolbarColor);
    		}
    	}
    	applyTint(textColor);
    }
	
    @Override
    protected boolean isDetailActivity() {
    	return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1595354637_3c264a91db_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * trackIndex is -1 when no track was loaded, and onCreate passes that value straight back into
     * the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * Handles an intent delivered to the running screen: the manager's playlist replaces the
     * current one only when it is non-null, and a missing TRACK_INDEX (-1) keeps the track already
     * shown.
     */
    @Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast_1595354637_3c264a91db_PlaylistManager.getCurrentPlaylist();
			if(currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1) {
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
     * Order matters here: the playlist and track are set first so the service callbacks can
     * compare against them, then both services are bound, the receivers registered and the seek
     * bar prepared. On a first start no service is bound yet, so the service-dependent parts of
     * loadTrack do nothing until the connections arrive and redo them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if(playlist == null) {
        	playlist = Podcast_1595354637_3c264a91db_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null)
        {
        	int index = -1;
        	// A track already chosen in this session wins over the intent's index, so returning to
        	// the screen keeps the track the user navigated to.
        	if(trackIndex != -1) {
        		index = trackIndex;
            	loadTrack(index);
        	} else {
	            Intent intent = getIntent();
	            if(intent != null)
	            {
	                index = intent.getIntExtra("TRACK_INDEX", -1);
	            	if(index != -1) {
	                	loadTrack(index);
	            	}
	            }
        	}
        }

        playerType = PodcastPreferences.getPlayMode(this);
        
        // Skipped while a bind is pending or done; onStop clears both flags so the next start
        // binds again.
        if(!serviceBound && !serviceBinding)
        {
	        serviceBinding = true;
	        audioConnection = new ServiceConnection()
	        {
	            @Override
	            public void onServiceConnected(ComponentName name, IBinder service)
				{
	                // The binder holds a reference to the service; when it yields null the
	                // callback returns early, serviceBound stays false and serviceBinding stays
	                // true, so onStop still unbinds.
	                final ServiceBinder binder = (ServiceBinder) service;
	                
	                audioService = (AudioService) binder.serviceReference.get();
	                if(audioService == null) {
	                	return;
	                }
	                
		            serviceBound = true;
		            
		            setupSeekBar();
		            
		            if(playlist != null)
		            {
			            Playlist servicePlaylist = audioService.getPlaylist();
			            // Three outcomes: a service with the same playlist lends us its instance
			            // so indices and state are shared, a service busy with another playlist is
			            // left alone, and an idle or empty service receives this playlist together
			            // with player type 2.
			            if(servicePlaylist != null && servicePlaylist.size() != 0)
			            {
			            	if(playlist.isSamePlaylist(servicePlaylist))
			            	{
			            		playlist = servicePlaylist;
			            	}
			            	else
			            	{
				        		PlaybackState pbState = servicePlaylist.playbackState;
				        		// Leave the service alone while it is busy with another playlist:
				        		if(pbState != PlaybackState.Preparing &&
				        				pbState != PlaybackState.Playing &&
				        				pbState != PlaybackState.Paused)
				        		{
			                		audioService.setPlaylist(playlist);
			                		audioService.playerType = 2;
				        		}
			            	}
			            }
			            else
			            {
			            	// Hand the playlist over to the service:
		            		audioService.setPlaylist(playlist);
		            		audioService.playerType = 2;
			            }

			            // The menu is rebuilt so the go-to and download items reflect the newly
			            // bound service.
			            supportInvalidateOptionsMenu();
			            
			            // When the service is paused on exactly the track shown here, stopBlink
			            // starts the blink timer so the elapsed time flashes as it does after a
			            // Paused broadcast.
			            if(audioService != null &&
			            		playlist.getCurrentIndex() == trackIndex && 
			            		audioService.currentState == PlaybackState.Paused)
			            {
			            	AudioItem currentItem = playlist.getCurrentItem();
			            	if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
			            		stopBlink();
			            	}
			            }
		            }
		            else
		            {
			            // The activity was opened without a playlist. It adopts the service's
			            // playlist only when that playlist has items, has player type 2, and
			            // belongs to this activity, meaning its class name matches or this class
			            // name contains its class name part (the playlist id before the slash).
			            Playlist servicePlaylist = audioService.getPlaylist();
			            if(servicePlaylist != null && servicePlaylist.size() > 0 &&
			            		audioService.getPlayerType() == 2)
			            {
			            	String classNameLong = getClass().getName();
			            	if(classNameLong.equals(servicePlaylist.className) ||
			            			classNameLong.contains(servicePlaylist.classNameFragment))
			            	{
			            		playlist = servicePlaylist;
			            		// loadTrack is given the service's current index, so the screen
			            		// opens on the track the service is playing.
			            		loadTrack(playlist.getCurrentIndex());
			            	}
			            }
		            }
	            }
	
	            @Override
	            public void onServiceDisconnected(ComponentName name) {
		            serviceBound = false;
	                audioService = null;
	            }
	        };

	        // The bind intent carries the START action and player type 2; BIND_AUTO_CREATE creates
	        // the service if needed, but this path only binds, and playback intents later start it
	        // through startPlayback.
	        Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.START", null,
	        		getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if(!cacheBound && !cacheStarted)
        {
        	cacheStarted = true;
        	
        	cacheConnection = new ServiceConnection()
	        {
	            @Override
	            public void onServiceConnected(ComponentName name, IBinder service)
				{
	                final ServiceBinder binder = (ServiceBinder) service;
	                
	                // cacheBound is set even when the reference is null, so onStop unbinds in
	                // either case; everything after needs the reference.
	                cacheService = (AudioCacheService) binder.serviceReference.get();
		            cacheBound = true;
		            
		            if(cacheService != null) {
		            	// The same two cache file names are also the ones the LOADED broadcast is
		            	// matched against in AudioCacheServiceReceiver.
		            	cacheService.setCurrentFile("audio_cache.dat");
		            	cacheService.preloadCache("Podcast_1595354637_3c264a91db_cache.dat");
		            		
		            	if(playlist != null)
			            {
			            	// With the cache ready, the status of the shown track is refreshed,
			            	// and its saved position is restored only when the service is not
			            	// already playing that track, because then setupSeekBar shows the live
			            	// position instead.
			            	AudioItem currentItem = playlist.getItem(trackIndex);
			            	if(currentItem != null) {
				            	updateStatusFor(currentItem.uri);
				            	boolean playing = false;
				            	if(audioService != null) {
					            	playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					            			audioService.currentTrackIndex == trackIndex;
				            	}
		            	        if(audioService == null || !playing) {
		            	        	restoreProgress(currentItem.uri);
		            	        }
			            	}
		            		updateMenuItems();
			            }
		            }
	            }
	
	            @Override
	            public void onServiceDisconnected(ComponentName name) {
		            cacheBound = false;
		            cacheService = null;
	            }
	        };

	        Intent intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.START", null,
	        		getApplicationContext(), AudioCacheService.class);
	        // The service is started as well as bound, so it keeps running after onStop unbinds;
	        // BIND_IMPORTANT raises the priority of the bound service.
	        startService(intent);
	        bindService(intent, cacheConnection, 
	        		Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
        	// When the cache connection survived, the same file setup is repeated without binding
        	// again.
        	if(cacheBound && cacheService != null) {
            	cacheService.setCurrentFile("audio_cache.dat");
            	cacheService.preloadCache("Podcast_1595354637_3c264a91db_cache.dat");
        	}
        }
        
    	// Receivers go through LocalBroadcastManager, so they only see broadcasts sent inside this
    	// app. Each is created only while its field is null, and onStop unregisters and clears it,
    	// keeping exactly one registration per start.
    	if(audioReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter(
	    			"com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.ixlerel.dev21822.app842656.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if(audioReceiver != null) {
	    		broadcastManager.registerReceiver(
	    				audioReceiver, intentFilter);
	        }
    	}

    	if(fileDownloaderReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter(
	    			"com.ixlerel.dev21822.app842656.FileDownloader.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	fileDownloaderReceiver = new FileDownloaderReceiver();
	        if(fileDownloaderReceiver != null) {
	    		broadcastManager.registerReceiver(
	    				fileDownloaderReceiver, intentFilter);
	        }
    	}

    	if(cacheReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter(
	    			"com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED");
	    	intentFilter.addAction("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if(cacheReceiver != null) {
	    		broadcastManager.registerReceiver(cacheReceiver, intentFilter);
	        }
    	}
    	
        // Does nothing until audioService is set; onServiceConnected calls it again once the
        // service arrives.
        setupSeekBar();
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
    
    /**
     * The cache is saved first, while cacheService is still set. Both unbinds are gated by the
     * flags because unbinding a connection that was never bound throws IllegalArgumentException.
     * The cached seek bar and status views are cleared so the next lookups find them again.
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	
		AudioCacheService.saveCacheIfChanged(this, cacheService);
    	
    	if(serviceBound || serviceBinding)
    	{
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
    		audioService = null;
    	}
    	
    	if(cacheBound || cacheStarted) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheStarted = false;
    		cacheService = null;
    	}
    	
    	if(audioReceiver != null) {
    		broadcastManager.unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}
    	
    	if(fileDownloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(fileDownloaderReceiver);
    		fileDownloaderReceiver = null;
    	}

    	if(cacheReceiver != null) {
    		broadcastManager.unregisterReceiver(cacheReceiver);
    		cacheReceiver = null;
    	}

    	statusView = null;
    	seekBar = null;
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
    
    /**
     * Sets item visibility each time the menu is shown. Go-to-current is visible only when this
     * playlist is the service's and its current index is set and differs from the shown track.
     * Download needs a remote, not yet downloaded file in a downloadable state; Cancel needs it
     * queued or downloading; Delete needs a remote file already downloaded. For example, a remote
     * file in state QUEUED shows Cancel but not Download.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	if(goToCurrentTrackItem != null)
    	{
	    	if(playlist == null || audioService == null)
	    	{
	    		goToCurrentTrackItem.setVisible(false);
	    	}
	    	else
	    	{
				boolean playing = playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(playing && currentTrack != -1 &&
						currentTrack != trackIndex);
	    	}
    	}
    	
    	if(canDownload && cacheService != null && playlist != null)
    	{
    		String fileName = getCurrentFile();
    		
    		int itemIndex = trackIndex;
    		AudioItem item = playlist.getItem(itemIndex);
    		boolean hasUrl = item != null && item.isRemote();
    		
			boolean alreadyDownloaded = cacheService.isDownloaded(fileName);
			hasUrl = hasUrl && !alreadyDownloaded;
    		
    		if(downloadItem != null) {
    			downloadItem.setVisible(hasUrl && isDownloadable(fileName));
    		}
    		if(cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(hasUrl && isQueuedOrDownloading(fileName));
    		}
			if(deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && alreadyDownloaded);
			}
    	}
    	else
    	{
    		if(downloadItem != null) {
    			downloadItem.setVisible(false);
    		}
    		if(cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(false);
    		}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
    	}

		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Keeps references to the items that onPrepareOptionsMenu and updateMenuItems later show or
	 * hide, and forces the share item into the toolbar with its icon when sharing is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				// Set sharing action:
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
		            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item)
	 {
	    Intent intent;
	    int messageId;
    	switch(item.getItemId())
        {
    	// Jumps the screen to the playlist's current index; when there is no playlist or no
    	// current track a long toast explains which case applies.
    	case R.id.goto_current_track:
    	{
    		boolean success = false;
    		if(playlist != null)
    		{
    			int currentTrack = playlist.getCurrentIndex();
    			if(currentTrack != -1) {
    				success = true;
    				loadTrack(currentTrack);
    				return true;
    			} else {
    				messageId = R.string.no_current_track;
    			}
    		}
    		else
    		{
    			messageId = R.string.error_no_playlist;
    		}
    		if(!success) {
    			Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
    			toast.show();
    		}
    		return true;
    	}
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
    	// The shared text is the title, an optional parenthesized part and the uri. For a track
    	// titled "Ep" with source "S" and no author or date it becomes "Ep (S) " followed by the
    	// uri; a date that DateParser cannot read is dropped from the parenthesis.
    	case R.id.share:
    	{
	    	// Share what is currently being listened to:
	    	String shareText = "";
	    	String activityTitle = getTitle().toString();
	
			if(playlist != null)
			{
				AudioItem track = playlist.getItem(trackIndex);
				if(track != null)
				{
					// Track title:
					String title = track.title;
					
					String author = track.artist;
					String source = track.album;
					String date = track.date;
					
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasSource = source != null && source.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					if(hasAuthor || hasSource || hasDate)
					{
						title += " (";
						if(hasAuthor)
						{
							title += author;
							
							if(hasSource) {
								title += ", " + source;
							}
							
							if(hasDate) {
								Date parsedDate = DateParser.parse(date);
								if(parsedDate != null) {
									title += ", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if(hasSource)
						{
							title += source;
							if(hasDate) {
								Date parsedDate = DateParser.parse(date);
								if(parsedDate != null) {
									title += ", " + DateUtils.formatDateTime(this,
											parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if(hasDate) {
							Date parsedDate = DateParser.parse(date);
							if(parsedDate != null) {
								title += DateUtils.formatDateTime(this,
										parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						
						title += ")";
					}
					
					shareText += title + " ";
					
					shareText += track.uri;
				}
	
				// When no track is found, the share text falls back to the screen title, and
				// either value is inserted into the listening_to string.
				if(shareText.length() > 0) {
					activityTitle = shareText;
				}
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, activityTitle));
			startActivity(intent);

			return true;
	    }
        // Acts only while the service plays this playlist: the service seeks to 0, progress 0 is
        // stored for the playlist's current item, and the bar and time are reset only when that
        // item is the one shown here.
        case R.id.rewind:
        {
    		if(isPlayingPlaylist()) {
    			audioService.seekTo(0);
    			if(cacheService != null && playlist != null)
    			{
    		    	AudioItem currentItem = playlist.getCurrentItem();
    		    	if(currentItem != null)
    		    	{
    	    			// Saves progress to cache information:
    			    	cacheService.setProgress2(currentItem.uri, 0);
    		    	}
    			}
    	    	if(getSeekBar() != null && isPlayingCurrent())
    	    	{
    	    		getSeekBar().setProgress(0);
    	    		setCurrentTime("0:00");
    	    	}
    		}
            return true;
        }
        // A bound cache service is asked directly; otherwise a DOWNLOAD intent starts the service
        // with AUTOPLAY false, so the file is only stored, not played.
        case R.id.download:
        {
        	if(cacheService != null) {
        		cacheService.download(getCurrentFile(), false);
        	} else {
	        	intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null,
	        			getApplicationContext(), AudioCacheService.class);
	        	intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
	        	startService(intent);
        	}

			return true;
        }
        // Cancelling needs the bound cache service; without it the request is ignored.
        case R.id.cancel_download:
        {
        	if(cacheService != null) {
        		cacheService.cancelDownload(getCurrentFile());
	        }
			return true;
        }
        case R.id.delete: 
        {
        	if(cacheService != null) {
        		cacheService.deleteCache(getCurrentFile());
	        } else {
	        	intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null,
	        			getApplicationContext(), AudioCacheService.class); 
	        	intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
	        	startService(intent);
	        }

			return true;
        }
        // The STOP intent is sent only while the service is playing this playlist, so another
        // playlist's playback is not interrupted.
        case R.id.stop: {
			boolean playing = isPlayingPlaylist();
			if(playing) {
				// Stop playback in background:
			    Intent serviceIntent = new Intent(
			    		"com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(),
			    		AudioService.class);
			    startService(serviceIntent);
			}
            return true;
        }
        default:
    	{
	        return super.onOptionsItemSelected(item);
    	}
        }
    }
	
	/**
	 * Reacts to the audio service's broadcasts. A state change counts for this screen only when it
	 * carries player type 2, the playlist's current index is the shown track and the broadcast
	 * item matches that track; any other state change means the shown track is not playing, so the
	 * bar is reset, Play is shown and the time text is made steady.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ixlerel.dev21822.app842656.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra(
						"com.ixlerel.dev21822.app842656.extra.CURRENT_ITEM");
				
				if(playerType == 2 && 
						playlist != null && 
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					
	    			// stateName must be the name of a PlaybackState constant, since valueOf throws
	    			// for any other string and for null.
	    			updatePlaybackState(PlaybackState.valueOf(stateName));
					
					if(PlaybackState.valueOf(stateName) ==
	    					PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				else
				{
    				resetProgress();
    				
					setPlayPauseButtons(false);
    				
    				startBlink();
				}
			}
			else if("com.ixlerel.dev21822.app842656.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only positions for the shown file are used; each one moves the bar and time and
				// is stored with setProgress2 so the position can be restored after the service
				// stops.
				String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE"); 
				boolean nowPlaying = isNowPlaying(fileName);
				if(nowPlaying)
				{
					int seekPostion = intent.getIntExtra(
							"com.ixlerel.dev21822.app842656.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null)
					{
						seekBar.setProgress(seekPostion);
						
						String currentTime = TimeFormatter.formatTime(seekPostion);
						setCurrentTime(currentTime);
					}
					if(cacheService != null) {
	        			// Saves progress to cache information:
	        			cacheService.setProgress2(fileName, seekPostion);
	    			}
				}
			}
			else if("com.ixlerel.dev21822.app842656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The now playing text is not shown here.
			}
			else if("com.ixlerel.dev21822.app842656.broadcast.TRACK_CHANGED".equals(action))
			{
    	    	// Follows the service to a new track only while it plays this playlist and the
    	    	// index differs from the shown one.
    	    	int currentTrackIndex = intent.getIntExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", -1);
    	    	if(currentTrackIndex != trackIndex && isPlayingPlaylist()) {
    	        	loadTrack(currentTrackIndex);
    	    	}
			} else if("com.ixlerel.dev21822.app842656.broadcast.ERROR".equals(action)) {
				if(audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
    /**
     * Plays the shown track using the play mode read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        private PlayClickListener() {}

        @Override
        public void onClick(View v)
        {
            playTrack(playerType);
        	getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Delegates to pausePlayback, which does nothing unless the service is playing the shown
     * track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        private PauseClickListener() {}

    	@Override
		public void onClick(View v)
        {
			// Pause playback in background:
        	pausePlayback();
        }
    }
    
    /**
     * Shows progress, cancellation and errors of downloads, but only for broadcasts whose FROM_URI
     * equals the shown track's file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
    		if("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.PROGRESS".equals(action))
    		{
				String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				
				if(fileName != null && fileName.length() > 0 &&
						fileName.equals(getCurrentFile()))
				{
	    			long progressBytes = intent.getLongExtra(
	    					"com.ixlerel.dev21822.app842656.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.ixlerel.dev21822.app842656.extra.TOTAL_BYTES", 0);
					
					String messageText;
					// A positive total gives "x of y" text and a progress bar, which
					// updateProgress hides once progress reaches the total; a total of 0 means the
					// size is unknown, so only the byte count is shown and the bar is left
					// unchanged.
					if(totalBytes > 0) {
						messageText = context.getString(
								R.string.downloading_x_of_y_bytesize);

						messageText = TimeFormatter.formatBytes(context, progressBytes, totalBytes,
								messageText);
						setStatusText(messageText);
						
						// ProgressBar takes int values, so the long byte counts are passed through
						// formatSize.
						updateProgress(TimeFormatter.formatSize(progressBytes),
								TimeFormatter.formatSize(totalBytes));
					} else {
						messageText = context.getString(
								R.string.downloading_x_bytesize);
						messageText = TimeFormatter.formatBytes(context, progressBytes,
								messageText);
						setStatusText(messageText);
					}

					updateMenuItems();
				}
			}
    		else if("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.CANCELLED".equals(action))
    		{
				String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				
				if(fileName != null && fileName.length() > 0 &&
						fileName.equals(getCurrentFile()))
				{
					setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
    		else if("com.ixlerel.dev21822.app842656.FileDownloader.broadcast.ERROR".equals(action))
    		{
    			String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
    			
    			if(fileName != null && fileName.length() > 0 &&
    					fileName.equals(getCurrentFile())
    					)
    			{
    				// A non-empty message from the downloader is shown inside error_message;
    				// otherwise the generic ERROR label from the cache state is used.
    				String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
    				if(errorMessage != null && errorMessage.length() > 0)
    				{
    					setStatusText(context.getString(R.string.error_message, errorMessage));
    				}
    				else
    				{
    					setStatusState(CacheItem.CacheState.ERROR);
    				}

					hideDownloadProgress();
    				updateMenuItems();
    			}
    		}
		}
	}
    
    /**
     * Mirrors the cache service's events onto the status text, progress bar and menu items. Except
     * LOADED, which is matched against the two cache file names, each event is matched against the
     * shown track's file, read from FROM_URI or, for STATUS_CHANGE, from FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
    		if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.LOADED".equals(action))
    		{
    			String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILENAME");
    			boolean fileNameValid = fileName != null && 
    					(fileName.equals("audio_cache.dat") ||
    					fileName.equals("Podcast_1595354637_3c264a91db_cache.dat"));

    			if(fileNameValid)
    			{
    				updateMenuItems();
    			}
			}
    		else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADING".equals(action))
    		{
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fromUri != null && 
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) 
				{
					updateMenuItems();
				}
			}
    		else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    				"com.ixlerel.dev21822.app842656.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
    		{
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fromUri != null && 
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) 
				{
					// A finished or already cached file hides the download bar, shows DOWNLOADED
					// and stores that state with the current playback position through
					// setProgress.
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheItem.CacheState.DOWNLOADED);
					setProgress(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			}
    		else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.DELETED".equals(action))
    		{
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fromUri != null && 
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) 
				{
					setStatusText(context.getString(R.string.status_deleted));
					if(handler != null) {
					    // The deleted text stays for 4500 ms, then is replaced by PLAYING or
					    // PAUSED from the service, or by the file's cache state when the service
					    // is idle or unbound; the menu is refreshed at the same time.
					    handler.postDelayed(new Runnable() {
					        @Override
					        public void run()
					        {
				        		if(audioService != null) {
				                	if(audioService.isPlaying()) {
				    					setStatusState(CacheItem.CacheState.PLAYING);
				                	} else if(audioService.isPaused()) {
				    					setStatusState(CacheItem.CacheState.PAUSED);
				                	} else {
				                		if(cacheService != null) {
				                			setStatusState(cacheService.getState(getCurrentFile()));
				                		}
				                	}
				                } else {
				                	if(cacheService != null) {
				                		setStatusState(cacheService.getState(getCurrentFile()));
				                	}
				                }
				                
				        		updateMenuItems();
					        }
					    }, 4500);
					}

			    	Toast toast = Toast.makeText(Podcast_1595354637_3c264a91db_Episode.this, 
			    			context.getString(R.string.downloaded_file_deleted),
			    			Toast.LENGTH_LONG);
			    	toast.show();
				}
			}
    		else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.CANCELLED".equals(action))
    		{
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fromUri != null && 
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) 
				{
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
    		else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    		{
				String fileName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FILE");
				if(fileName != null && 
						fileName.length() > 0 &&
						fileName.equals(getCurrentFile())) 
				{
					String statusName = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.STATUS");
					if(statusName != null)
					{
						// statusName must name a CacheItem.CacheState constant, since valueOf
						// throws for any other string.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						setStatusState(status);
						updateMenuItems();
					}
				}
			}
    		else if("com.ixlerel.dev21822.app842656.AudioCache.broadcast.ERROR".equals(action))
    		{
				String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI");
				if(fromUri != null && 
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentFile())) 
				{
					String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app842656.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusState(CacheItem.CacheState.ERROR);
					}
					
					updateMenuItems();
				}
			}
		}
	}
    
    /**
     * Prepares the seek bar from one of two sources. When the service is prepared and playing this
     * track, the bar takes its duration and live position and, while playing, polling starts
     * through progressUpdater; otherwise the stored cache position of the shown track is used and
     * the maximum stays as loadTrack set it. Nothing happens without a seek bar view or a bound
     * service.
     */
    private void setupSeekBar()
    {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if(seekBar != null && audioService != null) 
    	{
        	boolean playingThis = playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()) && 
        			this.audioService.currentTrackIndex == trackIndex;
        	if(audioService.isPrepared() && playingThis)
        	{
        		seekBar.setMax(audioService.getDuration());
        		
        		int seekPosition = audioService.getPosition();
        		String currentTime;
        		if(seekPosition > 0) {
        			seekBar.setProgress(seekPosition);
        			currentTime = TimeFormatter.formatTime(seekPosition);
        		} else {
        			seekBar.setProgress(0);
        			currentTime = "0:00";
        		}
        		setCurrentTime(currentTime);
        		
        		int timeTotal = audioService.getDuration();
        		String durationText = timeTotal > 0 ? 
        				TimeFormatter.formatTime(timeTotal) : "0:00";
    			setTotalTime(durationText);

    			if(audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000);
	            }
        	}
        	else
        	{
        		AudioItem currentItem = null;
        		if(playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
        		}
        		if(cacheService != null && currentItem != null)
        		{
            		int seekPosition = cacheService.getProgress(currentItem.uri);
            		String currentTime;
            		if(seekPosition > 0) {
            			seekBar.setProgress(seekPosition);
            			currentTime = TimeFormatter.formatTime(seekPosition);
            		} else {
            			seekBar.setProgress(0);
            			currentTime = "0:00";
            		}
            		setCurrentTime(currentTime);
        		}
        		else
        		{
        			seekBar.setProgress(0);
        		}
    	    }
            // The listener is replaced on every call. A user drag seeks the service only while it
            // plays this track, but the time text and the stored position are always updated, so a
            // position chosen before playing is used as SEEK_TO by playTrack.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) 
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int offset, boolean fromUser)
				{
					if(fromUser && audioService != null) {
						boolean playingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
			        			audioService.currentTrackIndex == trackIndex;
						if(playingThis) {
							audioService.seekTo(offset);
						}
						
						String currentTime = TimeFormatter.formatTime(offset);
						setCurrentTime(currentTime);
						
						if(cacheService != null) {
		        			// Saves progress in cache info:
		        			cacheService.setProgress2(getCurrentFile(), offset);
		    			}
					}
                }
            });
            // Pause is shown only when the service is playing and it is this track that plays.
            setPlayPauseButtons(audioService.isPlaying() &&
            		playingThis);
    	}
	}
	
	/**
	 * Polls the service every 1000 ms while it plays, copying the position into the bar and time
	 * only when the service's track is the shown one; once playback stops it stops rescheduling
	 * itself until setupSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(seekBar != null && audioService != null) {
				
            	boolean updateBar = audioService.isPlaying() || 
            			audioService.isPaused();
            	if(updateBar)
            	{
		        	boolean playingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
		        			audioService.currentTrackIndex == trackIndex;
					if(playingThis) 
					{
						int seekPosition = audioService.getPosition();
						if(seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							
							String currentTime = TimeFormatter.formatTime(seekPosition);
							setCurrentTime(currentTime);
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
            	
				if(audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * An empty or null name never matches, so with no track loaded, where getCurrentFile returns
	 * "", no broadcast counts as now playing.
	 */
	private boolean isNowPlaying(String fileName)
	{
		return fileName != null &&
				fileName.length() > 0 &&
				fileName.equals(getCurrentFile());
	}

	/**
	 * Shows the track at the given index. An index with no item leaves everything unchanged,
	 * trackIndex included. Otherwise it fills the text views, status and saved position, sets the
	 * total time and bar range, refreshes the menus and then syncs the controls with the service.
	 */
	private void loadTrack(int trackIndex)
	{
		if(playlist != null)
		{
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if(item != null)
	    	{
	    		this.trackIndex = trackIndex;
	    		
	    		String trackTitle = item.title;
	    		String description = item.description;
	    		String dateString = "";
	    		if(item.date != null && item.date.length() > 0)
    	    	{
    	        	// A parsable date becomes relative text measured in minutes or larger units,
    	        	// with abbreviated month and relative words; an unparsable one is shown as the
    	        	// raw string.
    	        	Date itemDate = DateParser.parse(item.date);
    	        	Date currentDate = new Date();
    	        	if(itemDate != null) {
    	        		dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), 
    	        				currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, 
    	        				DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)
    	        				.toString();
    	        	} else {
    	        		dateString = item.date;
    	        	}
    	    	}
	    		
				TextView view = (TextView)findViewById(R.id.title_text);
				if(view != null) {
					view.setText(trackTitle);
				}
				
				view = (TextView)findViewById(R.id.track_text);
    	    	if(this.trackIndex != -1 && playlist != null)
    	    	{
    	        	// The counter is one-based: index 2 in a playlist of 10 items gives the x_of_y
    	        	// text with 3 and 10.
    	        	String trackText = getString(R.string.x_of_y, 
    	        			this.trackIndex + 1, playlist.size());
    	        	if(view != null) {
    	        		view.setText(trackText);
    	        		view.setVisibility(View.VISIBLE);
    	        	}
    	    	}
    	    	else
    	    	{
    	    		if(view != null) {
    	    			view.setVisibility(View.GONE);
    	    		}
    	    	}
				
				view = (TextView)findViewById(R.id.date_text);
				if(dateString != null && dateString.length() > 0) {
					if(view != null) {
						view.setText(dateString);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if(view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				view = (TextView)findViewById(R.id.description_text);
				if(view != null) {
					if(description == null) {
						description = getString(R.string.no_description);
					}
					view.setText(description);
				}
    	    	
				TextView heading = (TextView)findViewById(R.id.artist_heading);
    	    	View divider = findViewById(R.id.artist_line);

    	    	String artistText = "";
    	    	view = (TextView)findViewById(R.id.artist_text);
    	    	boolean hasArtistInformation = artistText.length() > 0;
    	    	if(hasArtistInformation)
    	    	{
		    		// Artist:
		    		if(view != null) {
	    	    		view.setVisibility(View.VISIBLE);
	    	    	}
		    		if(heading != null) {
		    			heading.setVisibility(View.VISIBLE);
		    		}
		    		if(divider != null) {
		    			divider.setVisibility(View.VISIBLE);
		    		}
		    		if(view != null) {
		    		    view.setText(artistText);
		    		}
		    	}
		    	else
		    	{
		    		// Artist:
		    		if(view != null) {
	    	    		view.setVisibility(View.GONE);
	    	    	}
		    		if(heading != null) {
		    			heading.setVisibility(View.GONE);
		    		}
		    		if(divider != null) {
		    			divider.setVisibility(View.GONE);
		    		}
		    	}
    	    	
    	    	updateStatusFor(item.uri);
    	    	// The download bar stays visible only while the file is still downloading, so a
    	    	// bar left from another track is hidden.
    	    	if(getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
    	    		hideDownloadProgress();
    	    	}
    	    	
    	    	// Update progress:
    	        restoreProgress(item.uri);
	    		
				// A duration of 0 or less keeps the previous total time and bar maximum.
				if(item.duration > 0)
				{
					String duration = TimeFormatter.formatDuration(item.duration);
					setTotalTime(duration);
					
					if(getSeekBar() != null) {
						// The duration is scaled by 1000 for the bar: 90 sets the maximum to
						// 90000.
						seekBar.setMax(item.duration * 1000);
					}
				}
		    	
		    	updateGotoItem();
		   		updateMenuItems();
	    		
		    	syncWithService();
		    	
				getActivityTitleForAnalytics();
	            String analyticsContent = 
	            		"Podcast (" + AppUtils.getActivityName(this, contextId) + ")";
	    	}
    	}
	}
	
	/**
	 * Shows the go-to-current-track item when the service plays this playlist but its current
	 * index differs from the shown track; the menu is invalidated only when visibility actually
	 * changes, avoiding needless rebuilds.
	 */
	private void updateGotoItem()
	{
		if(goToCurrentTrackItem != null) {
			boolean oldIsVisible = goToCurrentTrackItem.isVisible();
			boolean newIsVisible = false;
			if(audioService != null && trackIndex != -1) {
				boolean playing = isPlayingPlaylist();
				boolean currentTrack = playing && isCurrentTrack();
				newIsVisible = playing && !currentTrack;
			}
			
			if(oldIsVisible != newIsVisible) {
				goToCurrentTrackItem.setVisible(newIsVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Only DOWNLOADING counts, not QUEUED, and the result is false without a cache service;
	 * updateMenuItems uses it for the cancel item.
	 */
	private boolean isDownloading(String fileName)
	{
		boolean downloading = false;
		if(cacheService != null) {
			CacheItem.CacheState status = cacheService.getState(fileName);
			downloading = status == CacheItem.CacheState.DOWNLOADING;
		}
		return downloading;
	}
	
	/**
	 * Stricter than isPlayingPlaylist: the service's own track index must also equal the shown
	 * one.
	 */
	private boolean isPlayingCurrent()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.currentTrackIndex == trackIndex;
	}
	
	private boolean isPlayingPlaylist()
	{
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Uses the playlist's own current index, so it needs no service.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Resets the position to zero and the time to "0:00" but keeps the bar's maximum.
	 */
	private void resetProgress() {
    	if(seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if(seekBar != null) {
			seekBar.setProgress(0);
		}
    	setCurrentTime("0:00");
	}
	
	/**
	 * Stops the blink timer and forces the time visible, so the text is never left hidden between
	 * blinks.
	 */
	private void startBlink()
	{
		if(statusBlinkTimer != null && timeCurrentView != null)
		{
			statusBlinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts the blink timer; both playback-state paths use it only for Paused.
	 */
	private void stopBlink()
	{
		if(statusBlinkTimer != null) {
			statusBlinkTimer.start();
		}
	}

	/**
	 * Maps a broadcast playback state onto buttons, bar, blink and status. Playing and Stopped
	 * show the file's cache state, falling back to PLAYING or STOPPED only when the cache reports
	 * NONE, so a downloaded file that plays shows DOWNLOADED. Preparing shows buffering only for a
	 * remote file that is not downloaded.
	 */
	private void updatePlaybackState(PlaybackState state)
	{
		setPlayPauseButtons(state == PlaybackState.Playing);
		if(state == PlaybackState.Playing) {
			setupSeekBar();
			startBlink();
			setStatusState(getCacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING));
		} else if(state == PlaybackState.Paused) {
			stopBlink();
			setStatusState(CacheItem.CacheState.PAUSED);
		} else if(state == PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			setStatusState(getCacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED));
		} else if(state == PlaybackState.Preparing) {
			startBlink();
			if(playlist != null) {
		    	AudioItem item = playlist.getItem(trackIndex);
		    	if(item != null && item.isRemote() &&
		    			(cacheService == null || !cacheService.isDownloaded(item.uri))) {
					setStatusText(getString(R.string.buffering));
		    	}
			}
		}
	}

	/**
	 * Applies the same mapping as updatePlaybackState, but reads the state and playing flag from
	 * the bound service itself; does nothing while unbound.
	 */
	private void syncWithService()
	{
		if(audioService != null) {
			setPlayPauseButtons(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if(state == PlaybackState.Playing) {
				setupSeekBar();
				startBlink();
				setStatusState(getCacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if(state == PlaybackState.Paused) {
				stopBlink();
				setStatusState(CacheItem.CacheState.PAUSED);
			} else if(state == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				setStatusState(getCacheStateOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if(state == PlaybackState.Preparing) {
				startBlink();
				if(playlist != null) {
			    	AudioItem item = playlist.getItem(trackIndex);
			    	if(item != null && item.isRemote() &&
			    			(cacheService == null || !cacheService.isDownloaded(item.uri))) {
						setStatusText(getString(R.string.buffering));
			    	}
				}
			}
		}
	}
	
	/**
	 * Keeps the download, cancel and delete items in step with the cache state between menu
	 * rebuilds, using the same rules as onPrepareOptionsMenu except that Cancel needs DOWNLOADING.
	 * The menu is invalidated once, and only when at least one item changed.
	 */
	private void updateMenuItems() {
		boolean needsUpdate = false;
		if(cacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			
			int itemIndex = trackIndex;
			AudioItem item = playlist.getItem(itemIndex);
			boolean hasUrl = item != null && item.isRemote();

			boolean alreadyDownloaded = cacheService.isDownloaded(fileName);
			hasUrl = hasUrl && !alreadyDownloaded;

			if(downloadItem != null) {
				boolean oldIsVisible = downloadItem.isVisible();
				boolean newIsVisible = hasUrl && isDownloadable(fileName);
				if(oldIsVisible != newIsVisible) {
					downloadItem.setVisible(newIsVisible);
					needsUpdate = true;
				}
			}
			
			if(cancelDownloadItem != null) {
				boolean oldIsVisible = cancelDownloadItem.isVisible();
				boolean newIsVisible = hasUrl && isDownloading(fileName);
				if(oldIsVisible != newIsVisible) {
					cancelDownloadItem.setVisible(newIsVisible);
					needsUpdate = true;
				}
			}
			
			if(deleteItem != null) {
				boolean oldIsVisible = deleteItem.isVisible();
				boolean newIsVisible = item != null && item.isRemote() && alreadyDownloaded;
				if(oldIsVisible != newIsVisible) {
					deleteItem.setVisible(newIsVisible);
					needsUpdate = true;
				}
			}
		}
		else
		{
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsUpdate = true;
			}
			
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsUpdate = true;
			}
			
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsUpdate = true;
			}
		}
		
		if(needsUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The total time view is looked up once and cached; missing views are skipped.
	 */
	private void setTotalTime(CharSequence text) {
   		if(timeTotalView == null) {
   			timeTotalView = (TextView)findViewById(R.id.time_total);
   		}
   		if(timeTotalView != null) {
   			timeTotalView.setText(text);
   		}
   	}
	
	/**
	 * Looks the bar up again after onStop cleared it.
	 */
	private SeekBar getSeekBar() {
		 if(seekBar == null) {
			 seekBar = (SeekBar)findViewById(R.id.seekbar);
		 }
		 return seekBar;
	}
	
	private void setCurrentTime(CharSequence text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * The bar's position, or 0 without a bar; playTrack sends it as SEEK_TO and stores it as
	 * progress.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null) {
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	/**
	 * The status view is cached like the time views and looked up again after onStop clears it.
	 */
	private void setStatusText(CharSequence text) {
		if(statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if(statusView != null) {
			statusView.setText(text);
		}
	}

   	/**
   	 * Only a positive stored position is applied, so a position of 0 leaves the bar and time
   	 * untouched.
   	 */
   	private void restoreProgress(String fileName)
    {
    	if(cacheService != null) {
	    	int progress = cacheService.getProgress(fileName);
	    	if(progress > 0) {
	        	if(getSeekBar() != null) {
	        		seekBar.setProgress(progress);
	        		String time = TimeFormatter.formatTime(progress);
	        		setCurrentTime(time);
	        	}
	    	}
    	}
    }
   	
	/**
	 * The bar is visible only while progress is below the total: 512 of 1024 shows it, 1024 of
	 * 1024 hides it.
	 */
	private void updateProgress(int progress, int total) {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < total ?
					View.VISIBLE : View.GONE);
		}
	}
	
	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

    /**
     * Without a bound cache service the status text keeps its previous value.
     */
    private void updateStatusFor(String fileName)
    {
	    if(cacheService != null) {
	    	CacheItem.CacheState status = cacheService.getState(fileName);
	    	setStatusState(status);
	    }
    }
    
    /**
     * Stores the service's playback position together with the state. Without a bound service
     * playing this track, only the state is stored.
     */
    private void setProgress(String fileName, CacheItem.CacheState status) {
    	if(fileName != null && cacheService != null && playlist != null)
		{
			// -1 marks that no live position is available, and the service position is read only
			// while it plays the shown track.
			int progressBytes = -1;
			if(audioService != null && isPlayingCurrent()) {
				progressBytes = audioService.getPosition();
			}
			
			if(progressBytes != -1) {
				cacheService.setProgressWithState(fileName, progressBytes, status);
			} else {
				cacheService.setState(fileName, status);
			}
		}
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label, so the state
     * must not be null once the view exists.
     */
    private void setStatusState(CacheItem.CacheState state) {
		if(statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if(statusView != null) {
        	if(state == CacheItem.CacheState.STOPPED || 
        			state == CacheItem.CacheState.READY) {
        		statusView.setText("");
        	} else {
        		statusView.setText(state.getLabel(this));
        	}
     	}
    }
    
    /**
     * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, for
     * example NONE, CANCELLED or ERROR; without a cache service it is false.
     */
    private boolean isDownloadable(String fileName)
    {
    	if(cacheService == null) {
    		return false;
    	}
    	CacheItem.CacheState status = cacheService.getState(fileName);
    	return status != CacheItem.CacheState.QUEUED &&
    			status != CacheItem.CacheState.DOWNLOADING &&
    			status != CacheItem.CacheState.DOWNLOADED &&
    			status != CacheItem.CacheState.PLAYING;
    }
    
    /**
     * QUEUED and DOWNLOADING both count here, and the result is false without a cache service.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
    	if(cacheService == null) {
    		return false;
    	}
    	CacheItem.CacheState status = cacheService.getState(fileName);
    	return status == CacheItem.CacheState.QUEUED ||
    			status == CacheItem.CacheState.DOWNLOADING;
    }
	
    /**
     * NONE stands in for every state when no cache service is bound.
     */
    private CacheItem.CacheState getCacheState(String fileName)
    {
    	if(cacheService != null) {
			return cacheService.getState(fileName);
		}
		
    	return CacheItem.CacheState.NONE;
    }

    // Falls back to the given state when the cache knows nothing about the file.
    private CacheItem.CacheState getCacheStateOrDefault(String fileName, CacheItem.CacheState defaultState)
    {
    	CacheItem.CacheState state;
    	if(cacheService != null) {
    		state = cacheService.getState(fileName);
    	} else {
    		state = CacheItem.CacheState.NONE;
    	}
    	// A known cache state always wins over the default, so the default is used only for NONE.
    	if(state != CacheItem.CacheState.NONE) {
    		return state;
    	}
    	return defaultState;
    }
	
    /**
     * Marks the file PAUSED in the cache before sending the PAUSE intent, but only when the
     * service is playing the shown track.
     */
    private void pausePlayback()
    {
		// Pause playback in background:
		boolean playing = isPlayingCurrent();
		if(playing) {
			if(cacheService != null) {
				cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			
			Intent intent = new Intent(
					"com.ixlerel.dev21822.app842656.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
    }

    /**
     * The PLAY intent always starts the service. When it is not bound yet, the same intent is used
     * to bind and the seek bar is set up later by onServiceConnected; when bound, the bar is
     * prepared right away.
     */
    private void startPlayback(Intent intent)
    {
    	startService(intent);
    	if(!serviceBound) {
    		serviceBinding = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    		return;
    	}
    	setupSeekBar();
    }

    /**
     * Decides how to play the shown track. A bound service first receives this playlist. Local and
     * asset files play at once. A remote file needs the cache service: a downloaded copy plays
     * from the cache, STREAM mode plays from the network, and any other mode downloads first and
     * plays through a pending intent once done.
     */
    private void playTrack(PlayMode type)
    {
    	if(playlist != null && playlist.isValidIndex(trackIndex))
    	{
    		if(audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 2;
    			audioService.setShouldPlay(true);
    		}
    		AudioItem item = playlist.getItem(trackIndex);
    		if(item != null)
    		{
    			if(!item.isLocal() && !item.isAsset())
    			{
    				if(!item.isLiveStream() && item.isRemote())
    				{
    					if(cacheService != null)
    					{
    						if(cacheService.isDownloaded(item.uri))
    						{
    							// Play the downloaded copy:
    							Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null,
    									getApplicationContext(), AudioService.class);
    							intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
    							intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
    							int seekPosition = getSeekPosition();
    							intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekPosition);
    							cacheService.setProgress2(item.uri, seekPosition);
    							// The label shows STREAMING only when the service is already on
    							// this file and streaming; otherwise PLAYING.
    							setStatusState(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) &&
    									audioService.isStreaming() ?
    									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    							startPlayback(intent);
    							return;
    						}
    						if(type == PlayMode.STREAM)
    						{
    							Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null,
    									getApplicationContext(), AudioService.class);
    							intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
    							intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
    							int seekPosition = getSeekPosition();
    							intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekPosition);
    							cacheService.setProgress2(item.uri, seekPosition);
    							// Here the label shows PLAYING only when the service is already on
    							// this file and playing from the cache; otherwise STREAMING.
    							setStatusState(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) &&
    									audioService.isPlayingFromCache() ?
    									CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
    							startPlayback(intent);
    							return;
    						}
    						// In download mode a file already queued or downloading is not
    						// requested again, and nothing is played.
    						if(isDownloadable(item.uri))
    						{
    							// Download first, then play:
    							String url = item.uri;
    							if(url != null && url.length() > 0) {
    								if(StorageUtils.isExternalStorageAvailable()) {
    									cacheService.setProgress2(item.uri, getSeekPosition());
    									// A fresh request code keeps each play PendingIntent
    									// distinct, since PendingIntents whose intents match are
    									// told apart by their request code.
    									int requestCode = IdGenerator.nextId();
    									PendingIntent playIntent = Podcast_1595354637_3c264a91db.createPlayPendingIntent(this,
    											playlist, trackIndex, item.title, requestCode);
    									// A false return from downloadWithOptions means the
    									// download did not start, and a long toast says so.
    									if(!cacheService.downloadWithOptions(url, false, true, playIntent)) {
    										Toast.makeText(this, R.string.error_unable_to_start_download,
    												Toast.LENGTH_LONG).show();
    									}
    									return;
    								}
    								Toast.makeText(this, R.string.error_external_storage_not_available,
    										Toast.LENGTH_LONG).show();
    							}
    							return;
    						}
    					}
    					else
    					{
    						Toast.makeText(this, R.string.error_unable_to_access_cache,
    								Toast.LENGTH_LONG).show();
    					}
    				}
    			}
    			else
    			{
    				Intent intent = new Intent("com.ixlerel.dev21822.app842656.audio.action.PLAY", null,
    						getApplicationContext(), AudioService.class);
    				intent.putExtra("com.ixlerel.dev21822.app842656.extra.TRACK_INDEX", trackIndex);
    				intent.putExtra("com.ixlerel.dev21822.app842656.extra.PLAYER_TYPE", 2);
    				int seekPosition = getSeekPosition();
    				intent.putExtra("com.ixlerel.dev21822.app842656.extra.SEEK_TO", seekPosition);
    				if(cacheService != null) {
    					cacheService.setProgress2(item.uri, seekPosition);
    				}
    				setStatusState(CacheItem.CacheState.PLAYING);
    				startPlayback(intent);
    			}
    		}
    	}
    }
    
	/**
	 * Shows exactly one of the play and pause buttons and points the buttons area at the listener
	 * that matches, so the whole area toggles playback.
	 */
	private void setPlayPauseButtons(boolean playing)
	{
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing ?
					pauseClickListener : playClickListener);
		}
		
		if(playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
    
    /**
     * Returns the shown track's uri, the key for cache, download and position broadcasts; "" when
     * no track is loaded.
     */
    private String getCurrentFile()
    {
    	if(playlist != null) {
	    	AudioItem currentItem = playlist.getItem(trackIndex);
	    	if(currentItem != null) {
	    		return currentItem.uri;
	    	}
    	}

    	return "";
    }
	
	/**
	 * A textColor of -1 takes the color from the toolbar theme attribute, keeping the previous
	 * tint when that lookup yields 0; any other value is used as is. The tint then goes to both
	 * button icons and the time, status, track and date texts.
	 */
	private void applyTint(final int textColor)
	{
		if(textColor == -1)
		{
	        // The toolbar theme provides the color for the player controls:
	        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	        if(toolbarTheme != 0) {
	        	tintColor = ThemeUtils.getColor(ThemeUtils.getThemeColor(this,
	                    toolbarTheme));
	        }
		}
		else
		{
			tintColor = textColor;
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView view = (TextView)findViewById(R.id.time_current);
		if(view != null) {
			view.setTextColor(tintColor);
		}

		view = (TextView) findViewById(R.id.status_text);
        if(view != null) {
        	view.setTextColor(tintColor);
        }

		view = (TextView)findViewById(R.id.time_total);
		if(view != null) {
			view.setTextColor(tintColor);
		}
		
		view = (TextView)findViewById(R.id.track_text);
		if(view != null) {
			view.setTextColor(tintColor);
		}
		
		view = (TextView)findViewById(R.id.date_text);
		if(view != null) {
			view.setTextColor(tintColor);
		}
	}
	
	/**
	 * Handles the entries added in onCreateContextMenu: 11 download and play, 12 download, 13
	 * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Entries
	 * that break out of the switch reach the analytics call before returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		switch(item.getItemId())
		{
		case 14:
	    {
			// Entry 14 always streams, whatever play mode the preferences hold.
			playTrack(PlayMode.STREAM);
			break;
		}
		case 15:
	    {
			playTrack(playerType);
			break;
		}
		case 11:
		{
			if(playlist != null) {
		    	AudioItem currentItem = playlist.getItem(trackIndex);
		    	if(currentItem != null) {

			    	int requestCode = IdGenerator.nextId();
			    	// The pending intent plays the track once the download completes; with no
			    	// bound cache service it travels with the DOWNLOAD intent as AUTOPLAY_INTENT.
			    	PendingIntent playIntent = Podcast_1595354637_3c264a91db.createPlayPendingIntent(this,
			    			playlist, trackIndex, currentItem.title, requestCode);
	        		if(cacheService != null) {
	        			cacheService.downloadWithOptions(getCurrentFile(), false, true, playIntent);
	        		} else {
			        	intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null,
			        			getApplicationContext(), AudioCacheService.class);
			        	intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
			        	intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", true);
			        	intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY_INTENT", playIntent);
			        	startService(intent);
	        		}
	        		break;
		    	}
			}
	    	
			return true;
		}
		case 12:
		{
	    	if(cacheService != null) {
	    		cacheService.download(getCurrentFile(), false);
	    	} else {
	    		// Download the audio file:
	        	intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DOWNLOAD", null,
	        			getApplicationContext(), AudioCacheService.class);
	        	intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
	        	intent.putExtra("com.ixlerel.dev21822.app842656.extra.AUTOPLAY", false);
	        	startService(intent);
	    	}
	        
			return true;
		}
		case 19: {
	    	if(cacheService != null) {
	    		cacheService.deleteCache(getCurrentFile());
	    	} else {
    	        // Delete the audio file:
    	        intent = new Intent("com.ixlerel.dev21822.app842656.AudioCache.action.DELETE", null,
    	        		getApplicationContext(), AudioCacheService.class); 
    	        intent.putExtra("com.ixlerel.dev21822.app842656.extra.FROM_URI", getCurrentFile());
    	        startService(intent);
	    	}
	    	
			return true;
		}
		case 13:
		{
	    	if(cacheService != null) {
	    		cacheService.cancelDownload(getCurrentFile());
	    	}
			return true;
		}
		case 16:
		{
			boolean playing = isPlayingCurrent();
			if(playing) {
				pausePlayback();
			}
			return true;
		}
		// Same steps as the rewind option: the service seeks to 0, progress 0 is stored, and the
		// bar is reset only when the service plays the shown track.
		case 18:
		{
			boolean playing = isPlayingPlaylist();
			if(playing) {
				audioService.seekTo(0);
    			if(cacheService != null && playlist != null)
    			{
    		    	AudioItem currentItem = playlist.getCurrentItem();
    		    	if(currentItem != null)
    		    	{
    	    			// Saves progress to cache information:
    			    	cacheService.setProgress2(currentItem.uri, 0);
    		    	}
    			}
    	    	if(getSeekBar() != null)
    	    	{
    	    		boolean playingCurrent = isPlayingCurrent();
    	    		if(playingCurrent)
    	    		{
    	    			getSeekBar().setProgress(0);
    	    			setCurrentTime("0:00");
    	    		}
    	    	}
			}
			return true;
		}
		case 17:
		{
			boolean playing = isPlayingPlaylist();
			if(playing) {
				// Stop playback in background:
			    Intent serviceIntent = new Intent(
			    		"com.ixlerel.dev21822.app842656.audio.action.STOP", null, getApplicationContext(),
			    		AudioService.class);
			    startService(serviceIntent);
			}

			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

    /**
     * Builds the long-press menu, but only with a cache service and a playlist; otherwise it keeps
     * just the header. A remote file not yet downloaded gets download, cancel, stream, pause and
     * stop entries as its state allows; any other track gets play, pause and stop. Rewind is added
     * when the bar is past zero, delete when the file is downloaded.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View target, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, target, menuInfo);
        
        if(menu == null) {
        	return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if(cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() &&
					!cacheService.isDownloaded(getCurrentFile());

			if(downloadable)
			{
	            if(canDownload && isDownloadable(getCurrentFile()))
	        	{
	                addMenuItem(menu, 11, 
    						R.string.audio_context_menu_download_and_play);
	                addMenuItem(menu, 12, 
    						R.string.audio_context_menu_download);
	        	}

    			if(isQueuedOrDownloading(getCurrentFile())) {
    				addMenuItem(menu, 13, 
    						R.string.audio_context_menu_cancel_download);
    			}
    			
    			String fileName = getCurrentFile();
    			// Streaming is offered only when the file is not already streaming, downloading,
    			// downloaded, playing or paused.
    			boolean canStream = false;
    			if(cacheService != null) {
        			CacheItem.CacheState state = cacheService.getState(fileName);
        			boolean cachedOrPlaying = state == CacheItem.CacheState.STREAMING ||
        					state == CacheItem.CacheState.DOWNLOADING ||
        					state == CacheItem.CacheState.DOWNLOADED ||
        					state == CacheItem.CacheState.PLAYING ||
        					state == CacheItem.CacheState.PAUSED;
        			canStream = !cachedOrPlaying;
    			}

    			if(canStream) {
    				addMenuItem(menu, 14,
    						R.string.audio_context_menu_stream);
    			}
	            
	            if(isPlayingCurrent() && audioService.isPlaying()) {
	            	// Pause playback:
	            	addMenuItem(menu, 16,
	            			R.string.audio_context_menu_pause);
	            }
	            if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
	            	// Stop playback:
	            	addMenuItem(menu, 17,
	            			R.string.audio_context_menu_stop);
            	}
			}
			else if(audioService == null)
			{
	    		// Without a service isPlayingCurrent is false, so the first test succeeds and the
	    		// Play entry is always added.
	    		if(!isPlayingCurrent() || !audioService.isPlaying()) {
			    	addMenuItem(menu, 15,
			    			R.string.audio_context_menu_play);
			    }
			}
			else
			{
	    		if(!isPlayingCurrent() || !audioService.isPlaying()) {
			    	addMenuItem(menu, 15,
			    			R.string.audio_context_menu_play);
			    }
	            
	            if(isPlayingCurrent() && audioService.isPlaying()) {
	            	// Pause playback:
	            	addMenuItem(menu, 16,
	            			R.string.audio_context_menu_pause);
	            }
	            if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
	            	// Stop playback:
	            	addMenuItem(menu, 17,
	            			R.string.audio_context_menu_stop);
            	}
			}
	        
			if(seekBar != null && seekBar.getProgress() > 0)
            {
    			addMenuItem(menu, 18,
    					R.string.audio_context_menu_rewind);
            }
			
			if(cacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
    }
}
