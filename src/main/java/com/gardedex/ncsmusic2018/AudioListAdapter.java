/*
 * Binds each Playlist entry to an inflated row showing its title and description, and passes taps
 * and long presses to the two listeners by the holder's position at that moment. The playlist
 * field, which setPlaylist swaps and which may be null, gives both the row count and the content.
 * The indicator is read from playlist.state and isCurrentIndex only at bind time, so a change of
 * player state shows once rows are rebound.
 */
package com.gardedex.ncsmusic2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. The current row is marked, with the play or pause sign while the player
 * plays or pauses it. A tap plays the row; a long press opens the row's menu, which the screen fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            indicator = row.findViewById(R.id.indicator);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is invalidated; without this, RecyclerView keeps
        // the old count and rows.
        notifyDataSetChanged();
    }

    /** The row's AudioItem, or null outside the list. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never called and needs no null
        // check of its own.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not at bind time, so a reused holder reports
                // the row it shows now; during pending adapter changes it can be
                // RecyclerView.NO_POSITION (-1), which is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position lookup as the click, taken when the menu opens.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Set on every bind, true or false, because holders are reused and would otherwise keep an
        // earlier row's mark.
        holder.itemView.setActivated(current);
        if (current && playlist.state == AudioService.State.Playing) {
            holder.indicator.setImageResource(R.drawable.ic_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else if (current && playlist.state == AudioService.State.Paused) {
            holder.indicator.setImageResource(R.drawable.ic_pause);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // Every branch sets visibility for the same reuse reason: a holder that showed play
            // for row 2 and is rebound to row 5 hides it here. INVISIBLE keeps the indicator's
            // space, so the text does not shift.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }
}
