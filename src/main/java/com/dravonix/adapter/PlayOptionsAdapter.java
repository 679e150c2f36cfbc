package com.dravonix.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dravonix.R;

import java.util.ArrayList;

/**
 * One text row per play option label; the dialog handles the clicks.
 */
public class PlayOptionsAdapter extends ArrayAdapter<String> {

	public PlayOptionsAdapter(Context context, ArrayList<String> options) {
		super(context, R.layout.adapter_play_option, options);
	}
}
