// Stand-in for com.sina.weibo.sdk.api.share.IWeiboHandler, written for this app from its callers.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}
