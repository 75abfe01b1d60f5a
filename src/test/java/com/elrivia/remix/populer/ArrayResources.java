/*
 * Test double that keeps string arrays in a map keyed by resource id. tracks registers four
 * consecutive ids in one call. wrap returns a ContextWrapper whose getResources returns this
 * object, so code under test reads the test's arrays through an ordinary Context.
 */
package com.elrivia.remix.populer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/** Resources that answer getStringArray from the test's own arrays, for code that reads track arrays. */
class ArrayResources extends Resources {

	private final Map<Integer, String[]> arrays = new HashMap<>();

	ArrayResources(Context context) {
		// Built from the real context's assets, display metrics and configuration, so only
		// getStringArray is answered from the test's map.
		super(context.getAssets(), context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
	}

	/** Files, titles, descriptions and types under the ids first..first+3. */
	ArrayResources tracks(int first, String[] files, String[] titles, String[] descriptions, String[] types) {
		arrays.put(first, files);
		arrays.put(first + 1, titles);
		arrays.put(first + 2, descriptions);
		arrays.put(first + 3, types);
		return this;
	}

	@Override
	public String[] getStringArray(int id) {
		// An id that was never registered gives null.
		return arrays.get(id);
	}

	Context wrap(Context context) {
		return new ContextWrapper(context) {
			@Override
			public Resources getResources() {
				return ArrayResources.this;
			}
		};
	}
}
