package com.valdazo.common;

import android.os.Build;

public class Env {

	/** Below Android 7, a file:// Uri may still be handed to another app (the camera). */
	public static boolean isLowVersion() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
	}
}
