/*
 * A single callback with no arguments for the create story action.
 */
package com.dravonix.listener;

public interface OnCreateStoryClick {
	void onCreateStoryClick();
}
