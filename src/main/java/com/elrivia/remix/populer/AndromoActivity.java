/*
 * Builds every screen in a fixed order: window feature, framework onCreate, network state, the
 * subclass layout, the toolbar, then the Up arrow. The subclass supplies the layout and its
 * answers through the abstract getters. isToolbarEnabled is read in onCreate and again in
 * onPostCreate, so its answer must not change in between. Up navigation and ParentChecker share
 * findParent, which asks the package manager each time it runs and keeps no result.
 */
package com.elrivia.remix.populer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * Base of the app's screens. Its onCreate lays the screen out through the no-argument
 * setContentView() hook, so a subclass finds its views right after super.onCreate. When the
 * screen asks for it, the layout's Toolbar (id toolbar) becomes the action bar, and its colour is
 * handed to onToolbarSwatchReady once the screen is built. Up leads to the first parent named by
 * getParentClassNamesArray() that the app holds, and shows only when there is one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Read once in onCreate to show or hide the Up arrow; onOptionsItemSelected goes by findParent
	 * instead, not by this answer.
	 */
	protected abstract boolean isParentReachable();

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout's Toolbar takes the place of the window's action bar
		if (isToolbarEnabled())
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// The feature request above has to come before setContentView, so it sits ahead of both
		// super.onCreate and the layout hook.
		super.onCreate(savedInstanceState);
		// Set up before the layout hook, so anything the subclass does in setContentView runs
		// after it.
		NetworkState.init(this);
		setContentView();
		// findViewById finds the toolbar only once setContentView has run; a layout without
		// R.id.toolbar leaves the window's own action bar, if it has one.
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null)
			setSupportActionBar(toolbar);
		// Null when the window has no action bar and no toolbar was set, for example when
		// FEATURE_NO_TITLE was requested but the layout has no toolbar.
		ActionBar bar = getSupportActionBar();
		if (bar != null)
			bar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1: the text colour is the toolbar theme's
		View toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
		// Only a plain colour background gives a swatch; a gradient or image background skips the
		// callback.
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable)
			onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
	}

	/** Called with the toolbar's background and text colours; -1 means none. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Called when ads may be loaded; the app has no ad service, so nothing calls it yet. */
	public void onDelayedAdLoad() {
	}

	public void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** The base adds no items of its own, whatever addDefaultItems says. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item looks for a parent; when none is found, the framework handles the
		// item as usual.
		String parent = item.getItemId() == android.R.id.home ? findParent() : null;
		if (parent == null)
			return super.onOptionsItemSelected(item);
		// CLEAR_TOP brings back an existing parent instance and drops the screens above it, and
		// finish closes this screen as well.
		startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		return true;
	}

	// The first parent class named by the screen that the app holds, or null
	private String findParent() {
		String[] names = getParentClassNamesArray();
		// Names are tried in order, so the earliest listed parent that exists wins; a null array,
		// or one whose names are all absent, gives null.
		for (int i = 0; names != null && i < names.length; i++) {
			try {
				// Throws NameNotFoundException for a class this app's manifest doesn't declare as
				// an activity; flags 0 asks for no extra data.
				getPackageManager().getActivityInfo(new ComponentName(this, names[i]), 0);
				return names[i];
			} catch (PackageManager.NameNotFoundException e) {
				// Not in this app
			}
		}
		return null;
	}

	/** Tells whether a screen's Up leads anywhere. */
	public static class ParentChecker {

		public boolean isReachable(Activity activity, String style) {
			// True only for an AndromoActivity whose findParent finds a parent.
			return activity instanceof AndromoActivity && ((AndromoActivity) activity).findParent() != null;
		}
	}
}
