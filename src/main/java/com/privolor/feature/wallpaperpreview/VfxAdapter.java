/*
 * Renders a list of effect items as tiles and publishes taps as adapter positions through an
 * RxJava subject. onBindViewHolder sets each tile's look from flags on the item. A null effect
 * gives the empty background with no icon, selected swaps the default background for the selected
 * one, and locked adds a lock icon. Items flagged pending are collapsed to zero size rather than
 * removed, so positions stay aligned with the list. Subscribers to getClickSubject receive the
 * clicks from every holder.
 */
package com.privolor.feature.wallpaperpreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.feature.libgdx.EffectSpec;
import com.privolor.livewallpaperpro.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class VfxAdapter extends RecyclerView.Adapter<VfxAdapter.VfxViewHolder> {

    /**
     * Held by reference and read on every bind, so changes to the caller's list show only after
     * the adapter is notified.
     */
    private List<EffectItem> items;
    private LayoutInflater inflater;
    private PublishSubject<Integer> clickSubject;

    public VfxAdapter(Context context, List<EffectItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.clickSubject = PublishSubject.create();
    }

    public Observable<Integer> getClickSubject() {
        return clickSubject;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(VfxViewHolder holder, int position) {
        EffectItem item = items.get(position);
        boolean empty = item.effect == null;
        // Every visibility is set in both directions because holders are recycled and would
        // otherwise keep the previous item's state. For example, a non-empty, unselected item
        // shows only the default background.
        holder.emptyBackground.setVisibility(empty ? View.VISIBLE : View.GONE);
        holder.defaultBackground.setVisibility(empty || item.selected ? View.GONE : View.VISIBLE);
        holder.selectedBackground.setVisibility(item.selected ? View.VISIBLE : View.GONE);

        // The icon resource is read only when an effect exists, since item.effect is null for
        // empty tiles.
        if (!empty) {
            holder.iconView.setImageResource(item.effect.iconRes);
        }
        holder.iconView.setVisibility(empty ? View.GONE : View.VISIBLE);
        holder.lockedIconView.setVisibility(item.locked ? View.VISIBLE : View.GONE);
        if (item.pending) {
            holder.hideItem();
        } else {
            holder.showItem();
        }
    }

    @Override
    public VfxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_vfx_item, parent, false);
        return new VfxViewHolder(view);
    }

    class VfxViewHolder extends RecyclerView.ViewHolder {

        private View emptyBackground;
        private View defaultBackground;
        private View selectedBackground;
        private ImageView lockedIconView;
        private ViewGroup.LayoutParams originalLayoutParams;
        private ImageView iconView;
        /**
         * Emits getAdapterPosition() at click time rather than the position bound earlier, so taps
         * stay correct after items move.
         */
        private View.OnClickListener clickListener = view -> clickSubject.onNext(getAdapterPosition());

        public VfxViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(clickListener);
            emptyBackground = itemView.findViewById(R.id.vfx_item_bg_empty);
            defaultBackground = itemView.findViewById(R.id.vfx_item_bg_default);
            selectedBackground = itemView.findViewById(R.id.vfx_item_bg_selected);
            iconView = itemView.findViewById(R.id.vfx_item_icon);
            lockedIconView = itemView.findViewById(R.id.vfx_item_locked_icon);
            // Kept so showItem can restore the size the inflater gave the row after hideItem
            // replaced it with 0 by 0 params.
            originalLayoutParams = itemView.getLayoutParams();
        }

        private void hideItem() {
            itemView.setVisibility(View.GONE);
            // GONE alone is not enough here; the zero-size params make the row take no space in
            // the list.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        }

        private void showItem() {
            itemView.setLayoutParams(originalLayoutParams);
            itemView.setVisibility(View.VISIBLE);
        }
    }
}
