// Stand-in for com.sina.weibo.sdk.api.WeiboMultiMessage, written for this app from its callers: what a share sends.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
}
