// Stand-in for com.alipay.sdk.app.PayTask, written for this app from its callers. It is a billing
// stand-in: no payment is ever made, and pay() always answers unpaid (resultStatus 6001, the
// order was not paid). It has no way to answer otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

public final class PayTask {
	public PayTask(Activity activity) {
	}

	/** Called off the main thread; returns the result text common/PayResult reads. */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={未支付};result={}";
	}
}
