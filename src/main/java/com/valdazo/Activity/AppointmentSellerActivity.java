/*
 * Collects a contact name, a mobile number and a message, checks the first two, and posts them
 * with the optional tutor code to the appointment service. onCreate reads the code from the extras
 * and shows which tutor is targeted. submit validates the input, sends the request and shows the
 * service's reply in a tip dialog. mSubmitResult records whether the reply's resultId was "0", and
 * the dialog's button callback closes the screen only in that case.
 */
package com.valdazo.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.Helper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reserve a tutor: extra "sellerCode" names the tutor ("" or none: the service picks one); the
 * contact, mobile and request go to POST /http/appointmentseller and its resultDesc is shown.
 */
public class AppointmentSellerActivity extends FragmentActivityBase {
	/**
	 * Stays "" when no code was passed. onCreate shows that as the any-tutor text, and the "" is
	 * still sent as sellerCode.
	 */
	private String mSellerCode = "";
	/**
	 * Set from each response and read when the tip dialog's button is pressed.
	 */
	private boolean mSubmitResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_appointment_seller);
		setCustomTitle(R.string.appointment_seller_title);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString("sellerCode") != null) {
			mSellerCode = bundle.getString("sellerCode");
		}
		TextView info = (TextView) findViewById(R.id.appointment_seller_info);
		if (mSellerCode.equals("")) {
			info.setText(R.string.appointment_seller_any);
		} else {
			info.setText(getString(R.string.appointment_seller_code, mSellerCode));
		}

		findViewById(R.id.appointment_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}

	private String getInputText(int id) {
		// The text is trimmed, so an input of only spaces counts as empty.
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void submit() {
		String contact = getInputText(R.id.appointment_contact);
		String mobile = getInputText(R.id.appointment_mobile);
		// The checks run in order and stop at the first failure, so a blank contact is reported
		// even when the mobile number is also wrong.
		if (contact.equals("")) {
			showTip(getString(R.string.appointment_need_contact));
			return;
		}
		if (!Helper.isChineseMobileNumber(mobile)) {
			showTip(getString(R.string.appointment_bad_mobile));
			return;
		}

		String url = "https://%s/http/appointmentseller";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		params.put("sellerCode", mSellerCode);
		params.put("contact", contact);
		params.put("mobile", mobile);
		params.put("message", getInputText(R.id.appointment_message));

		showProgress(getString(R.string.submitting));
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Progress is dismissed first on both the success and the failure path.
				dismissProgress();
				try {
					JSONObject json = new JSONObject(new String(response));
					String resultId = json.getString("resultId");
					String resultDesc = json.getString("resultDesc");
					// Only resultId "0" counts as success. Any other value, such as "1", shows its
					// resultDesc but leaves the screen open after the dialog.
					mSubmitResult = "0".equals(resultId);
					showTipDialog(AppointmentSellerActivity.this, resultDesc);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				dismissProgress();
				mSubmitResult = false;
				showTipDialog(AppointmentSellerActivity.this, getString(R.string.error_network_problem));
			}
		});
	}

	@Override
	protected void onButtonOfTipDialogClicked() {
		// Closes the screen only after a successful submission. After an error the form stays open
		// for another try.
		if (mSubmitResult)
			finish();
	}
}
