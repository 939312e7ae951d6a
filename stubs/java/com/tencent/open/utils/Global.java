// Stand-in for com.tencent.open.utils.Global, written for this app from its callers: the app's
// SharedPreferences, reached without a Context at hand (through the app's MyApplication).
package com.tencent.open.utils;

import android.content.SharedPreferences;

import com.valdazo.Activity.MyApplication;

public class Global {
	public static SharedPreferences getSharedPreferences(String name, int mode) {
		return MyApplication.getInstance().getSharedPreferences(name, mode);
	}
}
