package com.elrivia.remix.populer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's aspect ratio along the dimension(s) chosen by
 * the match flags. Its bounds can be capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;

	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Ratios default to 1.0, and the target defaults to -1, meaning none.
		TypedArray imageViewAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 of the match attribute selects width, bit 2 selects height
		matchWidth = (imageViewAttributes.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1;
		matchHeight = (imageViewAttributes.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2;
		
		targetViewId = imageViewAttributes.getResourceId(R.styleable.AspectRatioImageView_maxTargetView, -1);
		widthRatio = imageViewAttributes.getFloat(R.styleable.AspectRatioImageView_maxWidthRatio, 1.0f);
		heightRatio = imageViewAttributes.getFloat(R.styleable.AspectRatioImageView_maxHeightRatio, 1.0f);

		imageViewAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int paddingHoriz = getPaddingLeft() + getPaddingRight();
		int paddingVert = getPaddingTop() + getPaddingBottom();
		
		// The bounds we normally use.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

		// If the width and height ratio are 1.0x each, it doesn't matter if there is a target view
		// because it will make no difference. Similarly, only bother fiddling with the target view
		// if it is set to something useful.
		if (targetViewId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// Walks up the ancestors until one has the target id or the parent is no View (null or the root).
			ViewParent parent = getParent();
			View parentView;
			while ((parentView = parent instanceof View ? (View) parent : null) != null) {
				if (parentView.getId() == targetViewId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						double targetMaxWidth = 0.0;
						// A positive layout size is a fixed dimension. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measured size. That
						// size may still be 0 if the ancestor is not measured yet, and the cap
						// below is then skipped.
						if (layoutParams.width > 0) {
							targetMaxWidth = layoutParams.width;
						} else {
							targetMaxWidth = parentView.getMeasuredWidth();
						}
	
						double targetMaxHeight = 0.0;
						if (layoutParams.height > 0) {
							targetMaxHeight = layoutParams.height;
						} else {
							targetMaxHeight = parentView.getMeasuredHeight();
						}
	
						// Example: target 400 wide, widthRatio 0.5, horizontal padding 20 gives a
						// cap of 180.
						targetMaxWidth = (targetMaxWidth * widthRatio) - paddingHoriz;
						targetMaxHeight = (targetMaxHeight * heightRatio) - paddingVert;
	
						// The target can only tighten the bounds, and a non-positive cap is
						// ignored.
						if (targetMaxWidth > 0.0 && maxWidth > targetMaxWidth) {
							maxWidth = targetMaxWidth;
						}
						if (targetMaxHeight > 0.0 && maxHeight > targetMaxHeight) {
							maxHeight = targetMaxHeight;
						}
					}
					break;
				} else {
					parent = parentView.getParent();
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
					// Zero-sized image, don't bother
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Scale uniformly so both sides fit. Example: bounds 300x300 and image 600x400
					// give ratios 0.5 and 0.75, so 0.5 is used and the content is 300x200 plus
					// padding.
					double widthRatio = Math.abs(maxWidth / intrinsicWidth);
					double heightRatio = Math.abs(maxHeight / intrinsicHeight);
					double ourRatio = Math.min(widthRatio, heightRatio);

					// NB: plus 0.5 to round to no decimals.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * ourRatio) + 0.5) + paddingHoriz, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * ourRatio) + 0.5) +paddingVert, MeasureSpec.EXACTLY));
				}
			} else if (matchWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Height follows width. Example: maxWidth 300 and image 600x400 give 200 plus
				// vertical padding.
				if (intrinsicWidth <= 0.0) {
					// Zero-sized image, don't bother
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// NB: plus 0.5 to round to no decimals. The width spec is passed through unchanged.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth * intrinsicHeight / intrinsicWidth) + paddingVert, MeasureSpec.EXACTLY));
				}
			} else if (matchHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Width follows height. Example: maxHeight 200 and image 600x400 give 300 plus
				// horizontal padding.
				if (intrinsicHeight <= 0.0) {
					// Zero-sized image, don't bother
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// NB: plus 0.5 to round to no decimals. The height spec is passed through unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight * intrinsicWidth / intrinsicHeight) + paddingHoriz, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				// No match flag set, so plain ImageView measuring applies.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
