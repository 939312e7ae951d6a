// Stand-in for com.tencent.android.tpush.XGPushRegisterResult, written for this app from its
// callers: the outcome of XGPushManager.registerPush, read from its broadcast.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushRegisterResult {
	private final String token;

	XGPushRegisterResult(Intent intent) {
		token = intent.getStringExtra(XGPushManager.EXTRA_TOKEN);
	}

	/** This device's push token. */
	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "XGPushRegisterResult [token=" + token + "]";
	}
}
