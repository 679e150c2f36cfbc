/*
 * Wheel adapter over an array, showing String.valueOf of each element.
 */
package com.wheel;

import android.content.Context;

/**
 * Wheel adapter over an array; item i shows items[i].
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// An out-of-range index gives null, while a null element gives the text "null".
		return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
