package com.ralsator.souratalkahfyasserdosari;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, the playing one marked. A tap selects a track and a
 * long press opens its context menu.
 */
public class ItemListeners extends RecyclerView.Adapter<ItemListeners.TrackHolder> {

    public interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistItemMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the position bound last; the click and menu listeners, made once in
     * onCreateViewHolder, read it at the time of the event.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        int position;

        TrackHolder(TextView view) {
            super(view);
            titleView = view;
        }
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final PlaylistItemMenuListener menuListener;
    private Playlist playlist;

    public ItemListeners(Context context, PlaylistItemListener itemListener,
                         PlaylistItemMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Every row is rebound, since the new list may differ anywhere.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // 16 dp in pixels: at density 2.0 that is 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        final TrackHolder holder = new TrackHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) itemListener.onTrackSelected(holder.position);
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                if (menuListener != null) menuListener.onTrackContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.position = position;
        // Only reached when the count is above 0, which needs a playlist.
        AudioItem item = playlist.getItem(position);
        // A stopped list marks no row as playing.
        boolean current = playlist.isCurrentIndex(position) && playlist.state != AudioService.State.Stopped;
        // An empty or missing title shows the url instead.
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.url;
        holder.titleView.setText(current ? "\u25B6 " + title : title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }
}
