/*
 * A ListView subclass that only forwards the three standard constructors and adds no behaviour of
 * its own.
 */
package com.valdazo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewNested extends ListView {

	public ListViewNested(Context context) {
		super(context);
	}
	
	public ListViewNested(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ListViewNested(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
