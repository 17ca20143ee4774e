/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. LOAD reads a file, rejects it if
 * too old and stores the result in the static currentPlaylist. EXPAND builds a fuller playlist
 * from currentPlaylist plus four string-array resources, replaces it, and can save it. SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, and a CANCEL intent is acted on at once from the main thread through volatile
 * fields.
 */
package com.gardedex.ncsmusic2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in 
 * a service on a separate handler thread.
 */
public class Audio372909_PlaylistManager extends IntentService 
{
    /**
     * Current file reader or writer, replaced by each load and save. It is volatile because CANCEL
     * and onDestroy mark it cancelled from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and checked on the worker thread after loading and
     * before expanding; once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Latest status; broadcastError copies it into the STATUS extra, and setStatus is the only
     * writer and also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance and is shared with package callers; EXPAND reads
     * it, so a playlist must be loaded or set first, otherwise EXPAND reports ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    private static String ACTION_PREFIX = "com.gardedex.ncsmusic2018.Audio372909.PlaylistManager.";
    /**
     * Extra keys use this prefix, not ACTION_PREFIX, so senders and receivers must build keys from
     * it exactly.
     */
    private static String EXTRA_PREFIX = "com.gardedex.ncsmusic2018.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS.
     */
    private static String SERVICE_PREFS = "com.gardedex.ncsmusic2018.Audio372909.PlaylistManager";
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Lets receivers build broadcast actions for their filters, such as the prefix plus
     * broadcast.PLAYLIST_LOADED.
     */
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    public Audio372909_PlaylistManager() 
    {
      super("Audio372909_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
      super.onCreate();
      // Local broadcasts stay inside this app's process; every result below is sent through this
      // instance.
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
      // A loader is only marked cancelled when the recorded status isn't SAVING, so a write in
      // progress isn't flagged; an expander that is pending or running is cancelled regardless.
      if (
    		  (status != PlaylistStatus.SAVING) && 
    		  (loader != null) && (loader.isLoading() || loader.isSaving()) )
      {
    	loader.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
    	expander.cancel();
      }
      super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
      if (intent != null)
      {
        String action = intent.getAction();
        // CANCEL is handled here because IntentService hands intents to onHandleIntent one at a
        // time, so a queued cancel would wait behind the job it is meant to stop.
        if ((ACTION_PREFIX + "action.CANCEL").equals(action))
        {
          cancelled = true;
          if (loader != null)
          {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
          }
          if (expander != null)
          {
            expander.cancel();
          }
          // The intent is still passed to super, which queues it for onHandleIntent, where CANCEL
          // does nothing.
          this.stopSelf();
        }
      }
      return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same Intent Service, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            The requested operation and data.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	  if (intent != null)
	  {
		final String action = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(action))
		{
	      setStatus(PlaylistStatus.LOADING);
		  String filename = intent.getStringExtra(
				  EXTRA_PREFIX + "extra.FILENAME");
		  // Without this extra, files older than one day count as stale; a value of 0 or less
		  // turns the age check off, as createLoadIntent does.
		  long maxAgeMillis = intent.getLongExtra(
				EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 
				DateUtils.DAY_IN_MILLIS);
		  if (filename == null || "".equals(filename))
		  {
			// Status must be set before broadcastError, because broadcastError copies the status
			// field into the STATUS extra.
			setStatus(PlaylistStatus.ERROR_LOADING);
	        broadcastError(filename, null);
		  }
		  else
		  {
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins even over a successful read: the loaded playlist is dropped and an
			// ERROR broadcast carries CANCELLED_LOADING.
			if (cancelled || 
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
			  setStatus(PlaylistStatus.CANCELLED_LOADING);
		      broadcastError(filename, null);
			  return;
			}
			if (playlist != null)
			{
			  //broadcast loaded status if not cancelled
			  if (playlist != null)
			  {
				Intent localIntent = new Intent();
			    localIntent.setAction(ACTION_PREFIX + 
			    		"broadcast.PLAYLIST_LOADED");
			    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // currentPlaylist is set before the broadcast, so receivers calling
			    // getCurrentPlaylist see the new playlist.
			    Audio372909_PlaylistManager.currentPlaylist = playlist;
			    localIntent.putExtra(EXTRA_PREFIX + 
			    		"extra.FILENAME", filename);
			    localIntent.putExtra(EXTRA_PREFIX + 
			    		"extra.PLAYLIST_ID", playlist.id);
			    broadcaster.sendBroadcast(localIntent);
			  }
			}
			else
			{
			  //broadcast that the playlist was not loaded, with the current status
			  Intent localIntent = new Intent();
	          // A null playlist here means stale, not found, load error, or a failed or cancelled
	          // read that left LOADING; the status extra lets receivers tell which.
	          localIntent.setAction(ACTION_PREFIX + 
	        		"broadcast.PLAYLIST_NOT_LOADED");
	          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	          localIntent.putExtra(EXTRA_PREFIX + 
	        		"extra.STATUS", status.name());
	          localIntent.putExtra(EXTRA_PREFIX + 
	        		"extra.FILENAME", filename);
	          broadcaster.sendBroadcast(localIntent);
			}
		  }
		}
		else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
		{
		  setStatus(PlaylistStatus.EXPANDING);
		  Playlist unexpandedPlaylist = currentPlaylist;
		  if (unexpandedPlaylist == null)
		  {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		  }
		  else
		  {
		    String unexpandedPlaylistId = unexpandedPlaylist.id;
		    int filesResourceId = intent.getIntExtra(EXTRA_PREFIX + 
			    "extra.FILES_RES_ID", 0);
		    int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + 
			    "extra.TITLES_RES_ID", 0);
		    int descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + 
			    "extra.DESCRIPTIONS_RES_ID", 0);
		    int trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + 
			    "extra.TRACK_TYPES_RES_ID", 0);
		    String filename = intent.getStringExtra(EXTRA_PREFIX + 
		    		"extra.FILENAME");
		    // An empty filename turns saving off; a null one passes this test and is then refused
		    // by savePlaylist with ERROR_SAVING.
		    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(
		    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
		    Playlist expandedPlaylist = null;
		    // Checked before expanding, so a CANCEL that arrived during an earlier request also
		    // stops this one.
		    if (cancelled)
		    {
		      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		      broadcastError(null, unexpandedPlaylistId);
		      return;
		    }
		    else
		    {
		      if (unexpandedPlaylist != null)
		      {
		    	Resources resources = this.getResources();
		    	if (resources != null)
		    	{
		    	  // Assigned to the field before expanding, so a CANCEL or onDestroy on the main
		    	  // thread can reach it mid-run.
		    	  expander = new Playlist.PlaylistExpander(
		    			  unexpandedPlaylist.id, unexpandedPlaylist.name);
		    	  if (expander != null)
				  {
		    		String[] files = 
		    			resources.getStringArray(filesResourceId);
		    	    String[] titles = 
		    	    	resources.getStringArray(titlesResourceId);
					String[] descriptions = 
						resources.getStringArray(descriptionsResourceId);
					String[] trackTypes = 
						resources.getStringArray(trackTypesResourceId);
				    expander.description = unexpandedPlaylist.description;
				    expander.coverArt = unexpandedPlaylist.coverArt;
				    expander.genre = unexpandedPlaylist.genre;
				    expander.source = unexpandedPlaylist.source;
				    expandedPlaylist = expander.expand(
				    	files, titles, descriptions, trackTypes).build();
				  }
		        }
		      }
		    }
		    
			// A cancel during expansion takes precedence over any result; the expander's own flag
			// is checked here, not the cancelled field.
			if (expander != null && expander.isCancelled())
			{
			  //broadcast cancelled expanding
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, unexpandedPlaylistId);
			}
			else
			{
			  if (expandedPlaylist != null)
			  {
			    setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told of the expanded playlist before the broadcast and before
                // any save.
                AudioService.onPlaylistExpanded(expandedPlaylist);
	            //broadcast successfully expaned
				if (expandedPlaylist != null)
				{
				  Intent localIntent = new Intent();
			      localIntent.setAction(ACTION_PREFIX + 
			    		"broadcast.PLAYLIST_EXPANDED");
				  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				  Audio372909_PlaylistManager.currentPlaylist = expandedPlaylist;
				  localIntent.putExtra(EXTRA_PREFIX + 
						  "extra.PLAYLIST_ID", expandedPlaylist.id);
				  broadcaster.sendBroadcast(localIntent);
				}
				if (save)
			    {
				  // Saving comes after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
				  // first and then PLAYLIST_SAVED or ERROR.
				  savePlaylist(expandedPlaylist, filename);
				}
			  }
			  else
			  {
			    //broadcast error expanding
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, unexpandedPlaylistId);
			  }
			}
		  }
		} 
		else if ((ACTION_PREFIX + "action.SAVE").equals(action))
		{
	      setStatus(PlaylistStatus.SAVING);
		  String filename = intent.getStringExtra(
				  EXTRA_PREFIX + "extra.FILENAME");
		  // A null current playlist or a missing filename is reported as ERROR_SAVING by
		  // savePlaylist.
		  savePlaylist(Audio372909_PlaylistManager.currentPlaylist, filename);
		}
		else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
		{ ; //stop service, handled in onStartCommand, above
		}
	  }
	}

	/**
	 * Returns a playlist only when the read succeeds and the file is fresh; otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left at LOADING when the
	 * read is cancelled or fails.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null)
		{
		  try 
		  {
			// Time is taken before the read, so reading time isn't added to the file's age.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			if (!loader.isCancelled())
			{
			  if (!loader.hasFailed())
			  {
			    long fileAgeMillis = now - loader.timestamp;
				// A timestamp in the future gives a negative age and also counts as stale.
				// Example: maxAge 86400000 and a file written 90000000 ms ago exceeds the limit,
				// so the status is STALE and null is returned.
				if (maxAgeMillis > 0 && 
					(fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
				{
			      setStatus(PlaylistStatus.STALE);
				}
			    else
			    {
			      // AudioService hears of the playlist here, before onHandleIntent checks for
			      // cancellation, so it can be told of a playlist that is then dropped.
			      playlist = loader.toPlaylist(this);
				  setStatus(PlaylistStatus.FRESH);
				  AudioService.onPlaylistLoaded(playlist);
			    }
			  }
			}
		  } 
		  catch (FileNotFoundException e) 
		  {
		    //fine if file not found
		    setStatus(PlaylistStatus.NOT_FOUND);
		  }
		  catch (IOException e1) 
		  {
		    // FileNotFoundException is a subclass of IOException, so its catch must come first; a
		    // missing file becomes NOT_FOUND and a NOT_LOADED broadcast rather than ERROR.
		    e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		  }
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) 
	{
	  if (playlist == null || filename == null || "".equals(filename))
	  {
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
	  }
	  setStatus(PlaylistStatus.SAVING);
      // Replacing loader lets CANCEL reach the save, while onDestroy leaves it alone because
      // status is now SAVING.
      loader = new Playlist.PlaylistFile(playlist);
	  if (loader == null)
	  {
		return;
	  }
      try 
      {
	    loader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PREFIX + 
				"broadcast.PLAYLIST_SAVED");
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    localIntent.putExtra(
	    		EXTRA_PREFIX + "extra.FILENAME", filename);
	    broadcaster.sendBroadcast(localIntent);
      } 
      catch (IOException e) 
      {
    	e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
      }
	}

	/**
	 * Keeps the field and the persisted copy in step; commit writes to disk before returning, on
	 * the worker thread.
	 */
	private void setStatus(PlaylistStatus status) 
	{
	  this.status = status;
	  SharedPreferences prefs = 
    	this.getSharedPreferences(SERVICE_PREFS, MODE_PRIVATE);
	  if (prefs != null)
	  {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor != null)
		{
		  prefsEditor.putString("STATUS", status.name());
		  prefsEditor.commit();
		}
	  }
	}

	/**
	 * Reads the persisted status, which outlasts the service, so it returns the last value
	 * written, or UNKNOWN if none; names stored by setStatus round-trip through valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper app) 
	{
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = 
  	  	app.getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
	  if (prefs != null && prefs.contains("STATUS"))
	  {
	    ret = PlaylistStatus.valueOf(
	    	prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return ret;
	}
    
	static boolean isExpanding(ContextWrapper app) 
	{
      return (getStatus(app) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper app) 
	{
      PlaylistStatus status = getStatus(app);
	  return (status == PlaylistStatus.LOADING || 
			  status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper app) 
	{
      PlaylistStatus status = getStatus(app);
	  return (status == PlaylistStatus.SAVING || 
			  status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds a LOAD request with max age 0, so the file is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
      Intent loadIntent = 
    	new Intent(ACTION_PREFIX + "action.LOAD", null, 
    			context, Audio372909_PlaylistManager.class);
      loadIntent.putExtra(
    	EXTRA_PREFIX + "extra.FILENAME", filename);
      loadIntent.putExtra(
          EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
	  return loadIntent;
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
	  Intent localIntent = new Intent();
      localIntent.setAction(ACTION_PREFIX + 
    		"broadcast.ERROR");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_PREFIX + 
    		"extra.STATUS", status.name());
	  if (filename != null)
	  {
        localIntent.putExtra(
          EXTRA_PREFIX + "extra.FILENAME", filename);
	  }
	  if (playlistId != null)
	  {
        localIntent.putExtra(
          EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
	  }
      broadcaster.sendBroadcast(localIntent);
	}

}
