/*
 * Thin line view whose inner divider background comes from the SnapDivider attribute at index 0,
 * with dark divider gray as the fallback. A divider created from code, with no attributes, keeps
 * whatever background its inflated layout gives it.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.util.Util;

/**
 * Divider line whose background can be set through the SnapDivider attributes.
 */

public class SnapDivider extends LinearLayout {
    public SnapDivider(Context context) {
        super(context);
        initView(null);
    }

    public SnapDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public SnapDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_divider, this);

        View divider = findViewById(R.id.divider);

        if(Util.isObjectNotNull(attrs)) {
            TypedArray divider_attr = getContext().obtainStyledAttributes(attrs, R.styleable.SnapDivider);
            if(Util.isObjectNotNull(divider_attr)) {
                // getResourceId returns the fallback color when the attribute is absent from the
                // XML, so a divider declared without it still gets the dark gray.
                int resID = divider_attr.getResourceId(0, R.color.dark_divider_gray);
                if(Util.isObjectNotNull(resID)) {
                    divider.setBackgroundResource(resID);
                }
                divider_attr.recycle();
            }
        }
    }
}
