/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback by binding to AudioService and sending it Intents, while AudioCacheService keeps
 * a record of downloaded copies of tracks. Building, loading and saving the playlist go through
 * Audio551908_PlaylistManager, which answers with local broadcasts; PlaylistManagerReceiver turns
 * those into a new playlist, an adapter refresh and a service sync, and AudioServiceReceiver
 * copies the player's state, position and title into the control bar. Bindings and receivers are
 * made in onStart and released in onStop, so service and cache calls first check that their
 * reference is non-null. Row context menus offer ringtone, notification and alarm actions, which
 * pass storage and write-settings permission checks before SetRingtoneService runs. They also
 * offer cache download and playback actions, and a track info dialog that background fetch tasks
 * fill in.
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
 * Track clicks and row context menus arrive through the two PlaylistAdapter callback interfaces
 * implemented here, and control-bar buttons arrive through onClick, so all user input ends up in
 * methods of this class.
 */
public class Audio551908 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnRowContextMenuListener {

    /**
     * Set as the id of every playlist this activity builds itself, both in onCreate and in
     * expandPlaylist, so playlists built by either path carry the same id.
     */
    private static final String PLAYLIST_KEY = "Audio551908/playlist_994302_245788_551908";
    /**
     * One file name is handed to the playlist manager for save, load and expand, and again when
     * download-and-play builds its reload intent, so all of them read and write the same stored
     * playlist.
     */
    private static final String PLAYLIST_SAVE_FILE = "Audio551908_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; passed as the maximum age when a saved
     * playlist is loaded in onCreate and onRestart.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it and
     * resumes the pending ringtone action. It lies outside the context-menu group values 1 to 3
     * that serve as permission request codes, so the two kinds of request cannot be confused.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog; onCreateDialog builds each dialog once, and
     * onPrepareDialog runs again on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_SHOW_METADATA = 3;

    // Ringtone types passed to SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * Alarm uses 4 while its menu group uses 3, so group ids and ringtone types are not
     * interchangeable; applyWithPermission and onRequestPermissionsResult map one to the other
     * explicitly.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups; the first three also serve as permission request codes.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    /**
     * Share and details groups have no permission step; onContextItemSelected handles them
     * directly.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DETAILS = 6;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Created in onCreate, which looks the list up by id without a null check, so the content
     * layout must contain it.
     */
    protected RecyclerView recyclerView;
    /**
     * Supplies the first fully visible row that savePlaybackState stores, and scrolls back to that
     * row in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Looked up again by refreshPlayerUi on each call and cleared in onStop, so updates that
     * arrive between a stop and the next refresh see null and skip the seek bar.
     */
    private SeekBar seekBar;
    /**
     * -1 marks the label id as not yet looked up; onCreate fills it once from AppUtils.getLabelId,
     * and the label becomes fallback share text.
     */
    int listeningIconRes = -1;
    /**
     * In-process broadcast manager used to register and unregister all three receivers; created in
     * onCreate so it exists before onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * True when the playlist can be expanded; decides whether the refresh item stays in the
     * options menu, and survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Menu item whose action view shows the refresh animation; null before the options menu exists
     * or when refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the resource track list needs expanding by the playlist manager; decides whether the
     * activity loads, saves and reloads through the manager or builds the playlist directly from
     * resources.
     */
    private boolean playlistExpandable;

    /**
     * Holds the result of bindService and is cleared by a disconnect; onStop unbinds only when it
     * is set.
     */
    private boolean cacheBound;

    /**
     * Background color from the latest toolbar swatch, also painted on the control bar.
     */
    private int toolbarColor;
    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * One reusable Toast for mode changes, created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * These switches gate context-menu entries and the share button; all start enabled, and
     * onContextItemSelected checks the menu flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Starts playback of the row at index. It marks the row current in the playlist, confirms the
     * adapter has an item there, hands the playlist to the service and sends a play Intent
     * carrying the index. Nothing plays when the adapter has no item or the service is not
     * connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves before the checks below, so it changes even when nothing ends up
            // playing.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // seekOnPrepare is reset and auto start cleared whenever a playlist is handed to the
                // service. The track to play goes in the TRACK_INDEX extra.
                audioService.seekOnPrepare = 0;
                audioService.setAutoStart(false);

                // The action and the component both come from the connected service object, so the
                // Intent reaches that same service.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached title view makes the next setTrackTitle look the view up
                // again.
                titleView = null;
                // serviceStarted marks a bind in progress so onStart does not bind a second time;
                // onStop unbinds when either flag is set.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Runs a ringtone, notification or alarm action once external storage can be written. The
     * request code and row index go into fields first, because the permission answer arrives later
     * in onRequestPermissionsResult, which reads the row from there. When permission is already
     * granted the action runs at once and both fields return to -1.
     */
    private void applyWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a dialog explains the request; OK asks again with the
            // stored request code, while Cancel, any other button or dismissal clear the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio551908.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // On a first request, or when no rationale should be shown, the permission is
                // requested directly; the answer goes to onRequestPermissionsResult with the menu
                // group as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the menu group to a ringtone type: 1 to 1, 2 to 2, 3 to 4. Any other code does
            // nothing but still clears the pending fields.
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setSoundFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setSoundFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setSoundFromItem(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Sends one track to SetRingtoneService after checking, in order, that external storage is
     * mounted, a playlist exists, the index is valid, the track is not a live stream and, for the
     * ringtone type, that the device has telephony. Each failed check shows a long toast instead.
     * SetRingtoneReceiver is registered for the service's RINGTONE_SET and ERROR actions.
     */
    private void setSoundFromItem(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            // No phone service on this device, so a ringtone makes no sense.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives three extras: the item, the playlist folder and
                            // the ringtone type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elrivia.remix.populer.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elrivia.remix.populer.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.elrivia.remix.populer.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the user-visible name used in the failure toasts; only the three ringtone types are
     * accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * PHONE_TYPE_NONE counts as no telephony, while a missing TelephonyManager counts as having
     * it. The result hides the ringtone menu entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set when the bound service connects and cleared in onDestroy; because the connection is
     * asynchronous, most uses null-check it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The playlist shown in the list. A loaded or expanded playlist from the manager replaces it
     * wholesale, and the service's own copy replaces it when both describe the same list.
     */
    private Playlist playlist;

    /**
     * When set, the first track plays once both the playlist and the service are ready; onCreate
     * clears it, and so does each use.
     */
    private boolean autoPlayPending;

    /**
     * Adopts the service once bound: refreshes the controls, restarts blinking when this playlist
     * is paused, reconciles the playlist with the service's, then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef; the null checks below allow for
            // get() returning null.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // Blink the elapsed time while this playlist is paused.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // Three cases: the service holds the same list, so its copy is adopted and
                    // indices and state agree; it holds nothing or an empty list, so it gets ours;
                    // or it holds another list, which is left playing.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Use the service's copy of the playlist.
                            playlist = servicePlaylist;

                            audioService.seekOnPrepare = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.seekOnPrepare = 0;
                        audioService.setAutoStart(false);
                    }

                    // An explicit track from the launch Intent wins over the plain auto-play flag;
                    // both are consumed here so refreshPlaylistAdapter does not start them a
                    // second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Redraws the shuffle and repeat icons from the stored modes once the service is
            // known.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The running cache sync; onStop cancels it so it does not carry on against a stopped
     * activity.
     */
    private CacheSyncTask syncTask;

    /**
     * On connect it prepares the cache service's records and starts a CacheSyncTask to bring the
     * rows in line with them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // selectFile and then mergeAndDelete run with two different cache file names before
            // the sync starts, so the sync reads whatever records they leave.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio551908_cache.dat");

            // Bring the rows' cache states in line with the cached files.
            syncTask = new CacheSyncTask();
            // The task reaches the activity through this field and reads its playlist and services
            // from the background thread.
            syncTask.activity = Audio551908.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingConnection = null;
        }
    };
    private ServiceHolder pendingConnection;

    /**
     * Each tick flips the elapsed-time view between visible and invisible. blinkVisible starts
     * false, so the first tick hides the text and the next shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Stops the timer and makes the time visible again, since the blinker may have stopped on a
     * hidden tick. Both steps are skipped when the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param visible true if the pause button should be shown while this playlist plays
     */
    private void updatePlayPauseButtons(boolean visible) {
        // Example: visible is true but the service plays another playlist, so enabled is false;
        // play shows and pause hides.
        boolean enabled = visible && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible whenever both buttons exist.
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSameAs ours. The player state is not
     * checked, so a paused or stopped service still counts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Polls the service once a second, copying the position into the seek bar and time text. It
     * reposts itself only while the service reports playing, so a pause or stop ends the loop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String positionText = TimeFormat.format(seekPos);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private TextView titleView;
    /**
     * The last title text set; saved across recreation, and compared with the no-track string to
     * decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * The text is recorded even when the view is missing, so onSaveInstanceState still saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily and ignores the call when the layout has no such view;
     * setTotalTimeText follows the same pattern.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested until onStop, even before the connection arrives.
     */
    private boolean serviceStarted = false;

    /**
     * Rebuilds the control bar from the service. While the service holds this playlist the seek
     * bar is enabled and, when a track is loaded, its range, position, total time and title come
     * from the service. Otherwise every control resets to the no-track state and the rows repaint.
     * Before the service connects, the reset branch runs.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view or text is known yet, or it still
                    // reads no-track, so a status or error message already on screen is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Example: a position of 65000 sets progress 65000 against a maximum of
                    // getDuration(); -1 means no position, so the bar goes to 0 and the text shows
                    // 0:00.
                    int seekPos = audioService.getCurrentPosition();
                    String timeText;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeText = TimeFormat.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(timeText);

                    // Starts the once-a-second position updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each refresh installs a new listener that replaces the old one. Only user drags
                // seek, and only when this playlist is still the service's at that moment; the
                // time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying =
                        audioService != null && audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // No playback of this list: disable seeking and show zeros and the no-track title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows repaint to match a service that no longer holds this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to PLAYLIST_SAVE_FILE. The
     * playlist itself travels through the static setLastPlaylist, not the Intent, so it must be
     * set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elrivia.remix.populer.Audio551908.PlaylistManager.action.SAVE", null, this,
                Audio551908_PlaylistManager.class);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
        // Hand the current playlist to the manager so it has something to save.
        Audio551908_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to build the playlist from four resource arrays (files, titles,
     * descriptions and types) into an empty playlist carrying this activity's id, modes and owner
     * name, and to save it afterwards. The answer arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elrivia.remix.populer.Audio551908.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio551908_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio551908_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio551908_track_files);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio551908_track_titles);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio551908_track_descriptions);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio551908_track_types);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file, with maxAge sent as MAX_AGE_MILLISECS.
     * Results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers the
     * latter by expanding.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.elrivia.remix.populer.Audio551908.PlaylistManager.action.LOAD", null,
                this, Audio551908_PlaylistManager.class);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the current playlist: the first call creates the PlaylistAdapter with the row layout,
     * and later calls swap its playlist in place. It then scrolls to the saved first row and
     * starts any pending auto-play once the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int rowResId = R.layout.audio_list_row_audio551908;
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, rowResId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // The default of 0 scrolls to the top when nothing was saved; savePlaybackState writes
            // this key in onPause.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If we were started with an Intent containing a track index,
        // start playing that track automatically now.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // Start playback only when the service is stopped, or paused on some other
                // playlist. A paused track of this same playlist is left for the user to resume.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed even when playback did not start, so a later
                // refresh does not replay it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the shuffle mode from the shared audio preferences, defaulting to SEQUENTIAL. A stored
     * name that is not a ShuffleMode constant makes valueOf throw. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same pattern as getShuffleMode, using the REPEAT_MODE key and the default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, reshuffling both for
     * SHUFFLE. It then redraws the indicator, stores the name under PLAYLIST_MODE with a
     * synchronous commit and shows the toast; a null or empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist may be a different object from ours or the very same one, which
        // the order check below accounts for.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle the same playlist twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(value);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than a field on its
     * playlist. The activity's playlist, the indicator and the REPEAT_MODE preference are then
     * updated the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIndicator(value);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reusing a single Toast means quick toggles replace the text on screen instead of queueing
     * one toast per tap.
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
     * Preferences shared by the audio activities, independent of the service.
     *
     * @return the shared preferences
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.elrivia.remix.populer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in this activity's own preferences; it runs in onPause and before a refresh replaces the
     * playlist. When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1
     * and 0 is saved instead.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes the service's playlist follow the given playlist, keeping the current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // The comparisons use the activity's playlist field, which both receivers point at
            // newPlaylist before calling, so the first test asks whether the service already holds
            // an equal list.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service holds an unrelated list, so it is left alone and nothing is
                        // handed over.
                        return;
                    }
                    // The service's cursor is trusted only when it points at the item the service
                    // is playing; otherwise the playing item is looked up in the new list, first
                    // by item and then by URI. Example: the cursor is 3 but the playing item sits
                    // at 7 in the new list, so the index becomes 7; if the item is absent, -1
                    // leaves the new list's cursor as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's player state, so saved state and rows agree
                // with the player.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A service with no playlist gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.seekOnPrepare = 0;
        }
    }

    /**
     * True while the track info dialog is up; saved across recreation so onPrepareDialog fills the
     * recreated dialog, and cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before the progress dialog shows, parcelled
     * into the saved state, and cleared when the info arrives, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Root view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog; null or empty hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track index from the launching Intent, or -1. It is consumed by whichever comes first: the
     * service connecting or the playlist adapter refreshing.
     */
    private int autoPlayTrack = -1;

    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Builds the screen and starts the playlist: inflates the control bar, wires the buttons,
     * restores dialog and title state, and reads the auto-play track. It then asks the playlist
     * manager to load a saved playlist, builds the playlist straight from resources, or, when the
     * manager is already loading, only restores the refresh flags. Services and receivers are
     * attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551908_activity_title);

        // NO_ID as the inflated id leaves the inflated root with the id from its own layout; a
        // null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the label is used as fallback share text.
        if (listeningIconRes == -1) {
            listeningIconRes = AppUtils.getLabelId(this);
        }

        boolean restoredFromBundle = false;
        // Restores the info dialog state and flags written by onSaveInstanceState; a saved pending
        // item shows that a lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredFromBundle = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity has played its intent's track already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, the activity waits for its broadcast instead of
        // starting a second load.
        if (!Audio551908_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio551908_track_types,
                    R.array.Audio551908_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = ONE_DAY_MILLISECS;
                // When the info dialog was showing or a lookup was pending, 0 replaces the one-day
                // limit.
                if (showingTrackInfo || restoredFromBundle) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_KEY;
                builder = builder.fromResources(this, R.array.Audio551908_track_files,
                        R.array.Audio551908_track_titles,
                        R.array.Audio551908_track_descriptions,
                        R.array.Audio551908_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start computes the flags here; a recreated activity already restored
            // them from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Audio551908_track_types,
                        R.array.Audio551908_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio551908_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info dialog fields, refresh flags and title text under the keys onCreate reads.
     * The dialog's scroll position is written only while the dialog shows; otherwise onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that state is being retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Attaches what onStop releases. It binds AudioService with a START Intent unless a bind is
     * done or pending, binds the cache service, and registers the three local receivers, each only
     * when its field is null. The closing refreshPlayerUi shows the reset state until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed player type takes effect after returning to the
        // screen.
        streamingMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.elrivia.remix.populer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The player's state, title, position, track and error broadcasts all go to one
            // receiver.
            IntentFilter filter = new IntentFilter("com.elrivia.remix.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.elrivia.remix.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrivia.remix.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrivia.remix.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrivia.remix.populer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService arrive on these two actions.
            IntentFilter filter = new IntentFilter("com.elrivia.remix.populer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrivia.remix.populer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // All five manager broadcasts, success and error alike, go to one receiver.
            IntentFilter filter = new IntentFilter(
                    "com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Inflates the options menu, makes share an always-visible icon or removes it, and keeps the
     * refresh item only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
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

        // A refresh animation requested before the menu existed starts here, now that refreshItem
        // is known.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each display, checks the submenu entry that matches the stored modes: shuffle on or
     * off, and repeat off, single or all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu modeMenu = mode.getSubMenu();
            if (modeMenu != null) {
                MenuItem modeItem = modeMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu modeMenu = repeatMode.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = modeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles mode, refresh, share and stop items; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false after the shuffle change, so the base class also receives
                // the item.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items pass to the base class unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                savePlaybackState(); // Before switching out playlist files.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text prefers what the service is playing, adding the track URI when the item
            // allows it, then the playlist's current item, then a listening-to line with the app
            // label. Example: with "Intro" playing and a shareable URI, the text is the
            // listening-to line for Intro, a space, then the URI.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.shouldShareUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's cursor picks the item, as long as it
                    // is not -1.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getLabel(this,
                            listeningIconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            // Stop goes to the service through its own stop action, and does nothing before the
            // service connects.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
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
     * On return from the write-settings screen, a granted permission sends the stored action on to
     * the storage check in applyWithPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    applyWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Clear the pending action so the user must choose it again.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When a stopped activity comes back, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED expands again, SAVED reloads the file with the one-day
     * limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio551908_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = ONE_DAY_MILLISECS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback cursor each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Releases what onStart attached. It saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds both services and unregisters the three receivers.
     * Cached views are dropped so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio551908_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption lets doInBackground stop at its next isCancelled check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceStarted also covers a bind still pending or one whose service disconnected.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running track info fetch and drops the pending item and the service reference
     * before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The action waiting for a permission answer: a context-menu group from 1 to 3 and a row
     * index, or -1 for none. applyWithPermission and requestWriteSettingsPermission set it; it is
     * cleared when the action runs or is refused.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * The request code is the menu group passed to requestPermissions, and a grant runs the
     * matching ringtone type for the stored row. An empty result array, which the platform
     * delivers when a request is interrupted, counts as refused. The pending fields are cleared in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    // Receives the AudioService broadcasts and updates the player controls.
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Broadcasts are ignored unless the service holds this playlist, so playback of another
         * list does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            // The STATE extra must be a PlayerState constant name; valueOf throws for anything
            // else.
            if ("com.elrivia.remix.populer.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elrivia.remix.populer.extra.STATE");
                intent.getIntExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the title comes from the service, pause shows and
                    // the position resets.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again in case onStop cleared it. A real title is
                    // blanked, but the no-track text is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi restarts the position updater and refreshes the range and
                    // times.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The elapsed time blinks until a later play, stop or prepare stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows repaint after every state change so their play state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrivia.remix.populer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.elrivia.remix.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormat.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.elrivia.remix.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.elrivia.remix.populer.extra.NOW_PLAYING_TEXT");
                if (status != null && status.length() != 0) {
                    // While stopped, clear the title unless it already shows "no track".
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    // A missing or empty text is shown as the no-track string.
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
            } else if ("com.elrivia.remix.populer.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.elrivia.remix.populer.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and the player,
     * on a background thread. For each track with a loaded record, a cached flag without a
     * readable file is cleared, a DOWNLOADED record becomes cached or falls back to NONE, a QUEUED
     * record is queued again when downloads are allowed, and a PLAYING or STREAMING mark on a
     * non-current row becomes STOPPED. The current row then gets PLAYING, STREAMING or PAUSED from
     * the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the playlist and both services through it.
         */
        Audio551908 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // canStream gates every file check: when the cache cannot be used, each record
                // marked cached is treated as missing and uncached.
                boolean canStream = NetworkState.canUseCache();
                boolean canWaitToPlay = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, rows are compared with AudioItem.empty(); the later status
                    // updates also require isPlayingPlaylist, so no row gets a playing mark.
                    AudioItem currentItem =
                            (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation from onStop is checked once per row, so a cancelled sync
                        // stops within one item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Example: a record marked cached whose file is gone, or any
                                // cached record while canUseCache is false, becomes uncached and
                                // sets changed.
                                if (cacheItem.cached) {
                                    boolean fileAvailable = canStream &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileAvailable) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = canStream &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileAvailable) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records go back to the download queue when downloads are
                                // allowed, except live streams and tracks that cannot be cached.
                                if (canWaitToPlay && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)) {
                                    // A playing mark left on a row that is no longer current
                                    // resets to STOPPED.
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's mark follows the service; a stopped service leaves
                            // whatever was set above.
                            if (isPlayingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only the file checks run, and play marks are left
                    // alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileAvailable = canStream &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileAvailable) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = canStream &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileAvailable) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes Object to onPostExecute.
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread; a cancelled task, or one that changed nothing, leaves the list
         * alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    /**
     * Shows the info dialog for an item once its lookup ends. The work runs in a Runnable posted
     * to the activity's Handler, created with the activity on the main thread, so fetch callbacks
     * on other threads may call this. The progress dialog is removed, the title gains the stream's
     * song title after two line separators when one is known, and non-empty info also fills the
     * listener and bitrate section.
     */
    void showTrackInfo(final AudioItem item,
                       final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_SHOW_METADATA);

                    // A null info or the empty info object means there is no stream data, so only
                    // the item title is shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 selects the offline text and any other value the online
                        // text; current and unique listeners, peak, maximum and bitrate follow,
                        // one per line.
                        trackInfoShoutcast =
                                getString((info.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online)) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = ""; // Hides this section in the dialog.
                    }

                    // Artist, album and year are not filled here, so their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the finished track info lookup, as showTrackInfo does first.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Starts the new track info at the top; onPrepareDialog puts the fields into the views.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog built for earlier text, so showDialog builds it anew.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shuffle on tints the icon with primaryColor and keeps the current drawable; off, and any
     * other value, restore the shuffle icon tinted with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in indicatorColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor, so only the tint tells
     * ALL_TRACKS from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ARGB defaults used until applyToolbarTheme runs in onCreate; primaryColor tints the active
     * controls and indicatorColor the mode toggles.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Colors the control bar. A color of -1 takes the primary color from the toolbar theme; any
     * other value is used as is. indicatorColor then comes from the theme's secondary color given
     * that primary, or equals primary when no theme is set. Play, pause, previous, next and the
     * texts get primaryColor; shuffle and repeat get indicatorColor. It runs in onCreate and again
     * when the toolbar swatch is ready.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getStyle(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        indicatorColor = primaryColor;

        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeAttributes.getSecondaryColor(
                    ThemeAttributes.getStyle(this, themeId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(indicatorColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(indicatorColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551908_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The banner is shown again after the base class's delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 means no swatch color, so the control bar keeps its background. The
     * foreground is passed on, where -1 again selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For use with Analytics EventAction parameter.
     *
     * @return the event name
     */
    private static String getEventName() {
        // Example: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs before every showDialog, including the first. For the info dialog it copies the stored
     * fields into the views; for the progress dialog it starts the lookup for
     * pendingTrackInfoItem, so each show of the progress dialog begins one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections follows one rule: non-empty text shows heading,
                // divider and text, and otherwise all three are hidden. The title is not hidden
                // and falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position of the description.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_SHOW_METADATA:
                // The pending item is copied to a final local for the callbacks; each branch below
                // sets the field again, so it stays pending until the fetch ends.
                final AudioItem saveItem = pendingTrackInfoItem;
                if (saveItem != null) {
                    // Live streams fetch metadata from their URI unless it equals lastBadHtml; in
                    // that case the dialog opens at once with no stream section.
                    if (saveItem.type.isLiveStream()) {
                        String html = saveItem.uri;
                        if (isNewHtml(html)) {
                            pendingTrackInfoItem = saveItem;
                            HtmlFetchTask fetchTask =
                                    new HtmlFetchTask(new Audio551908ItemCallback(this, saveItem));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(saveItem.uri);
                        } else {
                            showTrackInfo(saveItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = saveItem;
                        TrackInfoCallback callback = new Audio551908TrackInfoCallback(this, saveItem);
                        // Bundled assets are opened from the playlist folder. Example: folder
                        // "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        if (saveItem.isAsset()) {
                            AssetFetchTask fetchTask = new AssetFetchTask(callback);
                            trackInfoTask = fetchTask;
                            try {
                                String fileName = saveItem.uri;
                                String folderName = playlist.folder;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                fetchTask.execute(afd);
                            } catch (IOException e) {
                                // A missing asset drops the fetch and closes the progress dialog,
                                // and no info dialog follows; a toast says so.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio551908ErrorToastRunnable(this));
                                }
                            }
                        } else {
                            // Any other file is looked up by its URI in an InfoFetchTask.
                            InfoFetchTask fetchTask = new InfoFetchTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(saveItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is closed at once and a toast
                    // says so. The removal is posted, so it runs after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Audio551908ErrorToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Builds each managed dialog once, and later shows reuse it until removeDialog discards it.
     * The info dialog's OK and cancel both clear showingTrackInfo, so it is not shown again after
     * recreation. Cancelling the progress dialog cancels the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio551908.this.showingTrackInfo = false;
                            }
                        });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio551908.this.showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;

            case DIALOG_SHOW_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio551908.this.trackInfoTask != null) {
                            Audio551908.this.trackInfoTask.cancel(true);
                            Audio551908.this.trackInfoTask = null;
                            Audio551908.this.pendingTrackInfoItem = null;
                            // removeDialog rather than dismiss, so the next request builds a fresh
                            // dialog.
                            removeDialog(DIALOG_SHOW_METADATA);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Builds the share text for one item. With a title, any artist, album and year present are
     * added in brackets, comma-separated, and the URI follows when shouldShareUri allows it;
     * without a title the URI alone is used. Example: title "Intro", artist "Band", album "Live"
     * gives "Intro (Band, Live)". The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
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
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlayingText = title;
                if (item.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The running track info fetch, or null; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    BackgroundTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by the main thread; it is saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * From VERSION_CODES.M on, writing system settings needs a separate grant that
     * Settings.System.canWrite reports; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending action, then explains the need. OK opens the system screen with
     * REQUEST_PERMISSION_SETTINGS, and Cancel or dismissal clear the pending action; the answer
     * arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects this app's entry on the settings screen.
                                intent.setData(Uri.parse("package:com.elrivia.remix.populer"));
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 without a playlist, so prev and next while idle choose the starting track.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.seekOnPrepare = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", startIndex);
                        playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service holds this list, prev and next go to the service; otherwise
                // only the local cursor moves and the rows repaint, without starting playback.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: from
                    // ONE_TRACK the next tap selects ALL_TRACKS.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indices are ignored; any other index plays that row.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids for the playback and cache entries, kept apart from the groups 1 to 6 above;
     * onContextItemSelected switches on the group and reads the row from the item id.
     */
    private static final int CONTEXT_MENU_FILE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_FILE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_FILE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_FILE_PLAY = 14;
    private static final int CONTEXT_MENU_FILE_STREAM = 15;
    private static final int CONTEXT_MENU_FILE_PAUSE = 16;
    private static final int CONTEXT_MENU_FILE_STOP = 17;
    private static final int CONTEXT_MENU_FILE_REPLAY = 18;
    private static final int CONTEXT_MENU_FILE_DELETE = 19;

    /**
     * Builds the long-press menu for one row, using each action as the group id and the row index
     * as the item id. Entries appear only for a valid index. A null item still gets the
     * permission, share and playback entries, but no details or cache entries.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_DETAILS, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        menu.add(CONTEXT_MENU_RINGTONE, index, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, index, 0,
                            R.string.audio_context_menu_share);
                }

                // Playback entries (14, 16, 17) follow the row's state; the cache entries (11 to 13,
                // 18, 19) fit cacheable tracks and follow their cache state.
                boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(index);
                // current implies a connected service, so audioService is dereferenced only when
                // it exists; the current row shows pause while playing, and any other row shows
                // play.
                if (current && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_FILE_PAUSE, index, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(CONTEXT_MENU_FILE_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(CONTEXT_MENU_FILE_STOP, index, 0, R.string.audio_context_menu_stop);
                }
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // Without a connected cache service the record comes from CacheItem.empty().
                    CacheItem cacheItem = cacheService != null ?
                            cacheService.getCacheItem(item.uri) : CacheItem.empty();
                    // A queued or downloading track offers cancel, a cached one offers delete, and
                    // anything else offers download-and-play and download; replay is added in all
                    // three cases.
                    if (cacheItem.state == CacheItem.CacheState.QUEUED ||
                            cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_MENU_FILE_CANCEL_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    } else if (cacheItem.cached) {
                        menu.add(CONTEXT_MENU_FILE_DELETE, index, 0,
                                R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(CONTEXT_MENU_FILE_DOWNLOAD_AND_PLAY, index, 0,
                                R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_MENU_FILE_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_download);
                    }
                    menu.add(CONTEXT_MENU_FILE_REPLAY, index, 0, R.string.audio_context_menu_replay);
                }
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action, as set in
     * onCreateRowContextMenu. An id of -1 and unknown groups go to the base class; everything else
     * returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;

        switch (item.getGroupId()) {
            case CONTEXT_MENU_DETAILS:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item waits in pendingTrackInfoItem because the progress dialog's
                        // onPrepareDialog reads it to start the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_SHOW_METADATA);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Two gates in order: the write-settings grant, then the storage permission
                    // inside applyWithPermission. A missing grant detours through the settings
                    // screen and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        applyWithPermission(CONTEXT_MENU_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(CONTEXT_MENU_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(CONTEXT_MENU_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getLabel(this, listeningIconRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_FILE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download-and-play hands the cache service a PendingIntent for a PLAY on
                        // AudioService to fire later. It carries the track index, playlist id,
                        // manager prefix, title and a second PendingIntent that reloads the saved
                        // playlist. Each PendingIntent gets its own IdGenerator request code, so
                        // an earlier one with an equal Intent is not reused.
                        final int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.elrivia.remix.populer.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio551908_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elrivia.remix.populer.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Audio551908_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILE);
                        PendingIntent loadPI = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_LOAD_INTENT", loadPI);

                        PendingIntent pi = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pi != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD Intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.elrivia.remix.populer.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY", true);
                                intent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_FILE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A plain download is queued with the bound service, or sent as a DOWNLOAD
                        // Intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elrivia.remix.populer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_FILE_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_FILE_PLAY:
            // Stream is handled exactly like play.
            case CONTEXT_MENU_FILE_STREAM:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_FILE_PAUSE:
                // Pause and stop act only when the row is the service's current track of this
                // list; otherwise the entry does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_FILE_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_FILE_REPLAY:
                // Replay rewinds to 0. On the current track the player seeks and the cache
                // progress resets; on another row only the cache progress resets through
                // setProgress2. The rows repaint when either ran.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.seekOnPrepare = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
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

            case CONTEXT_MENU_FILE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or as a DELETE Intent when the
                        // service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elrivia.remix.populer.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Created while the activity is constructed, so posted work runs on the main thread;
     * showTrackInfo and the error toast runnables use it.
     */
    private final Handler handler = new Handler();

    /**
     * Expands the refresh item's action view. Example: called from onCreate before the menu
     * exists, refreshItem is null, so startProgressWhenReady becomes true and onCreateOptionsMenu
     * starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        // Start the animation later if the menu item doesn't exist yet.
        startProgressWhenReady = refreshItem == null;
    }

    /**
     * Collapses the action view and also cancels a start that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrivia.remix.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.elrivia.remix.populer.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates. LOADED and EXPANDED both adopt the
     * manager's last playlist, apply the stored modes, sync it into the service and refresh the
     * list and icons; LOADED also saves it and refreshes the controls. NOT_LOADED falls back to
     * expanding, and an expanding error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when it
                // holds nothing or the list being replaced, so another list keeps playing.
                boolean updateService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read first and put onto the new playlist, so a loaded file
                // does not override the current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist matchedPlaylist = Audio551908_PlaylistManager.getLastPlaylist();
                if (matchedPlaylist != null) {
                    playlist = matchedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateIndicators();

                    // Saving right after a load writes the list back with the current modes and
                    // synced cursor.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.seekOnPrepare = 0;
                    }
                    refreshPlayerUi();
                    // Blink the elapsed time while this playlist is paused.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was found, so build it again.
                expandPlaylist();
            } else if ("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same decision as for a loaded playlist. expandPlaylist already asked for
                // SAVE_AFTER_EXPANDING, so there is no savePlaylist call here.
                boolean updateService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist matchedPlaylist = Audio551908_PlaylistManager.getLastPlaylist();
                if (matchedPlaylist != null) {
                    playlist = matchedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.seekOnPrepare = 0;
                    }
                }

                // The animation stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            } else if ("com.elrivia.remix.populer.Audio551908.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.elrivia.remix.populer.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be a PlaylistStatus name, or valueOf throws; only an expanding
                    // error changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

}
