// Stand-in for com.tencent.mm.sdk.openapi.WXMediaMessage, written for this app from its callers:
// what a share sends (a web page, its title, description and thumbnail).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public final WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
