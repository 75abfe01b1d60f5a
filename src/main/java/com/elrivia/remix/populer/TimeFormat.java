/*
 * Turns a millisecond count into a minutes:seconds display string.
 */
package com.elrivia.remix.populer;

import java.util.Locale;

public final class TimeFormat {

	/** Milliseconds as minutes and seconds, e.g. 75000 gives "1:15". */
	public static String format(int millis) {
		// Integer division drops partial seconds, so 75999 still gives 1:15. Minutes are not
		// rolled into hours: 3,600,000 gives 60:00.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
