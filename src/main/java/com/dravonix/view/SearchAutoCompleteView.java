package com.dravonix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The search field of SnapSearchBar (view_search_bar, actvSearchView).
 */
public class SearchAutoCompleteView extends AutoCompleteTextView {

	public SearchAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
