package com.ralsania;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adjusts its span count so that the column width
 * of the attached {@code RecyclerView} comes closest to the optimal column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The attached {@code RecyclerView}; refers to {@code null} while detached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * The current span count.
     */
    protected int spanCount;

    /**
     * GridLayoutManager's constructor calls the overridden setSpanCount(), which fills spanCount.
     * The field has no initializer, so that value survives construction.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculate the span count whose column width is nearest to the optimal column width.
     *
     * @param referenceForWidth the span count to start from
     * @return span count
     */
    protected final int calculateSpanCount(int referenceForWidth) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return referenceForWidth;
        }

        // Width is 0 before the first layout pass. The listener recomputes after layout, and until
        // then the given count stays.
        if (recyclerView.getWidth() == 0) {
            // Wait for the layout to calculate the width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return referenceForWidth;
        }

        int spanCount;
        Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {

            int cellWidth = recyclerView.getWidth();
            // referenceForWidth must be at least 1, since it divides the screen width.
            int optimalCellWidth = ScreenUtils.getScreenWidth(context)/referenceForWidth;
            int difference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            int optimumSpanCount = referenceForWidth;
            int checks = 0;

            // Try up to 9 span counts, stop as soon as the difference grows again
            while (checks < 9) {
                // Example: screen 1080, reference 2 gives optimal 540. With a view width of 1080,
                // span 2 gives 540 (difference 0) and span 3 gives 360 (difference 180). The
                // difference grows, so the loop stops and keeps 2.
                int newSpanCount = referenceForWidth + checks;
                int newDifference = Math.abs(cellWidth/newSpanCount-optimalCellWidth);
                if(newDifference < difference) {
                    difference = newDifference;
                    optimumSpanCount = newSpanCount;
                } else if (newDifference > previousDifference) {
                    break;
                }
                checks++;
                previousDifference = newDifference;
            }
            spanCount = optimumSpanCount;
        } else {
            spanCount = referenceForWidth;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // Recomputed on every attach, using the current span count as the reference.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared while detached so the view is not held. calculateSpanCount() then returns its
        // input unchanged.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener runs once per registration.
            // removeGlobalOnLayoutListener() is the name before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
