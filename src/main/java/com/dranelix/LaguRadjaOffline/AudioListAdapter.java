/*
 * Binds a Playlist's tracks to RecyclerView rows and passes taps and context-menu requests back as
 * positions. The playlist may be null, which shows an empty list, and setPlaylist swaps it and
 * rebinds every row. A row's marker comes from Playlist.isCurrentIndex at bind time, so a new
 * current track shows only after rows are rebound.
 */
package com.dranelix.LaguRadjaOffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Rows of the playlist: the track's title, with a marker on the current track. A tap plays, a long
// press opens the row's context menu, whose items reach the activity's onContextItemSelected.

class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist replaces it.
     */
    private Playlist playlist;

    AudioListAdapter(final Context context, final OnItemClickListener clickListener,
                     final OnItemContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, because the new playlist may differ in length and in current index.
        this.notifyDataSetChanged();
    }

    AudioItem getItem(final int position) {
        // null when there is no playlist; otherwise the playlist's getItem decides what the
        // position gives.
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
        // Listeners are set once per holder, not on each bind, and read the position only when
        // fired, so a recycled row reports where it is now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a change is
                // pending; the listener receives it as it is.
                AudioListAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The menu is built by the window, which hands the chosen item to the activity.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
                AudioListAdapter.this.contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // No null check is needed here: rows are bound only while getItemCount is above zero,
        // which requires a playlist.
        holder.title.setText(this.playlist.getItem(position).title);
        // The empty text on other rows clears a marker left from a recycled row.
        holder.marker.setText(this.playlist.isCurrentIndex(position) ? holder.marker.getContext().getString(R.string.current_track_marker) : "");
    }

    /**
     * Keeps the row's two text views so that binding skips findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView marker;
        final TextView title;

        ViewHolder(final View itemView) {
            super(itemView);
            this.marker = (TextView) itemView.findViewById(R.id.current_marker);
            this.title = (TextView) itemView.findViewById(R.id.track_name);
        }
    }
}
