package com.NorroTia.PianoSound;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: to be written (issue 4)
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener { void onItemClick(int position); }
    public interface ItemContextListener { void onCreateContextMenu(ContextMenu menu, int position); }

    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
            Playlist playlist, int rowLayoutResId) {
        this.playlist = playlist;
    }

    public Object getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new RowHolder(new View(parent.getContext())); }
    @Override
    public void onBindViewHolder(RowHolder holder, int position) { }
    @Override
    public int getItemCount() { return playlist != null ? playlist.size() : 0; }

    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View view) { super(view); }
    }
}
