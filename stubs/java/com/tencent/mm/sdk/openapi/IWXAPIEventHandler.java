// Stand-in for com.tencent.mm.sdk.openapi.IWXAPIEventHandler, written for this app from its callers:
// what IWXAPI.handleIntent hands requests and responses to.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
