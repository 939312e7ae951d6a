// Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory, written for this app from its callers.
// The IWXAPI it makes asks the PackageManager whether the com.tencent.mm package is installed, and
// when it is, answers sendReq the way that app does: it starts <package>.wxapi.WXEntryActivity of
// this app with the response in the extras EXTRA_RESP_TYPE (request type: 1 login, 2 share),
// EXTRA_ERR_CODE (0: success) and, for a login, EXTRA_TOKEN (a code naming the phone's WeChat user,
// made once and kept on the device, as the push stand-in keeps its token); handleIntent reads
// them back into a SendAuth.Resp or SendMessageToWX.Resp for the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public class WXAPIFactory {
	public static final String EXTRA_RESP_TYPE = "wxapi.respType";
	public static final String EXTRA_ERR_CODE = "wxapi.errCode";
	public static final String EXTRA_TOKEN = "wxapi.token";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api(context);
	}

	private static final class Api implements IWXAPI {
		private final Context context;

		Api(Context context) {
			this.context = context;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			int type = req.getType();
			if ((type != SendAuth.TYPE && type != SendMessageToWX.TYPE) || !isWXAppInstalled()) {
				return false;
			}
			String pkg = context.getPackageName();
			Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			answer.putExtra(EXTRA_RESP_TYPE, type);
			answer.putExtra(EXTRA_ERR_CODE, 0);
			if (type == SendAuth.TYPE) {
				answer.putExtra(EXTRA_TOKEN, weChatUser());
			}
			if (!(context instanceof Activity)) {
				answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(answer);
			return true;
		}

		private String weChatUser() {
			SharedPreferences prefs = context.getSharedPreferences("wxapi", 0);
			String user = prefs.getString("user", null);
			if (user == null) {
				user = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("user", user).commit();
			}
			return user;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_RESP_TYPE)) {
				return false;
			}
			BaseResp resp;
			if (intent.getIntExtra(EXTRA_RESP_TYPE, 0) == SendAuth.TYPE) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.token = intent.getStringExtra(EXTRA_TOKEN);
				resp = auth;
			} else {
				resp = new SendMessageToWX.Resp();
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			handler.onResp(resp);
			return true;
		}
	}
}
