/*
 * Text view that applies an OpenSans family through FontUtils as soon as it is constructed, taking
 * the family name from its XML typeface attribute; setTypeface(String) switches it later.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dravonix.R;
import com.dravonix.util.FontUtils;

public class SnapTextView extends TextView {
    public SnapTextView(Context context) {
        super(context);
        setTypefaceRoboto(null);
    }

    public SnapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypefaceRoboto(attrs);
    }

    public SnapTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypefaceRoboto(attrs);
    }

    void setTypefaceRoboto(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SnapTextView);
            String typeface = a.getString(0);
            a.recycle();

            // A missing or empty name, like having no attribute set at all when built in code,
            // gives OPENSANS_LIGHT; other names go through FontUtils.getFontFamily.
            if (typeface == null || typeface.equals("")) {
                FontUtils.setOpenSansFont(getContext(), this, FontUtils.FontFamily.OPENSANS_LIGHT);
            } else {
                FontUtils.setOpenSansFont(getContext(), this, FontUtils.getFontFamily(typeface));
            }
        } else {
            FontUtils.setOpenSansFont(getContext(), this, FontUtils.FontFamily.OPENSANS_LIGHT);
        }
    }

    public void setTypeface(String typeface) {
        // A null or empty name is ignored, leaving the current font in place.
        if (typeface != null && !typeface.equals("")) {
            FontUtils.setOpenSansFont(getContext(), this, FontUtils.getFontFamily(typeface));
        }
    }
}
