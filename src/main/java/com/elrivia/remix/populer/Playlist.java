/*
 * Keeps one playlist's items behind index-checked accessors, together with its play order and
 * modes; advance and previous move through it, following the shuffled order under SHUFFLE. Three
 * nested helpers create playlists: PlaylistBuilder from a screen's resource arrays,
 * PlaylistExpander on a worker thread with M3U entries expanded, and PlaylistLoader from a saved
 * JSON file. Each hands its result out through publish, whose lock pairs with checkConsistency.
 * The items list is fixed at construction and filled only by code in this file.
 */
package com.elrivia.remix.populer;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a shuffle mode with its shuffled play order, a
 * repeat mode and the player state it was last seen in. The id has the form "folder/name"; the
 * folder is the asset folder of its asset tracks.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/** Why the playlist moves on: the user asked, or the current track played to its end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * One shared generator serves every shuffle.
	 */
	private static final Random random = new Random();

	/** Kept from the first PlaylistBuilder, so an expander on a worker thread can read assets. */
	private static Context appContext;

	public String id;
	public String name;
	public String folder;
	/** Class name of the screen that shows this playlist. */
	public String ownerName;
	/** Descriptive fields that the playlist managers carry from a playlist to its expansion. */
	public String author, annotation, image, info, metadata, settings, options, extras, created, modified, version;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Filled only inside this file; other code reads it through the accessors.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; setCurrentIndex keeps it in range or at -1.
	 */
	private int currentIndex = -1;
	/** The shuffled play order (indexes into items), made by shuffle(). */
	private int[] order;

	private Playlist(String id, String folder, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// The folder defaults to the "folder/" part of the id.
		int slash = id != null ? id.lastIndexOf('/') : -1;
		// An explicit folder wins; otherwise the part before the last slash is used, so
		// "music/rock/list" gives "music/rock". An id with no slash, or with one only at the
		// start, gives null.
		this.folder = folder != null || slash < 1 ? folder : id.substring(0, slash);
	}

	/**
	 * Whether the track arrays hold an entry that the playlist manager must expand (a PLAYLIST
	 * entry naming a playlist file), so the list is expanded on its worker thread and saved.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Arrays of unequal length are checked only as far as the shorter one; a PLAYLIST entry
		// with an empty file name doesn't count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Called before comparing with playlists that a manager built on its worker thread: it takes
	 * the lock under which every builder hands out its playlist (publish), so this thread sees
	 * those playlists whole.
	 */
	public static void checkConsistency() {
		synchronized (Playlist.class) {
		}
	}

	private static Playlist publish(Playlist playlist) {
		synchronized (Playlist.class) {
			return playlist;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves no track current. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when no track is.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first item that AudioItem.isSameAs matches wins.
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items without an address never match; the first equal address wins.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/** The same logical playlist (the same id), so a service playing it plays this list. */
	public boolean isSameAs(Playlist other) {
		// Two playlists without an id are the same only when they are one object.
		return other == this || (other != null && id != null && id.equals(other.id));
	}

	/** The same playlist in the same play order, so shuffling it again is not needed. */
	public boolean hasSameOrder(Playlist other) {
		// Arrays.equals counts two null orders as equal, so two unshuffled lists with one id
		// match.
		return other == this || (isSameAs(other) && Arrays.equals(order, other.order));
	}

	/** The very same list object. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** Makes a new shuffled play order that starts with the current track. */
	public void shuffle() {
		// Rebuilt from the current size each time, so a list that has grown gets a full order.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Each place from the end swaps with a random place at or before it, which gives every
		// order the same chance.
		for (int i = order.length - 1; i > 0; i--)
			swap(i, random.nextInt(i + 1));
		// The current track is swapped to the front: order [2,0,1] with current 1 becomes [1,0,2].
		if (currentIndex != -1)
			swap(0, positionOf(currentIndex));
	}

	private void swap(int i, int j) {
		int index = order[i];
		order[i] = order[j];
		order[j] = index;
	}

	/** The place of a track in the shuffled order, -1 for none. */
	private int positionOf(int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index)
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order; false, leaving the current track, at the end of the
	 * list (or of a shuffled round) unless all tracks repeat. A track that ended under ONE_TRACK
	 * stays current.
	 */
	public boolean advance(AdvanceReason reason) {
		int n = items.size();
		if (n == 0)
			return false;
		// Under ONE_TRACK an ended track repeats, but a MANUAL advance still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// A missing order, or one of the wrong length, is rebuilt before use.
		if (shuffled && (order == null || order.length != n))
			shuffle();
		// With no current track the position is -1, so the next track is the first in order.
		int position = shuffled ? positionOf(currentIndex) : currentIndex;
		// With 3 sequential tracks at index 2, 2 + 1 >= 3: OFF and ONE_TRACK return false, while
		// ALL_TRACKS wraps to 0.
		if (position + 1 >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			if (shuffled) {
				// A new round, in a new order
				currentIndex = -1;
				shuffle();
			}
			position = -1;
		}
		currentIndex = shuffled ? order[position + 1] : position + 1;
		return true;
	}

	/** Moves to the previous track in play order; the first track stays unless all tracks repeat. */
	public void previous() {
		int n = items.size();
		if (n == 0)
			return;
		// Unlike advance, this never shuffles; without a valid order it steps through the list in
		// order.
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == n;
		int position = shuffled ? positionOf(currentIndex) : currentIndex;
		// At the first place, ALL_TRACKS wraps to the last and other modes stay put: sequential
		// index 0 of 5 becomes 4 or stays 0. No current track (-1) lands at the first or last
		// place the same way.
		if (position > 0)
			position--;
		else
			position = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
		currentIndex = shuffled ? order[position] : position;
	}

	/** Makes a screen's playlist from its four track arrays (or an empty template without them). */
	public static class PlaylistBuilder {

		public String id;
		public String ownerName;
		/** Where the tracks come from; a screen's come from its own arrays. */
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
			// Every builder overwrites the shared appContext, which expanders read later.
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes), titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes), types = res.getStringArray(typesRes);
			// All four arrays are indexed by files, so each needs at least as many entries.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
			return this;
		}

		public Playlist build() {
			// The items are copied, so later changes to the builder leave the built playlist as it
			// is.
			Playlist playlist = new Playlist(id, null, new ArrayList<>(items));
			playlist.ownerName = ownerName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return publish(playlist);
		}
	}

	/**
	 * Makes a playlist from four track arrays on a manager's worker thread, expanding each PLAYLIST
	 * entry into the tracks of the M3U file it names: a web address, or an asset in the playlist's
	 * folder. Other entries are kept as they are. cancel() may come from another thread.
	 */
	public static class PlaylistExpander {

		/**
		 * NEW until addTracks, PENDING until build starts, RUNNING during it, then DONE, also
		 * after a failure.
		 */
		private static final int NEW = 0, PENDING = 1, RUNNING = 2, DONE = 3;

		public String id;
		public String name;
		public String folder;
		public String author, annotation, image, info, metadata, settings, options, extras, created, modified, version;
		private String[] files, titles, descriptions, types;
		private volatile int state = NEW;
		private volatile boolean cancelled;
		/**
		 * The open web connection, kept so that a cancel from another thread can disconnect it in
		 * the middle of a read.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			state = PENDING;
			return this;
		}

		/** Tracks given, expansion not begun. */
		public boolean isStarted() {
			return state == PENDING;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
			// Read once into a local because readPlaylist may clear the field at the same time.
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		/** Null when cancelled or when a playlist file can't be read. */
		public Playlist build() {
			state = RUNNING;
			// A null folder lets the constructor take the folder from the id.
			Playlist playlist = new Playlist(id, folder, new ArrayList<AudioItem>());
			try {
				// Both this loop and readPlaylist check cancelled, so a cancel stops the work
				// between entries and between lines.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
					// Every track read from the file gets this entry's description; titles[i]
					// isn't used for it.
					if (type == AudioItem.TrackType.PLAYLIST)
						readPlaylist(files[i], playlist.folder, descriptions[i], playlist.items);
					else
						playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (RuntimeException e) {
				// A download that cancel() disconnects may also end this way.
				if (!cancelled)
					throw e;
				return null;
			} finally {
				state = DONE;
			}
			// A cancel that lands after the loop still yields null.
			if (cancelled)
				return null;
			playlist.name = name;
			playlist.author = author;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.info = info;
			playlist.metadata = metadata;
			playlist.settings = settings;
			playlist.options = options;
			playlist.extras = extras;
			playlist.created = created;
			playlist.modified = modified;
			playlist.version = version;
			return publish(playlist);
		}

		/**
		 * Adds the entries of an M3U file. "#EXTINF:length,title" names the next entry; a length
		 * of -1 marks a live stream. Entries are relative to the file's address, or for an asset
		 * file to the folder.
		 */
		private void readPlaylist(String file, String folder, String description, List<AudioItem> items) throws IOException {
			// Only http and https addresses are fetched; anything else is an asset path.
			boolean web = file.startsWith("http://") || file.startsWith("https://");
			InputStream in;
			if (web) {
				// Stored before the input is opened, so cancel can disconnect it.
				connection = (HttpURLConnection) new URL(file).openConnection();
				in = connection.getInputStream();
			} else {
				in = appContext.getAssets().open(folder != null ? folder + "/" + file : file);
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
				String title = null;
				boolean live = false;
				for (String line; !cancelled && (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// Any length starting with -1 counts as live, and the title follows the
						// first comma: "#EXTINF:-1,Radio One" gives a live entry titled "Radio
						// One".
						live = line.startsWith("#EXTINF:-1");
						title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Web entries resolve against the list's address: "song.mp3" in
						// ".../a/list.m3u" becomes ".../a/song.mp3". Asset entries stay as
						// written.
						items.add(new AudioItem(web ? new URL(new URL(file), line).toString() : line,
								title != null ? title : line, description,
								live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.FILE));
						// A title and live flag apply to the one entry that follows them.
						title = null;
						live = false;
					}
				}
			} finally {
				// Cleared however the read ends, so cancel finds nothing to disconnect afterwards.
				connection = null;
			}
		}
	}

	/**
	 * Writes a playlist to a JSON file in the app's files folder and reads it back. timestamp is
	 * the file's last-modified time. Setting haltMode stops a read or a save.
	 */
	public static class PlaylistLoader {

		public enum HaltMode { CANCELLED }

		/**
		 * Volatile so that a halt set on another thread is seen by the read and save loops.
		 */
		public volatile HaltMode haltMode;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;
		private boolean error;
		/**
		 * Volatile so that other threads can poll them while a read or save runs.
		 */
		private volatile boolean reading, saving;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return haltMode == HaltMode.CANCELLED;
		}

		/** The file was read but holds no playlist. */
		public boolean hasError() {
			return error;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isSaving() {
			return saving;
		}

		/** Reads the file; a missing one throws FileNotFoundException. */
		public void open(Context context, String file) throws IOException {
			reading = true;
			try {
				// AtomicFile restores the backup that an interrupted write left behind before
				// reading.
				AtomicFile atomicFile = new AtomicFile(new File(context.getFilesDir(), file));
				byte[] data = atomicFile.readFully();
				// Set even when the read is then cancelled.
				timestamp = atomicFile.getBaseFile().lastModified();
				// A cancel before parsing leaves json null, so createPlaylist returns null.
				if (!isCancelled())
					json = new JSONObject(new String(data, "UTF-8"));
			} catch (JSONException e) {
				// Malformed JSON sets error and leaves json null.
				error = true;
			} finally {
				reading = false;
			}
		}

		/** The playlist that open read, or null. */
		public Playlist createPlaylist(Context context) {
			if (json == null)
				return null;
			reading = true;
			try {
				Playlist p = new Playlist(json.optString("id", null), json.optString("folder", null), new ArrayList<AudioItem>());
				p.name = json.optString("name", null);
				p.ownerName = json.optString("ownerName", null);
				p.author = json.optString("author", null);
				p.annotation = json.optString("annotation", null);
				p.image = json.optString("image", null);
				p.info = json.optString("info", null);
				p.metadata = json.optString("metadata", null);
				p.settings = json.optString("settings", null);
				p.options = json.optString("options", null);
				p.extras = json.optString("extras", null);
				p.created = json.optString("created", null);
				p.modified = json.optString("modified", null);
				p.version = json.optString("version", null);
				JSONArray tracks = json.optJSONArray("tracks");
				for (int i = 0; tracks != null && i < tracks.length() && !isCancelled(); i++) {
					JSONObject t = tracks.optJSONObject(i);
					// A missing type reads as the empty string, which AudioItem.TrackType.of maps.
					AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
							t.optString("description", null), AudioItem.TrackType.of(t.optString("type")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					p.items.add(item);
				}
				// A partly read playlist is discarded on cancel.
				return isCancelled() ? null : publish(p);
			} finally {
				reading = false;
			}
		}

		/** Writes the playlist given to the constructor; the file changes only when all is written. */
		public void save(Context context, String file) throws IOException {
			saving = true;
			try {
				JSONObject o = new JSONObject();
				JSONArray tracks = new JSONArray();
				try {
					// put with a null value removes the key, so a null field is left out of the
					// file and reads back as null.
					o.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
							.put("ownerName", playlist.ownerName).put("author", playlist.author)
							.put("annotation", playlist.annotation).put("image", playlist.image)
							.put("info", playlist.info).put("metadata", playlist.metadata)
							.put("settings", playlist.settings).put("options", playlist.options)
							.put("extras", playlist.extras).put("created", playlist.created)
							.put("modified", playlist.modified).put("version", playlist.version)
							.put("tracks", tracks);
					for (AudioItem item : playlist.items) {
						tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
								.put("description", item.description).put("type", item.type.name())
								.put("artist", item.artist).put("album", item.album).put("year", item.year));
					}
				} catch (JSONException e) {
					throw new IOException(e);
				}
				// Checked only before writing; once writing starts, the save completes.
				if (isCancelled())
					throw new InterruptedIOException("Saving " + file + " cancelled");
				AtomicFile atomicFile = new AtomicFile(new File(context.getFilesDir(), file));
				// finishWrite syncs and drops the backup, and failWrite restores it, so the old
				// file stays whole if the write fails.
				FileOutputStream out = atomicFile.startWrite();
				try {
					out.write(o.toString().getBytes("UTF-8"));
					atomicFile.finishWrite(out);
				} catch (IOException e) {
					atomicFile.failWrite(out);
					throw e;
				}
			} finally {
				saving = false;
			}
		}
	}
}
