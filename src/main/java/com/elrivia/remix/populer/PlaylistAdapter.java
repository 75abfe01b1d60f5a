/*
 * Binds each playlist position to a RowHolder whose tap and long-press handlers pass the holder's
 * position back to the screen's listeners, so playback and menus are handled by the screen. Each
 * row's text is read at bind time from three sources: the Playlist for the title and current
 * index, its playerState for playing or paused, and the shared cache map for download status. A
 * receiver is registered when the adapter is attached and removed when it is detached, and each
 * cache status broadcast it gets redraws every row.
 */
package com.elrivia.remix.populer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track, in the row layout a screen gives: its row_title view shows
 * the track's title, its row_state view whether the track plays, is paused, or is downloading or
 * downloaded into the audio cache the screens use (audio_cache.dat), and the current track's row
 * is activated; while attached to its RecyclerView, the rows are bound anew on each change the
 * audio cache reports. A tap plays the row's track; a long press builds the row's context
 * menu, whose choices go to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int index);
	}

	public interface OnRowContextMenuListener {
		void onCreateRowContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Finds the two text views once per inflated row, so binding does no view lookups.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (TextView) row.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnRowContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	/**
	 * Redraws every row rather than only the changed track's row, because the broadcast's extras
	 * are never read.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
	};

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnRowContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Any replacement redraws all rows, including a null playlist, which leaves the list empty
	 * because getItemCount then gives 0.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at a position, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		IntentFilter filter = new IntentFilter("com.elrivia.remix.populer.AudioCache.broadcast.STATUS_CHANGE");
		// A filter accepts an intent only if it lists every category the intent carries, so adding
		// the default category lets broadcasts tagged with it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		// Without this, the context's LocalBroadcastManager would keep holding the receiver, and
		// through it this adapter, after the list is gone.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are set once per holder, not on each bind. They read getAdapterPosition when
		// the event happens, so a recycled holder reports the track it shows now. During a pending
		// layout change that position can be RecyclerView.NO_POSITION (-1), and it is passed on
		// unchanged.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				menuListener.onCreateRowContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Assumes a non-null playlist: RecyclerView binds only positions below getItemCount, which
		// is 0 without one.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		// 0 means no status text. The checks below rank playing and paused above cache state, so a
		// current, cached, playing track shows row_playing. A track that is not current and is
		// DOWNLOADING but not yet in the cache shows row_downloading.
		int state = 0;
		// The cache map may not exist yet; download is then NONE, and only playing or paused text
		// can appear.
		AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
		CacheItem.CacheState download = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
		if (current && playlist.playerState == AudioService.PlayerState.Playing)
			state = R.string.row_playing;
		else if (current && playlist.playerState == AudioService.PlayerState.Paused)
			state = R.string.row_paused;
		else if (cache != null && cache.isInCache(item.uri))
			state = R.string.row_downloaded;
		else if (download == CacheItem.CacheState.QUEUED || download == CacheItem.CacheState.DOWNLOADING)
			state = R.string.row_downloading;
		// Setting an empty string is needed because a recycled row may still hold an earlier
		// track's status.
		holder.state.setText(state != 0 ? context.getString(state) : "");
	}
}
