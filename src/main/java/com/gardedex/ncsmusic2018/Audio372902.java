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
import android.text.format.DateUtils;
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

public class Audio372902 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Local codes for the three sound slots. checkPermissionAndSetRingtone also uses them as
     * permission request codes, so onRequestPermissionsResult can tell which slot a grant belongs
     * to. They become RingtoneManager types only at the point where setRingtoneFromTrack is
     * called.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen named material can be reached.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * Body colour from the toolbar swatch, applied to the music controls bar by
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and
     * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether
     * the shown title may be replaced.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started anew each time the cache service connects and cancelled in onStop, so only the task
     * for the current binding reports back.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. setStreamTrackInfo or the track info listeners fill them,
     * onSaveInstanceState writes them out, and onCreate reads them back so dialog 2 can be rebuilt
     * with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while a lookup is pending, and its presence
     * in the saved state tells onCreate that a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * shouldFetchMetadata refuses a stream lookup for exactly this url. The value survives
     * recreation through the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the tracks come through Audio372902_PlaylistManager rather than straight from
     * resource arrays. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both a playlist and the service are present;
     * onServiceConnected and refreshAdapter consume it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu, or null before the menu exists or when the refresh
     * item was removed. startRefreshAnimation falls back to startProgressWhenReady while it is
     * null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that started before the menu was built, so onCreateOptionsMenu can
     * disable the refresh item once it exists. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 shows track info. onPrepareDialog fills the dialog only when it is set,
     * and both ways of closing the dialog clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusListener playlistAdapter;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, used when a share has no track text to offer.
     */
    int defaultNameId = -1;
    /**
     * A ringtone request held across the settings and permission round trips. -1 in both fields
     * means nothing is pending, and every path that completes or abandons a request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so repeated mode toggles replace the text instead of
     * queueing messages.
     */
    private Toast toast = null;
    /**
     * Colours for active controls and for inactive shuffle and repeat indicators. Both start at
     * the same value until applyToolbarColors derives them from the toolbar theme or swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is set only once the connection callback runs; serviceBinding covers the gap
     * between bindService and that callback, so onStart does not issue a second bind. onStop
     * clears both together.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking time display; each blinker tick shows the view if this is true, hides
     * it otherwise, then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted through it run on the main
     * looper; showStreamMetadata and onPrepareDialog use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate from the default display, -1 if no display was
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshAdapter first finds both a playlist and the service acts on it
     * and resets it to -1, so it is used at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the activity's
     * playlist with the one the service holds, and carries out any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object; the null checks that follow
            // cover the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the seek bar and buttons reflect the
            // service at once.
            refreshPlaybackUi();
            // A session paused on this same playlist starts the blinking time display right away
            // instead of waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlinking();
            }
            // If the service already holds a non-empty list with the same tracks, the activity
            // adopts the service's object, with its current index and order, and points the
            // adapter at it. If the service holds nothing or an empty list, it is given the
            // activity's list. A service list with different tracks is left as it is.
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.hasSameTracks(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        // The restore mode and auto-resume of the service are cleared whenever the
                        // activity hands over or adopts a playlist, as the other playback paths
                        // here also do.
                        audioService.restoreMode = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.restoreMode = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit autoPlayTrack takes precedence over pendingAutoPlay. Both are
                // consumed here, so a later refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat icons show the stored
            // preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it prepares the cache files and starts
     * CacheSyncTask to match item cache states against the files on disk and the player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // The merge step on the shared audio_cache.dat runs first, then this screen's own
            // cache file is selected, both before CacheSyncTask starts reading cache entries.
            audioCacheService.startMergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio372902_cache.dat");

            // A new task for each connection; onStop cancels it, and the task is handed the
            // activity before execute because doInBackground reads the playlist and services
            // through that field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio372902.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The adapter reference is dropped together with the cache binding.
            playlistAdapter = null;
        }
    };

    // toggles the current time text on and off while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reschedules itself only while
     * isPlaying is true, so a pause ends the loop and refreshPlaybackUi starts it again when
     * playback resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means no position is known: the bar is still given -1 and the label is
                    // set to 0:00 rather than formatted.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372902_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then chooses how the playlist arrives:
     * built at once from resource arrays, requested from the PlaylistManager, or awaited from a
     * load or expansion already running. Binding happens in onStart, so audioService is still null
     * here and any auto play takes place later in onServiceConnected or refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372902_activity_title);

        // Swaps the stub for the music_controls layout. setInflatedId(NO_ID) lets the inflated
        // root keep its own id instead of taking the stub's id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayButtonVisibility toggles
        // them often; the other buttons only need the click listener.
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

        recyclerView = findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a full relayout
        // when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultNameId starts at -1, which means the app name has not been looked up yet.
        if (defaultNameId == -1) {
            defaultNameId = AppInfo.getNameResId(this);
        }

        // True when track info was showing or being fetched before recreation; the playlist load
        // below then takes a saved playlist of any age.
        boolean alreadyGotInfo;
        if (savedInstanceState != null) {
            alreadyGotInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = alreadyGotInfo;
            // These keys must match those written in onSaveInstanceState exactly, including
            // LastBad7Html and GettingTrackInfo.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                alreadyGotInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once; trackTitleView is still null here, so
            // setTrackTitle looks the view up.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh state is restored so a refresh that was running before recreation still
            // disables the menu item once the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            alreadyGotInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play of the first track is not requested from onCreate; only an explicit
        // AutoPlayTrack index starts playback.
        pendingAutoPlay = false;

        // A fresh playlist request is made only when the manager is neither loading nor expanding;
        // otherwise the broadcast from the earlier request delivers the playlist to
        // PlaylistManagerReceiver.
        if (!Audio372902_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays; an expandable list is not built here at
            // all.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio372902_track_types,
                            R.array.Audio372902_track_files);

            if (playlistExpandable) {
                // 86400000 ms is 24 hours; a maximum age of 0 turns the age check off, so a saved
                // playlist of any age is taken.
                needRefreshAction = true;
                // playlist may be up to one day old unless track info is being shown
                loadPlaylistWithMaxAge(!showingTrackInfo && !alreadyGotInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id as the one expandPlaylist gives its playlist.
                expander.id = "Audio372902/playlist_840912_750743_372902";
                expander = expander.loadFromResources(
                        this,
                        R.array.Audio372902_track_files,
                        R.array.Audio372902_track_titles,
                        R.array.Audio372902_track_descriptions,
                        R.array.Audio372902_track_types);

                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved PlaylistIsExpandable and NeedRefreshAction values already
            // hold, so they are computed only on a first start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio372902_track_types,
                                R.array.Audio372902_track_files);
                needRefreshAction = playlistExpandable;
            }
            // already expanding playlist from earlier, so don't resend
            if (Audio372902_PlaylistManager.isExpanding(this)) {
                // The menu usually does not exist yet at this point, so this mostly sets
                // startProgressWhenReady for onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Recorded for later comparison; stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the toolbar theme colours, since no swatch is known yet.
        applyToolbarColors(-1);
    }

    /**
     * swatchTextColor of -1 selects the control colour of the toolbar theme; any other value
     * becomes the primary colour directly. The secondary colour is the theme's dimmed variant of
     * the primary, or the primary itself when the theme attribute resolves to 0. Play, pause,
     * prev, next and the text views take the primary colour, while shuffle and repeat take the
     * secondary colour, which updateShuffleIcon and updateRepeatIcon also use for their inactive
     * state.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve; primaryColor then keeps its
            // previous value.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = swatchTextColor;
        }

        // Default before the theme lookup below may dim it.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getDimColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView buttonPlay = findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonPause = findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView indicatorPrev = findViewById(R.id.prev);
        if (indicatorPrev != null) {
            indicatorPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorNext = findViewById(R.id.next);
        if (indicatorNext != null) {
            indicatorNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int textColor) {
        if (bodyColor != -1) {
            controlsBackgroundColor = bodyColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private static String getAudioEventName() {
        // Returns audio_event on every call.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a second
     * onStart without an onStop does not repeat the work. refreshPlaybackUi runs last so the
     * controls match whatever audioService currently refers to, possibly nothing, until the
     * connection callback refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while bound or while a bind is already in flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.gardedex.ncsmusic2018.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
            // this process reach the receiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.gardedex.ncsmusic2018.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.gardedex.ncsmusic2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.gardedex.ncsmusic2018.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.gardedex.ncsmusic2018.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.gardedex.ncsmusic2018.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Receives the result broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.gardedex.ncsmusic2018.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Receives the load, save, expand and error replies of Audio372902_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Brings the controls in line before any connection callback arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetState();
            PlaylistStatus playlistStatus = Audio372902_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Persists the scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio372902_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // Cleared so that setTrackTitle looks the view up again; a null trackTitleView also makes
        // refreshPlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a refresh in flight does not disable the menu
        // after a restart.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is handed over for a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts a playlist carrying only id, source, modes and class name into the manager's static
     * slot, then asks the manager to fill it from the four resource arrays and save it to
     * Audio372902_playlist.json. The refresh item stays disabled until PlaylistManagerReceiver
     * sees PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status, or until onStop.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio372902_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio372902/playlist_840912_750743_372902";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The playlist reaches the manager through this static slot rather than the intent; the
        // receiver later reads the result back from the same slot with getCurrentPlaylist.
        Audio372902_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio372902_track_files);
        managerIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio372902_track_titles);
        managerIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio372902_track_descriptions);
        managerIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio372902_track_types);
        managerIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME",
                "Audio372902_playlist.json");
        // Asks the manager to save the expanded list as well, so a later load can use the file.
        managerIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll row, then carries out a pending auto play if the service is present. Auto play starts
     * only when the service is stopped, or paused on a different track list, so a session that is
     * playing, or paused on this list, continues. Example: opened with AutoPlayTrack 3 while the
     * service is paused on these same tracks, the index is dropped without playing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio372902));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by savePlaybackState; 0 when nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isNowPlayingPlaylist = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isNowPlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more is done and the auto play state stays
                // untouched.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isNowPlayingPlaylist = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isNowPlayingPlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current in the activity's playlist, then, if the adapter has an item there
     * and the service is known, hands the playlist to the service and sends a play intent for that
     * index. When the binding was lost, the same intent is used to bind again and the UI refresh
     * waits for onServiceConnected. If the adapter has no item at the index, only the playlist's
     * current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.restoreMode = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.gardedex.ncsmusic2018.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forces refreshPlaybackUi to take the new title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private getPreferences file that holds scroll row and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.gardedex.ncsmusic2018.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the icon and persists
     * the mode name, which getRepeatMode reads back with RepeatMode.valueOf. A null or empty
     * message shows no toast; the options menu calls it that way, the repeat button with a
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the activity's playlist when turning shuffle on, then makes the service playlist
     * follow. The service list is shuffled on its own only when the activity has no list or
     * hasSameOrder reports a different order, so a list shared by both fields is not shuffled
     * twice. Switching to SEQUENTIAL only sets the mode on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the persisted mode, OFF when none is stored. The playlist and service fallbacks apply
     * only when the preferences object itself is null. A stored string that names no RepeatMode
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as the stored default, read from the
     * PLAYLIST_MODE key that setShuffleMode writes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and current index when a playlist exists, in the activity-private preferences.
     * refreshAdapter reads back listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Removes the share and refresh items when their features are off. When refresh stays, the
     * item is kept in refreshMenuItem so a refresh that began before the menu existed, recorded in
     * startProgressWhenReady, can disable it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleMenu = modeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(modeId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. The shuffle entries return the superclass result after
     * changing the mode, and the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved before the list is expanded again, so refreshAdapter can
                // return to it after PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }

            // Prefers what the service is playing: its now playing text unless it equals the
            // no_track string, followed by the item url for web links. Without a service track,
            // the activity's current item is described by buildNowPlayingText; if both give
            // nothing, the app name is shared instead.
            case R.id.share: {
                String shareExtraText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareExtraText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareExtraText.length() > 0) {
                            shareExtraText = shareExtraText + " ";
                        }
                        shareExtraText = shareExtraText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareExtraText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareExtraText.length() == 0) {
                    shareExtraText = getString(R.string.listening_to, AppInfo.getName(this, defaultNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareExtraText);
                startActivity(sendIntent);

                isHandled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                // The stop action comes from the service itself; without a service the item is
                // still reported as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            }

            default:
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Compares track lists rather than object identity, so a reloaded playlist with the same
     * tracks still counts as the one playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameTracks(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group Menu.FIRST + 5 is the track info action.
                menu.add(Menu.FIRST + 5, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem playlistItem;
        switch (groupId) {
            case Menu.FIRST: {
                // A settings permission still missing sends the request through the confirm dialog
                // and the system settings page first.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(RINGTONE_TYPE_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE_TYPE_RINGTONE, itemIndex);
                    }
                }
                break;
            }

            case Menu.FIRST + 1: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(RINGTONE_TYPE_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE_TYPE_NOTIFICATION, itemIndex);
                    }
                }
                break;
            }

            case Menu.FIRST + 2: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(RINGTONE_TYPE_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE_TYPE_ALARM, itemIndex);
                    }
                }
                break;
            }

            case Menu.FIRST + 3: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String shareExtraText = buildNowPlayingText(playlistItem);
                            if (shareExtraText.length() == 0) {
                                shareExtraText = getString(R.string.listening_to, AppInfo.getName(this, defaultNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareExtraText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case Menu.FIRST + 5: {
                // track info
                if (playlist != null) {
                    playlistItem = playlist.getItem(itemIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        trackInfoItem = playlistItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
                        // for trackInfoItem, so the item must be set before showDialog.
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                // download to cache and play when ready
                if (playlist != null) {
                    playlistItem = playlist.getItem(itemIndex);
                    // Only cacheable items that are not live streams can be downloaded.
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent apart from earlier ones for
                        // the same action and target, since extras alone do not distinguish
                        // PendingIntents.
                        int cacheNotificationRequestCode = RequestCodes.next();
                        String trackTitle = playlistItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // action prefix, an optional title and a PendingIntent that loads
                        // Audio372902_playlist.json.
                        Intent autoPlayIntent = new Intent("com.gardedex.ncsmusic2018.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.gardedex.ncsmusic2018.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio372902_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.gardedex.ncsmusic2018.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio372902_PlaylistManager.createLoadIntent(this,
                                "Audio372902_playlist.json");
                        autoPlayIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                cacheNotificationRequestCode, autoPlayIntent, 0);
                        // With a bound cache service the download is started directly; otherwise
                        // the same request goes to the service as a DOWNLOAD intent with AUTOPLAY
                        // true and the play PendingIntent.
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(playlistItem.url, false, true,
                                        autoPlayPendingIntent);
                            } else {
                                Intent autoPlayCacheIntent = new Intent("com.gardedex.ncsmusic2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                autoPlayCacheIntent.putExtra("com.gardedex.ncsmusic2018.extra.FROM_URI", playlistItem.url);
                                autoPlayCacheIntent.putExtra("com.gardedex.ncsmusic2018.extra.AUTOPLAY", true);
                                autoPlayCacheIntent.putExtra("com.gardedex.ncsmusic2018.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(autoPlayCacheIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // download to cache
                if (playlist != null) {
                    playlistItem = playlist.getItem(itemIndex);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        // Same fallback as case 11, but the intent sets AUTOPLAY to false and
                        // carries no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.gardedex.ncsmusic2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.gardedex.ncsmusic2018.extra.FROM_URI", playlistItem.url);
                            cacheIntent.putExtra("com.gardedex.ncsmusic2018.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    playlistItem = playlist.getItem(itemIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.url);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Both codes simply play the row.
                playTrack(itemIndex);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pauses only when the row is the current track of the list the service is
                // playing.
                if (audioService != null && playlist != null
                        && playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.restoreMode = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                // Same condition as the pause case, sending the stop action instead.
                if (audioService != null && playlist != null
                        && playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.restoreMode = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 18: {
                // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing row it seeks the player to 0 and clears the cache progress;
                    // for any other row only the cache progress is cleared, which needs the cache
                    // service. The list is redrawn only when one of these ran.
                    if (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.restoreMode = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUrl(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUrl(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // delete from cache
                if (playlist != null) {
                    playlistItem = playlist.getItem(itemIndex);
                    if (playlistItem != null) {
                        // Bound service first, otherwise a DELETE intent for the same url.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(playlistItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.gardedex.ncsmusic2018.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.gardedex.ncsmusic2018.extra.FROM_URI", playlistItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request, then sets the sound at once when storage permission is held, or asks for
     * it with ringtoneType as the request code. When the system suggests a rationale, a confirm
     * dialog comes first: OK asks for the permission, while Cancel or dismissal drops the request.
     */
    private void checkPermissionAndSetRingtone(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio372902.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RINGTONE_TYPE_ALARM:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct set; the permission paths clear it in onRequestPermissionsResult
        // or the dialog handlers instead.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system page for this package's
     * write-settings permission with request code 50, and onActivityResult then re-checks and
     * continues to the storage permission step.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intentWS = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intentWS.setData(Uri.parse("package:com.gardedex.ncsmusic2018"));
                                startActivityForResult(intentWS, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below M the permission is granted at install time, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when a stream lookup ends. The lookup state is cleared at once, then on the main
     * thread the progress dialog is removed and the info dialog is filled from the metadata and
     * shown from the top.
     */
    void showStreamMetadata(final AudioItem item, final PlaylistData metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.url);
                }
            });
        }
    }

    private boolean shouldFetchMetadata(String url) {
        // False for a null url and for the url stored in lastBadHtml. Example: when lastBadHtml
        // equals a stream's url, onPrepareDialog shows empty metadata instead of starting a task.
        return url != null && !url.equals(lastBadHtml);
    }

    // The track-info helpers end a lookup, prepare the fields and refresh the open dialog through these
    void stopTrackInfoLoading() {
        metadataTask = null;
        trackInfoItem = null;
    }

    void prepareTrackInfoFields() {
        // Makes the info dialog open at the top.
        trackInfoScrollY = 0;
    }

    void updateTrackInfoLayout() {
        // Refills the fields of the already created dialog; nothing happens before dialog 2 has
        // been created once.
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Set when dialog 2 is first created, for updateTrackInfoLayout.
     */
    private Dialog trackInfoDialog;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its child
                // views.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // While showingTrackInfo is false the views keep whatever they showed before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title text.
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
                        // restore the scroll position saved with the instance state
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == 3) {
            // Without a pending item the progress dialog is removed on the next main-thread turn
            // instead of inside this callback.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream starts a metadata task unless its url is the one in
                    // lastBadHtml.
                    if (shouldFetchMetadata(item.url)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio372902PlaylistListener(this, item),
                                new Audio372902ErrorToastTask(this));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    // The blocked url goes straight to the info dialog with empty metadata.
                    showStreamMetadata(item, PlaylistData.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener trackInfoListener = new Audio372902TrackInfoListener(this, item);
                // Bundled files are opened from the playlist folder when it is set: folder music
                // and file a.mp3 open music/a.mp3, while a null or empty folder uses the file name
                // alone.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener, new Audio372902ErrorToastTask(this));
                    metadataTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio372902TrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item is looked up by its url.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener, new Audio372902ErrorToastTask(this));
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE
        // does not.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid item, not a live stream,
     * and for the ringtone slot a telephony device. Each failure shows its own toast, several
     * naming the slot. The work itself goes to SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.gardedex.ncsmusic2018.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.gardedex.ncsmusic2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        // Accepts only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text: the title followed by artist, album and year in parentheses, then the
     * uri for remote items. E.g. title "Song", album "Hits", year "2018" gives "Song (Hits, 2018)".
     * Without a title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket lists whichever of artist, album and year are present, comma
                // separated; title Song with artist Band and year 1999 gives Song (Band, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Web links add their url after a space, as the options menu share does.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }

                text = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // The text is wrapped in the listening_to string; empty input returns an empty string,
        // which callers replace with the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.restoreMode = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra("com.gardedex.ncsmusic2018.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.ChangeReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                    // own toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void startRefreshAnimation() {
        // A running refresh is shown by disabling the refresh item; when that item does not exist
        // yet, the flag set below lets onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
            startProgressWhenReady = false;
            return;
        }
        // the refresh action does not exist yet; start once the menu is created
        startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        // Re-enables the item and clears the deferred flag, so a menu built afterwards is not
        // disabled.
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Brings seek bar, times, title and buttons in line with the service. Full controls appear
        // only while the service plays this track list; otherwise everything resets to 0:00, the
        // no_track title and the play button, and the list is redrawn. With a track, the bar's
        // maximum is the duration and the once-a-second position updates restart when playing.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no status
                    // exists, or the status is the no_track text, so a title set by a broadcast is
                    // not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this track list is playing; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int seekTime, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(seekTime);
                            }
                            setCurrentTimeText(TimeFormatter.format(seekTime));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                setPlayButtonVisibility(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to read Audio372902_playlist.json when it is no older than maxAge
     * milliseconds. The reply reaches PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, the latter starting an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.action.LOAD",
                null, this, Audio372902_PlaylistManager.class);
        loadIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", "Audio372902_playlist.json");
        loadIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // Like expandPlaylist, the list goes through the manager's static slot before the SAVE
        // intent is sent.
        Intent savePlaylistIntent = new Intent("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.action.SAVE",
                null, this, Audio372902_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME",
                "Audio372902_playlist.json");
        Audio372902_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void setPlayButtonVisibility(boolean playing) {
        // Pause replaces play only when playing is true and the service plays this track list;
        // otherwise play is shown. The Preparing state passes true, so pause already shows while a
        // track loads.
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints with the primary colour and leaves the current drawable; the other modes
        // set the shuffle drawable and the secondary colour.
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS keeps the plain drawable but,
        // like ONE_TRACK, ends with the primary colour filter, which replaces the filter set on
        // the line before it.
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing; otherwise the one shared Toast gets the new text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeString) {
        // The view is looked up on first use and cached; without it the call has no effect.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded in statusText even when the view is missing, so it is saved and can
        // be restored in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTitleBlinking() {
        // Makes the time visible after stopping, since the blinker may have stopped in its hidden
        // phase. Nothing happens before currentTimeView has been found.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False for a missing cache service or an empty name; otherwise true when the cache path
        // derived for that url exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fills the info fields for a live stream. With metadata, the current song appears two line
     * breaks below the station title, so Radio X and Tune give Radio X, a blank line, then Tune,
     * and the stream section lists status, listeners, peak, maximum and bitrate one per line.
     * Artist, album and year are always empty so onPrepareDialog hides those sections.
     */
    private void setStreamTrackInfo(AudioItem item, PlaylistData metadata) {
        // PlaylistData.empty() is compared by identity and marks a lookup that returned nothing.
        if (metadata != null && metadata != PlaylistData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetSeekBar() {
        // Resets the bar and label to the start, looking the bar up if onStop dropped it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlinking() {
        // Started when the service pauses this list; stopTitleBlinking ends it.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // keeps the service's now playing track selected in a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist object with the same tracks, its now playing
        // position carries over: the service list's own index if it still points at the playing
        // item, otherwise the index of that item in newPlaylist, matched first as an item and then
        // by url. Example: if the service list's index 4 no longer matches the playing item and
        // newPlaylist holds that item at 2, index 2 becomes current. A service list with different
        // tracks leaves both lists untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    if (currentItemIndex == -1
                            || !AudioItem.areEqual(servicePlaylist.getItem(currentItemIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentItemIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentItemIndex == -1) {
                                currentItemIndex = newPlaylist.indexOfUrl(nowPlayingItem.url);
                            }
                        } else {
                            currentItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentItemIndex)) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // The service adopts the new list; this also happens when the service had no playlist
            // at all.
            audioService.setPlaylist(newPlaylist);
            audioService.restoreMode = 0;
        }
    }

    private void updateModeIcons() {
        // Both icons are drawn from the stored modes rather than from the playlist.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    @Override
    protected void onUserLeaveHint() {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current
         * playlist with the stored modes, sync it into the service and redraw the list; LOADED
         * also saves it back and refreshes the controls, while EXPANDED ends the refresh
         * indicator. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status also
         * ends the indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist at all still counts as playing this one.
                boolean isNowPlayingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)) {
                    isNowPlayingPlaylist = false;
                }
                // Read before the swap; they replace whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio372902_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (isNowPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.restoreMode = 0;
                    }
                    refreshPlaybackUi();
                    // A paused session on the reloaded list resumes the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlinking();
                    }
                }
                return;
            }
            if ("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // there is no cached playlist; just expand
                expandPlaylist();
                return;
            }
            if ("com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isNowPlayingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)) {
                    isNowPlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio372902_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isNowPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.restoreMode = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs nothing; only an ERROR broadcast is examined, and its status
            // string must name a PlaylistStatus or valueOf throws.
            if (!"com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gardedex.ncsmusic2018.Audio372902.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service plays this screen's track list. STATE_CHANGED
         * adjusts buttons, title, seek bar and blinking for the new state and redraws the list;
         * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
         * message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.gardedex.ncsmusic2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.STATE");
                intent.getIntExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause is shown while a track loads, and the bar and time start again
                        // from zero.
                        setPlayButtonVisibility(true);
                        stopTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayButtonVisibility(false);
                        stopTitleBlinking();
                        // A stopped session clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh restarts the position updates for the new track.
                        refreshPlaybackUi();
                        setPlayButtonVisibility(true);
                        stopTitleBlinking();
                        break;
                    case Paused:
                        setPlayButtonVisibility(false);
                        startTitleBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.gardedex.ncsmusic2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.gardedex.ncsmusic2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.gardedex.ncsmusic2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // keep the current status text when playback is stopped
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // An empty or missing text shows the no_track string.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.gardedex.ncsmusic2018.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gardedex.ncsmusic2018.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's playlist
         * and both services through it from the background thread.
         */
        Audio372902 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isWifiOrEthernetAvailable = NetworkUtils.isWifiConnected();
                boolean isDataConnectionAvailable = NetworkUtils.isMobileConnected();
                if (activity.audioService != null) {
                    boolean isNowPlayingPlaylist = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
                    // When the service plays another track list, AudioItem.empty() is used for the
                    // comparison instead of the playing item.
                    AudioItem playingItem = isNowPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    needRefresh = false;
                    // Checking isCancelled on each pass lets onStop end the walk early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(isWifiOrEthernetAvailable && activity.isCachedFileAvailable(fromUri))) {
                                        activity.audioCacheService.setCacheFlag(fromUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // cached file might have been deleted
                                    if (isWifiOrEthernetAvailable && activity.isCachedFileAvailable(fromUri)) {
                                        activity.audioCacheService.setCacheFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (isDataConnectionAvailable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isNowPlayingPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            if (isNowPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status and does not request a redraw by itself.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flag and DOWNLOADED status are
                    // reconciled; rows already in agreement are skipped without requesting a
                    // redraw.
                    int n = activity.playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (isWifiOrEthernetAvailable && activity.isCachedFileAvailable(fromUri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifiOrEthernetAvailable && activity.isCachedFileAvailable(fromUri)) {
                                        activity.audioCacheService.setCacheFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
