/*
 * Two click callbacks, each of which gets the clicked view.
 */
package com.dravonix.listener;

import android.view.View;

public interface OnNewBookButtonClick {
	void OnStoryLinkClick(View v);
	void OnAppleTvClick(View v);
}
