/*
 * Reports the end of a touch gesture on this layout or its children to a listener, without taking
 * events from the children. setOnRealeseListener must be called before any touch arrives, since
 * both handlers call the listener directly.
 */
package com.dravonix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dravonix.interfaces.OnReleaseScreenListener;

public class TouchableLinearLayout extends LinearLayout {
    OnReleaseScreenListener mListener;

    public TouchableLinearLayout(Context context) {
        super(context);
    }

    public TouchableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mListener.onReleaseScreenListener();
        }
        // Returning false lets children keep receiving the whole gesture; the listener is only
        // told of up or cancel as they pass through.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            mListener.onReleaseScreenListener();
            return true;
        }
        return false;
    }

    public void setOnRealeseListener(OnReleaseScreenListener listener){
        this.mListener = listener;
    }
}
