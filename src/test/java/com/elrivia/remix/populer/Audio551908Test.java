/*
 * Drives the Audio551908 screen under Robolectric, acting through the base class's row, button and
 * menu helpers and reading results from the shared audio and cache services. Queued and background
 * work is drained with idle, settle or await before each check. The fake server is set up with
 * web, counted through requests, and held back through held. Beyond the same checks as its sibling
 * screens, it makes sure that saved shuffle and repeat modes are applied to the service's playlist
 * on launch. It also checks that a launch intent does not interrupt a playing track, and that
 * download-and-play takes the service over from another screen's list.
 */
package com.elrivia.remix.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio551908 as Android starts it: its list, controls, menus, track info, sounds and downloads. */
public class Audio551908Test extends ScreenTest<Audio551908> {

	/**
	 * Name of the file in app storage where this screen keeps its expanded playlist.
	 */
	private static final String SAVED = "Audio551908_playlist.json";
	/**
	 * Remote track at row 2, played by download-and-play and later deleted from disk.
	 */
	private static final String CLUB = "http://media.example.org/mix/club-mix.mp3";
	/**
	 * Remote track at row 3, downloaded, replayed, deleted and finally held back and cancelled.
	 */
	private static final String NIGHT = "http://media.example.org/mix/night-mix.mp3";

	/**
	 * Hands the screen class to ScreenTest so that launch starts this activity.
	 */
	public Audio551908Test() {
		super(Audio551908.class);
	}

	/**
	 * A lone "[" is cut-off JSON. The screen must still show six rows, the Playlist 2 title, Share
	 * and Refresh, and the idle controls.
	 */
	@Test
	public void opensWithToolbarPlaylistAndControls() throws Exception {
		// A saved playlist that can't be read is expanded anew
		try (FileOutputStream out = app.openFileOutput(SAVED, 0)) {
			out.write("[".getBytes());
		}
		launch(null);

		assertEquals("Playlist 2", screen.get().getSupportActionBar().getTitle());
		assertTrue(menuItem(R.id.share).isVisible());
		assertTrue(menuItem(R.id.refresh).isVisible());
		assertEquals(Arrays.asList("Dawn", "Dusk", "Club Mix", "Night Mix", "Mix Radio", "Night Radio"), rows());
		assertEquals("No track", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.get().findViewById(R.id.pause).getVisibility());
	}

	/**
	 * Row 0 plays first, so the switch to row 1 is checked. After 3000 ms Dusk shows "0:03", and
	 * row 0 has lost its activation.
	 */
	@Test
	public void tappingRowPlaysTrack() {
		launch(null);
		row(0).performClick();
		idle(100);
		row(1).performClick();
		idle(3000);

		assertEquals("Dusk", audio.get().getCurrentItem().title);
		assertTrue(audio.get().isPlaying());
		assertEquals("Dusk", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(((SeekBar) screen.get().findViewById(R.id.seekbar)).getProgress() >= 3000);
		assertTrue(row(1).isActivated());
		assertEquals("Playing", text(row(1), R.id.row_state));
		assertFalse(row(0).isActivated());

		// A tap that hits no row plays nothing
		screen.get().onTrackClick(-1);
		// -1 is not a list position, so Dusk stays current.
		assertEquals("Dusk", audio.get().getCurrentItem().title);
	}

	/**
	 * Starts on Dusk, so prev reaches Dawn and next returns to Dusk. The idle(100) after each lets
	 * the service switch before the title is read.
	 */
	@Test
	public void controlsPlayPauseSkipStopAndSeek() {
		launch(null);
		row(1).performClick();
		idle(1000);
		click(R.id.pause);
		assertTrue(audio.get().isPaused());
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.get().isPlaying());
		click(R.id.prev);
		idle(100);
		assertEquals("Dawn", audio.get().getCurrentItem().title);
		click(R.id.next);
		idle(100);
		assertEquals("Dusk", audio.get().getCurrentItem().title);
		SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
		// Drives the listener as a user drag; 45000 ms must reach the service and show as "0:45".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
		idle(1);
		assertTrue(audio.get().getCurrentPosition() >= 45000);
		assertEquals("0:45", text(R.id.time_current));
		choose(R.id.stop);
		assertTrue(audio.get().isStopped());
		assertEquals("", text(R.id.track_title));

		// While another screen's playlist plays, previous only moves this list's selection
		audio.get().setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").addTracks(
				new String[] {"http://example.org/a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"}).build());
		// Sends the service its play action so the Other playlist plays; this screen's selection
		// was left on row 1 by next.
		audio.withIntent(new Intent(audio.get().getPlayAction(), null, app, AudioService.class)).startCommand(0, 1);
		idle(100);
		click(R.id.prev);
		assertEquals("A", audio.get().getCurrentItem().title);
		// Prev moved only the selection, from row 1 to row 0, while A kept playing.
		assertTrue(row(0).isActivated());
	}

	/**
	 * Both indicator buttons cycle their modes with a toast each, and repeat's icon tracks
	 * ONE_TRACK and ALL_TRACKS. The menu's radio items then set ONE_TRACK and SHUFFLE directly.
	 */
	@Test
	public void shuffleAndRepeatModes() {
		launch(null);
		row(0).performClick();
		idle(100);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());

		choose(R.id.repeat_mode_single);
		choose(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		// Picking the mode already set keeps it
		choose(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());

		// Kept across a restart, and applied to the list the service plays
		screen.pause().stop().destroy();
		// Resets the service's playlist to OFF between destroy and launch, so the ONE_TRACK found
		// afterwards proves launch pushes the saved mode into the list the service plays.
		audio.get().getPlaylist().repeatMode = Playlist.RepeatMode.OFF;
		launch(null);
		// Rebuilding the menu and settling lets the checked items reflect the restored modes.
		screen.get().invalidateOptionsMenu();
		settle();
		assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
	}

	/**
	 * trackInfo joins title, artist, album, year, station details and description with "|". A
	 * track leaves the details empty; a station leaves artist, album and year empty and adds its
	 * song under the title.
	 */
	@Test
	public void trackInfoShowsTagsAndStationDetails() {
		launch(null);
		tag("asset", "Remix Crew", "Sunrise", "2020");
		choose(0, R.string.audio_context_menu_track_info);
		// A ProgressDialog covers the time the tags for Dawn take to load.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertEquals("Dawn|Remix Crew|Sunrise|2020||A short tune for the morning.", trackInfo());
		tag(CLUB, "DJ Mix", "Club Nights", "2022");
		choose(2, R.string.audio_context_menu_track_info);
		assertEquals("Club Mix|DJ Mix|Club Nights|2022||A mix to download.", trackInfo());

		// From the expected text: 7 listeners, 1 gives "On air", 20 peak, 50 max, 5 unique, 96
		// kbps; the last field is the song, Morning Mix.
		web.put("http://live.example.org:8008/7.html", "<html><body>7,1,20,50,5,96,Morning Mix</body></html>".getBytes());
		choose(4, R.string.audio_context_menu_track_info);
		assertEquals("Mix Radio\n\nMorning Mix||||On air\nListeners: 7 (5 unique)\nPeak listeners: 20\n"
				+ "Max listeners: 50\nBitrate: 96 kbps|Mixes all day long.", trackInfo());
		// A station whose status page doesn't answer: no details, and it is not asked again
		choose(5, R.string.audio_context_menu_track_info);
		assertEquals("Night Radio|||||Slow music through the night.", trackInfo());
		// Requests made so far; the second lookup of Night Radio must not add one.
		int asked = requests.size();
		choose(5, R.string.audio_context_menu_track_info);
		assertEquals("Night Radio|||||Slow music through the night.", trackInfo());
		assertEquals(asked, requests.size());
	}

	/**
	 * Write-settings access starts as errored and storage as mounted, so setting the alarm sound
	 * on row 1 must first pass the settings screen and then the storage permission.
	 */
	@Test
	public void setsTrackAsNotificationOrAlarmSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		launch(null);
		choose(1, R.string.audio_context_menu_alarm_sound);
		// First the system's WRITE_SETTINGS screen, after the reason
		assertEquals(app.getString(R.string.write_settings_permission_request), text(dialog().getWindow().getDecorView(), android.R.id.message));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent settingsScreen = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.getAction());
		// The intent carries this package as "package:" data, so the system settings screen opens
		// on this app's own switch.
		assertEquals("package:" + app.getPackageName(), settingsScreen.getDataString());
		// Access is allowed before the result arrives, so the check on return passes and the
		// storage request follows.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.get()).receiveResult(settingsScreen, Activity.RESULT_OK, null);
		// Then the storage permission
		ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Granting on the app before calling back keeps later permission checks in line with the
		// granted result.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		settle();
		assertEquals(2158, sound(Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT));

		// Four bytes for NIGHT, so the notification sound value checked next is 4.
		web.put(NIGHT, new byte[] {1, 2, 3, 4});
		choose(3, R.string.audio_context_menu_notification_sound);
		assertEquals(4, sound(Environment.DIRECTORY_NOTIFICATIONS, Settings.System.NOTIFICATION_SOUND));
		// A live stream is refused
		choose(5, R.string.audio_context_menu_notification_sound);
		assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * With nothing playing the app name is shared. A remote row adds its URL after the title, a
	 * local row does not, and a playing track replaces the app name.
	 */
	@Test
	public void sharesListeningToText() {
		launch(null);
		// With no track, the app's name
		choose(R.id.share);
		assertEquals("Listening to Remix Populer", shared());
		choose(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Dawn", shared());
		choose(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Night Mix " + NIGHT, shared());
		row(1).performClick();
		idle(100);
		choose(R.id.share);
		assertEquals("Listening to Dusk", shared());
	}

	/**
	 * Launch writes the saved file. restart then puts "Saved Dusk" in it with an age of 0 ms, and
	 * the row shows that the saved copy was loaded.
	 */
	@Test
	public void savesExpandedPlaylistAndLoadsItOnRestart() throws Exception {
		launch(null);
		File saved = new File(app.getFilesDir(), SAVED);
		assertTrue(saved.exists());
		// A restart loads the saved list
		restart(saved, "Dusk", "Saved Dusk", 0);
		assertEquals("Saved Dusk", rows().get(1));
		// Refresh expands it again, with progress on the Refresh item meanwhile
		((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
		settle();
		assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
		assertEquals("Dusk", rows().get(1));
		// A saved list older than a day is expanded anew
		restart(saved, "Dusk", "Old Dusk", 2 * 86400000L);
		assertEquals("Dusk", rows().get(1));
	}

	/**
	 * 42 is past the six rows, so the service stays stopped.
	 */
	@Test
	public void autoPlaysTrackFromLaunchIntent() {
		// A track the list doesn't have plays nothing
		launch(new Intent().putExtra("AutoPlayTrack", 42));
		assertTrue(audio.get().isStopped());
		screen.pause().stop().destroy();

		// Index 3 is Night Mix, which starts playing.
		launch(new Intent().putExtra("AutoPlayTrack", 3));
		idle(100);
		assertEquals("Night Mix", audio.get().getCurrentItem().title);
		assertTrue(audio.get().isPlaying());
		screen.pause().stop().destroy();

		// A track that plays is not cut into
		launch(new Intent().putExtra("AutoPlayTrack", 0));
		idle(100);
		// Index 0 would be Dawn, but Night Mix was playing when the screen launched and remains
		// current.
		assertEquals("Night Mix", audio.get().getCurrentItem().title);
		// A recreated screen doesn't start the intent's track again
		choose(R.id.stop);
		// The recreated activity still has the extra, yet after stop nothing restarts.
		screen.recreate();
		idle(100);
		assertTrue(audio.get().isStopped());
	}

	/**
	 * The small square screen lets row 2 be scrolled to the top. The dialog's 40 px scroll and the
	 * list position must survive recreation in landscape.
	 */
	@Test
	@Config(qualifiers = "w320dp-h320dp")
	public void rotationKeepsTrackInfoAndListPosition() {
		launch(null);
		((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
		tag(CLUB, "DJ Club", "Late", "2023");
		choose(2, R.string.audio_context_menu_track_info);
		idle(100);
		ScrollView scroll = (ScrollView) dialog().findViewById(R.id.scrollview);
		scroll.scrollTo(0, 40);

		// "+land" adds landscape to the current qualifiers before recreate.
		RuntimeEnvironment.setQualifiers("+land");
		screen.recreate();
		idle(100);
		assertEquals(40, dialog().findViewById(R.id.scrollview).getScrollY());
		assertEquals("Club Mix|DJ Club|Late|2023||A mix to download.", trackInfo());
		assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	/**
	 * Runs the cache actions through the row context menus and waits with await for the downloads
	 * to finish in the background.
	 */
	@Test
	public void cachesRemoteTracks() throws Exception {
		web.put(CLUB, new byte[] {1, 2, 3});
		web.put(NIGHT, new byte[] {4, 5});
		launch(null);
		choose(3, R.string.audio_context_menu_download);
		await(() -> cache.get().isInCache(NIGHT));
		assertTrue(contextMenu(3).contains("Delete the download"));
		String file = cache.get().getFilePath(NIGHT);
		// The cached file holds the two bytes served for NIGHT.
		assertEquals(2, new File(file).length());

		// Downloaded and played from this list while the service holds another screen's
		audio.get().setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").addTracks(
				new String[] {"http://example.org/a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"}).build());
		// Download-and-play on row 2 must replace the Other playlist in the service and start Club
		// Mix once its download is cached.
		choose(2, R.string.audio_context_menu_download_and_play);
		await(() -> audio.get().isPlaying());
		assertEquals("Club Mix", audio.get().getCurrentItem().title);
		assertTrue(cache.get().isInCache(CLUB));

		// A stored progress of 7000 must be reset to 0 by Replay.
		cache.get().setProgress2(NIGHT, 7000);
		choose(3, R.string.audio_context_menu_replay);
		assertEquals(0, cache.get().getCacheItem(NIGHT).progress);
		choose(3, R.string.audio_context_menu_delete_download);
		await(() -> !new File(file).exists());
		assertFalse(cache.get().isInCache(NIGHT));
		assertTrue(contextMenu(3).contains("Download"));

		// A download the server holds back is cancelled
		held.add(NIGHT);
		choose(3, R.string.audio_context_menu_download);
		// Counting only NIGHT gives 2, its first download and the held one; CLUB's request from
		// download-and-play is left out.
		await(() -> requests.stream().filter(NIGHT::equals).count() == 2);
		choose(3, R.string.audio_context_menu_cancel_download);
		await(() -> cache.get().getCacheItem(NIGHT).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.get().isInCache(NIGHT));

		// The rows show the downloads after a restart; the sync task then unmarks a download
		// whose file is gone
		choose(R.id.stop);
		screen.pause().stop();
		screen.restart().resume();
		settle();
		assertEquals("Downloaded", text(row(2), R.id.row_state));
		// Removing CLUB's file makes the next resume drop its entry and clear row 2's label.
		new File(cache.get().getFilePath(CLUB)).delete();
		screen.pause().stop();
		screen.restart().resume();
		await(() -> !cache.get().isInCache(CLUB));
		assertEquals("", text(row(2), R.id.row_state));
	}
}
