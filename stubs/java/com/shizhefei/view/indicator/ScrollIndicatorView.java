// Small replacement for com.shizhefei.view.indicator.ScrollIndicatorView, written for this app from
// its callers: a horizontal strip of the tab views an IndicatorViewPager's adapter gives. The
// selected tab gets the OnTransitionTextListener's look, the ColorBar under it, and is scrolled into view.
package com.shizhefei.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

public class ScrollIndicatorView extends HorizontalScrollView {
	private final LinearLayout tabs;
	private final Paint barPaint = new Paint();
	private OnTransitionTextListener transition;
	private ColorBar scrollBar;
	private int selected = -1;

	public ScrollIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabs = new LinearLayout(context);
		tabs.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnTransitionListener(OnTransitionTextListener listener) {
		transition = listener;
		select(selected);
	}

	public void setScrollBar(ColorBar bar) {
		scrollBar = bar;
		invalidate();
	}

	/** Makes the tabs anew from the adapter (reusing the old views); a click on one shows its page. */
	void setTabs(IndicatorViewPager.IndicatorFragmentPagerAdapter adapter, final ViewPager pager) {
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < tabs.getChildCount() ? tabs.getChildAt(i) : null;
			View tab = adapter.getViewForTab(i, old, tabs);
			if (tab != old) {
				if (old != null) {
					tabs.removeViewAt(i);
				}
				tabs.addView(tab, i);
			}
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
		}
		while (tabs.getChildCount() > count) {
			tabs.removeViewAt(count);
		}
		select(pager.getCurrentItem());
	}

	void select(int position) {
		selected = position;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i);
			tab.setSelected(i == position);
			if (transition != null) {
				transition.onTransition(tab, i == position);
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				View tab = tabs.getChildAt(selected);
				if (tab != null) {
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			}
		});
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The bar jumps straight to the selected tab in this stub and is drawn under its full
		// width; it does not slide along with the pages while they are dragged, as the library's
		// slide bars do.
		View tab = tabs.getChildAt(selected);
		if (scrollBar != null && tab != null) {
			barPaint.setColor(scrollBar.getColor());
			int left = tabs.getLeft() + tab.getLeft();
			canvas.drawRect(left, getHeight() - scrollBar.getHeight(), left + tab.getWidth(), getHeight(), barPaint);
		}
	}
}
