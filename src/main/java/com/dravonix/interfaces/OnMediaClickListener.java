/*
 * Click and long-click callbacks that carry the view and its list position.
 */
package com.dravonix.interfaces;

import android.view.View;

public interface OnMediaClickListener {
	void onMediaClick(View v, int position);
	void onMediaLongClick(View v, int position);
}
