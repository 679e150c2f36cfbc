package com.dravonix.interfaces;

import android.view.View;

/**
 * Setup steps that SnapActivity, SnapFragment and SnapDialog run when a screen is built.
 * registerIds gets the inflated root for fragments and null for activities and dialogs.
 */
public interface ScreenInterface {
	void setGlobalVariables();
	void registerIds(View view);
	void registerCallbacks();
	void setListeners();
	void populateViews();
}
