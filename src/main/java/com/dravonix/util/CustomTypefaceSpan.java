package com.dravonix.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that draws its text in the given typeface (e.g. an OpenSans asset).
 */
public class CustomTypefaceSpan extends TypefaceSpan {
	private final Typeface mTypeface;

	public CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);
		mTypeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(mTypeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(mTypeface);
	}
}
