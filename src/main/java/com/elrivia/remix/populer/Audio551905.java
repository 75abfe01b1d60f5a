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
 * Playlist screen. It binds AudioService for playback between onStart and onStop, and listens for
 * local broadcasts from AudioService, SetRingtoneService and the playlist manager over the same
 * span. The playlist comes either from the track resource arrays or from
 * Audio551905_PlaylistManager when it can be expanded.
 */
public class Audio551905 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnRowContextMenuListener
{

	/*
	 * Constants
	 */

	// Maximum age of a saved playlist before it is loaded again (24 hours)
	private static final long AUTOPLAY_MAX_PLAYLIST_AGE = 86400000L;

	// Request code for the WRITE_SETTINGS screen
	private static final int ANDROID_WRITE_SETTINGS_REQUEST = 50;

	// Dialog ids
	static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Shown while track info loads. onPrepareDialog starts the load for trackInfoItem, and
	 * showTrackInfo removes this dialog before opening DIALOG_TRACK_INFO_ID.
	 */
	static final int DIALOG_LOADING_TRACK_INFO_ID = 3;

	// Interval for updating progress bar and time counter
	private static final int PROGRESS_UPDATE_DELAY = 1000;

	/*
	 * Static members
	 */

	private static boolean enabled = true;

	// Checks if parent activity is enabled or disabled
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/*
	 * Members
	 */

	// Toolbar swatch color for widgets
	private int toolbarColor;

	// Current status displayed on UI
	private String statusText;

	// Background service to perform audio stream handling
	private AudioService audioService;

	// Receiver for messages sent by AudioService
	private AudioServiceReceiver audioServiceReceiver;

	// Flag set to true when the AudioCacheService is bound
	private boolean cacheServiceBound;

	// AudioCache background service
	private AudioCacheService audioCacheService;

	// Receiver for messages sent by SetRingtoneService
	private SetRingtoneReceiver setRingtoneReceiver;

	// Receiver for messages sent by PlaylistManager
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set in onCreate. All three receivers are registered on it in onStart and unregistered in
	 * onStop, so they only get broadcasts sent inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// The background task used to keep the cache states in sync with the playlist
	private PlaylistCacheSyncTask syncTask;

	// The root view for the Track Info dialog
	private View trackInfoView;

	// Track info dialog state used before and after rotation
	int trackInfoScrollY;
	/**
	 * The dialog text is kept in fields, not only in views, so onSaveInstanceState can write it
	 * and onPrepareDialog can refill the dialog recreated after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while info for this item is loading. It is saved as GettingTrackInfo so the load
	 * starts again after rotation, and it is cleared when the load finishes or is cancelled.
	 */
	AudioItem trackInfoItem;

	// Background task for loading info from online or local source
	BackgroundTask infoLoadTask;

	// Last stream URL for which no track info could be loaded
	volatile String lastBadHtml;

	// Flag set to true if the current playlist can be expanded
	private boolean playlistExpandable;

	// Flag to indicate the user wants to start playback as soon as we're ready
	private boolean autoPlayPending;

	// Set while the activity instance is retained across a configuration change
	private boolean retainingInstance;

	// Playlist's recycler view
	protected RecyclerView recyclerView;

	// Playlist's layout manager
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, and null whenever the refresh item is removed. While it
	 * is null, showRefreshAction only sets startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	// Flag to start progress when refresh action reappears
	private boolean startProgressWhenReady;

	// Flag to indicate that we need to show the refresh action in the toolbar
	private boolean needRefreshAction;

	/**
	 * True from showTrackInfo until the dialog's OK or cancel. It is saved across rotation, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	// The playlist shown by this activity
	private Playlist playlist;

	private ServiceHolder cacheService;

	// UI elements for the controls at bottom
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar so
	 * they are found again in the current layout.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not looked up yet. onCreate fills it once from AppUtils.
	 */
	int appLabelId = -1;
	/**
	 * Tone kind waiting for a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The
	 * same number is used as the requestPermissions request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Row index the pending tone applies to, or -1. It is always reset together with
	 * pendingPermissionRequest.
	 */
	private int pendingPermissionTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	// Toast for showing short popup messages
	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyToolbarColors. onCreate calls it with -1, and
	 * onToolbarSwatchReady calls it again with the swatch color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Set to true while the service is bound
	private boolean serviceBound = false;

	// Set to true while waiting for a bind to complete so we won't bind twice.
	private boolean serviceBinding = false;

	// Context menu options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls the toolbar share action in onCreateOptionsMenu. shareEnabled, above, controls the
	 * per-row context menu entry.
	 */
	private boolean shareMenuEnabled = true;

	// Flag to control blinking of paused track indicator
	private boolean blinkState = false;

	/**
	 * Bound to the thread that constructs the activity. Runnables posted from task listeners
	 * therefore run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	// Cached rotation of display
	private int displayRotation = -1;

	// Index of track to auto-play when the activity starts
	private int autoPlayTrackIndex = -1;

	// Service connection to manage AudioService
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Runs once the bind completes. If the service already holds the same list, its instance
		// is adopted so both sides share the current index, shuffle order and state. A service
		// with no tracks is given this activity's list instead. Auto-play runs only after that, so
		// playTrackAt acts on the list the service will use.
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();

			// Set up blinking state if there's a track paused
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			// Check to see if audioService is using the same playlist as
			// this activity
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// A service with no playlist, or with an empty one, takes this activity's list.
				if (p != null && p.size() != 0)
				{
					if (playlist.isSameAs(p))
					{
						// Replace the local copy with the service's instance so the adapter shows
						// the service's current track.
						playlist = p;
						// Clears the service's pending seek and resume settings before this
						// activity drives playback.
						audioService.seekOnPrepare = 0;
						audioService.setAutoStart(false);

						// Link playlist to PlaylistAdapter
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.seekOnPrepare = 0;
					audioService.setAutoStart(false);
				}
				// autoPlayTrackIndex comes from the AutoPlayTrack intent extra and takes
				// precedence over autoPlayPending. Both are cleared so the track starts only once.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators follow the saved preferences, not the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection =
			new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheServiceBound = true;

			// Choose playlist file to use in AudioCacheService database
			audioCacheService.selectFile("audio_cache.dat");
			// selectFile runs first so that mergeAndDelete has its target file selected. The
			// per-activity file is merged into audio_cache.dat.
			audioCacheService.mergeAndDelete("Audio551905_cache.dat");

			// Bring the rows' cache states in line with the cached files
			syncTask = new PlaylistCacheSyncTask();
			syncTask.activity = Audio551905.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Cleared so no stale holder outlives the connection.
			cacheService = null;
		}
	};

	// Timer to control blinking of progress indicator when audio is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		// Toggles the time label on each tick while paused. blinkState holds the next visibility,
		// so the label alternates between shown and hidden. stopBlinking stops the timer and
		// forces the label visible.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE :
						View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reschedules itself every PROGRESS_UPDATE_DELAY (1000 ms), but only while playing. The loop
	 * therefore ends by itself after a pause or stop, and updatePlayerControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null)
				return;

			int seekPos = audioService.getCurrentPosition();
			// -1 means the service has no position, and the label then reads 0:00.
			if (seekPos != -1)
			{
				seekBar.setProgress(seekPos);
				String posText = TimeFormat.format(seekPos);
				setCurrentTimeText(posText);
			} else
			{
				seekBar.setProgress(seekPos);
				String posText = "0:00";
				setCurrentTimeText(posText);
			}

			// Only continue update loop if still playing
			if (audioService.isPlaying())
			{
				// Re-run after a delay
				seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
			}
		}
	};

	/*
	 * Override methods
	 */

	/**
	 * Return the name of the current activity to be used for analytics tracking.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio551905_activity_title);
	}

	/**
	 * Return the type of the current activity to be used for analytics tracking.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Return the class names of all parent activities of the current activity.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns true if the current activity is a detail activity.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Return true if the toolbar should be used.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Return true if parent activity is reachable, false if not.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	// Event handlers
	@Override
	public final void onTrackClick(int index)
	{
		// A negative index means no row was hit.
		if (index < 0)
			return;
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Build the context menu for a playlist row
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int index)
	{
		// Each entry's item id is the row index and its group id is the action: 6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry only appears on devices with a phone radio, the same test
			// setAsRingtone applies.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			// Playback entries (14, 16, 17) follow the row's state; the cache entries (11 to 13,
			// 18, 19) fit cacheable tracks and follow their cache state.
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
			if (current && audioService.isPlaying())
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
			else
				menu.add(14, index, 0, R.string.audio_context_menu_play);
			if (current && !audioService.isStopped())
				menu.add(17, index, 0, R.string.audio_context_menu_stop);
			if (item != null && item.isCacheable() && !item.type.isLiveStream())
			{
				CacheItem cacheItem = (audioCacheService != null ?
						audioCacheService.getCacheItem(item.uri) :
						CacheItem.empty());
				if (cacheItem.state == CacheItem.CacheState.QUEUED ||
						cacheItem.state == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				else if (cacheItem.cached)
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				else
				{
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
				menu.add(18, index, 0, R.string.audio_context_menu_replay);
			}
		}
	}

	// Main methods

	private void requestRingtonePermission(final int tonePermission,
			final int trackIndex)
	{
		// Save request parameters
		pendingPermissionRequest = tonePermission;
		// Parameters are stored first because the grant arrives later, in
		// onRequestPermissionsResult or a dialog callback, which only see the request code.
		pendingPermissionTrack = trackIndex;

		// Check if the permission is already available.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When a rationale is due, the request is made only after OK. Cancel, back or any
				// other button drops the pending tone.
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// The tone kind is used as the request code, so
							// onRequestPermissionsResult can pick the tone type from it.
							case DialogInterface.BUTTON_POSITIVE :
								// Request permission to save ringtone
								ActivityCompat.requestPermissions(Audio551905.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							default :

								// No permission, no ringtone
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// No permission, no ringtone
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						tonePermission);
			}
		}
		else
		{
			// Save the ringtone now!
			switch (tonePermission)
			{
				// The permission is already held, so the tone is saved now. Values 1 to 3 map to
				// ringtone, notification and alarm; any other value does nothing.
				case 1 :
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 :
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default :
					break;
			}
			// Reset so a later onActivityResult does not repeat this request.
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * maxPlaylistAgeMillis is sent as MAX_AGE_MILLISECS: 0 while track info is restored, otherwise
	 * AUTOPLAY_MAX_PLAYLIST_AGE = 24 × 60 × 60 × 1000 = 86,400,000 ms. The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxPlaylistAgeMillis)
	{
		Intent intent = new Intent(
				"com.elrivia.remix.populer.Audio551905.PlaylistManager.action.LOAD",
				null,
				this,
				Audio551905_PlaylistManager.class);
		intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME",
				"Audio551905_playlist.json");
		intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAgeMillis);
		startService(intent);
	}

	// Fill in the track info fields and show the track info dialog
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Dialog work is posted to uiHandler so it runs on the UI thread whichever thread calls
		// this. The task and item are cleared first so a rotation after this point does not start
		// the load again.
		infoLoadTask = null;
		trackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
					String shoutcastText;
					// Station details are built only for real metadata. Null, or the very instance
					// returned by ShoutcastInfo.empty() (compared by reference), leaves the
					// section blank, and onPrepareDialog then hides it.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title +
									newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero status reads as online.
						String liveStatus = getString((info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline));
						shoutcastText = liveStatus + newLine +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners,
										info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate,
										info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;

					// No album, artist, or year is retrieved at this time.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// Track description is copied from the playlist
					trackInfoDescription = item.description;

					// Reset the scroll position
					trackInfoScrollY = 0;

					// Must be set before showDialog, because onPrepareDialog leaves the view
					// unfilled while it is false.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Ends the finished track info lookup, as showTrackInfo does first
	void resetTrackInfo()
	{
		infoLoadTask = null;
		trackInfoItem = null;
	}

	// Starts the new track info at the top; onPrepareDialog puts the fields into the views
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	// Drops a track info dialog built for earlier text, so showDialog builds it anew
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO_ID);
	}

	/**
	 * Builds the share text. Example: title "Song", artist "A", album "B" gives "Song (A, B)". A
	 * title alone gives "Song", and no title gives the URI. When shouldShareUri is true, " <uri>"
	 * is appended after the title form. The result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String broadcastNowPlaying = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				// Only arrange and put parens around artist, album and year
				// if one or more of them is non-empty.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					String moreInfo = item.title + " (";
					if (haveArtist)
					{
						moreInfo += artist;
						if (haveAlbum)
							moreInfo += ", " + album;
						if (haveYear)
							moreInfo += ", " + year;
					}
					else if (haveAlbum)
					{
						moreInfo += album;
						if (haveYear)
							moreInfo += ", " + year;
					}
					else if (haveYear)
					{
						moreInfo += year;
					}
					moreInfo += ")";

					broadcastNowPlaying = moreInfo;
				}
				else
				{
					broadcastNowPlaying = item.title;
				}

				// Append the item's URI if it should be shared
				if (item.shouldShareUri())
				{
					// The space is added only when there is text before the URI.
					String space = "";
					if (broadcastNowPlaying.length() > 0)
						space = " ";
					broadcastNowPlaying += space + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// Without a title, use the URI
				broadcastNowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, broadcastNowPlaying);
	}

	/**
	 * SHUFFLE tints the icon with activeColor. SEQUENTIAL and any other mode restore the shuffle
	 * icon in inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (img != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL :
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE :
					color = activeColor;
					break;
				default :
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is applied to the local list and to the service's list, then stored as
	 * PLAYLIST_MODE, which getShuffleMode reads first next time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message)
	{
		// Set shuffle mode on local playlist
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Set shuffle mode on the audio service's playlist
		Playlist servicePlaylist = (audioService != null ?
				audioService.getPlaylist() :
				null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only shuffle service playlist if it does not match local one
				boolean shouldShuffle = true;
				// If the service holds an identical list to the one just shuffled above, it is not
				// shuffled a second time.
				if (playlist != null)
				{
					shouldShuffle =
							!servicePlaylist.hasSameOrder(playlist);
				}
				if (shouldShuffle)
					servicePlaylist.shuffle();
			}
		}

		// Update the indicator in the UI
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain icon in inactiveColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
	 * the plain icon, both tinted with activeColor by the final setColorFilter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF :
					img.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK :
					img.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS :
					img.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeAttributes.getColor(this,
							R.attr.colorPrimary));
					color = activeColor;
					break;
				default :
					img.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service, the local list, the indicator and the REPEAT_MODE preference.
	 * getRepeatMode reads the preference first, so the stored value is what later screens start
	 * with.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message)
	{
		// Set repeat mode on audio service
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Set repeat mode on local playlist
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the indicator in the UI
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Show a permission explanation with OK and Cancel buttons
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Update play/pause buttons based on state of current track, which
	 * must be playing from this playlist.
	 *
	 * @param playing
	 *            true if the audio service is playing
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when the service plays and plays this playlist; otherwise play is
		// shown. Exactly one of the two is visible whenever both exist.
		boolean showPause = false;
		if (playing)
		{
			if (isPlayingThisPlaylist())
				showPause = true;
		}

		// Show/hide play button if we have one
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show/hide pause button if we have one
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Check whether the cached file with the given name exists
	private boolean isCachedFileAvailable(String fileName)
	{
		// False when no cache service is bound or the name is null or empty. Also called from
		// PlaylistCacheSyncTask off the UI thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Is the URL different from the last one without track info
	private boolean isNewBadHtml(String url)
	{
		// True for any non-null URL other than the last one that returned no info. Null never
		// counts as new.
		boolean isNew = url != null && !url.equals(lastBadHtml);
		return isNew;
	}

	// Check for Android 6.0 permission to write to settings and,
	// if necessary, start the request flow.
	private void requestWriteSettingsPermission(
			final int tonePermission,
			final int trackIndex)
	{
		// Save request parameters
		pendingPermissionRequest = tonePermission;
		// Stored so onActivityResult can go on to the storage permission step once the settings
		// screen returns.
		pendingPermissionTrack = trackIndex;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE :
						// Opens the system write-settings screen for this package. Its result
						// returns as ANDROID_WRITE_SETTINGS_REQUEST (50).
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elrivia.remix.populer"));
						startActivityForResult(intent,
								ANDROID_WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE :
					default :

						// No permission, no ringtone
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// No permission, no ringtone
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	// Merge the updated playlist from PlaylistManager into AudioService's
	// copy, preserving the current track.
	private void mergePlaylist(Playlist freshPlaylist)
	{
		// Rebuilds only the service's copy. If the service holds a different list object from this
		// activity's and it is not the same playlist as freshPlaylist, nothing changes. Otherwise
		// freshPlaylist takes over the current track and player state, then replaces the service's
		// playlist.
		if (audioService != null && freshPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(freshPlaylist))
						return;

					// Try using old track index if it still points to the
					// item playing in the audio service
					int newIndex = servicePlaylist.getCurrentIndex();
					// Keeps the old index if it still points at the playing item. Otherwise the
					// item is looked up with indexOf, then by URI. Example: an item moved from
					// index 3 to 5 is found again at 5.
					if (newIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(newIndex),
									audioService.getCurrentItem()))
					{
						// Look up the playing item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = freshPlaylist.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = freshPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							newIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves freshPlaylist's own current index.
					if (freshPlaylist.isValidIndex(newIndex))
						freshPlaylist.setCurrentIndex(newIndex);
				}
				// Carries the service's playing or paused state into the new list.
				freshPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(freshPlaylist);
			audioService.seekOnPrepare = 0;
		}
	}

	// Show a popup message on the toast
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// A single Toast is created lazily and reused for every message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Set the theme-colored widgets to the extracted swatch color
	private void applyToolbarColors(int swatchColor)
	{
		// -1 means no swatch. activeColor then comes from the toolbar theme's primary color, or
		// keeps its current value when no theme is set.
		if (swatchColor == -1)
		{
			int themeId = ThemeAttributes.getResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getStyle(this, themeId));
			}
		}
		else
		{
			activeColor = swatchColor;
		}

		// inactiveColor defaults to activeColor and becomes the theme's secondary color when a
		// toolbar theme exists.
		inactiveColor = activeColor;
		int themeId = ThemeAttributes.getResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getStyle(this, themeId), activeColor);
		}

		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);

		img = (ImageView)findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, item present, not a live
	 * stream, and a phone radio for TYPE_RINGTONE. Each failure shows a long toast
	 * and returns. Only success starts SetRingtoneService, whose replies reach
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		// Check the external storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Save failed because external storage wasn't available
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
		}
		else
		{
			// Popup message telling user couldn't find the playlist
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// An invalid index leaves item null and ends in the could-not-get-item toast.
		if (item != null)
		{
			// Live streams can't be set as ringtone
			if (item.type.isLiveStream())
			{
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			// Not permitted to set ringtone on a device without telephony
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// Send message to SetRingtoneService
			Intent serviceIntent = new Intent(this,
					SetRingtoneService.class);
			serviceIntent.putExtra("com.elrivia.remix.populer.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.elrivia.remix.populer.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			serviceIntent.putExtra("com.elrivia.remix.populer.SetRingtoneService.RINGTONE_TYPE", type);
			startService(serviceIntent);
		}
		else
		{
			// Popup message telling user we couldn't get an item at
			// the track index they long-clicked
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	// Start playing the track at the given index
	private void playTrackAt(int index)
	{
		// The local index is set first so the list handed to the service already points at the
		// track.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Nothing starts when the adapter has no item at index or the service is not bound yet.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.seekOnPrepare = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so updatePlayerControls rewrites the status line with the new track's text.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the play intent, and
			// onServiceConnected updates the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	// Reset seek bar and current time
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	// Start blinking the current time while paused
	private void startBlinking()
	{
		if (progressBlinker != null)
			progressBlinker.start();
	}

	// Events

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play resumes the playlist's current index, or index 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.seekOnPrepare = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service only while it plays this playlist. Otherwise
			// they only move the local selection and redraw the list.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (getRepeatMode())
			{
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default :
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index set in onCreateRowContextMenu. -1 goes to the superclass.
		final int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// Show information about this track
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// Both branches open the same loading dialog; onPrepareDialog chooses the
					// loader from the item's type.
					if (audioItem.type.isLiveStream())
					{
						// Live stream: status and metadata are fetched
						trackInfoItem = audioItem;
						showDialog(DIALOG_LOADING_TRACK_INFO_ID);
					}
					else
					{
						// Fetch track metadata
						trackInfoItem = audioItem;
						showDialog(DIALOG_LOADING_TRACK_INFO_ID);
					}
				}
			}
			return true;
		}

		// Groups 1 to 3 first need WRITE_SETTINGS and then storage permission. The tone number and
		// row are carried through both steps.
		Intent intent = null;
		switch (groupId)
		{
			case 1 :
				// Set as ringtone
				if (ringtoneEnabled)
				{
					// Without WRITE_SETTINGS, the settings screen comes first and onActivityResult
					// resumes with requestRingtonePermission.
					if (canWriteSettings())
						requestRingtonePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				return true;
			case 2 :
				// Set as notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				return true;
			case 3 :
				// Set as alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				return true;
			case 4 :
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String broadcastNowPlaying = buildNowPlayingText(audioItem);

							// Fall back to the app name
							if (broadcastNowPlaying.length() == 0)
							{
								broadcastNowPlaying = getString(R.string.listening_to,
										AppUtils.getLabel(this, appLabelId));
							}

							// Share the text
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, broadcastNowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				return true;
			// Only cacheable, non-live items are downloaded; other rows just return true.
			case 11 : // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Auto-play uses this pending intent to play the track
						int requestCode = IdGenerator.next();
						// Each PendingIntent gets its own IdGenerator request code. PendingIntents
						// whose intents differ only in extras would otherwise match and share one
						// set of extras.
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.elrivia.remix.populer.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.elrivia.remix.populer.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_MANAGER_PREFIX",
								Audio551905_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.elrivia.remix.populer.extra.TITLE", title);
						}
						Intent loadIntent = Audio551905_PlaylistManager.createLoadIntent(this,
								"Audio551905_playlist.json");
						playIntent.putExtra("com.elrivia.remix.populer.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Flags 0: an existing PendingIntent with the same request code and intent
						// is reused.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);

						// Download the item using AudioCacheService
						if (pendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY true and the play intent
							// attached.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true,
										pendingIntent);
							}
							else
							{
								// Pass play intent as extra
								intent = new Intent(
										"com.elrivia.remix.populer.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY", true);
								intent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case 12 : // Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Same path without auto-play: queue directly when bound, otherwise send
						// DOWNLOAD with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						intent = new Intent("com.elrivia.remix.populer.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.elrivia.remix.populer.extra.AUTOPLAY",
								false);
						startService(intent);
						return true;
					}
				}
				return true;
			case 13 : // Cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			// 14 and 15 both play the row, then break to the analytics calls below the switch.
			case 14 : // Play
			case 15 :
				playTrackAt(index);
				break;
			case 16 : // Pause (if playing)
				// Acts only on the row the service is currently playing from this playlist.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.seekOnPrepare = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				return true;
			case 17 : // Stop (if playing)
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.seekOnPrepare = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				return true;
			case 18 : // Replay from the start
				if (audioService != null && playlist != null)
				{
					boolean updateAdapter = false;
					// For the current track, playback seeks to 0 before its saved position is
					// reset. Other rows are reset only when the cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
					{
						audioService.seekOnPrepare = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						updateAdapter = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						updateAdapter = true;
					}

					// Refresh the items in the recycler view
					if (updateAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19 : // Delete one cache item
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Deleted directly when bound; otherwise sent as a DELETE intent to
						// AudioCacheService.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.uri);
							return true;
						}
						intent = new Intent("com.elrivia.remix.populer.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.elrivia.remix.populer.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				return true;
			default :
				return super.onContextItemSelected(item);
		}
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	// Handle requests for various permissions
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the tone kinds set in requestRingtonePermission. Other codes go to the
		// superclass.
		switch (requestCode)
		{
			case 1 :
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2 :
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3 :
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		// Cleared on every path, granted or not, so a request is never carried out twice.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// Back from the write-settings screen. If the permission is granted, continue with the
		// saved tone and row; otherwise drop them.
		if (requestCode == ANDROID_WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 &&
						pendingPermissionTrack != -1)
				{
					requestRingtonePermission(pendingPermissionRequest,
							pendingPermissionTrack);
				}
			}
			else
			{
				// Permission wasn't granted
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Name this activity
		setToolbarTitle(R.string.Audio551905_activity_title);

		// Identify components of music controls
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout before any control is looked up.
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id.
			vs.setInflatedId(View.NO_ID);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(Audio551905.this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(Audio551905.this);
		ImageButton img = (ImageButton)findViewById(R.id.prev);
		if (img != null)
			img.setOnClickListener(Audio551905.this);
		img = (ImageButton)findViewById(R.id.next);
		if (img != null)
			img.setOnClickListener(Audio551905.this);
		img = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setOnClickListener(Audio551905.this);
		img = (ImageButton)findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setOnClickListener(Audio551905.this);

		// Identify recycler view and make it show playlist
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView itself, so it can skip a full relayout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once; the share fallback uses it for the app name.
		if (appLabelId == -1)
			appLabelId = AppUtils.getLabelId(this);

		// Restore state saved before rotation
		boolean haveTrackInfo;
		if (savedInstanceState != null)
		{
			haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = haveTrackInfo;
			// Every key here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A load in progress at save time also counts as track info, so the playlist below is
			// loaded without an age limit.
			if (trackInfoItem != null)
				haveTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			haveTrackInfo = false;
		}

		// Get extras from intents that might have started the activity
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no auto-play. It is used by onServiceConnected or refreshList, whichever
			// finds both the playlist and the service. A recreated activity's intent has been
			// played already.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A manager that is already running is not started again; its broadcast delivers the
		// playlist. A fresh launch still works out whether the list can be expanded, since no
		// saved flags exist.
		if (Audio551905_PlaylistManager.isLoading(this))
		{
			// PlaylistManager is running now, possibly triggered by orientation
			// change
			if (savedInstanceState == null)
			{
				// Both flags take the same value. After a restore they keep their saved values.
				playlistExpandable = needRefreshAction =
						Playlist.isExpandable(this,
								R.array.Audio551905_track_types,
								R.array.Audio551905_track_files);
			}

			// If expanding playlist, show progress
			if (Audio551905_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio551905_track_types,
					R.array.Audio551905_track_files);
			if (playlistExpandable)
			{
				// Don't use the saved playlist's age while track info
				// is shown or being loaded
				long maxAge = (!showingTrackInfo && !haveTrackInfo ?
						AUTOPLAY_MAX_PLAYLIST_AGE :
						0L);

				needRefreshAction = true;
				startPlaylistLoad(maxAge);
			}
			else
			{
				// Build the playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is used in expandPlaylist.
				builder.id = "Audio551905/playlist_994302_245788_551905";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio551905_track_files,
						R.array.Audio551905_track_titles,
						R.array.Audio551905_track_descriptions,
						R.array.Audio551905_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}

		// Set up audio manager for volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// Theme colors for now; onToolbarSwatchReady replaces them once a swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called once per id by the managed-dialog API. onPrepareDialog fills the dialog each time
		// it is shown, and removeDialog makes the next showDialog build it again.
		Dialog d = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID :
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(
											DialogInterface dialog,
											int whichButton)
									{
										showingTrackInfo = false;
									}

								})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_LOADING_TRACK_INFO_ID :
				ProgressDialog p = new ProgressDialog(this);
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);

				p.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and forgets the item, so a rotation does not
						// restart the load.
						if (Audio551905.this.infoLoadTask != null)
						{
							Audio551905.this.infoLoadTask.cancel(true);
							Audio551905.this.infoLoadTask = null;
							Audio551905.this.trackInfoItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
						}
					}

				});
				d = p;
				break;

			default :
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu from xml.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set the action bar share menu item visible/hidden
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Set refresh action in ActionBar
		if (needRefreshAction)
		{
			// The item is kept so showRefreshAction can start its progress. A request made before
			// the menu existed, stored in startProgressWhenReady, is carried out now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean returnTrue = true;
		// Items that set returnTrue to false, including both shuffle items, are also passed to the
		// superclass. The result is true unless the superclass declines as well.
		switch (item.getItemId())
		{
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
				break;

			case R.id.refresh :
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					returnTrue = false;
				}
				break;

			case R.id.repeat_mode_off :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					returnTrue = false;
				}
				break;

			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					returnTrue = false;
				}
				break;

			case R.id.share :
				// Get now playing text if available
				String broadcastNowPlaying = "";
				// Prefers the service's now-playing text. Text equal to no_track counts as empty.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						broadcastNowPlaying = getString(R.string.listening_to, title);
					}

					// Append the current item's URI if it should be shared
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri())
					{
						if (broadcastNowPlaying.length() > 0)
							broadcastNowPlaying += " ";
						broadcastNowPlaying += currentItem.uri;
					}
				}
				else
				{
					// Use the selected item of the playlist
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						broadcastNowPlaying = buildNowPlayingText(currentItem);
					}
				}

				// Fall back to the app name
				if (broadcastNowPlaying.length() == 0)
				{
					broadcastNowPlaying = getString(R.string.listening_to,
							AppUtils.getLabel(this, appLabelId));
				}

				// Share the text
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, broadcastNowPlaying);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				returnTrue = false;
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				returnTrue = false;
				break;

			case R.id.stop :
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			default :
				returnTrue = false;
				break;
		}
		if (!returnTrue)
		{
			boolean superCalled = super.onOptionsItemSelected(item);
			if (!superCalled)
				return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list position and current track in the activity's private preferences.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID :
				// Nothing is filled while the dialog is not meant to show or its view is not
				// inflated yet.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					// Set track info title
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text.setText(trackInfoTitle);
					}
					else
					{
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, station details and description each show their heading,
				// line and text only when the text is non-empty. Otherwise all three are GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					// Set track info artist and show views if they're hidden
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// No artist available- hide the views
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					// Set track info album and show views if they're hidden
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// No album available- hide the views
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					// Set track info year and show views if they're hidden
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// No year available- hide the views
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					// Set track info shoutcast and show views if they're hidden
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// No shoutcast metadata available- hide the views
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					// Set track info description and show views if they're hidden
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the new text is laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					// No description available- hide the views
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				break;

			case DIALOG_LOADING_TRACK_INFO_ID :
				// Runs every time the loading dialog is shown, including its recreation after
				// rotation with the restored trackInfoItem, so the load starts here. A null item
				// means there is nothing to load: a posted call removes the dialog and says so.
				final AudioItem item = trackInfoItem;
				if (item == null)
				{
					if (uiHandler != null)
					{
						uiHandler.post(new Audio551905ErrorToastRunnable(this));
					}
					return;
				}
				if (item.type.isLiveStream())
				{
					// Don't fetch info again for the last stream that had none
					if (isNewBadHtml(item.uri))
					{
						// Kept set so a rotation during the fetch starts it again.
						trackInfoItem = item;
						// A failed fetch stores the URL in lastBadHtml. Later requests for that
						// stream then skip the fetch and open the dialog without station details.
						HtmlFetchTask task = new HtmlFetchTask(new Audio551905ItemCallback(this, item));
						infoLoadTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				trackInfoItem = item;
				TrackInfoCallback listener = new Audio551905TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					// Read the info from the asset file
					AssetFetchTask task = new AssetFetchTask(listener);
					infoLoadTask = task;
					try
					{
						String path = item.uri;
						String folder = playlist.folder;
						// folder/uri when the playlist has a folder, else the uri alone. Example:
						// folder "music" and uri "a.mp3" give "music/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ?
								folder + "/" + path :
								path;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						// A missing asset still opens the dialog, without station details.
						e.printStackTrace();
						infoLoadTask = null;
						trackInfoItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Audio551905ShowInfoRunnable(this, item));
						}
						return;
					}
				}
				// Items that are neither live nor assets are read from their URI.
				InfoFetchTask task = new InfoFetchTask(listener);
				infoLoadTask = task;
				task.execute(new String[] {item.uri});
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the items matching the current shuffle and repeat modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The checked entries follow the preferences, the same source the indicators use.
				int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				item = subMenu.findItem(checkedId);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK :
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS :
						checkedId = R.id.repeat_mode_all;
						break;

					default :
						break;
				}
				item = subMenu.findItem(checkedId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed. EXPANDED expands again, SAVED reloads within
		// 86,400,000 ms, and other states do nothing.
		if (!playlistExpandable)
			return;

		AdManager.onActivityRestart();
		PlaylistStatus pm_status = Audio551905_PlaylistManager.readStatus(this);

		// Expand the playlist again, or reload the saved one
		if (pm_status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (pm_status == PlaylistStatus.SAVED)
		{
			startPlaylistLoad(AUTOPLAY_MAX_PLAYLIST_AGE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is retained across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save the state needed to restore the views after rotation
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		// Every key written here must match the key read in onCreate.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read only while the dialog shows. Otherwise no offset is saved and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

	/**
	 * Called at the start of the visible lifetime.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a changed preference is picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding blocks a second bind while one is pending. Both flags are cleared in
			// onStop after unbinding.
			serviceBinding = true;
			Intent intent = new Intent("com.elrivia.remix.populer.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver is registered only if absent and is removed in onStop, so it is registered
		// at most once per start.
		if (audioServiceReceiver == null)
		{
			// Receiver for player state changes
			IntentFilter filter = new IntentFilter(
					"com.elrivia.remix.populer.broadcast.STATE_CHANGED");
			filter.addAction("com.elrivia.remix.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elrivia.remix.populer.broadcast.POSITION_CHANGED");
			filter.addAction("com.elrivia.remix.populer.broadcast.TRACK_CHANGED");
			filter.addAction("com.elrivia.remix.populer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
		}

		if (setRingtoneReceiver == null)
		{
			// Receiver for SetRingtoneService results
			IntentFilter filter = new IntentFilter(
					"com.elrivia.remix.populer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elrivia.remix.populer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
		}
		if (playlistManagerReceiver == null)
		{
			// Receiver for PlaylistManager results
			IntentFilter filter = new IntentFilter(
					"com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
		}

		updatePlayerControls();
	}

	/**
	 * Called at the end of the visible lifetime.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable &&
				!Audio551905_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbind after any bind, also one still pending or one whose service disconnected.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchColor)
	{
		// -1 means no swatch. Otherwise the controls bar takes backgroundColor as its background.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elrivia.remix.populer.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.elrivia.remix.populer.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service follows the new list only
				// if it holds none or already plays the same list.
				boolean preservePlaylistState =
						audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio551905_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null)
				{
					// Assign the new playlist
					playlist = freshPlaylist;

					// Use current repeat/shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Preserve state of current playlist in freshPlaylist
					mergePlaylist(playlist);

					// Refresh any widgets bound to this playlist
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list back through the manager at once.
					savePlaylist();

					// Set the new playlist on the audio service
					if (preservePlaylistState)
					{
						audioService.setPlaylist(playlist);
						audioService.seekOnPrepare = 0;
					}

					updatePlayerControls();

					// Set up blinking state if there's a track paused
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to use, the list is built by expanding.
				expandPlaylist();
			}
			else if ("com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean preservePlaylistState = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio551905_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null)
				{
					// Assign the new playlist
					playlist = freshPlaylist;

					// Use current repeat/shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Preserve state of current playlist in freshPlaylist
					mergePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Set the new playlist on the audio service
					if (preservePlaylistState)
					{
						audioService.setPlaylist(playlist);
						audioService.seekOnPrepare = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.elrivia.remix.populer.Audio551905.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
						"com.elrivia.remix.populer.PlaylistManager.extra.STATUS");
				if (statusString == null)
					return;
				// STATUS must be the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException otherwise.
				PlaylistStatus status = PlaylistStatus.valueOf(
						statusString);
				switch (status)
				{
					case ERROR_SAVING :
					case ERROR_LOADING :
						break;

					case ERROR_EXPANDING :
						hideRefreshAction();
						break;

					default :
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver for broadcast intents from AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts while another playlist is playing are ignored, so this screen never shows
			// another list's progress.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.elrivia.remix.populer.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra(
						"com.elrivia.remix.populer.extra.STATE");
				intent.getIntExtra("com.elrivia.remix.populer.extra.PLAYER_TYPE", 0);
				// STATE must be a PlayerState name; valueOf throws on null or unknown names.
				AudioService.PlayerState state = AudioService.
						PlayerState.valueOf(stateName);
				switch (state)
				{
					case Preparing :
						// Display info about this item on the status line.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped :
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a real title is blanked, but the no_track text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing :
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused :
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default :
						break;
				}
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.elrivia.remix.populer.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.elrivia.remix.populer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String posText = TimeFormat.format(seekPos);
					setCurrentTimeText(posText);
				}
			}
			else if ("com.elrivia.remix.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
						"com.elrivia.remix.populer.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, a real title is blanked instead of
				// replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.elrivia.remix.populer.broadcast.TRACK_CHANGED".equals(action))
			{ }
			else if ("com.elrivia.remix.populer.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra(
						"com.elrivia.remix.populer.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Constructs a localized name of the specified sound type.
	 *
	 * @param type
	 *            the RingtoneManager sound type
	 * @return a localized name of the sound type
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameId;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION :
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE :
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM :
				nameId = R.string.alarm_sound;
				break;

			default :
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Set the track title in the status line
	 *
	 * @param trackTitle
	 *            track title
	 */
	private void setTrackTitle(String trackTitle)
	{
		// statusText is stored even when the view is missing, so it can be saved and restored.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Start expanding the playlist
	 */
	private void expandPlaylist()
	{
		// The static holder gets an empty playlist with this activity's id and modes before the
		// manager starts. The resource array ids tell the manager where the tracks are.
		Intent intent = new Intent(
				"com.elrivia.remix.populer.Audio551905.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio551905_PlaylistManager.class);

		// Create a playlist object that represents the
		// default configuration for the activity.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio551905/playlist_994302_245788_551905";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();

		// Pass the playlist to the static playlist holder
		Audio551905_PlaylistManager.setCurrentPlaylist(builder.build());

		// SAVE_AFTER_EXPANDING true stores the result in Audio551905_playlist.json.
		intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio551905_track_files);
		intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio551905_track_titles);
		intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio551905_track_descriptions);
		intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio551905_track_types);
		intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME",
				"Audio551905_playlist.json");
		intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Get the progress icon spinning again
		showRefreshAction();
	}

	/**
	 * Reload the recycler list using current playlist
	 */
	private void refreshList()
	{
		// The adapter is created once and afterwards only given the new playlist.
		if (recyclerView == null)
			return;

		// Only create the adapter if it doesn't exist
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_audio551905));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Get saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the first fully visible row stored by saveListPosition, or 0 if none was
			// stored.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Start playing auto-play track, if requested
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another list. A
				// paused track of this list is left alone, and the index is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Get player preferences
	 *
	 * @return shared preferences
	 */
	private SharedPreferences getPlayerPreferences()
	{
		// A preference file shared by every activity that uses this name.
		return getSharedPreferences(
				"com.elrivia.remix.populer.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Get most recent repeat mode from preferences
	 *
	 * @return repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE",
					(Playlist.RepeatMode.OFF.name()));
			// The stored name must be a RepeatMode constant; the default is OFF. The fallback
			// chain below applies only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// The stored name must be a ShuffleMode constant; the default is SEQUENTIAL.
			playlistMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Save list position in preferences
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		// NO_POSITION means no row is fully visible, and is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();

		// No visible item: use the top of the list
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Save list position
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);

				// Also save play state and current track
				if (playlist != null)
				{
					// Stored next to listIndex in the activity's own preferences, not the player
					// preference file.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Check if this playlist is the one used by the audio service
	 *
	 * @return true if playing track from current playlist, false if not
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Check for Android 6.0 permission to write to settings.
	 */
	private boolean canWriteSettings()
	{
		// Below API 23 the system grants WRITE_SETTINGS at install, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Check telephony to see whether the device has a phone
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// True for every phone type except PHONE_TYPE_NONE, and true when no TelephonyManager is
		// returned.
		return (tm == null) ||
				(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Show refresh action progress, or remember to show it once the
	 * menu item exists
	 */
	private void showRefreshAction()
	{
		// Without the menu item, the request is stored and onCreateOptionsMenu starts the progress
		// later.
		boolean startLater;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else
		{
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/**
	 * Hide refresh action progress
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Disable and dim/enable controls so they reflect the state of audio
	 */
	private void updatePlayerControls()
	{
		// Looked up on every call so it follows view recreation. Controls are reset and disabled
		// when no service is bound or it plays another list.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Enable controls only during playback
			if (audioService == null || !isPlayingThisPlaylist())
			{
				// Reset status
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The range is the track duration, the same unit as getCurrentPosition, which
					// TimeFormat formats.
					seekBar.setMax(audioService.getDuration());

					// Only set track title if it was not set yet
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Update current time
					int seekPos = audioService.getCurrentPosition();
					String posText = "0:00";
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						posText = TimeFormat.format(seekPos);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(posText);

					// Update total time
					int totalMillisecs = audioService.getDuration();
					String totalText = "0:00";
					if (totalMillisecs != -1)
						totalText = TimeFormat.format(totalMillisecs);
					setTotalTimeText(totalText);

					// Start update cycle if required
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only while this
				// playlist plays; the label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Only seek if this playlist is playing
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							String posText = TimeFormat.format(progress);
							setCurrentTimeText(posText);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Save the current playlist. Sets the static playlist holder to the
	 * current playlist before invoking the save operation.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.elrivia.remix.populer.Audio551905.PlaylistManager.action.SAVE",
				null,
				this,
				Audio551905_PlaylistManager.class);
		intent.putExtra("com.elrivia.remix.populer.PlaylistManager.extra.FILENAME",
				"Audio551905_playlist.json");

		// Pass the playlist to the static playlist holder
		Audio551905_PlaylistManager.setCurrentPlaylist(playlist);
		// The holder is set before startService so the manager saves this playlist.
		startService(intent);
	}

	/**
	 * Stop blinking and show the current time
	 */
	private void stopBlinking()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			// Forced visible so stopping mid-blink never leaves the time hidden.
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Matches cache flags against files on disk and the playback state, off the UI thread.
	 * activity must be set before execute, and isCancelled ends the loops early.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio551905 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// A cached item stays cached only while the cache is usable and its file exists. A
				// DOWNLOADED item becomes cached, or NONE, by the same test.
				boolean cacheUsable = NetworkState.canUseCache();
				boolean canDownload = NetworkState.canDownload();
				if (activity.audioService != null)
				{
					// currentItem is AudioItem.empty() for another playlist, so no row counts as
					// the current track.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty());
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isLoaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// Unmark cached items whose file is gone
									if (!(cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// QUEUED items are queued again when downloading is allowed.
								// PLAYING or STREAMING items that are not the current track become
								// STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentTrack))
								{
									// Stop cached item because it's not the current one
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Set correct state for current item
							if (isCurrentPlaylist && isCurrentTrack)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current item that is neither playing nor paused keeps its
									// state.
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// No audio service- nothing is playing
					int n = activity.playlist.size();
					// With no service, only the file checks apply; nothing is marked playing.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isLoaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.audioCacheService.setCached(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// changed tells onPostExecute whether the list needs redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task never touches the views.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
