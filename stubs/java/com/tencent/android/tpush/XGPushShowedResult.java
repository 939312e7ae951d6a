// Stand-in for com.tencent.android.tpush.XGPushShowedResult, written for this app from its
// callers: a notification that was shown, read from its broadcast.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushShowedResult {
	private final long msgId;
	private final String title;
	private final String content;
	private final String activity;

	XGPushShowedResult(Intent intent) {
		msgId = intent.getLongExtra(XGPushManager.EXTRA_MSG_ID, 0L);
		title = intent.getStringExtra(XGPushManager.EXTRA_TITLE);
		content = intent.getStringExtra(XGPushManager.EXTRA_CONTENT);
		activity = intent.getStringExtra(XGPushManager.EXTRA_ACTIVITY);
	}

	public long getMsgId() {
		return msgId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/** 1 when a click opens an activity of the app (see getActivity()), else 0. */
	public int getNotificationActionType() {
		return activity == null ? 0 : 1;
	}

	/** Class name of the activity a click opens, or null. */
	public String getActivity() {
		return activity;
	}

	@Override
	public String toString() {
		return "XGPushShowedResult [msgId=" + msgId + ", title=" + title + ", content=" + content + ", activity=" + activity + "]";
	}
}
