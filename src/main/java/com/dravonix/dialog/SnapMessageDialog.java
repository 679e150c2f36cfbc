/*
 * Shows a message dialog with a title, a message, a cancel button and an affirmative button.
 * Cancel reports 1 and affirmative reports 2, passing the dialog to the listener, which then
 * decides whether to close it. Without a listener, the button closes the dialog itself. The
 * constructors differ in theme, layout, custom OK title and whether cancel is hidden.
 */
package com.dravonix.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravonix.R;
import com.dravonix.activity.SnapActivity;
import com.dravonix.util.FontUtils;

public class SnapMessageDialog extends SnapDialog{
	
	Button btCancel, btAffirmative;
	TextView tvTitle, tvMessage;
	/**
	 * This initializer runs after the base constructor has already called registerIds. During
	 * registerIds the field is still null, so the title is not applied there; constructors that
	 * take a title store it afterwards and call setOkButtonTitle.
	 */
	String okButtonTitle = "";
	
	OnSnapMessageDialogButtonClick mListener;
	
	public SnapMessageDialog(Activity activity){
		// Uses the theme-only base constructor: no layout is inflated and no hooks run, so the
		// button and text fields are still null here.
		super(activity);
		setFonts();
	}
	
	public SnapMessageDialog(Activity activity, int theme){
		super(activity, R.layout.dialog_snap, true, theme);
		setFonts();
	}
	
	public SnapMessageDialog(Activity activity, int theme, String okButtonTitle, int layoutId){
		super(activity, layoutId, true, theme);
		setFonts();
		this.okButtonTitle = okButtonTitle;
		if(okButtonTitle!=null && !okButtonTitle.isEmpty())
			setOkButtonTitle(okButtonTitle);
	}
	
	public SnapMessageDialog(Activity activity, boolean cancel, OnSnapMessageDialogButtonClick listener){
		super(activity, R.layout.dialog_snap);
		mListener = listener;
		// With cancel false, the cancel button is removed with GONE.
		if(!cancel)
			btCancel.setVisibility(View.GONE);
		setFonts();
	}
	
	public SnapMessageDialog(SnapActivity activity, boolean cancel, OnSnapMessageDialogButtonClick listener, String okButtonTitle){
		super(activity, R.layout.dialog_snap);
		mListener = listener;
		this.okButtonTitle = okButtonTitle;
		if(okButtonTitle!=null && !okButtonTitle.isEmpty())
			setOkButtonTitle(okButtonTitle);
		if(!cancel)
			btCancel.setVisibility(View.GONE);
		setFonts();
	}
	
	public SnapMessageDialog(SnapActivity activity, OnSnapMessageDialogButtonClick listener){
		this(activity, true, listener);
		setFonts();
	}
	
	void setFonts(){
		FontUtils.setOpenSansFont(getContext(), btCancel, FontUtils.FontFamily.OPENSANS);
		FontUtils.setOpenSansFont(getContext(), btAffirmative, FontUtils.FontFamily.OPENSANS);
	}
	
	public void hideTitle(){
		tvTitle.setVisibility(View.GONE);
	}

	@Override
	public void setGlobalVariables() {
	}

	@Override
	public void registerIds(View view) {
		tvTitle = (TextView) findViewById(R.id.tvTitleSnapDialog);
		tvMessage = (TextView) findViewById(R.id.tvMessageSnapDialog);
		btCancel = (Button) findViewById(R.id.btCancelSnapDialog);
		btAffirmative = (Button) findViewById(R.id.btAffirmativeSnapDialog);
		// Only a non-empty title replaces the layout's own button text.
		if(btAffirmative!=null && okButtonTitle!=null && !okButtonTitle.isEmpty())
			btAffirmative.setText(okButtonTitle);
	}

	@Override
	public void setListeners() {
		btCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With a listener the dialog stays open; the listener receives this dialog and
				// must dismiss it itself.
				if(mListener!=null)
					mListener.onButtonClick(SnapMessageDialog.this, 1);
				else
					dismiss();
			}
		});
		
		btAffirmative.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mListener!=null)
					mListener.onButtonClick(SnapMessageDialog.this, 2);
				else
					dismiss();
			}
		});
	}

	@Override
	public void populateViews() {
	}

	@Override
	public void registerCallbacks() {
	}
	
	public void setMessage(String message){
		tvMessage.setText(message);
	}
	
	public void setTittle(String title){
		tvTitle.setText(title);
	}
	
	public void setCancelButtonTitle(String title){
		btCancel.setText(title);
	}
	
	public void setOkButtonTitle(String title){
		if(btAffirmative!=null)
			btAffirmative.setText(title);
	}
}
