/*
 * Forwards each scroll change of the ScrollView to every registered listener, passing only the new
 * vertical offset.
 */
package com.valdazo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/** A ScrollView that reports its vertical scroll position to its listeners. */
public class MyScrollView extends ScrollView {
	private final List<onScrollChangedListener> mListeners = new ArrayList<onScrollChangedListener>();

	public interface onScrollChangedListener {
		void onScrollChanged(int scrollY);
	}

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addOnScrollChangedListener(onScrollChangedListener listener) {
		// A listener already in the list is not added again, so registering it twice still gives
		// one call per change.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Listeners are called in the order they were added, after the superclass has handled the
		// change.
		for (onScrollChangedListener listener : mListeners) {
			listener.onScrollChanged(t);
		}
	}
}
