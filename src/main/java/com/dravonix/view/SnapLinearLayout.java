/*
 * Reports soft-keyboard visibility by comparing each proposed measure height against the first
 * non-zero laid-out height it has recorded, then lets LinearLayout measure as usual. A listener
 * set through setListener gets a state code on every measure pass, not only when the state
 * changes.
 */
package com.dravonix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dravonix.listener.OnKeyboardStateChangedListener;
import com.dravonix.util.Util;

public class SnapLinearLayout extends LinearLayout {
    /**
     * Starts as getHeight(), which is 0 before the view's first layout, and onMeasure refreshes it
     * while it is still 0. Example: a reference of 1800 with a proposed 1100 reports 1, while a
     * proposed 1800 reports 0, as does any pass made before a non-zero height is recorded.
     */
    int                   actualHeight = getHeight();
    OnKeyboardStateChangedListener mListener;

    public SnapLinearLayout(Context context) {
        super(context);
    }

    public SnapLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        if(actualHeight == 0){
            actualHeight = getHeight();
        }
        // A proposed height smaller than the laid-out height means the soft keyboard is shown (1), otherwise hidden (0)
        if (actualHeight > proposedheight) {
            if(Util.isObjectNotNull(mListener)){
                mListener.onKeyboardStateChanged(1);
            }
        } else {
            if(Util.isObjectNotNull(mListener)){
                mListener.onKeyboardStateChanged(0);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(OnKeyboardStateChangedListener mListener) {
        this.mListener = mListener;
    }
}
