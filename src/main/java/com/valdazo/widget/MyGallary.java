/*
 * A Gallery that leaves mainly vertical drags to its children and parent, and that moves exactly
 * one item per fling.
 */
package com.valdazo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallary extends Gallery{

	// Gallery组件，用来阻断父组件的事件，自身完成滑动效果的
	private float gTouchStartX;
	private float gTouchStartY;
	
	public MyGallary(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyGallary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGallary(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {// 监听触屏事件
		// DOWN goes on to the children; a later move that is mainly horizontal is intercepted, a
		// mainly vertical one stays with them.
		boolean result = true;
		int action = event.getAction();
		float touchDistancesX;// 滑过X轴路程
		float touchDistancesY;// 滑过Y轴路程
		switch (action) {// 以竖直方向为主的滑动不拦截
		case MotionEvent.ACTION_DOWN:
			gTouchStartX = event.getX();
			gTouchStartY = event.getY();
			// Feeding DOWN to the Gallery's own handler gives it the start point it needs if it
			// takes over later moves.
			super.onTouchEvent(event);// 调用Gallery的onTouch事件
			result = false;
			break;
		case MotionEvent.ACTION_MOVE:
			touchDistancesX = Math.abs(event.getX() - gTouchStartX);// 计算重心位移
			touchDistancesY = Math.abs(event.getY() - gTouchStartY);
			// Vertical travel is doubled, so only a clearly horizontal move is intercepted: 30
			// across and 10 down gives 20 < 30 and is taken, while 30 across and 15 down is not.
			if (touchDistancesY * 2 >= touchDistancesX) {
				result = false;
			} else {
				result = true;
			}
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// 通过模拟Gallery的方向键，每次只切换一项
		if (e2.getX() > e1.getX()) {
			// A finger moving right steps back one item; any other fling, including one with equal
			// X, steps forward.
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		} else {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return false;
	}
}
