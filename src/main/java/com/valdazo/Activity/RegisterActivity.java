/*
 * Registers a new account from a form of username, email, password and a two-option segment
 * choice, and reports the server's answer. Tapping the register button checks the fields in order,
 * sends the values as query parameters of a GET request, and shows a progress view until the
 * response arrives. A success reply with resultId "0" stores the login through the base class and
 * clears the saved session key. Unless the screen was opened from HomeActivity, it then sets a
 * result for the caller and either finishes or shows a tip and, three seconds later, opens the
 * server-given jump URL in a web view.
 */
package com.valdazo.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.CommonUtils;
import com.valdazo.common.ProgressView;
import com.valdazo.common.Share;
import com.valdazo.widget.SegmentControl;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FragmentActivityBase {

	private EditText userNameText;
	private Button registerButton;
	private EditText emailText;
	private EditText passwordText;
	private SegmentControl mSegment;
    /**
     * Stays -1 until the user taps a segment, and the click handler refuses to register while it
     * is -1.
     */
    private int mSegmentIndex = -1;
	private MyApplication app;
    /**
     * Stays empty unless the launching intent has a "from" extra, and isSuccess skips the
     * result-and-finish step only when it equals "HomeActivity".
     */
    private String from = "";
    /**
     * Recreated by each showProgress call, and the response handlers in register dismiss whichever
     * instance was created last.
     */
    public ProgressView m_pProgressView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		app =  MyApplication.getInstance();
		hideIndicator();
		// The extra is read twice so that a missing value leaves the empty default rather than
		// null, which keeps the equals check in isSuccess working.
		if(getIntent().getStringExtra("from") != null)
		    from = getIntent().getStringExtra("from");
		
		userNameText = (EditText) findViewById(R.id.username);
		emailText = (EditText) findViewById(R.id.email);
		passwordText = (EditText) findViewById(R.id.password);
		registerButton = (Button) findViewById(R.id.registerbutton);
		
		registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = userNameText.getText().toString();
                String email = emailText.getText().toString();
                String password = passwordText.getText().toString();
                // Checks run in the order username, password, email, then segment choice, and only
                // the first missing one is reported, so an empty username and an empty email show
                // just the username tip.
                if (userName.length() == 0) {
                    showTip(R.string.inputusername);
                    CommonUtils.showSoftInput(userNameText);
                } else if (password.length() == 0) {
                    showTip(R.string.inputpassword);
                } else if (email.length()==0) {
                    showTip(R.string.inputemail);
                }else if (-1==mSegmentIndex)
                {
                    showTip(R.string.selectusertype);
                }  
                else {
                    CommonUtils.hideSoftInput(RegisterActivity.this);
                    register(userName,email,password);
                }
            }
        });
		initControls();
	}
	
    /**
     * Maps the selected segment index to the user type id sent to the server, for example index 1
     * gives 1 and index -1 or any other unlisted index gives 4.
     */
    private int getUserType(int nIndex)
    {
        int nUserTypeId = 0;//学员 2 老师 1 非会员 8 未知 4
        
        switch(nIndex)
        {
            case 0:
                nUserTypeId = 2;
                break;
            case 1:
                nUserTypeId = 1;
                break;            
            case 2:
                nUserTypeId = 8;
                break;
            default:
                nUserTypeId =4;
        }
        return nUserTypeId;
    }
	
	private void initControls() {
        mSegment = (SegmentControl)findViewById(R.id.segment_control);
         String segmentTitles[] = {getResources().getString(R.string.tobeseller),getResources().getString(R.string.askforseller)};
         mSegment.setText(segmentTitles);
        mSegment.setDirection(SegmentControl.Direction.HORIZON);
        // Starts with no segment selected, matching the -1 default of mSegmentIndex, so the user
        // must tap one before registering.
        mSegment.setSelectedIndex(-1);
        mSegment.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {

            @Override
            public void onSegmentControlClick(int index) {
               
                mSegmentIndex = index;
                
            }
        });
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    hideIndicator();
	}

	
	  // 登录失败时点击重试按钮调用
    @Override
    protected void retry() {
    	// Reads the current field texts again instead of reusing the last request's values, so
    	// edits made after a failure are sent.
    	String userName = userNameText.getText().toString();
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        register(userName, email, password);
    }
    
    //显示登录进度等待对话框
    protected void showProgress() {
        m_pProgressView = new ProgressView(this, R.string.registering);
        m_pProgressView.setOnCancelListener(new ProgressView.OnCancelListener() {

            @Override
            public void onCancel(ProgressView progressView) {
                Log.i("progress", "cancel");
            }
        });
        m_pProgressView.show();
    }
    
    //发送注册请求
    public void register(String userName,String email,String password){
        Security.md5(password);

        String url = "https://%s/http/register";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);

        AsyncHttpClient client = new AsyncHttpClient();
        // The language setting goes on the client, while the form values go in params, which the
        // GET call appends to the URL as a query string.
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        params.put("command", "register");
        params.put("username", userName);
        params.put("email", email);
        params.put("password", password);
        // The same password is sent as both "password" and "password2".
        params.put("password2", password);
        String userType = String.valueOf(getUserType(mSegmentIndex));
        params.put("usertypeId", userType);
        showProgress();
        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            	// On a network failure the stored password and the "logined" flag are both
            	// cleared, so no earlier login stays recorded after a failed attempt.
            	m_pProgressView.dismiss();
                showErrorTipDialog(R.string.error_network_problem);
                //登录失败清空密码
                Share.saveStringByKey(getApplicationContext(), "password", "");
                //登录失败清空登录成功标志位
                Share.saveBooleanByKey(getApplicationContext(), "logined", false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String text = new String(response);
                m_pProgressView.dismiss();
                // The user name and password come from the enclosing register call and are passed
                // on so that a successful reply can store them as the login.
                isSuccess(text,userName,password);

            }
        });
    }

    //显示登录的结果
    public void isSuccess(String text,String userName,String password){
        try{
            JSONObject json = new JSONObject(text);
            String resultId = json.getString("resultId");
            String resultDesc = json.getString("resultDesc");
            String userTypeId = json.getString("userTypeId");
            if ("0".equals(resultId)) {
                Toast.makeText(getApplication(), getResources().getString(R.string.loginedsuccessfully), Toast.LENGTH_SHORT).show();
                super.setLogined(userTypeId,userName,password);
                //重新登录后销毁消息中心cookie，重新从服务器获取
                Share.saveStringByKey(getApplicationContext(), "sessionkey", "");
                if(!"HomeActivity".equals(from))
                {
                    String urlJump = json.getString("jumpUrl");
                    boolean needContinueToRegister = json.getBoolean("needContinueToRegister");
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();

                    // Bundle.getInt returns 0 when the extras hold no "menuId", so the caller gets
                    // menuId 0 in that case.
                    int menuId = getIntent().getExtras().getInt("menuId");
                    bundle.putInt("menuId",menuId);

                    bundle.putString("urlJump", urlJump);
                    bundle.putString("sellerRegisterTip", resultDesc);
                    bundle.putBoolean("needContinueToRegister", needContinueToRegister);
                    intent.putExtras(bundle);
                    // The result is set before either branch, so the caller receives the same
                    // extras whether the activity finishes now or later from the handler.
                    setResult(RESULT_OK, intent);

                    if(needContinueToRegister)
                    {   
                         // The jump URL is kept in a field because the delayed handler message
                         // reads it three seconds later.
                         mUrlJump = urlJump;
                         showContinueToRegister(resultDesc);
                    }
                    else
                    {
                        finish();
                    }
                }
                
            } else {
                Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private ProgressDialog mSellerContinueProgressDialog = null;
    private String mUrlJump = "";
    
    private static final int MessageContinueToReister = 1;
    
    /**
     * Runs on the main thread, so the dialog dismissal and the activity start happen on the UI
     * thread. It acts only when mUrlJump is non-empty; with an empty URL the message is ignored
     * and the dialog stays open.
     */
    private Handler mHandler = new Handler()
    {
        @Override  
        public void handleMessage(Message msg) 
        {
            switch (msg.what)
            {
                case MessageContinueToReister:
                    if(!"".equals(mUrlJump))
                    {
                        if(mSellerContinueProgressDialog!=null)
                            mSellerContinueProgressDialog.dismiss();
                        Intent intent = new Intent (RegisterActivity.this, WebWrapperActivity.class);
                        intent.putExtra ("mUrl", mUrlJump);
                        startActivity (intent);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
        
    };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		return super.onKeyDown(keyCode, event);
	}
	
	private void startPush() {		
		app.getHome().startPush();
	}
	
	/**
	 * Shows resultDesc in a progress dialog and posts a message for 3000 ms later, which opens the
	 * jump URL in WebWrapperActivity and finishes this screen.
	 */
	private void showContinueToRegister(String sellerRegisterTip)
	{
        mSellerContinueProgressDialog = new ProgressDialog(RegisterActivity.this);
        mSellerContinueProgressDialog.setMessage(sellerRegisterTip);
        mSellerContinueProgressDialog.show();
        
        mHandler.sendEmptyMessageDelayed(MessageContinueToReister, 3000);
	}
}
