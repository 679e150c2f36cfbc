package com.dravonix.adapter;

import android.content.Context;

import com.dravonix.model.JumpToOption;
import com.wheel.AbstractWheelTextAdapter;

import java.util.ArrayList;

/**
 * Wheel adapter over the numbers min..max; item i shows min + i. With jump-to options the wheel
 * lists one number per option, whatever max is.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private final int minValue;
	private final int maxValue;
	private final ArrayList<JumpToOption> options;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, false, null);
	}

	/**
	 * Wrap-around is a property of the wheel itself, so isCicle changes nothing here.
	 */
	public NumericWheelAdapter(Context context, int minValue, int maxValue, boolean isCicle) {
		this(context, minValue, maxValue, isCicle, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, boolean isCicle, ArrayList<JumpToOption> options) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.options = options;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return String.valueOf(minValue + index);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		if (options != null && !options.isEmpty()) {
			return options.size();
		}
		return Math.max(0, maxValue - minValue + 1);
	}
}
