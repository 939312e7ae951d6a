// Stand-in for com.sina.weibo.sdk.api.share.BaseResponse, written for this app from its callers:
// the result of a share (errCode 0 success, 1 cancelled, 2 failed with errMsg).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
