/*
 * Adapts a Playlist to a RecyclerView. Each row's holder is inflated once, with click and
 * context-menu listeners attached to it. onBindViewHolder fills in the title and description,
 * bolds the current index, and shows a download-status label taken from a shared cache map keyed
 * by the track's uri. Both listeners read the row's adapter position when the event happens and
 * pass it to the constructor's callbacks, either of which may be null. A null playlist shows zero
 * rows, and setPlaylist swaps the playlist and rebinds every row.
 */
package com.vallanor.violininstrumental;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title, description and download state, the current
 * track in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    /**
     * Fills the context menu that a long press opens for the row at that position.
     */
    public interface OnItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final OnItemSelectListener selectListener;

    private final OnItemLongClickListener longClickListener;

    /**
     * May be null; getItemCount then gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectListener selectListener,
            OnItemLongClickListener longClickListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    /** Shows another playlist (or new tracks of this one) and redraws. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No finer change is known, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, because holders are reused
                // and rows can move. It is NO_POSITION while the row is removed or awaiting
                // layout.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && PlaylistAdapter.this.selectListener != null) {
                    PlaylistAdapter.this.selectListener.onItemSelected(position);
                }
            }
        });
        // A long press shows this context menu (View's default for a view with this listener);
        // its items reach the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && PlaylistAdapter.this.longClickListener != null) {
                    PlaylistAdapter.this.longClickListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        boolean current = this.playlist != null && this.playlist.isCurrentIndex(position);
        // Both typefaces are set because a recycled holder may still be bold from an earlier row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The row's entry in the screen's shared download cache, which CacheSyncTask keeps up to date.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // With no item or no cache map, CacheItem.empty() stands in for the row's cache entry.
        CacheItem cached = item != null && cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        int status;
        // QUEUED and DOWNLOADING share one label. Any other status shows "downloaded" when the
        // flag is set, and otherwise 0, meaning no label.
        switch (cached.status) {
            case QUEUED:
            case DOWNLOADING:
                status = R.string.status_downloading;
                break;
            case PLAYING:
                status = R.string.status_playing;
                break;
            case STREAMING:
                status = R.string.status_streaming;
                break;
            case PAUSED:
                status = R.string.status_paused;
                break;
            default:
                status = cached.flag ? R.string.status_downloaded : 0;
                break;
        }
        // 0 is never a string resource id, so it marks "no label". Calling setText(0) would throw,
        // hence the guard on the next line.
        holder.cacheStatus.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
        if (status != 0) {
            holder.cacheStatus.setText(status);
        }
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    /**
     * Looks up the row's three TextViews once, so binding does not search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheStatus;

        ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.list_item_title);
            this.description = (TextView) itemView.findViewById(R.id.list_item_description);
            this.cacheStatus = (TextView) itemView.findViewById(R.id.list_item_cache_status);
        }
    }
}
