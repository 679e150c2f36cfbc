/*
 * Base fragment that inflates a layout and then runs the screen hooks in a fixed order, so later
 * hooks can use what earlier ones set up. It keeps registered callbacks and cancels them all in
 * onDestroy. It shows a loading dialog through a flag shared by every instance, so only one dialog
 * is up at a time.
 */
package com.dravonix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravonix.activity.SnapActivity;
import com.dravonix.dialog.SnapDialogController;
import com.dravonix.interfaces.ScreenInterface;
import com.dravonix.restclient.Cancelable;
import com.dravonix.restclient.service.BookService;
import com.dravonix.restclient.service.UserService;

import java.util.ArrayList;

public abstract class SnapFragment extends Fragment implements ScreenInterface {
	
	SnapActivity mActivity;
	UserService mUserService;
	BookService mBookService;
	ArrayList<Cancelable> mCallbacks;
	SnapDialogController mDialogController;
	
	/**
	 * Static, so while any fragment shows the dialog, show calls from every instance are skipped.
	 */
	public static boolean isShowingLoading;
	
	/**
	 * Marks this instance as the one that showed the dialog, so onDestroy dismisses it only then.
	 */
	private boolean mShowsLoading;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resourceId) {
		View v = inflater.inflate(resourceId, container, false);
		// Set before the hooks run, because they all use mActivity.
		mActivity = (SnapActivity) getActivity();
		
		this.mCallbacks = new ArrayList<Cancelable>();
		this.mDialogController = new SnapDialogController(this.mActivity);
		setGlobalVariables();
		registerIds(v);
		registerCallbacks();
		setListeners();
		populateViews();
		return v;
	}
	
	@Override
	public void onDestroy() {
		if (mCallbacks != null) {
			for (Cancelable callback : mCallbacks) {
				callback.onCancel();
			}
		}
		if (mShowsLoading) {
			dismissLoadingDialog();
		}
		super.onDestroy();
	}
	
	void registerCallback(Cancelable cancelable) {
		this.mCallbacks.add(cancelable);
	}
	
	public void showLoadingDialog() {
		this.mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(!isShowingLoading){
					mDialogController.buildDialog(0, null);
					mDialogController.safellyShowBuildDialog();
					isShowingLoading = true;
					mShowsLoading = true;
				}
			}
		});
	}
	
	public void dismissLoadingDialog() {
		// Posted to the UI thread, after any earlier show, and always resets the shared flag.
		this.mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mDialogController.safellyDismissCurrentDialog("p");
				isShowingLoading = false;
				mShowsLoading = false;
			}
		});
	}

	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
