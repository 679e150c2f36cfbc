/*
 * Builds a vertical list of suggestion rows inside an inflated container: the main constructor
 * inflates the layout, stores the image fetcher and click listener, then creates one
 * SuggestionView per item and adds it to the inner layout. Each row gets the fetcher and listener
 * when it is created, so this container keeps no per-row state of its own.
 */
package com.dravonix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.listener.OnSuggestionClick;
import com.dravonix.model.ExpandableListItem;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;

import java.util.ArrayList;

public class SuggestionContainerView extends LinearLayout {
    Context mContext;
    LinearLayout llSuggestions;
    OnSuggestionClick mListener;
    ImageFetcher mImageFetcher;

    /**
     * Builds one row per suggestion. The fetcher and the listener must be assigned before
     * setSuggestions, because each row receives them when it is created.
     */
    public SuggestionContainerView(Context context, ArrayList<ExpandableListItem> suggestions, ImageFetcher imageFetcher, OnSuggestionClick listener){
        super(context);
        mContext=context;
        // initView must run before setSuggestions, since it is what sets llSuggestions.
        initView();
        mImageFetcher=imageFetcher;
        mListener=listener;
        setSuggestions(suggestions);

    }

    public SuggestionContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    void initView(){
        inflate(getContext(), R.layout.view_suggestion_container, this);
        llSuggestions = (LinearLayout) findViewById(R.id.llSuggestions);
    }

    /**
     * When Util.isListFilled rejects the list, existing rows stay as they are; otherwise old rows
     * are removed first, so repeated calls don't stack duplicates.
     */
    private void setSuggestions(ArrayList<ExpandableListItem> suggestions) {
        if(Util.isListFilled(suggestions)){
            llSuggestions.removeAllViews();
            SuggestionView suggestionView;
            for (ExpandableListItem suggestion : suggestions){
                suggestionView = new SuggestionView(getContext(), suggestion, mImageFetcher, mListener);
                llSuggestions.addView(suggestionView);
            }
        }
    }

}
