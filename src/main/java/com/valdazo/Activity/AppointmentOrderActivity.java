/*
 * Lets a logged-in user send a message with an appointment request for the order named by the
 * "orderCode" intent extra. The message field is restored from the "SETTINGInfos" preferences at
 * start and saved back on pause and after each submit, so an unsent draft survives leaving the
 * screen. Submit posts the code, message and TerminateType behind a progress dialog. mSubmtResult
 * records whether the server accepted the request, and the tip dialog's button closes the screen
 * only in that case.
 */
package com.valdazo.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.ProgressView;
import com.valdazo.common.Share;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentOrderActivity extends FragmentActivityBase {

    public ProgressView m_pProgressView;
    /**
     * Set true on any HTTP success, then cleared again for a non-zero resultId or a network
     * failure; onButtonOfTipDialogClicked reads it.
     */
    private boolean mSubmtResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appointmentorder);

        setCustomTitle(R.string.appointmentorder);

        Init();
        LoadHistoryData();
    }

    @Override
    public void onPause() {
        // The draft is saved on every pause, before the base class's pause handling.
        saveInfo();
        super.onPause();
    }

    protected void Init() {
        Button button = (Button)findViewById(R.id.submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Submit();
            }
        });
    }

    protected void LoadHistoryData() {
        // Mode 0 is private. An empty string is the default, so the first visit starts with a
        // blank field; the key matches the one saveInfo writes.
        SharedPreferences settings = getSharedPreferences("SETTINGInfos", 0);
        String message = settings.getString("APPOINTMENT_ORDER_MESSAGE", "");
        setYourMessage(message);
    }
    private void setYourMessage(String message) {
        EditText messageText = (EditText) findViewById(R.id.message);
        messageText.setText(message);
    }

    /**
     * Gives "" when the intent has no extras at all.
     */
    private String getOrderCode(){
        String ret = "";
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            ret = bundle.getString("orderCode");
        }
        return ret;
    }
    /**
     * No extras at all counts as coming from home; with extras, a missing "fromHome" flag gives
     * false.
     */
    private Boolean ifFromHome(){
        Boolean ret = false;
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            ret = bundle.getBoolean("fromHome");
        }else{
            ret = true;
        }
        return ret;
    }

    private String getYourMessage() {
        EditText messageText = (EditText) findViewById(R.id.message);
        return messageText.getText().toString();
    }

    protected void showProgress() {
        m_pProgressView = new ProgressView(this, R.string.submitting);
        m_pProgressView.setOnCancelListener(new ProgressView.OnCancelListener() {
            @Override
            public void onCancel(ProgressView dialog) {
                Log.i("progress", "cancel");
            }
        });
        m_pProgressView.show();
    }

    protected void Submit() {
        String url = "https://%s/http/MakeAnAppointmentWithOrder";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);

        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);

        // With an empty username nothing is sent or saved and no message is shown.
        String username = Share.getStringByKey(getApplicationContext(), "username");
        if (!"".equals(username)) {
            RequestParams params = new RequestParams();
            super.addAuthPara(params);

            String orderCode = getOrderCode();
            params.put("code", orderCode);
            params.put("message", getYourMessage());
            params.put("TerminateType", String.valueOf(4));
            // The progress dialog is shown before the post starts, and both callbacks dismiss it.
            showProgress();

            client.post(url, params, new AsyncHttpResponseHandler() {
  
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    mSubmtResult = true;
                    m_pProgressView.dismiss();

                    String text = new String(response);
                    JSONObject json;
                    try {
                        json = new JSONObject(text);
                        String resultId = json.getString("resultId");
                        String resultDesc = json.getString("resultDesc");

                        // The result id "0" means accepted; confirmSuccess shows resultDesc, and
                        // since mSubmtResult is still true, the dialog button then closes the
                        // screen.
                        if ("0".equals(resultId)) {
                            confirmSuccess(resultDesc);
                        } else {
                            mSubmtResult = false;
                            m_pProgressView.dismiss();
                            showTipDialog(AppointmentOrderActivity.this, resultDesc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
      
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {
                    mSubmtResult = false;
                    m_pProgressView.dismiss();
                    showTipDialog(AppointmentOrderActivity.this, getString(R.string.error_network_problem));
                }
            });
            // The draft is saved right after the post starts, without waiting for the reply.
            saveInfo();
        }
    }

    private void saveInfo() {
        String message = getYourMessage();

        SharedPreferences.Editor editor = getSharedPreferences("SETTINGInfos", 0).edit();
        editor.putString("APPOINTMENT_ORDER_MESSAGE", message).commit();
    }

    @Override
    protected void onButtonOfTipDialogClicked() {
        if (mSubmtResult)
            finish();
    }

    protected void confirmSuccess(String resultDesc) {
        super.showTipDialog(this, resultDesc);
    }


    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press is checked, not auto-repeats. From home, dialog() is shown and
        // super.onKeyDown is not called, so the press is not passed on to the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            boolean fromHome = ifFromHome();
            if(true == fromHome){
              dialog();

                return false;
            }

        }

        return super.onKeyDown(keyCode, event);
    }

}
