/*
 * Typefaces are looked up by asset path in one static map, created from assets on the first
 * request and reused afterwards. FontFamily and FontType only carry asset paths into getTypeface.
 * setOpenSansFont walks a view tree and sets the family on each TextView it reaches.
 */
package com.dravonix.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * OpenSans typefaces from assets/fonts, each read once.
 */
public class FontUtils {
	static final String LIGHT = "fonts/OpenSans-Light.ttf";
	static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

	public enum FontFamily {
		OPENSANS("fonts/OpenSans-Regular.ttf"), OPENSANS_LIGHT(LIGHT);

		final String asset;

		FontFamily(String asset) {
			this.asset = asset;
		}
	}

	public enum FontType {
		OPENSANS_LIGHT(LIGHT), OPENSANS_SEMIBOLD("fonts/OpenSans-Semibold.ttf");

		final String asset;

		FontType(String asset) {
			this.asset = asset;
		}
	}

	/**
	 * Synchronized so that two threads asking for the same asset don't both create it or race on
	 * the HashMap.
	 */
	static synchronized Typeface getTypeface(Context context, String asset) {
		Typeface typeface = sTypefaces.get(asset);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), asset);
			sTypefaces.put(asset, typeface);
		}
		return typeface;
	}

	/** The family named in a layout attribute: "light" (R.string.light), otherwise regular. */
	public static FontFamily getFontFamily(String name) {
		// The match ignores case, so "Light" picks light too; null or any other name gives
		// regular.
		return "light".equalsIgnoreCase(name) ? FontFamily.OPENSANS_LIGHT : FontFamily.OPENSANS;
	}

	/** Sets the family on a TextView, or on every TextView inside a group; null does nothing. */
	public static void setOpenSansFont(Context context, View view, FontFamily family) {
		// A ViewGroup is recursed into; views that are neither a TextView nor a group are left
		// alone.
		if (view instanceof TextView) {
			((TextView) view).setTypeface(getTypeface(context, family.asset));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setOpenSansFont(context, group.getChildAt(i), family);
		}
	}

	public static Typeface getOpenSansTypeface(Context context, FontType type) {
		return getTypeface(context, type.asset);
	}
}
