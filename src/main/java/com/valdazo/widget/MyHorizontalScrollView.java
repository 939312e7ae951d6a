/*
 * A HorizontalScrollView that blocks its parent from intercepting at the start of a gesture. It
 * hands the gesture back whenever a move is at least as vertical as it is horizontal, so a
 * vertically scrolling parent can take over.
 */
package com.valdazo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {
	private float downX;
	private float downY;
	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// This runs for every event, so the parent stays blocked except during a MOVE that the
		// check below finds not mainly horizontal.
		getParent().requestDisallowInterceptTouchEvent(true);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			downX = ev.getX();// 当手指按下的时候
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float moveX = ev.getX();// 当手指移动的时候
			float moveY = ev.getY();
			float distanceX = moveX - downX;
			float distanceY = moveY - downY;
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

}
