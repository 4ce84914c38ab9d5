/*
 * Lets an ItemTouchHelper reorder and remove slideshow cells. Drag moves go to moveImage and
 * swipes go to removeImage, both using the holders' current adapter positions. Long-press drag and
 * user swipes are both off, so a gesture starts only through an explicit startDrag or startSwipe
 * call.
 */
package com.privolor.ui.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CustomSlideshowTouchCallback extends ItemTouchHelper.Callback {

    private final CustomSlideshowAdapter adapter;

    public CustomSlideshowTouchCallback(CustomSlideshowAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return this.adapter.moveImage(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up, down, start and end allow moves along both axes.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        this.adapter.removeImage(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // With swipes off, onSwiped runs only after an explicit startSwipe, even though swipe
        // flags are set.
        return false;
    }


}
