/*
 * Fills a RecyclerView with a fixed list of 19 image filters, each row showing a label and a
 * preview icon chosen by its position. onCreateViewHolder inflates the item layout, and
 * onBindViewHolder hands the position and the shared listener to FilterViewHolder.bind. bind looks
 * up the name and drawable through the adapter's two position switches. Tapping a preview reports
 * that position to the listener, so callers receive an index from 0 to 18 that matches the order
 * of both switches.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.livewallpaperpro.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    /**
     * Callback for a tapped preview; the index is the adapter position that was bound, 0 through
     * 18.
     */
    interface OnFilterSelectedListener {
        void onFilterSelected(int index);
    }

    private LayoutInflater inflater;
    /**
     * May be null; the click handler then ignores taps.
     */
    private OnFilterSelectedListener listener;

    public FilterAdapter(Context context, OnFilterSelectedListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }


    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder filterViewHolder, int position) {
        // Passes the listener held since construction, and each bind replaces the click listener
        // left on a recycled row.
        filterViewHolder.bind(position, this.listener);
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the item's layout params resolve against it.
        View view = inflater.inflate(R.layout.item_image_filter, parent, false);
        return new FilterViewHolder(view);
    }

    /**
     * The cases must stay in the same order as getFilterIcon and within getItemCount; any other
     * position, such as 19 or -1, falls through to the "Original" label.
     */
    private String getFilterName(int position) {
        switch (position) {
            case 0:
                return "Original";
            case 1:
                return "Block";
            case 2:
                return "Old";
            case 3:
                return "Sharpen";
            case 4:
                return "Light";
            case 5:
                return "Lomo";
            case 6:
                return "HDR";
            case 7:
                return "Soft Glow";
            case 8:
                return "Gray";
            case 9:
                return "Invert";
            case 10:
                return "Neon";
            case 11:
                return "TV";
            case 12:
                return "Pixelate";
            case 13:
                return "Sketch";
            case 14:
                return "Gotham";
            case 15:
                return "Relief";
            case 16:
                return "Average Blur";
            case 17:
                return "Gaussian Blur";
            case 18:
                return "Motion Blur";
        }
        // should not be here
        return "Original";
    }

    /**
     * Uses the same position order as getFilterName, so 6 gives HDR there and filter_hdr here;
     * unknown positions fall back to filter_original.
     */
    @DrawableRes
    private int getFilterIcon(int position) {
        switch (position) {
            case 0:
                return R.drawable.filter_original;
            case 1:
                return R.drawable.filter_block;
            case 2:
                return R.drawable.filter_old;
            case 3:
                return R.drawable.filter_sharpen;
            case 4:
                return R.drawable.filter_light;
            case 5:
                return R.drawable.filter_lomo;
            case 6:
                return R.drawable.filter_hdr;
            case 7:
                return R.drawable.filter_soft_glow;
            case 8:
                return R.drawable.filter_gray;
            case 9:
                return R.drawable.filter_invert;
            case 10:
                return R.drawable.filter_neon;
            case 11:
                return R.drawable.filter_tv;
            case 12:
                return R.drawable.filter_pixelate;
            case 13:
                return R.drawable.filter_sketch;
            case 14:
                return R.drawable.filter_gotham;
            case 15:
                return R.drawable.filter_relief;
            case 16:
                return R.drawable.filter_average_blur;
            case 17:
                return R.drawable.filter_gaussian_blur;
            case 18:
                return R.drawable.filter_motion_blur;
        }
        // should not be here
        return R.drawable.filter_original;
    }

    @Override
    public int getItemCount() {
        // Matches cases 0 to 18 in both switches, so adding a filter means changing this count and
        // both switches together.
        return 19;
    }

    /**
     * An inner, non-static class so bind can call the adapter's private lookup methods.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private ImageView previewView;

        FilterViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder and reused on every bind.
            labelView = itemView.findViewById(R.id.filterLabel);
            previewView = itemView.findViewById(R.id.filterPreview);
        }

        void bind(int index, OnFilterSelectedListener listener) {
            labelView.setText(getFilterName(index));
            // Color and the 12sp size are set in code on every bind, so recycled rows always come
            // out styled the same way.
            labelView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.custom_filter_title));
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            previewView.setImageResource(getFilterIcon(index));
            // Only the preview image is clickable; the lambda captures this bind's index, so a
            // recycled row reports its latest position.
            previewView.setOnClickListener(v -> {
                if (listener == null) return;
                listener.onFilterSelected(index);
            });
        }
    }
}
