/*
 * Lays out its children as a grid of five equal square cells sized from the available width.
 * onMeasure computes the cell side, measures every child to exactly that size and sets its own
 * height to fit all rows. onLayout reuses the cell size stored in the fields, so it depends on
 * onMeasure having run first.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CitiesLayout extends ViewGroup {
	private static final String TAG = "CitiesLayout";
	private static final int COLUMN_COUNT = 5;
	private static final int HORIZONTAL_SPACE = 2;
	private static final int VERTICAL_SPACE = 2;

	private int maxChildWidth = 0;
	private int maxChildHeight = 0;

	public CitiesLayout(Context context) {
		super(context);
	}

	public CitiesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CitiesLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();

		// Example: width 520 with 10 px padding on each side gives 500 / 5 = 100 per column;
		// subtracting 2 * 2 of spacing leaves 96 px cells.
		maxChildWidth = (widthSize - paddingLeft - paddingRight) / COLUMN_COUNT;
		maxChildWidth = maxChildWidth - VERTICAL_SPACE * 2;
		maxChildHeight = maxChildWidth;

		int childMeasureWidthSpec = MeasureSpec.makeMeasureSpec(maxChildWidth,
				MeasureSpec.EXACTLY);
		int childMeasureHeightSpec = MeasureSpec.makeMeasureSpec(maxChildHeight,
				MeasureSpec.EXACTLY);

		int totalChildCount = getChildCount();
		for (int i = 0; i < totalChildCount; i++) {
			View child = getChildAt(i);
			child.measure(childMeasureWidthSpec, childMeasureHeightSpec);
		}

		int rowCount = 0;
		// Rows round up: 12 children give 12 / 5 = 2, plus one for the remainder, so 3 rows and a
		// height of 3 * (96 + 4) + 20 = 320.
		rowCount = totalChildCount / COLUMN_COUNT;
		rowCount = totalChildCount % COLUMN_COUNT == 0 ? rowCount : rowCount + 1;
		heightSize = rowCount * (maxChildHeight + VERTICAL_SPACE * 2)
				+ paddingTop + paddingBottom;

		// Height is forced to EXACTLY so that resolveSize returns the computed height whatever the
		// parent offered.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
				MeasureSpec.EXACTLY);
		this.setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec),
				resolveSize(heightSize, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();

		int totalChildCount = getChildCount();
		for (int i = 0; i < totalChildCount; i++) {
			View child = getChildAt(i);

			// Child 6 lands in row 1, column 1; with the numbers above, it sits at left = 100 + 10
			// + 2 = 112 and top = 112.
			int row = i / COLUMN_COUNT;
			int column = i % COLUMN_COUNT;

			int left = column * (maxChildWidth + VERTICAL_SPACE * 2)
					+ paddingLeft + VERTICAL_SPACE;
			int top = row * (maxChildHeight + HORIZONTAL_SPACE * 2)
					+ paddingTop + HORIZONTAL_SPACE;
			child.layout(left, top, left + maxChildWidth, top + maxChildHeight);
		}
	}

}
