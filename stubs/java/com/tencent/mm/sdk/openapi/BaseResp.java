// Stand-in for com.tencent.mm.sdk.openapi.BaseResp, written for this app from its callers: the
// answer to a request; errCode 0 is success, getType() is the type of the request answered.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
