/*
 * Shows search tags as cards. Each caption is the tag passed through a string template, and each
 * preview image is loaded by Picasso from a URL derived from the tag, with a spinner until it
 * arrives. The server base URL is read once from ServerUrls in the constructor. setTags replaces
 * the rows, and TagListener.onTagClick reports the tapped tag.
 */
package com.privolor.feature.themes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the list passed to setTags itself, not a copy.
     */
    private List<String> tags;
    private TagListener listener;
    private Context context;
    private String baseUrl;

    TagAdapter(Context ctx, TagListener listener){
        this.context = ctx;
        this.listener = listener;
        this.tags = new ArrayList<>();
        // Read once here, so a later change to the configured server takes effect only for
        // adapters built afterwards.
        this.baseUrl = ServerUrls.getLiveWallpaperUrl(ctx);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TagViewHolder){
            TagViewHolder tagHolder = (TagViewHolder)holder;
            final String tag = tags.get(position);

            // The raw tag is used for the click and the image key; only the caption goes through
            // the template.
            tagHolder.title.setText(context.getString(R.string.wallpaper_tag_template, tag));
            tagHolder.progress.setVisibility(View.VISIBLE);

            // For example, "Night Sky" becomes "nightsky", giving baseUrl +
            // "wlw_ui/tag_nightsky.png"; tags use a PNG extension while categories use JPG.
            String tagId = tag.isEmpty()?"":tag.toLowerCase().replaceAll(" ", "");
            String ur = baseUrl + "wlw_ui/" + "tag_" + tagId + ".png";
            // Only onSuccess hides the spinner, so a failed load leaves it visible.
            Picasso.get().load(ur).into(tagHolder.preview, new Callback() {
                @Override
                public void onSuccess() {
                    tagHolder.progress.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                }
            });

            tagHolder.rootView.setOnClickListener(v -> {
                // With no listener set, a tap does nothing.
                if (listener != null){
                    listener.onTagClick(tag);
                }
            });
        }
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_popular_tag,
                parent, false);

        return new TagViewHolder(row);
    }

    public void setTags(List<String> tags){
        this.tags = tags;
        notifyDataSetChanged();
    }


    public static class TagViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView title;
        public ImageView preview;
        ProgressBar progress;

        TagViewHolder(View view) {
            super(view);
            rootView = view;
            title = (TextView) view.findViewById(R.id.popular_tag_title);
            preview = (ImageView) view.findViewById(R.id.popular_tag_preview);
            progress = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    interface TagListener{
        void onTagClick(String tag);
    }
}
