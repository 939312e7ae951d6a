// Stand-in for com.tencent.android.tpush.XGPushManager, written for this app from its callers.
// There is no push service behind it: registerPush gives this device a random token (made once,
// kept in SharedPreferences "tpush") and, like unregisterPush, answers by a broadcast to the app's
// own receiver (an XGPushBaseReceiver declared in the manifest for ACTION_FEEDBACK and
// ACTION_PUSH_MESSAGE). Messages come from XGPushService, the side a run drives.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
	static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	static final String EXTRA_TYPE = "tpush.type";
	static final String EXTRA_ERROR_CODE = "tpush.errorCode";
	static final String EXTRA_TOKEN = "tpush.token";
	static final String EXTRA_MSG_ID = "tpush.msgId";
	static final String EXTRA_TITLE = "tpush.title";
	static final String EXTRA_CONTENT = "tpush.content";
	static final String EXTRA_CUSTOM_CONTENT = "tpush.customContent";
	static final String EXTRA_ACTIVITY = "tpush.activity";

	static final int TYPE_REGISTER = 1;
	static final int TYPE_UNREGISTER = 2;
	static final int TYPE_TEXT = 3;
	static final int TYPE_SHOWED = 4;
	static final int TYPE_CLICKED = 5;

	public static void registerPush(Context context) {
		SharedPreferences prefs = prefs(context);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
		}
		prefs.edit().putString("token", token).putBoolean("registered", true).commit();
		Intent intent = new Intent(ACTION_FEEDBACK);
		intent.putExtra(EXTRA_TYPE, TYPE_REGISTER);
		intent.putExtra(EXTRA_ERROR_CODE, 0);
		intent.putExtra(EXTRA_TOKEN, token);
		send(context, intent);
	}

	public static void unregisterPush(Context context) {
		prefs(context).edit().putBoolean("registered", false).commit();
		Intent intent = new Intent(ACTION_FEEDBACK);
		intent.putExtra(EXTRA_TYPE, TYPE_UNREGISTER);
		intent.putExtra(EXTRA_ERROR_CODE, 0);
		send(context, intent);
	}

	/** The clicked notification that opened this activity, or null when it was opened otherwise. */
	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent != null && intent.getIntExtra(EXTRA_TYPE, 0) == TYPE_CLICKED) {
			return new XGPushClickedResult(intent);
		}
		return null;
	}

	static boolean isRegistered(Context context) {
		return prefs(context).getBoolean("registered", false);
	}

	static void send(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
	}
}
