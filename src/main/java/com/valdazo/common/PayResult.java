/*
 * Pulls the three braced values out of the raw pay result string; a missing key, a null string or
 * empty braces give an empty string.
 */
package com.valdazo.common;

/** The pay result text: resultStatus={9000};memo={...};result={...} */
public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		resultStatus = value(rawResult, "resultStatus");
		result = value(rawResult, "result");
		memo = value(rawResult, "memo");
	}

	private static String value(String raw, String key) {
		String prefix = key + "={";
		int start = raw == null ? -1 : raw.indexOf(prefix);
		if (start < 0) {
			return "";
		}
		start += prefix.length();
		// A value ends at the next "};", and the last field has none after it, so it ends at the
		// final "}". With resultStatus={9000};memo={};result={ok}, result is "ok", and memo is ""
		// because its end equals its start.
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		return end < start ? "" : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	@Override
	public String toString() {
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}
}
