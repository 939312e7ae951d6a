package com.valdazo.common;

import android.app.ProgressDialog;
import android.content.Context;

/** The download progress dialog of the update screen: a horizontal bar that the user may cancel. */
public class CommonProgressDialog extends ProgressDialog {

	public CommonProgressDialog(Context context) {
		super(context);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}
}
