// Stand-in for com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest, written for this app
// from its callers: a share request.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
	public String transaction;
	public WeiboMultiMessage multiMessage;
}
