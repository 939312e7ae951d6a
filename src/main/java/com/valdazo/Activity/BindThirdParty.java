/*
 * Manages the link between the user's account and WeChat through a switch and a nickname label.
 * When WeChat is installed, onCreate loads the current binding from the /http/my endpoint
 * (BindWechat command, List subcommand) and sets the switch and nickname. Turning the switch on
 * starts the base class's bind flow. When the activity resumes with mFirstAppear false,
 * onBindReturn takes the code stored on MyApplication, clears it and sends it to the server to
 * finish the bind. Turning the switch off asks for confirmation with tag 3. Confirming posts
 * message 1 to mHandler after 100 ms, which sends the Delete request, and cancelling flips the
 * switch back.
 */
package com.valdazo.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.widget.SwitchView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BindThirdParty extends FragmentActivityBase {

    /**
     * Both views are assigned only in initControls, which onCreate calls only when WeChat is
     * installed.
     */
    SwitchView mSwitchViewWeChat;
    TextView mTextViewWeChatNickname;

    /**
     * Created as a field of the activity, so it is bound to the thread that builds the activity.
     * Message what 1 runs the unbind request; other codes are ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    unbound();
                    break;
                default:
                    break;
            }
        }
    };

    public static void main(String[] args) {
    }

    @Override
    public void retry() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set title can not be accessed here, because  requestWindowFeature
        // should be called before setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bindthirdparty);
        super.initGesture();
        setCustomTitle(R.string.bindaccountlikewechat);


        boolean weChatInstalled = super.isWXAppInstalled();
        if (weChatInstalled) {
            // get current bound info from server
            initControls();
            getContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the progress dialog opened when the switch was turned on, then handles whatever
        // the bind flow left on the application object.
        if(!mFirstAppear) {
            dismissProgress();
            onBindReturn();
        }
    }

    private void initControls() {
        mSwitchViewWeChat = (SwitchView)findViewById(R.id.switchviewwechat);
        mTextViewWeChatNickname = (TextView)findViewById(R.id.nickname);

        mSwitchViewWeChat.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean open) {
                if (open) {
                    showProgress(getResources().getString(R.string.pleasewait));
                    // Records the Login action on the shared application object before the bind
                    // starts.
                    MyApplication.getInstance().setThirdPartyAction(Define.ThirdPartyAction.Login.getCode());
                    beginBind();
                } else {
                    // Tag 3 ties this confirmation to the tag checks in onPositiveButtonClicked
                    // and onNegativeButtonClicked.
                    final int tag = 3;
                    showAlertDialog(BindThirdParty.this, (String)getResources().getText(R.string.suretounboundwechat), tag);
                }
            }
        });
    }

    @Override
    protected void onPositiveButtonClicked(int tag) {
        if(3 == tag) {
            Handler handler = new Handler();
            // The unbind runs 100 ms later through UnbindRunnable, which posts message 1 to
            // mHandler.
            handler.postDelayed(new UnbindRunnable(), 100);
         }
    }

    @Override
    protected void onNegativeButtonClicked(int tag) {
        if(3 == tag) {
            // The switch has already moved to off, so inverting it restores the bound state when
            // the user cancels.
            mSwitchViewWeChat.setSwitchStatus(!mSwitchViewWeChat.getSwitchStatus());
        }
    }

    /**
     * An empty code turns the switch off. Otherwise the stored code is cleared before use, so a
     * later resume does not send it a second time.
     */
    private void onBindReturn() {
        MyApplication app = MyApplication.getInstance();
        String weChatCode = app.getWeChatCode();
        if (weChatCode.equalsIgnoreCase("")) {
            mSwitchViewWeChat.setSwitchStatus(false);
        } else {
            app.setWeChatCode("");
            getAccessToken(weChatCode);
        }
    }

    private void beginBind() {
        super.doBeginBind();
    }

    /**
     * Sends the BindWechat command with the code and auth parameters but no subcommand, which sets
     * it apart from the list and delete requests.
     */
    private void getAccessToken(String code){
        String url = "https://%s/http/my";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);

        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);

        RequestParams params = new RequestParams();
        params.put("command", Define.Command.BindWechat.getCode());
        super.addAuthPara(params);
        params.put("code", code);

        client.get(url,params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
              String text = new String(response);

                parserBindResult(text);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {
                // A network failure only shows a toast and leaves the switch in the on position.
                Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                }
            });
    }

    /**
     * On success the nickname is read from the nested weChatUserInfo object; on failure the switch
     * goes back to off. resultDesc is shown either way, unless a JSONException skips the tip.
     */
    private void parserBindResult(String text) {
        try {
            JSONObject result = new JSONObject(text);
            String resultId = result.getString("resultId");
            String resultDesc = result.getString("resultDesc");

            if (Helper.isSuccessful(resultId)) {

              JSONObject weChatUserInfoJson = (JSONObject) result.get("weChatUserInfo");
              String nickname = weChatUserInfoJson.getString("nickname");
              mTextViewWeChatNickname.setText(nickname);
            } else {
                mSwitchViewWeChat.setSwitchStatus(false);
            }

            super.showTip(resultDesc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the current binding. The body is made visible and the loading indicator hidden only
     * after a successful reply; a failure shows the retry error.
     */
    private void getContent(){
        String url = "https://%s/http/my";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);

        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);

        RequestParams params = new RequestParams();
        params.put("command", Define.Command.BindWechat.getCode());
        params.put("subcommand", Define.SubCommand.List.getCode());
        super.addAuthPara(params);

        client.get(url, params,new AsyncHttpResponseHandler() {

              @Override
              public void onStart() {
              }

              @Override
              public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String text = new String(response);
                parserCurrentBoundInfo(text);
                findViewById(R.id.body).setVisibility(View.VISIBLE);
                hideIndicator();
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {
                  showErrorWithRetry();
              }

              @Override
              public void onRetry(int retryNo) {
                  // called when request is retried
              }
          });
    }

    private void parserCurrentBoundInfo(String text){
        try {
            JSONObject result = new JSONObject(text);

            String key = "weChatUserInfo";
            // isNull is true both for a missing key and for a JSON null, and both are treated as
            // not bound.
            if (result.isNull(key)) {     
                mTextViewWeChatNickname.setText("");
                mSwitchViewWeChat.setSwitchStatus(false);
            } else {
                JSONObject weChatUserInfoJson = (JSONObject) result.get(key);
                String nickname = weChatUserInfoJson.getString("nickname");

                // An empty nickname also counts as not bound, but the empty value is still written
                // to the label below.
                if(nickname.equalsIgnoreCase(""))
                {
                    mSwitchViewWeChat.setSwitchStatus(false);
                } else {
                    mSwitchViewWeChat.setSwitchStatus(true);

                }
                mTextViewWeChatNickname.setText(nickname);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the Delete subcommand; on success the body is shown and the indicator hidden, just as
     * after the list request.
     */
    private void unbound()  {
        String url = "https://%s/http/my";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);

        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);

        RequestParams params = new RequestParams();
        params.put("command", Define.Command.BindWechat.getCode());
        params.put("subcommand", Define.SubCommand.Delete.getCode());
        super.addAuthPara(params);

        client.get(url, params, new AsyncHttpResponseHandler() {

              @Override
              public void onStart() {
              }

              @Override
              public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String text = new String(response);

                parserUnboundResult(text);

                findViewById(R.id.body).setVisibility(View.VISIBLE);
                hideIndicator();
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {
                showErrorWithRetry();
              }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    private void parserUnboundResult(String text) {
        try {
            JSONObject result = new JSONObject(text);
            // Result id "0" clears the nickname and leaves the switch off. Any other result turns
            // the switch back on, because the user had already switched it off.
            if (result.getString("resultId").equalsIgnoreCase("0")) {
                mTextViewWeChatNickname.setText("");
                mSwitchViewWeChat.setSwitchStatus(false);
            } else {
                mSwitchViewWeChat.setSwitchStatus(true);
            }

            String resultDesc = result.getString("resultDesc");

            super.showTip(resultDesc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delays the unbind by being posted with postDelayed, then passes the work to mHandler as
     * message 1.
     */
    class UnbindRunnable implements Runnable {
        @Override
        public void run() {
          mHandler.obtainMessage(1).sendToTarget();
        }
    }
}
