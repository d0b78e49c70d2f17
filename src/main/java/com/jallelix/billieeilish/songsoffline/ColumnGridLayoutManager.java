package com.jallelix.billieeilish.songsoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This GridLayoutManager is aware of the width of screen and tries to
 * set right amount of columns for grid.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Weak reference to the attached RecyclerView */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Holds the requested column count; computeSpanCount starts its search from this value.
     */
    protected int columns;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /** Set column count for LayoutManager **/
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Update span count
        columns = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Store the RecyclerView reference
        recyclerViewRef = new WeakReference<>(view);

        // At attach time the view often has no width yet, so this may return the default and
        // register a layout listener instead.
        int spanCount = computeSpanCount(columns);
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    /** Returns span count for current screen size */
    protected final int computeSpanCount(int defaultSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // RecyclerView not attached, return default column count
            return defaultSpanCount;
        }

        // A zero width gives no basis for the division below; the count is computed again once
        // layout has run.
        if(recyclerView.getWidth() == 0) {
            // The view has no width yet, so wait for the global layout
            // and compute the span count then.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if(!ScreenUtils.useAdaptiveColumns(context)) {
            return defaultSpanCount;
        }

        // Pick the span count whose column width is closest to the
        // target width for the default span count.
        int viewPortWidth = recyclerView.getWidth();
        // Target column width taken from the configured grid width. For grid width 1200 and 3
        // columns the target is 400; a 1000 wide view then scores 3 columns at error 67, 4 at
        // error 150, and the search stops with 3.
        int targetColumnWidth = ScreenUtils.getGridWidth(context) / defaultSpanCount;

        int bestSpanCount = defaultSpanCount;
        int newColumnWidthError = Integer.MAX_VALUE;
        int columnWidthError = Integer.MAX_VALUE;
        // Only counts from the default up to default plus 8 are tried, so the result is never
        // smaller than the default.
        for(int offset = 0; offset < 9; offset++) {
            int spanCount = defaultSpanCount + offset;
            // Compute the error based on this span count
            newColumnWidthError = Math.abs(viewPortWidth/spanCount - targetColumnWidth);
            if(newColumnWidthError < columnWidthError) {
                // The new error is a better one
                bestSpanCount = spanCount;
                columnWidthError = newColumnWidthError;
            }
            else if(newColumnWidthError > columnWidthError) {
                // The error grows from here on, so stop searching
                break;
            }
        }
        return bestSpanCount;
    }

    /**
     * Compute span count when the RecyclerView is actually rendered.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove this from the layout listener
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Update the span count now that the view has its width. GridLayoutManager's own
            // setSpanCount keeps columns the requested count, so each search starts from it.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }
}
