/*
 * Binds a Playlist to a RecyclerView, one audio_row per sound. The playlist is swapped with
 * setPlaylist and read only when rows are counted or bound, and a null playlist shows no rows.
 */
package com.cyrivel.sounds.cow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its sound's title, and the playlist's current sound is marked.
 * A tap goes to the ItemClickListener, a long press's context menu to the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, ContextMenuListener contextMenuListener,
                    ItemClickListener itemClickListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any item may differ between playlists, so every row is rebound instead of single changes
        // being notified.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_row, parent, false));
        // The listeners are set once per holder and call getAdapterPosition when the event
        // happens, so they report the row's current position. That position is
        // RecyclerView.NO_POSITION while the row has no valid position.
        holder.itemView.setOnClickListener(
                view -> itemClickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, view, menuInfo) ->
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position is below getItemCount, so getItem resolves against the same playlist that
        // counted the rows.
        holder.title.setText(getItem(position).title);
        // Marks the current sound through the selected state; with no current sound (index -1) no
        // row is selected.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
        }
    }
}
