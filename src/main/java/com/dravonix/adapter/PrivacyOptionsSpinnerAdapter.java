package com.dravonix.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The privacy labels of the book form, in R.array.privacy_options order.
 */
public class PrivacyOptionsSpinnerAdapter extends ArrayAdapter<String> {

	public PrivacyOptionsSpinnerAdapter(Context context, List<String> options) {
		super(context, android.R.layout.simple_spinner_item, options);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
