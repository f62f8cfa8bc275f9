/*
 * Stand-in for the Android support library's GridLayoutManager, which no reachable registry
 * serves. It keeps the span count; it lays out no items.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        // Unlike the library's, this requests no relayout.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
