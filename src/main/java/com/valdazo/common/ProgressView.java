/*
 * Wraps a ProgressDialog that the back key can cancel but a touch outside cannot, and passes that
 * cancel on to an optional listener with this wrapper as its argument.
 */
package com.valdazo.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A cancelable "please wait" dialog with a message. */
public class ProgressView {
	private final Context mContext;
	private final ProgressDialog mDialog;
	private OnCancelListener mOnCancelListener;

	public interface OnCancelListener {
		void onCancel(ProgressView progressView);
	}

	public ProgressView(Context context, int resId) {
		this(context, context.getString(resId));
	}

	public ProgressView(Context context, String message) {
		mContext = context;
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(message);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mOnCancelListener != null) {
					mOnCancelListener.onCancel(ProgressView.this);
				}
			}
		});
	}

	public void setOnCancelListener(OnCancelListener listener) {
		mOnCancelListener = listener;
	}

	public void show() {
		// Skips showing for an Activity that is finishing; a context that is not an Activity
		// always gets the show call.
		if (!(mContext instanceof Activity) || !((Activity) mContext).isFinishing()) {
			mDialog.show();
		}
	}

	public void dismiss() {
		// The isShowing check lets dismiss run repeatedly, or before show, without effect.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
