/*
 * Binds a list of RewardItem2 into grid cells. Each bind loads the preview with Picasso from the
 * server url, sets the lock, selected and premium markers from the item's flags, and forwards taps
 * to one shared listener with the cell's current adapter position. The list is held by reference,
 * so setItems only swaps it, and the caller must notify the adapter afterwards for the grid to
 * redraw.
 */
package com.privolor.livewallpaper.reward;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.livewallpaperpro.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of the onboarding rewards: the wallpaper preview, a lock while the reward cannot be claimed
 * yet, a mark on the applied wallpaper and a badge on the premium full-access item.
 */
public class RewardAdapter extends RecyclerView.Adapter<RewardAdapter.RewardViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final String baseUrl;
    /**
     * Not final so setItems can replace it; may be null, which getItemCount reports as an empty
     * grid.
     */
    private List<RewardItem2> items;
    private ItemClickListener itemClickListener;

    /**
     * @param baseUrl live wallpaper server url; previews are at baseUrl + "images/" + preview_por
     */
    public RewardAdapter(String baseUrl, List<RewardItem2> items) {
        this.baseUrl = baseUrl;
        this.items = items;
    }

    public List<RewardItem2> getItems() {
        return items;
    }

    public void setItems(List<RewardItem2> items) {
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RewardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RewardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reward, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RewardViewHolder holder, int position) {
        RewardItem2 item = items.get(position);
        // Items without attrib, such as the premium full-access entry, take the else branch;
        // clearing the drawable keeps a recycled cell from showing an earlier preview.
        if (item.attrib != null) {
            Picasso.get().load(baseUrl + "images/" + item.attrib.preview_por).into(holder.image);
        } else {
            holder.image.setImageDrawable(null);
        }
        // The lock shows only while the reward is neither claimable nor already claimed; for
        // example, claimable=false with claimed=true hides it.
        holder.lock.setVisibility(item.claimable || item.claimed ? View.GONE : View.VISIBLE);
        holder.selected.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        holder.premium.setVisibility(item.premium ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not captured at bind, so it stays right after
            // inserts or moves; it can be RecyclerView.NO_POSITION (-1) if the item was removed
            // meanwhile.
            if (itemClickListener != null) itemClickListener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class RewardViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View lock;
        final View selected;
        final View premium;

        RewardViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.reward_item_image);
            lock = itemView.findViewById(R.id.reward_item_lock);
            selected = itemView.findViewById(R.id.reward_item_selected);
            premium = itemView.findViewById(R.id.reward_item_premium);
        }
    }
}
