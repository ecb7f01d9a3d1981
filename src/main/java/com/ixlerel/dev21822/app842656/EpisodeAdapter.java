/*
 * Binds RecyclerView rows to the items of a Playlist, reading each row's text on every bind from
 * the playlist and, when one is set, from an AudioCacheApi. Either source can be swapped at any
 * time through its setter, and each setter triggers a full rebind. Each holder wires its click and
 * context-menu listeners once, when it is created, and reads the row's position only when the
 * event fires, so a recycled holder reports the item it currently shows. With no playlist the list
 * is empty.
 */
package com.ixlerel.dev21822.app842656;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The list screens' episode rows: title, date, duration and, with a cache, the download state.
 * The current episode's title is bold. A tap goes to the TrackClickListener; a long press builds
 * the row's context menu through the TrackContextMenuListener, and the choice then reaches the
 * activity's onContextItemSelected.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the four text views once per inflated row, so binding does not search the layout
     * again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            duration = (TextView) row.findViewById(R.id.row_duration);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * The layout resource inflated for every row; it must contain row_title, row_date,
     * row_duration and row_status, because RowHolder casts each of them to TextView.
     */
    private final int rowLayoutRes;
    private Playlist playlist;
    private AudioCacheApi cache;

    public EpisodeAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist, AudioCacheApi cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Null when there is no playlist or no such item.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null detaches the cache; the rows then show no state.
     */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time; it is
                // NO_POSITION when the holder currently has no adapter position.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        // playlist is non-null here, because a non-null item can only have come from it.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);

        Date date = DateParser.parse(item.date);
        // A missing or unparsable date leaves the field blank; otherwise the date is shown with
        // its year, in the device's locale format.
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) : "");
        holder.duration.setText(item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "");
        // A cache entry in state NONE also gives an empty label, because getLabel has no text for
        // that state.
        holder.status.setText(cache != null ? cache.getState(item.uri).getLabel(context) : "");
    }
}
