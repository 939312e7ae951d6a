/*
 * EditText with the same clear-icon behaviour as BaseExpandableEditText but without suggestions.
 * After each text change, the right drawable becomes the delete icon when text is present and is
 * removed when the field is empty. Lifting a finger within the icon width plus 10 px of the right
 * edge clears the text. The setCompoundDrawables override caches the right drawable that
 * onTouchEvent hit-tests against.
 */
package com.valdazo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.valdazo.Activity.R;
import com.valdazo.common.StringUtil;

public class ExpandableEditText extends EditText{

	private Drawable rightDrawable;
	private Rect rect;

	
	public ExpandableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		changeEvent(context, attrs);
	}

	public ExpandableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		changeEvent(context, attrs);
	}

	public ExpandableEditText(Context context) {
		super(context);
		changeEvent(context, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP) {
            if(rightDrawable != null) {
                rect = rightDrawable.getBounds();
                final int x = (int) event.getX();
                int ex = getWidth();
                int iw = rect.width();
                // For example, a 300 px wide field with a 36 px icon clears when x is above 254.
                if (x > ex - iw - 10) {
                	setText("");
                    // The lift reaches the base class as a cancel instead.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
        }
        return super.onTouchEvent(event);
	}
	
	@Override
    public void setCompoundDrawables(Drawable left, Drawable top,
                                     Drawable right, Drawable bottom) {
        // Only non-null values are cached, so the tap zone remains after the icon is removed.
        if(right != null)
            this.rightDrawable = right;
        super.setCompoundDrawables(left, top, right, bottom);
    }
	
	@Override
	protected void finalize() throws Throwable {
		rightDrawable = null;
		rect = null;
		super.finalize();
	}

	/*
	 * 初始化属性，监听文本变化以显示或隐藏清除图标
	 */
	private void changeEvent(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableEditText);
		typedArray.recycle();
		addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Index 0 is the left drawable, kept so only the right side changes. Intrinsic
				// bounds, set through the override above, give the icon the width that
				// onTouchEvent uses.
				Drawable leftDrawable = getCompoundDrawables()[0];
				if (StringUtil.isEmpty(getText().toString())) {
					setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
				}else {
					setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, 
							getResources().getDrawable(R.drawable.delete_icon_normal), null);
				}
			}
		});
	}
}
