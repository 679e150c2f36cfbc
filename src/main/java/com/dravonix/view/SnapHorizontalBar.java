/*
 * Toolbar-style bar with left, center, right and second-right image buttons, three text labels and
 * top and bottom dividers, all configured from the SnapHorizontalBar attributes in initView. Later
 * setters change the text, images, colors and visibility of those children. The click setters pass
 * listeners to each SnapImageButton together with the alpha animation. INVISIBLE keeps a child's
 * space in the layout and GONE removes it, and each method uses one or the other. Every method
 * relies on initView, which all constructors run, having found the children.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.util.Util;

public class SnapHorizontalBar extends LinearLayout {

    SnapImageButton ivLeftSideButton, ivRightSideButton, ivCenterButton, ivSecondRightSideButton;
    SnapTextView stvCenterButton, stvRightButton, stvLeftButton;
    FrameLayout llHorizontalBar;
    View dividerTop, dividerBottom;
    Context mContext;

    public SnapHorizontalBar(Context context) {
        super(context);
        mContext = context;
        initView(null);
    }

    public SnapHorizontalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext =  context;
        initView(attrs);
    }

    public SnapHorizontalBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(attrs);
    }

    /**
     * Inflating XML Layout to view
     * @param attrs is an instance of AttributeSet
     */
    void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_horizontal_bar, this);
        // The divider types are read from string resources, so the XML value must match one of
        // those texts exactly. A type that matches none of them leaves both dividers as the layout
        // defines them.
        final String TYPE_NONE = mContext.getString(R.string.none);
        final String TYPE_JUST_TOP_DARK =  mContext.getString(R.string.just_top_dark);
        final String TYPE_JUST_BOTTOM_DARK = mContext.getString(R.string.just_bottom_dark);
        final String TYPE_JUST_TOP_LIGHT = mContext.getString(R.string.just_top_light);
        final String TYPE_JUST_BOTTOM_LIGHT = mContext.getString(R.string.just_bottom_light);
        final String TYPE_DARK = mContext.getString(R.string.dark);
        final String TYPE_LIGHT = mContext.getString(R.string.style_light);

        ivLeftSideButton = (SnapImageButton) findViewById(R.id.ivLeftSideHorizontalBar);
        ivCenterButton = (SnapImageButton) findViewById(R.id.ivCenterHorizontalBar);
        ivRightSideButton = (SnapImageButton) findViewById(R.id.ivRightSideHorizontalBar);
        ivSecondRightSideButton = (SnapImageButton) findViewById(R.id.ivSecondRightSideHorizontalBar);
        stvCenterButton = (SnapTextView) findViewById(R.id.stvCenterButton);
        stvRightButton = (SnapTextView) findViewById(R.id.stvRightButton);
        stvLeftButton = (SnapTextView) findViewById(R.id.stvLeftButton);

        dividerTop = findViewById(R.id.dividerTopHorizontalBar);
        dividerBottom = findViewById(R.id.dividerBottomHorizontalBar);
        llHorizontalBar = (FrameLayout) findViewById(R.id.llHorizontalBar);

        if(attrs != null) {

            TypedArray attrsHorizontalBarView = getContext().obtainStyledAttributes(attrs, R.styleable.SnapHorizontalBar);

            // Styleable indices: 0 text color, 1 background color, 2 center text, 3 center image,
            // 4 divider type, 5 left text, 6 left image, 7 right text, 8 right image, 9 second
            // right image.
            Drawable leftSideButtonImage = attrsHorizontalBarView.getDrawable(6);
            Drawable centerButtonImage = attrsHorizontalBarView.getDrawable(3);
            Drawable rightSideButtonImage = attrsHorizontalBarView.getDrawable(8);
            Drawable secondRightSideButtonImage = attrsHorizontalBarView.getDrawable(9);

            String centerButtonText = attrsHorizontalBarView.getString(2);
            String rightButtonText = attrsHorizontalBarView.getString(7);
            String leftButtonText = attrsHorizontalBarView.getString(5);

            String dividerType = attrsHorizontalBarView.getString(4);

            // When unset, the background falls back to light gray and the text to dark gray.
            // recycle comes only after every attribute has been read, because the TypedArray must
            // not be used once recycled.
            int bgColorId = attrsHorizontalBarView.getResourceId(1, R.color.light_back_gray);
            int textColorId = attrsHorizontalBarView.getResourceId(0, R.color.dark_text_gray);
            attrsHorizontalBarView.recycle();

            llHorizontalBar.setBackgroundResource(bgColorId);
            // One text color is applied to all three labels.
            stvCenterButton.setTextColor(mContext.getResources().getColor(textColorId));
            stvRightButton.setTextColor(mContext.getResources().getColor(textColorId));
            stvLeftButton.setTextColor(mContext.getResources().getColor(textColorId));

            if(Util.isStringValid(dividerType)) {
                // For example, a divider type equal to the just_top_light string shows only the
                // top divider in light gray. The bottom divider is made INVISIBLE, so its space is
                // kept.
                if(dividerType.equals(TYPE_NONE)) {
                    dividerTop.setVisibility(INVISIBLE);
                    dividerBottom.setVisibility(INVISIBLE);
                }else if((dividerType.equals(TYPE_JUST_TOP_DARK) || dividerType.equals(TYPE_JUST_TOP_LIGHT))){
                    dividerTop.setVisibility(VISIBLE);
                    dividerBottom.setVisibility(INVISIBLE);
                    dividerTop.setBackgroundColor(mContext.getResources().getColor(dividerType.equals(TYPE_JUST_TOP_LIGHT) ? R.color.light_divider_gray : R.color.dark_divider_gray));
                }else if((dividerType.equals(TYPE_JUST_BOTTOM_DARK) || dividerType.equals(TYPE_JUST_BOTTOM_LIGHT))) {
                    dividerTop.setVisibility(INVISIBLE);
                    dividerBottom.setVisibility(VISIBLE);
                    dividerBottom.setBackgroundColor(mContext.getResources().getColor(dividerType.equals(TYPE_JUST_BOTTOM_LIGHT) ? R.color.light_divider_gray : R.color.dark_divider_gray));
                }else if((dividerType.equals(TYPE_DARK) || dividerType.equals(TYPE_LIGHT))) {
                    dividerTop.setVisibility(VISIBLE);
                    dividerBottom.setVisibility(VISIBLE);
                    dividerTop.setBackgroundColor(mContext.getResources().getColor(dividerType.equals(TYPE_LIGHT) ? R.color.light_divider_gray : R.color.dark_divider_gray));
                    dividerBottom.setBackgroundColor(mContext.getResources().getColor(dividerType.equals(TYPE_LIGHT) ? R.color.light_divider_gray : R.color.dark_divider_gray));
                }
            }
            // When only one side image is given, it is also set on the opposite button, which is
            // made INVISIBLE, so the empty side takes up the same space as the filled one. For
            // example, with only a right image, both side buttons hold that image and only the
            // right one shows.
            if(leftSideButtonImage != null) {
                ivLeftSideButton.setImageDrawable(leftSideButtonImage);
            } else {
                if (rightSideButtonImage != null) {
                    ivLeftSideButton.setImageDrawable(rightSideButtonImage);
                    ivLeftSideButton.setVisibility(INVISIBLE);
                }
            }

            // Mirror of the block above for the right side. When neither side image is set, both
            // buttons keep the layout's defaults.
            if(rightSideButtonImage != null) {
                ivRightSideButton.setImageDrawable(rightSideButtonImage);
            } else {
                if (leftSideButtonImage != null) {
                    ivRightSideButton.setImageDrawable(leftSideButtonImage);
                    ivRightSideButton.setVisibility(INVISIBLE);
                }
            }

            if(secondRightSideButtonImage != null) {
                ivSecondRightSideButton.setImageDrawable(secondRightSideButtonImage);
            }

            // Without a center image, the center button is GONE, so it takes no space in the bar.
            if(centerButtonImage != null) {
                ivCenterButton.setImageDrawable(centerButtonImage);
            } else {
                ivCenterButton.setVisibility(GONE);
            }

            // Each label is shown only when its text is non-empty; otherwise it keeps the layout's
            // visibility.
            if ((centerButtonText != null) && !centerButtonText.isEmpty()) {
                stvCenterButton.setText(centerButtonText);
                stvCenterButton.setVisibility(VISIBLE);
            }

            if((rightButtonText != null) && !rightButtonText.isEmpty()) {
                stvRightButton.setText(rightButtonText);
                stvRightButton.setVisibility(VISIBLE);
            }
            if((leftButtonText != null) && !leftButtonText.isEmpty()) {
                stvLeftButton.setText(leftButtonText);
                stvLeftButton.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Clicks go through setButtonClickListener, so the button's own delay and animation still run.
     * The alpha animation is loaded again each time a listener is assigned.
     */
    public void setLeftButtonClickListener(OnClickListener listener) {
        ivLeftSideButton.setButtonClickListener(listener);
        ivLeftSideButton.setCustomAnimation(getContext().getString(R.string.alpha));
    }

    public void setCenterButtonClickListener(OnClickListener listener) {
        ivCenterButton.setButtonClickListener(listener);
        ivCenterButton.setCustomAnimation(getContext().getString(R.string.alpha));
        // The center text gets the same listener, so tapping either the title or the center image
        // triggers it; the text plays no animation.
        stvCenterButton.setOnClickListener(listener);
    }

    public void setRightButtonClickListener(OnClickListener listener) {
        ivRightSideButton.setButtonClickListener(listener);
        ivRightSideButton.setCustomAnimation(getContext().getString(R.string.alpha));
    }

    public void setSecondRightButtonClickListener(OnClickListener listener) {
        ivSecondRightSideButton.setButtonClickListener(listener);
        ivSecondRightSideButton.setCustomAnimation(getContext().getString(R.string.alpha));
    }

    /**
     * Setting a title always makes the center text visible, even if displayTitle(false) hid it
     * before.
     */
    public void setTitle(String title) {
        stvCenterButton.setText(title);
        stvCenterButton.setVisibility(VISIBLE);
    }

    /**
     * A hidden title uses INVISIBLE, so the center text still reserves its space.
     */
    public void displayTitle(boolean needDisplay) {
        stvCenterButton.setVisibility(needDisplay ? VISIBLE : INVISIBLE);
    }

    public void displayLeftText(boolean needDisplay) {
        stvLeftButton.setVisibility(needDisplay ? VISIBLE : INVISIBLE);
    }

    public void displayRightText(boolean needDisplay) {
        stvRightButton.setVisibility(needDisplay ? VISIBLE : INVISIBLE);
    }

    public void setLeftText(String leftText) {
        stvLeftButton.setText(leftText);
        stvLeftButton.setVisibility(VISIBLE);
    }

    /**
     * Like setTitle, the label text setters always make their label visible.
     */
    public void setRightButtonText(String rightText) {
        stvRightButton.setText(rightText);
        stvRightButton.setVisibility(VISIBLE);
    }

    public void setLeftButtonText(String leftText) {
        stvLeftButton.setText(leftText);
        stvLeftButton.setVisibility(VISIBLE);
    }

    public void setRightButtonImage(int id) {
        // -1 hides the button with INVISIBLE. Any other value must be a valid drawable resource
        // id, and the button is shown again with that image.
        if(id == -1) {
            ivRightSideButton.setVisibility(INVISIBLE);
        }else {
            ivRightSideButton.setVisibility(VISIBLE);
            ivRightSideButton.setImageDrawable(getResources().getDrawable(id));
        }
    }

    public void setSecondRightButtonImage(int id) {
        if(id == -1) {
            ivSecondRightSideButton.setVisibility(INVISIBLE);
        }else {
            ivSecondRightSideButton.setVisibility(VISIBLE);
            ivSecondRightSideButton.setImageDrawable(getResources().getDrawable(id));
        }
    }


    public void setLeftButtonImage(int id) {
        if(id == -1) {
            ivLeftSideButton.setVisibility(INVISIBLE);
        }else {
            ivLeftSideButton.setVisibility(VISIBLE);
            ivLeftSideButton.setImageDrawable(getResources().getDrawable(id));
        }
    }

    public void setCenterButtonImage(int id) {
        if(id == -1) {
            ivCenterButton.setVisibility(INVISIBLE);
        }else {
            ivCenterButton.setVisibility(VISIBLE);
            ivCenterButton.setImageDrawable(getResources().getDrawable(id));
        }
    }

    /**
     * The remove methods use GONE, so the button gives up its space; the hide methods below use
     * INVISIBLE and keep it.
     */
    public void removeRightButtonImage(boolean needRemove) {
        ivRightSideButton.setVisibility(needRemove ? GONE : VISIBLE);
    }

    public void removeSecondRightButtonImage(boolean needRemove) {
        ivSecondRightSideButton.setVisibility(needRemove ? GONE : VISIBLE);
    }

    public void hideRightButtonImage(boolean needRemove) {
        ivRightSideButton.setVisibility(needRemove ? INVISIBLE : VISIBLE);
    }

    public void hideSecondRightButtonImage(boolean needRemove) {
        ivSecondRightSideButton.setVisibility(needRemove ? INVISIBLE : VISIBLE);
    }

    public void hideLeftButtonImage(boolean needRemove) {
        ivLeftSideButton.setVisibility(needRemove ? INVISIBLE : VISIBLE);
    }

    /**
     * Unlike the other hide methods, this one uses GONE, the same way initView drops a missing
     * center image.
     */
    public void hideCenterButtonImage(boolean needRemove) {
        ivCenterButton.setVisibility(needRemove ? GONE : VISIBLE);
    }

    /**
     * Takes a color value, not a resource id, and replaces the background resource set in
     * initView.
     */
    public void setBarBackgroundColor(int color) {
        llHorizontalBar.setBackgroundColor(color);
    }

    public void setCenterTextColor(int color) {
        stvCenterButton.setTextColor(color);
    }

    public void seLeftTextColor(int color) {
        stvLeftButton.setTextColor(color);
    }

}
