/*
 * A LinearLayout that acts as its own click listener and reports each click, as the index stored
 * on it, to an optional item listener.
 */
package com.valdazo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * @Description: 水平滑动控件中的可点击项
 */
public class MyLiLinearLayout extends LinearLayout implements View.OnClickListener {

	/**
	 * Set by the owner through setIndex; items never given one all report 0.
	 */
	private int index;

	public MyLiLinearLayout(Context context) {
		super(context);
		// Registering itself makes the layout clickable; a click listener set later from outside
		// replaces this one and stops item reports.
		setOnClickListener(this);
		
	}

	public MyLiLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public MyLiLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored until a listener is set.
		if (onHorizontalScrollViewItemClickListener != null) {
			int index = getIndex();
			onHorizontalScrollViewItemClickListener
					.onHorizontalScrollViewItemClick(index);
		}
	}

	public OnHorizontalScrollViewItemClickListener onHorizontalScrollViewItemClickListener;

	public void setOnHorizontalScrollViewItemClickListener(
			OnHorizontalScrollViewItemClickListener onHorizontalScrollViewItemClickListener) {
		this.onHorizontalScrollViewItemClickListener = onHorizontalScrollViewItemClickListener;
	}

	// 功能：监听view被点击触发的事件
	public interface OnHorizontalScrollViewItemClickListener {
		void onHorizontalScrollViewItemClick(int position);
	}
}
