/*
 * A SnapDialog with no-op hooks that inflates the play-options layout full screen under the slide
 * theme; PlayOptionsDialog wraps it and fills its views.
 */
package com.dravonix.dialog;

import android.app.Activity;
import android.view.View;

import com.dravonix.R;

public class SnapPlayOptionsDialog extends SnapDialog{

	public SnapPlayOptionsDialog(Activity activity) {
		super(activity, R.layout.dialog_play_options, true, R.style.DialogThemeSlide);
	}

	@Override
	public void setGlobalVariables() {
		
	}

	@Override
	public void registerIds(View view) {	
		
	}

	@Override
	public void setListeners() {
		
	}

	@Override
	public void populateViews() {
		
	}

	@Override
	public void registerCallbacks() {
		
	}
}
