/*
 * Runs a screen that lists one fixed set of audio tracks and controls their playback through a
 * bound player service, while a bound cache service tracks downloads of the same tracks. The
 * playlist is either built straight from resource arrays in onCreate or obtained from a playlist
 * manager service that loads, expands and saves it; PlaylistManagerReceiver handles the manager's
 * local broadcasts. Player state arrives the same way through AudioServiceReceiver, which drives
 * the seek bar, time labels, play and pause buttons and the status title. The playlist, player and
 * cache service references are shared by all these paths; services are bound and receivers
 * registered in onStart and released in onStop. Context menus add per-track actions, including a
 * ringtone flow that carries its request across permission prompts in pendingGroupId and
 * pendingItemId, and a track-info dialog filled by background tasks.
 */
package com.gardedex.ncsmusic2018;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Item taps and context menus from the list adapter reach onItemClick and onCreateItemContextMenu,
 * and the music control buttons reach onClick.
 */
public class Audio372911 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	private static boolean debugEnabled = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable is its
	 * only user here.
	 */
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 marks that no app-name resource has been chosen yet; onCreate then fills it from
	 * AppInfo.getNameResId, and both share paths pass it to AppInfo.getName when no track text is
	 * available.
	 */
	int defaultNameId = -1;

	/**
	 * Launch-intent extra holding a track index to start once the player is bound; onCreate reads
	 * it into autoPlayIndex, with -1 as the absent value.
	 */
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";

	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; each must
	 * match between the two methods, or the restored value falls back to null, false or 0.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_TRACK_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds. The product is computed in int and then
	 * widened, which works because it stays below the int limit of 2,147,483,647. It is the
	 * maximum playlist age passed to loadPlaylist.
	 */
	private static final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000;

	/**
	 * Name of the file the playlist manager loads from and saves to for this screen; loadPlaylist,
	 * savePlaylist, expandPlaylist and the download-and-play pending load intent all pass it.
	 */
	private static final String PLAYLIST_FILE = "Audio372911_playlist.json";

	/**
	 * The per-screen cache file is made current on the cache service after the general cache file
	 * has been merged, in that order, inside cacheConnection.
	 */
	private static final String CACHE_FILE = "Audio372911_cache.dat";
	private static final String GENERAL_CACHE_FILE = "audio_cache.dat";

	/**
	 * Replaced each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The group id selects the action and the menu item id carries the track index. The ringtone,
	 * notification and alarm ids double as permission request codes, so onRequestPermissionsResult
	 * can tell which sound type was asked for.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Download, cache and per-track playback actions, dispatched in onContextItemSelected like the
	 * groups above.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
	private static final int CONTEXT_MENU_TRACK_PLAY = 14;
	private static final int CONTEXT_MENU_TRACK_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_TRACK_PAUSE = 16;
	private static final int CONTEXT_MENU_TRACK_STOP = 17;
	private static final int CONTEXT_MENU_TRACK_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_LOCAL_COPY = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone action when it returns.
	 */
	private static final int REQUEST_SETTINGS = 50;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track index to start once both the player and the playlist are ready, or -1 for none. It is
	 * consumed and reset by onServiceConnected or by refreshPlaylistView, whichever runs first
	 * with the service present.
	 */
	private int autoPlayIndex = -1;

	/**
	 * When true and no autoplay index is pending, the first track is played at those same points;
	 * it is cleared after use.
	 */
	private boolean startFromBeginning;

	private AudioService playerService;

	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding is set before each bindService
	 * call, so onStart does not bind again while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * The playlist shown on screen. onCreate, PlaylistManagerReceiver and onServiceConnected can
	 * set or replace it, and it can be null until one of them does.
	 */
	private Playlist playlist;

	/**
	 * Feature switches checked when the context and options menus are built and again when their
	 * actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Links the activity to the player service. On connect it decides which playlist object both
	 * sides use, then runs any play request queued before the binding finished.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; any other binder makes this cast throw
			// ClassCastException.
			playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			// Refreshed first, so the seek bar and buttons reflect the service before the
			// playlists are reconciled below.
			updatePlaybackControls();

			// Keep the elapsed time blinking while this playlist is paused
			if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.State.Paused) {
				startTitleBlink();
			}

			// Three cases. If the service holds a playlist with the same tracks, the activity
			// adopts the service's object along with its position and state. If the service holds
			// nothing or an empty list, it receives the activity's playlist. If it holds a
			// different non-empty playlist, neither side changes.
			if (playlist != null && playerService != null) {
				Playlist playlistFromService = playerService.getPlaylist();
				if (playlistFromService != null && playlistFromService.size() != 0) {
					boolean needsReset = playlist.hasSameTracks(playlistFromService);
					if (needsReset) {
						playlist = playlistFromService;
						// Cleared the same way as at the other points where this class hands the
						// service a playlist.
						playerService.restoreMode = 0;
						playerService.setAutoResume(false);

						// The adapter keeps its own playlist reference, so it has to be told about
						// the swap too.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistFromService);
						}
					}
				} else {
					playerService.setPlaylist(playlist);
					playerService.restoreMode = 0;
					playerService.setAutoResume(false);
				}

				// A pending autoplay index takes priority over startFromBeginning. Either way both
				// end up cleared, so the request fires once.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);

					autoPlayIndex = -1;
					startFromBeginning = false;
				} else if (startFromBeginning) {
					playTrackAt(0);

					startFromBeginning = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; playerService and serviceBinding are left as
			// they were.
			serviceBound = false;
		}

	};

	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	private CacheStatusListener pendingTask;

	/**
	 * Links the activity to the cache service. On connect it merges the general cache file,
	 * switches the service to this screen's cache file, and starts a CacheSyncTask against that
	 * state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.startMergeAndDelete(GENERAL_CACHE_FILE);
			audioCacheService.setCurrentFile(CACHE_FILE);

			cacheTask = new CacheSyncTask();
			// owner must be set before execute, because doInBackground reads the playlist and both
			// services through it on another thread.
			cacheTask.owner = Audio372911.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}

	};

	/**
	 * True when the service's playlist has the same tracks as this screen's, whether or not it is
	 * the same object; a null service or null playlist gives false.
	 */
	private boolean isPlayingThisPlaylist() {
		return playerService != null && playlist != null && playlist.hasSameTracks(playerService.getPlaylist());
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor to position. Then, only when the adapter returns an item and the
	 * player service is known, it gives the service this playlist and sends a play intent carrying
	 * the index. For position 4 the intent uses the service's own play action and has TRACK_INDEX
	 * 4. With no service yet, only the cursor moves.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.restoreMode = 0;
			playerService.setAutoResume(false);

			Intent originalIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			originalIntent.putExtra("com.gardedex.ncsmusic2018.extra.TRACK_INDEX", position);

			startService(originalIntent);

			// Forces the title view to be looked up again
			titleView = null;

			// updatePlaybackControls treats a null titleView as a reason to reload the status text
			// from the service, so clearing it above makes the next refresh show the newly chosen
			// track. The play intent is also used to bind; onServiceConnected then refreshes the
			// controls, while an already bound service gets the refresh right away.
			if (!serviceBound) {
				serviceBinding = true;

				bindService(originalIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackControls();
			}
		}
	}

	/**
	 * Builds "audio_event": "Audio" lowercased, plus "_event".
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * to PLAYLIST_FILE. The refresh item is disabled here. setRefreshIdle re-enables it when
	 * PlaylistManagerReceiver sees PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio372911_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// This id must match the one used when onCreate builds the playlist from resources, so
		// both paths describe the same playlist.
		expander.id = "Audio372911/playlist_840912_750743_372911";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// Set before startService, so the manager's static current playlist already holds these
		// modes when the request is sent.
		Audio372911_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372911_track_files);
		expandPlaylistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372911_track_titles);
		expandPlaylistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372911_track_descriptions);
		expandPlaylistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372911_track_types);

		expandPlaylistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

		expandPlaylistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandPlaylistIntent);

		setRefreshSpinning();
	}

	/**
	 * Shows this.playlist in the list, creating the adapter on first use and otherwise swapping
	 * its playlist. It then scrolls to the saved row and runs any queued play request if the
	 * service is known. It returns at once when the recycler view is missing.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio372911);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(this.playlist);
			}
		}

		// getPreferences is this activity's own preference file, separate from getPrefs;
		// savePlaybackPosition writes listIndex there.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}

		// If a play request is pending, do it now
		if (this.playlist != null && playerService != null) {
			if (autoPlayIndex >= 0) {
				boolean sameAudio = playlist.hasSameTracks(playerService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && !sameAudio). A
				// service paused on this same playlist is left paused; one paused on another
				// playlist is taken over.
				if (playerService.isStopped() || playerService.isPaused() && !sameAudio) {
					playTrackAt(autoPlayIndex);
				}

				// Cleared even when the track was not started, so a stale request cannot fire on a
				// later refresh.
				autoPlayIndex = -1;
			} else {
				// Nothing is queued, so the method leaves without touching the flags.
				if (!startFromBeginning) {
					return;
				}

				boolean sameAudio = playlist.hasSameTracks(playerService.getPlaylist());
				if (playerService.isStopped() || playerService.isPaused() && !sameAudio) {
					playTrackAt(0);
				}
			}

			startFromBeginning = false;
		}
	}

	/**
	 * The preference file name is fixed and not tied to this class, so every screen that opens the
	 * same name shares the stored repeat and shuffle modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.gardedex.ncsmusic2018.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, to this playlist and to the indicator. It then
	 * persists the mode under REPEAT_MODE, so getRepeatMode returns it after a restart. A
	 * non-empty message is shown as a short toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Remember when the app is restarted
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on this thread; its boolean result is not checked.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showShortToast(message);
		}
	}

	/**
	 * Applies the shuffle mode to this playlist and to whatever playlist the service holds,
	 * reshuffling on SHUFFLE. It then updates the indicator, persists the mode under PLAYLIST_MODE
	 * and toasts a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playingPlaylist = null;
		if (playerService != null) {
			playingPlaylist = playerService.getPlaylist();
		}

		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is reshuffled only when there is no playlist here, or when
				// hasSameOrder says the two differ.
				if (playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true) {
					playingPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Remember when the app is restarted
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showShortToast(message);
		}
	}

	/**
	 * The stored name wins. valueOf never returns null and the stored default is OFF, so the
	 * fallbacks to the playlist, the service and OFF run only when getPrefs returns null. A stored
	 * string that names no RepeatMode makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (playerService != null) {
					repeatMode = playerService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (playerService != null) {
					shuffleMode = playerService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Records three values in the activity's own preferences: the first fully visible row (0 when
	 * none is, as during layout), this playlist's state name, and its current index. Nothing is
	 * saved before layoutManager exists.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Null until onCreateOptionsMenu finds the item, and whenever the refresh item was removed; in
	 * that case setRefreshSpinning defers through refreshSpinPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The share item stays as an always-visible action when sharing is enabled. The refresh item
	 * is kept only when refreshNeeded, which onCreate sets for expandable playlists. A spin
	 * requested before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinPending) {
				setRefreshSpinning();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries matching the persisted modes. Any
	 * shuffle mode other than SEQUENTIAL checks the "on" entry; OFF or an unlisted repeat mode
	 * checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);
		if (menuShuffle != null) {
			SubMenu subMenu = menuShuffle.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();

				int menuId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem menuRepeat = menu.findItem(R.id.repeat_mode);
		if (menuRepeat != null) {
			SubMenu subMenu = menuRepeat.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();

				int menuId = R.id.repeat_mode_off;
				switch (repeat) {
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}

				MenuItem item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A false result hands the item on to the base class's onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the rebuild, so refreshPlaylistView can
				// return to the same row afterwards.
				savePlaybackPosition();
				expandPlaylist();

				getAudioEventName();
				getActivityTitleForAnalytics();

				result = true;

				break;

			case R.id.repeat_mode_all:
				// Repeat entries act only when a playlist exists; otherwise the item goes on to
				// the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle entries set the mode and still return false, so the base class also sees
				// the item.
				result = false;

				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;

				break;

			case R.id.stop:
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				result = true;

				break;

			case R.id.share:
			{
				// Prefers the service's now-playing text unless it equals the no_track string,
				// appending a web link's URL after a space. For a now-playing title "Song" the
				// text is the listening_to string with "Song" inserted. Without a loaded service
				// track it uses the playlist's current item through buildShareText.
				String s = "";
				if (playerService != null && playerService.hasTrack()) {
					String title = playerService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (s.length() > 0) {
							s += " ";
						}
						s += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					s = buildShareText(playlist.getCurrentItem());
				}

				// When nothing was found, the app name from defaultNameId fills the listening_to
				// string instead.
				String text = s.length() == 0
						? getString(R.string.listening_to, AppInfo.getName(this, defaultNameId)) : s;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				result = true;

				break;
			}

			default:
				result = false;

				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds the per-track context menu: each entry's item id is the track index and its group id
	 * is the action, which onContextItemSelected reads back. A missing playlist or an invalid
	 * index leaves the menu empty. The ringtone entry also requires hasCellularPhone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the track index from the item id and the action from the group id. An id of -1 or an
	 * unknown group goes to the base class. Every handled group returns true, even when its action
	 * did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Only cacheable items that are not live streams are downloaded. The play intent
				// is wrapped with a fresh request code from RequestCodes.next() because, with
				// flags 0, an equal intent under the same code would return the earlier
				// PendingIntent with its old extras.
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
					Playlist selectedPlaylist = this.playlist;
					if (selectedPlaylist != null) {
						AudioItem selectedItem = selectedPlaylist.getItem(index);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							String title = selectedItem.title;

							// Played once the track has been downloaded
							Intent playerIntent = new Intent("com.gardedex.ncsmusic2018.audio.action.PLAY", null, this, AudioService.class);
							playerIntent.putExtra("com.gardedex.ncsmusic2018.extra.TRACK_INDEX", index);
							playerIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);

							if (selectedPlaylist != null) {
								playerIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYLIST_ID", selectedPlaylist.id);
							}
							playerIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYLIST_MANAGER_PREFIX", Audio372911_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playerIntent.putExtra("com.gardedex.ncsmusic2018.extra.TITLE", title);
							}

							Intent loadIntent = Audio372911_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
							// The play intent also carries a PendingIntent for a playlist-load
							// intent on PLAYLIST_FILE, again under its own request code.
							playerIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playerIntent, 0);
							if (pendingPlay != null) {
								// A bound cache service takes the download directly. Otherwise the
								// same request goes out as a DOWNLOAD intent, with AUTOPLAY true
								// and the pending play attached.
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.url, false, true, pendingPlay);
								} else {
									Intent downloadIntent = new Intent("com.gardedex.ncsmusic2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.gardedex.ncsmusic2018.extra.FROM_URI", selectedItem.url);
									downloadIntent.putExtra("com.gardedex.ncsmusic2018.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.gardedex.ncsmusic2018.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(downloadIntent);
								}

								getAudioEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_DOWNLOAD: {
					Playlist selectedPlaylist = this.playlist;
					if (selectedPlaylist != null) {
						AudioItem selectedItem = selectedPlaylist.getItem(index);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							// Same split as the download-and-play case, without autoplay.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.url);
							} else {
								Intent cacheIntent = new Intent("com.gardedex.ncsmusic2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.gardedex.ncsmusic2018.extra.FROM_URI", selectedItem.url);
								cacheIntent.putExtra("com.gardedex.ncsmusic2018.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_REMOVE_FROM_CACHE: {
					Playlist selectedPlaylist = this.playlist;
					// Acts only while the cache service is bound; this action has no intent
					// fallback.
					if (selectedPlaylist != null && audioCacheService != null) {
						AudioItem selectedItem = selectedPlaylist.getItem(index);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.url);
						}
					}

					break;
				}

				case CONTEXT_MENU_TRACK_PLAY: {
					playTrackAt(index);

					getAudioEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case CONTEXT_MENU_TRACK_PLAY_NOW: {
					playTrackAt(index);

					getAudioEventName();
					getActivityTitleForAnalytics();

					break;
				}

				// Pause and stop act only when the service plays this playlist and index is its
				// current track, so choosing them on another row does nothing.
				case CONTEXT_MENU_TRACK_PAUSE: {
					if (playerService != null && playlist != null) {
						boolean sameTracks = playlist.hasSameTracks(playerService.getPlaylist());
						if (sameTracks && playlist.isCurrentIndex(index)) {
							playerService.restoreMode = 0;
							playerService.setAutoResume(false);
							startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
						}
					}

					break;
				}

				case CONTEXT_MENU_TRACK_STOP: {
					if (playerService != null && playlist != null) {
						boolean sameTracks = playlist.hasSameTracks(playerService.getPlaylist());
						if (sameTracks && playlist.isCurrentIndex(index)) {
							playerService.restoreMode = 0;
							playerService.setAutoResume(false);
							startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
						}
					}

					break;
				}

				// Requires both the service and the playlist. For the current track of this
				// playlist it seeks to 0 and zeroes the cache progress for its URL. For any other
				// track only the cache progress is zeroed, and only while the cache service is
				// bound. The list is redrawn whenever either branch ran.
				case CONTEXT_MENU_TRACK_RESTART: {
					boolean doReselectAction = false;

					if (playerService != null && playlist != null) {
						boolean sameTracks = playlist.hasSameTracks(playerService.getPlaylist());
						if (sameTracks && playlist.isCurrentIndex(index)) {
							playerService.restoreMode = 0;
							playerService.setAutoResume(false);
							playerService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setCacheProgress(playlist.getUrl(index), 0);
							}

							doReselectAction = true;
						} else if (audioCacheService != null) {
							audioCacheService.setCacheProgress(playlist.getUrl(index), 0);

							doReselectAction = true;
						}
					}

					if (doReselectAction) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				// A bound cache service deletes the file directly; otherwise a DELETE intent for
				// the URL is sent.
				case CONTEXT_MENU_DELETE_LOCAL_COPY: {
					Playlist selectedPlaylist = this.playlist;
					if (selectedPlaylist != null) {
						AudioItem selectedItem = selectedPlaylist.getItem(index);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(selectedItem.url);
							} else {
								Intent deleteIntent = new Intent("com.gardedex.ncsmusic2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.gardedex.ncsmusic2018.extra.FROM_URI", selectedItem.url);
								startService(deleteIntent);
							}
						}
					}

					break;
				}

				// The fetch itself starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which
				// reads pendingItem.
				case CONTEXT_MENU_TRACK_INFO: {
					Playlist selectedPlaylist = this.playlist;
					if (selectedPlaylist != null) {
						AudioItem selectedItem = selectedPlaylist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				case CONTEXT_MENU_SHARE: {
					if (!shareEnabled) {
						break;
					}

					Intent intent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String s = buildShareText(selectedItem);

							String text = s.length() == 0
									? getString(R.string.listening_to, AppInfo.getName(this, defaultNameId)) : s;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}

					break;
				}

				// Write-settings access is checked first; the storage permission is handled
				// afterwards inside setRingtoneWithPermission. Without write-settings access the
				// request goes through the system settings screen and resumes in onActivityResult.
				case CONTEXT_MENU_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(CONTEXT_MENU_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, index);
						}
					}

					break;

				case CONTEXT_MENU_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
						}
					}

					break;

				case CONTEXT_MENU_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(CONTEXT_MENU_SET_ALARM, index);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, index);
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The ringtone request kept across permission prompts: the menu group as the action and the
	 * track index, with -1 in both meaning nothing is pending.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;

	/**
	 * Stores the request, then either runs it or asks for WRITE_EXTERNAL_STORAGE, using groupId as
	 * the request code. With the permission already granted, it maps the group to a
	 * RingtoneManager type, calls setRingtoneFromItem and clears the pending request. An unknown
	 * group does nothing.
	 */
	private void setRingtoneWithPermission(int groupId, int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingGroupId is read when the button is pressed, so the
								// request code is the group stored above unless another request
								// replaced it in the meantime.
								ActivityCompat.requestPermissions(Audio372911.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingGroupId);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
			}
		} else {
			// Permission has already been granted
			switch (groupId) {
				case CONTEXT_MENU_SET_RINGTONE:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_SET_NOTIFICATION:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_SET_ALARM:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingGroupId = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart through its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * Request codes 1 to 3 are the menu group ids used by setRingtoneWithPermission. An empty
	 * grantResults array, as for an interrupted request, does nothing. The pending request is
	 * cleared for every code, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case CONTEXT_MENU_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case CONTEXT_MENU_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroupId = -1;
		pendingItemId = -1;
	}

	/**
	 * Stores the request and offers to open the system write-settings screen for this app; the
	 * result comes back in onActivityResult under REQUEST_SETTINGS. Declining or cancelling clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gardedex.ncsmusic2018"));
						startActivityForResult(intent, REQUEST_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroupId = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Before API 23, writing system settings needed no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Takes the result of a metadata fetch, or PlaylistData.empty() when no query was made. It
	 * clears the in-flight task at once. Then, on the main thread, it removes the progress dialog,
	 * fills the track-info fields and shows the info dialog. Null or empty data yields the item
	 * title alone and no stream section.
	 */
	void showTrackInfo(final AudioItem item, final PlaylistData data) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Compared by reference with the sentinel returned by PlaylistData.empty().
					if (data != null && data != PlaylistData.empty()) {
						String newline = System.getProperty("line.separator");
						// The item title and the song title are joined by two line separators,
						// giving for example "Radio X", a blank line, then "Song Y".
						if (data.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
									newline + newline +
									data.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// One line each: online or offline from streamStatus, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast =
								getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
										newline + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) +
										newline + getString(R.string.metadata_peak_listeners, data.peakListeners) +
										newline + getString(R.string.metadata_max_listeners, data.maxListeners) +
										newline + getString(R.string.metadata_bitrate, data.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A fresh result opens at the top; only a dialog restored from saved state
					// uses a stored scroll position.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewLastBadHtml(item.url);
				}
			});
		}
	}

	// The track-info helpers end a fetch, prepare the fields and refresh the open dialog through these
	void stopTrackInfoLoading() {
		metadataTask = null;
		pendingItem = null;
	}

	void prepareTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/**
	 * Re-runs the fill logic on the already created dialog so changed fields appear; does nothing
	 * before onCreateDialog has built it.
	 */
	void updateTrackInfoLayout() {
		if (trackInfoDialog != null) {
			onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
		}
	}

	private Dialog trackInfoDialog;

	/**
	 * False for a null URL; otherwise true unless the URL equals lastBadHtml. onPrepareDialog uses
	 * it to skip the live-stream query for a URL recorded there.
	 */
	private boolean isNewLastBadHtml(String itemUrl) {
		return itemUrl != null && !itemUrl.equals(lastBadHtml);
	}

	/**
	 * volatile, so a write from any thread is seen by the main thread without locking; it is saved
	 * and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Non-null while a metadata task runs; cancelling the progress dialog or onDestroy cancels it.
	 */
	TrackInfoTask metadataTask;

	/**
	 * The item whose info is being fetched; it is saved with the instance state, so onCreate can
	 * tell a fetch was under way.
	 */
	AudioItem pendingItem;

	/**
	 * Text shown by the track-info dialog; onPrepareDialog hides any section whose text is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while the track-info dialog is meant to be on screen; OK and cancel clear it, and
	 * onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	/**
	 * The track-info dialog keeps its inflated view in trackInfoView and itself in trackInfoDialog
	 * for later refills; the progress dialog's cancel stops a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				trackInfoDialog = dialog;
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Without a running task, cancelling only dismisses the dialog, and
						// pendingItem stays set.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For DIALOG_TRACK_INFO it fills the title, or a no-title string. Each artist, album, year,
	 * stream and description section is shown only when its text is non-empty; otherwise its
	 * heading, rule and text are hidden. For DIALOG_GETTING_TRACK_INFO it starts the kind of fetch
	 * that fits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position once the layout is ready
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// trackInfoScrollY is 0 after a fresh result and the saved offset after
						// recreation.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams are queried only when their URL is not lastBadHtml; otherwise the
				// dialog is shown at once with empty data.
				if (item.type.isLiveStream()) {
					if (isNewLastBadHtml(item.url)) {
						this.pendingItem = item;
						PlaylistTools.PlaylistListener listener = new PlaylistLoadListener(this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener, new TrackInfoErrorRunnable(this));
						metadataTask = task;
						task.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, PlaylistData.empty());
					return;
				}

				this.pendingItem = item;
				TrackInfoListener listener = new TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener, new TrackInfoErrorRunnable(this));
					metadataTask = task;
					try {
						String url = item.url;
						String folder = playlist.folder;
						// For folder "music" and URL "a.mp3" the asset path is "music/a.mp3"; a
						// null or empty folder leaves just "a.mp3". This step assumes
						// this.playlist is set.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				// An item that is neither a live stream nor an asset is read from its URL.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener, new TrackInfoErrorRunnable(this));
				metadataTask = task;
				task.execute(new String[]{item.url});
				return;
			}

			// With nothing pending, the progress dialog is removed by a posted runnable, which
			// runs after the current showDialog call has returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Inflates the music controls and wires the buttons and the list. It then restores saved
	 * fields, reads the autoplay index and sets up the playlist, either through the playlist
	 * manager or straight from resources. Finally it loads the content ad, records the display
	 * rotation and colours the controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio372911_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated layout keeps the id set in its own layout file.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; without it the next line throws.
		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// When no app name was set earlier, the one from AppInfo.getNameResId is used. It
		// later feeds AppInfo.getName for share text.
		if (defaultNameId == -1) {
			defaultNameId = AppInfo.getNameResId(this);
		}

		// Record whether a track-info dialog or fetch is being restored; they choose the playlist
		// max age below.
		boolean gettingTrackInfo = false;
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;

			// A restored pendingItem marks a fetch that was running when the state was saved.
			lastBadHtml = savedInstanceState.getString(LAST_BAD_TRACK_HTML);

			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			// Restored so that onCreateOptionsMenu shows the same refresh state as before.
			refreshSpinPending = savedInstanceState.getBoolean(START_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no autoplay extra.
			autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		startFromBeginning = false;

		// While the manager is already loading or expanding, no new request is sent here;
		// PlaylistManagerReceiver, registered in onStart, handles what comes back.
		if (!Audio372911_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio372911_track_types, R.array.Audio372911_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// Only reuse a recent saved playlist when no track info is being restored
				boolean noTrackInfoToRestore = !showingTrackInfo && !gettingTrackInfo;
				// A saved playlist up to 24 hours old is reused unless track info is being
				// restored. A max age of 0 turns the age check off, so a saved playlist of any age is reused.
				loadPlaylist(noTrackInfoToRestore ? TWENTY_FOUR_HOURS : 0L);
			} else {
				// A non-expandable playlist is built here synchronously from the four resource
				// arrays with the persisted modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio372911/playlist_840912_750743_372911";
				Playlist.PlaylistExpander loaded = expander.loadFromResources(this, R.array.Audio372911_track_files,
						R.array.Audio372911_track_titles, R.array.Audio372911_track_descriptions, R.array.Audio372911_track_types);
				loaded.source = Playlist.Source.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				this.playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are derived from the resources; a restored start already
			// read them from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio372911_track_types, R.array.Audio372911_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio372911_PlaylistManager.isExpanding(this)) {
				setRefreshSpinning();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 asks for the toolbar theme's control colour.
		applyToolbarColors(-1);
	}

	/**
	 * Sets normalColor, from the toolbar theme when color is -1 and from color otherwise, then
	 * derives dimColor from it. Transport buttons, title and times get the normal tint. The
	 * shuffle and repeat indicators start dim, until updateShuffleIndicator and
	 * updateRepeatIndicator tint them normal when active. With -1 and no toolbar theme,
	 * normalColor keeps its previous value and dimColor equals it.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			normalColor = color;
		}

		dimColor = normalColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(normalColor);
		}

		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(normalColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(normalColor);
		}
	}

	private int toolbarSwatchColor;

	/**
	 * A swatch of -1 leaves the controls' background alone; the toolbar colour, which may itself
	 * be -1, is then passed on to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(toolbarColor);
	}

	/**
	 * Starting values, used until applyToolbarColors replaces them.
	 */
	private int normalColor = 0xDFFFFFFF;

	private int dimColor = 0xDFFFFFFF;

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio372911_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private int displayRotation = -1;

	/**
	 * Binds the player with a START intent unless it is already bound or binding, binds the cache
	 * service, and registers three local receivers that onStop unregisters. Each receiver field is
	 * null only while its receiver is unregistered, which is why it serves as the guard.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// PLAYER_TYPE 0 matches the value sent by the play button and the download-and-play
			// action.
			Intent startIntent = new Intent("com.gardedex.ncsmusic2018.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gardedex.ncsmusic2018.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.gardedex.ncsmusic2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gardedex.ncsmusic2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gardedex.ncsmusic2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gardedex.ncsmusic2018.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.gardedex.ncsmusic2018.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackControls();
	}

	/**
	 * Runs when the activity returns from being stopped. For an expandable playlist the manager
	 * status decides: EXPANDED triggers a new expansion, SAVED triggers a reload with the 24-hour
	 * limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resetState();

			PlaylistStatus status = Audio372911_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TWENTY_FOUR_HOURS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	boolean changingConfiguration;

	/**
	 * Saves the list position on every pause. changingConfiguration is reset here;
	 * onRetainCustomNonConfigurationInstance sets it, and the platform calls that after onStop
	 * when the activity is recreated for a configuration change.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();

		changingConfiguration = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * stops the cache sync, unbinds both services and unregisters the receivers registered in
	 * onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio372911_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// serviceBinding is reset together with serviceBound, so the next onStart binds again.
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// Dropped so the next start looks these views up again.
		titleView = null;
		seekBar = null;

		// Re-enables the refresh item and clears any deferred spin.
		setRefreshIdle();
	}

	/**
	 * A running metadata task is cancelled, and the references are cleared before the base
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;

		playerService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		changingConfiguration = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is written only when set, so a missing key restores as null. The scroll offset
	 * is read from the live dialog view and written only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_BAD_TRACK_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS, refreshSpinPending);
		outState.putBoolean(NEED_REFRESH, refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Mirrors the player service's local broadcasts onto the controls, and ignores every one of
	 * them while the service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.gardedex.ncsmusic2018.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.STATE");
				intent.getIntExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.State; valueOf throws for any other
				// string and for null.
				AudioService.State serviceState = AudioService.State.valueOf(state);
				switch (serviceState) {
					// Preparing shows the now-playing text and the pause button, stops the blink,
					// and zeroes the bar and elapsed time.
					case Preparing:
						if (playerService != null) {
							setStatusText(playerService.getNowPlayingText());
						}

						setPlayPauseVisibility(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					// Stopped zeroes the progress, shows the play button and stops the blink.
					case Stopped:
						resetProgress();
						setPlayPauseVisibility(false);
						stopTitleBlink();

						// Leave the status text alone if there isn't a track loaded
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}

						break;

					case Playing:
						updatePlaybackControls();

						setPlayPauseVisibility(true);
						stopTitleBlink();

						break;

					// Paused shows the play button and starts blinking the elapsed time.
					case Paused:
						setPlayPauseVisibility(false);
						startTitleBlink();

						break;

					default:
						break;
				}

				// Every state change redraws the list, so rows are bound again with the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.gardedex.ncsmusic2018.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int resumePosition = intent.getIntExtra("com.gardedex.ncsmusic2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(resumePosition);
					setCurrentTimeText(TimeFormatter.format(resumePosition));
				}
			} else if ("com.gardedex.ncsmusic2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A missing or empty text shows no_track. A real text is blanked when the service
				// is stopped and a status other than no_track is already shown.
				String nowPlayingText = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (playerService != null && playerService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setStatusText(nowPlayingText);
			} else if (!"com.gardedex.ncsmusic2018.broadcast.TRACK_CHANGED".equals(action)
					&& "com.gardedex.ncsmusic2018.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED gets no handling; only ERROR sets the status, and only when a
				// message is present.
				String errorString = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setStatusText(errorString);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread. For each playlist track it reconciles the cache service's
	 * records with the files on disk and with what the player is doing, and returns whether
	 * anything changed. onPostExecute then redraws the list on the main thread. The loops stop
	 * early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio372911 owner;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean notifyNeeded = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Network state is read once for the whole pass.
				boolean wifiAvailable = NetworkUtils.isWifiConnected();
				boolean gprsAvailable = NetworkUtils.isMobileConnected();
				String url;
				if (owner.playerService != null) {
					boolean sameTracks = owner.playlist.hasSameTracks(owner.playerService.getPlaylist());
					AudioItem currentItem;
					if (sameTracks) {
						currentItem = owner.playerService.getCurrentItem();
					} else {
						// When the service plays another playlist, items are compared with this
						// placeholder instead of the service's current item.
						currentItem = AudioItem.empty();
					}
					boolean playing;
					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							url = item.url;
							playing = item.isSameAs(currentItem);

							if (owner.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

								// Look for cached files which were deleted externally
								if (cacheItem.downloaded) {
									// The downloaded flag is kept only when Wi-Fi is connected and
									// the file exists. With Wi-Fi off the condition holds for
									// every downloaded item, so its flag is cleared.
									if (!(wifiAvailable && checkFileExists(url, owner.audioCacheService))) {
										owner.audioCacheService.setCacheFlag(url, false);

										notifyNeeded = true;
									}
								} else {
									// A DOWNLOADED status without the flag is settled here. The
									// flag is set when Wi-Fi is connected and the file exists;
									// otherwise the status drops to NONE.
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										if (wifiAvailable && checkFileExists(url, owner.audioCacheService)) {
											owner.audioCacheService.setCacheFlag(url, true);
										} else {
											owner.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
										}

										notifyNeeded = true;
									}
								}

								// Read from the cacheItem fetched before the changes above.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued downloads start while a mobile connection is available,
								// for cacheable non-live items only.
								if (gprsAvailable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.url);
									}
								} else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
									// Reset one marked as currently playing if it's not actually the current track
									if (!sameTracks || !playing) {
										owner.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.STOPPED);
										notifyNeeded = true;
									}
								}
							}

							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves it as it
							// is.
							if (sameTracks && playing) {
								if (owner.playerService.isPlaying()) {
									if (owner.playerService.isStreaming()) {
										owner.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										owner.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.PLAYING);
									}

									notifyNeeded = true;
								} else if (owner.playerService.isPaused()) {
									owner.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.PAUSED);

									notifyNeeded = true;
								}
							}
						}
					}

				} else {
					// Look for cached files which were deleted externally
					int count = owner.playlist.size();
					// Without a player service only the file check runs, and no playing statuses
					// change.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							url = item.url;
							if (owner.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

								if (cacheItem.downloaded) {
									if (!(wifiAvailable && checkFileExists(url, owner.audioCacheService))) {
										owner.audioCacheService.setCacheFlag(url, false);
										notifyNeeded = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										if (wifiAvailable && checkFileExists(url, owner.audioCacheService)) {
											owner.audioCacheService.setCacheFlag(url, true);
										} else {
											owner.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
										}

										notifyNeeded = true;
									}
								}
							}
						}
					}
				}

			}
			// Boxed, so onPostExecute can cast the Object result back to Boolean.
			return new Boolean(notifyNeeded);
		}

		/**
		 * A null service, a null URL or an empty URL counts as missing.
		 */
		private boolean checkFileExists(String uriString, AudioCacheService audioCacheService) {
			boolean fileExists = false;
			if (audioCacheService != null) {
				if (uriString != null && uriString.length() > 0) {
					fileExists = new File(audioCacheService.getCachePath(uriString)).exists();
				}
			}

			return fileExists;
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean notifyNeeded = (Boolean) object;
			// A cancelled task, a pass with no changes or a missing list skips the redraw.
			if (!isCancelled() && notifyNeeded && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.gardedex.ncsmusic2018.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * A loaded or expanded playlist replaces this screen's playlist. A failed load falls back to
	 * expansion, and an expansion error re-enables refresh.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, against the old playlist. It is
				// false with no service, true when the service holds no playlist or one with the
				// same tracks, and false otherwise.
				boolean isNowPlayingPlaylist = !(playerService == null || playerService.getPlaylist() != null
						&& !playerService.getPlaylist().hasSameTracks(Audio372911.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's static current playlist is adopted, with the persisted modes
				// applied over whatever it held.
				Playlist playlist = Audio372911_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio372911.this.playlist = playlist;
					Audio372911.this.playlist.repeatMode = repeatMode;
					Audio372911.this.playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist reads this.playlist, so the field must be set first. The
					// view refresh that follows may start a queued play on the service.
					syncServicePlaylist(Audio372911.this.playlist);
					Audio372911.this.refreshPlaylistView();

					updateModeIndicators();

					// A freshly loaded playlist is written back through the manager.
					Audio372911.this.savePlaylist();

					if (isNowPlayingPlaylist) {
						playerService.setPlaylist(Audio372911.this.playlist);
						playerService.restoreMode = 0;
					}

					Audio372911.this.updatePlaybackControls();

					// A service paused on this playlist keeps the elapsed time blinking, as in
					// onServiceConnected.
					if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.State.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Could not load the saved playlist, so build it again
				expandPlaylist();
			} else if ("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isNowPlayingPlaylist = !(playerService == null || playerService.getPlaylist() != null
						&& !playerService.getPlaylist().hasSameTracks(Audio372911.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio372911_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio372911.this.playlist = playlist;
					Audio372911.this.playlist.repeatMode = repeatMode;
					Audio372911.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio372911.this.playlist);
					Audio372911.this.refreshPlaylistView();

					updateModeIndicators();

					if (isNowPlayingPlaylist) {
						playerService.setPlaylist(Audio372911.this.playlist);
						playerService.restoreMode = 0;
					}
				}

				// Refresh is re-enabled even when no playlist came back.
				Audio372911.this.setRefreshIdle();
			} else if (!"com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED needs no action. For ERROR, a status that names no PlaylistStatus
				// makes valueOf throw; of the listed statuses, only ERROR_EXPANDING changes
				// anything.
				String statusName = intent.getStringExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							setRefreshIdle();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Hands the new playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist playlist) {
		// isSame compares the service's playlist with this.playlist, which the callers here have
		// already set to the new playlist. When they differ and the tracks differ too, the method
		// returns without handing anything over. Otherwise the service's current item is located
		// in the new playlist: first at the service's own index if that still holds the item, then
		// by item, then by URL. A track at index 3 found at 5 becomes current at 5.
		if (playerService != null && playlist != null) {
			Playlist playlistFromService = playerService.getPlaylist();
			if (playlistFromService != null) {
				Playlist.prepareSync();

				if (!playlistFromService.isSame(this.playlist)) {
					if (!playlistFromService.hasSameTracks(playlist)) {
						return;
					}

					int playlistIndex = playlistFromService.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areEqual(playlistFromService.getItem(playlistIndex), playerService.getCurrentItem())) {
						AudioItem item = playerService.getCurrentItem();
						if (item != null) {
							playlistIndex = playlist.indexOf(item);
							if (playlistIndex == -1) {
								playlistIndex = playlist.indexOfUrl(item.url);
							}
						} else {
							playlistIndex = -1;
						}
					}

					if (playlist.isValidIndex(playlistIndex)) {
						playlist.setCurrentIndex(playlistIndex);
					}
				}

				// The new playlist takes on the service's playback state.
				playlist.state = playerService.getState();
			}

			playerService.setPlaylist(playlist);
			playerService.restoreMode = 0;
		}
	}

	/**
	 * Both indicators follow the persisted modes rather than the playlist objects.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * After the settings screen, a granted write permission resumes the stored request and a
	 * refusal clears it. Other request codes reach only the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingGroupId != -1 && pendingItemId != -1) {
					setRingtoneWithPermission(pendingGroupId, pendingItemId);
				}
			} else {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream, toasting the first failure. A ringtone also needs a phone;
	 * notification and alarm sounds do not. The item, the playlist folder and the type then go to
	 * SetRingtoneService.
	 */
	private void setRingtoneFromItem(int selectedIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(selectedIndex)) {
					item = playlist.getItem(selectedIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Can't set the ringtone to a live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.gardedex.ncsmusic2018.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.gardedex.ncsmusic2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts the three RingtoneManager types this class passes; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		String label;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);

		}

		return label;
	}

	/**
	 * Builds the listening_to text for an item, or "" when it has neither title nor URL. Details
	 * follow the title in parentheses, in artist, album, year order. For example, title "Song"
	 * with artist "Band" and album "Live" gives "Song (Band, Live)", and album and year alone give
	 * "Song (Live, <year>)". A web link appends its URL after a space; an untitled item uses its
	 * URL alone.
	 */
	private String buildShareText(AudioItem item) {
		String s = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}

					title = details + ")";
				}

				// Put the URL at the end
				if (item.isWebLink()) {
					s = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					s = title;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					s = item.url;
				}
			}
		}

		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Play sends the current index, or 0 without a playlist. Previous and next command the service
	 * only while it plays this playlist; otherwise they just move this playlist's cursor and
	 * redraw. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.restoreMode = 0;

					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					intent.putExtra("com.gardedex.ncsmusic2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.ChangeReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * refreshSpinPending holds a spin requested before the menu existed; refreshNeeded decides
	 * whether the refresh item is kept. Both are saved with the instance state.
	 */
	private boolean refreshSpinPending;
	private boolean refreshNeeded;

	/**
	 * Disables the refresh item, or, when the item is not available yet, records that
	 * onCreateOptionsMenu should do so.
	 */
	private void setRefreshSpinning() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setEnabled(false);
			refreshSpinPending = false;
		} else {
			refreshSpinPending = true;
		}
	}

	/**
	 * Clears any deferred spin as well, so a later menu creation does not disable the item.
	 */
	private void setRefreshIdle() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setEnabled(true);
		}
		refreshSpinPending = false;
	}

	/**
	 * Looks up the seek bar again on each call and does nothing without one. While the service
	 * plays this playlist and has a track, it copies the duration, position, total time and status
	 * text, starts progressUpdater if playing, and installs a seek listener. Otherwise every
	 * control is reset to its no-track state.
	 */
	private void updatePlaybackControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.hasTrack()) {
					seekBar.setMax(playerService.getDuration());

					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(playerService.getNowPlayingText());
					}

					int position = playerService.getPosition();
					// -1 means the position is unknown, and it is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = playerService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (playerService.isPlaying()) {
						// progressUpdater re-posts itself every 1000 ms for as long as the service
						// reports playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seek, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only on this playlist; the setProgress calls
						// made in code also arrive here, with fromUser false, and are ignored.
						if (fromUser && playerService != null) {
							if (isPlayingThisPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seek) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seek) {
					}

				});

				setPlayPauseVisibility(playerService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setStatusText(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Zeroes the seek bar and elapsed time without touching the total time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * PlaylistManagerReceiver handles the loaded and not-loaded results.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent = new Intent("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.action.LOAD", null, this, Audio372911_PlaylistManager.class);
		playlistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * this.playlist is published as the manager's current playlist before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.action.SAVE", null, this, Audio372911_PlaylistManager.class);
		playlistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio372911_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(playlistIntent);
	}

	/**
	 * Whether the playlist manager can expand the resource track list. It decides between the
	 * manager and direct resource loading in onCreate, and whether onRestart and onStop talk to
	 * the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * The pause button shows only when visible is true and the service plays this playlist; in
	 * every other case the play button shows, so at most one of the two is visible.
	 */
	private void setPlayPauseVisibility(boolean visible) {
		boolean playing = false;
		boolean playerRunning = (visible && isPlayingThisPlaylist());
		if (playerRunning) {
			playing = true;
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current icon at the normal tint; off, or any other value, resets the
	 * icon and dims it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS uses the plain icon at the normal tint,
	 * and OFF dims the plain icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * One toast is reused, so rapid mode changes replace its text instead of stacking messages.
	 */
	private Toast toast = null;

	/**
	 * Updates the position once a second and stops rescheduling when the service no longer reports
	 * playing. A -1 position goes to setProgress, which clamps it to the bar's minimum, and the
	 * time shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void showShortToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private TextView titleView;
	private String statusText;

	private TextView totalTimeView;
	private TextView currentTimeView;

	/**
	 * Overwritten from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Blinks the elapsed time while playback is paused
	private Blinker titleBlinker = new Blinker(new Runnable() {
		// Each tick flips the elapsed-time view between visible and invisible; ticks do nothing
		// until setCurrentTimeText has found that view.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private boolean titleBlinkOn = false;

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * The view is made visible again, so stopping between ticks does not leave it hidden; without
	 * the view the blinker is not stopped.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Views are looked up on first use and reused afterwards.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The text is stored even when the view is missing, because the Stopped and now-playing
	 * handlers and updatePlaybackControls compare against statusText.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

}
