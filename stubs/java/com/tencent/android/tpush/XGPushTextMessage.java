// Stand-in for com.tencent.android.tpush.XGPushTextMessage, written for this app from its
// callers: a text (pass-through) message, read from its broadcast.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushTextMessage {
	private final String title;
	private final String content;
	private final String customContent;

	XGPushTextMessage(Intent intent) {
		title = intent.getStringExtra(XGPushManager.EXTRA_TITLE);
		content = intent.getStringExtra(XGPushManager.EXTRA_CONTENT);
		customContent = intent.getStringExtra(XGPushManager.EXTRA_CUSTOM_CONTENT);
	}

	/** The JSON text the sender attached. */
	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
