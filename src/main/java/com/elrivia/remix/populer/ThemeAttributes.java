/*
 * Each lookup resolves one attribute through a one-element TypedArray and recycles the array
 * straight away. getStyle builds a new theme copied from the context's theme with the given style
 * forced over it. getPrimaryColor and getSecondaryColor then read text colours from that theme
 * without changing the screen's own.
 */
package com.elrivia.remix.populer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and resources from themes: the screen's own, or a theme such as the one the
 * toolbar_theme attribute names, whose text colours tint the music controls.
 */
public final class ThemeAttributes {

	public static int getColor(Context context, int attr) {
		// Gives 0 when the theme leaves the attribute unset.
		return color(context.getTheme(), attr, 0);
	}

	/** The resource an attribute of the context's theme names, or 0 when unset. */
	public static int getResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int id = a.getResourceId(0, 0);
		// Recycling returns the array to the framework's pool, so it must come after the last
		// read.
		a.recycle();
		return id;
	}

	/** The context's theme with the given theme resource laid over it. */
	public static Resources.Theme getStyle(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying first keeps the context theme's other attributes; force=true lets the style
		// override values that are already set.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	public static int getPrimaryColor(Resources.Theme theme) {
		return color(theme, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryColor(Resources.Theme theme, int fallback) {
		return color(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		// For a colour state list, getColor returns its default colour.
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
