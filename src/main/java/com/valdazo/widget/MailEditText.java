/*
 * An expandable edit text that turns its search on while the input contains an @ and supplies a
 * fixed host URL for it.
 */
package com.valdazo.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MailEditText extends BaseExpandableEditText {

	
	public MailEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MailEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MailEditText(Context context) {
		super(context);
	}

	@Override
	void inputChanged(String input) {
		// The flag is recomputed on each change, so deleting the @ turns search off again.
		mIsShowSearch = input.contains("@");
	}
	
	@Override
	protected boolean isShowSearch() {
		return mIsShowSearch;
	}
	@Override
	protected String getSearchUrl() {
		String url = "https://%s/http/emailprovider" ;
		return String.format(url, "www.mailhost.example");
	}
}
