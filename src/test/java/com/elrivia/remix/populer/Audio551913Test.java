/*
 * Drives the Audio551913 screen under Robolectric through the base class's helpers and checks it
 * against the shared audio and cache services. Unlike its siblings, this screen's list comes from
 * arrays: there is no Refresh item, and a saved file is neither read nor written. The sound test
 * sets a ringtone and a notification sound, and sound is given only the settings key. The tests
 * also cover the long-press Play item, the Paused row label, and the absence of download entries
 * for asset and live-stream rows. Background work is drained with idle, settle or await before
 * each check.
 */
package com.elrivia.remix.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/** Audio551913 as Android starts it: its list, controls, menus, track info, sounds and downloads. */
public class Audio551913Test extends ScreenTest<Audio551913> {

	/**
	 * Remote track at row 2, downloaded, replayed, deleted and then held back and cancelled.
	 */
	private static final String REMOTE = "http://media.example.org/nights/night-remix.mp3";
	/**
	 * Remote track at row 3, used for download-and-play and shared with its URL.
	 */
	private static final String LATE = "http://media.example.org/nights/late-remix.mp3";

	/**
	 * Hands the screen class to ScreenTest so that launch starts this activity.
	 */
	public Audio551913Test() {
		super(Audio551913.class);
	}

	/**
	 * With no extra intent, the screen opens on "Playlist 3" with six rows from its arrays and the
	 * idle controls.
	 */
	@Test
	public void opensWithToolbarPlaylistAndControls() {
		launch(null);

		assertEquals("Playlist 3", screen.get().getSupportActionBar().getTitle());
		assertTrue(menuItem(R.id.share).isVisible());
		assertEquals(Arrays.asList("Dawn", "Dusk", "Night Remix", "Late Remix", "Night Radio", "Calm Radio"), rows());
		assertEquals("No track", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.get().findViewById(R.id.pause).getVisibility());
	}

	/**
	 * Row 1 is Dusk, and 2000 ms of idle time shows as "0:02". The long-press Play item then
	 * switches to row 2.
	 */
	@Test
	public void tappingRowPlaysTrack() {
		launch(null);
		row(1).performClick();
		idle(2000);

		assertEquals("Dusk", audio.get().getCurrentItem().title);
		assertTrue(audio.get().isPlaying());
		assertEquals("Dusk", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(((SeekBar) screen.get().findViewById(R.id.seekbar)).getProgress() >= 2000);
		assertTrue(row(1).isActivated());
		assertEquals("Playing", text(row(1), R.id.row_state));

		// A tap that hits no row plays nothing
		screen.get().onTrackClick(-1);
		// -1 is not a list position, so Dusk remains current.
		assertEquals("Dusk", audio.get().getCurrentItem().title);
		// The long-press menu's Play plays another row
		choose(2, R.string.audio_context_menu_play);
		idle(100);
		assertEquals("Night Remix", audio.get().getCurrentItem().title);
		// Row 1 loses its activation once row 2 plays.
		assertFalse(row(1).isActivated());
	}

	/**
	 * Pausing row 0 labels it Paused. Next and prev then move between Dawn and Dusk, each given
	 * 100 ms to switch.
	 */
	@Test
	public void controlsPlayPauseSkipStopAndSeek() {
		launch(null);
		row(0).performClick();
		idle(1000);
		click(R.id.pause);
		assertTrue(audio.get().isPaused());
		assertEquals("Paused", text(row(0), R.id.row_state));
		click(R.id.play);
		assertTrue(audio.get().isPlaying());
		click(R.id.next);
		idle(100);
		assertEquals("Dusk", audio.get().getCurrentItem().title);
		click(R.id.prev);
		idle(100);
		assertEquals("Dawn", audio.get().getCurrentItem().title);
		SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
		// The listener is called as a user drag; 30000 ms must reach the service and show as
		// "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle(1);
		assertTrue(audio.get().getCurrentPosition() >= 30000);
		assertEquals("0:30", text(R.id.time_current));
		choose(R.id.stop);
		assertTrue(audio.get().isStopped());
		assertEquals("", text(R.id.track_title));

		// While another screen's playlist plays, previous and next only move this list's selection
		audio.get().setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").addTracks(
				new String[] {"http://example.org/a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"}).build());
		// Sends the service its play action so the Other playlist plays; the selection was left on
		// row 0 by prev.
		audio.withIntent(new Intent(audio.get().getPlayAction(), null, app, AudioService.class)).startCommand(0, 1);
		idle(100);
		click(R.id.next);
		click(R.id.next);
		// Two nexts moved the selection from row 0 to row 2 without playing anything from this
		// list.
		assertTrue(row(2).isActivated());
		click(R.id.prev);
		assertEquals("A", audio.get().getCurrentItem().title);
		// Prev took the selection back to row 1, and A is still the track playing.
		assertTrue(row(1).isActivated());
	}

	/**
	 * Each indicator cycles its mode with a toast, and the menu then sets ONE_TRACK and SHUFFLE
	 * directly. After a relaunch both the checked menu items and the repeat icon must come back.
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
		choose(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

		// Kept across a restart
		screen.pause().stop().destroy();
		launch(null);
		// Rebuilding the menu and settling lets the items and icon reflect the restored modes.
		screen.get().invalidateOptionsMenu();
		settle();
		assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
	}

	/**
	 * trackInfo joins title, artist, album, year, station details and description with "|". Row
	 * 1's asset track is checked while its ProgressDialog shows, then a remote track and two
	 * stations.
	 */
	@Test
	public void trackInfoShowsTagsAndStationDetails() {
		launch(null);
		tag("asset", "Night Owls", "Remix Nights", "2020");
		choose(1, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertEquals("Dusk|Night Owls|Remix Nights|2020||A short tune for the dusk.", trackInfo());
		tag(REMOTE, "DJ Owl", "Late Nights", "2023");
		choose(2, R.string.audio_context_menu_track_info);
		assertEquals("Night Remix|DJ Owl|Late Nights|2023||A remix to download.", trackInfo());

		// Per the expected text: 7 listeners, 1 gives "On air", 20 peak, 50 max, 5 unique, 96
		// kbps; the last field, Owl Song, follows the title.
		web.put("http://night.example.org:8000/7.html", "<html><body>7,1,20,50,5,96,Owl Song</body></html>".getBytes());
		choose(4, R.string.audio_context_menu_track_info);
		assertEquals("Night Radio\n\nOwl Song||||On air\nListeners: 7 (5 unique)\nPeak listeners: 20\n"
				+ "Max listeners: 50\nBitrate: 96 kbps|Remixes all night.", trackInfo());
		// A station whose status page doesn't answer: no details, and it is not asked again
		choose(5, R.string.audio_context_menu_track_info);
		assertEquals("Calm Radio|||||Quiet music until morning.", trackInfo());
		// Requests made so far; the second lookup of Calm Radio must not add one.
		int asked = requests.size();
		choose(5, R.string.audio_context_menu_track_info);
		assertEquals("Calm Radio|||||Quiet music until morning.", trackInfo());
		assertEquals(asked, requests.size());
	}

	/**
	 * Write-settings access starts as errored, so the ringtone on row 0 first needs the settings
	 * screen and then the storage permission, in that order.
	 */
	@Test
	public void setsTrackAsRingtoneOrNotificationSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		launch(null);
		choose(0, R.string.audio_context_menu_ringtone);
		// First the system's WRITE_SETTINGS screen, after the reason
		assertEquals(app.getString(R.string.write_settings_permission_request), text(dialog().getWindow().getDecorView(), android.R.id.message));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent settingsScreen = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.getAction());
		// Access is allowed before the result is delivered, so the screen's recheck passes and it
		// asks for storage next.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.get()).receiveResult(settingsScreen, Activity.RESULT_OK, null);
		// Then the storage permission
		ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The grant is recorded on the app before the callback, so later checks agree with the
		// result passed in.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		settle();
		assertEquals(2164, sound(Settings.System.RINGTONE));

		// Four bytes are served for REMOTE, so the notification sound value checked next is 4.
		web.put(REMOTE, new byte[] {1, 2, 3, 4});
		choose(2, R.string.audio_context_menu_notification_sound);
		assertEquals(4, sound(Settings.System.NOTIFICATION_SOUND));
		// A live stream is refused
		choose(5, R.string.audio_context_menu_notification_sound);
		assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Share uses the app name while nothing plays. Row 3's remote track adds LATE's URL, and row
	 * 0's local track adds none.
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
		assertEquals("Listening to Late Remix " + LATE, shared());
		// After row 1 plays, the toolbar share names the playing track.
		row(1).performClick();
		idle(100);
		choose(R.id.share);
		assertEquals("Listening to Dusk", shared());
	}

	/**
	 * Runs download, download-and-play, replay, delete and cancel through the context menus, using
	 * await for the background downloads.
	 */
	@Test
	public void cachesRemoteTracks() throws Exception {
		web.put(REMOTE, new byte[] {1, 2, 3});
		web.put(LATE, new byte[] {4, 5});
		launch(null);
		// Assets and live streams have no cache entries
		assertFalse(contextMenu(0).contains("Download"));
		assertFalse(contextMenu(4).contains("Download"));
		choose(2, R.string.audio_context_menu_download);
		await(() -> cache.get().isInCache(REMOTE));
		assertTrue(contextMenu(2).contains("Delete the download"));
		String file = cache.get().getFilePath(REMOTE);
		// The cached file holds the three bytes served for REMOTE.
		assertEquals(3, new File(file).length());

		choose(3, R.string.audio_context_menu_download_and_play);
		await(() -> audio.get().isPlaying());
		assertEquals("Late Remix", audio.get().getCurrentItem().title);
		assertTrue(cache.get().isInCache(LATE));

		// A stored progress of 5000 must be reset to 0 by Replay.
		cache.get().setProgress2(REMOTE, 5000);
		choose(2, R.string.audio_context_menu_replay);
		assertEquals(0, cache.get().getCacheItem(REMOTE).progress);
		choose(2, R.string.audio_context_menu_delete_download);
		await(() -> !new File(file).exists());
		assertFalse(cache.get().isInCache(REMOTE));
		assertTrue(contextMenu(2).contains("Download"));

		// A download the server holds back is cancelled
		held.add(REMOTE);
		choose(2, R.string.audio_context_menu_download);
		// Three requests means REMOTE, LATE and now the held REMOTE, so the download is under way
		// before it is cancelled.
		await(() -> requests.size() == 3);
		choose(2, R.string.audio_context_menu_cancel_download);
		await(() -> cache.get().getCacheItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.get().isInCache(REMOTE));

		// The rows show the downloads after a restart; the sync task then unmarks a download
		// whose file is gone
		choose(R.id.stop);
		screen.pause().stop();
		screen.restart().resume();
		settle();
		assertEquals("Downloaded", text(row(3), R.id.row_state));
		// Removing LATE's file makes the next resume clear its entry and row 3's label.
		new File(cache.get().getFilePath(LATE)).delete();
		screen.pause().stop();
		screen.restart().resume();
		await(() -> !cache.get().isInCache(LATE));
		assertEquals("", text(row(3), R.id.row_state));
	}

	/**
	 * "{}" is two bytes. If the file is still two bytes after a stop, resume and settle, the
	 * screen neither replaced nor rewrote it. Rows still come from the arrays, and the Refresh
	 * item is absent.
	 */
	@Test
	public void playlistFromArraysIsNeitherExpandedNorSaved() throws Exception {
		// A saved list left in storage is not this screen's
		File saved = new File(app.getFilesDir(), "Audio551913_playlist.json");
		try (FileOutputStream out = app.openFileOutput(saved.getName(), 0)) {
			out.write("{}".getBytes());
		}
		launch(null);
		assertNull(menuItem(R.id.refresh));
		assertEquals("Dusk", rows().get(1));
		screen.pause().stop();
		settle();
		screen.restart().resume();
		settle();
		// Still two bytes, so pausing and stopping saved nothing over the file.
		assertEquals(2, saved.length());
		assertEquals(6, rows().size());
	}

	/**
	 * AutoPlayTrack gives a row index; 99 is past the six rows, so nothing plays.
	 */
	@Test
	public void autoPlaysTrackFromLaunchIntent() {
		// A track the list doesn't have plays nothing
		launch(new Intent().putExtra("AutoPlayTrack", 99));
		assertTrue(audio.get().isStopped());
		screen.pause().stop().destroy();

		// Index 3 is Late Remix, which starts playing.
		launch(new Intent().putExtra("AutoPlayTrack", 3));
		idle(100);
		assertEquals("Late Remix", audio.get().getCurrentItem().title);
		assertTrue(audio.get().isPlaying());
		// A recreated screen doesn't start the intent's track again
		choose(R.id.stop);
		// The recreated activity still carries the extra, yet after stop the track does not start
		// again.
		screen.recreate();
		idle(100);
		assertTrue(audio.get().isStopped());
	}

	/**
	 * The small square screen lets row 2 be scrolled to the top. The dialog's 40 px scroll and
	 * that list position must both survive a rotation.
	 */
	@Test
	@Config(qualifiers = "w320dp-h320dp")
	public void rotationKeepsTrackInfoAndListPosition() {
		launch(null);
		((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
		tag(REMOTE, "DJ Owl", "Late Nights", "2023");
		choose(2, R.string.audio_context_menu_track_info);
		idle(100);
		ScrollView scroll = (ScrollView) dialog().findViewById(R.id.scrollview);
		scroll.scrollTo(0, 40);

		// "+land" adds landscape to the current qualifiers, so recreate rebuilds under a new
		// configuration.
		RuntimeEnvironment.setQualifiers("+land");
		screen.recreate();
		idle(100);
		assertEquals(40, dialog().findViewById(R.id.scrollview).getScrollY());
		assertEquals("Night Remix|DJ Owl|Late Nights|2023||A remix to download.", trackInfo());
		assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}
}
