// Small stand-in for the push service side of com.tencent.android.tpush, written for this app (it
// is not an Android Service, and the app never calls it): a run calls these to deliver a message to
// a device registered by XGPushManager.registerPush, as broadcasts to the app's receiver like the
// service's own. Nothing reaches an unregistered device. No notification is drawn.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

public final class XGPushService {
	private XGPushService() {
	}

	/** A text (pass-through) message: reaches XGPushBaseReceiver.onTextMessage. */
	public static void deliverTextMessage(Context context, String title, String content, String customContent) {
		deliver(context, XGPushManager.TYPE_TEXT, 0L, title, content, customContent, null);
	}

	/** A notification shown: reaches onNotifactionShowedResult. activity: class a click opens, or null. */
	public static void showNotification(Context context, long msgId, String title, String content,
			String customContent, String activity) {
		deliver(context, XGPushManager.TYPE_SHOWED, msgId, title, content, customContent, activity);
	}

	/**
	 * A notification clicked: reaches onNotifactionClickedResult, and when activity is given starts it
	 * (new task) with the click in its intent, which XGPushManager.onActivityStarted then gives back.
	 */
	public static void clickNotification(Context context, long msgId, String title, String content,
			String customContent, String activity) {
		Intent click = deliver(context, XGPushManager.TYPE_CLICKED, msgId, title, content, customContent, activity);
		if (click != null && activity != null) {
			click.setAction(null);
			click.setPackage(null);
			click.setClassName(context.getPackageName(), activity);
			click.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(click);
		}
	}

	private static Intent deliver(Context context, int type, long msgId, String title, String content,
			String customContent, String activity) {
		if (!XGPushManager.isRegistered(context)) {
			return null;
		}
		Intent intent = new Intent(XGPushManager.ACTION_PUSH_MESSAGE);
		intent.putExtra(XGPushManager.EXTRA_TYPE, type);
		intent.putExtra(XGPushManager.EXTRA_MSG_ID, msgId);
		intent.putExtra(XGPushManager.EXTRA_TITLE, title);
		intent.putExtra(XGPushManager.EXTRA_CONTENT, content);
		intent.putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, customContent);
		intent.putExtra(XGPushManager.EXTRA_ACTIVITY, activity);
		XGPushManager.send(context, new Intent(intent));
		return intent;
	}
}
