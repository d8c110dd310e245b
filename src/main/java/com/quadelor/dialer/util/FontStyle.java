/*
 * Builds typefaces from the CaviarDreams regular and bold files under assets/fonts using the
 * context given at construction, loading a new Typeface on every call.
 */
package com.quadelor.dialer.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's fonts, loaded from its assets.
 */
public class FontStyle {

	private final Context context;

	public FontStyle(Context context) {
		this.context = context;
	}

	public Typeface getCaviarDreamsFont() {
		return Typeface.createFromAsset(context.getAssets(), "fonts/CaviarDreams.ttf");
	}

	public Typeface getCaviarDreamsBoldFont() {
		return Typeface.createFromAsset(context.getAssets(), "fonts/CaviarDreams_Bold.ttf");
	}
}
