/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD reads a PlaylistFile and accepts it only if its stored
 * timestamp is within the requested age. EXPAND builds a full playlist from the static current
 * playlist plus four string-array resources, and can save the result afterwards. SAVE writes the
 * current playlist to a file. The static currentPlaylist is the hand-off between these jobs and
 * the rest of the app, and each status change is written to private SharedPreferences so the
 * static getters can query progress from any context. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the in-flight file or expander through volatile
 * fields.
 */
package com.gardedex.ncsmusic2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.gardedex.ncsmusic2018.Playlist.PlaylistExpander;
import com.gardedex.ncsmusic2018.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372906_PlaylistManager extends IntentService {

	/**
	 * The broadcast intents that will be sent by this service.
	 */
	static final String ACTION_PREFIX = "com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.";
	/**
	 * Extras sent with each broadcast: LOADED carries the filename and playlist id, NOT_LOADED the
	 * status and filename, EXPANDED the playlist id, SAVED the filename, and ERROR the status plus
	 * the filename or id when known.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The intents that this service will respond to: actions available on this service.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * EXPAND and SAVE read this static value, so it must hold a playlist, set here or by a
	 * finished LOAD, before those actions are sent.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status last persisted by setStatus, so it reflects progress even when no service
	 * instance is alive. It returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
	        if (prefs.contains(key))
	        	st = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		
		return st;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus st = getStatus(contextWrapper);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus st = getStatus(contextWrapper);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	public Audio372906_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio372906_PlaylistManager");
	}

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio372906_PlaylistManager.ACTION_LOAD, null,
				context, Audio372906_PlaylistManager.class);
		intent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file still loading or saving is marked cancelled unless the status is SAVING, so a
		// save in progress is left to finish.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = PlaylistFile.State.CANCELLED;
		}
		
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because queued intents run one at a time, and
		// a CANCEL would otherwise wait behind the job it is meant to stop.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = PlaylistFile.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and it reaches onHandleIntent later as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Main entry point: the intent describes the action to perform, and all the parameters.
	 * Multiple intents are processed on a single separate thread, though the intents will be
	 * queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME");
				// Used only when the extra is absent. The default is 1000*60*60*24 = 86,400,000
				// ms, one day; createLoadIntent passes 0, which makes loadPlaylist accept a file
				// of any age.
				final long maxAge = intent.getLongExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation is checked before the null test, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else if (playlist == null) {
					// The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the file reports failure or cancellation without
					// throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending, so a receiver calling getCurrentPlaylist sees the
					// newly loaded playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist shell = currentPlaylist;
				Playlist playlist = null;
				String id = null;
				if (shell != null) {
					id = shell.id;
					// Each id defaults to 0, which names no resource, so callers must supply all
					// four extras.
					final int filesResourceId = intent.getIntExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the flag and a non-empty filename.
					final boolean saveAfter = (!"".equals(fileName)) && intent.getBooleanExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shell.id);
						playlist = null;
						return;
					} else if (shell != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that a CANCEL or onDestroy on the main thread
							// can reach it while expand runs.
							this.expander = new PlaylistExpander(shell.id, shell.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.description = shell.description;
								expander.creator = shell.creator;
								expander.category = shell.category;
								expander.imageName = shell.imageName;
								// Title, description and type arrays are passed together with the
								// file list; build turns the finished expander into the full
								// playlist.
								final PlaylistExpander finishedExpander = expander.expand(files, titles, descriptions, trackTypes);
								playlist = finishedExpander.build();
							}
						}
					}

					// A cancelled expander wins over any playlist it produced, so nothing is
					// published or saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast, and currentPlaylist is
						// then swapped from the shell to the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfter) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is dequeued.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the read succeeded and the file is fresh; every other outcome
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before the read, so the age is measured from the start of the load.
				final long timestamp = System.currentTimeMillis();
				playlistFile.read(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = timestamp - playlistFile.timestamp;
					// Example: with maxAge 86,400,000 and a file written 90,000,000 ms ago, the
					// age exceeds the limit and the status becomes STALE. A negative age, a file
					// timestamp in the future, is also stale unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				// Kept in the field so a CANCEL can flag it while the save runs.
				playlistFile = new PlaylistFile(playlist);
				if (playlistFile != null) {
					try {
						playlistFile.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					} catch (final IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates the field read by broadcastError and commits synchronously, so the persisted status
	 * is on disk before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Takes STATUS from the status field, so setStatus must be called first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", fileName);
		if (id != null)
			broadcastIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
