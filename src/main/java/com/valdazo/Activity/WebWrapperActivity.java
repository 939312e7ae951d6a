/*
 * Opens the URL passed in the extra "mUrl" in an external browser, marked with the user's login
 * state. dispatch reads the stored "logined" flag. A logged-in user first gets a session key from
 * the server, and showData passes it to openUrl; any other case goes to openUrl with an empty key,
 * which adds LogoutFromApp=1 instead. openUrl builds the final URL, starts the browser and
 * finishes this activity.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.R;
import com.valdazo.common.Share;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WebWrapperActivity extends  FragmentActivityBase{

	public static void main(String[] args) {
		
	}
	
	/**
	 * Base URL from the launching intent; openUrl appends one query parameter to it.
	 */
	public String mUrl;
	
	private void dispatch(){
		// Login state comes from the app's shared settings, not from the server.
		boolean logined = Share.getBooleanByKey(getApplicationContext(), 
							"logined");
		if(logined){
	        getContent();  // get session key
		}
		else
		{
			openUrl("");
		}
	}
	
	public void retry(){
		// Retry rechecks the login flag instead of resending the request directly.
		dispatch();	
	}

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webwrapper);        
        super.initGesture();

        Bundle bundle = getIntent().getExtras();
        // The launching intent must supply extras with "mUrl", because openUrl calls contains on
        // it.
        mUrl = bundle.getString("mUrl");

        dispatch();

	}

	private void getContent() {

		// 服务器地址
		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);

		// 传递的参数
		AsyncHttpClient client = new AsyncHttpClient();
		
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "getsessionkey");
		// Adds the base class's authentication parameters so the server can issue a key for this
		// user.
		super.addAuthPara(params);
		
		client.get(url, params, new AsyncHttpResponseHandler(){ 
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// json数据
				String text = new String(response);
				showData(text);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// 请求失败
				
				showErrorWithRetry();
			}

			@Override
			public void onStart() {
				// 开始请求
				super.onStart();
			}

			@Override
			public void onRetry(int retryNo) {
				// 重试
			}

		});

	}
	
	private void showData(String string) {
		
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.aboutdata);
		
		try {
			JSONObject result = new JSONObject(string);
			String resultId = result.getString("resultId");
			
			// Only the string "0" counts as success; any other resultId opens the URL as logged
			// out.
			if("0".equals(resultId))
			{
				hideIndicator();
				layout.setVisibility(LinearLayout.VISIBLE);
				
				String sessionKey = result.getString("sessionKey");

				openUrl(sessionKey);
			}
			else
			{
				hideIndicator();
				layout.setVisibility(LinearLayout.VISIBLE);
				
				openUrl("");
			}
			
		} catch (JSONException e) {
			
			// On malformed JSON nothing is opened and the activity stays on screen.
			e.printStackTrace();
		}

	}
	
	private void openUrl(String sessionKey) {
		String lastUrl;
		// An empty key means logged out. The separator depends on an existing query: "/page?a=1"
		// becomes "/page?a=1&LogoutFromApp=1", and "/page" becomes "/page?LogoutFromApp=1".
		if(sessionKey.equals("")){
			String separator = (mUrl.contains("?"))?"&":"?";
			String urlTemplate = "%s%sLogoutFromApp=1";
			lastUrl = String.format(urlTemplate, mUrl, separator);				
		}
		else{
			String separator = (mUrl.contains("?"))?"&":"?";
			String urlTemplate = "%s%ssessionKey=%s";
			// For example, "/page" with key "abc" becomes "/page?sessionKey=abc".
			lastUrl = String.format(urlTemplate, mUrl, separator, sessionKey);
		}
		openOuterBrowser(lastUrl);
	}
	
	/**
	 * Loads the URL inside the layout's WebView; returning true keeps every later link inside that
	 * same view.
	 */
	private void openInnerBrowser(String lastUrl){
		
		WebView webView = (WebView) this.findViewById(R.id.webView);
		
		webView.loadUrl(lastUrl);
        
        webView.setWebViewClient(new WebViewClient(){
        	
        	@Override    
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {    
        	 //Try to open url itself    
	        	view.loadUrl(url);    
	        	return  true;    
	        }    
        
        }
      );    
	}
	
	private void openOuterBrowser(String lastUrl) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(lastUrl));
		startActivity(i);	
		// Finishes so this wrapper does not stay on the back stack behind the browser.
		finish();
	}
	
}
