/*
 * Composite row that inflates a check box and a caption into itself and exposes both to callers.
 * Every constructor runs initView, so the two child fields are set before any public method is
 * used.
 */
package com.dravonix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dravonix.R;

public class SelectFollowingItemsView extends LinearLayout{

    SnapTextView mTextView;
    SnapCheckBox mCheckBox;

    public SelectFollowingItemsView(Context context) {
        super(context);
        initView();
    }

    public SelectFollowingItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelectFollowingItemsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    void initView() {

        inflate(getContext(), R.layout.view_select_following_items, this);

        mCheckBox = (SnapCheckBox) findViewById(R.id.scbSelectItems);
        mTextView = (SnapTextView) findViewById(R.id.stvSelectItems);

    }

    /**
     * Returns the plain CheckBox held inside the SnapCheckBox, so callers can set listeners or
     * read its state directly.
     */
    public CheckBox getCheckBox() {
        return mCheckBox.getCheckBox();
    }

    public void setTitle(String title) {
        mTextView.setText(title);
    }
}
