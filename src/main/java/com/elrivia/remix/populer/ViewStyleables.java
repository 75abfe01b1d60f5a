package com.elrivia.remix.populer;

/**
 * Styleables of the app's custom views, handed on from the ones aapt makes from res/values/attrs.xml.
 */
public final class ViewStyleables {

	public static final class Styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
