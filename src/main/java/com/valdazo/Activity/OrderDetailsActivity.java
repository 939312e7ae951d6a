/*
 * Loads one order's details from the server and shows them, with actions to dial or text the
 * service contact, book an appointment, open a map and share. onCreate resolves the order code
 * once, then getContent fetches the JSON. A response with resultId "0" is rendered by showData and
 * cached as raw text under the order code; a network failure renders that cached text instead or
 * offers a retry. showData also fills the service numbers that onClick uses and the share fields
 * that the share getters read. Booking needs a login and the seller bit in the stored user type,
 * otherwise a prompt leads to the login screen.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.tauth.Tencent;
import com.valdazo.common.Helper;
import com.valdazo.common.Share;
import com.valdazo.common.StringUtil;
import com.valdazo.db.DbHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends FragmentActivityBase implements View.OnClickListener {
	/**
	 * Tag passed to showAlertDialog so that onPositiveButtonClicked can tell the login prompt
	 * apart from other dialogs.
	 */
	private int TipTagLogin = 1;
	/**
	 * Set once in onCreate; read by getContent, the title, the appointment extras and the login
	 * extras.
	 */
	private String     mOrderCode = "";
	/**
	 * Filled by showData. onClick dials servicePhone first and this number second, and SMS uses
	 * only this one.
	 */
	private String serviceMobile;
	private String servicePhone;
	RelativeLayout mBody;
	Tencent mTencent;
	@Override
	public void retry() {
		// Re-runs the same request with the order code already resolved in onCreate.
		getContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.orderdetails);

		// Must run before getContent, which builds its URL from mOrderCode.
		mOrderCode = getOrderCode();
		mBody = (RelativeLayout) findViewById(R.id.orderdetailsdata);

		super.initGesture();
		setCustomTitle(R.string.orderdetails);
		getContent();
	}

	private String getOrderCode() {
		String orderCode = "";

		// Returns a non-null result only when the activity was launched by tapping a push
		// notification.
		XGPushClickedResult message = XGPushManager.onActivityStarted(this);
		if (message != null) {
			String customContent = message.getCustomContent();
			try {
				JSONObject payload = new JSONObject(customContent);
				// isNull is true for a missing key and for JSON null, so the code stays empty;
				// malformed JSON is printed and also leaves it empty.
				if (!payload.isNull("orderCode")) {
					orderCode = payload.getString("orderCode");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else { // not opened from a push click
			orderCode = getOrderCodeCommon();
		}
		return orderCode;
	}

	private String getOrderCodeCommon(){
		String orderCode = "";
		MyApplication app = MyApplication.getInstance();
		// Notification data held by the application; it is cleared after reading so a later launch
		// does not reuse the same code.
		Bundle bundlePush = app.getBundle(); // from notification center
		if (bundlePush != null) {
			orderCode = bundlePush.getString("orderCode", "");
			app.setBundle(null);
		} else {
			Uri uri = getIntent().getData();
			if (uri != null) {
				// Deep links use the lowercase key "ordercode", while the extras use "orderCode".
				// getQueryParameter returns null when the parameter is absent.
				orderCode = uri.getQueryParameter("ordercode");
			} else {
				orderCode = this.getIntent().getExtras().getString("orderCode");
			}
		}
		return orderCode;
	}

	protected void getContent() {
		// Final copy for the anonymous handler; it is also the cache key for both storing and
		// reading.
		final String orderCode=mOrderCode;
		String url = "https://%s/http/orderdetails?ordercode=%s";
		// Uri.encode escapes the code so reserved characters cannot break the query, e.g. "A 1&b"
		// becomes "A%201%26b".
		url = String.format(url, super.getHostIp(), Uri.encode(orderCode));
		url = super.appendCommonUrlPara(url);

    	AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
    	client.get(url, new AsyncHttpResponseHandler() {

    	    @Override
			public void onStart() {
    	    }

    	    @Override
			public void onSuccess(int status, Header[] headers, byte[] response) {
				// Bytes are decoded with the platform default charset.
				String result = new String(response);
				hideIndicator();
				try {
					JSONObject json = new JSONObject(result);
					String resultId = json.getString("resultId");
					// Only "0" counts as success. Any other value shows resultDesc as a tip, and
					// nothing is cached.
					if("0".equals(resultId)) {
						showData(result);
						findViewById(R.id.orderdetailsdata).setVisibility(View.VISIBLE);
						findViewById(R.id.but_tab).setVisibility(View.VISIBLE);
						// Stores the raw response, so onFailure can pass it back through the same
						// showData path.
						DbHelper.addCache(OrderDetailsActivity.this, orderCode, result);
					} else {
						String resultDesc = json.getString("resultDesc");
						showTip(resultDesc);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

    	    @Override
			public void onFailure(int status, Header[] headers, byte[] errorResponse, Throwable e) {
				// Reached on network or HTTP failure, not on a non-zero resultId. It falls back to
				// the last successful response for this order code.
				String content = DbHelper.getCache(OrderDetailsActivity.this, orderCode);
				if(content != null){
					findViewById(R.id.orderdetailsdata).setVisibility(View.VISIBLE);
					findViewById(R.id.but_tab).setVisibility(View.VISIBLE);
					hideIndicator();
					showData(content);
				} else {
					showErrorWithRetry();
				}
			}
		});
	}

    /**
     * getString throws when a key is missing, so the first absent key ends the method and every
     * later field, the map and the ad are left unset.
     */
    private void showData(String string) {
		try {
			JSONObject json = new JSONObject(string);

			servicePhone = json.getString("servicePhone");
			servicePhone = Helper.checkStringNull(servicePhone);
			serviceMobile = json.getString("serviceMobile");
			serviceMobile = Helper.checkStringNull(serviceMobile);

			String shareTitle = json.getString("shareTitle");
			shareTitle = Helper.checkStringNull(shareTitle);
			// The share fields are inherited and are read later by getShareTitle, getShareContent
			// and getShareTargetUrl.
			mShareTitle = shareTitle;

			String shareContent = json.getString("shareContent");
			shareContent = Helper.checkStringNull(shareContent);
			mShareContent = shareContent;

			String shareTargetUrl = json.getString("shareTargetUrl");
			shareTargetUrl = Helper.checkStringNull(shareTargetUrl);
			mShareTargetUrl = shareTargetUrl;

			String temp = mOrderCode;
			temp = Helper.checkStringNull(temp);
			Show(R.id.ordercode, temp);
			// Replaces the string-resource title set in onCreate with the order code.
			setCustomTitle(temp);

			temp = json.getString("topicName");
			temp = Helper.checkStringNull(temp);
			Show(R.id.topicName, temp);

			temp = json.getString("departureDate");
			temp = Helper.checkStringNull(temp);
			Show(R.id.departureDate, temp);

			temp = json.getString("dayCount");
			temp = Helper.checkStringNull(temp);
			Show(R.id.dayCount, temp);

			temp = json.getString("visitorCount");
			temp = Helper.checkStringNull(temp);
			Show(R.id.visitorCount, temp);

			temp = json.getString("departurePlace");
			temp = Helper.checkStringNull(temp);
			Show(R.id.departurePlace, temp);

			temp = json.getString("destination");
			temp = Helper.checkStringNull(temp);
			Show(R.id.destination, temp);

			temp = json.getString("statusName");
			temp = Helper.checkStringNull(temp);
			Show(R.id.statusName, temp);

			String contact = json.getString("contact");
			contact = Helper.checkStringNull(contact);
			Show(R.id.contact, contact);

			// Address and contact are shown here and are also handed to the map screen.
			String address = json.getString("addressForDetails");
			address = Helper.checkStringNull(address);
			Show(R.id.blockName, address);

			String subjectName = json.getString("subjectName");
			subjectName = Helper.checkStringNull(subjectName);
			Show(R.id.subjectName, subjectName);

			temp = json.getString("gradeName");
			temp = Helper.checkStringNull(temp);
			Show(R.id.grade, temp);

			temp = json.getString("salary");
			temp = Helper.checkStringNull(temp);
			Show(R.id.salary, temp);

			temp = json.getString("sex");
			temp = Helper.checkStringNull(temp);
			Show(R.id.sex, temp);

			temp = json.getString("otherDescription");
			temp = Helper.checkStringNull(temp);
			Show(R.id.otherDescription, temp);

			temp = json.getString("sellerSex");
			temp = Helper.checkStringNull(temp);
			Show(R.id.sellersex, temp);

			temp = json.getString("positionNames");
			temp = Helper.checkStringNull(temp);
			Show(R.id.sellerposition, temp);

			temp = json.getString("publishDateTime");
			temp = Helper.checkStringNull(temp);
			Show(R.id.publishdatetime, temp);

			temp = json.getString("appointmentCount");
			temp = Helper.checkStringNull(temp);
			Show(R.id.appointmentcount, temp);

			temp = json.getString("viewedCount");
			temp = Helper.checkStringNull(temp);
			Show(R.id.viewedCount, temp);

			temp = json.getString("universityName");
			temp = Helper.checkStringNull(temp);
			Show(R.id.universityName, temp);

			temp = json.getString("majorName");
			temp = Helper.checkStringNull(temp);
			Show(R.id.majorName, temp);

			temp = json.getString("schedule");
			temp = Helper.checkStringNull(temp);
			Show(R.id.schedule, temp);

			temp = json.getString("frequency");
			temp = Helper.checkStringNull(temp);
			Show(R.id.frequency, temp);

			temp = json.getString("buyerBase");
			temp = Helper.checkStringNull(temp);
			Show(R.id.buyerBase, temp);

			temp = json.getString("purpose");
			temp = Helper.checkStringNull(temp);
			Show(R.id.purpose, temp);

			temp = json.getString("otherRequirement");
			temp = Helper.checkStringNull(temp);
			Show(R.id.otherRequirement, temp);

			boolean hide = false;
			String bLatLon = json.getString("BLatLon");
			// getString turns JSON null into the text "null", so both "null" and an empty value
			// mean there are no coordinates.
			if(bLatLon.equals("null") || bLatLon.equals("")){
				hide = true;
			} else {
				hide = false;
			}
			if( true == hide ){
				ImageView mapImage = (ImageView) findViewById(R.id.ordermap);
				// INVISIBLE keeps the space the views take up, so the layout below does not shift.
				mapImage.setVisibility(View.INVISIBLE);

				ImageView arrow = (ImageView) findViewById(R.id.imageView1);
				arrow.setVisibility(View.INVISIBLE);
			} else {
				// The map row gets its click listener only on this branch.
				initViewMap(bLatLon, address, contact);
			}

			// Baidu Ad
			JSONObject item = (JSONObject)json.get("appAd");
			// The ad is shown only when enable is true and both ids are non-empty.
			boolean enable = item.getBoolean("enable");
			if (enable)
			{
				String baiduAdAppId = item.getString("sspAppId");
				String baiduAdUnitId = item.getString("sspAdUnitId");
				if (!StringUtil.isEmpty(baiduAdAppId) && !StringUtil.isEmpty(baiduAdUnitId)) {
					showBaiduBannerAd(baiduAdAppId, baiduAdUnitId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * ctrlId must name a TextView in the current layout.
     */
    protected void Show(int ctrlId, String text) {
    	TextView textView = (TextView) findViewById(ctrlId);
    	textView.setText(text);
	}

    /**
     * The caller passes the address as blockName and the contact as publicTitle. Both go to
     * ShowMapActivity under those keys when the map row is tapped.
     */
    protected void initViewMap(final String bLatLon,final String blockName,final String publicTitle){
		LinearLayout line = (LinearLayout)findViewById(R.id.mapline);
		line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderDetailsActivity.this, ShowMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("bLatLon", bLatLon);
				bundle.putString("blockName", blockName);
				bundle.putString("publicTitle", publicTitle);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call. With
		// neither number set, CALL_BUTTON opens the dialer with no number.
		if(v.getId() == R.id.phone) {
			if (servicePhone != null && servicePhone.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + servicePhone));
				startActivity(intent);
			} else if (serviceMobile != null && serviceMobile.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + serviceMobile));
				startActivity(intent);
			} else {
				Intent intent = new Intent("android.intent.action.CALL_BUTTON");
				startActivity(intent);
			}
		} else if(v.getId() == R.id.msg) {
			// With no service mobile, the SMS screen opens with an empty recipient and an empty
			// body.
			String phone = "";
			String msg = "";
			if (serviceMobile != null && serviceMobile.length() > 0) {
				phone = serviceMobile;
			}
			Helper.goSendSms(this, phone, msg);
		} else if(v.getId() == R.id.reservation) {
			// On refusal canMakeAppointment shows its own prompt, so this branch does nothing
			// more.
			if(canMakeAppointment()){
				String orderCode = mOrderCode;
				Intent intent = new Intent(this, AppointmentOrderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("orderCode", orderCode);
				bundle.putBoolean("fromHome", false);
				intent.putExtras(bundle);
				startActivity(intent);		
			}
		} else if(v.getId() == R.id.back) {
			finish();
		} else if(v.getId() == R.id.imageShare) {
			share();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// QQ share result is handled by the base class
    	if (requestCode == 10103) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    	switch(resultCode) {
    	case RESULT_OK:
	         Bundle bundle = data.getExtras();
	         bundle.getString("ListenB");
	         break;
         default:
        	 break;
    	}
	}

    @Override
	protected void onPositiveButtonClicked(int tag) {
		// Only the login prompt's tag starts the login screen, under request code 1, with the
		// current order code in the extras.
		if ( TipTagLogin == tag )
		{
			Intent intent = new Intent(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			String orderCode = mOrderCode;
			bundle.putString("orderCode", orderCode);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}
	}

	private boolean canMakeAppointment(){
		// The checks run in order: the logined flag, then a non-empty stored user type, then the
		// seller bit.
		if ( true != Share.getBooleanByKey(getApplicationContext(), "logined") )
		{
			String tip = getResources().getString(R.string.needlogin);
			super.showAlertDialog(this, tip, TipTagLogin);
        	return false;
		}

		String strUserType = Share.getStringByKey(getApplicationContext(), "usertype");
		if ( "".equals(strUserType) ) 
		{ // not logined
			String tip = getResources().getString(R.string.needlogin);
			super.showAlertDialog(this, tip, TipTagLogin);
        	return false;
		}
		
		int userType = Integer.valueOf(strUserType);
		// Bit value 2 marks a seller. For example, user type "3" gives 3&2=2 and passes, while "1"
		// gives 0 and shows the seller-only tip.
		if ( ( userType & 2 ) != 2 ){
			String tip = getResources().getString(R.string.selleronly);
            super.showTip(tip);
        	return false;
		}
		
		return true;
	}

	@Override
    protected String getShareTitle() {
        String title = "示范教育";
        // A non-empty title from the server wins; otherwise the built-in default title is used.
        if (!mShareTitle.equals("")) {
            title = mShareTitle;
        }

        return title;
    }

    @Override
    protected String getShareContent() {
        String content = "小伙伴，你好，有一条需求单信息分享给你。网址是http://www.tutorapp.example";
        // A non-empty server text wins over the built-in default message.
        if (!mShareContent.equals("")) {
            content = mShareContent;
        }

        return content;
    }

    @Override
    protected String getShareTargetUrl() {
        String url = "http://www.tutorapp.example";
        // The server URL is used when it is non-empty; otherwise the default site URL is returned.
        if (!mShareTargetUrl.equals("")) {
            url = mShareTargetUrl;
        }

        return url;
    }

	/**
	 * showData calls this only after checking that both ids are non-empty.
	 */
	private void showBaiduBannerAd(String adAppId, String adUnitId) {
	}

	private void setLayout() {
	}
}
