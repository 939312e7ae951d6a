// Stand-in for com.tencent.tauth.IUiListener, written for this app from its callers: where
// Tencent reports the result of a share.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
