package com.valdazo.common;

public class StringUtil {

	/** True for null, "" and text made only of blanks. */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
