// Stand-in for com.tencent.mm.sdk.openapi.BaseReq, written for this app from its callers: a request
// between the app and the com.tencent.mm app; getType() tells which.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public abstract int getType();
}
