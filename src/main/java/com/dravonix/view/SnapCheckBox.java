/*
 * Wraps an inflated CheckBox and optional description text, styled from the SnapCheckBox XML
 * attributes. Each constructor stores the context and then runs initView, which fills mCheckBox;
 * getCheckBox and setChecked only work after that. When the view is declared in a layout, its
 * attributes style it. When it is created from code, it gets the default button drawable and keeps
 * the text view settings of the inflated layout.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dravonix.R;

/**
 * Define the own view which contains a check box and a text view
 * *Note* :
 * SnapCheckBox <- Self defined component based on Layout View
 * SnapCheckBoxView <- Check box
 * SnapCheckBoxTextView <- Description 
 */
public class SnapCheckBox extends LinearLayout {

    Context mContext;
    CheckBox mCheckBox;

    public SnapCheckBox(Context context) {
        super(context);
        mContext = context;
        initView(null);
    }

    public SnapCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(attrs);
    }

    public SnapCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(attrs);
    }

    /*
    *   Called from every constructor
    *   *Note* inflating XML layout into view
    *   @param attrs is an instance of AttributeSet
    */
    void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_checkbox, this);
        mCheckBox = (CheckBox) findViewById(R.id.cbSnapCheckboxView);
        if(attrs != null){
            TypedArray attrsDateTimePicker = getContext().obtainStyledAttributes(attrs, R.styleable.SnapCheckBox);
            // Styleable indices used here: 0 is text size, 1 the button drawable, 2 the
            // description. A missing description hides the text view with GONE, so it takes no
            // space.
            String description = attrsDateTimePicker.getString(2);
            SnapTextView mTextView = (SnapTextView) findViewById(R.id.tvSnapCheckBoxView);
            if(description != null) {
                mTextView.setText(description);
                mTextView.setVisibility(VISIBLE);
            }else {
                mTextView.setVisibility(GONE);
            }

            // A result of 0 means the attribute was not set, so the size from the layout is kept.
            int textSize = attrsDateTimePicker.getDimensionPixelSize(0, 0);
            if(textSize > 0) {
                // getDimensionPixelSize has already converted the value to pixels, so it is passed
                // as raw px; passing it as sp would scale it a second time.
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            Drawable buttonImage = attrsDateTimePicker.getDrawable(1);
            mCheckBox.setButtonDrawable(buttonImage);
            attrsDateTimePicker.recycle();

        }else{
            mCheckBox.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.button_checkbox));
        }
    }

    public CheckBox getCheckBox () {
        return mCheckBox;
    }

    public void setChecked(boolean isChecked){
        mCheckBox.setChecked(isChecked);
    }
}
