/*
 * Holds state for the whole process, reached through the static instance that onCreate sets. This
 * state covers login details, badge counts kept as strings, city-change and refresh flags, share
 * and third-party results, and a reference to the home activity. startLocate runs the Baidu
 * location client, stores each fix, and announces it by a broadcast limited to this package and by
 * an EventBus event. bindXinGe reports a push token to the back end and records in mPushBound
 * whether the reply's resultId was "0". Most other members only read or write one field.
 */
package com.valdazo.Activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.Helper;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

// 全局状态：登录信息、各类计数、城市变更、分享结果、推送、定位
public class MyApplication extends Application {
	private static final String TAG = "MyApplication";
	/**
	 * Assigned in onCreate; getInstance returns null before then.
	 */
	private static MyApplication instance;
	/**
	 * Static copy of the application context, set together with instance in onCreate.
	 */
	public static Context mContext;

	/**
	 * The latest fix from the location listener; null until the first fix arrives.
	 */
	public BDLocation mBDLocation;
	public LocationClient mLocationClient;
	/**
	 * The broadcast action from the most recent startLocate call. Each fix is announced under
	 * whichever action was set last.
	 */
	private String mLocateAction = "";

	private boolean mLogin = false;
	private String mUsername = "";
	/**
	 * Kept as a string. isSeller takes an int, so this value has to be converted before it is
	 * tested.
	 */
	private String mUserTypeId = "0";
	private String mSessionKey = "";
	/**
	 * Counts are strings that start at "0" and are stored as given, without parsing.
	 */
	private String mUnpaidCount = "0";
	private String mTryTeachingCount = "0";
	private String mShowCount = "0";
	private String mCountOfNewAppointmentToSeller = "0";
	private boolean mCityChanged = false;
	/**
	 * null until setLastTimeCityChanged is first called.
	 */
	private Date mLastTimeCityChanged = null;
	private boolean mNeedRefreshMy = false;
	private String mShareResultDesc = "";
	private boolean mHasUnreadMessage = false;
	private boolean mShowRedDot = false;
	private boolean mPushBound = false;
	private Bundle mBundle = null;
	private String mWeChatCode = "";
	private int mThirdPartyAction = 0;
	private HomeActivity mHome;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mContext = getApplicationContext();
	}

	// 定位一次：结果存入 mBDLocation，发出广播 action 并在 EventBus 上发 LocationChangedEvent
	public void startLocate(String action) {
		// Updated before the client check. A second call with another action therefore redirects
		// later fixes to the new action, even though the listener is registered only once.
		mLocateAction = action;
		// The client, its options and its listener are created on the first call only; later calls
		// just start the client again.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setIsNeedAddress(true);
			mLocationClient.setLocOption(option);
			mLocationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					mBDLocation = location;
					Intent intent = new Intent(mLocateAction);
					// Limiting the intent to this package means only receivers in this app get the
					// broadcast.
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					// Both notifications fire for every fix, so a listener on either channel sees
					// it.
					EventBus.getDefault().post(new LocationChangedEvent());
				}
			});
		}
		mLocationClient.start();
	}

	// 把信鸽推送的 token 报给后台
	public void bindXinGe(String token) {
		String url = "https://%s/http/my?command=bindxinge";
		// Host and common parameters come from Helper with this application as the context,
		// because no activity takes part here.
		url = Helper.appendCommonUrlPara(String.format(url, Helper.getHostIp(this)), this);
		AsyncHttpClient client = new AsyncHttpClient();
		Helper.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		Helper.addAuthPara(params, this);
		params.put("token", token);
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					JSONObject json = new JSONObject(new String(response));
					// Any resultId other than "0" sets mPushBound to false, so a failing call
					// after a successful one clears the flag.
					setPushBound("0".equals(json.getString("resultId")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// A network failure leaves mPushBound unchanged.
				Log.w(TAG, "bindxinge failed: " + statusCode);
			}
		});
	}

	public void doLog(String text) {
		Log.d(TAG, text);
	}

	public boolean isSeller(int userTypeId) {
		// Tests the bit with value 2. For example, 2 or 3 gives true, and 0 or 1 gives false.
		return (userTypeId & 2) != 0;
	}

	public String getWeChatOpenAppId() {
		return "YOUR_WECHAT_APP_ID";
	}

	public String getWeiboAppId() {
		return "YOUR_WEIBO_APP_KEY";
	}

	public HomeActivity getHome() {
		return mHome;
	}

	public void setHome(HomeActivity home) {
		mHome = home;
	}

	public boolean isLogin() {
		return mLogin;
	}

	public void setLogin(boolean login) {
		mLogin = login;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getUserTypeId() {
		return mUserTypeId;
	}

	public void setUserTypeId(String userTypeId) {
		mUserTypeId = userTypeId;
	}

	public void setSessionKey(String sessionKey) {
		mSessionKey = sessionKey;
	}

	public String getUnpaidCount() {
		return mUnpaidCount;
	}

	public void setUnpaidCount(String count) {
		mUnpaidCount = count;
	}

	public String getTryTeachingCount() {
		return mTryTeachingCount;
	}

	public void setTryTeachingCount(String count) {
		mTryTeachingCount = count;
	}

	public String getShowCount() {
		return mShowCount;
	}

	public void setShowCount(String count) {
		mShowCount = count;
	}

	public String getCountOfNewAppointmentToSeller() {
		return mCountOfNewAppointmentToSeller;
	}

	public void setCountOfNewAppointmentToSeller(String count) {
		mCountOfNewAppointmentToSeller = count;
	}

	public boolean isCityChanged() {
		return mCityChanged;
	}

	public void setCityChanged(boolean changed) {
		mCityChanged = changed;
	}

	public Date getLastTimeCityChanged() {
		return mLastTimeCityChanged;
	}

	public void setLastTimeCityChanged(Date date) {
		mLastTimeCityChanged = date;
	}

	public boolean isNeedRefreshMy() {
		return mNeedRefreshMy;
	}

	public void setNeedRefreshMy(boolean need) {
		mNeedRefreshMy = need;
	}

	public String getShareResultDesc() {
		return mShareResultDesc;
	}

	public void setShareResultDesc(String desc) {
		mShareResultDesc = desc;
	}

	public boolean hasUnreadMessage() {
		return mHasUnreadMessage;
	}

	public void setHasUnreadMessage(boolean hasUnread) {
		mHasUnreadMessage = hasUnread;
	}

	public boolean isShowRedDot() {
		return mShowRedDot;
	}

	public void setShowRedDot(boolean show) {
		mShowRedDot = show;
	}

	public void setPushBound(boolean bound) {
		mPushBound = bound;
	}

	public Bundle getBundle() {
		return mBundle;
	}

	public void setBundle(Bundle bundle) {
		mBundle = bundle;
	}

	public String getWeChatCode() {
		return mWeChatCode;
	}

	public void setWeChatCode(String code) {
		mWeChatCode = code;
	}

	public int getThirdPartyAction() {
		return mThirdPartyAction;
	}

	public void setThirdPartyAction(int action) {
		mThirdPartyAction = action;
	}
}
