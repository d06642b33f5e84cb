/*
 * Chooses a grid column count for a RecyclerView from its measured width. When attached, it
 * recomputes the span count, and if the view has no width yet it waits for the next global layout
 * pass and recomputes then. The attached view is held weakly and cleared on detach. Every span
 * change is copied into columnCount, which feeds the next computation.
 */
package com.braviren.shuraimAlbaqara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Set on attach and emptied on detach; while it is empty, computeSpanCount returns its
     * argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the candidate count whose column width (container width / count) lies nearest to
     * screen width / desired count. It tries at most nine counts upward from the desired one and
     * stops once the gap widens; e.g. screen 1000, desired 2, container 1600 gives gaps 300, 33,
     * 100, so the result is 3.
     */
    protected final int computeSpanCount(int desiredColumnCount) {
        int spanCount = desiredColumnCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null) {
            // If the layout isn't done yet, hold off until it is...
            if (recyclerView.getWidth() == 0) {
                // Meanwhile the desired count is returned; the listener recomputes once layout has
                // given the view a width.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GridSpanLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.useAdaptiveColumns(context)) {
                    int containerWidth =  recyclerView.getWidth();
                    // Target width of a single column:
                    int maxBoxWidth = ScreenUtils.getScreenWidth(context) / desiredColumnCount;
                    int lastBoxFitDiff, boxFitDiff = Integer.MAX_VALUE;
                    // increasing the span count until the diff to the target width starts increasing
                    for (int increment = 0; increment < 9; increment++) {
                        int candidateCount = desiredColumnCount + increment;

                        lastBoxFitDiff = boxFitDiff;
                        boxFitDiff = Math.abs((containerWidth / candidateCount) - maxBoxWidth);

                        // An equal gap neither updates nor stops the loop, so ties keep the
                        // smaller count.
                        if (boxFitDiff < lastBoxFitDiff) {
                            // if closer to ideal width keep track of this span count:
                            spanCount = candidateCount;
                        } else if (boxFitDiff > lastBoxFitDiff) {
                            // no increment-ing anymore if the diff is getting bigger:
                            break;
                        }
                    }
                }
            }
        }
        return spanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount equal to the applied span, so each recomputation starts from the last
        // result.
        columnCount = spanCount;
    }

    protected final class GridSpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GridSpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // remove ourselves and do the span count calc now that the layout is done
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applies the result through whichever GridLayoutManager the view holds at that
            // moment.
            GridLayoutManager manager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
