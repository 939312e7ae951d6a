/*
 * Turns each IUiListener callback into a message sent to the Handler given at construction, with
 * the response or the UiError as obj. The handling therefore runs on that Handler's thread.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.os.Handler;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

// QQ 分享回调：转给调用方的 Handler（0 完成，1 出错，2 取消）
public class BaseUIListener implements IUiListener {
	private static final int ON_COMPLETE = 0;
	private static final int ON_ERROR = 1;
	private static final int ON_CANCEL = 2;

	private Handler mHandler;

	public BaseUIListener(Context context, Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onComplete(Object response) {
		mHandler.obtainMessage(ON_COMPLETE, response).sendToTarget();
	}

	@Override
	public void onError(UiError error) {
		mHandler.obtainMessage(ON_ERROR, error).sendToTarget();
	}

	@Override
	public void onCancel() {
		// The cancel message carries no obj.
		mHandler.obtainMessage(ON_CANCEL).sendToTarget();
	}
}
