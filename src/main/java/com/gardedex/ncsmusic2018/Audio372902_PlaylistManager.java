/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records
 * progress through setStatus, which keeps the status both in memory and in shared preferences,
 * where readStatus and its helpers read it. Results go out as local broadcasts, and the static
 * currentPlaylist carries a loaded or expanded playlist into later EXPAND and SAVE requests. A
 * CANCEL intent takes effect as soon as it arrives.
 */
package com.gardedex.ncsmusic2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372902_PlaylistManager extends IntentService {

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The file of the latest load or save, kept so the main thread can mark it CANCELLED while it
	 * is in use.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a CANCEL intent and never cleared in this class; LOAD checks it after reading,
	 * EXPAND before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared process-wide: written by setCurrentPlaylist and by successful LOAD and EXPAND, read
	 * by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio372902_PlaylistManager(){super("Audio372902_PlaylistManager");}
	
	static void setCurrentPlaylist(final Playlist playlist) {Audio372902_PlaylistManager.currentPlaylist=playlist;}
	
	static Playlist getCurrentPlaylist() {return Audio372902_PlaylistManager.currentPlaylist;}
	
	@Override
	public void onCreate() {super.onCreate();this.broadcastManager=LocalBroadcastManager.getInstance(this);}
	
	@Override
	public void onDestroy() {
		// The file is marked CANCELLED only when the status is not SAVING and the file is still
		// loading or saving; the expander is cancelled only while pending or running.
		if(this.status!=PlaylistStatus.SAVING&&this.playlistFile!=null&&(this.playlistFile.isLoading()||this.playlistFile.isSaving())) {this.playlistFile.state=Playlist.PlaylistFile.State.CANCELLED;}
		if(this.builder!=null&&(this.builder.isPending()||this.builder.isRunning())){this.builder.cancel();}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL acts while an earlier intent is
	 * still being handled; the CANCEL intent still goes to super and later reaches onHandleIntent,
	 * where it matches no action.
	 */
	@Override
	public int onStartCommand(final Intent intent,final int flags,final int startId) {
		if(intent!=null&&(Audio372902_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			this.cancelled=true;
			if(this.playlistFile!=null){this.playlistFile.state=Playlist.PlaylistFile.State.CANCELLED;}
			if(this.builder!=null){this.builder.cancel();}
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent==null){return;}
		final String action;
		if((Audio372902_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action=intent.getAction())) {
			this.setStatus(PlaylistStatus.LOADING);
			final String fileName=intent.getStringExtra(Audio372902_PlaylistManager.getExtraPrefix()+"FILENAME");
			// Without the extra, a file older than one day counts as stale; createLoadIntent
			// passes 0, which turns the age check off.
			final long maxAgeMillis=intent.getLongExtra(Audio372902_PlaylistManager.getExtraPrefix()+"MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
			final Playlist fresh;
			// A null or empty name ends as ERROR_LOADING; broadcastError keeps an empty name in
			// the broadcast but leaves a null one out.
			if(fileName==null||"".equals(fileName)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName,null);
				return;
			}
			fresh=this.loadPlaylist(fileName,maxAgeMillis);
			// Checked after loadPlaylist, so a cancel during the read wins even over a successful
			// result; a cancelled expander from an earlier EXPAND in this instance also counts.
			if(this.cancelled||(this.playlistFile!=null&&this.playlistFile.isCancelled())||(this.builder!=null&&this.builder.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(fileName,null);
				return;
			}
			if(fresh!=null) {
				if(fresh!=null) {
					final Intent broadcast=new Intent();
					broadcast.setAction(Audio372902_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio372902_PlaylistManager.currentPlaylist=fresh;
					broadcast.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"FILENAME",fileName);
					broadcast.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"PLAYLIST_ID",fresh.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			// Reached when loadPlaylist returned null without a cancel; STATUS then holds STALE,
			// NOT_FOUND or ERROR_LOADING, or still LOADING when the read failed without throwing.
			final Intent broadcast=new Intent();
			broadcast.setAction(Audio372902_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"STATUS",this.status.name());
			broadcast.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"FILENAME",fileName);
			this.broadcastManager.sendBroadcast(broadcast);
			return;
		}
		if((Audio372902_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			if(Audio372902_PlaylistManager.currentPlaylist==null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null,null);
				return;
			}
			// Taken before building, so the error broadcasts below carry the id of the playlist
			// handed to the expander.
			final String unexpandedPlaylistId=Audio372902_PlaylistManager.currentPlaylist.id;
			// Resource id 0 is not valid, so all four array ids must be passed or getStringArray
			// below throws.
			final int filesResId=intent.getIntExtra(Audio372902_PlaylistManager.getExtraPrefix()+"FILES_RES_ID",0);
			final int titlesResId=intent.getIntExtra(Audio372902_PlaylistManager.getExtraPrefix()+"TITLES_RES_ID",0);
			final int descriptionsResId=intent.getIntExtra(Audio372902_PlaylistManager.getExtraPrefix()+"DESCRIPTIONS_RES_ID",0);
			final int trackTypesResId=intent.getIntExtra(Audio372902_PlaylistManager.getExtraPrefix()+"TRACK_TYPES_RES_ID",0);
			final String fileName=intent.getStringExtra(Audio372902_PlaylistManager.getExtraPrefix()+"FILENAME");
			// An empty name turns saving off; with no name at all the extra decides, and
			// savePlaylist then rejects the null name with ERROR_SAVING.
			final boolean saveAfterExpanding="".equals(fileName)?false:intent.getBooleanExtra(Audio372902_PlaylistManager.getExtraPrefix()+"SAVE_AFTER_EXPANDING",false);
			final Playlist expanded;
			if(this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null,Audio372902_PlaylistManager.currentPlaylist.id);
				expanded=null;
				return;
			}
			else if(Audio372902_PlaylistManager.currentPlaylist!=null) {
				final Resources resources=this.getResources();
				if(resources!=null) {
					this.builder=new Playlist.PlaylistExpander(Audio372902_PlaylistManager.currentPlaylist.id,Audio372902_PlaylistManager.currentPlaylist.name);
					if(this.builder!=null) {
						final String[] files=resources.getStringArray(filesResId);
						final String[] titles=resources.getStringArray(titlesResId);
						final String[] descriptions=resources.getStringArray(descriptionsResId);
						final String[] trackTypes=resources.getStringArray(trackTypesResId);
						final Playlist.PlaylistExpander builder=this.builder;
						builder.source=Audio372902_PlaylistManager.currentPlaylist.source;
						builder.artwork=Audio372902_PlaylistManager.currentPlaylist.artwork;
						builder.description=Audio372902_PlaylistManager.currentPlaylist.description;
						builder.extras=Audio372902_PlaylistManager.currentPlaylist.extras;
						expanded=builder.expand(files,titles,descriptions,trackTypes).build();
					}
					else{expanded=null;}
				}
				else{expanded=null;}
			}
			else{expanded=null;}
			// A cancel that arrives during expand is reported even if build still returned a
			// playlist.
			if(this.builder!=null&&this.builder.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null,unexpandedPlaylistId);
				return;
			}
			// On success AudioService is told before currentPlaylist is replaced; an optional save
			// then moves the status on to SAVED or ERROR_SAVING.
			if(expanded!=null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if(expanded!=null) {
					final Intent broadcast=new Intent();
					broadcast.setAction(Audio372902_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio372902_PlaylistManager.currentPlaylist=expanded;
					broadcast.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"PLAYLIST_ID",expanded.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				if(saveAfterExpanding){this.savePlaylist(expanded,fileName);}
				return;
			}
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null,unexpandedPlaylistId);
			return;
		}
		if((Audio372902_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(Audio372902_PlaylistManager.currentPlaylist,intent.getStringExtra(Audio372902_PlaylistManager.getExtraPrefix()+"FILENAME"));
		}
	}
	
	/**
	 * now is taken before the read, so read time is not counted in the age. Example: with maxAge
	 * 86,400,000 and a timestamp two days old, age is 172,800,000, more than maxAge, so the status
	 * becomes STALE and null is returned; a future timestamp gives a negative age and is stale
	 * too.
	 */
	private Playlist loadPlaylist(final String fileName,final long maxAge) {
		this.playlistFile=new Playlist.PlaylistFile();
		if(this.playlistFile==null){return null;}
		// FileNotFoundException must be caught before its superclass IOException; this order lets
		// a missing file report NOT_FOUND rather than ERROR_LOADING.
		try {
			final long now=System.currentTimeMillis();
			this.playlistFile.read(this,fileName);
			if(!this.playlistFile.isCancelled()&&!this.playlistFile.hasFailed()) {
				final long age=now-this.playlistFile.timestamp;
				if(maxAge>0&&(age<0||age>maxAge)) {this.setStatus(PlaylistStatus.STALE);return null;}
				final Playlist p=this.playlistFile.toPlaylist(this);this.setStatus(PlaylistStatus.FRESH);AudioService.onPlaylistLoaded(p);return p;
			}
		}
		catch(final FileNotFoundException fn) {this.setStatus(PlaylistStatus.NOT_FOUND);}
		catch(final IOException io) {io.printStackTrace();this.setStatus(PlaylistStatus.ERROR_LOADING);}
		return null;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty name; anything else, or an IOException from save,
	 * ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist,final String fileName) {
		if(playlist!=null&&fileName!=null&&!"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile=new Playlist.PlaylistFile(playlist);
			if(this.playlistFile==null){return;}
			try {
				this.playlistFile.save(this,fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcast=new Intent();
				broadcast.setAction(Audio372902_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"FILENAME",fileName);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch(final IOException io) {io.printStackTrace();}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName,null);
	}
	
	/**
	 * The field is set first and stays set even when preferences are unavailable; commit writes
	 * before returning.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status=newStatus;
		final SharedPreferences prefs=this.getSharedPreferences(Audio372902_PlaylistManager.getPrefsName(),Context.MODE_PRIVATE);
		if(prefs==null){return;}
		final SharedPreferences.Editor editor=prefs.edit();
		if(editor!=null) {editor.putString("STATUS",newStatus.name());editor.commit();}
	}
	
	/**
	 * Returns UNKNOWN until a status is stored; setStatus stores enum names, so valueOf finds the
	 * constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		final SharedPreferences prefs=ctx.getSharedPreferences(Audio372902_PlaylistManager.getPrefsName(),Context.MODE_PRIVATE);
		return prefs!=null&&prefs.contains("STATUS")?Enum.valueOf(PlaylistStatus.class,prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name())):PlaylistStatus.UNKNOWN;
	}
	
	static boolean isExpanding(final ContextWrapper ctx){return Audio372902_PlaylistManager.readStatus(ctx)==PlaylistStatus.EXPANDING;}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {final PlaylistStatus savedStatus=Audio372902_PlaylistManager.readStatus(ctx);return savedStatus==PlaylistStatus.LOADING||savedStatus==PlaylistStatus.EXPANDING;}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {final PlaylistStatus savedStatus=Audio372902_PlaylistManager.readStatus(ctx);return savedStatus==PlaylistStatus.SAVING||savedStatus==PlaylistStatus.EXPANDING;}
	
	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, so a file of any age loads.
	 */
	static Intent createLoadIntent(final Context ctx,final String filename) {
		final Intent loadIntent=new Intent(Audio372902_PlaylistManager.getActionPrefix()+"action.LOAD",null,ctx,Audio372902_PlaylistManager.class);
		loadIntent.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"FILENAME",filename);
		loadIntent.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"MAX_AGE_MILLISECS",0L);
		return loadIntent;
	}
	
	/**
	 * STATUS is always present; FILENAME and PLAYLIST_ID only when non-null.
	 */
	private void broadcastError(final String fileName,final String playlistId) {
		final Intent broadcast=new Intent();
		broadcast.setAction(Audio372902_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"STATUS",this.status.name());
		if(fileName!=null){broadcast.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"FILENAME",fileName);}
		if(playlistId!=null){broadcast.putExtra(Audio372902_PlaylistManager.getExtraPrefix()+"PLAYLIST_ID",playlistId);}
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private static String getPrefsName(){return "com.gardedex.ncsmusic2018.Audio372902.PlaylistManager";}
	
	/**
	 * For example, LOAD becomes com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.action.LOAD;
	 * extras use a separate prefix.
	 */
	public static String getActionPrefix() { return Audio372902_PlaylistManager.getPrefsName()+".";}
	
	private static String getExtraPrefix(){return "com.gardedex.ncsmusic2018.PlaylistManager.extra.";}
	
}
