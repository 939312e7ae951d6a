// Stand-in for com.tencent.mm.sdk.openapi.WXWebpageObject, written for this app from its callers:
// the web page a share points at.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
