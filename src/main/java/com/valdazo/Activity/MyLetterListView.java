/*
 * Draws the index letters in cells of equal height down the view and maps the finger's vertical
 * position to one of them. onTouchEvent turns Y into a cell index and records it in mChoose,
 * notifying the listener and redrawing only when the index changes. onDraw then shades the
 * background and colors the chosen letter. Lifting the finger, or any action other than down and
 * move, clears the choice.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The index bar beside the city list: "*" located city, "0" recent, "#" hot cities, then A-Z.
 * Touching or sliding over it reports the letter under the finger.
 */
public class MyLetterListView extends View {
	private static final String[] LETTERS = {"*", "0", "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener mListener;
	/**
	 * -1 means no finger is down; any other value is the index into LETTERS of the letter being
	 * touched.
	 */
	private int mChoose = -1;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	public MyLetterListView(Context context) {
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChoose >= 0) {
			canvas.drawColor(Color.argb(0x40, 0, 0, 0));
		}
		float cell = (float) getHeight() / LETTERS.length;
		// The text size is the smaller of 80% of a cell's height and 70% of the view width. For
		// example, a view 580 px tall and 40 px wide holds 29 cells of 20 px, giving text of
		// min(16, 28) = 16 px.
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.7f));
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.rgb(0x33, 0x99, 0xFF) : Color.DKGRAY);
			// The baseline is cell*i + (cell + size)/2, which roughly centers the glyph in its
			// cell. With 20 px cells and 16 px text, the third letter sits at 40 + 18 = 58.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + (cell + mPaint.getTextSize()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Y as a fraction of the height, times the letter count. On a 580 px view, y = 65 gives
		// 65/580*29 = 3.25, which is index 3, "A".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Further moves within the same cell, and positions at or past the bottom edge,
				// are ignored, so the listener hears each letter once each time the finger enters
				// it.
				if (index != mChoose && index >= 0 && index < LETTERS.length) {
					mChoose = index;
					if (mListener != null) {
						mListener.onTouchingLetterChanged(LETTERS[index]);
					}
					invalidate();
				}
				// Returning true keeps the following move and up events coming to this view.
				return true;
			default:
				mChoose = -1;
				invalidate();
				return true;
		}
	}
}
