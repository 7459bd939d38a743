/*
 * Binds each position of a Playlist to a row inflated from the given layout, showing the title or,
 * when it is empty, the uri, the description only when there is one, and a marker on the current
 * track while playback is not stopped. Row listeners are set once per view holder and report the
 * holder's position at the time of the event. setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: the title, the description, and a marker on the
 * track the list is playing. A tap on a row goes to the TrackClickListener, a long press opens
 * the context menu that the TrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    /** Told which row was tapped. */
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface TrackMenuListener
    {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // No finer change events are sent, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The track at a row, or null when there is no list or no such row. */
    public AudioItem getItem(int position)
    {
        if (playlist == null || position < 0 || position >= playlist.size())
        {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (clickListener != null)
                {
                    // The position is read at tap time because the holder is reused for other
                    // rows; it is RecyclerView.NO_POSITION (-1) while the row is being removed,
                    // and the listener receives that value.
                    clickListener.onTrackClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                if (menuListener != null)
                {
                    // Same position rule as the tap listener, including -1.
                    menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final AudioItem item = getItem(position);
        if (item == null)
        {
            // The row then keeps whatever its last binding showed.
            return;
        }
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        if (item.description != null && item.description.length() > 0)
        {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        }
        else
        {
            // GONE collapses the line so rows without a description are shorter.
            holder.description.setVisibility(View.GONE);
        }
        // Example: current index 2 while Paused marks row 2; with Stopped or a null state no row
        // is marked.
        final boolean playing = position == playlist.getCurrentIndex() && playlist.playerState != null
                && playlist.playerState != AudioService.PlaybackState.Stopped;
        // INVISIBLE keeps the marker's space so titles line up in every row.
        holder.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView playing;

        ViewHolder(View itemView)
        {
            super(itemView);
            // The row layout must contain these three ids; onBindViewHolder uses the views without
            // null checks.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            playing = (ImageView) itemView.findViewById(R.id.row_playing);
        }
    }
}
