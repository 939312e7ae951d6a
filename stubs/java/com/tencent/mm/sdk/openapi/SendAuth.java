// Stand-in for com.tencent.mm.sdk.openapi.SendAuth, written for this app from its callers: a login
// (authorisation) request, and its response carrying the code in token.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {
	static final int TYPE = 1;

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {
		public String token;

		@Override
		public int getType() {
			return TYPE;
		}
	}
}
