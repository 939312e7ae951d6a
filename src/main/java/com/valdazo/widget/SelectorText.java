/*
 * A TextView with an arrow on its right that shows an up arrow and the highlight colour while
 * chosen, and a down arrow otherwise. setSelectText resets it to black text with the down arrow.
 * The arrow drawables are static, so each construction reloads them and all instances share the
 * latest pair.
 */
package com.valdazo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdazo.Activity.R;

public class SelectorText extends TextView{
	private boolean isChoosed = false;
	private static Drawable triangleDown ;
	private static Drawable triangleUp ;
	
	public SelectorText(Context context) {
		super(context);
		
		triangleDown = context.getResources().getDrawable(R.drawable.triangle_down);
		triangleUp = context.getResources().getDrawable(R.drawable.triangle_up);
		
		// setCompoundDrawables draws with the bounds already set on each drawable, so they must be
		// sized first.
		triangleDown.setBounds(0, 0, triangleDown.getMinimumWidth(), triangleDown.getMinimumHeight());
		triangleUp.setBounds(0, 0, triangleUp.getMinimumWidth(), triangleUp.getMinimumHeight());
		setCompoundDrawables(null, null, triangleDown, null);
	}
	
	public SelectorText(Context context,AttributeSet attrs){
		super(context,attrs);
		triangleDown = context.getResources().getDrawable(R.drawable.triangle_down);
		triangleUp = context.getResources().getDrawable(R.drawable.triangle_up);
		
		// Here both arrows are sized as squares of their minimum height, unlike the one-argument
		// constructor, which uses width by height.
		triangleDown.setBounds(0, 0, triangleDown.getMinimumHeight(), triangleDown.getMinimumHeight());
		triangleUp.setBounds(0, 0, triangleUp.getMinimumHeight(), triangleUp.getMinimumHeight());
		setCompoundDrawables(null, null, triangleDown, null);
	}
	
	public void setChoosed(boolean isChoosed) {
		this.isChoosed = isChoosed;
		if(isChoosed) {
			setTextColor(getResources().getColor(R.color.highlightcolor));
			setCompoundDrawables(null, null, triangleUp, null);
		} else {
			// Only the arrow changes here; the highlight colour stays until setSelectText sets
			// black.
			setCompoundDrawables(null, null, triangleDown, null);
		}
	}
	
	public boolean isChoosed() {
		return isChoosed;
	}
	
	public void setSelectText(String selectText) {
		setTextColor(Color.BLACK);
		setText(selectText);
		setCompoundDrawables(null, null, triangleDown, null);
		isChoosed = false;
	}
	
	
}
