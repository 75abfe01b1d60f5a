/*
 * Items are compared by uri, type and title through isSameAs; description and tags play no part.
 * The helpers classify uri by its form alone. writeToParcel and createFromParcel move the same
 * seven strings in one fixed order, which both must keep.
 */
package com.elrivia.remix.populer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. uri is a web address, a local file, or an asset name relative to the
 * playlist's folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * What an entry of a *_track_types array is. PLAYLIST marks an entry that the playlist manager
	 * expands into the tracks of the playlist file it names (see Playlist.PlaylistExpander).
	 */
	public enum TrackType {
		FILE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** An array value, in any case; an empty one is a FILE. */
		static TrackType of(String name) {
			// Example: " live_stream " is trimmed and upper-cased to LIVE_STREAM; an unknown name
			// makes valueOf throw IllegalArgumentException.
			return name == null || name.trim().length() == 0 ? FILE : valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Its null uri makes isSameAs false for it, so only the identity test in areSame matches it.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that stands for "no track": it is the same as no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same, and a null with a non-null never does.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		// TextUtils.equals treats two null titles as equal.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		// Example: "music/a.mp3" is an asset, "/x/a.mp3" is a local file, and anything with a
		// scheme such as "content:" is neither.
		return uri != null && uri.indexOf(':') < 0 && !uri.startsWith("/");
	}

	/** A web address is worth passing on; an asset or a local file is not. */
	public boolean shouldShareUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A file on the web can be downloaded into the cache; a live stream has no end to download. */
	public boolean isCacheable() {
		// Calls type.isLiveStream(), so a web item needs a non-null type.
		return shouldShareUri() && !type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// Written by name; createFromParcel reads it back with valueOf, so both sides depend on
		// the constant names.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three readString calls read uri,
			// title and description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			// The tags follow the type in the parcel, matching the order in writeToParcel.
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
