// Stand-in for DiscreteScrollView (com.yarolegovich:discrete-scrollview, not served by any
// registry): a horizontal RecyclerView that snaps an item to its centre, lets the first and last
// items reach the centre, applies the item transformer to every visible item as it scrolls and
// tells its OnItemChangedListeners when the centred item changes.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    private final LinearLayoutManager layoutManager;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private final List<OnItemChangedListener> itemChangedListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private int currentPosition = NO_POSITION;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        snapHelper.attachToRecyclerView(this);
        // Room on both sides, so that the first and the last item can be centred too.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                    @NonNull RecyclerView parent, @NonNull State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position != 0 && position != state.getItemCount() - 1) return;
                int itemWidth = view.getLayoutParams().width;
                if (itemWidth <= 0) {
                    view.measure(MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(parent.getHeight(), MeasureSpec.AT_MOST));
                    itemWidth = view.getMeasuredWidth();
                }
                int side = Math.max(0, (parent.getWidth() - itemWidth) / 2);
                if (position == 0) outRect.left = side;
                if (position == state.getItemCount() - 1) outRect.right = side;
            }
        });
    }

    /**
     * The argument is ignored and the list stays horizontal; the real view also lays items out
     * vertically when given VERTICAL.
     */
    public void setOrientation(DSVOrientation orientation) {
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    }

    /** How many items beyond each side are kept laid out and bound. */
    public void setOffscreenItems(int items) {
        setItemViewCacheSize(items);
    }

    public void setOverScrollEnabled(boolean overScrollEnabled) {
        setOverScrollMode(overScrollEnabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformation();
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        itemChangedListeners.add(listener);
    }

    public void removeItemChangedListener(OnItemChangedListener<?> listener) {
        itemChangedListeners.remove(listener);
    }

    public int getCurrentItem() {
        return currentPosition;
    }

    /** Jumps to the item and centres it. */
    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        post(() -> {
            View item = layoutManager.findViewByPosition(position);
            if (item == null) return;
            int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, item);
            if (distance != null) scrollBy(distance[0], distance[1]);
            updateCurrentItem();
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The side room of the first and last item depends on the width.
        invalidateItemDecorations();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyItemTransformation();
        if (getScrollState() == SCROLL_STATE_IDLE) updateCurrentItem();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyItemTransformation();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) updateCurrentItem();
    }

    private void applyItemTransformation() {
        if (itemTransformer == null) return;
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) continue;
            float childCentre = (child.getLeft() + child.getRight()) / 2f;
            itemTransformer.transformItem(child, (childCentre - centre) / child.getWidth());
        }
    }

    @SuppressWarnings("unchecked")
    private void updateCurrentItem() {
        View centred = snapHelper.findSnapView(layoutManager);
        if (centred == null) return;
        int position = getChildAdapterPosition(centred);
        if (position == NO_POSITION || position == currentPosition) return;
        currentPosition = position;
        ViewHolder holder = getChildViewHolder(centred);
        for (OnItemChangedListener listener : new ArrayList<>(itemChangedListeners)) {
            listener.onCurrentItemChanged(holder, position);
        }
    }
}
