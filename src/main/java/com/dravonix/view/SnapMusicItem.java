/*
 * Compound view whose constructors each inflate the music item layout into itself, so the layout's
 * views become its children.
 */
package com.dravonix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dravonix.R;

public class SnapMusicItem extends LinearLayout {
    public SnapMusicItem(Context context) {
        super(context);
        initView(null);
    }

    public SnapMusicItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public SnapMusicItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }
    void initView(AttributeSet attrs){
        // Passing this as root attaches the inflated views to this layout rather than returning a
        // detached tree.
        inflate(getContext(), R.layout.view_music_item, this);
    }
}
