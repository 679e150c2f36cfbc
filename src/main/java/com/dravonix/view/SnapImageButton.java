/*
 * Image button that sends its own clicks through onClick to a separately stored listener, plays an
 * optional animation and ignores further taps for a while. Each constructor runs initView, which
 * clears the background, applies the image attribute and loads an animation, then registers the
 * button as its own click listener. Callers should use setButtonClickListener, because calling
 * setOnClickListener replaces this routing and loses the animation and the delay.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.dravonix.R;
import com.dravonix.util.Util;

/**
 * Image button that plays a click animation and forwards clicks to its own listener.
 */

public class SnapImageButton extends ImageButton implements View.OnClickListener {

    View.OnClickListener mListener;
    Animation customAnimation;

    public SnapImageButton(Context context) {
        super(context);
        initView(null);
        setOnClickListener(this);
    }

    public SnapImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
        setOnClickListener(this);
    }

    public SnapImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
        setOnClickListener(this);
    }

    public void setButtonClickListener(View.OnClickListener l) {
        mListener = l;
    }

    /**
     * A valid name matching the alpha or scale string loads that animation. A name matching
     * neither leaves customAnimation unchanged. A value that Util.isStringValid rejects falls back
     * to alpha.
     */
    public void setCustomAnimation(String animationType) {
        if (Util.isStringValid(animationType)) {
            if (animationType.equals(getContext().getString(R.string.alpha))) {
                customAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha);
            } else if (animationType.equals(getContext().getString(R.string.scale))) {
                customAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_scale);
            }
        }else {
            customAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha);
        }
    }

    void initView(AttributeSet attrs) {
        setBackground(null);
        String type = null;
        if(attrs != null) {
            TypedArray attrsImageButton = getContext().obtainStyledAttributes(attrs, R.styleable.SnapImageButton);
            if(attrsImageButton != null) {
                // Index 1 is the image and index 0 is the animation name passed to
                // setCustomAnimation.
                Drawable image = attrsImageButton.getDrawable(1);
                if(image != null) {
                    setImageDrawable(image);
                }
                type = attrsImageButton.getString(0);
                attrsImageButton.recycle();
            }

        }
        setCustomAnimation(type);

    }

    @Override
    public void onClick(final  View view) {
        // The view is disabled before the listener runs and re-enabled 1500 ms later on the thread
        // that handled the click, so a second tap in that window does not fire the listener again.
        view.setEnabled(false);
        if(customAnimation != null) {
            view.startAnimation(customAnimation);
        }
        if(mListener != null) {
            mListener.onClick(view);
        }

        // Re-enable the button after a short delay so repeated taps are ignored
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1500);
    }
}
