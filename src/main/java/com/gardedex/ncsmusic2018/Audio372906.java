/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService and cached downloads through a bound
 * AudioCacheService. The playlist is built straight from resource arrays, or, when those arrays
 * are expandable, loaded, expanded and saved as a JSON file by Audio372906_PlaylistManager, which
 * reports back through local broadcasts handled by PlaylistManagerReceiver. Service bindings and
 * the three broadcast receivers are set up in onStart and torn down in onStop. When the playback
 * connection arrives, the activity's playlist is reconciled with the service's and any requested
 * autoplay runs. Long-press menu items set ringtones after settings and storage permission checks,
 * open a track-info dialog filled by background lookup tasks, share text, and manage cached
 * downloads. After the cache service connects, CacheSyncTask reconciles cache flags with files on
 * disk.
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
import android.graphics.drawable.Drawable;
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the track list; updateAdapter passes this to AudioListAdapter three
 * times for those roles.
 */
public class Audio372906 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentHelper sAndromoHelper = new AndromoActivity.ParentHelper();

    /**
     * A value of -1 means the app-name resource id has not been looked up yet; onCreate resolves
     * it once through AppInfo.getNameResId, and share text falls back to that name when a track
     * gives no text.
     */
    private int mDefaultNameId = -1;

    /**
     * Kind of ringtone request waiting on a permission or settings step: 1 ringtone, 2
     * notification, 3 alarm, the same numbers as the context-menu group ids and the permission
     * request codes; -1 means nothing is pending.
     */
    private int mPendingRingtoneType = -1;
    /**
     * Playlist position of the pending ringtone request, or -1; it is kept across the asynchronous
     * dialogs and screens and reset to -1 on every outcome.
     */
    private int mPendingRingtoneIndex = -1;

    /**
     * Set true only in onServiceConnected, and cleared in onStop and onServiceDisconnected.
     */
    private boolean mServiceBound = false;
    /**
     * Set when bindService is called so onStart does not bind a second time while a connection is
     * still on its way; onStop clears it together with mServiceBound.
     */
    private boolean mServiceBinding = false;

    /**
     * mRingtoneEnabled and the flags below start true; each gates both adding its context-menu
     * entry and acting on it.
     */
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationEnabled = true;
    private boolean mAlarmEnabled = true;
    private boolean mShareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays as an always-visible toolbar
     * button or is removed from the options menu.
     */
    private boolean mShareMenuEnabled = true;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * The activity's playlist; onServiceConnected may swap in the service's own instance when the
     * tracks match, and the playlist-manager broadcasts replace it with the manager's current
     * playlist.
     */
    private Playlist mPlaylist;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshing and stopRefreshing
     * enable or disable it.
     */
    private MenuItem mRefreshItem;
    /**
     * Records a startRefreshing call made before the menu existed, so onCreateOptionsMenu can
     * disable the refresh item once it is created; it is saved in the instance state.
     */
    private boolean mStartProgressPending;
    /**
     * True when the refresh item should stay in the options menu, which onCreate ties to the
     * playlist being expandable.
     */
    private boolean mNeedRefreshAction;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    private AudioService mAudioService;
    /**
     * Each receiver field is null while unregistered; onStart registers a receiver only when its
     * field is null and onStop unregisters it and nulls the field, so each one is registered at
     * most once.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioCacheService mCacheService;
    private boolean mCacheServiceBound;
    /**
     * One toast is reused so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast mToast = null;
    /**
     * Flipped by the blinker runnable on every run to alternate the current-time label between
     * visible and invisible.
     */
    private boolean mTitleBlinkOn = false;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private TextView mTitleView;
    private SeekBar mSeekBar;
    private TextView mTotalTimeView;
    private TextView mCurrentTimeView;
    /**
     * Mirrors the text last passed to setTrackTitle, including when the title view is missing; it
     * is saved in the instance state and compared with the no_track string to decide whether a
     * title is already shown.
     */
    private String mStatusText;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; it is played once, either in
     * onServiceConnected or in updateAdapter, and then reset to -1.
     */
    private int mAutoPlayTrack = -1;
    /**
     * When true, track 0 is played as soon as both a playlist and the service are available;
     * onCreate starts it false.
     */
    private boolean mAutoPlayPending;

    /**
     * Initial tint used until applyToolbarColors replaces it with a colour from the toolbar theme
     * or from a palette swatch.
     */
    private int mPrimaryColor = -536870913;
    /**
     * Dimmed variant of the primary colour, used for the shuffle and repeat indicators while those
     * modes are off.
     */
    private int mSecondaryColor = -536870913;
    /**
     * Background colour of the music controls, set only when onToolbarSwatchReady gets a swatch
     * other than -1.
     */
    private int mSwatchColor;

    /**
     * Whether the track resource arrays call for expansion; if true, the playlist comes through
     * Audio372906_PlaylistManager, otherwise it is built straight from the arrays in onCreate.
     */
    private boolean mPlaylistExpandable;

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Created with the activity, so it posts to the thread that builds activities, the UI thread;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler mHandler = new Handler();

    /**
     * isNewSource treats a URL equal to this value as not new, and onPrepareDialog then skips the
     * live-stream lookup; it is saved and restored under the key "LastBad7Html", and volatile
     * makes writes visible across threads.
     */
    volatile String mLastBadHtml;
    /**
     * True while the track-info dialog is meant to be on screen; it is saved so the dialog content
     * can be refilled after recreation, and cleared by the dialog's OK button or by cancelling.
     */
    boolean mShowingTrackInfo;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean mRetainingInstance;
    /**
     * Background lookup that fills the track-info dialog; it is cancelled when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    private TrackInfoTask mPendingTask;
    /**
     * Track whose info is being fetched; it is parcelled into the saved state as
     * "GettingTrackInfo", and its presence after recreation makes onCreate request the playlist
     * with a maximum age of zero.
     */
    private AudioItem mPendingItem;

    /**
     * Scroll offset of the track-info text, read from the live scroll view in onSaveInstanceState
     * and restored by a posted scrollTo in onPrepareDialog.
     */
    private int mTrackInfoScrollY;
    /**
     * The mTrackInfo strings are the dialog's contents; each null or empty one hides its heading,
     * divider line and text in onPrepareDialog, and all of them survive recreation through the
     * saved state.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog for id 2.
     */
    private View mTrackInfoView;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusListener mInfoTask;
    /**
     * Started after the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask mCacheTask;
    /**
     * Display rotation captured in onCreate; it stays -1 if no default display is returned.
     */
    private int mRotation = -1;

    /**
     * Delegates to the shared helper, asking about the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio372906.sAndromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Names of the parent activity classes, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372906_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Hook the base class calls to set the layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, then chooses how the playlist is obtained:
     * started through the playlist manager, built directly from resources, or left to a load or
     * expansion already running in the manager, which reports back by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers all receivers through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372906_activity_title);

        // The controls are a ViewStub that only exists if the layout contains it; View.NO_ID lets
        // the inflated root keep the id from its own layout instead of taking the stub's id, and
        // the stub is hidden if inflation yields nothing.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The same lazy lookup that setPlayButtonsVisible uses; every control button is optional
        // and gets this activity as its click listener only if present.
        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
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

        mRecyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Resolved only once; a recreated instance starts at -1 again and looks it up anew.
        if (mDefaultNameId == -1) {
            mDefaultNameId = AppInfo.getNameResId(this);
        }

        // Set when a track-info lookup was in progress before recreation; it forces a maximum
        // playlist age of zero below.
        boolean isGettingTrackInfo = false;
        // Keys match those written in onSaveInstanceState; missing booleans read as false, missing
        // strings as null and the scroll offset as 0.
        if (savedInstanceState != null) {
            mShowingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            mPendingItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingItem != null) {
                isGettingTrackInfo = true;
            }

            mTrackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also writes mStatusText back, and updates
            // the title view if the controls have been inflated.
            mStatusText =
                savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            mStartProgressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // -1 means no autoplay was requested.
        Intent intent = getIntent();
        if (intent != null) {
            mAutoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so only a later path that sets it can trigger playback of track
        // 0.
        mAutoPlayPending = false;

        // A fresh decision is made only when the manager is neither loading nor expanding;
        // otherwise its coming broadcast delivers the playlist.
        if (!Audio372906_PlaylistManager.isLoadingOrExpanding(this)) {

            mPlaylistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio372906_track_types,
                R.array.Audio372906_track_files);

            // An expandable playlist goes through the manager: the refresh action is kept, and a
            // saved file is accepted up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000 ms),
            // or with a maximum age of 0 when track info is shown or being fetched.
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                long max_age = mShowingTrackInfo || isGettingTrackInfo ?
                    0 : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(max_age);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // stamped with the stored shuffle and repeat modes and this class name, then shown
                // right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio372906/playlist_840912_750743_372906";
                Playlist.PlaylistExpander expanded = expander.loadFromResources(
                    this,
                    R.array.Audio372906_track_files,
                    R.array.Audio372906_track_titles,
                    R.array.Audio372906_track_descriptions,
                    R.array.Audio372906_track_types);
                expanded.source = Playlist.Source.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.className = getClass().getName();
                mPlaylist = expanded.build();
                updateAdapter();
            }

        }
        else {

            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags are kept as they were saved.
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio372906_track_types,
                    R.array.Audio372906_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }
            // While the manager is still expanding, the refresh item is disabled, or the request
            // is deferred if the menu does not exist yet.
            if (Audio372906_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }

        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager mgr =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            mRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the primary colour from the toolbar theme instead of
        // a swatch.
        applyToolbarColors(-1);

    }

    /**
     * Picks the primary tint, from the toolbar theme when swatch is -1 or from the swatch
     * otherwise, derives the dimmed secondary tint, and applies them to the controls. If the theme
     * attribute is 0 and swatch is -1, the previous primary colour is kept. The primary must be
     * set before the secondary, which is computed from it.
     */
    private void applyToolbarColors(final int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Audio372906.this.mPrimaryColor =
                    ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            Audio372906.this.mPrimaryColor = swatch;
        }

        // The secondary colour starts equal to the primary and is only dimmed when a toolbar theme
        // is set.
        Audio372906.this.mSecondaryColor = Audio372906.this.mPrimaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Audio372906.this.mSecondaryColor = ThemeUtils.getDimColor(
                ThemeUtils.getThemedContext(this, toolbarTheme),
                Audio372906.this.mPrimaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(
                Audio372906.this.mPrimaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(
                Audio372906.this.mPrimaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(Audio372906.this.mPrimaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(Audio372906.this.mPrimaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(
                Audio372906.this.mPrimaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(
                Audio372906.this.mPrimaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator later switch to the primary tint when a mode is on.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(
                Audio372906.this.mSecondaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(
                Audio372906.this.mSecondaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(Audio372906.this.mPrimaryColor);
        }
    }

    /**
     * False keeps window colour handling out of this activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when a palette swatch is ready; a swatch of -1 leaves the controls background
     * unchanged, and detailPrimaryColor of -1 makes the tints fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int detailPrimaryColor) {

        if (swatch != -1) {
            Audio372906.this.mSwatchColor = swatch;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(Audio372906.this.mSwatchColor);
            }
        }

        applyToolbarColors(detailPrimaryColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "audio_event" from the activity type string.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds the playback and cache services, registers the receivers, then
     * refreshes the controls. The playback binding uses the START action with player type 0, and
     * BIND_AUTO_CREATE creates the service if it is not running. If no service reference exists
     * yet, refreshPlayerUi shows the idle state until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent sIntent = new Intent(
                "com.gardedex.ncsmusic2018.audio.action.START",
                null,
                this,
                AudioService.class);
            sIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);
            bindService(sIntent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
        }
        // mCacheServiceBound only turns true in onServiceConnected, so this check relies on the
        // connection having already arrived.
        if (!mCacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (mAudioServiceReceiver == null) {

            // One receiver covers the five playback broadcasts; AudioServiceReceiver acts only
            // while the service plays this activity's playlist.
            IntentFilter iFilter = new IntentFilter("com.gardedex.ncsmusic2018.broadcast.STATE_CHANGED");
            iFilter.addAction("com.gardedex.ncsmusic2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.gardedex.ncsmusic2018.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.gardedex.ncsmusic2018.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.gardedex.ncsmusic2018.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = this.new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(
                    mAudioServiceReceiver, iFilter);
            }

        }

        if (mSetRingtoneReceiver == null) {

            // Results of SetRingtoneService, started by setRingtoneFromItem.
            IntentFilter iFilter = new IntentFilter("com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.gardedex.ncsmusic2018.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = this.new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(
                    mSetRingtoneReceiver, iFilter);
            }

        }

        if (mPlaylistManagerReceiver == null) {

            // Playlist-manager results for load, not-loaded, save, expand and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter iFilter = new IntentFilter("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = this.new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(
                    mPlaylistManagerReceiver, iFilter);
            }

        }

        refreshPlayerUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date: re-expanded
     * if the manager reports EXPANDED, or reloaded from the saved file with a one-day limit (24 ×
     * 60 × 60 × 1000 = 86,400,000 ms) if it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistExpandable) {

            AdManager.resetState();

            PlaylistStatus status = Audio372906_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long max_age = 24L * 60L * 60L * 1000L;
                requestPlaylistLoad(max_age);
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
     * Stores the list scroll position and playlist state each time the screen leaves the
     * foreground, so updateAdapter can scroll back on the next build.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        // Reset here so a retain request only counts until the next pause.
        mRetainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in reverse. The expandable playlist is saved unless the manager is already
     * saving or expanding. The cache task is cancelled before its service is unbound. Both
     * services are unbound, all receivers are unregistered, and the cached title and seek-bar
     * views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mPlaylistExpandable && !Audio372906_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }

        if (mCacheServiceBound) {
            unbindService(mCacheConnection);
            mCacheServiceBound = false;
        }

        if (mServiceBound) {
            unbindService(mPlaybackConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }

        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Dropping the seek bar also stops the progress updater loop, which only reschedules
        // itself while mSeekBar is set.
        mTitleView = null;
        mSeekBar = null;

        // Re-enables the refresh item and clears any deferred refresh request.
        stopRefreshing();
    }

    /**
     * Cancels any running track-info lookup and drops the item and service references before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (mPendingTask != null) {
            mPendingTask.cancel(true);
            mPendingTask = null;
        }
        mPendingItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration-change retain is under way; the base class supplies the retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info lookup, the dialog contents, the refresh flags and the status text
     * under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Written only while a lookup is pending; its presence after recreation is what sets
        // isGettingTrackInfo.
        if (mPendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", mPendingItem);
        }
        savedState.putString("LastBad7Html", mLastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise no value is written and onCreate falls back to 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View sv = mTrackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                mTrackInfoScrollY = sv.getScrollY();
                savedState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedState.putString("TrackInfoYear", mTrackInfoYear);
        savedState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedState.putString("TrackInfoDescription", mTrackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", mStartProgressPending);
        savedState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        savedState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * On connect, reconciles the activity's playlist with the service's. If the service has none
     * or an empty one, it gets ours. If its tracks match ours, the activity adopts the service's
     * instance, keeping its current index and state, and points the adapter at it. If they differ,
     * the service keeps its own. Any pending autoplay then runs and the indicators are synced with
     * the stored modes.
     */
    private ServiceConnection mPlaybackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef, so the result may be null; every
            // later use checks mAudioService first.
            mAudioService = (AudioService) binder.serviceRef.get();
            mServiceBound = true;

            // Runs before the reconciliation, so the seek bar and buttons reflect the service's
            // current state right away.
            refreshPlayerUi();

            // If the service is paused on this playlist, the current-time label starts blinking.
            if (mAudioService != null &&
                isPlayingPlaylist() &&
                mAudioService.getState() == AudioService.State.Paused) {
                if (mTitleBlinker != null) {
                    mTitleBlinker.start();
                }
            }

            if (mPlaylist != null && mAudioService != null) {

                Playlist ps = mAudioService.getPlaylist();
                if (ps == null || ps.size() == 0) {

                    mAudioService.setPlaylist(mPlaylist);
                    // Each time the activity hands over or adopts a playlist, restoreMode is set
                    // to 0 and auto-resume is turned off.
                    mAudioService.restoreMode = 0;
                    mAudioService.setAutoResume(false);

                }
                else {
                    boolean sameAsService = mPlaylist.hasSameTracks(ps);
                    if (sameAsService) {

                        mPlaylist = ps;

                        mAudioService.restoreMode = 0;
                        mAudioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter) adapter).setPlaylist(ps);
                        }
                    }
                }

                // An explicit track from the intent wins over the generic pending flag; both are
                // cleared after use so autoplay happens once.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }

            }

            Playlist.ShuffleMode shuffle = getShuffleMode();
            updateShuffleIndicator(shuffle);
            Playlist.RepeatMode repeat = getRepeatMode();
            updateRepeatIndicator(repeat);
        }

        // Only the bound flag is cleared; mAudioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }
    };

    /**
     * On connect, the cache service merges and deletes "audio_cache.dat" and switches to
     * "Audio372906_cache.dat", then a CacheSyncTask linked to this activity reconciles the list's
     * cache entries.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            mCacheService = (AudioCacheService) binder.serviceRef.get();
            mCacheServiceBound = true;
            mCacheService.startMergeAndDelete("audio_cache.dat");
            mCacheService.setCurrentFile("Audio372906_cache.dat");

            mCacheTask = new CacheSyncTask();
            mCacheTask.activity = Audio372906.this;
            mCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCacheServiceBound = false;
            mInfoTask = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; it is started when
     * playback of this playlist pauses, and stopTitleBlink stops it and leaves the label visible.
     */
    private Blinker mTitleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {

            if (mCurrentTimeView != null) {
                if (mTitleBlinkOn) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mTitleBlinkOn = !mTitleBlinkOn;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, then reposts itself every 1000
     * ms while the service plays. It stops once playback stops or mSeekBar is null. A position of
     * -1 is written to the bar as is and shown as "0:00".
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {

            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                }
            }

        }
    };

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save the
     * result as "Audio372906_playlist.json". Before starting the service, it registers a built
     * expander as the manager's current playlist, carrying the id, stored modes and class name.
     * The refresh item stays disabled until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * re-enables it.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent(
            "com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio372906_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio372906/playlist_840912_750743_372906";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio372906_PlaylistManager.setCurrentPlaylist(expander.build());
        pmIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372906_track_files);
        pmIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372906_track_titles);
        pmIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372906_track_descriptions);
        pmIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372906_track_types);
        pmIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", "Audio372906_playlist.json");
        pmIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        startRefreshing();
    }

    /**
     * Shows mPlaylist in the list, creating the adapter on the first call and swapping its
     * playlist afterwards. It scrolls to the "listIndex" saved by savePlaylistState (default 0),
     * then runs any pending autoplay. Playback starts when the service is stopped, or when it is
     * paused on a different playlist; && binds tighter than ||. For example, paused on the same
     * tracks does not restart, and playing never does.
     */
    private void updateAdapter() {

        if (mRecyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter == null) {

            adapter = new AudioListAdapter(
                this,
                this,
                this,
                this.mPlaylist,
                R.layout.audio_list_row_audio372906);
            mRecyclerView.setAdapter(adapter);

        }
        else {

            AudioListAdapter myAdapter = (AudioListAdapter) adapter;
            if (myAdapter != null) {

                myAdapter.setPlaylist(this.mPlaylist);

            }

        }

        // getPreferences is the activity-private file, separate from the shared file used by
        // getPrefs for modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.mPlaylist != null && mAudioService != null) {
            boolean autostart = false;
            if (mAutoPlayTrack >= 0) {
                boolean sameAsService =
                    this.mPlaylist.hasSameTracks(mAudioService.getPlaylist());
                autostart = mAudioService.isStopped() ||
                    mAudioService.isPaused() && !sameAsService;
                if (autostart) {
                    playTrack(mAutoPlayTrack);
                }
                // Both autoplay requests are cleared even when autostart was false, so a playlist
                // broadcast later on cannot restart playback.
                mAutoPlayTrack = -1;
                mAutoPlayPending = false;
            }
            else if (mAutoPlayPending) {
                boolean sameAsService =
                    this.mPlaylist.hasSameTracks(mAudioService.getPlaylist());
                autostart = mAudioService.isStopped() ||
                    mAudioService.isPaused() && !sameAsService;
                if (autostart) {
                    playTrack(0);
                }
                mAutoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        Audio372906.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current index, then, if the adapter has an item there and a service
     * reference exists, hands the playlist to the service and starts it with the play action and
     * TRACK_INDEX. The index is set first so the playlist given to the service already points at
     * the track. mTitleView is cleared so setTrackTitle looks it up again. If the service is not
     * bound, the same intent is used to bind.
     */
    private void playTrack(int position) {

        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((AudioListAdapter) adapter).getItem(position);
        }
        if (item != null) {

            if (this.mAudioService != null) {

                mAudioService.setPlaylist(mPlaylist);
                mAudioService.restoreMode = 0;
                mAudioService.setAutoResume(false);
                Intent audioIntent = new Intent(
                    mAudioService.getPlayAction(),
                    null,
                    this,
                    mAudioService.getClass());
                audioIntent.putExtra("com.gardedex.ncsmusic2018.extra.TRACK_INDEX", position);
                startService(audioIntent);

                mTitleView = null;
                if (!mServiceBound) {
                    mServiceBinding = true;
                    bindService(
                        audioIntent,
                        mPlaybackConnection,
                        Context.BIND_AUTO_CREATE);
                }
                else {

                    refreshPlayerUi();
                }

            }

        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, shared by anything that opens
     * the same name.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
            "com.gardedex.ncsmusic2018.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator and stores
     * the enum name with commit, which writes synchronously. A non-empty label is shown as a
     * toast; the menu passes null so no toast appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String label) {

        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (label != null && label.length() > 0) {
            showToast(label);
        }

    }

    /**
     * Applies the shuffle mode to the activity's list, shuffling it for SHUFFLE, then to the
     * service's list. The service's list is shuffled only when its order differs from the
     * activity's, so an instance shared with the activity is not shuffled twice. Then the
     * indicator, the stored "PLAYLIST_MODE" and the optional toast follow.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String label) {

        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist activePlaylist = null;
        if (mAudioService != null) {
            activePlaylist = mAudioService.getPlaylist();
        }

        if (activePlaylist != null) {

            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                boolean setOrder = true;
                if (mPlaylist != null) {
                    setOrder = !activePlaylist.hasSameOrder(mPlaylist);
                }

                if (setOrder) {
                    activePlaylist.shuffle();
                }

            }

        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (label != null && label.length() > 0) {
            showToast(label);
        }

    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; Enum.valueOf throws IllegalArgumentException for a
     * name that is not a constant, and it never returns null, so the playlist, service and OFF
     * fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeat == null) {
            if (mPlaylist != null) {
                repeat = mPlaylist.repeatMode;
            }
            else if (mAudioService != null) {
                repeat = mAudioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;

    }

    /**
     * Same scheme as getRepeatMode, with key "PLAYLIST_MODE" and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffle == null) {

            if (mPlaylist != null) {
                shuffle = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null) {
                shuffle = mAudioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffle;

    }

    /**
     * Saves the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist
     * state name and current index when a playlist exists; nothing is written without a layout
     * manager.
     */
    private void savePlaylistState() {

        if (mLayoutManager != null) {
            int itemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", itemPosition);
                    if (mPlaylist != null) {
                        ed.putString("playerState", mPlaylist.state.name());
                        ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }

    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // Both branches set SHOW_AS_ACTION_ALWAYS; the inner one also sets the share icon.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needed; a refresh started before the menu existed is
        // applied to it here through startRefreshing.
        if (mNeedRefreshAction) {

            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressPending) {
                startRefreshing();
            }

        }
        else {

            // Nulling the field makes later startRefreshing calls only set the pending flag.
            mRefreshItem = null;

            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; SEQUENTIAL maps to off, every other shuffle mode to on, and repeat defaults to off
     * unless it is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int resId;

        MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);
        if (menuShuffle != null) {
            SubMenu subShuffle = menuShuffle.getSubMenu();
            if (subShuffle != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                else {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subShuffle.findItem(resId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem menuRepeat = menu.findItem(R.id.repeat_mode);
        if (menuRepeat != null) {
            SubMenu subRepeat = menuRepeat.getSubMenu();
            if (subRepeat != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                resId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subRepeat.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar menu picks. Shuffle choices leave handled false, so the result also comes
     * from the base class; repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:

                if (mAudioService != null) {
                    Intent intent = new Intent(
                        mAudioService.getStopAction(),
                        null,
                        this,
                        mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text comes from the service when it has a track, made of "listening to" plus
            // the now-playing text unless it equals no_track, followed by the URL of a web-link
            // item. Otherwise it comes from the playlist's current item. If the result is empty,
            // it falls back to the app name.
            case R.id.share: {
                String text = "";
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String nowPlayingText = mAudioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                        nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem current = mAudioService.getCurrentItem();
                    if (current != null && current.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.url;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(mPlaylist.getCurrentItem());
                }
                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getName(this, mDefaultNameId))
                    : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Stores the list position first, then re-expands, which disables refresh until the
            // expansion finishes.
            case R.id.refresh:

                savePlaylistState();

                expandPlaylist();

                Audio372906.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist has the same tracks as the activity's; the control buttons,
     * seek bar and receivers treat that as "the service is playing this list".
     */
    private boolean isPlayingPlaylist() {
        return mAudioService != null &&
            mPlaylist != null &&
            mPlaylist.hasSameTracks(mAudioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row: the group id selects the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position back to
     * onContextItemSelected. The info entry needs a non-null item and the ringtone entry needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches long-press choices by group id, using the item id as playlist position. Any
     * recognised group returns true even when its preconditions fail; an unknown group or an id of
     * -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = null;
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {

            int groupId = item.getGroupId();
            switch (groupId) {
                // Storing the item before showDialog(3) is what lets onPrepareDialog start the
                // lookup for it.
                case 6:

                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            mPendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 1 to 3 go straight to the storage-permission step when system settings
                // are writable, and through the write-settings screen first when they are not.
                case 1:

                    if (mRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:

                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:

                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    if (mShareEnabled) {

                        if (mPlaylist != null) {
                            AudioItem track = mPlaylist.getItem(position);
                            if (track != null) {
                                // The share fallback uses the app name when getNowPlayingText
                                // returns an empty string for the track.
                                String text = getNowPlayingText(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(
                                        this,
                                        mDefaultNameId
                                    ));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track and plays it when the download finishes.
                // The play intent, carrying the track, player type, playlist id, manager prefix
                // and title, is wrapped in a PendingIntent together with a pending reload of the
                // saved playlist. Each PendingIntent gets a fresh request code from
                // RequestCodes.next. The bound cache service is used when available; otherwise a
                // DOWNLOAD intent starts it.
                case 11:

                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {

                            int requestCode = RequestCodes.next();

                            final Playlist nowPlayingList = mPlaylist;
                            String title = track.title;
                            Intent audioIntent = new Intent(
                                "com.gardedex.ncsmusic2018.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            audioIntent.putExtra("com.gardedex.ncsmusic2018.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);
                            if (nowPlayingList != null) {
                                audioIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYLIST_ID", nowPlayingList.id);
                            }
                            audioIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYLIST_MANAGER_PREFIX", Audio372906_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.gardedex.ncsmusic2018.extra.TITLE", title);
                            }
                            Intent plIntent = Audio372906_PlaylistManager.createLoadIntent(this, "Audio372906_playlist.json");
                            audioIntent.putExtra(
                                "com.gardedex.ncsmusic2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
                            PendingIntent sender = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (sender != null) {
                                if (mCacheService != null) {
                                    mCacheService.startDownload(track.url, false, true, sender);
                                }
                                else {

                                    Intent downloadIntent = new Intent(
                                        "com.gardedex.ncsmusic2018.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.gardedex.ncsmusic2018.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.gardedex.ncsmusic2018.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.gardedex.ncsmusic2018.extra.AUTOPLAY_INTENT", sender);
                                    startService(downloadIntent);
                                }

                                Audio372906.getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;

                // Same conditions as group 11, but only downloads, with autoplay false.
                case 12:

                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (mCacheService != null) {

                                mCacheService.download(track.url);

                            }
                            else {

                                // Start the download service to perform the HTTP request
                                Intent downloadIntent = new Intent(
                                    "com.gardedex.ncsmusic2018.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.gardedex.ncsmusic2018.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.gardedex.ncsmusic2018.extra.AUTOPLAY", false);
                                startService(downloadIntent);

                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:

                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem track = mPlaylist.getItem(position);
                        if (track != null) {
                            mCacheService.cancelDownload(track.url);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row like a list tap.
                case 14:

                    playTrack(position);

                    Audio372906.getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:

                    playTrack(position);

                    Audio372906.getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the row is the current track of the service's playlist; any
                // other row is ignored.
                case 16:

                    if (mAudioService != null && mPlaylist != null) {
                        boolean sameAsService =
                            mPlaylist.hasSameTracks(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position);
                        if (sameAsService) {

                            mAudioService.restoreMode = 0;
                            mAudioService.setAutoResume(false);

                            startService(new Intent(
                                mAudioService.getPauseAction(),
                                null,
                                this,
                                mAudioService.getClass()));

                        }
                    }
                    break;
                // Stops under the same condition as the pause entry.
                case 17:

                    if (mAudioService != null && mPlaylist != null) {
                        boolean sameAsService =
                            mPlaylist.hasSameTracks(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position);
                        if (sameAsService) {

                            mAudioService.restoreMode = 0;
                            mAudioService.setAutoResume(false);

                            startService(new Intent(
                                mAudioService.getStopAction(),
                                null,
                                this,
                                mAudioService.getClass()));

                        }
                    }
                    break;
                // Restarts the current track from 0 and resets its cache progress; for any other
                // row only the cache progress is reset. The list is redrawn only if one of these
                // happened.
                case 18:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean sameAsService =
                            mPlaylist.hasSameTracks(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position);
                        if (sameAsService) {

                            mAudioService.restoreMode = 0;
                            mAudioService.setAutoResume(false);

                            mAudioService.seekTo(0);

                            if (mCacheService != null) {
                                mCacheService.setCacheProgress(
                                    mPlaylist.getUrl(position),
                                    0);
                            }

                            handled = true;

                        }
                        else if (mCacheService != null) {

                            mCacheService.setCacheProgress(mPlaylist.getUrl(position), 0);
                            handled = true;

                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes a cached file through the bound service, or through a DELETE intent when
                // the service is not bound.
                case 19:

                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(position);
                        if (track != null) {

                            if (mCacheService != null) {
                                mCacheService.deleteCached(track.url);
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                    "com.gardedex.ncsmusic2018.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.gardedex.ncsmusic2018.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                            }

                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is missing, a
     * rationale dialog or the system prompt runs, with the request type (1 to 3) as request code
     * so onRequestPermissionsResult can map the answer back. If it is granted, the ringtone is set
     * at once through the RingtoneManager type for the number, and the pending fields are cleared.
     */
    private void requestRingtonePermission(int type, int index) {

        mPendingRingtoneType = type;
        mPendingRingtoneIndex = index;

        boolean writeStoragePermissionGranted =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!writeStoragePermissionGranted) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch(which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The dialog callback runs later, so it reads the type from
                                    // the field stored above instead of the method argument.
                                    ActivityCompat.requestPermissions(
                                        Audio372906.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        mPendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    mPendingRingtoneType = -1;
                                    mPendingRingtoneIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_NEUTRAL:

                                default:
                                    mPendingRingtoneType = -1;
                                    mPendingRingtoneIndex = -1;
                                    break;
                            }

                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mPendingRingtoneType = -1;
                            mPendingRingtoneIndex = -1;
                        }
                    });
            }
            else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {

            switch (type) {

                case 1:

                    setRingtoneFromItem(
                        index,
                        RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setRingtoneFromItem(
                        index,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setRingtoneFromItem(
                        index,
                        RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;

            }

            mPendingRingtoneType = -1;
            mPendingRingtoneIndex = -1;

        }

    }

    /**
     * One listener serves both the OK and Cancel buttons, telling them apart by the which
     * argument; the cancel listener covers dismissal by back or touch outside.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener) {

        android.app.AlertDialog.Builder alertBuilder =
            new android.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener);

        android.app.AlertDialog dlg = alertBuilder.create();
        dlg.show();

    }

    /**
     * Maps request codes 1 to 3 back to RingtoneManager types and sets the stored track when the
     * first result is a grant; grantResults can be empty when the request is interrupted, so the
     * length is checked. The pending fields are cleared for every request code, including ones
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(
                        mPendingRingtoneIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(
                        mPendingRingtoneIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(
                        mPendingRingtoneIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
        }

        mPendingRingtoneType = -1;
        mPendingRingtoneIndex = -1;

    }

    /**
     * Stores the request and asks the user to allow this app to modify system settings; OK opens
     * the system screen for this package with request code 50, and onActivityResult continues from
     * there.
     */
    private void requestWriteSettings(int type, int index) {

        mPendingRingtoneType = type;
        mPendingRingtoneIndex = index;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch(which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.gardedex.ncsmusic2018"));
                            Audio372906.this.startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            mPendingRingtoneType = -1;
                            mPendingRingtoneIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            mPendingRingtoneType = -1;
                            mPendingRingtoneIndex = -1;
                            break;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mPendingRingtoneType = -1;
                    mPendingRingtoneIndex = -1;
                }
            });

    }

    /**
     * Writing system settings needs this special grant only from Android 6.0 (API 23); older
     * versions always report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called by the lookup listeners with the result; clears the pending lookup and posts the
     * dialog work to the handler. For a non-empty result compared by reference, the title gets the
     * song title after two line separators, for example "Radio" and "Song" give "Radio\n\nSong"
     * where the separator is "\n". The stream block then lists status, listeners, peak, maximum
     * and bitrate. Artist, album and year are blanked, and the progress dialog is replaced by the
     * info dialog.
     */
    void showTrackInfo(
        final AudioItem pending,
        final PlaylistData data) {

        mPendingTask = null;
        mPendingItem = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    if (data != null && data != PlaylistData.empty()) {

                        String sep = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            mTrackInfoTitle =
                                pending.title + sep + sep + data.getSongTitle();
                        }
                        else {
                            mTrackInfoTitle =
                                pending.title;
                        }
                        mTrackInfoShoutcast =
                            getString(
                                data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else {
                        mTrackInfoTitle = pending.title;
                        mTrackInfoShoutcast = "";
                    }
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = pending.description;

                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);

                    isNewSource(pending.url);
                }
            });
        }
    }

    /**
     * False for a null source, and for the source stored in mLastBadHtml.
     */
    private boolean isNewSource(String source) {
        return source != null && !source.equals(mLastBadHtml);
    }

    // The track-info helpers end a lookup, prepare the fields and refresh the open dialog through these
    void stopTrackInfoLoading() {
        // Clears the lookup without touching the dialogs.
        mPendingTask = null;
        mPendingItem = null;
    }

    /**
     * Resets the scroll so the next fill starts at the top of the text.
     */
    void prepareTrackInfoFields() {
        mTrackInfoScrollY = 0;
    }

    /**
     * Reruns the fill step for dialog 2, so fields changed while the dialog is open show up in it.
     */
    void updateTrackInfoLayout() {
        if (mTrackInfoDialog != null) {
            onPrepareDialog(2, mTrackInfoDialog);
        }
    }

    /**
     * Set when dialog 2 is created, so updateTrackInfoLayout can refill it.
     */
    private Dialog mTrackInfoDialog;

    /**
     * Creates the managed dialogs, once per id until removeDialog: id 2 is the track-info alert,
     * whose OK and cancel both clear mShowingTrackInfo, and id 3 is an indeterminate progress
     * dialog whose cancel stops a pending lookup and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 2:

                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShowingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mShowingTrackInfo = false;
                    }
                }).create();
                mTrackInfoDialog = dialog;
                break;

            case 3:

                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task pending, cancelling only closes the dialog, without the
                        // removeDialog call.
                        if (mPendingTask != null) {
                            mPendingTask.cancel(true);
                            mPendingTask = null;

                            mPendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For id 3 it starts the lookup for mPendingItem, choosing the
     * stream, asset or remote task. For id 2 it fills the info view from the mTrackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 3:

                AudioItem pending = mPendingItem;
                if (pending != null) {

                    boolean isLiveStream = pending.type.isLiveStream();
                    // Live streams use ShoutcastInfoTask unless isNewSource rejects the URL, in
                    // which case the empty result is shown at once.
                    if (isLiveStream) {

                        final String source = pending.url;
                        boolean newSource = isNewSource(source);
                        if (newSource) {

                            mPendingItem = pending;
                            Audio372906PlaylistListener listener = new Audio372906PlaylistListener(this, pending);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener, new Audio372906ErrorToastTask(this));
                            mPendingTask = task;
                            task.execute(new String[]{source});

                        }
                        else {

                            showTrackInfo(pending, PlaylistData.empty());

                        }

                    }
                    else {

                        mPendingItem = pending;

                        Audio372906TrackInfoListener listener = new Audio372906TrackInfoListener(this, pending);
                        boolean fromAsset = pending.isAsset();
                        // Assets are opened by path inside the playlist folder, for example folder
                        // "audio" and url "a.mp3" give "audio/a.mp3"; an empty folder leaves the
                        // url as is.
                        if (fromAsset) {

                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener, new Audio372906ErrorToastTask(this));
                            mPendingTask = task;
                            try {
                                String filepath = pending.url;
                                String directory = mPlaylist.folder;
                                if (directory != null && !"".equals(directory)) {
                                    filepath = directory + "/" + filepath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filepath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                mPendingTask = null;
                                mPendingItem = null;

                                if (mHandler != null) {
                                    mHandler.post(new Audio372906TrackInfoTask(this, pending));
                                }
                            }

                        }
                        else {

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener, new Audio372906ErrorToastTask(this));
                            mPendingTask = task;
                            task.execute(new String[]{pending.url});

                        }

                    }

                }
                else {

                    // Without a pending item the progress dialog is removed, posted so the removal
                    // runs after the current show has finished.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                }
                break;

            case 2:

                // Nothing is filled unless the dialog should be visible and its view was inflated.
                if (mShowingTrackInfo && mTrackInfoView != null) {

                    TextView text = mTrackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing or empty title shows the track_has_no_title text instead of
                        // hiding the section.
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            text.setText(mTrackInfoTitle);
                        }
                        else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View line = mTrackInfoView.findViewById(R.id.artist_line);
                    text = mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.album_heading);
                    line = mTrackInfoView.findViewById(R.id.album_line);
                    text = mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.year_heading);
                    line = mTrackInfoView.findViewById(R.id.year_line);
                    text = mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    text = mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.description_heading);
                    line = mTrackInfoView.findViewById(R.id.description_line);
                    text = mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the view has laid out
                            // the new text; before layout a scroll has no room to move.
                            final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

        }
    }

    /**
     * Request code 50 is the return from the write-settings screen: if the permission is now
     * granted and a request is still pending, it continues to the storage-permission step;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (mPendingRingtoneType != -1 && mPendingRingtoneIndex != -1) {
                    requestRingtonePermission(
                        mPendingRingtoneType,
                        mPendingRingtoneIndex);
                }

            }
            else {
                mPendingRingtoneType = -1;
                mPendingRingtoneIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null telephony manager counts as having telephony; only a phone type of NONE makes this
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that external storage is mounted, that a playlist exists, that the index is valid and
     * that the track is not a live stream. A ringtone also needs telephony. Then
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type. Each failed check shows its own toast.
     */
    private void setRingtoneFromItem(final int index, final int type) {

        final String state = Environment.getExternalStorageState();
        boolean writable = Environment.MEDIA_MOUNTED.equals(state);
        if (writable) {
            if (mPlaylist != null) {

                AudioItem item = null;
                if (mPlaylist.isValidIndex(index)) {
                    item = mPlaylist.getItem(index);
                }

                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (!isLiveStream) {

                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        }
                        else {

                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.gardedex.ncsmusic2018.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.gardedex.ncsmusic2018.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            setIntent.putExtra("com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);

                        }

                    }
                    else {

                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneLabel(type)),
                            Toast.LENGTH_LONG).show();

                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(type)),
                Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(final int type) {
        String strType = null;
        switch(type){
            case RingtoneManager.TYPE_RINGTONE:
                strType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                strType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return strType;
    }

    /**
     * Builds "listening to …" text for an item. Present album, artist and genre are joined in that
     * order inside parentheses after the title, and a web link's URL follows after a space. For
     * example, title "Song", album "A" and genre "G" give "Song (A, G)". Without a title, the URL
     * alone is used; with neither, it returns an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean hasAlbum = (album != null && album.length() > 0),
                    hasArtist = (artist != null && artist.length() > 0),
                    hasGenre = (genre != null && genre.length() > 0);
                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                boolean isUrl = item.isWebLink();
                if (isUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            }
            else {
                String file = item.url;
                if (file != null && file.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Handles the control buttons. Previous and next go to the service only while it plays this
     * playlist; otherwise they move the local playlist's index and redraw the list, or report that
     * there is no playlist.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                if (mAudioService != null) {

                    // Play hands over the activity's playlist and starts at its current index, or
                    // at 0 when there is no playlist.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.restoreMode = 0;

                    Intent audioIntent = new Intent(
                        mAudioService.getPlayAction(),
                        null,
                        this,
                        mAudioService.getClass());
                    audioIntent.putExtra("com.gardedex.ncsmusic2018.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    Audio372906.getEventName();
                    getActivityTitleForAnalytics();
                }

            }
            else if (id == R.id.pause) {

                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }

            }
            else if (id == R.id.stop) {

                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }

            }
            else if (id == R.id.prev) {

                if (isPlayingPlaylist()) {
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                }
                else if (mPlaylist != null) {

                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                }
                else if (mPlaylist != null) {

                    mPlaylist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {

                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleOn = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffle, shuffleOn);

                }
                else {

                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleOff = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffle, shuffleOff);
                }

            }
            else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with
                // a toast.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        String repeatSingle = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatSingle);
                        break;
                    case ONE_TRACK:
                        String repeatAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAll);
                        break;
                    case ALL_TRACKS:
                        String repeatOff = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatOff);
                        break;
                    default:
                        break;
                }

            }
        }

    }

    /**
     * Disables the refresh item while work runs; if the menu has not been created, it records the
     * request so onCreateOptionsMenu can apply it.
     */
    private void startRefreshing() {
        if (mRefreshItem != null) {
            mRefreshItem.setEnabled(false);
            mStartProgressPending = false;
        }
        else {
            mStartProgressPending = true;
        }
    }

    /**
     * Re-enables the item if it exists and always drops a deferred request.
     */
    private void stopRefreshing() {
        if (mRefreshItem != null) {
            mRefreshItem.setEnabled(true);
        }
        mStartProgressPending = false;
    }

    /**
     * Looks up the seek bar again and syncs all controls with the service. While the service plays
     * this playlist, the bar gets the duration as maximum and the current position, a position or
     * duration of -1 shows as "0:00", the title is set only if none is shown yet, and the progress
     * updater starts while playing. Otherwise the controls reset to an idle "no track" state.
     * Without a seek bar in the layout nothing changes.
     */
    private void refreshPlayerUi() {

        mSeekBar = findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService != null && isPlayingPlaylist()) {

                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    int duration = mAudioService.getDuration();
                    mSeekBar.setMax(duration);

                    if (mTitleView == null || mStatusText == null ||
                        mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }

                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = mAudioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }

                }
                else {
                    mSeekBar.setProgress(0);
                }
                // User drags move the service only while it plays this playlist; the time label
                // follows the drag either way, while changes from setProgress are ignored.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (mAudioService != null) {
                                if (isPlayingPlaylist()) {
                                    mAudioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                setPlayButtonsVisible(mAudioService.isPlaying());
            }
            else {

                mSeekBar.setEnabled(false);

                mSeekBar.setProgress(0);

                setPlayButtonsVisible(false);

                setCurrentTime("0:00");

                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the playlist manager to load "Audio372906_playlist.json", passing the given age limit;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long max_file_age_millisecs) {

        Intent pmIntent = new Intent(
            "com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.action.LOAD",
            null,
            this,
            Audio372906_PlaylistManager.class);
        pmIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", "Audio372906_playlist.json");
        pmIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", max_file_age_millisecs);
        startService(pmIntent);

    }

    /**
     * The playlist is registered with the manager before the SAVE intent is sent, because the
     * service saves the manager's current playlist rather than anything carried in the intent.
     */
    private void savePlaylist() {

        Intent pmIntent = new Intent(
            "com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.action.SAVE",
            null,
            this,
            Audio372906_PlaylistManager.class);
        pmIntent.putExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.FILENAME", "Audio372906_playlist.json");

        Audio372906_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(pmIntent);

    }

    /**
     * Shows pause and hides play only when flag is true and the service plays this playlist; in
     * every other case play is shown and pause hidden, so the two never show together.
     */
    private void setPlayButtonsVisible(boolean flag) {
        boolean visible = false;
        if (flag && isPlayingPlaylist()) {
            visible = true;
        }
        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (visible) {
                mPlayButton.setVisibility(View.GONE);
            }
            else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (visible) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current image with the primary colour; SEQUENTIAL and any other
     * mode reset the shuffle icon with the dimmed colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        Drawable drawable;
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(
                        Audio372906.this.mSecondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(
                        Audio372906.this.mPrimaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(
                        Audio372906.this.mSecondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * primary colour; OFF and any other value use the plain icon in the dimmed colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {

        Drawable drawable;
        ImageView img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeat) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    img.setImageDrawable(drawable);
                    img.setColorFilter(
                        Audio372906.this.mSecondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    img.setImageDrawable(drawable);
                    img.setColorFilter(
                        Audio372906.this.mPrimaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    img.setImageDrawable(drawable);
                    img.setColorFilter(ThemeUtils.getAttrColor(
                        this,
                        R.attr.colorPrimary));
                    // This SRC_IN filter replaces the colorPrimary filter set just above, so
                    // ALL_TRACKS ends up in the same tint as ONE_TRACK.
                    img.setColorFilter(
                        Audio372906.this.mPrimaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    img.setImageDrawable(drawable);
                    img.setColorFilter(
                        Audio372906.this.mSecondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * The total-time view is looked up lazily and cached; without it the text is dropped.
     */
    private void setTotalTime(String value) {
        if (mTotalTimeView == null) {
            mTotalTimeView = findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(value);
        }
    }

    /**
     * mStatusText is updated even when the title view is missing, so checks on the status text
     * still work.
     */
    private void setTrackTitle(String value) {
        mStatusText = value;
        if (mTitleView == null) {
            mTitleView = findViewById(R.id.track_title);
        }
        if (mTitleView != null) {
            mTitleView.setText(value);
        }
    }

    /**
     * Needs the current-time view to be known; the label is made visible again because the blinker
     * may have stopped while it was hidden.
     */
    private void stopTitleBlink() {
        if (mTitleBlinker != null && mCurrentTimeView != null) {
            mTitleBlinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null cache service, or a null or empty name, counts as no file; otherwise the file at the
     * path the cache service gives for that name is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return mCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(mCacheService.getCachePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the current track when both lists match.
    private void syncServicePlaylist(Playlist playlist) {
        // If the service's playlist is not the activity's current one (callers have already set
        // that to playlist), it is replaced only when the track lists match. The current index is
        // then taken from the service's list when its item equals the service's current item.
        // Otherwise the new list is searched for that item, then for its URL. The service state is
        // copied over, and the new list is handed to the service.
        if (mAudioService != null && playlist != null) {
            Playlist activePlaylist = mAudioService.getPlaylist();
            if (activePlaylist != null) {

                Playlist.prepareSync();
                if (!activePlaylist.isSame(Audio372906.this.mPlaylist)) {

                    if (!activePlaylist.hasSameTracks(playlist)) {
                        // Different tracks: the service keeps playing its own list untouched.
                        return;
                    }

                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(
                        activePlaylist.getItem(index),
                        mAudioService.getCurrentItem())) {

                        AudioItem current = mAudioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUrl(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }

                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }

                }

                // Reached only when the service already had a playlist, so the new list starts in
                // the service's state.
                playlist.state = mAudioService.getState();

            }

            mAudioService.setPlaylist(playlist);
            mAudioService.restoreMode = 0;
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring them all unless the service plays
     * this playlist. State changes adjust the title, buttons, seek bar and blinking and then
     * redraw the list. Position changes move the seek bar. Text changes set the title. Error
     * messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!Audio372906.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.gardedex.ncsmusic2018.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.STATE");
                intent.getIntExtra("com.gardedex.ncsmusic2018.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is not a State name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Preparing:

                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);

                        stopTitleBlink();

                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Stopped:

                        if (mSeekBar == null) {
                            mSeekBar = findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        setPlayButtonsVisible(false);

                        stopTitleBlink();

                        // On stop, a real title is blanked to "", while an existing no_track text
                        // is left in place.
                        if (mStatusText != null &&
                            !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        refreshPlayerUi();

                        // Set after refreshPlayerUi, which already chose the button visibility
                        // from the service's playing flag.
                        setPlayButtonsVisible(true);

                        stopTitleBlink();

                        break;

                    case Paused:
                        setPlayButtonsVisible(false);

                        if (mTitleBlinker != null) {
                            mTitleBlinker.start();
                        }

                        break;

                    default:
                        break;

                }

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.gardedex.ncsmusic2018.broadcast.POSITION_CHANGED".equals(action)) {

                if (mSeekBar != null) {
                    int nowPlayingSeekPosition = intent.getIntExtra("com.gardedex.ncsmusic2018.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(nowPlayingSeekPosition);
                    setCurrentTime(TimeFormatter.format(nowPlayingSeekPosition));
                }

            }
            else if ("com.gardedex.ncsmusic2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped and a real title is shown is replaced with "", so the title stays blank
                // after stopping.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (mAudioService != null &&
                    mAudioService.getState() == AudioService.State.Stopped &&
                    mStatusText != null &&
                    !mStatusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            }
            else if (!"com.gardedex.ncsmusic2018.broadcast.TRACK_CHANGED".equals(action) &&
                "com.gardedex.ncsmusic2018.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.gardedex.ncsmusic2018.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Called when a new Intent is received by this BroadcastReceiver.
        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Called when a new Intent is received by this BroadcastReceiver.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.gardedex.ncsmusic2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardedex.ncsmusic2018.SetRingtoneService.ERROR".equals(action);
            }

        }

    }

    /**
     * Applies playlist-manager results. A loaded or expanded playlist replaces the activity's with
     * the stored modes applied, is synced to the service, shown, and reflected in the indicators.
     * A failed load triggers expansion. An expansion error re-enables refresh.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Called when a new Intent is received by this BroadcastReceiver.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before mPlaylist is replaced, so it compares the service's list with
                // the old activity playlist; when true, the service is switched to the new list
                // below.
                boolean resetPlaylist = mAudioService != null &&
                    (mAudioService.getPlaylist() == null ||
                        mAudioService.getPlaylist().hasSameTracks(Audio372906.this.mPlaylist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist = Audio372906_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    Audio372906.this.mPlaylist = playlist;
                    Audio372906.this.mPlaylist.repeatMode = mode;
                    Audio372906.this.mPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(Audio372906.this.mPlaylist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again right away, which writes back the modes
                    // applied above.
                    savePlaylist();

                    if (resetPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.restoreMode = 0;
                    }

                    refreshPlayerUi();

                    if (mAudioService != null &&
                        isPlayingPlaylist() &&
                        mAudioService.getState() == AudioService.State.Paused) {
                        if (mTitleBlinker != null) {
                            mTitleBlinker.start();
                        }
                    }

                }

            }
            else if ("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or too old saved file leads to a full expansion from the resource
                // arrays.
                expandPlaylist();

            }
            else if ("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except the save, since expandPlaylist already asks
                // the manager to save after expanding.
                boolean resetPlaylist = mAudioService != null &&
                    (mAudioService.getPlaylist() == null ||
                        mAudioService.getPlaylist().hasSameTracks(Audio372906.this.mPlaylist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist = Audio372906_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    Audio372906.this.mPlaylist = playlist;
                    Audio372906.this.mPlaylist.repeatMode = mode;
                    Audio372906.this.mPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(Audio372906.this.mPlaylist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resetPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.restoreMode = 0;
                    }

                }

                // Refresh is re-enabled even when the manager returned no playlist.
                stopRefreshing();

            }
            else if ("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.gardedex.ncsmusic2018.Audio372906.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.gardedex.ncsmusic2018.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // Only ERROR_EXPANDING changes anything here, re-enabling refresh; the other
                    // statuses fall through with no action.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status){
                        case ERROR_SAVING:

                            break;
                        case ERROR_LOADING:

                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();

                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }

    /**
     * Walks the playlist on a background thread and brings cache entries in line with the disk,
     * the network and playback, reporting whether any entry changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; the background thread reads the playlist and
         * services through it.
         */
        Audio372906 activity;

        /**
         * With a playback service, it also queues downloads on mobile data and marks the playing
         * item; without one, it only reconciles the downloaded marks. Both loops stop early once
         * the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if (activity.mPlaylist != null && activity.mCacheService != null) {
                boolean wifiAvailable = NetworkUtils.isWifiConnected();
                boolean gprsAvailable = NetworkUtils.isMobileConnected();
                if (activity.mAudioService != null) {

                    boolean sameAsService =
                        activity.mPlaylist.hasSameTracks(activity.mAudioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used for
                    // comparison, and the playing-item steps below also require sameAsService.
                    AudioItem nowPlaying = sameAsService ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int fileCount = activity.mPlaylist.size();
                    for (int fileIndex = 0; fileIndex < fileCount && !isCancelled(); fileIndex++) {
                        AudioItem file = activity.mPlaylist.getItem(fileIndex);
                        if (file != null) {
                            String fromUri = file.url;
                            boolean fileNowPlaying = file.isSameAs(nowPlaying);
                            if (activity.mCacheService.isTracked(fromUri)) {
                                CacheItem cache = activity.mCacheService.getCacheItem(fromUri);
                                if (cache.downloaded) {

                                    // A saved entry stays saved only if Wi-Fi is available and
                                    // its file still exists on disk. Otherwise
                                    // the saved mark is cleared.
                                    boolean foundSave = wifiAvailable &&
                                        activity.cachedFileExists(fromUri);
                                    if (!foundSave) {

                                        activity.mCacheService.setCacheFlag(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    boolean foundSave = wifiAvailable &&
                                        activity.cachedFileExists(fromUri);
                                    if (foundSave) {
                                        activity.mCacheService.setCacheFlag(fromUri, true);
                                    } else {
                                        activity.mCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = cache.status;
                                // Queued entries start downloading when a mobile connection is
                                // reported, provided the track is cacheable and not a live stream.
                                if (gprsAvailable &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                    if (file.isCacheable() && !file.type.isLiveStream()) {
                                        activity.mCacheService.download(file.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                    (!sameAsService || !fileNowPlaying)) {

                                    activity.mCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (sameAsService && fileNowPlaying) {

                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.mCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                }

                else {

                    int fileCount = activity.mPlaylist.size();
                    for (int fileIndex = 0; fileIndex < fileCount && !isCancelled(); fileIndex++) {
                        AudioItem file = activity.mPlaylist.getItem(fileIndex);
                        if (file != null) {
                            String fromUri = file.url;
                            if (activity.mCacheService.isTracked(fromUri)) {
                                CacheItem cache = activity.mCacheService.getCacheItem(fromUri);
                                if (cache.downloaded) {
                                    boolean foundSave = wifiAvailable &&
                                        activity.cachedFileExists(fromUri);
                                    if (foundSave) {
                                        // A downloaded entry whose file is still there needs no
                                        // change, so the loop moves on.
                                        continue;
                                    }
                                    activity.mCacheService.setCacheFlag(fromUri, false);
                                    updated = true;
                                } else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean foundSave = wifiAvailable &&
                                        activity.cachedFileExists(fromUri);
                                    if (foundSave) {
                                        activity.mCacheService.setCacheFlag(fromUri, true);
                                    } else {
                                        activity.mCacheService.setCacheStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }

                }

            }

            // The result is boxed because the raw AsyncTask type returns Object.
            return new Boolean(updated);

        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * doInBackground has a single return of a Boolean, so the cast holds; the list is redrawn
         * only if something changed, the task was not cancelled and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object updated) {
            boolean modified = ((Boolean) updated).booleanValue();

            if (!isCancelled() && modified && activity.mRecyclerView != null) {

                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        }

    }

}
