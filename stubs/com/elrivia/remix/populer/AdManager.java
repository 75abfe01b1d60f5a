package com.elrivia.remix.populer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have: it shows no ads, and the screens'
 * ad space stays hidden.
 */
public final class AdManager {

	public static void showBanner(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	public static void onActivityRestart() {
	}
}
