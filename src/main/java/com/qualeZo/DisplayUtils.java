package com.qualeZo;

import android.content.Context;

/**
 * Display settings that the grid screens read from resources.
 */
public class DisplayUtils {
    static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    static int getGridReferenceWidth(Context context) {
        // Returned in whole pixels; a nonzero dimension never rounds down to 0.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
