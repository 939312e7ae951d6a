/*
 * Displays a seller's details screen: header fields, a favorite toggle backed by an HTTP endpoint,
 * call, SMS, reservation, share and media actions, and three detail fragments in a swipeable pager
 * with a sliding tab indicator. onCreate inflates the layout, then initSmallHead and initFragment
 * look up views and build the pager; each fragment gets the seller code read from the launching
 * Intent before the adapter is attached. setData or showData fill the header and store the phone
 * numbers, numeric seller id and favorite flag that onClick, favorite and cancelFavorite later
 * read. Scroll events from MyScrollView fade the title text out and a small avatar in, and they
 * need initSmallHead and initFragment to have run first.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.R;
import com.valdazo.Fragment.SellerDetailFragment;
import com.valdazo.Fragment.SellerDetailsMainFragment;
import com.valdazo.Fragment.SellerDetailsShowFragment;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.common.ProgressView;
import com.valdazo.db.DbHelper;
import com.valdazo.ui.MyScrollView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handling for every control in the layout arrives in the single onClick below, dispatched
 * by view id; MyScrollView reports vertical scroll offsets through onScrollChanged.
 */
public class SellerDetailsActivity extends FragmentActivityBase implements View.OnClickListener , MyScrollView.onScrollChangedListener{
	/**
	 * Seller code used by the reservation click and the history entry; stays empty until setData
	 * copies it from the Intent.
	 */
	String mSellerCode = "";
	/**
	 * Chooses whether a favorite click cancels or adds; it flips only after the server answers
	 * with resultId "0".
	 */
	boolean mFavoriteExists = false;
	/**
	 * Numeric id sent as the sellerId request parameter; 0 until setData or showData assigns it.
	 */
	Integer mSellerId = 0;
	TextView mTextViewFavoriteControl;

	private String servicePhone;
	private String serviceMobile;

	private String mResponse = "";

	public String getmResponse() {
		return mResponse;
	}

	public void setmResponse(String mResponse) {
		this.mResponse = mResponse;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws at
		// runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sellerdetails);
		setCustomTitle(R.string.sellerdetails);
		mTextViewFavoriteControl = (TextView)findViewById(R.id.favorite);
		// initSmallHead runs before initFragment, and both run after setContentView, so every
		// findViewById here finds an inflated view.
		super.initGesture();
		initSmallHead();
		initFragment();
	}
	@Override
	public void retry(){
	}

	/**
	 * Message code posted to the handler when a shake is detected.
	 */
	private static final int SENSOR_SHAKE = 10;
	private Vibrator vibrator;
	private SensorManager sensorManager;
	@Override
	public void onResume() {
		super.onResume();

		// Registration happens only when a sensor manager exists, and it is undone in onStop, so
		// the listener is active only between onResume and onStop.
		if (sensorManager != null) {// 注册监听器
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * 传感器监听对象
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		// 重力感应器感应获得变化数据
		public void onSensorChanged(SensorEvent event) {
			// 获得x,y,z坐标
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			Log.i("TAG", "x轴方向的重力加速度" + x + ";y轴方向的重力加速度" + y + ";z轴方向的重力加速度" + z);
			// Threshold in m/s² on any single axis; resting gravity alone gives about 9.8 and does
			// not trigger, while a reading such as x = 16 does.
			int medumValue = 15;
			if (Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) {
				// Vibrates for 200 ms and posts SENSOR_SHAKE; calling onStop then unregisters this
				// listener, so one shake reports once until the next onResume registers it again.
				vibrator.vibrate(200);
				Message msg = new Message();
				msg.what = SENSOR_SHAKE;
				handler.sendMessage(msg);
				onStop();
			}
		}

		// 传感器精度发生改变时调用
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	};
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
		};
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Mirror of the registration in onResume.
		if (sensorManager != null) {

			sensorManager.unregisterListener(sensorEventListener);
		}

	};
	public ProgressView m_pProgressView;


	/**
	 * The intro block and the bottom button bar are always shown or hidden together.
	 */
	private void showBody(Boolean bShow){
		View serviceIntro = findViewById(R.id.sellerdetailsdata); //公司简单介绍
		if ( bShow == true ) {
			serviceIntro.setVisibility(View.VISIBLE);
		}
		else {
			serviceIntro.setVisibility(View.GONE);
		}
		View serviceState = findViewById(R.id.but_tab);//下面的按钮
		if ( bShow == true ) {
			serviceState.setVisibility(View.VISIBLE);
		}
		else {
			serviceState.setVisibility(View.GONE);
		}
	}

	/**
	 * A data URI takes precedence: when one is present, its lowercase "sellercode" query parameter
	 * is used, and the result is null if that parameter is absent; otherwise the "sellerCode"
	 * extra is used.
	 */
	public String getSellerCode(){
		Uri uri = this.getIntent().getData();
		String sellerCode = null;
		if (uri!=null){
			sellerCode = uri.getQueryParameter("sellercode");
		}else{
			sellerCode = getIntent().getExtras().getString("sellerCode");
		}

		return sellerCode;
	}

	/**
	 * 设置--数据
	 */
	private void setFragmentData(String sellerCode) {
		// 加数据：外边传来
		Bundle data = new Bundle();
		// The key "sellerId" carries the seller code, not the numeric id, and the value always
		// comes from getSellerCode regardless of the argument passed in.
		data.putString("sellerId", getSellerCode());

		// All three fragments share this one Bundle; initFragment calls this before the adapter
		// attaches them, because arguments cannot be set on a fragment that is already active.
		for (int i = 0 ; i < fragmentList.size() ; i++) {
			fragmentList.get(i).setArguments(data);
		}
	}

	/**
	 * 显示明细
	 *
	 * @param json
	 */
	private void showData(String json) {
		// Each getString below throws JSONException when its key is missing, which skips every
		// later step, so fields further down stay unshown and no history entry is written.
		setFragmentData(json);

		// 显示各字段
		try {
			JSONObject JsonObj = new JSONObject(json);

			String shareTitle = JsonObj.getString("shareTitle");
			shareTitle = Helper.checkStringNull(shareTitle);
			mShareTitle = shareTitle;

			String shareContent = JsonObj.getString("shareContent");
			shareContent = Helper.checkStringNull(shareContent);
			mShareContent = shareContent;
			String shareLogoUrl = JsonObj.getString("shareLogoUrl");
			shareLogoUrl = Helper.checkStringNull(shareLogoUrl);
			mShareLogoUrl = shareLogoUrl;
			String shareTargetUrl = JsonObj.getString("shareTargetUrl");
			shareTargetUrl = Helper.checkStringNull(shareTargetUrl);
			mShareTargetUrl = shareTargetUrl;

			servicePhone = JsonObj.getString("servicePhone");
			servicePhone = Helper.checkStringNull(servicePhone);
			serviceMobile = JsonObj.getString("serviceMobile");
			serviceMobile = Helper.checkStringNull(serviceMobile);
			mSellerId = (Integer)JsonObj.get("sellerId");

			// The displayed code comes from mSellerCode, not from the JSON.
			String sSellerCode = mSellerCode;
			sSellerCode = Helper.checkStringNull(sSellerCode);

			Show(R.id.sellercode, sSellerCode);

			String sPublicTitle = JsonObj.getString("contact");
			sPublicTitle = Helper.checkStringNull(sPublicTitle);

			Show(R.id.publictitle, sPublicTitle);

			String sFastBlockName = JsonObj.getString("fastBlockName");
			sFastBlockName = Helper.checkStringNull(sFastBlockName);

			Show(R.id.fastBlockName, sFastBlockName);

			String favoriteExists = JsonObj.getString("favoriteExists");
			favoriteExists = Helper.checkStringNull(favoriteExists);
			// Only the exact string "1" counts as favorited; an empty or any other value shows the
			// add-favorite text.
			if ("1".equals(favoriteExists)) {
				mFavoriteExists = true;
				updateFavoriteText(getResources().getString(R.string.alreadyfavorite));
			} else {
				mFavoriteExists = false;
				updateFavoriteText(getResources().getString(R.string.tab_main_favorite));
			}

			View makeView = findViewById(R.id.reservation);
			startFlick(makeView);

			DbHelper db = new DbHelper(SellerDetailsActivity.this);

			// 加入往期查询列表
			String namePrefix = "%s%s%s";
			namePrefix = String.format(namePrefix, sFastBlockName, sPublicTitle,
					sSellerCode);
			db.addHistory(sSellerCode, namePrefix);

			// E.g. code "S01" and contact "Title" give the title "S01(Title)".
			String strTitle = "%s(%s)";
			strTitle = String.format(strTitle, sSellerCode, sPublicTitle);
			setCustomTitle(strTitle);
		} catch (JSONException e) {
			// JSON error
			e.printStackTrace();
		}
	}


	/**
	 * Takes values that are already parsed, unlike showData; it re-reads the seller code from the
	 * Intent and caches it in mSellerCode for the reservation click.
	 */
	public void setData(String sPublicTitle, String sFastBlockName, String phone, String mobile, int sellerId, boolean favoriteExists) {
		showBody(true);

		String sSellerCode = getSellerCode();
		sSellerCode = Helper.checkStringNull(sSellerCode);
		mSellerCode = sSellerCode;

		Show(R.id.sellercode, sSellerCode);

		Show(R.id.publictitle, sPublicTitle);

		Show(R.id.fastBlockName, sFastBlockName);

		View makeView = findViewById(R.id.reservation);
		startFlick(makeView);

		servicePhone = phone;
		serviceMobile = mobile;
		mSellerId = sellerId;

		mFavoriteExists = favoriteExists;
		// Same text choice as updateFavoriteText.
		if (mFavoriteExists){
			mTextViewFavoriteControl.setText(getResources().getString(R.string.alreadyfavorite));
		}else{
			mTextViewFavoriteControl.setText(getResources().getString(R.string.tab_main_favorite)	);
		}

	}


	/**
	 * Performs network I/O synchronously on the calling thread, so it must be called off the UI
	 * thread; any exception yields null.
	 */
	protected Drawable getPhoto(String path) {
		Drawable d = null;

		try {
			if (URLUtil.isHttpUrl(path)) {
				URL aryURI = new URL(path);// 取得图片的URL

				HttpURLConnection conn = (HttpURLConnection) aryURI
						.openConnection();
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();// 取得图片的数据流

				d = Drawable.createFromStream(is, "src");
				is.close();
			} else {
				d = Drawable.createFromPath("");
			}
		} catch (Exception e) {
			d = null;
		}

		return d;
	}

	/**
	 * 此函数用途： 根据控件Id，填写默认值
	 *
	 * @param ctrlId
	 * @param string
	 */
	protected void Show(int ctrlId, String string) {
		// ctrlId must name a TextView in the current layout.
		TextView ctrlTextView = (TextView) findViewById(ctrlId);
		ctrlTextView.setText(string);
	}

	/**
	 * 初始化view 地图
	 *
	 * @param bLatLon
	 */
	protected void initViewMap(final String bLatLon, final String fastBlockName, final String publicTitle) {
		// The three values are captured when this is called; later clicks send those same values
		// to ShowMapActivity.
		LinearLayout mapLinearLayout = (LinearLayout) findViewById(R.id.mapline);
		mapLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(SellerDetailsActivity.this, ShowMapActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("bLatLon", bLatLon);
				bundle.putString("blockName", fastBlockName);
				bundle.putString("publicTitle", publicTitle);

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Dial preference: landline first, then mobile, then a bare dialer with no number when
		// both are empty or null.
		if (v.getId() == R.id.phone) {//打电话
			if (servicePhone != null && servicePhone.length() > 0) {
				Intent intent1 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + servicePhone));
				startActivity(intent1);
			} else if (serviceMobile != null && serviceMobile.length() > 0) {
				Intent intent1 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + serviceMobile));
				startActivity(intent1);
			} else {
				Intent intent1 = new Intent(Intent.ACTION_CALL_BUTTON);
				startActivity(intent1);
			}
		}else if (v.getId() == R.id.msg) {//发短信
			// The SMS body is always empty; the recipient stays empty when there is no mobile
			// number.
			String contentStr = "";
			String mobileStr = "";
			if (serviceMobile != null && serviceMobile.length() > 0) {
				mobileStr = serviceMobile;
			}
			Helper.goSendSms(this, mobileStr, contentStr);
		}else if (v.getId() == R.id.reservation) {//点击预约
			String sSellerCode = mSellerCode;
			Intent intent = new Intent(this, AppointmentSellerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("sellerCode", sSellerCode);
			bundle.putBoolean("fromHome", false);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (v.getId() == R.id.favorite) {
			if (mFavoriteExists) {
				cancelFavorite();
			} else {
				favorite();
			}
		}else if (v.getId() == R.id.back) {
			finish();
		}else if (v.getId() == R.id.imageShare) {
			share();
		}else if (v.getId() == R.id.btn_one) {//导航精品导航
			changeView(0);
		}else if (v.getId() == R.id.btn_two) {//详细资料
			changeView(1);
		}else if (v.getId() == R.id.btn_three) {//价格展示
			changeView(2);
		}else if (v.getId() == R.id.photo) {//评论中的图片
			// Photo views must carry a String id under tag_first and an Integer media type code
			// under tag_second, or these casts fail.
			String id = (String)v.getTag(R.id.tag_first);
			int nMeduimTypeId = (Integer)v.getTag(R.id.tag_second);
			openShow(id, nMeduimTypeId);
		}
	}

	/**
	 * 打开显示
	 *
	 * @param id
	 */
	private void openShow(String id, int nMeduimTypeId) {
		Intent intent = null;
		// The media type code selects the viewer activity; the id is passed on with an empty
		// action.
		if (Define.MeduimType.Photo.getCode() == nMeduimTypeId) {
			intent = new Intent(this, ShowPhotoActivity.class);
		} else if (Define.MeduimType.Audio.getCode() == nMeduimTypeId) {
			intent = new Intent(this, ShowAudioActivity.class);
		} else if (Define.MeduimType.Vidoe.getCode() == nMeduimTypeId) {
			intent = new Intent(this, ShowVideoActivity.class);
		}

		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("action", "");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void updateFavoriteText(String text) {
		mTextViewFavoriteControl.setText(text);
	}
	protected void showProgress(){
		// Each call builds a new dialog, and the field keeps the latest one, which the request
		// callbacks dismiss.
		m_pProgressView = new ProgressView(this, R.string.submitting);
		m_pProgressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			public void onCancel(ProgressView dialog) {
				Log.i("progress", "cancel");
			}
		});
		m_pProgressView.show();
	}
	/**
	 * Sends a GET to the Favorite endpoint with command=cancel, the auth parameters and the
	 * numeric seller id. Only resultId "0" clears the flag and the label; other results toast
	 * resultDesc, and a transport failure shows a dialog. Every path dismisses the progress view.
	 */
	private void cancelFavorite() {

		String sSellerCode = mSellerCode;
		String url = "https://%s/http/Favorite";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();

		// 加参数
		params.put("command", "cancel");

		// 加认证参数
		super.addAuthPara(params);

		params.put("sellerId", mSellerId);

		showProgress();

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

				// Decodes with the platform default charset.
				String json = new String(bytes);
				m_pProgressView.dismiss();

				try {

					JSONObject JsonRetdata = new JSONObject(json);
					String resultId = JsonRetdata.getString("resultId");
					String resultDesc = JsonRetdata.getString("resultDesc");

					if ("0".equals(resultId)) {
						mFavoriteExists = false;
						// The label and flag change together, so the next click sends "do" again.
						updateFavoriteText(getResources().getString(R.string.tab_main_favorite));
						showTip(resultDesc);
					}else{
						Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT).show();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

				m_pProgressView.dismiss();

				String error = getResources().getString(R.string.cancelfavoritefailure);
				showTipDialog(SellerDetailsActivity.this,error);


			}
		});
	}

	/**
	 * 点击收藏
	 */
	private void favorite() {

		String sSellerCode = mSellerCode;

		String url = "https://%s/http/Favorite";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		// 加参数
		params.put("command", "do");
		// 加认证参数
		super.addAuthPara(params);

		params.put("sellerId", mSellerId);

		showProgress();

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

				String json = new String(bytes);
				m_pProgressView.dismiss();

				try {

					JSONObject JsonRetdata = new JSONObject(json);
					String resultId = JsonRetdata.getString("resultId");
					String resultDesc = JsonRetdata.getString("resultDesc");
					if ("0".equals(resultId)) {
						mFavoriteExists = true;
						updateFavoriteText(getResources().getString(R.string.alreadyfavorite));
						showTip(resultDesc);
					}else{
						Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				m_pProgressView.dismiss();
				String error = getResources().getString(R.string.favoritefailure);
				showTipDialog(SellerDetailsActivity.this,error);
			}

		});
	}

	@Override
	protected String getShareLogo() {
		// The share getters fall back to fixed defaults whenever the server-supplied value is an
		// empty string.
		String url = mShareLogoUrl.equals("") ? getDefaultShareLogo() : mShareLogoUrl;
		return url;
	}

	@Override
	protected String getShareTitle() {
		String title = mShareTitle.equals("") ? "示例应用" : mShareTitle;
		return title;
	}

	@Override
	public String getShareContent() {
		String content = mShareContent.equals("") ? "http://www.sample-school.example" : mShareContent;
		return content;
	}

	@Override
	protected String getShareTargetUrl() {
		String url = mShareTargetUrl.equals("") ? "http://www.sample-school.example" : mShareTargetUrl;
		return url;
	}


	/**
	 * Used to size and position the tab indicator in thirds of the screen.
	 */
	int screenWidth;
	Button buttonOne;
	Button buttonTwo;
	Button buttonThree;
	ImageView imageviewOvertab;
	ViewPager mViewPager;
	SellerDetailsMainFragment oneFragment;
	SellerDetailFragment twoFragment;
	SellerDetailsShowFragment threeFragment;
	List<BaseFragment> fragmentList;
	/**
	 * Pages 0, 1 and 2 map to btn_one, btn_two and btn_three through changeView, and the order of
	 * fragmentList fixes that mapping.
	 */
	private void initFragment() {
		buttonOne = (Button) findViewById(R.id.btn_one);
		buttonTwo = (Button) findViewById(R.id.btn_two);
		buttonThree = (Button) findViewById(R.id.btn_three);
		buttonOne.setOnClickListener(this);
		buttonTwo.setOnClickListener(this);
		buttonThree.setOnClickListener(this);
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		fragmentList = new ArrayList<BaseFragment>();
		
		oneFragment = new SellerDetailsMainFragment();
		twoFragment = new SellerDetailFragment();
		threeFragment = new SellerDetailsShowFragment();
		
		fragmentList.add(oneFragment);
		fragmentList.add(twoFragment);
		fragmentList.add(threeFragment);
		// 将Fragment的数据传给每一个fragment
		setFragmentData(getSellerCode());
		
		
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		buttonTwo.measure(0, 0);
		imageviewOvertab = (ImageView) findViewById(R.id.imgv_overtab);
		// The indicator is one third of the screen wide and 3 px tall, e.g. 360 px wide on a 1080
		// px screen.
		RelativeLayout.LayoutParams imgParmas = new RelativeLayout.LayoutParams(screenWidth / 3, 3);
		
		imgParmas.addRule(RelativeLayout.BELOW, R.id.ll_tabs);
		imageviewOvertab.setLayoutParams(imgParmas);
		
		mViewPager.setAdapter(new MyFrageStatePagerAdapter(
				getSupportFragmentManager()));
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// currenttab is updated before imageMove, so start and end match and the indicator
				// jumps straight to the new tab; page 2 on a 1080 px screen puts it at x = 720.
				currenttab = position;
				imageMove(mViewPager.getCurrentItem());
				changeTabStyle(mViewPager.getCurrentItem());
			}
		});

	}

	/**
	 * Also decides swipe-to-back: only page 0 allows it.
	 */
	int currenttab = 0;

	// 点击Button
	private void changeView(int desTab) {
		mViewPager.setCurrentItem(desTab, true);
	}
	// 底部工具栏下的标签滑动
		private void imageMove(int moveToTab) {
			int startPosition = 0;
			int movetoPosition = 0;
			// E.g. width 1080, from tab 0 to tab 2: translation from 0 to 720.
			startPosition = currenttab * (screenWidth / 3);
			movetoPosition = moveToTab * (screenWidth / 3);
			TranslateAnimation translateAnimation = new TranslateAnimation(
					startPosition, movetoPosition, 0, 0);
			// With zero duration and fillAfter, the translation acts as an immediate placement
			// that stays after the animation ends.
			translateAnimation.setFillAfter(true);
			translateAnimation.setDuration(0);
			imageviewOvertab.startAnimation(translateAnimation);
		}
		
		// 底部工具栏下的标签tab点击
		private void changeTabStyle(int moveToTab) {
			// All labels are reset to black, then the first button whose left edge is at or beyond
			// the tab's third is highlighted. E.g. width 1080, tab 1: threshold 360; with lefts 0,
			// 360 and 720, buttonTwo is chosen. This depends on the buttons splitting the width
			// evenly.
			ArrayList<Button> list = new ArrayList<Button>();
			list.add(buttonOne);
			list.add(buttonTwo);
			list.add(buttonThree);
			for (int i = 0; i < list.size(); i++) {
				Button button = list.get(i);
				button.setTextColor(getResources().getColor(R.color.black));
			}
			for (int i = 0; i < list.size(); i++) {
				Button button = list.get(i);
				int x = button.getLeft();
				int startPostion = 0;
				startPostion = moveToTab * (screenWidth / 3);
				if (x >= startPostion) {
					button.setTextColor(getResources().getColor(R.color.highlightcolor));
					break;
				}
			}
		}
	/**
	 * Serves the pre-built fragment instances from fragmentList instead of creating new ones.
	 */
	class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

		private FragmentManager mFm;
		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
			mFm =fm;
		}
		@Override
		public Fragment getItem(int position) {

			return fragmentList.get(position);
		}
		@Override
		public int getCount() {
			return fragmentList.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BaseFragment fragment = (BaseFragment)super.instantiateItem(container, position);

			// Shows the fragment that destroyItem hid earlier.
			mFm.beginTransaction().show(fragment).commit();
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// super.destroyItem is not called, so the fragment stays in the manager and is only
			// hidden, keeping its views.
			BaseFragment fragment = fragmentList.get(position);
			mFm.beginTransaction().hide(fragment).commit();

		}
	}

	@Override
	protected boolean canSwipeLeftToBack() {
		// Returning false on the other tabs leaves horizontal swipes to the pager.
		return currenttab == 0;
	}

	public ImageView ivSmallHead; // 小头像
	private TextView tvTitle; // 标题栏
	private RelativeLayout rlTitle;
	private int imageScrollHeight; // 滚动头像高度
	private int mHeight; // title高度
	private int scrollHeight;
	/**
	 * Must run before any scroll event, because onScrollChanged dereferences these views.
	 */
	private void initSmallHead() {
		ivSmallHead = (ImageView) findViewById(R.id.iv_small_head);
		tvTitle = (TextView) findViewById(R.id.title);
		rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
	}
	
	@Override
	public void onScrollChanged(int scrollY) {
		Drawable drawable = null;
		
		if(ivSmallHead != null)
		{
			drawable = ivSmallHead.getDrawable();			
		} 
		
		Log.e("andy", "滑动--------------------" + scrollY);
		mHeight = rlTitle.getHeight();
		imageScrollHeight = mHeight * 4;
		
		// scrollHeight is refreshed only on page 0; on other pages it keeps its last value and
		// stays 0 until page 0 has been shown.
		if(mViewPager.getCurrentItem() == 0)
		{
			scrollHeight = oneFragment.msvDetail.getHeight();
		}
		
		// The non-zero height check also prevents division by zero in the band computations below.
		if (mHeight != 0 && scrollHeight!= 0) {
			if (scrollY <= 0) {
				tvTitle.setTextColor(Color.argb(255, 0, 0, 0)); // 完全不透明
				ivSmallHead.setVisibility(View.GONE);
			} else if (scrollY > 0 && scrollY <= mHeight) { // 滑动距离小于标题栏高度时，字体颜色透明度渐变
				float scale = 1.0F - (float) scrollY / mHeight;
				float alpha = (255 * scale);
				tvTitle.setTextColor(Color.argb((int) alpha, 0, 0, 0));
				ivSmallHead.setVisibility(View.GONE);
			} else if (scrollY > mHeight && scrollY <= imageScrollHeight) { // 显示小头像并逐渐改变透明度
				// Without a drawable, this band changes nothing, and the title keeps its previous
				// color.
				if (drawable != null) {
					float scale = (float) (scrollY - mHeight)/ (imageScrollHeight - mHeight);
					float alpha = (255 * scale);
					tvTitle.setTextColor(Color.argb(0, 0, 0, 0));
					ivSmallHead.setVisibility(View.VISIBLE);
					ivSmallHead.getDrawable().setAlpha((int) alpha);// 由透明逐渐变为完全不透明
				}
			} else {
				if (drawable != null) {
					tvTitle.setTextColor(Color.argb(0, 0, 0, 0));
					ivSmallHead.setVisibility(View.VISIBLE);
					ivSmallHead.getDrawable().setAlpha(255); // 完全不透明
				}
			}
			// Re-places the tab indicator on every scroll event.
			imageMove(mViewPager.getCurrentItem());
		}
		
	}
}
