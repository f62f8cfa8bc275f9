/*
 * Grid layout manager that can raise its column count to fit the RecyclerView's width. On attach
 * it keeps a weak reference to the view and sets the span count from computeSpanCount; if the view
 * has no width yet, a one-shot global layout listener recomputes it after layout. When the
 * adaptive grid setting is on, the count chosen gives columns whose width is nearest the reference
 * width divided by the default count.
 */
package com.qualeZo;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; set back to empty on detach, which
     * makes computeSpanCount return the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    protected int currentSpanCount;

    /**
     * The count given to the constructor; every adaptive computation starts from it.
     */
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount)
    {
        super(context, spanCount);

        this.defaultSpanCount = spanCount;

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns a count no lower than the given default and at most eight above it.
     */
    protected final int computeSpanCount(final int defaultSpanCount)
    {
        final RecyclerView recyclerView = recyclerViewRef.get();
        final int width;

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        width = recyclerView.getWidth();

        if (width == 0) {
            // Not laid out yet; recompute once the view has a width
            final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            final ViewTreeObserver.OnGlobalLayoutListener listener = new SpanUpdateListener(recyclerView);
            viewTreeObserver.addOnGlobalLayoutListener(listener);

            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (DisplayUtils.isAdaptiveGrid(context)) {
            // Example: reference width 1200 and default 3 give a target of 400. A view 2000 wide
            // tries 3 (666, diff 266), 4 (500, 100), 5 (400, 0), 6 (333, 67) and stops since 67
            // exceeds 0, keeping 5; a view 1000 wide stops at 4 (diff 150 after 67) and keeps 3.
            final int targetColumnWidth = DisplayUtils.getGridReferenceWidth(context) / defaultSpanCount;

            int desiredSpanCount = defaultSpanCount;
            int lastDifference = Integer.MAX_VALUE;

            int closestDifference = Integer.MAX_VALUE;

            // Pick the span count whose column width comes closest to the target width
            for (int i = 0; i < 9; i++) {
                final int spanCount = defaultSpanCount + i;
                final int columnWidth = width / spanCount;

                final int difference = Math.abs(columnWidth - targetColumnWidth);

                if (difference < closestDifference) {
                    closestDifference = difference;
                    desiredSpanCount = spanCount;
                } else if (difference > lastDifference) {
                    break;
                }

                lastDifference = difference;
            }

            return desiredSpanCount;
        }

        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the constructor value, not the last count set, so a reattach after an
        // adaptive change finds the same count again for the same width.
        this.setSpanCount(computeSpanCount(this.defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount)
    {
        super.setSpanCount(spanCount);

        // Tracked here so the count in use, recomputed counts included, can be read back.
        this.currentSpanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(final RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            final RecyclerView recyclerView = this.recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so each registration recomputes only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Recomputes from the default count, the same as on attach, and sets it on the view's
            // own layout manager.
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
