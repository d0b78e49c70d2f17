package com.jallelix.billieeilish.songsoffline;

import android.content.Context;

/**
 * The grid settings that ColumnGridLayoutManager reads from the app's resources.
 */
public class ScreenUtils {
    /** Whether grids adapt their column count to their width. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The grid width, in pixels, that the requested column count is meant for. */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
