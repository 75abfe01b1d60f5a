/*
 * Runs a playlist screen that builds its track list from resource arrays, or has a playlist
 * manager service load or expand a saved one, and mirrors a player service in transport buttons, a
 * seek bar and time labels. onStart binds the player and cache services and registers local
 * broadcast receivers; onStop saves, unbinds and unregisters them, so handlers check the service
 * fields and cached views for null. Commands reach the player as started intents, and receivers
 * feed state, position, title and playlist events back. A row context menu routes by group id to
 * playback, caching, sharing, track info and sound settings behind permission checks.
 */
package com.elrivia.remix.populer;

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
 * Serves as the click listener for every header button set up in onCreate, and receives row taps
 * and row context menus through PlaylistAdapter's two listener interfaces.
 */
public class Audio552131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnRowContextMenuListener {

    /**
     * Dialog ids for showDialog: choosing a row's track info opens DIALOG_GETTING_TRACK_INFO,
     * whose preparation starts the fetch, and showTrackInfo then swaps it for DIALOG_TRACK_INFO
     * filled with the results.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by all instances of this screen; isParentReachable asks it about the parent with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request codes 1 to 3 double as the kind of sound being set: they are passed to
     * requestPermissions and kept in pendingRequestCode, and ensureStorageAndSet and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private static final int REQUEST_ACCESS_AUDIO_RINGTONE = 1;
    private static final int REQUEST_ACCESS_AUDIO_NOTIFICATION = 2;
    private static final int REQUEST_ACCESS_AUDIO_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell its return from any other result.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Starting value of the five menu flags below; with it true, the share, ringtone, notification
     * and alarm entries all appear.
     */
    private static boolean enabledByDefault = true;

    /**
     * Resource id of the app's label, used as the fallback subject of the share text.
     */
    int appLabelId = -1;

    /**
     * Sound request waiting on a permission step: the request code and playlist row to use once
     * write-settings or storage access is granted. -1 in either means nothing is pending; every
     * denial, cancel and completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared against the no_track string by the receivers and
     * updateNowPlayingUi.
     */
    private String statusText;
    /**
     * Toolbar swatch color painted behind the music controls when onToolbarSwatchReady receives
     * one other than -1.
     */
    private int swatchColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Player service taken from the binder in playerConnection; null until the first connection,
     * and onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart and unregistered and nulled in
     * onStop, so a non-null field means a registered receiver.
     */
    private AudioServiceReceiver serviceReceiver;

    /**
     * Cache service from cacheConnection; onStop unbinds it and sets this back to null, so
     * context-menu and sync code falls back to intents or skips work while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Result of the last bindService call for the cache, cleared on disconnect and in onStop; a
     * false value makes the next onStart try again.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A single Toast kept by showToast, so each message reuses it instead of building a new one
     * per call.
     */
    private Toast toast = null;

    /**
     * Sync task started on each cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;
    /**
     * Tint for the transport buttons and time labels; applyThemeColors replaces both colors with
     * theme colors in onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true when the player connection reports in; bindRequested turns true as
     * soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind whose connection never arrived is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Per-screen switches for the context menu entries and the share toolbar action; each is
     * checked both when building a menu and again when handling its selection.
     */
    private boolean ringtoneMenuEnabled = enabledByDefault;
    private boolean notificationMenuEnabled = enabledByDefault;
    private boolean alarmMenuEnabled = enabledByDefault;
    private boolean shareMenuEnabled = enabledByDefault;
    private boolean shareActionEnabled = enabledByDefault;

    /**
     * Phase of the paused-time blink; each blinker tick applies it to the current time label and
     * then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Made when the activity object is created, so runnables posted to it run on that thread's
     * looper, where the dialogs and views are touched.
     */
    private final Handler handler = new Handler();

    /**
     * When true, refreshPlaylistView or the player connection plays track 0 once both the playlist
     * and the service exist, then clears it.
     */
    private boolean startPending;
    /**
     * Row to play once the service connects, from the launching intent's AutoPlayTrack extra; -1
     * means none. It is read only on a fresh start and reset to -1 after its first use, whether or
     * not the track was actually started.
     */
    private int autoPlayTrack = -1;

    /**
     * Playlist shown in the list. It may be replaced by the service's own instance when the
     * connection finds the same list, or by the manager's copy after a load or expand, so other
     * code re-reads the field rather than holding on to it.
     */
    private Playlist playlist;
    /**
     * Whether the refresh menu item is kept; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu
     * starts the spinner then, which clears it.
     */
    private boolean progressPending;
    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager; it selects the load, save and restart paths.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Row list; the layout must contain R.id.recycler, since this view and its adapter are used
     * without a null check in several handlers.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private ServiceHolder pendingServiceHolder;

    /**
     * Refresh item whose action view serves as the spinner; null before the menu is created or
     * when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track info dialog state, saved and restored with the instance so an open dialog reappears
     * with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Row whose details are being fetched; non-null means a lookup is running, and it is saved so
     * a recreated screen can tell.
     */
    AudioItem trackInfoItem;
    /**
     * Running background lookup, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    BackgroundTask trackInfoTask;
    /**
     * Stream address whose status fetch last failed, compared by isNewHtml; volatile, so a write
     * made on any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Builds the analytics event name by lowercasing the type and adding a suffix: "Audio" gives
     * "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared parent checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the parent screens come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the header controls and the list, restores saved track info and refresh state, and
     * then either builds a static playlist from the resource arrays at once or asks the playlist
     * manager to load or expand one, whose result arrives later through PlaylistManagerReceiver.
     * The player is not bound yet; onStart does that, and the connection finishes any pending
     * autoplay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart needs it to register the three receivers and before onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552131_activity_title);

        // optional header
        ViewStub headerStub = (ViewStub) findViewById(R.id.music_controls);
        if (headerStub != null) {
            headerStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id declared in its own layout
            // instead of taking a new one.
            headerStub.setInflatedId(View.NO_ID);
            if (headerStub.inflate() == null) {
                headerStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the other buttons are looked up once only to attach
        // the listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Every header control is optional in the layout, so each is null-checked before onClick
        // is attached.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
    // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
    // layout of itself on each notifyDataSetChanged.
    playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 means the app label has not been looked up yet.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getLabelId(this);
        }

        // initialize state
        boolean currentlyProgressing = false;
        // Restoring from a bundle: these keys mirror onSaveInstanceState exactly, including the
        // "LastBad7Html" spelling, so renaming one side alone loses the value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a lookup was under way; currentlyProgressing then forces
            // the playlist load below to use a maximum age of 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                currentlyProgressing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved header title back before any service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Whether the refresh spinner was pending, whether the refresh item was shown and
            // whether the list needs expanding all come back from the bundle, so the menu looks
            // the same after rotation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity has played its intent's track already.
        if (intent != null && savedInstanceState == null) {
            // Row to play once the service connects; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // No start is pending at creation; only autoPlayTrack can ask for playback from here.
        startPending = false;

        // if there is a saved playlist use it, otherwise build a default playlist
        if (!Audio552131_PlaylistManager.isLoadingOrExpanding(this)) {
            // No manager job is running: an expandable list is loaded from its saved file with the
            // refresh action shown, while a static list is built right here from the four resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio552131_track_types, R.array.Audio552131_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when the screen was rebuilt with track info open or being
                // fetched, else 86400000 ms, which is 24 hours (24 x 60 x 60 x 1000).
                long maxAge = (showingTrackInfo || currentlyProgressing) ? 0 : 86400000;
                refreshPlaylist(maxAge);
            } else {
                // this is a static playlist, no need to expand it again
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must equal the one set in expandPlaylist, because playlists are compared
                // by isSameAs() to decide whether the service is playing this list.
                builder.id = "Audio552131" + "/playlist_994302_245788_552131";
                // The four arrays must line up by index, giving the file, title, description and
                // type of each track.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio552131_track_files,
                        R.array.Audio552131_track_titles,
                        R.array.Audio552131_track_descriptions,
                        R.array.Audio552131_track_types
                );
                // The static list takes the stored shuffle and repeat modes and this class's name
                // as owner, the same fields expandPlaylist sets on its list.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {    // loading or expanding
            // A manager job is still running: a fresh start works out expandability itself, while
            // a recreated screen already restored it and needRefreshAction from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552131_track_types, R.array.Audio552131_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner, not a plain load; it stops when PLAYLIST_EXPANDED
            // or an ERROR_EXPANDING broadcast arrives.
            if (Audio552131_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // make sure the hardware volume controls are assigned to the music audio stream by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad makes the same call again later.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no explicit theme color, so applyThemeColors takes the toolbar theme's primary
        // color.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog and written only while the dialog is
        // showing; otherwise the key is absent and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager reports it is saving or expanding, leaving that
        // job's result in place.
        if (playlistExpandable && !Audio552131_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled first: its loop checks isCancelled on each row and reads cacheService, which
        // is set to null just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding covers a bind still waiting for its connection as well as one that completed.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Dropped so the next setTrackTitle or updateNowPlayingUi looks the views up again.
        titleView = null;


        seekBar = null;

        // Clearing progressPending here also keeps the spinner from coming back when the menu is
        // rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind the service so we can make changes on the player

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed, but binding alone does not run the service's onStartCommand.
            Intent intent = new Intent("com.elrivia.remix.populer.audio.action.START", null, Audio552131.this, AudioService.class);
            intent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent through the same
        // app-local manager reach these receivers.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrivia.remix.populer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elrivia.remix.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elrivia.remix.populer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elrivia.remix.populer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elrivia.remix.populer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrivia.remix.populer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elrivia.remix.populer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Drawn before the player has connected, so this shows the idle header; onServiceConnected
        // redraws it.
        updateNowPlayingUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio552131_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000);  // check for new playlist every 24 hours
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the list menu, then pins or removes the share action and keeps or removes the
     * refresh item according to the flags. refreshMenuItem is captured here so the spinner methods
     * can reach it, and a spinner requested earlier through progressPending starts now.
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
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they stay in step with changes made through the header indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks the "off" entry; every other shuffle mode checks "on".
                MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatMenuId;
                // An unknown repeat mode checks "off", the same as OFF itself.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatMenuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items, returning true for those it fully handled and passing the rest to
     * the superclass, including both shuffle items after their mode has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll and player state before a manual refresh, since the expanded list
            // will replace the adapter's data.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat changes need a loaded playlist; without one the item is passed on to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String listeningToText = "";
                // Share text from the player: the listening_to string around the now-playing text
                // unless that is empty or reads no_track, then a space and the item's URI when the
                // item allows sharing it.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    listeningToText = listeningToText(currentTrack);
                }

                // Last resort: share the app's label.
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppUtils.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;

            // Stop goes to the service as a started intent using the action name the service
            // itself reports.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Pushes the current playlist into the list, restores the saved scroll row and, when the
     * service is bound, starts any pending playback. The adapter is created once with the row
     * layout; later calls only swap its playlist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552131));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row saved by savePlaybackState; 0 when nothing was
        // saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int pos = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Playback starts only with both a playlist and a bound service; otherwise the pending
        // request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            // handle the optional selected item
            if (autoPlayTrack >= 0) {
                // The intent's track plays only if the service is stopped, or paused on another
                // list. If it is playing, or paused on this list, the request is dropped so the
                // current session continues: a service paused on this list keeps its position and
                // an AutoPlayTrack of 3 is discarded.
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a start request nothing is played here.
                if (!startPending) {
                    return;
                }
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            }
            startPending = false;
        }
    }

    /**
     * Asks the playlist manager to expand the track arrays: it stores a playlist with this list's
     * id and modes as the manager's current list, then starts the EXPAND action with the four
     * array ids and the file name. The SAVE_AFTER_EXPANDING extra asks for the result to be
     * written to that file; the finished list comes back through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elrivia.remix.populer.Audio552131.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552131_PlaylistManager.class);

        // The identity and mode fields set here match the static list built in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio552131" + "/playlist_994302_245788_552131";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        // save the initial playlist so the manager can expand it
        Audio552131_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids travel in the intent; the array contents stay in the app's resources.
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552131_track_files);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552131_track_titles);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552131_track_descriptions);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552131_track_types);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", "Audio552131" + "_playlist.json");
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);


        // Starts the spinner now, or marks it pending until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as its maximum age.
     * The answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elrivia.remix.populer.Audio552131.PlaylistManager.action.LOAD", null,
                this, Audio552131_PlaylistManager.class);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", "Audio552131" + "_playlist.json");
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Parks the sound request and asks, through a confirm dialog, to open the system screen that
     * grants write-settings access. Only OK opens it, with startActivityForResult so
     * onActivityResult can resume the request; Cancel, any other button and dismissal all clear
     * the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives this same listener to both buttons, so the
                        // button id decides what happens.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.elrivia.remix.populer"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Keeps statusText even when no title view exists, and looks the view up lazily because onStop
     * and playTrack drop the cached one.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Ignores null or empty messages; otherwise updates the shared toast's text and shows it.
     */
    private void showToast(String message) {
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

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry carries the row index as its item id and its action
     * as its group id, which onContextItemSelected switches on. An invalid row or a missing
     * playlist leaves the menu empty.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int listIndex) {
        // put the list index into the item's itemId
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) needs an item; without one the header falls back to a
                // generic title.
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only where canUseRingtone finds a phone radio.
            if (ringtoneMenuEnabled && canUseRingtone()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
            // Playback entries (14, 16, 17) follow the row's state; the cache entries (11 to 13,
            // 18, 19) fit cacheable tracks and follow their cache state.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(listIndex);
            // current already implies a bound service, so these audioService calls never see null.
            // A playing current row offers pause; any other row, including a paused current one,
            // offers play.
            if (current && audioService.isPlaying()) {
                menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(14, listIndex, 0, R.string.audio_context_menu_play);
            }
            // Stop appears only for the current row while the service is not stopped, so a paused
            // current row gets both play and stop.
            if (current && !audioService.isStopped()) {
                menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
            }
            // Cache entries are for cacheable files only, never live streams; without a bound
            // cache service the state comes from CacheItem.empty().
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                CacheItem cacheItem = (cacheService != null ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty());
                // A queued or downloading file offers cancel, a cached one offers delete, and
                // anything else offers download-and-play and download; replay (18) is added in all
                // three cases.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                }
                menu.add(18, listIndex, 0, R.string.audio_context_menu_replay);
            }
        }
    }

    /**
     * Carries out a row action chosen from the menu built in onCreateRowContextMenu. Groups 11 to
     * 19 cover caching and playback: 11 download and play, 12 download, 13 cancel, 14 and 15 play,
     * 16 pause, 17 stop, 18 replay from the start, 19 delete the download. Handled groups return
     * true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateRowContextMenu puts the playlist index in each item's id and the action in its group
        // id: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. An id of -1 is left to
        // the superclass.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);   // not our menu
        }
        int groupId = item.getGroupId();
        // Track info only records the row and opens the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first; with it the storage step
                    // runs now, otherwise the request waits in pendingRequestCode and
                    // pendingTrackIndex until onActivityResult.
                    if (canWriteSettings()) {
                        ensureStorageAndSet(REQUEST_ACCESS_AUDIO_RINGTONE, listIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ACCESS_AUDIO_RINGTONE, listIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet(REQUEST_ACCESS_AUDIO_NOTIFICATION, listIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ACCESS_AUDIO_NOTIFICATION, listIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet(REQUEST_ACCESS_AUDIO_ALARM, listIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ACCESS_AUDIO_ALARM, listIndex);
                    }
                }
                break;
            case 4:
                // Sharing uses the row's own details through listeningToText rather than the
                // player's now-playing text.
                if (shareMenuEnabled) {
                    String listeningToText = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            listeningToText = listeningToText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                        AppUtils.getLabel(this, appLabelId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a PendingIntent that plays this row on the player service and hands it to the
            // cache service with the download. The play intent names the row, the playlist id and
            // the manager's action prefix, and nests a second PendingIntent that loads the saved
            // file Audio552131_playlist.json.
            case 11:
                // play the track once it has been downloaded to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each of the two PendingIntents takes its request code from
                        // IdGenerator.next(); PendingIntents whose intents differ only in extras
                        // otherwise match one another.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.elrivia.remix.populer.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552131_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elrivia.remix.populer.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio552131_PlaylistManager.createLoadIntent(this,
                                "Audio552131_playlist.json");
                        playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent could be made, no download starts and a toast
                        // reports it.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with the same URI, an autoplay flag and the
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.elrivia.remix.populer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download without playing: queued on the bound service, or sent as a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.elrivia.remix.populer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; with none, the selection is consumed without
            // effect.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(listIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track in this same
            // list, and first reset seekOnPrepare and autostart on the service.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Replay zeroes the stored position of the row's file in the cache service; for the
            // service's current track it also seeks the player to 0. The list is redrawn only when
            // one of these happened, so with no cache service and another row nothing changes.
            case 18:
                // start the track over from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.seekOnPrepare = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(listIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(listIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes to the bound cache service directly, or to a DELETE intent that starts
            // it.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.elrivia.remix.populer.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the current playlist with the manager through its static setter before starting SAVE,
     * since the intent carries only the file name; the manager's PLAYLIST_SAVED reply is ignored
     * by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elrivia.remix.populer.Audio552131.PlaylistManager.action.SAVE", null,
                this, Audio552131_PlaylistManager.class);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", "Audio552131" + "_playlist.json");

        Audio552131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Writes the first fully visible row, the player state name and the current track index to
     * this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is saved as 0 so the
            // restore scrolls to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the label up once and caches it; unlike the title view, onStop leaves this field set.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes a row current and tells the player to play it. The row's item is read through the
     * adapter; nothing is sent when that item or the service is absent, though the playlist's
     * current index has already moved.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;

        if (item != null && audioService != null) {
            // The service gets this screen's playlist object before the play intent, so
            // TRACK_INDEX refers to these rows.
            audioService.setPlaylist(playlist);
            audioService.seekOnPrepare = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", listIndex);

            startService(intent);

            titleView = null;
            // When no connection has been reported yet, the play intent is also used to bind;
            // onServiceConnected redraws the header once it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Dispatches the header buttons. Pause and stop go straight to the service. Previous and next
     * drive the service when it holds this list, and otherwise only move the playlist's current
     * row and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // handler for the buttons and indicators

        int id = v.getId();
        // Play gives the service this screen's playlist, then a play intent for its current row,
        // or row 0 with no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.seekOnPrepare = 0;

                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL turns to SHUFFLE, and any other stored mode turns to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Chooses the active and inactive tints and applies them: active to play, pause, previous,
     * next, the title and both times; inactive to the shuffle and repeat indicators, which
     * updateModeIndicators later tints by mode.
     */
    private void applyThemeColors(int themeColor) {
        // -1 takes the toolbar theme's primary color; with no toolbar theme the active color keeps
        // its earlier value.
        if (themeColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getStyle(this, toolbarTheme));
            }
        } else {
            activeColor = themeColor;
        }

        // the inactive color is derived from the toolbar theme when there is one
        inactiveColor = activeColor;
        // Without a toolbar theme the inactive tint equals the active one, so the mode indicators
        // look the same on or off.
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getStyle(this, toolbarTheme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        // other buttons

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Builds each managed dialog once per id; showDialog reuses it until removeDialog, and
     * onPrepareDialog refreshes its content on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        });
                // OK and cancel both clear showingTrackInfo, so a later save does not reopen the
                // dialog after recreation.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();


            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels a running lookup and removes the dialog so the
                // next request builds it anew; with no task running it only closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the track info dialog from the stored fields, or for the progress dialog starts the
     * lookup that ends in showTrackInfo. Each info section has a heading, a divider and a text
     * view, shown only when its text is non-empty and hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Returns without painting if the dialog is not marked as showing or was built without
            // its view.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or null title falls back to the track_has_no_title string.
                String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                titleView.setText(titleText);
            }

            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // restore the saved scroll position after the dialog is laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The saved scroll is restored only along with a description, and posted so it
                    // runs after the dialog has laid out the new text.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Lookup path by item type: live streams fetch station status unless the last fetch
            // for the same address failed, asset tracks open from the app's assets, and everything
            // else is fetched by URI.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // read the station status in a background thread. A failed fetch
                        // remembers the station URL so isNewHtml returns false for it next time.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio552131ItemCallback(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);

                    } else {
                        // A known-bad address skips the network and shows the track with empty
                        // station info.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    TrackInfoCallback infoFinished = new Audio552131TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(infoFinished);
                        trackInfoTask = task;
                        try {

                            String url = item.uri;
                            String folder = playlist.folder;
                            // Asset paths take the playlist folder as a prefix when it is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened the lookup is abandoned and a
                            // runnable is posted, so the dialog change happens after this
                            // preparation returns.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio552131ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        InfoFetchTask task = new InfoFetchTask(infoFinished);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With nothing to look up, removal is posted so it happens after this preparation
                // finishes, and says so.
                if (handler != null) {
                    handler.post(new Audio552131ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * Ends the lookup state at once, then posts the dialog switch so it runs on the handler's
     * thread after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {

                // The spinner is removed rather than dismissed, so its next use builds a fresh
                // dialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // No station info leaves only the track title and an empty station section, which
                // onPrepareDialog hides.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String separator = System.getProperty("line.separator");
                    // With a song title the two are stacked around a blank line: station "Radio"
                    // and song "Tune" give "Radio", two line separators, then "Tune".
                    trackInfoTitle = (info.getSongTitle().length() > 0 ?
                            item.title + separator + separator + info.getSongTitle() :
                            item.title);

                    // Station summary, one line each: online for a non-zero status and offline for
                    // zero, then current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                    trackInfoShoutcast += separator;

                    trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    trackInfoShoutcast += separator;

                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                    trackInfoShoutcast += separator;

                    trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                    trackInfoShoutcast += separator;

                    trackInfoShoutcast += getString(R.string.metadata_bitrate,
                            info.bitrate);
                }
                // Artist, album and year are cleared, so those rows stay hidden for a station.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The description comes from the playlist item for streams and files alike.
                trackInfoDescription = item.description;

                // A new result always opens at the top; only a restored dialog uses a saved
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog leads to onPrepareDialog, which reads the fields set above.
                showDialog(DIALOG_TRACK_INFO);


                isNewHtml(item.uri);
            }
        });
    }

    // Ends the finished track info lookup, as showTrackInfo does first
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // Starts the new track info at the top; onPrepareDialog puts the fields into the views
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops a track info dialog built for earlier text, so showDialog builds it anew
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Reads the shuffle mode from the player preferences, defaulting to SEQUENTIAL when none is
     * stored; a stored name that is not a ShuffleMode constant makes valueOf throw. The playlist,
     * then the service, then SEQUENTIAL are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {


        Playlist.ShuffleMode shuffleMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Applies a shuffle mode to the screen's playlist and the service's, updates the indicator,
     * stores the mode and optionally toasts. Turning shuffle on reshuffles the screen's list; the
     * service's list is reshuffled only if its order differs from the screen's or there is no
     * screen list, so one list held by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon with
     * the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;

                case SHUFFLE:
                    colorFilter = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode under the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Sets the mode on the service and on the screen's playlist, then the indicator, preferences
     * and optional toast. Unlike shuffle it goes through the service's own setRepeatMode rather
     * than the service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint; ALL_TRACKS uses the plain icon and ONE_TRACK
     * the single-track icon, both ending with the active tint applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the stored modes; called after a playlist is adopted and when
     * the player connects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Expands the refresh item's action view as the spinner. If the menu does not exist yet,
     * progressPending stays true and onCreateOptionsMenu starts the spinner once it finds the
     * item.
     */
    private void startRefreshAnimation() {
        progressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * Collapses the spinner if it is shown and cancels any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Empties the seek bar and shows 0:00 after playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows pause and hides play only when state is true and the service holds this screen's list;
     * in every other case play is shown and pause hidden, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean state) {

        boolean playingCurrentPlaylist = (state && isPlayingCurrentPlaylist() ? true : false);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);   // hide when the player is playing the current playlist
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);  // hide when the player is stopped or playing a different playlist
            }
        }
    }

    /**
     * Redraws the header from the service. Without a service, or with the service on another list,
     * it shows the idle header: disabled seek bar, 0:00 times, the no_track title and no blinking.
     * Otherwise it enables seeking, sets the range and times from the service, starts the
     * once-per-second updater while playing and sets the play and pause buttons.
     */
    private void updateNowPlayingUi() {

        // Looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the header only when none is shown yet or it
                    // reads no_track, so a message set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeString;
                    // -1 from getCurrentPosition or getDuration means unknown and is shown as
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        timeString = TimeFormat.format(totalDuration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);

                    // One update is scheduled here; progressUpdater then reschedules itself each
                    // second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // the user has grabbed the progress SeekBar's handle
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code also reaches this
                        // callback and must not seek. The label follows the drag even when the
                        // service has moved to another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                // initially set the playPause button to whatever the service
                // is doing; this may change when the state changes
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Private preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which holds the scroll row and player state.
     */
    private SharedPreferences getPlayerPreferences() {

    return getSharedPreferences("com.elrivia.remix.populer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Formats a row for sharing: the title, then any artist, album and year in parentheses
     * separated by commas, then the URI when the item allows it. Title "Song", artist "Band" and
     * year "1999" give "Song (Band, 1999)". A row with no title uses its URI alone. The result is
     * wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem audioItem) {
        String titleText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                titleText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum) {
                            titleText += ", ";
                            titleText += album;
                        }
                        if (hasYear) {
                            titleText += ", ";
                            titleText += year;
                        }
                    } else if (hasAlbum) {
                        titleText += album;
                        if (hasYear) {
                            titleText += ", ";
                            titleText += year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    titleText = audioItem.uri;
                }
            }
        }
        titleText = getString(R.string.listening_to, titleText);
        return titleText;
    }

    /**
     * Storage step for setting a sound: with write access to external storage the sound is set at
     * once, otherwise access is requested, after an explanation when Android says a rationale is
     * due. The request code and row are parked first so onRequestPermissionsResult can finish the
     * job; codes 1, 2 and 3 select ringtone, notification and alarm.
     */
    private void ensureStorageAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode becomes the permission request code,
                                        // so the result is routed by sound type.
                                        ActivityCompat.requestPermissions(Audio552131.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                // onRequestPermissionsResult will be called
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // onRequestPermissionsResult will be called
            }
        } else {
            switch (requestCode) {
                case REQUEST_ACCESS_AUDIO_RINGTONE:
                    setAsSound(RingtoneManager.TYPE_RINGTONE, trackIndex);
                    break;
                case REQUEST_ACCESS_AUDIO_NOTIFICATION:
                    setAsSound(RingtoneManager.TYPE_NOTIFICATION, trackIndex);
                    break;
                case REQUEST_ACCESS_AUDIO_ALARM:
                    setAsSound(RingtoneManager.TYPE_ALARM, trackIndex);
                    break;
                default:
                    break;
            }
            // Cleared after a direct set; on the asking paths they stay set for
            // onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a parked sound request when the first result is granted; a denial or an empty
     * result drops it. The pending values are cleared afterwards in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_AUDIO_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
                }
                break;
            }
            case REQUEST_ACCESS_AUDIO_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
                }
                break;
            }
            case REQUEST_ACCESS_AUDIO_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True for any non-null address other than the last one that failed: with lastBadHtml holding
     * address A, address B is new and A is not.
     */
    private boolean isNewHtml(String stationUrl) {
        return (stationUrl != null && !stationUrl.equals(lastBadHtml));
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file is
     * on disk; false with no service or an empty name.
     */
    private boolean cachedFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * True unless the device reports no phone radio; a null telephony service counts as able.
     */
    private boolean canUseRingtone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 (M) onward, writing system settings needs the user's per-app grant, checked with
     * Settings.System.canWrite; earlier versions grant it with the install.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true; // API levels less than 23 always can
        }
        return canWriteSettings;
    }

    /**
     * Resumes a parked sound request when the write-settings screen returns: if access is now
     * granted and both pending values are set, the storage step runs; if not, the request is
     * dropped. Only the current grant counts, not the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The service holds this screen's list when its playlist isSameAs this one; false when either
     * is absent.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Only the three RingtoneManager types reach this from setAsSound; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int which) {
        switch (which) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
    }

    /**
     * Checks that external storage is mounted, that the row exists and is not a live stream, and,
     * for ringtones, that the device has a phone; then starts SetRingtoneService with the item,
     * the playlist folder and the sound type. Each failed check shows a toast naming the problem.
     */
    private void setAsSound(int whichType, int trackIndex) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!canUseRingtone() && whichType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio552131.this, SetRingtoneService.class);
                        intent.putExtra("com.elrivia.remix.populer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elrivia.remix.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elrivia.remix.populer.SetRingtoneService.RINGTONE_TYPE", whichType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows an OK and Cancel dialog; both buttons call confirmListener, which tells them apart by
     * button id, while cancelling the dialog any other way calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio552131.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elrivia.remix.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elrivia.remix.populer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies player broadcasts to the header. Every broadcast, errors and title changes included,
     * is ignored unless the service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.elrivia.remix.populer.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateExtra = intent.getStringExtra("com.elrivia.remix.populer.extra.STATE");
                intent.getIntExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; valueOf throws on an unknown
                // name or null.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateExtra);
                switch (playerState) {
                    // Playing redraws the whole header and stops the blink; Paused blinks the
                    // time; Stopped zeroes progress and blanks a real title; Preparing shows the
                    // new title and the pause button and zeroes progress.
                    case Playing:
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();    // blink the position text
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // update the UI to show the new track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);   // hide play, show pause

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state broadcast, whatever the state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.elrivia.remix.populer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int currentPosition = intent.getIntExtra("com.elrivia.remix.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            } else if ("com.elrivia.remix.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.elrivia.remix.populer.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // An empty title shows no_track; a title arriving while the service is stopped
                // blanks the header instead, unless the header already reads no_track.
                if (newText == null || newText.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    trackTitle = newText;
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);

            } else if ("com.elrivia.remix.populer.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.elrivia.remix.populer.broadcast.ERROR".equals(action)) {
                // Errors show their message in the title slot; a broadcast without a message
                // changes nothing.
                String trackTitle = intent.getStringExtra("com.elrivia.remix.populer.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current list
     * with the stored modes, sync it to the service and redraw; LOADED also saves the list and
     * refreshes the header, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the service has no list or one that isSameAs
                // the old list, false without a service or with a different list.
                boolean newPlaylistIsService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    newPlaylistIsService = false;
                }
                // Modes are read from preferences before the swap, so the new list takes the
                // stored choice rather than the modes the manager built it with.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio552131_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded list is written back through savePlaylist.
                    savePlaylist();

                    // When the service had no list or the old one, it is given the new list again,
                    // with seekOnPrepare reset.
                    if (newPlaylistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.seekOnPrepare = 0;
                    }
                    updateNowPlayingUi();

                    // A session paused on this list starts the time blink again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: build the list by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newPlaylistIsService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    newPlaylistIsService = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio552131_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (newPlaylistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.seekOnPrepare = 0;
                    }
                }
                // The spinner stops even when the manager has no list to give.
                stopRefreshAnimation();
            } else if ("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.elrivia.remix.populer.Audio552131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an effect,
                // stopping the spinner.
                String text = intent.getStringExtra("com.elrivia.remix.populer.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles the service with a newly adopted list. Callers assign playlist first, so the
        // isEqualTo check below compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Equal lists need only the player state copied. A service list with a different
                // identity is left alone: the method returns before handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item, then by URI, giving -1 if there is no current item. A current item now
                    // at row 2 of the new list yields 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1, leaves the new list's
                    // current row as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached for any bound service, including one that had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.seekOnPrepare = 0;
        }
    }

    /**
     * Receives the player binder. On connect it stores the service, redraws the header, reconciles
     * the two playlists and starts any pending autoplay; on disconnect only serviceBound is
     * cleared, while bindRequested stays set so onStop still unbinds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the LocalBinder's serviceRef through get(); the code below
            // checks the result for null.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // An empty or absent service list receives this screen's list; a list with the same
            // identity is adopted from the service instead, so both share one object and the
            // adapter shows it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(servicePlaylist)) {

                    // whatever changes in the service should now be set for
                    // the stored playlist
                    playlist = servicePlaylist;

                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);


                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // AutoPlayTrack takes precedence over a pending start, and both are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // the timer updates the seekbar position and the current time display every 1000 milliseconds
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time label to the service's position and reposts itself a second
        // later while the service is playing; once playback stops it ends, until
        // updateNowPlayingUi posts it again.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * BlinkTimer drives the runnable below; starting it makes the current time label flash.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible so it is not left hidden mid-blink; both steps are
     * skipped until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // this timer blinks the current time textview
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick sets the label to the current phase and flips it; from the false start that
        // gives hidden, shown, hidden, and so on.
        public void run() {
            if (currentTimeView != null) {
                int vis = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * On connect it stores the cache service, selects audio_cache.dat, calls mergeAndDelete with
     * this screen's own cache file name and only then starts CacheSyncTask, so the sync reads the
     * state those calls leave. On disconnect it clears the bound flag; onStop clears cacheService
     * itself.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio552131_cache.dat");

            // Bring the rows' cache states in line with the cached files
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity only through this field, which must be set before
            // execute.
            cacheSyncTask.activity = Audio552131.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingServiceHolder = null;
        }
    };

    /**
     * Background pass that brings each row's cache record in line with the files on disk and, with
     * a player bound, with what the player is doing. It reads the activity's playlist and services
     * from its worker thread and returns whether any record changed, which onPostExecute uses to
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio552131 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean anyChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state decides whether cached files may be used and whether queued
                // downloads may start.
                boolean cacheAvailable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.canDownload();

                if (activity.audioService != null) {
                    // there is an audio service so update the status of downloads and streams
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Rows are compared against the service's current item only when the service
                    // holds this list; otherwise AudioItem.empty() is the comparison item.
                    AudioItem currentTrackItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every row so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrackItem);
                            // Only rows the cache service has loaded records for are checked here.
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked cached loses the mark when the cache is
                                // unavailable or its file is gone; a DOWNLOADED record without the
                                // mark gains it if the file exists, and falls back to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again when downloading is allowed; a
                                // PLAYING or STREAMING record that is not the service's current
                                // track in this list becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // The current track's record then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other player
                            // state it is left alone and not counted as a change.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // there is no audio service so just update the files that are missing
                    int count = activity.playlist.size();
                    // Without a player only file presence is checked, with the same cached and
                    // DOWNLOADED rules as above.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result reaches onPostExecute on the main thread.
            return new Boolean(anyChanged);
        }

        @Override
        protected void onPostExecute(Object anyChangedObject) {
            Boolean anyChanged = (Boolean) anyChangedObject;

            // The list is redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && anyChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
