// Small replacement for com.shizhefei.view.indicator.transition.OnTransitionTextListener, written
// for this app from its callers: the text colour and size (sp) ScrollIndicatorView gives a tab that
// is a TextView, by whether it is selected.
package com.shizhefei.view.indicator.transition;

import android.view.View;
import android.widget.TextView;

public class OnTransitionTextListener {
	private boolean hasColor;
	private int selectColor;
	private int unSelectColor;
	private float selectSize;
	private float unSelectSize;

	public OnTransitionTextListener setColor(int selectColor, int unSelectColor) {
		hasColor = true;
		this.selectColor = selectColor;
		this.unSelectColor = unSelectColor;
		return this;
	}

	public OnTransitionTextListener setSize(float selectSize, float unSelectSize) {
		this.selectSize = selectSize;
		this.unSelectSize = unSelectSize;
		return this;
	}

	public void onTransition(View tab, boolean selected) {
		if (!(tab instanceof TextView)) {
			return;
		}
		TextView text = (TextView) tab;
		if (hasColor) {
			text.setTextColor(selected ? selectColor : unSelectColor);
		}
		float size = selected ? selectSize : unSelectSize;
		if (size > 0) {
			text.setTextSize(size);
		}
	}
}
