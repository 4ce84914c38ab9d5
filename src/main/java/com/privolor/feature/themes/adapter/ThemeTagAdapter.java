/*
 * Shows tags as selectable chips. Each row's text is the tag passed through a string template,
 * styled as selected when it equals the tag last passed to setSelectedTag and as unselected
 * otherwise. Taps go to ThemeTagListener.onTagSelected, and the owner decides whether to call
 * setSelectedTag afterwards.
 */
package com.privolor.feature.themes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeTagAdapter extends RecyclerView.Adapter<ThemeTagAdapter.ThemeTagViewHolder> {

    private List<String> tags;
    /**
     * Never null, because setSelectedTag turns null into an empty string, so the equals check
     * during binding cannot throw.
     */
    private String selectedTag = "";
    private ThemeTagListener listener;
    private Context context;

    public ThemeTagAdapter(Context ctx, ThemeTagListener listener){
        this.context = ctx;
        this.listener = listener;
        this.tags = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(ThemeTagViewHolder holder, int position) {
        final String tag = tags.get(position);
        holder.title.setText(context.getString(R.string.wallpaper_tag_template, tag));

        // A click only reports the tag to the listener. The chip's style follows setSelectedTag.
        holder.title.setOnClickListener(view -> {
            if (listener != null){
                listener.onTagSelected(tag);
            }
        });

        // Both branches set the background and the text colour, so a recycled chip never keeps a
        // stale style.
        if (tag.equals(selectedTag)){
            holder.title.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_tag_selected));
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.theme_tag_font_selected));
        } else {
            holder.title.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_tag_unselected));
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.theme_tag_font_unselected));
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public ThemeTagAdapter.ThemeTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme_tag,
                parent, false);

        return new ThemeTagAdapter.ThemeTagViewHolder(row);
    }

    /**
     * Keeps the given list itself and redraws every chip.
     */
    public void setTags(List<String> tags){
        this.tags = tags;
        notifyDataSetChanged();
    }

    public void setSelectedTag(String tag){
        this.selectedTag = tag != null ? tag : "";
        // Every row is rebound because the previously and newly selected chips can be anywhere in
        // the list.
        notifyDataSetChanged();
    }

    public interface ThemeTagListener{
        void onTagSelected(String tag);
    }

    /**
     * An inner class rather than a static one, so each holder keeps a reference to its adapter.
     */
    public class ThemeTagViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        ThemeTagViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tag_title);
        }
    }
}
