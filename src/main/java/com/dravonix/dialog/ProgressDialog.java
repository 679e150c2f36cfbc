/*
 * Shows a full-screen progress overlay tagged "p" that swallows every touch, so the screen behind
 * it cannot be used while it shows.
 */
package com.dravonix.dialog;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dravonix.R;
import com.dravonix.activity.SnapActivity;

public class ProgressDialog extends SnapDialog{
	
	public static final String TAG = "p";
	
	FrameLayout flTouchInterceptor;
	
	public ProgressDialog(SnapActivity context){
		super(context, R.layout.dialog_progress);
	}


	@Override
	public void setGlobalVariables() {
		// This tag lets SnapDialogController.safellyDismissCurrentDialog(tag) close only this kind
		// of dialog.
		mTag = TAG;
		flTouchInterceptor = (FrameLayout) findViewById(R.id.flTouchInterceptorProgressDialog);
	}

	@Override
	public void registerIds(View view) {
		
	}

	@Override
	public void setListeners() {
		// Consume all touches so the views behind the progress overlay stay unreachable
		flTouchInterceptor.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public void populateViews() {
		
	}

	@Override
	public void registerCallbacks() {
		
	}
}
