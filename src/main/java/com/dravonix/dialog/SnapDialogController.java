/*
 * Holds two slots. buildDialog fills the build slot, and safellyShowBuildDialog moves that dialog
 * to the current slot and shows it, so a build must come first. Dismissal cancels the current
 * dialog's callbacks before closing it.
 */
package com.dravonix.dialog;

import android.os.Bundle;

import com.dravonix.activity.SnapActivity;

public class SnapDialogController {
	
	public static final int TYPE_PROGRESS = 0;
	
	SnapDialog mCurrentDialog, mBuildDialog;
	SnapActivity mActivity;
	
	public SnapDialogController(SnapActivity activity){
		mActivity = activity;
	}
	
	public void buildDialog(int type, Bundle bundle){
		// Only TYPE_PROGRESS is handled; any other type leaves the build slot unchanged.
		if(type == TYPE_PROGRESS)
			mBuildDialog = new ProgressDialog(mActivity);
	}
	
	public void safellyDismissCurrentDialog(){
		if(mCurrentDialog!=null && mCurrentDialog.isShowing()){
			mCurrentDialog.terminateAllAsyncTasks();
			mCurrentDialog.dismiss();
		}
	}
	
	public void safellyDismissCurrentDialog(String tag){
		if(mCurrentDialog!=null && mCurrentDialog.isShowing()){
			// The tag must be non-null; a current dialog with a different tag stays open.
			if(tag.equals(mCurrentDialog.getTag())){
				mCurrentDialog.terminateAllAsyncTasks();
				mCurrentDialog.dismiss();
			}
		}
	}
	
	public void safellyShowBuildDialog(){
		mCurrentDialog = mBuildDialog;
		// The previous current dialog is replaced without being dismissed.
		mBuildDialog = null;
		mCurrentDialog.show();
	}
	
	void dismissCurrentDialogIfNecessary(){
		if(mCurrentDialog!=null && mCurrentDialog.isShowing()){
			mCurrentDialog.terminateAllAsyncTasks();
			mCurrentDialog.dismiss();
		}
	}
	
	public SnapDialog getBuildDialog(){
		return mBuildDialog;
	}
	
	public SnapDialog getCurrentDialog(){
		return mCurrentDialog;
	}
}
