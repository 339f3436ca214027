package com.vallanor.violininstrumental;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    public interface OnItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public PlaylistAdapter(Context context, OnItemSelectListener selectListener,
            OnItemLongClickListener longClickListener, Playlist playlist) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

    public AudioItem getItem(int position) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public int getItemCount() { throw new UnsupportedOperationException("TODO"); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
