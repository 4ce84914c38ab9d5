/*
 * Connects an ItemTouchHelper to CustomParallaxLayersAdapter. Drag moves go to moveLayer and
 * swipes go to removeLayer, both using the holders' current adapter positions. Long-press drag and
 * swipe gestures are both switched off, so a gesture starts only through an explicit startDrag or
 * startSwipe call.
 */
package com.privolor.ui.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CustomParallaxTouchCallback extends ItemTouchHelper.Callback {

    private final CustomParallaxLayersAdapter adapter;

    public CustomParallaxTouchCallback(CustomParallaxLayersAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        boolean isMoved = adapter.moveLayer(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return isMoved;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Layers can only be dragged horizontally.
        final int dragFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        adapter.removeLayer(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipe flags are set, but with this false a user swipe never begins, so onSwiped runs
        // only after an explicit startSwipe.
        return false;
    }
}
