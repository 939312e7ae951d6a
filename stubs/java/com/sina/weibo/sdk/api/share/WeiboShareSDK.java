// Stand-in for com.sina.weibo.sdk.api.share.WeiboShareSDK, written for this app from its callers.
// There is no other app to share through: sendRequest answers success on the main thread, as an
// intent with the extras EXTRA_ERR_CODE (0) and EXTRA_ERR_MSG handed through handleWeiboResponse
// to the sending activity when it is an IWeiboHandler.Response.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class WeiboShareSDK {
	public static final String EXTRA_ERR_CODE = "weibo.errCode";
	public static final String EXTRA_ERR_MSG = "weibo.errMsg";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new Api();
	}

	private static final class Api implements IWeiboShareAPI {
		@Override
		public boolean registerApp() {
			return true;
		}

		@Override
		public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request) {
			if (!(activity instanceof IWeiboHandler.Response)) {
				return false;
			}
			final Intent answer = new Intent().putExtra(EXTRA_ERR_CODE, 0);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					handleWeiboResponse(answer, (IWeiboHandler.Response) activity);
				}
			});
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
			handler.onResponse(response);
			return true;
		}
	}
}
