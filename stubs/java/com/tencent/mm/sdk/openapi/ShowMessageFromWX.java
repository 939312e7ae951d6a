// Stand-in for com.tencent.mm.sdk.openapi.ShowMessageFromWX, written for this app from its callers:
// the request type 4 the app's handler casts to; this stand-in never sends one.
package com.tencent.mm.sdk.openapi;

public final class ShowMessageFromWX {
	private ShowMessageFromWX() {
	}

	public static class Req extends BaseReq {
		@Override
		public int getType() {
			return 4;
		}
	}
}
