/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each view gets a 600x400 (3:2)
 * drawable plus match, ratio and target attributes, and is measured with one side fixed. The other
 * side is checked against the drawable's aspect ratio and, when a target view is named, against a
 * smaller expected value tied to that target's size.
 */
package com.elrivia.remix.populer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * One activity serves both tests; setContentView swaps its content between cases.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The ratio and target attributes are added together, and only when widthRatio is given, so
	 * the plain cases set neither.
	 */
	private AspectRatioImageView view(String match, String widthRatio, String target) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimension, match);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.maxWidthRatio, widthRatio).addAttribute(R.attr.maxTargetView, target);
		}
		AttributeSet set = attrs.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, set);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(600);
		image.setIntrinsicHeight(400);
		view.setImageDrawable(image);
		return view;
	}

	private static int[] measure(AspectRatioImageView view, int width, int height) {
		// Width is exact and height is at most the given value, leaving height free to follow the
		// ratio.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void sizesFromDrawableAspectRatio() {
		// A 300 exact width with the 3:2 drawable gives a height of 300*400/600 = 200.
		assertEquals(200, measure(view("width", null, null), 300, 1000)[1]);
		AspectRatioImageView byHeight = view("height", null, null);
		// The roles swap: a 200 exact height gives a width of 200*600/400 = 300.
		byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		assertEquals(300, byHeight.getMeasuredWidth());
		// With both dimensions named, the exact 300 width still gives a height of 200, within the
		// 300 limit.
		int[] both = measure(view("width|height", null, null), 300, 300);
		assertEquals(300, both[0]);
		assertEquals(200, both[1]);
	}

	@Test
	public void cappedByTargetAncestorAndIgnoresMissingTarget() {
		FrameLayout target = new FrameLayout(activity);
		target.setId(android.R.id.text1);
		AspectRatioImageView capped = view("width", "0.5", "@android:id/text1");
		target.addView(capped);
		activity.setContentView(target, new FrameLayout.LayoutParams(400, 400));
		// 133 matches a width of 400*0.5 = 200 at 3:2 (200*400/600 = 133.3, truncated), not the
		// 200 that the full 300 width would give.
		assertEquals(133, measure(capped, 300, 1000)[1]);

		// A target that no ancestor holds: the walk passes the window's root and ends.
		FrameLayout other = new FrameLayout(activity);
		AspectRatioImageView untargeted = view("width", "0.5", "@android:id/text1");
		other.addView(untargeted);
		activity.setContentView(other);
		// With no ancestor holding the target, the result equals the plain 300-wide case.
		assertEquals(200, measure(untargeted, 300, 1000)[1]);
	}
}
