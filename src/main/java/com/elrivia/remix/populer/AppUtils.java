/*
 * Resolves the app's display label, preferring the string resource so that the current locale's
 * text is used.
 */
package com.elrivia.remix.populer;

import android.content.Context;

/**
 * The app's label.
 */
public final class AppUtils {

	/** The label's string resource, or 0 when the label is plain text. */
	public static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelId) {
		// A labelId of 0 falls back to the package manager's label.
		return labelId != 0 ? context.getString(labelId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
