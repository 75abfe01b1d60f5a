/*
 * An audio playlist screen: it builds or loads a track list, shows it in a RecyclerView and drives
 * a bound AudioService and AudioCacheService through start intents and direct calls. onStart binds
 * both services and registers three local broadcast receivers, and onStop unbinds and unregisters
 * them, so service fields can be null at many points and are checked before use. The player
 * reports state, position, now-playing text and errors by broadcast, and these update the seek
 * bar, time labels, title and play/pause buttons; Audio551927_PlaylistManager reports load, expand
 * and error results the same way. Row context menus use their group id to choose an action: set a
 * track as a ringtone, notification or alarm sound after write-settings and storage permission
 * checks, share, show track info, manage cache downloads, or play, pause, stop and replay. Shuffle
 * and repeat modes are stored in SharedPreferences and applied to both the local playlist and the
 * one the service holds.
 */
package com.elrivia.remix.populer;

import android.Manifest.permission;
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
import android.graphics.PorterDuff.Mode;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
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

public class Audio551927 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnRowContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Background color from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether to blank or replace the
     * title, and it is saved as "StatusText" and put back in onCreate.
     */
    private String statusText;

    /**
     * Service object taken from the LocalBinder when the audio connection connects; it stays set
     * after onStop unbinds and is set to null in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection connects and cleared in onStop right after unbinding, so a
     * null value means cache work must go through a start intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;

    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * each start/stop cycle registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from bindService's return value in onStart and set true again on connect; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * A new task is started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; saved from the live ScrollView in
     * onSaveInstanceState and reapplied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, Shoutcast and description texts shown by dialog 2. showTrackInfo
     * fills them, onPrepareDialog shows each section only when its text is non-empty, and they
     * survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Context menu group 6 sets it before showDialog(3),
     * onPrepareDialog(3) reads it to start the fetch, and it is saved as "GettingTrackInfo" so a
     * recreated activity can repeat the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info fetch; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    BackgroundTask trackInfoTask;
    /**
     * Uri that isNewBadHtml compares against; a live stream whose uri matches gets empty Shoutcast
     * info instead of a new HTML fetch. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource track list can be expanded; then
     * the list comes from the PlaylistManager, is saved in onStop and is reloaded or re-expanded
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh without an auto-play track starts
     * track 0, after which it is cleared. onCreate sets it to false.
     */
    private boolean needsScrollToCurrent;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean restoringInstance;
    /**
     * String resource id of the app label, looked up once in onCreate; the share actions use that
     * label when there is no track text.
     */
    int appLabelId = -1;
    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, -1 for none. It is held together
     * with the track index across the write-settings screen and the permission dialog, and cleared
     * on every outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused so repeated mode toggles replace its text rather than queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * ARGB tints for the control icons: active for play, pause, prev, next, the texts and enabled
     * modes, inactive for disabled shuffle and repeat. applyToolbarColors replaces both from the
     * toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    protected LinearLayoutManager layoutManager;
    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so they are
     * found again, and a null trackTitleView also makes refreshControls rewrite the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound becomes true on connect; bindingInProgress marks a bind already requested, so
     * onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    protected RecyclerView recyclerView;

    /**
     * Playlist shown in the list. It may be replaced by a loaded or expanded playlist, or by the
     * service's own object when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Refresh item found in onCreateOptionsMenu; its action view is expanded as a progress
     * indicator while the playlist expands.
     */
    private MenuItem refreshMenuItem;

    /**
     * Toggles for the ringtone, notification, alarm and share context entries and the share
     * toolbar action; onCreateRowContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh progress made before the menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is found.
     */
    private boolean progressStartPending;

    /**
     * Next visibility the blink runnable gives the current time label; it flips on each tick.
     */
    private boolean timeBlinkOn = false;

    private ServiceHolder pendingServiceHolder;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True while the track info dialog should be shown. It is cleared by the dialog's OK and
     * cancel handlers and saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. The service
     * connection or refreshPlaylistAdapter plays it, then resets it to -1 so it plays once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the sentence shared for a track from the listening_to format. With a title, present
     * album, artist and year go in parentheses, separated by commas: title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". Without a title, only the uri is used.
     * A null item passes an empty description to the format.
     */
    private String buildTrackLabel(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present; the branches put a comma only between parts that exist, so no part is
                // left with an empty slot.
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // Items that should share their uri get it after a space, for example "Song (Band)
                // " followed by the uri.
                if (item.shouldShareUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String urlString = item.uri;
                if (urlString != null && urlString.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request so the permission callbacks can finish it, then checks storage write
     * permission. If granted, code 1, 2 or 3 maps to the ringtone, notification or alarm type and
     * goes straight to setAsSound. If not, a rationale dialog or a direct request follows, and
     * onRequestPermissionsResult finishes the work using permissionTrackIndex.
     */
    private void startSetSound(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user first confirms a message; only the
            // positive button goes on to the real permission request, and negative or cancel drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio551927.this,
                                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing, but the pending request is still cleared below.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds: 0 from onCreate when track info is being restored or shown, otherwise
     * 86400000, which is 24 hours. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elrivia.remix.populer.Audio551927.PlaylistManager.action.LOAD", null, this, Audio551927_PlaylistManager.class);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", "Audio551927_playlist.json");
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * On connect, controls are refreshed and blinking resumes if this playlist is paused. The
     * playlists are then matched: a service with no or an empty playlist takes this one without
     * auto-start, and a service already holding the same playlist lends its object to the activity
     * and the adapter, so both share one current index and state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef; get() can return null, which is
            // why later steps check audioService.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play track wins over the start-at-zero request, and both flags
                // are cleared so neither fires again on a later connect.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsScrollToCurrent = false;
                } else if (needsScrollToCurrent) {
                    playTrackAt(0);
                    needsScrollToCurrent = false;
                }
            }

            // Indicators are updated from the stored modes after connecting.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache file is selected, the activity's own cache file is merged in, and a
     * fresh CacheSyncTask brings the row states in line. On disconnect, the bound flag and
     * pendingServiceHolder are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio551927_cache.dat");

            // Bring the rows' cache states in line with the cached files
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, audioService and cacheService through this field, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio551927.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingServiceHolder = null;
        }
    };

    /**
     * Each tick shows or hides the current time label alternately, so the time flashes while
     * playback is paused; stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Applies a shuffle mode to both playlists, redraws the indicator, stores the mode under
     * "PLAYLIST_MODE" for getShuffleMode and shows message as a toast when it is non-empty. Menu
     * items pass null for no toast; the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When the service's list already has the local order, for example when both are the same
        // object after onServiceConnected, it is not shuffled a second time; otherwise it gets its
        // own shuffle.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses activeColor. Every other mode sets the shuffle
     * icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, Mode.SRC_IN);
                    break;
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the local playlist directly,
     * then is stored under "REPEAT_MODE", where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses inactiveColor, while ONE_TRACK and ALL_TRACKS use activeColor. ONE_TRACK is the only
     * mode with its own icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument; back or an
     * outside touch goes to cancelListener, so every way out clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause while the service plays this playlist and play otherwise, so exactly one of the
     * two is visible when both exist. If the service is playing another playlist, play shows even
     * though isPlaying is true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so the
     * live-stream path then shows empty Shoutcast info.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Resolves the stored file name through the cache service and checks the file on disk. It
     * returns false without a cache service or with an empty name, and CacheSyncTask calls it on
     * its background thread.
     */
    private boolean hasCachedFile(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a service playlist, the new playlist is handed over as is, with no index or
            // state to carry.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service already holds a playlist equal to the current one, no index is
                // remapped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is a different playlist is left alone, and the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item matches the item playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: index 3 in the old list, but the reloaded list has
                    // that track at 5, so indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            index = newPlaylist.indexOf(playerItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows drawn from the new list show the live
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.seekOnPrepare = 0;
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another playlist's playback does not change these controls. STATE_CHANGED switches on the
     * state name, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elrivia.remix.populer.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elrivia.remix.populer.extra.STATE");
                intent.getIntExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // A new track is starting: title from the service, pause shown, blinking
                    // stopped, progress and time at zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop nulls seekBar, so it is found again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // refreshControls rereads duration and position and starts the once-a-second
                    // progress updater again.
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the time blinking; the Preparing, Stopped and
                    // Playing branches stop it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's state marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrivia.remix.populer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekValue = intent.getIntExtra("com.elrivia.remix.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekValue);
                    setCurrentTime(TimeFormat.format(seekValue));
                }
            } else if ("com.elrivia.remix.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.elrivia.remix.populer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With a stopped player, the title is blanked unless
                // it already shows no_track, in line with the Stopped state branch.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }
                setTrackTitle(trackText);
            } else if (!"com.elrivia.remix.populer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elrivia.remix.populer.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; TRACK_CHANGED broadcasts reach this
                // receiver but change nothing.
                String msg = intent.getStringExtra("com.elrivia.remix.populer.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.elrivia.remix.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elrivia.remix.populer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes results from the playlist manager. A loaded or expanded playlist replaces the current
     * one and keeps the stored repeat and shuffle modes; a missing saved playlist starts an
     * expansion; and an expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the old one. In that case it is given the new object below, so it keeps
                // playing the list on screen.
                boolean changingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rpMode = getRepeatMode();
                Playlist.ShuffleMode shMode = getShuffleMode();
                // The manager passes the playlist through a static field rather than the
                // broadcast.
                Playlist loadedPlaylist = Audio551927_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rpMode;
                    playlist.shuffleMode = shMode;

                    // Sync runs before the adapter refresh, so the rows first draw with the
                    // carried-over current index and player state.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // audioService is non-null here because changingPlaylist requires it.
                    if (changingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.seekOnPrepare = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built again by expanding the
                // resource track list.
                expandPlaylist();
            } else if ("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rpMode = getRepeatMode();
                Playlist.ShuffleMode shMode = getShuffleMode();
                Playlist loadedPlaylist = Audio551927_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rpMode;
                    playlist.shuffleMode = shMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.seekOnPrepare = 0;
                    }
                }
                // Runs even when no playlist was handed over, so the progress indicator does not
                // stay on.
                hideRefreshAction();
            } else if (!"com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name picks the case; only ERROR_EXPANDING has an effect, collapsing
                // the refresh progress. Saving and loading errors are ignored.
                String stateString = intent.getStringExtra("com.elrivia.remix.populer.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    switch (PlaylistStatus.valueOf(stateString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the seek bar and time label to the player's position, then posts itself again 1000 ms
     * later while the service is playing. The chain ends once playback stops or pauses, or when
     * seekBar is null. refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seek = audioService.getCurrentPosition();
                // A position of -1 means no position; the label then shows "0:00".
                if (seek != -1) {
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormat.format(seek));
                } else {
                    seekBar.setProgress(seek);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Ticks the radio item for the stored modes each time the menu opens. SEQUENTIAL ticks shuffle
     * off and any other mode ticks shuffle on; repeat maps OFF to off, ONE_TRACK to single and
     * ALL_TRACKS to all.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Empty or null messages show nothing; otherwise the single reused toast gets the new text.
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
     * Needed on systems where changing system sounds requires the write-settings grant. After
     * confirmation it opens the system screen for this package with request code 50, and
     * onActivityResult resumes startSetSound if the grant was given.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elrivia.remix.populer"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Looks the view up once and caches it; a missing view is ignored.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Tints the player controls from a text color, or from the toolbar theme when given -1. The
     * active color goes to play, pause, prev, next, the title and both times; the inactive color
     * goes to the shuffle and repeat indicators. updateShuffleIndicator and updateRepeatIndicator
     * later retint those two by mode.
     */
    private void applyToolbarColors(int textColor) {
        int barStyle;
        // -1 means the tint is taken from the toolbar theme. If the theme has no toolbar style,
        // activeColor keeps its previous value, which starts at 0xDFFFFFFF.
        if (textColor == -1) {
            barStyle = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (barStyle != 0) {
                textColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getStyle(this, barStyle));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // When the theme has no toolbar style, the inactive color stays equal to the active color.
        inactiveColor = activeColor;
        barStyle = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (barStyle != 0) {
            // inactiveColor is the theme's secondary color, falling back to activeColor.
            inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getStyle(this, barStyle), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index and not a live stream.
     * A ringtone also needs a phone, while notification and alarm sounds do not. It then starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; each
     * failure shows a long toast naming the sound type where it can.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The folder goes with the item so the service can find asset tracks
                        // relative to it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elrivia.remix.populer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elrivia.remix.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elrivia.remix.populer.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the current index, then starts playback of that row through the service with
     * TRACK_INDEX. The item comes from the adapter, so an index the adapter has no item for starts
     * nothing. Without a service, only the index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // A null adapter means no item, so nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.seekOnPrepare = 0;
                audioService.setAutoStart(false);

                // Auto-start is switched off before the explicit play intent is sent, so the play
                // request is the only start.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes refreshControls replace the title with the
                // service's now-playing text.
                trackTitleView = null;
                // If the connection is not up, the play intent is also used to bind;
                // refreshControls then runs from onServiceConnected.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the player buttons. Play sends the current index (0 without a playlist) to the
     * service. Prev and next go to the service only when it plays this playlist; otherwise they
     * just move the local index and redraw the rows without starting playback. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Without a service, play does nothing; the service is first given this playlist so
            // the index refers to it.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.seekOnPrepare = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. Callers here pass only the three listed types.
     */
    private String getSoundTypeName(int soundType) {
        int resourceID;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceID = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceID = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceID = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceID);
    }

    /**
     * Records statusText before touching the view, so the comparisons in the broadcast handlers
     * and the saved state match what was asked for even when the view is missing.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrackAt.
     */
    @Override
    public void onTrackClick(final int trackPosition) {
        if (trackPosition < 0) {
            return;
        }

        playTrackAt(trackPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the track position, and onContextItemSelected reads both back. Nothing is added for an
     * invalid position, and the track info entry appears only when the row has an item.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int trackPosition) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            item = playlist.getItem(trackPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone, as setAsSound also checks.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
            }
            // Playback entries (14, 16, 17) follow the row's state; the cache entries (11 to 13,
            // 18, 19) fit cacheable tracks and follow their cache state.
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackPosition);
            // current being true means isPlayingThisPlaylist passed, so audioService is non-null
            // here.
            if (current && audioService.isPlaying()) {
                menu.add(16, trackPosition, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(14, trackPosition, 0, R.string.audio_context_menu_play);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, trackPosition, 0, R.string.audio_context_menu_stop);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service, an empty CacheItem stands in, so a cacheable row
                // offers the two download entries.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackPosition, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(19, trackPosition, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, trackPosition, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackPosition, 0, R.string.audio_context_menu_download);
                }
                menu.add(18, trackPosition, 0, R.string.audio_context_menu_replay);
            }
        }
    }

    /**
     * Dispatches a row menu choice by group id with the track position from the item id. An item
     * id of -1 and unknown groups go to the superclass. A known group that does nothing and breaks
     * still ends at return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        String subject;
        boolean isCurrentTrack;
        switch (item.getGroupId()) {
            // Groups 1 to 3 differ only in their request code. The chain is write settings if
            // needed, then storage permission, then setAsSound; each step can pause for a system
            // screen and resume from a callback.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(1, trackPosition);
                    } else {
                        requestWriteSettings(1, trackPosition);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(2, trackPosition);
                    } else {
                        requestWriteSettings(2, trackPosition);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(3, trackPosition);
                    } else {
                        requestWriteSettings(3, trackPosition);
                    }
                    return true;
                }
                break;
            }
            // Sends the buildTrackLabel text as plain text; an empty result falls back to the
            // listening_to text with the app label.
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String trackText = buildTrackLabel(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppUtils.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Stores the item and opens progress dialog 3; onPrepareDialog(3) starts the actual
            // lookup.
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download-and-play: builds a PendingIntent that plays this track in AudioService,
            // with the playlist id, the manager's action prefix, the title and a PendingIntent
            // that reloads the playlist JSON. The cache service gets it with the download,
            // directly when bound or by a DOWNLOAD start intent otherwise.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // With flags 0, getService returns an existing PendingIntent that matches
                        // on action, component, data and request code, keeping its old extras. A
                        // request code unlike earlier ones is what keeps this track's TRACK_INDEX
                        // and TITLE from being replaced by an earlier request's.
                        int actionRequestCode = IdGenerator.next();
                        Playlist targetPlaylist = playlist;
                        subject = audioItem.title;
                        Intent performIntent = new Intent("com.elrivia.remix.populer.audio.action.PLAY", null, Audio551927.this, AudioService.class);
                        performIntent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", trackPosition);
                        performIntent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            performIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        performIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio551927_PlaylistManager.getActionPrefix());
                        if (subject != null && !subject.isEmpty()) {
                            performIntent.putExtra("com.elrivia.remix.populer.extra.TITLE", subject);
                        }
                        Intent playlistLoadIntent = Audio551927_PlaylistManager.loadIntent(Audio551927.this, "Audio551927_playlist.json");
                        // The reload intent gets its own request code for the same reason, so it
                        // does not match an earlier reload PendingIntent.
                        performIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, actionRequestCode, performIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the call directly; otherwise
                            // AudioCacheService is started with the same uri and the AUTOPLAY
                            // extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.elrivia.remix.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY", true);
                                intent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            // Download only: the track is queued without a play intent, directly or through a
            // DOWNLOAD start intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elrivia.remix.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound service; without it nothing is sent.
            case 13: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Removes the cached copy directly when the service is bound, or through a DELETE
            // start intent otherwise.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elrivia.remix.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrackAt(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; otherwise they break.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    break;
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.seekOnPrepare = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    break;
                }
                return true;
            }
            // Replay: if the row is the current track, the player seeks to 0. Either way the cache
            // service's stored progress for the uri is reset to 0 when bound, and the rows are
            // redrawn when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (isCurrentTrack) {
                        audioService.seekOnPrepare = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackPosition), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackPosition), 0);
                    }
                    if (isCurrentTrack || cacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Called by the info fetch callbacks with the track and any Shoutcast data. It clears the
     * running task at once, then posts the UI work to the main thread: it closes progress dialog
     * 3, fills the dialog fields and opens dialog 2, which onPrepareDialog fills in.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastString = "";
                    // With Shoutcast data, the title gains the current song after a blank line,
                    // and the Shoutcast section lists online status, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineFeed = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new info display starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Ends the finished track info lookup, as showTrackInfo does first
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // Starts the new track info at the top; onPrepareDialog puts the fields into the views
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops a track info dialog built for earlier text, so showDialog builds it anew
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551927_activity_title);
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
     * Class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant was given and a request
     * is pending, startSetSound continues with it and may still ask for storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    startSetSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the screen. It inflates the music controls into their stub, wires the buttons to
     * onClick, prepares the list, restores saved fields and reads the auto-play extra. It then
     * starts getting a playlist: a load or direct build when the manager is idle, or waiting for
     * its broadcast when it is busy. Theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551927_activity_title);
        // The stub is replaced by the music_controls layout; if inflating gives no view, the stub
        // is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id given in their layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated, so this lookup must follow it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio551927.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio551927.this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(Audio551927.this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(Audio551927.this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(Audio551927.this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(Audio551927.this);
        }

        // The RecyclerView is required: it is used without a null check here and elsewhere.
        recyclerView = (RecyclerView) Audio551927.this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppUtils.getLabelId(this);
        }

        boolean restoringTrackInfo = false;
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is spelled "LastBad7Html" in both places and must stay in step.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means a lookup was under way; it makes loadPlaylist below pass a
            // maximum age of 0.
            restoringTrackInfo = pendingTrackInfoItem != null;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity has played its intent's track already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsScrollToCurrent = false;
        // If the manager is idle, either a load is started for an expandable list or the playlist
        // is built at once from the four resource arrays with the stored modes. If it is busy, the
        // result comes later by broadcast, and the refresh progress shows if it is expanding.
        if (!Audio551927_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551927_track_types, R.array.Audio551927_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(restoringTrackInfo || showingTrackInfo ? 0 : 86400000);
            } else {
                // Uses the same playlist id as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio551927/playlist_994302_245788_551927";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio551927_track_files, R.array.Audio551927_track_titles, R.array.Audio551927_track_descriptions, R.array.Audio551927_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation, the saved flags are kept rather than recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio551927_track_types, R.array.Audio551927_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio551927_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme; onToolbarSwatchReady may apply a new color
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info alert, whose OK and cancel clear
     * showingTrackInfo so it is not shown again after recreation. Id 3 is an indeterminate
     * progress dialog while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during a fetch stops the task and removes the dialog; the
                        // next showDialog(3) builds it again and onPrepareDialog starts a new
                        // lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
            }
            break;

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Inflates the list menu. Share is shown as an always-visible action or removed, and refresh
     * is kept only while needRefreshAction holds. A progress start that was asked for before the
     * menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the superclass's three-argument variant with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running info fetch and drops the pending item and the service reference before the
     * superclass tears down.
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

    /**
     * Handles toolbar items. Refresh saves the list position and re-expands the playlist. Share
     * describes what is playing. The shuffle and repeat items store a mode without a toast, and
     * stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode rpMode;
        Playlist.ShuffleMode shMode;
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved first so the list can return to it when the expanded
            // playlist is shown.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This item only shows a toast that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text comes from the service's now-playing text (unless it is no_track) plus
            // the uri for shareable items. Without a service track it comes from the local current
            // item, and with nothing it falls back to the app label.
            case R.id.share: {
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String listening = audioService.getNowPlayingText();
                    if (listening != null && listening.length() > 0 && !listening.equals(getString(R.string.no_track))) {
                        trackText += getString(R.string.listening_to, listening);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.shouldShareUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText += buildTrackLabel(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppUtils.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shMode, null);
                break;
            }

            // The repeat items count as handled only when there is a playlist; otherwise the item
            // also goes to the superclass.
            case R.id.repeat_mode_off: {
                rpMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(rpMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                rpMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(rpMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                rpMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(rpMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        // Items that leave handled false, including the shuffle items, also go to super.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The list position and the current track are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        restoringInstance = false;
    }

    /**
     * True when the service holds a playlist that isSameAs reports as this one; many controls and
     * broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2, each of five sections is shown with
     * its heading and divider only when its text is non-empty. For id 3, the lookup for
     * pendingTrackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Does nothing if the info is no longer meant to be shown or the view was never built.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView valueView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (valueView != null) {
                // An empty title shows the track_has_no_title text instead.
                String titleText = trackInfoTitle;
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.track_has_no_title);
                }
                valueView.setText(titleText);
            }

            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoArtist);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoAlbum);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoYear);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoShoutcast);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(trackInfoDescription);
                    valueView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after this method returns and the
                        // dialog's content has been laid out; scrolling earlier could be cut short
                        // by an unmeasured view.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the lookup by track kind: an HTML fetch of the uri for live streams, a read
            // from the APK assets for asset tracks, and InfoFetchTask on the uri for the rest.
            // Each callback ends in showTrackInfo.
            final AudioItem item;

            item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri is the recorded bad one skips the fetch and shows
                    // empty Shoutcast info.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // A failed fetch records the uri in lastBadHtml, so the next request does
                        // not retry it.
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio551927ItemCallback(this, item));
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final TrackInfoCallback handler = new Audio551927TrackInfoCallback(this, item);

                    // Asset tracks are opened as file descriptors from the app's assets rather
                    // than fetched by uri.
                    if (item.isAsset()) {
                        AssetFetchTask assetFetchTask = new AssetFetchTask(handler);
                        trackInfoTask = assetFetchTask;
                        try {
                            String name = item.uri;
                            // The playlist folder prefixes the name: folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3"; an empty or null folder leaves the uri
                            // as is.
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                name = assetFolder + "/" + name;
                            }
                            assetFetchTask.execute(getAssets().openFd(name));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is ended here and the
                            // fallback display is posted to the main thread.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio551927ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        InfoFetchTask infoFetchTask = new InfoFetchTask(handler);
                        trackInfoTask = infoFetchTask;
                        infoFetchTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // When there is no item to look up, for example after a restore without one, the
                // progress dialog is closed and the lookup reported as failed. This is posted
                // rather than done inside onPrepareDialog.
                if (mainHandler != null) {
                    mainHandler.post(new Audio551927ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist that has this screen's id and stored modes. It then
     * asks the manager to expand it from the four resource arrays and save it as JSON afterwards,
     * and shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elrivia.remix.populer.Audio551927.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551927_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio551927/playlist_994302_245788_551927";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        // The seed must be set before startService, since the manager reads it from the static
        // field.
        Audio551927_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551927_track_files);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551927_track_titles);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551927_track_descriptions);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551927_track_types);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", "Audio551927_playlist.json");
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Codes 1 to 3 match those used by startSetSound. A grant finishes the pending request with
     * the stored track index, while an empty result array, as on a cancelled request, does
     * nothing. The pending request is cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: the manager's stored status decides the step. EXPANDED is
     * expanded again, SAVED is reloaded with a 24 hour maximum age and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio551927_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        restoringInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The track info scroll offset is taken from the live
     * ScrollView only while the dialog is meant to be shown, and the pending lookup item only
     * while one exists.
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

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Rereads the player type, then binds the audio service with a START intent unless a
     * connection exists or is pending, binds the cache service unless bound, and registers the
     * three receivers with LocalBroadcastManager, which only delivers broadcasts sent within this
     * app's process. refreshControls then shows the state known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.elrivia.remix.populer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return, so a failed bind is retried on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrivia.remix.populer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elrivia.remix.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elrivia.remix.populer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elrivia.remix.populer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elrivia.remix.populer.broadcast.ERROR");
            // The default category is added to every filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrivia.remix.populer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elrivia.remix.populer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elrivia.remix.populer.Audio551927.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshControls();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the cached title view
     * and seek bar, and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy leaves its own save or expansion in charge
        // of the JSON file.
        if (playlistExpandable && !Audio551927_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bound connection is unbound, and so is a bind still pending or one whose service
        // disconnected.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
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

        // These views are found again on the next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background color of -1 leaves the controls bar as it is; the text color, including -1 for
     * the theme tint, goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands the current playlist to the manager through its static field and asks it to write
     * "Audio551927_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elrivia.remix.populer.Audio551927.PlaylistManager.action.SAVE", null, this, Audio551927_PlaylistManager.class);
        intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME", "Audio551927_playlist.json");
        Audio551927_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Brings the cache state of each track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Owning activity, set by the cache connection before execute; its playlist and services
         * are read from the background thread.
         */
        Audio551927 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks every row. A cached flag is cleared when its file is gone or the cache unusable,
         * and a DOWNLOADED row becomes cached or NONE by the same test. With a service, queued
         * downloads resume when allowed, stale PLAYING or STREAMING rows become STOPPED and the
         * current row takes the live player state. Returns whether any state changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean isCurrentTrack;
            int i, trackCount;
            boolean isCurrentPlaylist;
            boolean changed = false;
            String streamUrl;
            AudioItem item;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;

            // With no playlist or no cache service there is nothing to check, and false is
            // returned.
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }

            // Both network answers are read once, before the loop, and used for every row.
            boolean cacheUsable = NetworkState.canUseCache();
            boolean canDownload = NetworkState.canDownload();

            if (activity.audioService != null) {
                isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // For another playlist, an empty item stands in as the current item, so isSameAs
                // matches no row.
                AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                trackCount = activity.playlist.size();
                for (i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    streamUrl = item.uri;

                    isCurrentTrack = item.isSameAs(currentItem);

                    // Rows the cache service has not loaded keep their state.
                    if (activity.cacheService.isLoaded(streamUrl)) {
                        cacheItem = activity.cacheService.getCacheItem(streamUrl);
                        // A cached flag is kept only while the cache is usable and the file
                        // still exists on disk. Otherwise the flag is cleared.
                        if (cacheItem.cached) {
                            boolean fileUsable = cacheUsable && activity.hasCachedFile(cacheItem.fileName);
                            if (!fileUsable) {
                                activity.cacheService.setCached(streamUrl, false);
                                changed = true;
                            }
                        } else {
                            cacheState = cacheItem.state;
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileUsable = cacheUsable && activity.hasCachedFile(cacheItem.fileName);
                                if (!fileUsable) {
                                    activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setCached(streamUrl, true);
                                }
                                changed = true;
                            }
                        }

                        cacheState = cacheItem.state;
                        // Queued downloads are resumed only while downloading is allowed,
                        // and only for cacheable items that are not live streams.
                        if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.cacheService.queueDownload(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING row that is not the current track of this
                            // playlist is reset to STOPPED.
                            if (!isCurrentPlaylist || !isCurrentTrack) {
                                activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current row takes the live state: STREAMING or PLAYING while playing,
                    // PAUSED while paused; other player states leave it as is.
                    if (isCurrentPlaylist && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            activity.cacheService.setStatus(streamUrl, cacheState);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the cached and DOWNLOADED checks run; no row gets
                // a playback state.
                trackCount = activity.playlist.size();
                for (i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    streamUrl = item.uri;

                    if (activity.cacheService.isLoaded(streamUrl)) {
                        cacheItem = activity.cacheService.getCacheItem(streamUrl);
                        if (cacheItem.cached) {
                            boolean fileUsable = cacheUsable && activity.hasCachedFile(cacheItem.fileName);
                            if (!fileUsable) {
                                activity.cacheService.setCached(streamUrl, false);
                                changed = true;
                            }
                        } else {
                            cacheState = cacheItem.state;
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileUsable = cacheUsable && activity.hasCachedFile(cacheItem.fileName);
                                if (!fileUsable) {
                                    activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setCached(streamUrl, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            // A cancelled task changes no views; otherwise the rows are redrawn only when a state
            // changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the list adapter the first time, or gives the existing one the current playlist,
     * then scrolls to the saved "listIndex". With a connected service, a pending auto-play track
     * or a start-at-zero request plays only when the service is stopped, or paused on another
     * playlist; a paused track of this playlist is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551927));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The position comes from the activity's own preferences, which savePlaylistState writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist. Example: autoPlayTrack 2 with
                // the service paused on this playlist plays nothing, and the request is still
                // dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending, so return early.
                if (!needsScrollToCurrent) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            needsScrollToCurrent = false;
        }
    }

    /**
     * Named preferences file holding the repeat and shuffle modes, kept apart from the activity's
     * own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elrivia.remix.populer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, OFF by default, and turns it back into the enum; the later fallbacks
     * to the playlist, then the service, then OFF are used only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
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
     * Same as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
     * Stores the first fully visible row for refreshPlaylistAdapter, with -1 (no fully visible
     * row) saved as 0, plus the playlist's player state name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The system write-settings permission exists from API 23 (M); below that it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
     * without telephony, gives false and hides the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as progress when the menu exists; otherwise it
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the progress view if the menu exists and drops any pending request, so a later
     * menu build does not show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Syncs the controls with the service. When the service is missing or plays another playlist,
     * they are disabled and reset to "0:00" with the no_track title. Otherwise the seek bar takes
     * the duration as maximum and the current position, the title is set when needed, and the
     * progress updater starts while playing.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The reset also redraws the rows so no row keeps a playing marker.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is not cached, no title was set or it
                // still says no_track, so an error or blank title set by a broadcast is kept
                // otherwise.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seek = audioService.getCurrentPosition();
                if (seek != -1) {
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormat.format(seek));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 means unknown and shows "0:00".
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on every refresh. Only user drags act: they seek the service
            // while it plays this playlist, and the time label follows the thumb in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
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

            // Play/pause visibility is set from the live playing flag after the rest of the
            // controls.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Does nothing until the time label has been found; then it stops the timer and leaves the
     * label visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
