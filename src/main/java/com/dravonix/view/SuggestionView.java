/*
 * Shows one suggestion as a row with a thumbnail, a name and a count of its media, and passes taps
 * on the row to a listener. Every constructor runs initView, which finds the child views and
 * installs the click handler, while setView fills in the data. The handler reads the stored
 * suggestion and listener at tap time, so it stays inactive until both have been set.
 */
package com.dravonix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.listener.OnSuggestionClick;
import com.dravonix.model.ExpandableListItem;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;

public class SuggestionView extends LinearLayout {
    ImageView ivSuggestion;
    Context mContext;
    ExpandableListItem mSuggestion;
    OnSuggestionClick mListener;
    SnapTextView stvSuggestionName;
    SnapTextView stvSuggestionSize;
    ImageFetcher mImageFetcher;

    public SuggestionView(Context context, ExpandableListItem suggestion, ImageFetcher imageFetcher, OnSuggestionClick listener) {
        super(context);
        initView();
        // mContext must be assigned before setView, which reads it to format the count string.
        mContext = context;
        setView(suggestion, imageFetcher);
        mListener=listener;
    }

    public SuggestionView(Context context) {
        super(context);
        initView();
        mContext = context;
    }

    public SuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        mContext = context;
    }

    public SuggestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        mContext = context;
    }

    private void initView() {
        inflate(getContext(), R.layout.view_suggestion, this);
        ivSuggestion = (ImageView) findViewById(R.id.ivSuggestionImage);
        stvSuggestionName = (SnapTextView) findViewById(R.id.stvSuggestionName);
        stvSuggestionSize = (SnapTextView) findViewById(R.id.stvSuggestionSize);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either field may be unset, for example in rows built by the framework
                // constructors that never call setView, and the tap is then ignored.
                if (Util.isObjectNotNull(mListener) && Util.isObjectNotNull(mSuggestion)) {
                    mListener.onSuggestionClick(mSuggestion);
                }
            }
        });
    }

    public void setView(ExpandableListItem suggestion, ImageFetcher imageFetcher) {
        mSuggestion = suggestion;
        imageFetcher.loadImage(String.valueOf(suggestion.getFileId()), ivSuggestion, false, suggestion.getOrientation());
        stvSuggestionName.setText(suggestion.getName());
        // The singular string is picked only for exactly one media; the count is also passed as
        // the format argument, so 0 and 3 both use the plural string.
        stvSuggestionSize.setText(mContext.getString(suggestion.getNumberOfMedias() == 1 ? R.string.item : R.string.items, suggestion.getNumberOfMedias()));
    }
}
