/*
 * Builds a text-only share request from the launching intent's "shareContent" extra and sends it
 * through the Weibo SDK, which opens the share screen. The outcome comes back to onResponse by one
 * of two routes: onNewIntent while this instance is alive, or handleWeiboResponse on the original
 * intent after the activity is recreated. The SDK instance is created and registered on every
 * onCreate before either route, because sending and response handling both go through it.
 * onResponse stores an outcome text in the shared MyApplication instance and then finishes.
 */
package com.valdazo.Activity.weiboapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;

/**
 * Opens the Weibo share screen as soon as it is first created, and finishes once a response arrives,
 * leaving a result description in MyApplication.
 */
public class WeiboEntryActivity extends FragmentActivityBase implements IWeiboHandler.Response {

    private Button regBtn;

    private Button gotoBtn;

    private Button launchBtn;

    private Button checkBtn;

    /**
     * Set in onCreate from the app key held by MyApplication; onNewIntent can use it without a
     * check because Android always runs onCreate first.
     */
    private IWeiboShareAPI mWeiboShareAPI = null;

    private static final int TIMELINE_SUPPORTED_VERSION = 553779201;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String weiboAppKey = MyApplication.getInstance().getWeiboAppId();

        // 创建微博 SDK 接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, weiboAppKey);

        // 注册第三方应用到微博客户端中，注册成功后该应用将显示在微博的应用列表中。
        // NOTE：请务必提前注册，即界面初始化的时候或是应用程序初始化时，进行注册
        mWeiboShareAPI.registerApp();

        // 当 Activity 被重新初始化时（该 Activity 处于后台时，可能会由于内存不足被杀掉了），
        // 需要调用 {@link IWeiboShareAPI#handleWeiboResponse} 来获取请求结果
        if (savedInstanceState != null) {
            // A non-null savedInstanceState means the activity is being recreated after its share
            // request was already sent, so only the pending response is handled.
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
            // Returning here skips building and sending a second request, which would otherwise
            // open the share screen again.
            return;
        }

        // 1. 初始化微博的分享消息（仅文本）
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj();

        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(this, request);
    }

    private static final int RETURN_MSG_TYPE_LOGIN = 1; // 登录
    private static final int RETURN_MSG_TYPE_SHARE = 2; // 分享

    /**
     * 得到文本
     */
    private TextObject getTextObj() {
        String shareContent;
        // The share text is the "shareContent" extra of the intent that started this activity; if
        // that key is absent, getString yields null text.
        Bundle extra = getIntent().getExtras();
        shareContent = extra.getString("shareContent");
        TextObject textObject = new TextObject();
        textObject.text = shareContent;
        return textObject;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 处理微博客户端返回的分享结果
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        if (baseResp != null) {
            // Only codes 0, 1 and 2 set a description; any other code, or a null response, leaves
            // the earlier description in MyApplication unchanged.
            switch (baseResp.errCode) {
                case 0:
                    // 标识分享成功
                    MyApplication.getInstance().setShareResultDesc(getResources().getString(R.string.sharedsuccessfully));
                    break;
                case 1:
                    // 用户取消了分享
                    MyApplication.getInstance().setShareResultDesc(getResources().getString(R.string.sharecancelled));
                    break;
                case 2:
                    // 分享失败
                    String error = baseResp.errMsg;
                    // On failure the SDK's own errMsg is stored as given instead of a string
                    // resource.
                    MyApplication.getInstance().setShareResultDesc(error);
                    break;
            }
        }

        // Reached for every delivered response, including null and unmatched codes, so the
        // activity closes once any result arrives.
        finish();
    }
}
