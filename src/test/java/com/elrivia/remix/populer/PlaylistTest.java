/*
 * Unit tests of Playlist and its nested builder, expander and loader, under Robolectric so that
 * assets, files and resources exist. They cover building from four parallel resource arrays,
 * moving through tracks under the repeat and shuffle modes, the JSON file round trip, and
 * expanding an entry of playlist type into the tracks it lists. The helper playlist(n) builds n
 * tracks named "t0.mp3" and up, using each name as file, title and description, with an empty
 * type.
 */
package com.elrivia.remix.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Parallel arrays: index i of all four describes one track, here a bare asset name, an http
	 * live stream and an https file.
	 */
	private static final String[] FILES = {"intro.mp3", "http://radio.example.com/live", "https://example.com/b.mp3"};
	private static final String[] TITLES = {"Intro", "Radio", "B"};
	private static final String[] DESCRIPTIONS = {"d1", "d2", "d3"};
	private static final String[] TYPES = {"FILE", "LIVE_STREAM", "FILE"};

	private static Playlist playlist(int tracks) {
		String[] files = new String[tracks], types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "t" + i + ".mp3";
			types[i] = "";
		}
		// The same array is passed as files, titles and descriptions, so track i is "ti.mp3" in
		// all three.
		return new Playlist.PlaylistExpander("Test/list", "List").addTracks(files, files, files, types).build();
	}

	@Test
	public void buildsFromTrackArrays() {
		Context context = new ArrayResources(app).tracks(1, FILES, TITLES, DESCRIPTIONS, TYPES).wrap(app);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = "Audio551905/playlist_1";
		builder.ownerName = "com.elrivia.remix.populer.Audio551905";
		// Ids 1 to 4 are files, titles, descriptions and types, in the order tracks(1, ...)
		// registered them.
		Playlist playlist = builder.fromResources(context, 1, 2, 3, 4).build();

		assertEquals(3, playlist.size());
		// The folder is the id up to its "/": "Audio551905/playlist_1" gives "Audio551905".
		assertEquals("Audio551905", playlist.folder);
		assertEquals("Intro", playlist.getItem(0).title);
		assertEquals("https://example.com/b.mp3", playlist.getUri(2));
		AudioItem asset = playlist.getItem(0), live = playlist.getItem(1), web = playlist.getItem(2);
		// A bare name is an asset that is neither cached nor shared, a live stream is never
		// cached, and an https file is both cached and shared.
		assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.shouldShareUri());
		assertTrue(live.type.isLiveStream() && !live.isCacheable() && !live.isAsset());
		assertTrue(web.isCacheable() && web.shouldShareUri() && !web.type.isLiveStream());
		// Indexes on either side of the range give null rather than throwing.
		assertNull(playlist.getItem(3));
		assertNull(playlist.getItem(-1));
		assertFalse(playlist.isValidIndex(3));
		// A fresh playlist has no current track, shown as -1.
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void movesAsRepeatAndShuffleRule() {
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		// With the default repeat mode a manual step from the last track returns false and stays
		// on index 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps forward from 2 to 0, and previous() wraps back from 0 to 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays track 2 when it ends, but a MANUAL step still moves on, from 0 to 1.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		Playlist shuffled = playlist(10);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shuffled.setCurrentIndex(4);
		shuffled.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(4);
		// Each step must land on a track not yet played; an eleventh step would have to repeat one
		// and fail the assert, so the loop cannot run forever.
		while (shuffled.advance(Playlist.AdvanceReason.TRACK_ENDED))
			assertTrue(played.add(shuffled.getCurrentIndex()));
		// Starting from 4, the shuffled order reaches all ten tracks exactly once before advance
		// returns false.
		assertEquals(10, played.size());
	}

	@Test
	public void savesAndReadsJsonFile() throws Exception {
		Playlist playlist = playlist(2);
		playlist.getItem(1).artist = "Artist";
		new Playlist.PlaylistLoader(playlist).save(app, "list.json");
		File file = new File(app.getFilesDir(), "list.json");
		// A fixed modification time shows that loader.timestamp is read from the file itself.
		assertTrue(file.setLastModified(1234000L));

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, "list.json");
		Playlist read = loader.createPlaylist(app);
		assertEquals(1234000L, loader.timestamp);
		assertTrue(read.isSameAs(playlist));
		assertEquals("List", read.name);
		assertEquals(2, read.size());
		assertTrue(read.getItem(0).isSameAs(playlist.getItem(0)));
		assertEquals("Artist", read.getItem(1).artist);

		try {
			// open() throws FileNotFoundException for a file that does not exist, rather than
			// returning an empty loader.
			new Playlist.PlaylistLoader().open(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void expandsPlaylistEntry() {
		String[] files = {"remixes.m3u", "intro.mp3"};
		String[] titles = {"", "Intro"}, descriptions = {"From the remix list", ""};
		// Two sets of arrays, one at ids 1 to 4 and one at 5 to 8, so isExpandable can be checked
		// on each of them.
		Context context = new ArrayResources(app)
				.tracks(1, files, titles, descriptions, new String[] {"playlist", "file"})
				.tracks(5, FILES, TITLES, DESCRIPTIONS, TYPES).wrap(app);
		// The first set's types (id 4) include "playlist"; the second set's types (id 8) hold only
		// FILE and LIVE_STREAM.
		assertTrue(Playlist.isExpandable(context, 4, 1));
		assertFalse(Playlist.isExpandable(context, 8, 5));

		new Playlist.PlaylistBuilder(context);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio551905/list", "Remixes");
		Playlist playlist = expander.addTracks(files, titles, descriptions, new String[] {"playlist", "file"}).build();
		// Two entries become three tracks: the remix list expands into two tracks, placed where
		// the entry stood, and "Intro" follows them.
		assertEquals(3, playlist.size());
		assertEquals("Remote Remix", playlist.getItem(0).title);
		assertEquals("http://media.example.org/remix/second-remix.mp3", playlist.getUri(1));
		// The entry's own description is passed on to the tracks expanded from it.
		assertEquals("From the remix list", playlist.getItem(1).description);
		assertEquals("Intro", playlist.getItem(2).title);
	}
}
