/*
 * Base adapter that turns item indexes into styled single-line TextViews for WheelView. Subclasses
 * supply the count and the text. getItem reuses or creates the view, sets the text, and then
 * applies the styling.
 */
package com.wheel;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the wheel adapters: item i is a TextView showing getItemText(i).
 */
public abstract class AbstractWheelTextAdapter {
	protected Context context;
	/**
	 * Taken as sp by TextView.setTextSize(float); it applies to views built or reused after the
	 * change.
	 */
	private int textSize = 24;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	protected abstract CharSequence getItemText(int index);

	public abstract int getItemsCount();

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	protected void configureTextView(TextView view) {
		// 6 dp converted to pixels and truncated, for example 12 px at density 2.
		int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
		view.setTextColor(0xFF101010);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(textSize);
		view.setSingleLine();
		view.setPadding(pad, pad, pad, pad);
	}

	/**
	 * Reuses convertView when it is a TextView; configureTextView runs before this returns.
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		// A null convertView, or one of another view type, is replaced by a new TextView.
		TextView view = convertView instanceof TextView ? (TextView) convertView : null;
		if (view == null) {
			view = new TextView(context);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The text may be null for an out-of-range index, which leaves the row empty.
		view.setText(getItemText(index));
		configureTextView(view);
		return view;
	}
}
