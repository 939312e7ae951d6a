/*
 * Draws equal cells, one for each text, across the width or down the height, outlined in blue with
 * the selected one filled. onMeasure asks for 100 dp of width and 36 dp of height per cell. cell
 * writes each rectangle into a shared RectF that onDraw reuses. Lifting a finger maps its position
 * to a cell index, selects that cell and calls the listener.
 */
package com.valdazo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row (or column) of segments with one text each; a tap selects a segment and reports its
 * index. The selected segment is filled blue with white text; index -1 selects none.
 */
public class SegmentControl extends View {
	private static final int COLOR = Color.rgb(0x1E, 0x88, 0xE5);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	/**
	 * Empty until setText runs; onMeasure still reserves one cell then.
	 */
	private String[] mTexts = new String[0];
	private Direction mDirection = Direction.HORIZON;
	/**
	 * -1, or any index outside the texts, leaves every cell outlined.
	 */
	private int mSelectedIndex = -1;
	private OnSegmentControlClickListener mListener;

	public enum Direction {
		HORIZON, VERTICAL
	}

	public interface OnSegmentControlClickListener {
		void onSegmentControlClick(int index);
	}

	public SegmentControl(Context context) {
		this(context, null);
	}

	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 15 sp converted to pixels for this display.
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String... texts) {
		mTexts = texts;
		requestLayout();
		invalidate();
	}

	public void setDirection(Direction direction) {
		mDirection = direction;
		requestLayout();
		invalidate();
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		invalidate();
	}

	public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// At least one cell is measured, so an empty control keeps a size.
		int count = Math.max(mTexts.length, 1);
		int cellHeight = (int) (36 * density);
		int height = mDirection == Direction.HORIZON ? cellHeight : cellHeight * count;
		// resolveSize lets an exact or at-most parent spec limit the wanted size; three texts ask
		// for 300 dp of width in either direction.
		setMeasuredDimension(resolveSize((int) (100 * density) * count, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	private void cell(int i) {
		if (mDirection == Direction.HORIZON) {
			// Called only from onDraw's loop, so the length is at least 1 here.
			float w = (float) getWidth() / mTexts.length;
			mRect.set(w * i, 0, w * (i + 1), getHeight());
		} else {
			float h = (float) getHeight() / mTexts.length;
			mRect.set(0, h * i, getWidth(), h * (i + 1));
		}
		// Inset by a pixel on each side so the outline is not clipped at the view edge and
		// neighbouring outlines stay apart.
		mRect.inset(1, 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = getResources().getDisplayMetrics().density;
		for (int i = 0; i < mTexts.length; i++) {
			cell(i);
			// The paint is shared, so style, stroke width and color are set again for each cell
			// and again for its text.
			mPaint.setStyle(i == mSelectedIndex ? Paint.Style.FILL : Paint.Style.STROKE);
			mPaint.setStrokeWidth(stroke);
			mPaint.setColor(COLOR);
			canvas.drawRect(mRect, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(i == mSelectedIndex ? Color.WHITE : COLOR);
			// Moves the baseline so the text is centred vertically: with ascent -14 and descent 4
			// the baseline is 5 px below the cell centre.
			float y = mRect.centerY() - (mPaint.descent() + mPaint.ascent()) / 2;
			canvas.drawText(mTexts[i] == null ? "" : mTexts[i], mRect.centerX(), y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mTexts.length > 0) {
			float pos = mDirection == Direction.HORIZON ? event.getX() / getWidth() : event.getY() / getHeight();
			// Scales the touch to a cell: x 250 on a 300 px control with three texts gives 2.5, so
			// index 2. Touches outside the view clamp to the first or last cell.
			int index = Math.min(Math.max((int) (pos * mTexts.length), 0), mTexts.length - 1);
			setSelectedIndex(index);
			if (mListener != null) {
				mListener.onSegmentControlClick(index);
			}
		}
		// Consumes every event, including down, so the matching up event reaches this view.
		return true;
	}
}
