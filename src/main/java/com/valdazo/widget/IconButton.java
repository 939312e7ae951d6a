package com.valdazo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The play/pause button of the audio and video screens; its icon is a compound drawable set by the caller. */
public class IconButton extends Button {

	public IconButton(Context context) {
		super(context);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
