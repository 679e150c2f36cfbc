package com.dravonix.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dravonix.R;
import com.dravonix.util.FontUtils;
import com.dravonix.util.Util;
import com.dravonix.view.SnapCheckBox;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapTextView;

/**
 * Dialog with a text input and a "save password" check box, used to
 * ask the user for a value and a decision.
 */
public class SnapInputTextDialog extends SnapDialog{

	SnapTextView stvTitle, stvMessage;
	SnapCheckBox scbSavePassword;
	SnapEditText setInput;
	Button btCancel, btAffirmative;
	OnSnapTextInputDialogClick mListener;
	
	/**
	 * SnapInputTextDialog builder. Will contain the inputed parameter
	 * as layouts context.
	 * 
	 * @param activity - Activity - layout Context.
	 */
	public SnapInputTextDialog(Activity activity) {
		// Without a listener the buttons only dismiss. This constructor keeps the base full-screen
		// window and the default button fonts.
		super(activity, R.layout.dialog_input_text, true);
	}
	
	/**
	 * SnapInputTextDialog builder. Will contain the inputed parameters
	 * as layouts context and the button listener.
	 * 
	 * @param activity - Activity - layout Context.
	 * @param listener - OnSnapTextInputDialogClick - gets info about the button of dialog
	 * clicked and when the password was saved or not.
	 */
	public SnapInputTextDialog(Activity activity, OnSnapTextInputDialogClick listener) {
		super(activity, R.layout.dialog_input_text);
		// Runs after the base adjustScreen and overrides its height with content height and
		// centering.
		adjustScreenSettings();
		mListener = listener;
		setFonts();
	}

	@Override
	public void setGlobalVariables() {
	}

	@Override
	public void registerIds(View view) {
		stvTitle = (SnapTextView) findViewById(R.id.stvTitleSnapDialog);
		stvMessage = (SnapTextView) findViewById(R.id.stvMessageSnapDialog);
		setInput = (SnapEditText) findViewById(R.id.setInput);
		btCancel = (Button) findViewById(R.id.btCancelSnapDialog);
		btAffirmative = (Button) findViewById(R.id.btAffirmativeSnapDialog);
		scbSavePassword = (SnapCheckBox) findViewById(R.id.scbSavePassword);
		// The save-password box starts checked.
		scbSavePassword.getCheckBox().setChecked(true);
	}

	@Override
	public void setListeners() {
		btCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before the listener runs, but the input and check box
				// still hold their values when read. The code passed is 1 for cancel and 2 for
				// affirmative, the same as in SnapMessageDialog.
				dismiss();
				if(mListener!=null)
					mListener.onButtonClick(1, setInput.getText().toString(), scbSavePassword.getCheckBox().isChecked());
			}
		});

		// mListener is read at click time, so assigning it after super() still takes effect.
		btAffirmative.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				dismiss();
				if(mListener!=null)
					mListener.onButtonClick(2, setInput.getText().toString(), scbSavePassword.getCheckBox().isChecked());
			}
		});
	}
	
	

	@Override
	public void populateViews() {
		setInput.setFloatingLabelModel(0);
	}

	@Override
	public void registerCallbacks() {
	}
	
	/**
	 * Full-width, content-height window centered on screen.
	 */
	private void adjustScreenSettings(){
		getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();  
		Window window = getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		window.setAttributes(layoutParams); 
	}
	
	/***
	 * Set the fonts in buttons.
	 */
	void setFonts(){
		FontUtils.setOpenSansFont(getContext(), btCancel, FontUtils.FontFamily.OPENSANS);
		FontUtils.setOpenSansFont(getContext(), btAffirmative, FontUtils.FontFamily.OPENSANS);
	}
	
	/* ********************************************************************************
	 * Public Methods
	 * ******************************************************************************** */
	
	/***
	 * Set text description of dialog.
	 * 
	 * @param message - String - description.
	 */
	public void setMessage(String message){
		stvMessage.setText(message);
	}
	
	/**
	 * Set title of dialog.
	 * 
	 * @param title - String - title.
	 */
	public void setTittle(String title){
		if(Util.isObjectNotNull(stvTitle))
			stvTitle.setText(title);
	}
	
	/***
	 * Set title of the button cancel.
	 * 
	 * @param title - String - title of the button cancel.
	 */
	public void setCancelButtonTitle(String title){
		if(Util.isObjectNotNull(btCancel))
			btCancel.setText(title);
	}
	
	/***
	 * Set title of the button ok.
	 * 
	 * @param title - String - title of the button ok.
	 */
	public void setOkButtonTitle(String title){
		if(Util.isObjectNotNull(btAffirmative))
			btAffirmative.setText(title);
	}
}
