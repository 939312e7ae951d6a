// Stand-in for com.tencent.android.tpush.XGPushBaseReceiver, written for this app from its
// callers: the app's push receiver extends it; onReceive turns the broadcasts sent by
// XGPushManager and XGPushService into these callbacks. Tags are never set by the app, so the two
// tag callbacks are only declared.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int errorCode = intent.getIntExtra(XGPushManager.EXTRA_ERROR_CODE, 0);
		switch (intent.getIntExtra(XGPushManager.EXTRA_TYPE, 0)) {
		case XGPushManager.TYPE_REGISTER:
			onRegisterResult(context, errorCode, new XGPushRegisterResult(intent));
			break;
		case XGPushManager.TYPE_UNREGISTER:
			onUnregisterResult(context, errorCode);
			break;
		case XGPushManager.TYPE_TEXT:
			onTextMessage(context, new XGPushTextMessage(intent));
			break;
		case XGPushManager.TYPE_SHOWED:
			onNotifactionShowedResult(context, new XGPushShowedResult(intent));
			break;
		case XGPushManager.TYPE_CLICKED:
			onNotifactionClickedResult(context, new XGPushClickedResult(intent));
			break;
		default:
			break;
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);
}
