/*
 * Three callbacks that get the clicked view; the check callback also gets the book id and the new
 * state.
 */
package com.dravonix.interfaces;

import android.view.View;

public interface OnBookClickListener {
	void onOptionsClick(View v);
	void onShareClick(View v);
	void onBookChecked(View checkbox, long bookId, boolean isChecked);
}
