/*
 * Lets the user write feedback and send it to the server, keeping an unsent draft in the local
 * cache so it comes back on the next visit. onCreate restores the cached draft. Pressing save
 * checks that the text is not empty, stores it as the draft and calls doFeedback. When the server
 * answers, isSuccess clears the draft if resultId is "0". mSubmtResult records whether the request
 * got a response, and onButtonOfTipDialogClicked reads it to decide whether to close the screen.
 */
package com.valdazo.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.ProgressView;
import com.valdazo.db.DbHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends FragmentActivityBase implements View.OnClickListener{
	/**
	 * Set to true when the request returns and to false when it fails. It decides whether closing
	 * the tip dialog finishes the activity.
	 */
	private boolean mSubmtResult = false;
	private Button saveBtn;
	private EditText feedbackText;
	public ProgressView m_pProgressView;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.feedback);
		this.saveBtn = (Button)findViewById(R.id.save);
		this.feedbackText = (EditText)findViewById(R.id.feedback);
		this.saveBtn.setOnClickListener(this);
		super.setCustomTitle(R.string.feedback);
		this.loadPendingFeedbackContent();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.save:
			String feedback = feedbackText.getText().toString();
			if (feedback.length() == 0) {
				String tip = this
						.getResources().getString(R.string.pleaseinputcontent);
				Toast toast = Toast.makeText(getApplicationContext(), tip,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
				break;
			}
			// The draft is saved before sending so it survives a failed request or leaving the
			// screen. isSuccess clears it once the server accepts the feedback.
			DbHelper.addCache(this, "PendingFeedbackContent", feedback);
			this.doFeedback(feedback);
			break;
		}
	}

	private void loadPendingFeedbackContent() {
		String pendingFeedbackContent = DbHelper.getCache(this,"PendingFeedbackContent");
		// The text is restored only when the cache returned a value.
		if(pendingFeedbackContent != null && "" != pendingFeedbackContent){
			feedbackText.setText(pendingFeedbackContent);
		}
	}
	
	protected void showProgress(){
		// A new ProgressView is created on each submit. The request callbacks dismiss the one the
		// field currently refers to.
		m_pProgressView = new ProgressView(this, R.string.submitting);
		m_pProgressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			@Override
			public void onCancel(ProgressView progressView) {
				Log.i("progress", "cancel");
			}
		});  
		m_pProgressView.show();
	}

	public void doFeedback(String feedback) {
		showProgress();
		String url = "https://%s/http/feedback";
		url = String.format(url, super.getHostIp(), feedback);
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		params.put("content", feedback);
		client.get(url,params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {					
				String string = new String(response);
				// Set on any HTTP success, even if resultId is not "0". In that case isSuccess
				// shows a toast rather than a dialog, so the screen is not closed.
				FeedbackActivity.this.mSubmtResult = true;
				m_pProgressView.dismiss();
				isSuccess(string);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// The failure dialog leaves mSubmtResult false, so pressing its button keeps the
				// screen and the text open for another try.
				mSubmtResult = false;
				m_pProgressView.dismiss();
				String desc = getResources().getString(R.string.feedbackfailure);	
				showTipDialog(FeedbackActivity.this, desc);
			}
		});
	}
	
	@Override
	protected void onButtonOfTipDialogClicked(){
		// Closes the screen only after a response was received. For example, resultId "0" leads to
		// the success dialog, and its button finishes the activity.
		if(mSubmtResult){
			FeedbackActivity.this
					.finish();
		}
	}
	public void isSuccess(String string) {
		JSONObject json = null;
		String resultId = null;
		String resultDesc = null;
		try {
			json = new JSONObject(string);
			resultId = json.getString("resultId");
			resultDesc = json.getString("resultDesc");
			// "0" means accepted: the draft cache is emptied and the server's text is shown in the
			// tip dialog. Any other value shows that text as a toast and keeps the draft.
			if ("0".equals(resultId)) {
				// clear content
				DbHelper.addCache(this, "PendingFeedbackContent", "");
				super.showTipDialog(this, resultDesc);
			} else {
				Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
