// Stand-in for com.tencent.android.tpush.XGPushClickedResult, written for this app from its
// callers: a notification that was clicked, read from the broadcast or the opened activity's intent.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult {
	private final long msgId;
	private final String title;
	private final String customContent;

	XGPushClickedResult(Intent intent) {
		msgId = intent.getLongExtra(XGPushManager.EXTRA_MSG_ID, 0L);
		title = intent.getStringExtra(XGPushManager.EXTRA_TITLE);
		customContent = intent.getStringExtra(XGPushManager.EXTRA_CUSTOM_CONTENT);
	}

	/** 0: the notification was clicked (the only kind this stand-in delivers). */
	public long getActionType() {
		return 0L;
	}

	/** The JSON text the sender attached. */
	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult [msgId=" + msgId + ", title=" + title + ", customContent=" + customContent + "]";
	}
}
