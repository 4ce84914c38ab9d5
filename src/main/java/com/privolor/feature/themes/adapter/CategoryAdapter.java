/*
 * Shows a list of category names, each as a card with its title, a background image that Picasso
 * fetches from a URL built from the name, and a spinner that stays up until the image arrives. The
 * owner supplies the names through setCategories and gets taps back through
 * CategoryListener.onCategoryClick with the tapped name.
 */
package com.privolor.feature.themes.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the very list given to setCategories, not a copy, so later changes to that list appear
     * only after a rebind.
     */
    private List<String> categories;
    private CategoryListener listener;
    private String baseUrl;

    CategoryAdapter(String baseUrl, CategoryListener listener){
        this.baseUrl = baseUrl;
        this.listener = listener;
        this.categories = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryViewHolder){
            CategoryViewHolder ctHolder = (CategoryViewHolder)holder;
            final String ct = categories.get(position);

            ctHolder.title.setText(ct);
            // The spinner is set visible on every bind because a recycled holder may have had it
            // hidden by an earlier load.
            ctHolder.progress.setVisibility(View.VISIBLE);

            // The image key is the name lowercased with its spaces removed, so "Sci Fi" becomes
            // baseUrl + "wlw_ui/category_scifi.jpg".
            String imgId = ct.isEmpty()?"":ct.toLowerCase().replaceAll(" ", "");
            String ur = baseUrl + "wlw_ui/" + "category_" + imgId + ".jpg";
            // Only onSuccess hides the spinner, so a failed load leaves it showing.
            Picasso.get().load(ur).into(ctHolder.background, new Callback() {
                @Override
                public void onSuccess() {
                    ctHolder.progress.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                }
            });

            ctHolder.rootView.setOnClickListener(v -> {
                // The listener may be null, and a tap then does nothing.
                if (listener != null){
                    listener.onCategoryClick(ct);
                }
            });
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme_category,
                parent, false);

        return new CategoryViewHolder(row);
    }

    public void setCategories(List<String> categories){
        this.categories = categories;
        notifyDataSetChanged();
    }


    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView title;
        public ImageView background;
        ProgressBar progress;

        CategoryViewHolder(View view) {
            super(view);
            rootView = view;
            title = (TextView) view.findViewById(R.id.category_title);
            background = (ImageView) view.findViewById(R.id.category_background);
            progress = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Receives the name exactly as it appears in the list, not the lowercased image key.
     */
    interface CategoryListener{
        void onCategoryClick(String category);
    }
}
