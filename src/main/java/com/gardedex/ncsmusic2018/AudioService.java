package com.gardedex.ncsmusic2018;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays a playlist's tracks on the platform MediaPlayer, bundled tracks from the assets, remote
 * tracks from the screen's download cache when it holds a copy, and other remote tracks and live streams by
 * their address. Screens bind it to read its state and start it with the actions
 * below; it tells them what happens by local broadcasts.
 */
public class AudioService extends Service {

    public enum State {Preparing, Stopped, Playing, Paused}

    private static final String ACTION = "com.gardedex.ncsmusic2018.audio.action.";
    static final String ACTION_PLAY = ACTION + "PLAY";
    static final String ACTION_PAUSE = ACTION + "PAUSE";
    static final String ACTION_STOP = ACTION + "STOP";
    static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
    static final String ACTION_NEXT = ACTION + "NEXT";

    private static final String EXTRA = "com.gardedex.ncsmusic2018.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA + "TITLE";
    static final String EXTRA_STATE = EXTRA + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    private static final String BROADCAST = "com.gardedex.ncsmusic2018.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    /** The running service, for the playlist managers' hooks. */
    private static AudioService instance;

    /**
     * Where the next track the service prepares starts, in ms (0 = at its start); used once. Screens clear it
     * whenever they hand the service a request, so an earlier session is not restored over it.
     */
    int restoreMode;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    /** A PLAY that waits for its playlist to be loaded: the list's id and the track, while autoResume holds. */
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingIndex;

    /** Called by a playlist manager, on its worker thread, with the playlist it has read from its file. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread, so the service's fields are only touched there, as in its own
        // callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the list the waiting PLAY asked for starts it. A list loaded for another
                // request, or after setAutoResume(false), is ignored.
                if (service != null && playlist != null && service.autoResume
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared first, so a second load of the same list does not restart the track.
                    service.autoResume = false;
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist it has just expanded.
     * The service keeps playing its own copy until the screen hands it the expanded list.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Lets the static onPlaylistLoaded reach the running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer service may already have set instance; it is cleared only while it is still this
        // one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the earlier player type when the intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // -1 when no index is given; play() then starts at the first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The list is loaded first only when the PLAY names a list with a loader and that list
            // is not the one held. Otherwise the held list plays at once.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist manager reads the list and hands it over through onPlaylistLoaded
                autoResume = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // Shows the track's title while the list loads.
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The loader cannot run, so the waiting PLAY is dropped and an error is
                    // broadcast.
                    autoResume = false;
                    fail();
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pauses only from Playing; a track still Preparing is left to start.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A manual next wraps round at the end of the list, so it fails only on an empty list.
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        // The system does not restart the service after killing it; playback resumes only on a new
        // PLAY from a screen.
        return START_NOT_STICKY;
    }

    /** Plays the playlist's track at index (the first one when index is not in the list), or resumes it. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The track asked for is already loaded: a paused one resumes, and a playing or preparing
        // one goes on rather than restarting.
        if (state != State.Stopped && currentItem != null && currentItem.isSameAs(playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // A chosen track starts a new order, so that every track still plays once
            playlist.shuffle();
        }
        startTrack();
    }

    /** Prepares the playlist's current track; it starts once prepared. */
    private void startTrack() {
        // The previous player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        // No current track (index -1) ends playback and the service.
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // restoreMode is a position in ms: 90000 resumes at 1:30. It is cleared so the
                // next track starts at 0.
                if (restoreMode > 0) {
                    mp.seekTo(restoreMode);
                    restoreMode = 0;
                }
                mp.start();
                setState(State.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Repeat and shuffle decide what follows; at the end of the list the player stops
                if (playlist != null && playlist.next(Playlist.ChangeReason.TRACK_ENDED)) {
                    startTrack();
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        // An untitled track shows its url.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        // TRACK_CHANGED goes out before the Preparing state, so receivers see the new track first.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                // Bundled tracks are read at folder/url in the assets: folder "pop" and url
                // "a.mp3" give "pop/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                // The offset and length locate the track inside the app's package. The player
                // needs the descriptor only during setDataSource, so it can be closed right after.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // A copy in the screen's download cache is played instead of the network
                AudioCacheMap cache = AudioCacheService.getCache(playlist.folder + "_cache.dat");
                // Only web links without a cached copy stream. Other non-asset items play by their
                // url as a local source.
                streaming = item.isWebLink() && (cache == null || !cache.isCached(item.url));
                player.setDataSource(streaming || !item.isWebLink() ? item.url : cache.getPath(item.url));
            }
            // Returns at once; the track starts in onPrepared, or fail() runs from onError.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** Stops on a source that cannot be played, and says so. */
    private void fail() {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        // nowPlayingText is set before preparing, so the message names the failing track.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, nowPlayingText));
        broadcast(intent);
    }

    /**
     * Releases the player, broadcasts Stopped only on a change, and ends the started service.
     */
    private void stop() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even without a player, so getPosition and getDuration never touch a
        // released player.
        prepared = false;
    }

    /**
     * The state is copied into the playlist so its rows can show the play or pause sign.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, or these broadcasts do not match
        // them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play from; the track being played goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Cancels (false) a PLAY that waits for its playlist to be loaded. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** The track being played, or last played. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the track, in ms; -1 when unknown. */
    public int getPosition() {
        // -1 also while a track is still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length, in ms; -1 when unknown (also for a live stream). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before the track is prepared, the seek is dropped and nothing is broadcast.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** The track comes over the network. */
    public boolean isStreaming() {
        // False until the track is prepared, even for a remote one.
        return prepared && streaming;
    }

    /**
     * The mode is stored in the playlist, so it goes with the list. It is ignored while there is
     * none.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Falls back to OFF when no playlist is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
