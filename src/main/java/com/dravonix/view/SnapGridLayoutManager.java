/*
 * GridLayoutManager subclass that changes one behavior; the three constructors pass their
 * arguments straight to the parent.
 */
package com.dravonix.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class SnapGridLayoutManager extends GridLayoutManager {
    public SnapGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SnapGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public SnapGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    // Predictive item animations are turned off for this layout manager
    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With false, RecyclerView skips the pre-layout pass used for predictive animations, so
        // item changes are animated without it.
        return false;
    }
}
