/*
 * Search field events: a new text length, empty or cleared text, no results, the back key and
 * focus changes.
 */
package com.dravonix.interfaces;

public interface OnSearchListener {
	void onSearchListener(int textLength);
	void onEmptySearchListener();
	void onSearchCleanedListener();
	void onNothingFoundListener();
	void onBackPressedListener();
	void onFocusChangeListener(boolean hasFocus);
}
