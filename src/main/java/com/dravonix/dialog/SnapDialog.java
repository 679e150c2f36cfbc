/*
 * Serves as the base for the app's dialogs. The layout constructors inflate a layout, run the
 * ScreenInterface hooks in a fixed order and can stretch the window to full screen. Registered
 * Cancelable callbacks are cancelled together on demand. show and dismiss discard any exception
 * from the platform call.
 */
package com.dravonix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.dravonix.R;
import com.dravonix.interfaces.ScreenInterface;
import com.dravonix.restclient.Cancelable;

import java.util.ArrayList;

public abstract class SnapDialog extends Dialog implements ScreenInterface{
	
	Activity mActivity;
	ArrayList<Cancelable> mCallbacks;
	String mTag;
	
	/**
	 * Applies only the theme: no layout is inflated, no hooks run, and mActivity and mCallbacks
	 * stay null.
	 */
	public SnapDialog(Context activity) {
		super(activity, R.style.DialogThemeScale);
	}
	
	public SnapDialog(Activity activity, int layoutId){
		this(activity, layoutId, true);
	}
	
	public SnapDialog(Activity activity, int layoutId, boolean customScreen){
		super(activity, R.style.DialogThemeScale);
		mActivity = activity;
		mCallbacks = new ArrayList<Cancelable>();
		// The hooks run inside the super constructor, before a subclass's field initializers and
		// constructor body, so they see those fields at their default values.
		setContentView(layoutId);
		setGlobalVariables();
		registerIds(null);
		setListeners();
		populateViews();
		registerCallbacks();
		if(customScreen)
			adjustScreen();
	}
	
	public SnapDialog(Activity activity, int layoutId, boolean customScreen, int style){
		super(activity, style);
		mActivity = activity;
		mCallbacks = new ArrayList<Cancelable>();
		setContentView(layoutId);
		setGlobalVariables();
		registerIds(null);
		setListeners();
		populateViews();
		registerCallbacks();
		if(customScreen)
			adjustScreen();
	}

	/**
	 * Full width and full height on a transparent background.
	 */
	void adjustScreen(){
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
		Window window = this.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	    window.setAttributes(lp); 
	}
	
	/**
	 * Calls onCancel on each registered callback; the list is not cleared afterwards.
	 */
	void terminateAllAsyncTasks(){
		for(Cancelable callback : mCallbacks)
			callback.onCancel();
	}
	
	void registerCallback(Cancelable callback){
		mCallbacks.add(callback);
	}
	
	public String getTag(){
		return mTag;
	}

	@Override
	public void show() {
		try{
			super.show();
		}catch(Exception e){
			
		}
	}

	@Override
	public void dismiss() {
		try{
			super.dismiss();
		}catch(Exception e){
			
		}
	}
}
