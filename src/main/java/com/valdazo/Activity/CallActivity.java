/*
 * Shows a phone number passed in the "phone" extra and dials it automatically after a countdown,
 * unless the user taps the call button first. initTimer posts a CountdownRunnable to mHandler,
 * which sends TIMER_DONE back to the same handler; handleMessage then calls doCall only if a tap
 * has not already set mCalled. doCall places the call when CALL_PHONE is granted and otherwise
 * requests it, and onRequestPermissionsResult dials if the grant arrives.
 */
package com.valdazo.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valdazo.util.PermissionUtils;

public class CallActivity extends FragmentActivityBase {
	public static final int TIMER_DONE = 1;

	private Button mCallButton;
	/**
	 * Countdown length in seconds, used both for the delay (3 s gives 3000 ms) and in the button
	 * label.
	 */
	private int mDelaySeconds = 3;
	/**
	 * Set by a button tap so that the timer does not start a second call.
	 */
	private boolean mCalled = false;
	private String mPhone = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call);
		super.initGesture();

		this.initPara();
		this.initUi();
		this.initTimer();
		this.setCallButtonTitle();
	}

	public static void main(String[] args) {
	}

	private void initTimer() {
		mHandler.postDelayed(new CountdownRunnable(), mDelaySeconds * 1000);
	}

	@Override
	protected void onDestroy() {
		// Removes pending timer callbacks and TIMER_DONE messages, so leaving the screen early
		// does not dial afterward.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 定义一个倒计时的内部类
	 */
	class CountdownRunnable implements Runnable {
		public void run() {
			mHandler.obtainMessage(TIMER_DONE).sendToTarget();
		}
	}

	private void setCallButtonTitle() {
		if (mCallButton != null) {
			String text = this.getResources().getString(
					R.string.callwithinseconds);
			// The label is formatted once with the full delay and does not count down.
			text = String.format(text, mDelaySeconds);
			mCallButton.setText(text);
		}
	}

	/**
	 * Runs on the thread that created the activity, so doCall starts the call from there when the
	 * delayed message arrives.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER_DONE:
				if (mCalled == false) {
					doCall();
				}
				break;
			default:
				break;
			}
		}
	};

	private void doCall() {
		if (!PermissionUtils.hasSelfPermission(this, Manifest.permission.CALL_PHONE)) {
			PermissionUtils.requestPermission(
					this, new String[]{Manifest.permission.CALL_PHONE},
					PermissionUtils.mCallActivityRequestCode);
		} else {
			String action = Intent.ACTION_CALL;
			Intent myIntentDial = new Intent(action, Uri.parse("tel:" + mPhone));
			startActivity(myIntentDial);
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PermissionUtils.mCallActivityRequestCode) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				String action = Intent.ACTION_CALL;
				Intent myIntentDial = new Intent(action, Uri.parse("tel:" + mPhone));
				startActivity(myIntentDial);
				finish();
			} else {
				// Show a different tip depending on whether the user chose not to be asked again
				if (!ActivityCompat.shouldShowRequestPermissionRationale(
						this, Manifest.permission.CALL_PHONE)) {
					showTip(getString(R.string.call_permission_tips));
				} else {
					showTip(getString(R.string.refuse_call_permission_tips));
				}
			}
		}
	}

	/**
	 * The number comes from the "phone" extra of the launching intent and is used both for display
	 * and in the tel: URI.
	 */
	private void initPara() {
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		mPhone = extras.getString("phone");
	}

	private void initUi() {
		this.initCallButton();
		this.initPhoneDesc();
	}

	private void initPhoneDesc() {
		TextView textview = (TextView) findViewById(R.id.phonedesc);
		textview.setText(mPhone);
	}

	private void initCallButton() {
		mCallButton = (Button) this.findViewById(R.id.loginbutton);

		mCallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCalled = true;
				doCall();
			}
		});
	}
}
