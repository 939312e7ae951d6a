/*
 * Draws an on/off switch whose state lives in one flag. The click listener set in the constructor
 * flips the flag through setSwitchStatus and then reports the new value, while a direct
 * setSwitchStatus call only redraws. It asks for 52 by 30 dp unless the parent fixes the size.
 */
package com.valdazo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track (green when on, grey when off) with a white knob. A tap
 * toggles it and tells the listener; setSwitchStatus changes it without telling.
 */
public class SwitchView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private boolean mOpen = false;
	private OnSwitchChangeListener mListener;

	public interface OnSwitchChangeListener {
		void onSwitchChanged(boolean open);
	}

	public SwitchView(Context context) {
		this(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The toggle is the view's own click listener, so a caller's setOnClickListener replaces
		// it.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSwitchStatus(!mOpen);
				if (mListener != null) {
					mListener.onSwitchChanged(mOpen);
				}
			}
		});
	}

	public boolean getSwitchStatus() {
		return mOpen;
	}

	public void setSwitchStatus(boolean open) {
		mOpen = open;
		invalidate();
	}

	public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		mRect.set(0, 0, w, h);
		mPaint.setColor(mOpen ? Color.rgb(0x4C, 0xD9, 0x64) : Color.rgb(0xCC, 0xCC, 0xCC));
		// A corner radius of half the height gives the track fully round ends.
		canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob is a little smaller than the track: at 30 px tall its radius is 15 - 2 = 13 px,
		// leaving a 2 px rim.
		float r = h / 2 - h / 15;
		// The knob's centre sits half a height in from the right end when on and from the left end
		// when off.
		canvas.drawCircle(mOpen ? w - h / 2 : h / 2, h / 2, r, mPaint);
	}
}
