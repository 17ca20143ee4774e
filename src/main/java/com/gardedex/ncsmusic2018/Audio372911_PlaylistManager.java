/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts. Cancel intents are handled at once on the main thread in
 * onStartCommand by flagging the playlistFile and expander fields, while all other actions are
 * queued to onHandleIntent and run one at a time. The playlist being worked on is held in a static
 * field shared between actions, so a LOAD or EXPAND must have set it before an EXPAND or SAVE has
 * anything to use. Every status change goes through setStatus, which also writes it synchronously
 * to shared preferences so the static helpers can report the last status from any context.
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

public class Audio372911_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix during static initialization, while
     * the extras below use their own fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.gardedex.ncsmusic2018.Audio372911.PlaylistManager.";
    }

    /**
     * Reads EXTRA_FILENAME and, optionally, EXTRA_MAX_AGE_MILLISECS, which defaults to one day
     * when absent.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Expands the current playlist from four string-array resources, and saves the result to
     * EXTRA_FILENAME when EXTRA_SAVE_AFTER_EXPANDING is true.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Writes the current playlist to EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Acted on in onStartCommand; in onHandleIntent it does nothing.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = "com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the freshness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.gardedex.ncsmusic2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource ids are read with a default of 0 when the extra is missing.
     */
    public static final String EXTRA_FILES_RES_ID = "com.gardedex.ncsmusic2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.gardedex.ncsmusic2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardedex.ncsmusic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardedex.ncsmusic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.gardedex.ncsmusic2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardedex.ncsmusic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the status name sent with error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.gardedex.ncsmusic2018.PlaylistManager.extra.STATUS";
    /**
     * Carries EXTRA_STATUS, plus the filename or playlist id when the caller knows them.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while the
     * main thread reads or flags them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to shared preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance and carries the playlist from one queued
     * action to the next.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio372911_PlaylistManager() {
        super("Audio372911_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use the local broadcast manager to send messages
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, cancel a file operation that is still running
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                // Cancellation is signalled by setting the file object's state directly.
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        // Cancel an expansion that is still running
        if (expander != null) {
            // Only expansions that are pending or running are cancelled.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Called when the service is being started via startService -- but not bindService
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // Handle quickly any cancellation request (intents are processed sequentially)
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while onHandleIntent is busy with an earlier intent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // And attempt immediate interruption of the current operation
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // The superclass queues every intent, including the cancel intent, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0 here, so loads started through it skip the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and broadcasts ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Status will be "FRESH" if the playlist was ok
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result leaves the status set by loadPlaylist: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING if the read reported failure without
                        // throwing.
                        if (playlist != null)
                        {
                            // The playlist was successfully loaded
                            if (playlist != null) {
                                // Set up the intent to broadcast
                                android.content.Intent messageIntent = new android.content.Intent();
                                messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast so receivers can
                                // fetch it with getCurrentPlaylist.
                                Audio372911_PlaylistManager.setCurrentPlaylist(playlist);
                                messageIntent.putExtra(EXTRA_FILENAME, filename);
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(messageIntent);
                            }
                        }
                        else
                        {
                            // The playlist could not be loaded; the status tells why

                            // Set up the intent to broadcast
                            android.content.Intent messageIntent = new android.content.Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The status name lets receivers tell, for example, a missing file
                            // from a stale one.
                            messageIntent.putExtra(EXTRA_STATUS, status.name());
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                    }
                }
                else {
                    // No filename was specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist the last successful LOAD or EXPAND left in the static
                // field.
                Playlist playlist = Audio372911_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Kept so error broadcasts can name the playlist even when the expansion
                    // produces nothing.
                    String unexpandedPlaylistId = playlist.id;
                    Playlist expanded = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the boolean extra is true and the filename is not
                    // empty; savePlaylist itself rejects a null filename with ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point stops the expansion before it starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // A new expander is stored in the field so onStartCommand and
                                // onDestroy can cancel it while it runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies the current playlist's index, repeat mode, shuffle
                                    // mode and position onto the expander before it expands.
                                    expander.currentIndex = playlist.currentIndex;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.position = playlist.position;
                                    // Retrieve the playlist from the expander when it has finished its work
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).getResult();
                                }
                            }
                        }
                    }
                    // An expander cancellation wins over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else
                    {
                        if (expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the static playlist is replaced and
                            // the broadcast is sent.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                android.content.Intent messageIntent = new android.content.Intent();
                                messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio372911_PlaylistManager.setCurrentPlaylist(expanded);
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(messageIntent);
                            }
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so its SAVED or error broadcast always comes after it.
                            if (save_after_expanding) {
                                savePlaylist(expanded, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    }
                }
                else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses the static playlist, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(Audio372911_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do!  The cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file, checks its age and converts it, setting the matching status; it returns null
     * unless the playlist is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the read's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Check the file's age
                    long fileAge = now - playlistFile.timestamp;
                    boolean badDateTime = (fileAge < 0);
                    // A negative age counts as stale unless the age limit is off (maxAgeMillisecs
                    // of zero or less), in which case any timestamp is accepted.
                    if (maxAgeMillisecs <= 0 || (!badDateTime && fileAge <= maxAgeMillisecs)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load here, before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // Bad date/time or file is too old to be considered fresh
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks its inputs, saves and broadcasts SAVED; a missing playlist or filename, or an
     * IOException, broadcasts ERROR_SAVING instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a cancel arriving during the save flags this file object.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Send a local broadcast
                    android.content.Intent messageIntent = new android.content.Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(messageIntent);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change passes through here; commit rather than apply makes the write finish
     * before the action continues.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        android.content.SharedPreferences sp = this.getSharedPreferences("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            android.content.SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                // Commit the changes synchronously
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences sp = contextWrapper.getSharedPreferences("com.gardedex.ncsmusic2018.Audio372911.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * context without the service running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = getStatus(contextWrapper);
        return lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = getStatus(contextWrapper);
        return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = getStatus(contextWrapper);
        return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context callingContext, String filename) {
        Intent i = new Intent(Audio372911_PlaylistManager.ACTION_LOAD,
                null, callingContext, Audio372911_PlaylistManager.class);
        i.putExtra(Audio372911_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so any readable file loads as FRESH.
        i.putExtra(Audio372911_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Sends the current status field, so callers must call setStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a local broadcast
        android.content.Intent messageIntent = new android.content.Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(messageIntent);
    }
}
