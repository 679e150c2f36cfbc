/*
 * Rectangular button built from an inflated text view: XML attributes style that text view, and
 * its clicks are routed through this class's onClick. Each click disables the tapped view, plays
 * the chosen animation, calls the listener from setButtonClickListener at once, and re-enables the
 * view 1.5 s later, so repeat taps in that window are ignored. The animation comes from
 * setCustomAnimation, which initView calls last and callers may call again.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.util.FontUtils;
import com.dravonix.util.Util;

public class SnapRectangularButtonView extends LinearLayout implements View.OnClickListener{
    Animation customAnimation;
    OnClickListener mListener;
    Context   mContext;
    SnapTextView stvRectangularButton;

    public SnapRectangularButtonView(Context context) {
        super(context);
        mContext = context;
        initView(null);
    }

    public SnapRectangularButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(attrs);
    }

    public SnapRectangularButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(attrs);
    }

    void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_rectangular_button, this);
        stvRectangularButton = ((SnapTextView) findViewById(R.id.stvRectangularButton));
        // Clicks land on the inner text view, so the View passed to onClick and on to the listener
        // is that text view, not this layout.
        stvRectangularButton.setOnClickListener(this);
        String animationName = null;
        // Clears this layout's own background so only the inner text view's background resource
        // shows.
        setBackground(null);
        if(attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SnapRectangularButtonView);
            if(a != null){
                // Defaults: purple background, white text, a font size of 0 meaning keep the
                // layout's text size, and each padding side falling back to the text view's
                // current padding.
                int backgroundId = a.getResourceId(2, R.color.purple);
                String title = a.getString(7);
                int color = a.getResourceId(1, R.color.white);
                int font_size = a.getDimensionPixelSize(0,0);
                int padding_top = a.getDimensionPixelSize(4,stvRectangularButton.getPaddingTop());
                int padding_bottom = a.getDimensionPixelSize(6,stvRectangularButton.getPaddingBottom());
                int padding_right = a.getDimensionPixelSize(5,stvRectangularButton.getPaddingRight());
                int padding_left = a.getDimensionPixelSize(3,stvRectangularButton.getPaddingLeft());
                String typeface = a.getString(9);

                stvRectangularButton.setBackgroundResource(backgroundId);

                // color holds a resource id, so it is resolved to a colour value here.
                stvRectangularButton.setTextColor(mContext.getResources().getColor(color));
                if(font_size > 0)
                stvRectangularButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,font_size);
                stvRectangularButton.setPadding(padding_left, padding_top, padding_right, padding_bottom);
                if(Util.isStringValid(title))
                stvRectangularButton.setText(title);

                // A missing or empty typeface name gives OPENSANS, unlike the OPENSANS_LIGHT
                // default SnapTextView applies.
                if(typeface == null || typeface.equals("")) {
                    FontUtils.setOpenSansFont(getContext(), stvRectangularButton, FontUtils.FontFamily.OPENSANS);
                } else
                FontUtils.setOpenSansFont(getContext(), stvRectangularButton, FontUtils.getFontFamily(typeface));
                animationName = a.getString(8);
                a.recycle();
            }
        }
        setCustomAnimation(animationName);
    }

    /**
     * Maps an animation name onto a resource: no valid name gives the alpha animation, names equal
     * to the alpha or scale string resources pick those animations, and any other valid name
     * leaves customAnimation as it was, which is null on first setup.
     */
    public void setCustomAnimation(String animationName){
        if(Util.isStringValid(animationName)){
            if(animationName.equals(getContext().getString(R.string.alpha))){
                customAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha);
            }else if(animationName.equals(getContext().getString(R.string.scale))){
                customAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_scale);
            }
        }else{
            customAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha);
        }
    }
    public void setButtonClickListener(OnClickListener listener){
        mListener = listener;
    }

    @Override public void onClick(final View v) {
        v.setEnabled(false);
        if(customAnimation != null){
            v.startAnimation(customAnimation);
        }
        if(mListener != null)
            mListener.onClick(v);
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                v.setEnabled(true);
            }
        }, 1500L);
    }
}
