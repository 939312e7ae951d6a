/*
 * Checks for and installs a newer build of the app. With the extra update_directDownLoad set, it
 * downloads update_url at once. Otherwise getContent fetches version JSON and getServerVerCode
 * stores the build, name, summary and file URL. doUpdate then shows either an update dialog or a
 * "latest version" tip. Accepting the dialog calls downFile, which saves the package on a worker
 * thread while sending progress to mHandler, and downloadFinished hands the file to the system
 * installer on the main thread. Declining, or closing the tip, finishes the activity.
 */
package com.valdazo.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Window;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.R;
import com.valdazo.common.CommonProgressDialog;
import com.valdazo.common.Define;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends FragmentActivityBase {

	/**
	 * Filled from the server's "build" value; stays 0 if parsing fails before that key.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	private String newVerSummary = "";
	/**
	 * Set from the server's "fileUrl"; this is what the positive dialog button downloads.
	 */
	private String url = "";

	private static final String TAG = "Update";

	public ProgressDialog pBar;
	// 定义更新完成后的事件
	private Handler handler = new Handler();
	
    CommonProgressDialog mProgressDialog;
	/**
	 * Receives progress from the download thread; what 0 carries a MessageItem holding the bytes
	 * written so far, which becomes the dialog's progress.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				MessageItem mi = (MessageItem) msg.obj;
				int currCount = mi.currCount;
				mProgressDialog.setProgress(currCount);
				break;
				
			default:
				break;
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update);
		setCustomTitle(R.string.checkupdate);
		if (ifDirectlyDownload()) {
			Bundle b = getIntent().getExtras();
			// A local url, distinct from the field, taken from the launching intent's extras.
			String url = b.getString("update_url");
			
			downFile(url);
			
		} else {
			getContent();
		}
	}

	private Boolean ifDirectlyDownload() {
		
		// Stays false when the activity was started without extras.
		Boolean ret = false;

		// To test whether this activity is started by another activity
		Bundle b = getIntent().getExtras();
		if (b != null)
			ret = b.getBoolean("update_directDownLoad");

		return ret;
	}

	private void doUpdate() {
		int vercode = Define.getVerCode(this);
		// Only a strictly higher server build offers the update; for example, server 12 against
		// installed 11 shows the dialog, while 11 against 11 shows the tip.
		if (newVerCode > vercode) {
			doNewVersionUpdate();
		} else {
			notNewVersionShow();
		}
	}
	
	public void retry(){
		getContent();
	}
	
	private void getContent() {

		// 服务器地址
		String url = "https://%s/http/version";
		// The %s placeholder is replaced with the host from the base class before the common
		// parameters are appended.
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		
		// 传递的参数
		AsyncHttpClient client = new AsyncHttpClient();
		
		super.addLanguageParameter(client);
		
		RequestParams params = new RequestParams();
		params.put("command", Define.Command.BindWechat.getCode());
		
		client.get(url, params, new AsyncHttpResponseHandler(){ 
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// json数据
				String text = new String(response);
				// Parsing and the resulting dialog happen before the loading indicator is hidden.
				getServerVerCode(text);
				hideIndicator();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// 请求失败
					showErrorWithRetry();
			}

		});

	}
	

	/**
	 * A missing key or malformed JSON throws JSONException, which is only printed, so no dialog
	 * appears; the method returns true in every case.
	 */
	private boolean getServerVerCode(String string) {

		try {
			JSONObject result = new JSONObject(string);
			newVerCode = result.getInt("build");
			newVerName = result.getString("version");
			newVerSummary = result.getString("upgradeContent");
			url = result.getString("fileUrl");

			doUpdate();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}
	

	private void notNewVersionShow() {
		String verName = Define.getVerName(this);
		String tip = getResources().getString(R.string.belatestversion);
		tip = String.format(tip, verName);
		super.showTipDialog(this, tip);
	}

	@Override
	protected void onPositiveButtonClicked(int tag) {
		downFile(url);
	}

	@Override
	protected void onNegativeButtonClicked(int tag) {
		finish();
	}

	@Override
	protected void onButtonOfTipDialogClicked() {
		finish();
	}

	private void doNewVersionUpdate() {
		int verCode = Define.getVerCode(this);
		String verName = Define.getVerName(this);
		
		String tip = getResources().getString(R.string.newversionsumary);
		// The resource string takes the new version name and its summary, in that order; 0 is the
		// dialog tag.
		tip = String.format(tip, newVerName, newVerSummary);
		super.showAlertDialog(this, tip, 0);
			
	}
	
	private void showProgressDialog(){
        //创建ProgressDialog对象
		mProgressDialog = new CommonProgressDialog(this);
        // 设置进度条对话框的提示信息 
        mProgressDialog.setMessage(getResources().getString(R.string.downloading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
        mProgressDialog.show();
	}

	void downFile(final String url) {
		showProgressDialog();	

		// Runs on a separate thread because Android forbids network I/O on the main thread.
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					// Any status other than 200 becomes an IOException, which is caught below, so
					// downloadFinished is not reached.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException(response.getStatusLine().toString());
					}
					HttpEntity entity = response.getEntity();
					// HttpEntity reports a negative length when the server sends none; the value
					// is cast to int for the dialog maximum.
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					mProgressDialog.setMax((int)length);
					if (is != null) {
						
						// Written to the app's private files directory under a fixed name,
						// overwriting any earlier download; update() reads the same path.
						File file = new File(
								getFilesDir(),
								"tutorapp.apk");
						
						fileOutputStream = new FileOutputStream(file);
	
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						// Copies in chunks of up to 1024 bytes and posts the running total after
						// each one; for example, three full reads post 1024, 2048 and 3072.
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							Log.i(TAG, Integer.toString(count));
							MessageItem mi = new MessageItem();
							mi.currCount = count;
							mHandler.obtainMessage(0, mi).sendToTarget();
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Reached only after the file has been written and closed without an
					// exception.
					downloadFinished();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	void downloadFinished() {
		// Posted to the main-thread handler, because the dialog and startActivity must be used
		// from the UI thread.
		handler.post(new Runnable() {
			public void run() {
				mProgressDialog.cancel();
				update();
			}
		});
	}

	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority is the package name plus ".fileprovider"; FileProvider.getUriForFile
		// throws IllegalArgumentException if no provider with that authority covers the file.
		intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(
				getFilesDir(), "tutorapp.apk")),
				"application/vnd.android.package-archive");
		// Lets the installer read the content URI, which the app owns.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	/**
	 * Carries the running byte count from the download thread to mHandler.
	 */
	public class MessageItem
	{
		int currCount; 
	}
}
