/*
 * Lets the user sign in either with a username and password or through WeChat authorization, and
 * both paths end in the same "login" command sent to the server by isLogin. The login button
 * checks both fields, sets mloginByUserName and calls isLogin directly. The WeChat button shows
 * progress and starts a bind in the base class. On a later onResume, onBindReturn takes the
 * authorization code stored in MyApplication and sends the LoginByWeChat command. That reply
 * either stores a session key and calls isLogin with empty credentials, or offers registration.
 * isSuccess parses the login reply, stores counts and login state, and returns RESULT_OK to the
 * caller unless the "from" extra is "HomeActivity".
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.CommonUtils;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.common.ProgressView;
import com.valdazo.common.Share;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivityBase {

	private MyApplication app;
	/**
	 * Alert-dialog tag that onPositiveButtonClicked routes to register(); it shares the value 2
	 * with REQUEST_CODE_REGISTER, but the two are used by separate mechanisms.
	 */
	protected static final int TAG_REGISTER = 2;
	/**
	 * Request code for the registration activity, checked in onActivityResult.
	 */
	protected static final int REQUEST_CODE_REGISTER = 2;
	
	/**
	 * Value of the "from" intent extra, or empty if it is absent; "HomeActivity" makes back show
	 * an exit confirmation and keeps this activity open after a successful login.
	 */
	private String from = "";
	private EditText userNameText;
	private EditText passwordText;
	private Button loginButton;
	private Button loginButtonByWechat;
	/**
	 * Stays empty until a WeChat login returns a session key; every login request sends it as
	 * "sessionKey".
	 */
	private String mSessionKey = "";

	public ProgressView m_pProgressView;
	/**
	 * True only on the username path; when true, a successful login reply clears the stored
	 * "sessionkey" preference.
	 */
	private boolean mloginByUserName = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		app = MyApplication.getInstance();
		hideIndicator();

		if (getIntent().getStringExtra("from") != null) {
			from = getIntent().getStringExtra("from");
		}

		userNameText = (EditText) findViewById(R.id.username);
		// Prefills the username saved in preferences by an earlier login.
		userNameText.setText("" + Share.getStringByKey(getApplicationContext(), "username"));
		passwordText = (EditText) findViewById(R.id.password);

		loginButton = (Button) findViewById(R.id.loginbutton);
		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// get username and password
				String userName = userNameText.getText().toString();
				String password = passwordText.getText().toString();

				// If either field is empty, no request is sent and the keyboard is shown on the
				// username field instead.
				if (userName.length() == 0 || password.length() == 0){
					// show soft input
					CommonUtils.showSoftInput(userNameText);
					return;
				}
				
				// hide soft input
				CommonUtils.hideSoftInput(LoginActivity.this);
				
				mloginByUserName = true;
				
				// login 
				isLogin(userName, password);
			}
		});
		
		initControls();
	}
	
	private void beginBind() {
		super.doBeginBind();
	}
	
	/**
	 * Runs from onResume on every appearance after the first; an empty WeChat code means no
	 * authorization is pending, so only the progress dialog is dismissed.
	 */
	private void onBindReturn() {
		// dismiss the progress dialog
		super.dismissProgress();
		
		// get the WeChat authorization code
		MyApplication app = MyApplication.getInstance();
		String weChatCode = app.getWeChatCode();
		
		// is code valid ?
		if (weChatCode.equalsIgnoreCase(""))
			return;
		
		// The code is cleared before use, so a later onResume cannot send the same code a second
		// time.
		app.setWeChatCode("");
		mloginByUserName = false;
		loginByWeChat(weChatCode);
	}

	/**
	 * Sends the authorization code with the LoginByWeChat command to the same endpoint that login
	 * uses; a network failure only shows a toast.
	 */
	private void loginByWeChat(String code) {
		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		addLanguageParameter(client);
		RequestParams params = new RequestParams();
		params.put("command", Define.Command.LoginByWeChat.getCode());
		params.put("code", code);
		

		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String str = new String(response);
				parserLoginByWeChatResult(str);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * resultId "0" with an inner account stores the returned session key here and in the base
	 * class, then logs in with it. Without an inner account, resultDesc is shown in an alert
	 * tagged TAG_REGISTER, whose positive button opens registration. Any other resultId only shows
	 * resultDesc. A malformed reply is only printed.
	 */
	private void parserLoginByWeChatResult(String resultStr) {

		try {
			JSONObject resultobj = new JSONObject(resultStr);
			String resultId = resultobj.getString("resultId");
			if (resultId.equalsIgnoreCase("0")) {
				// bind status
				boolean hasInnerAccount = Helper.getBoolean(resultobj.getString("hasInnerAccount"));
				if (hasInnerAccount) {
					String sessionkey = resultobj.getString("sessionKey");
					mSessionKey = sessionkey;
					super.setSessionKey(sessionkey);
					
					// The username and password are empty here, so mSessionKey is the only
					// identifying value in the request.
					isLogin("", "");
				} else {
					int tag = TAG_REGISTER;
					String desc = resultobj.getString("resultDesc");
					showAlertDialog(this, desc, tag);
				}
            } else {
            	// resultId != 0, login failed
            	String desc = resultobj.getString("resultDesc");
            	super.showTip(desc);
            }
		} catch (JSONException e) {
		    e.printStackTrace();
        }
	}
	
	private void initControls(){
		TextView textViewRegister = (TextView) findViewById(R.id.register);
		super.setHtmlLink(textViewRegister, getResources().getString(R.string.registeraccount));
		textViewRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
		
		TextView textViewGetPassword = (TextView) findViewById(R.id.getpassword);
		super.setHtmlLink(textViewGetPassword, getResources().getString(R.string.getpassword));
		textViewGetPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goGetPassword();
			}
		});
		
		// check whether WeChat is installed
		boolean isInstallWeChat = super.isWXAppInstalled();

		// login by weChat
		loginButtonByWechat = (Button) findViewById(R.id.loginbywechat);
		
		// The WeChat button is wired only when WeChat is installed; otherwise it is hidden.
		if (isInstallWeChat) {
			loginButtonByWechat.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String waiting = getResources().getString(R.string.pleasewait);
					showProgress(waiting);
					// Records Login as the pending third-party action in MyApplication before the
					// bind starts.
					app.setThirdPartyAction(Define.ThirdPartyAction.Login.getCode());
					beginBind();
				}
			});
			
			String s = "%s%s";
			// The button label is the WeChat string directly followed by the login-button string.
			s = String.format(s, getResources().getString(R.string.wechat), getResources().getString(R.string.loginbutton));
			
			loginButtonByWechat.setText(s);
		} else {
			// hide
			loginButtonByWechat.setVisibility(View.GONE);
		}

	}
	
	private void register() {
		Intent intent = new Intent(this, RegisterActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_REGISTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from registration closes this activity too, and other result codes for that
		// request are ignored; every other request code goes to the base class.
		switch (requestCode) {
		case REQUEST_CODE_REGISTER:
			switch (resultCode) {
			// check result
			case RESULT_OK:
				finish();
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		hideIndicator();
		
		// mFirstAppear comes from the base class, so the first resume after onCreate does not
		// check for a bind result.
		if(!mFirstAppear) {
			onBindReturn();
		}
	}

	@Override
	protected void retry() {
		// Repeats the login with whatever the fields currently contain.
		String userName = userNameText.getText().toString();
		String password = passwordText.getText().toString();
		
		isLogin(userName, password);
	}
	
	protected void showProgress() {
		// A new ProgressView is created for each request, and this field keeps only the latest
		// one, which is the one the response handlers dismiss.
		m_pProgressView = new ProgressView(this, R.string.logining);
		m_pProgressView
				.setOnCancelListener(new ProgressView.OnCancelListener() {
					@Override
					public void onCancel(ProgressView progressView) {
						Log.i("progress", "cancel");
					}
				});
		m_pProgressView.show();
	}
	
	public void isLogin(final String userName, final String password) {
		// Only the Security.md5 result is sent as "password"; the plain password is kept and
		// passed on to isSuccess.
		String md5password = Security.md5(password);
		// send http request
		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		
		AsyncHttpClient client = new AsyncHttpClient();
		addLanguageParameter(client);
		RequestParams params=new RequestParams();   
		params.put("command", "login");
		params.put("username", userName);
		params.put("password", md5password);
		params.put("sessionKey", mSessionKey);
		showProgress();

		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// login request succeeded
				String result = new String(response);
				
				// Only the username path clears the stored "sessionkey"; a WeChat login keeps it.
				if (mloginByUserName) {
					Share.saveStringByKey(getApplicationContext(), "sessionkey", "");
				}

				m_pProgressView.dismiss();		

				isSuccess(result, userName, password);
			}
			@Override
			public void onFailure(int errorNo, Header[] headers, byte[] errorResponse, Throwable error) {
				// login request failed
				m_pProgressView.dismiss();
				
				showErrorTipDialog(R.string.error_network_problem);
				
				// A network failure also clears the stored password and the logined flag.
				Share.saveStringByKey(getApplicationContext(), "password", "");
				Share.saveBooleanByKey(getApplicationContext(), "logined", false);
			}
		});

	}

	/**
	 * Every field is read before resultId is checked, so a reply missing any of these keys throws
	 * JSONException and shows nothing, not even a failure message.
	 */
	public void isSuccess(String loginResult, String userName, String password) {
		try {
			JSONObject jsonObject = new JSONObject(loginResult);
			String resultId = jsonObject.getString("resultId");
			String resultDesc = jsonObject.getString("resultDesc");
			String unPaidCount = jsonObject.getString("unpaidCount");
			// The value is discarded, but a missing "tryTeachingCount" key still aborts parsing.
			jsonObject.getString("tryTeachingCount");
			String userCityName = jsonObject.getString("userCityName");
			String countOfNewAppointmentToSeller = jsonObject.getString("countOfNewAppointmentToSeller");
			String userTypeId = jsonObject.getString("userTypeId");

			if ("0".equals(resultId)) {
				Toast.makeText(getApplication(), getResources().getString(R.string.loginedsuccessfully), Toast.LENGTH_SHORT).show();				
				
				app.setUnpaidCount(unPaidCount);
				app.setCountOfNewAppointmentToSeller(countOfNewAppointmentToSeller);

				Share.saveStringByKey(getApplicationContext(), "usercity", userCityName);

				// set login flag
				super.setLogined(userTypeId, userName, password);
				
				// When opened from anywhere but HomeActivity, the activity returns RESULT_OK
				// carrying the menuId from the launching intent and finishes.
				if (!"HomeActivity".equals(from)) {
					//not from HomeActivity, need return to home
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					int menuId = getIntent().getExtras().getInt("menuId");
					bundle.putInt("menuId", menuId);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else {
				Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is intercepted, and only when opened from HomeActivity;
		// tag 1 is handled by the base class's dialog callback.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if ("HomeActivity".equals(from)) {
				// confirm exit 
				int tag = 1;
				showAlertDialog(this, (String)getResources().getText(R.string.confirmexit), tag);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void startPush() {
		app.getHome().startPush();
	}
	
	@Override
	protected void onPositiveButtonClicked(int tag){
		// Tag 2 (TAG_REGISTER) opens registration; every other tag goes to the base class.
		if (TAG_REGISTER == tag) {
			register();
		} else {
			super.onPositiveButtonClicked(tag);
		}
	}
}
