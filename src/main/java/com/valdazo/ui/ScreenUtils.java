package com.valdazo.ui;

import android.widget.Toast;

import com.valdazo.Activity.MyApplication;

public class ScreenUtils {

	/** A short toast through the application context, for callers without a Context. */
	public static void showDefaultToast(String text) {
		Toast.makeText(MyApplication.mContext, text, Toast.LENGTH_SHORT).show();
	}
}
