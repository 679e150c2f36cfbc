/*
 * Builds a wheel picker inside a SnapMessageDialog that returns a day/month/year date, a month and
 * year, or a single number, which can be matched to jump-to options. Each constructor stores its
 * settings, creates the dialog, sizes its window through adjustScreenSettings and then calls
 * setDateDialog, which reads those settings to wire the wheels and buttons, so they must be set
 * before that call. Month and year wheel changes run updateDays, which rebuilds the day wheel and
 * returns the chosen Calendar that the OK handler formats. Confirming or cancelling reports
 * through DatePickerListener and dismisses the dialog.
 */
package com.dravonix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dravonix.R;
import com.dravonix.adapter.NumericWheelAdapter;
import com.dravonix.model.JumpToOption;
import com.dravonix.util.Constants;
import com.dravonix.util.Util;
import com.dravonix.view.SnapCheckBox;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapTextView;
import com.wheel.ArrayWheelAdapter;
import com.wheel.OnWheelChangedListener;
import com.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DateDialog {

	SnapTextView stvDialogTitle;
	WheelView month;
	WheelView year;
	WheelView day;
	SnapCheckBox scbTimeless;

	Activity mContext;
	SnapMessageDialog mDialog;
	DatePickerListener datePickerListener;
	SnapEditText snapEditText;
	SnapTextView snapTextView;
	/**
	 * Chooses which target and which listener overload the buttons use; setDateDialog sets it from
	 * the kind of target the constructor received.
	 */
	boolean isEditText = true;
	int type = 0;
	/**
	 * The value -1 keeps the window's own gravity; any other value replaces it in
	 * adjustScreenSettings.
	 */
	int gravity = -1;
	/**
	 * Upper value of the day wheel in TYPE_NUMBER mode, where the wheel runs from 1 up to it.
	 */
	int numberMax = 0;
	/**
	 * Preselected item index of the number wheel; constructors that take days set it to that
	 * count.
	 */
	Double defaultValue = 0d;

	/**
	 * Mode values for type: month and year only, a single number on the day wheel, or day, month
	 * and year.
	 */
	public static int TYPE_MONTH_YEAR = 0;
	public static int TYPE_NUMBER = 1;
	public static int TYPE_FULL_DATE = 2;

	String title = "";
	String okButton = "";

	final int N_YEARS = 100;
	/**
	 * Cleared while the timeless box is checked, and the OK handler then reports "-" instead of a
	 * picked value.
	 */
	boolean isPickerEnabled = true;
	View viewDisable;

	Calendar mCalendar;

	/**
	 * Edit-text target; preselects Constants.MEDIA_DEFAULD_TIME on the number wheel.
	 */
	public DateDialog(Activity context, int type, DatePickerListener datePickerListener, SnapEditText snapEditText, int gravity) {

		this.type = type;
		this.datePickerListener = datePickerListener;
		this.gravity = gravity;

		numberMax = 10;
		defaultValue = Constants.MEDIA_DEFAULD_TIME;

		mContext = context;
		mDialog = new SnapMessageDialog(mContext);
		mDialog.setContentView(R.layout.dialog_date_layout);
		this.snapEditText = snapEditText;
		adjustScreenSettings();
		setDateDialog(true);

	}

	public DateDialog(Activity context, int type, DatePickerListener datePickerListener, SnapTextView snapTextView, int gravity) {

		this.type = type;
		this.datePickerListener = datePickerListener;
		this.gravity = gravity;

		numberMax = 10;

		mContext = context;
		mDialog = new SnapMessageDialog(mContext);
		mDialog.setContentView(R.layout.dialog_date_layout);
		this.snapTextView = snapTextView;
		adjustScreenSettings();
		setDateDialog(false);
	}

	/**
	 * Uses a themed dialog with an icon, and the days argument becomes the number wheel's
	 * preselected index.
	 */
	public DateDialog(Activity context, int type, DatePickerListener datePickerListener, SnapTextView snapTextView, int gravity, String title, String okButton, int icon, int days) {

		this.type = type;
		this.datePickerListener = datePickerListener;
		this.gravity = gravity;
		this.title = title;
		this.okButton = okButton;

		numberMax = 10;
		defaultValue = days*1.0;

		mContext = context;
		mDialog = new SnapMessageDialog(mContext,R.style.DialogThemeSlide, mContext.getString(R.string.OK), icon);
		this.snapTextView = snapTextView;
		adjustScreenSettings();
		setDateDialog(false);
	}

	public DateDialog(Activity context, int type, DatePickerListener datePickerListener, SnapTextView snapTextView, int gravity, String title, ArrayList<JumpToOption> options) {

		this.type = type;
		this.datePickerListener = datePickerListener;
		this.gravity = gravity;
		this.jumpToOptions = options;
		this.title = title;
		this.snapTextView = snapTextView;

		mContext = context;
		mDialog = new SnapMessageDialog(mContext, R.style.DialogThemeSlide);
		mDialog.setContentView(R.layout.dialog_date_layout);
		mDialog.setOkButtonTitle(mContext.getString(R.string.go));
		adjustScreenSettings();
		setDateDialog(false);
	}


	/**
	 * Declared after the constructors, yet its initializer runs before any constructor body, so
	 * constructors without options get an empty list rather than null.
	 */
	ArrayList<JumpToOption> jumpToOptions = new ArrayList<JumpToOption>();


	public DateDialog(Activity context, int type, DatePickerListener datePickerListener, SnapTextView snapTextView, int gravity, String title, ArrayList<JumpToOption> options, int icon, int days) {

		this.type = type;
		this.datePickerListener = datePickerListener;
		this.gravity = gravity;
		this.jumpToOptions = options;
		this.title = title;
		this.defaultValue = days * 1.0;

		mContext = context;
		mDialog = new SnapMessageDialog(mContext, R.style.DialogThemeSlide, mContext.getString(R.string.go), icon);
		this.snapTextView = snapTextView;
		adjustScreenSettings();
		setDateDialog(false);
	}

	void setDateDialog(boolean isEditText){

		this.isEditText = isEditText;
		mCalendar = Calendar.getInstance();
		stvDialogTitle = (SnapTextView) mDialog.findViewById(R.id.tvTitleSnapDialog);
		Button okButton = (Button) mDialog.findViewById(R.id.btAffirmativeSnapDialog);
		Button cancelButton = (Button) mDialog.findViewById(R.id.btCancelSnapDialog);

		// Without a title, edit-text targets drop the title row entirely, while text-view targets
		// hide it but keep its space.
		if(!title.isEmpty())
			stvDialogTitle.setText(title);
		else {
			if(this.isEditText)  stvDialogTitle.setVisibility(View.GONE);
			else stvDialogTitle.setVisibility(View.INVISIBLE);
		}
		// this.okButton is the label string; the local Button with the same name shadows it.
		if(this.okButton!=null && !this.okButton.isEmpty()){
			okButton.setText(this.okButton);
		}

		day = (WheelView) mDialog.findViewById(R.id.wvDayDateDialog);
		month = (WheelView) mDialog.findViewById(R.id.wvMonthDateDialog);
		year = (WheelView) mDialog.findViewById(R.id.wvYearDateDialog);
		viewDisable = mDialog.findViewById(R.id.viewDisable);
		scbTimeless = (SnapCheckBox) mDialog.findViewById(R.id.scbTimeless);
		// Checking the timeless box disables every wheel, and unchecking it restores them.
		if(scbTimeless!=null){
			scbTimeless.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

					setDatePickerEnabled(!b);
				}
			});
		}

		// TYPE_FULL_DATE keeps all three wheels visible.
		if (type==TYPE_MONTH_YEAR) {
			day.setVisibility(View.GONE);
		} else if(type==TYPE_NUMBER) {
			month.setVisibility(View.GONE);
			year.setVisibility(View.GONE);
		}

		// A month or year change resizes the day wheel; for example, moving to February 2023
		// shortens it to 28 days.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				updateDays(year, month, day);

			}
		};

		// month
		int curMonth = mCalendar.get(Calendar.MONTH);
		String months[] = mContext.getResources().getStringArray(R.array.months_text);
		month.setViewAdapter(new DateArrayAdapter(mContext, months, curMonth));
		month.setCurrentItem(curMonth);
		month.addChangingListener(listener);

		// year
		int curYear = mCalendar.get(Calendar.YEAR);
		int maxYear = mCalendar.get(Calendar.YEAR);
		// Date modes offer 1900 through the current year, so the item index is the year minus
		// 1900; for example, 2024 is item 124.
		if (type==TYPE_MONTH_YEAR || type==TYPE_FULL_DATE) {
			year.setViewAdapter(new DateNumericAdapter(mContext, 1900, maxYear, curYear));
			year.setCurrentItem(curYear - 1900);
		} else {
			// The year wheel is hidden in number mode and gets a small 1..10 range; item 3 makes
			// updateDays compute with the year 1903.
			year.setViewAdapter(new DateNumericAdapter(mContext, 1, 10, 3));
			year.setCurrentItem(3);
		}
		year.addChangingListener(listener);

		// day
		updateDays(year, month, day);
		// Number mode selects item (int) defaultValue, so 3 shows the value 4 because items start
		// at 1; date modes select today's day of the month.
		if (type==TYPE_NUMBER){
			String string = "";
			if (isEditText) {
				string = snapEditText.getText();
			} else if (snapTextView!=null) {
				string = snapTextView.getText().toString();
			}

			if (string == null || string.equals("")) {
				day.setCurrentItem((int)(double)defaultValue);
			} else {
				day.setCurrentItem((int)(double)defaultValue);
			}
		} else
			day.setCurrentItem(mCalendar.get(Calendar.DATE) - 1);


		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				String dateString = "-";
				// A disabled picker leaves dateString as "-".
				if (isPickerEnabled) {
					if(type==TYPE_FULL_DATE){
						Calendar calendar = updateDays(year, month, day);
						// Gives dd/MM/yyyy, for example 05/03/2024; Calendar months start at zero,
						// so 1 is added.
						dateString = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "/"
								+ String.format("%02d",(calendar.get(Calendar.MONTH) + 1)) + "/"
								+ calendar.get(Calendar.YEAR);
					} else if (type==TYPE_MONTH_YEAR) {
						SimpleDateFormat format = new SimpleDateFormat("yy");
						Calendar calendar = updateDays(year, month, day);
						// Gives MM/yyyy, for example 03/2024.
						dateString = String.format(String.format("%02d",(calendar.get(Calendar.MONTH) + 1))
								+ "/" + calendar.get(Calendar.YEAR)+"");
					} else {
						int currentDay = day.getCurrentItem();
						// When a jump option exists at the selected index, its index is returned,
						// or -1 when it has none; otherwise the 1-based wheel value is returned,
						// so item 0 gives 1.
						if (Util.itemExists(jumpToOptions, currentDay)){
							Long index = jumpToOptions.get(currentDay).getIndex();
							if (Util.isObjectNotNull(index)) {
								dateString = String.valueOf(index);
							} else {
								dateString = "-1";
							}
						}
						else {
							dateString = String.valueOf(day.getCurrentItem()+1);
						}
					}
				}

				if (isEditText) {
					datePickerListener.OnConfirmButton(dateString,
							snapEditText, OnSnapTextInputDialogClick.OK);
				} else {
					// The && short-circuits, so a disabled picker never reaches Integer.parseInt
					// on "-".
					if ((jumpToOptions != null) && (jumpToOptions.size() > 0)) {
						datePickerListener.OnConfirmButton(dateString,
								snapTextView, OnSnapTextInputDialogClick.OK,
								isPickerEnabled && isIndexAvailable(Integer.parseInt(dateString)));
					} else {
						datePickerListener.OnConfirmButton(dateString,
								snapTextView, OnSnapTextInputDialogClick.OK);
					}
				}
				mDialog.dismiss();
			}

		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Cancel sends an empty text with the CANCEL code through the overload matching
				// the target.
				if(isEditText)
					datePickerListener.OnConfirmButton("", snapEditText, OnSnapTextInputDialogClick.CANCEL);
				else {
					datePickerListener.OnConfirmButton("", snapTextView, OnSnapTextInputDialogClick.CANCEL);
				}

				mDialog.dismiss();
			}
		});

	}

	/**
	 * Returns the availability of the first option whose index equals the value, or false when
	 * none match or the list is empty.
	 */
	boolean isIndexAvailable(int index) {
		for (JumpToOption jumpToOption:jumpToOptions){
			if (jumpToOption.getIndex() == index) return jumpToOption.isAvailable();
		}
		return false;
	}

	/**
	 * Does nothing when the layout has no timeless box.
	 */
	public void showTimeLessOption(boolean show){
		if (scbTimeless != null) scbTimeless.setVisibility(show? View.VISIBLE : View.GONE);
	}

	/**
	 * Besides disabling the wheels, shows the viewDisable overlay and records the flag that the OK
	 * handler checks.
	 */
	public void setDatePickerEnabled(boolean enabled) {
		year.setEnabled(enabled);
		month.setEnabled(enabled);
		day.setEnabled(enabled);
		viewDisable.setVisibility(enabled?View.INVISIBLE:View.VISIBLE);
		isPickerEnabled = enabled;
	}

	/**
	 * Builds a Calendar from the wheel positions, clamps the day to the month length, swaps in a
	 * fresh day adapter and returns the Calendar that the OK handler formats.
	 */
	Calendar updateDays(WheelView year, WheelView month, WheelView day) {
		Calendar calendar = Calendar.getInstance();
		// Day 1 is set before the year and month so a lenient Calendar cannot roll over; with
		// today the 31st and February chosen, the date would otherwise land in March.
		calendar.set(Calendar.DATE, 1);
		// Year item N is the year 1900 + N, as the year wheel shows it.
		calendar.set(Calendar.YEAR, 1900 + year.getCurrentItem());
		calendar.set(Calendar.MONTH, month.getCurrentItem());

		int maxDays = calendar.getActualMaximum(Calendar.DATE);
		// Clamps the day; for example, item 30 (the 31st) in April becomes the 30th.
		calendar.set(Calendar.DATE, Math.min(maxDays, day.getCurrentItem() + 1));
		// Number mode ignores the month length and shows 1..numberMax without wrapping, passing
		// the jump options on when there are any.
		if (type == TYPE_NUMBER) {
			if (jumpToOptions.size() > 0) {
				day.setViewAdapter(new DateNumericAdapter(mContext, 1, numberMax, (int)(defaultValue - 1), false, jumpToOptions));
			} else {
				day.setViewAdapter(new DateNumericAdapter(mContext, 1, numberMax, (int)(defaultValue - 1), false));
			}
		} else {
			// Date modes show 1..maxDays for the chosen month.
			day.setViewAdapter(new DateNumericAdapter(mContext, 1, maxDays, calendar.get(Calendar.DATE) - 1));
		}
		return calendar;
	}

	/**
	 * Overloads for an edit-text target, for a text-view target, and for a text-view target with
	 * an availability flag, which is used when jump options exist.
	 */
	public interface DatePickerListener {

		void OnConfirmButton(String text, SnapEditText editText,
				int actionId);

		void OnConfirmButton(String text, TextView textView, int actionId);

		void OnConfirmButton(String text, TextView textView, int actionId,boolean available);

	}

	public Dialog getDialog() {
		return mDialog;
	}

	/**
	 * Copies the current window attributes first so only the width, height and optional gravity
	 * change, and removes the window's default background.
	 */
	private void adjustScreenSettings() {

		mDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		Window window = mDialog.getWindow();
		wmlp.copyFrom(window.getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		if (gravity != -1) {
			wmlp.gravity = gravity;
		}
		window.setAttributes(wmlp);

	}


	/**
	 * Number wheel adapter with text size 17 that greys out values whose jump option is
	 * unavailable.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		// Index of current item
		int currentItem;
		int currentValue;

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(17);
		}

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current, boolean isCicle) {
			super(context, minValue, maxValue, isCicle);
			this.currentValue = current;
			setTextSize(17);
		}

		public DateNumericAdapter(Context context, int minValue, int maxValue, int current, boolean isCicle, ArrayList<JumpToOption> jumpToOptions) {
			super(context, minValue, maxValue, isCicle, jumpToOptions);
			this.currentValue = current;
			setTextSize(17);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// Items beyond the option list, or any item when there are no options, stay black;
			// this reads the dialog's jumpToOptions, not the adapter argument.
			if (jumpToOptions.size() > currentItem) {
				if (jumpToOptions.get(currentItem).isAvailable()) {
					view.setTextColor(mContext.getResources().getColor(R.color.black));
				} else {
					view.setTextColor(mContext.getResources().getColor(R.color.very_light_gray));
				}
			} else {
				view.setTextColor(mContext.getResources().getColor(R.color.black));
			}
			view.setTypeface(null, Typeface.NORMAL);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Recorded so configureTextView can tell which item it is styling.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Month-name adapter with text size 20; only the item at currentValue, the current month, is
	 * set to black.
	 */
	public static class DateArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
			setTextSize(20);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(Color.parseColor("#000000"));
			}
			view.setTypeface(null, Typeface.NORMAL);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}



}
