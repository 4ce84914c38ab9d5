/*
 * Shows a list of image Uris as thumbnails and reports taps back by position. onCreateViewHolder
 * inflates a cell holding one ImageView, and onBindViewHolder loads the Uri at that position into
 * it with Picasso and attaches a click handler. GalleryClickListener receives the index the cell
 * was bound with.
 */
package com.privolor.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.livewallpaperpro.R;

import java.util.List;

public class CustomParallaxGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so the caller's list must match what the adapter was last
     * notified about.
     */
    private List<Uri> uris;
    private GalleryClickListener listener;

    public CustomParallaxGalleryAdapter(Context context, List<Uri> uris, GalleryClickListener listener){
        this.uris = uris;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Uri uri = uris.get(position);
        GalleryViewHolder galleryViewHolder = (GalleryViewHolder)holder;

        // fit() waits until the ImageView is measured and scales to its size; centerCrop then
        // fills the cell and trims the overflowing edges.
        Picasso.get().load(uri).fit().centerCrop().into(galleryViewHolder.thumbnail);

        galleryViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }

                // The position comes from bind time, so a tap reports the index this cell was last
                // bound to.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_parallax_gallery_cell, parent, false);

        return new GalleryViewHolder(view);
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        GalleryViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.customParallaxGalleryCellThumb);
        }
    }

    public interface GalleryClickListener{
        void onItemClick(int position);
    }
}
