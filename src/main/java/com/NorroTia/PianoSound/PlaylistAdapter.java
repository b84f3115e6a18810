/*
 * Binds a Playlist to RecyclerView rows through a caller-supplied row layout with title and
 * description views. setPlaylist swaps the playlist and redraws every row, and a null playlist
 * shows no rows. Clicks and long presses are passed on, by adapter position, to the optional
 * listeners.
 */
package com.NorroTia.PianoSound;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each row shows its track's title and description, and the
 * current track's row has the current_row background. A tap goes to the ItemClickListener, a long
 * press opens the row's context menu, which the ItemContextListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener { void onItemClick(int position); }
    public interface ItemContextListener { void onCreateContextMenu(ContextMenu menu, int position); }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Looks up a track by position. Returns null for a null playlist or a position out of range.
     */
    public Object getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }
    /**
     * notifyDataSetChanged rebinds all rows, which also moves the current_row highlight when the
     * cursor has changed.
     */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // There is no null check on playlist here. RecyclerView binds only positions below
        // getItemCount, which is above zero only with a non-null playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // A background of 0 clears the highlight on recycled rows that once showed the current
        // track.
        holder.itemView.setBackgroundResource(
                position == playlist.getCurrentIndex() ? R.color.current_row : 0);
    }

    @Override
    public int getItemCount() { return playlist != null ? playlist.size() : 0; }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
                // updating, and listeners receive it as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) {
                // Gets the same position as a click, so it can also be NO_POSITION.
                contextListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
