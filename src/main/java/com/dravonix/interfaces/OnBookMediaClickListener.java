/*
 * Callbacks from the book media list: a timer value or a music view with its row position, and a
 * media to remove.
 */
package com.dravonix.interfaces;

import android.view.View;

import com.dravonix.model.Media;

public interface OnBookMediaClickListener {
	void onTimerClick(String value, int pos);
	void onMusicClick(View v, int pos);
	void onRemoveClick(Media media);
}
