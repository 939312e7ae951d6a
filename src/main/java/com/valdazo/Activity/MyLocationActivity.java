/*
 * Shows the user's saved city of residence and lets them change it, with a suggestion taken from
 * the device location. On start it shows the city saved under "usercity". If fine location
 * permission is already held, or once it is granted, it registers a receiver and asks the
 * application to start locating. When that broadcast arrives, the located city is sent to the
 * server's citylist endpoint and the name the server recognizes is put in the edit box. Submitting
 * sends the edited name, and only a resultId of "0" saves it locally and shows it as the current
 * city.
 */
package com.valdazo.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.Define;
import com.valdazo.common.Share;
import com.valdazo.common.StringUtil;
import com.valdazo.util.PermissionUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLocationActivity extends FragmentActivityBase {
	private LinearLayout llLocation;
	private TextView tvLocation;
	private EditText etLocation;
	private Button btnSubmit;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_location);
		initView();
	}

	private void initView() {

		setCustomTitle(R.string.set_location_title_name);
		tvLocation = (TextView)findViewById(R.id.tv_location);
		etLocation = (EditText)findViewById(R.id.et_re_location);
		llLocation = (LinearLayout)findViewById(R.id.ll_location);
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		// With no saved city the label shows placeholder text instead, and the submit check later
		// compares the input against whatever text the label holds.
		String city = Share.getStringByKey(getApplicationContext(), "usercity");
		if(StringUtil.isEmpty(city)){
			tvLocation.setText("暂无设置");
		}else{
			tvLocation.setText(city);
		}

		// The receiver is registered before locating starts, so the broadcast named by
		// mLocationBroadcastName can reach it. Without the permission, request code 20 is used,
		// and onRequestPermissionsResult matches that code.
		if(PermissionUtils.hasSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)){
			initBroadcast();
			startLocation();
		}else{

			PermissionUtils.requestPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 20);
		}


		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both values are trimmed before comparing, so a label of "Shanghai" and an input
				// of " Shanghai " count as the same city and are rejected.
				String newLocation = etLocation.getText().toString().trim();
				String lastLocation = tvLocation.getText().toString().trim();
				if(StringUtil.isEmpty(newLocation)){
					showTip("请输入更改所住地名");
					return;
				}
				if(lastLocation.equals(newLocation)){
					showTip("更改的城市不能与当前所住城市相同");
					return;
				}
				submitData();
			}
		});
		// Tapping the location row asks for a fresh location; the result arrives through the same
		// broadcast receiver.
		llLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startLocation();
			}
		});
	}
	
	/**
	 * Takes the last location stored on the application singleton and stops the location client,
	 * so each request yields one lookup. It then records the city and asks the server for the
	 * matching name.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (mLocationBroadcastName.equals(action)) {
				final BDLocation location = MyApplication.getInstance().mBDLocation;
				MyApplication.getInstance().mLocationClient.stop();
				mGpsCityName = location.getCity();
				getContent();
			}
		}

	};
	private void initBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(mLocationBroadcastName);
		registerReceiver(broadcastReceiver, filter);
	}
	
	/**
	 * City from the latest location fix. It stays empty until the first broadcast and is sent to
	 * the server as gpsCityName.
	 */
	private String mGpsCityName = "";

	protected void startLocation() {
		MyApplication.getInstance().startLocate(mLocationBroadcastName);
	}

	/**
	 * 申请定位权限结果回调
	 * @param requestCode 请求码
	 * @param permissions 权限数组
	 * @param grantResults 申请结果数组，里面存放的是对应申请权限的状态
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// On grant this follows the same path as the already-granted case in initView. On denial,
		// a false rationale flag, which the platform returns after the user chose not to be asked
		// again, selects a different tip.
		if(requestCode == 20){
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
				initBroadcast();
				startLocation();
			}else{
				boolean backCompat = ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION);
				if(!backCompat){
					Toast.makeText(this,getString(R.string.location_permission_tips),Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this,getString(R.string.refuse_location_permission_tips),Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	protected void getContent() {
		// The host comes from the base class and the common URL parameters are appended. The
		// server is expected to reply with JSON holding autoRecognizedCityName.
		String url = "https://%s/http/citylist";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "gps");
		params.put("gpsCityName", mGpsCityName);

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String autoRecognizedCityName;
				String text = new String(responseBody);
				try {
					JSONObject json = new JSONObject(text);
					autoRecognizedCityName = json.getString("autoRecognizedCityName");
					etLocation.setText(autoRecognizedCityName);
					// Puts the cursor after the inserted name; an 8-character name leaves the
					// cursor at 8. A JSON error leaves the box unchanged.
					etLocation.setSelection(autoRecognizedCityName.length());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
				showErrorWithRetry();
			}
		});

	}
	protected void submitData() {
		String url = "https://%s/http/my?command="+Define.MyMenuIndex.Location.getCode();
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		// The city is captured once in a final variable, so the success callback saves and shows
		// exactly the value that was sent, even if the box is edited meanwhile.
		final String city = etLocation.getText().toString().trim();
		params.put("gpsCityName", city);
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String text = new String(responseBody);
				try {
					JSONObject result = new JSONObject(text);

					String resultId = result.getString("resultId");
					String resultDesc = result.getString("resultDesc");

					// Only resultId "0" updates the stored and shown city. Any other result shows
					// nothing to the user.
					if ("0".equals(resultId)) {
						saveCity(city);
						tvLocation.setText(city);
						showTip(resultDesc);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				showErrorWithRetry();
			}
		});

	}

	/**
	 * 保存返回的城市信息
	 * 
	 * @param city
	 */
	private void saveCity(String city) {
		// Uses the same "usercity" key that initView reads, so the new city is shown the next time
		// the screen opens.
		Share.saveStringByKey(getApplicationContext(), "usercity", city);
	}

}
