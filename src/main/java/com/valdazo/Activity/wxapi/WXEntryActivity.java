/*
 * Serves as the callback target for the WeChat SDK: onCreate and onNewIntent both pass their
 * intent to handleIntent, which calls back onReq for requests from WeChat or onResp for results of
 * earlier login or share calls. onResp branches on the result code and response type. It stores a
 * login token through setWeChatBindResult, or an outcome description in MyApplication, and resets
 * the third-party action state where the branch requires it. Every onResp branch ends in finish.
 * The third-party action read from MyApplication decides whether a cancellation is reported as a
 * cancelled login or a cancelled share.
 */
package com.valdazo.Activity.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.common.Define;

public class WXEntryActivity extends FragmentActivityBase implements IWXAPIEventHandler {

    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    private static final int RETURN_MSG_TYPE_SHARE = 2;

    private Button regBtn;

    private Button gotoBtn;

    private Button launchBtn;

    private Button checkBtn;

    private IWXAPI api;
    /**
     * Initialized at construction, before onCreate runs, so MyApplication.getInstance must already
     * return a usable instance when this activity is created.
     */
    private String appId = MyApplication.getInstance().getWeChatOpenAppId();

    private static final int TIMELINE_SUPPORTED_VERSION = 553779201;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        api = WXAPIFactory.createWXAPI(this, appId, false);
        // 第一次启动 Activity 的时候一定要调用 handleIntent，如果没有实现 onNewIntent 的话则会把第二次的 Intent 全部丢弃
        api.handleIntent(getIntent(), this);
    }

    /**
     * It may be invoked after onCreate
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery, so later reads see this
        // intent rather than the one that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        // Requests are routed by type; only types 3 and 4 reach a handler, and every other type
        // falls through to default.
        switch (req.getType()) {
            case 3: // 从微信获取消息
                goToGetMsg();
                break;
            case 4: // 微信展示消息
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        // errCode 0 branches further by response type, -4 and -2 store a failure or cancel text,
        // and any other code finishes without touching MyApplication.
        switch (resp.errCode) {
            case 0:
                int type = resp.getType();
                switch (type) {
                    case RETURN_MSG_TYPE_LOGIN:  //授权登录
                        // 登录返回的 resp 是 SendAuth.Resp 类型
                        String code = ((SendAuth.Resp) resp).token;
                        super.setWeChatBindResult(code);
                        MyApplication.getInstance().setThirdPartyAction(Define.ThirdPartyAction.Nothing.getCode()); // 登录或绑定已完成
                        // 回调完毕后执行 finish()
                        finish();
                        break;
                    case RETURN_MSG_TYPE_SHARE:  //分享成功
                        // A successful share sets only the description; unlike the login branch,
                        // it leaves the third-party action as it was.
                        MyApplication.getInstance().setShareResultDesc(getResources().getString(R.string.sharedsuccessfully));
                        finish();
                        break;
                    default:
                        finish();
                        break;
                }
                break;
            case -4:
                //分享失败
                MyApplication.getInstance().setShareResultDesc(getResources().getString(R.string.failedtoshare));
                finish();
                break;
            case -2:
                //用户取消
                int action = MyApplication.getInstance().getThirdPartyAction();
                String shareDesc;
                // The stored action picks the message: Login gives the generic cancelled text, and
                // any other value gives the share-cancelled text.
                if (Define.ThirdPartyAction.Login.getCode() == action) // 取消登录
                {
                    shareDesc = getResources().getString(R.string.actioncancelled);
                } else {
                    shareDesc = getResources().getString(R.string.sharecancelled);
                }
                // The reset comes after the action is read, so the check above still sees the
                // value that was stored before the cancel.
                MyApplication.getInstance().setThirdPartyAction(Define.ThirdPartyAction.Nothing.getCode()); // 设置未进行任何第三方操作
                MyApplication.getInstance().setShareResultDesc(shareDesc);
                finish();
                break;
            default:
                finish();
                break;
        }

    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }

    private void goToGetMsg() {
    }

}
