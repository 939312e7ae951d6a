/*
 * Serves as a shared base for fragment screens: it provides a floating tip overlay, loading and
 * retry views, alert and edit dialogs, cached HTTP loading, a share panel for WeChat, QQ, Qzone
 * and clipboard, and login, logout and exit handling. The lifecycle methods drive it: onCreate
 * adds the tip overlay to the window, onStart wires the retry button, onResume checks the app-wide
 * city-change mark and any pending share result, and onDestroy removes the overlay again. Much of
 * the shared state lives in the MyApplication singleton and in persisted preferences, so login,
 * logout and city changes made on one screen reach others when they resume. Subclasses override
 * the empty hooks (retry, doShowData, showData, onCityChanged, RefreshMy, processBack, the dialog
 * callbacks) to plug in their own content.
 */
package com.valdazo.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.valdazo.Activity.weiboapi.WeiboEntryActivity;
import com.valdazo.common.Define.LoadType;
import com.valdazo.common.Define.ShareItem;
import com.valdazo.common.Helper;
import com.valdazo.common.ProgressView;
import com.valdazo.common.Share;
import com.valdazo.db.DbHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentActivityBase extends FragmentActivity {
	/**
	 * Share fields left as the empty string mean "not set"; the getShare* methods then fall back
	 * to stored preferences and then to built-in defaults.
	 */
	public String mShareTitle = "";
	public String mShareContent = "";
	public String mShareLogoUrl = "";
	public String mShareTargetUrl = "";

	public ProgressDialog loadingDialog=null;

	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	/**
	 * Thresholds for the fling detector, in pixels for distance and pixels per second for
	 * velocity; see MyGestureDetector.onFling for how they combine.
	 */
	public static final int SWIPE_MIN_DISTANCE = 120;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Only true after initGesture has run, which also creates gestureDetector; dispatchTouchEvent
	 * relies on that order and never touches the detector while this is false.
	 */
	public boolean supportGesture = false;
	protected String COMMON_TAG = "mycommon";
	protected int currPageIndex = 1;
	protected String mLocationBroadcastName = "";

	/**
	 * Holds the exact Date object last read from MyApplication, so detectCityChanged can tell
	 * whether a newer mark has been set since this screen last looked.
	 */
	protected Date mLastTimeCityChanged = null;
	/**
	 * Set in onCreate and cleared in onPause, so it is true only until the screen first leaves the
	 * foreground; a city change seen while it is true is recorded but not acted on.
	 */
	protected boolean mFirstAppear = true;

	private Date mLastRefreshDate = null;

	public void setLastUpdateTime() {
		mLastRefreshDate = new Date();
	}

	protected Date getLastUpdateTime() {
		return mLastRefreshDate;
	}

	/**
	 * Base version returns the empty string; subclasses can format getLastUpdateTime themselves.
	 */
	public String getReadableLastUpdatedTime() {
		return "";
	}
	
	
	private IWeiboShareAPI mWeiboShareAPI = null;
	private  Tencent mTencent = null;
	private BaseUIListener mQQShareListener = null;

	protected ProgressView mProgressView;



	/**
	 * Message codes read by mQQShareHandler, each selecting which tip string is shown.
	 */
	private static final int ON_COMPLETE = 0;
	private static final int ON_ERROR = 1;
	private static final int ON_CANCEL = 2;
	/**
	 * Handed to the listener built in shareQQ; every message reaching it ends in a one-line tip on
	 * the overlay, and the JSONObject and UiError payloads are cast but not otherwise used.
	 */
	private Handler mQQShareHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ON_COMPLETE:
					JSONObject obj = (JSONObject)msg.obj;
					String tip = FragmentActivityBase.this.getResources().getString(R.string.sharedsuccessfully);
					FragmentActivityBase.this.showTip(tip);
					break;
				case ON_ERROR:
					UiError error = (UiError)msg.obj;
					 tip = FragmentActivityBase.this.getResources().getString(R.string.failedtoshare);
					FragmentActivityBase.this.showTip(tip);
					break;
				case ON_CANCEL:
					 tip = FragmentActivityBase.this.getResources().getString(R.string.sharecancelled);
					FragmentActivityBase.this.showTip(tip);

					break;
			}
		};
	};

	public void showNoMore(){
		String tip = this.getResources().getString(R.string.nomore);
		Toast toast = Toast.makeText(this.getApplicationContext(), tip, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}
	/**
	 * Fades the view between 60% and full opacity every 500 ms, back and forth without end;
	 * returns the Animation so the caller can cancel it, or null when no view is given.
	 */
	public Animation startFlick(View view) {
		if (null == view) {
			return null;
		}
		Animation animation = new AlphaAnimation(0.6f, 1.0f);
		animation.setDuration(500);//闪烁时间间隔
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);//无限循环
		animation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(animation);
		return animation;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reset on each creation so the first onResume after it does not count as a city change.
		mFirstAppear = true;
		Drawable drawable = this.getResources().getDrawable(R.drawable.bkcolor);
		this.getWindow().setBackgroundDrawable(drawable);

		// The tip overlay is added to the window manager here, before any subclass code can call
		// showTip, which would otherwise find overlay null.
		initTipUI();
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		// City change is checked first, and the "My" refresh only runs when no city change fired,
		// so a screen never does both in one resume.
		boolean changed = detectCityChanged();
		if (!changed) {
			boolean isNeedRefreshMy = MyApplication.getInstance().isNeedRefreshMy();
			if (isNeedRefreshMy) {
				RefreshMy();
			}
		}
		showShareResult();
		super.onResume();
	}

	/**
	 * Shows a result text left in MyApplication by another screen, then resets it to the empty
	 * string so it appears only once; getShareResultDesc must not return null because equals is
	 * called on it.
	 */
	private void showShareResult() {
		String shareResultDesc = MyApplication.getInstance().getShareResultDesc();
		if (!shareResultDesc.equals("")) {
			showTip(shareResultDesc);
			MyApplication.getInstance().setShareResultDesc("");
		}
	}

	protected void RefreshMy() {
		return;
	}

	@Override
	public void onPause() {
		mFirstAppear = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		super.onDestroy();
	}

	/**
	 * Stores a fresh Date in MyApplication; because detectCityChanged compares by object identity,
	 * each call counts as a new change for every screen that resumes afterwards.
	 */
	protected void markCityChanged() {
		MyApplication app = MyApplication.getInstance();
		app.setCityChanged(true);
		app.setLastTimeCityChanged(new Date());
	}

	protected void onCityChanged() {

	}

	/**
	 * Returns true only when the app-wide flag is set, the stored Date object differs from the one
	 * seen last time, and the screen has already been paused once; on first appearance it just
	 * records the Date. Example: a screen opened after a change records that Date silently, while
	 * a screen resumed from the back stack fires onCityChanged.
	 */
	protected boolean detectCityChanged() {
		boolean ret = false;
		MyApplication app = MyApplication.getInstance();
		if (app.isCityChanged()) {
			if (mLastTimeCityChanged != app.getLastTimeCityChanged()) {
				mLastTimeCityChanged = app.getLastTimeCityChanged();

				if (!mFirstAppear) {
					ret = true;
					onCityChanged();
				}
			}
		}
		return ret;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after super.onStart so the content view set in onCreate is already in place for
		// findViewById.
		initBase();
	}

	protected void initGesture() {
		// Creates the detector and a touch listener around it; gestureListener is kept but only
		// dispatchTouchEvent feeds the detector here.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		supportGesture = true;
	}

	protected boolean canSwipeLeftToBack() {
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (supportGesture) {
			if (gestureDetector.onTouchEvent(ev)) {
				// When the detector reports it handled the event, the event is turned into a
				// cancel so child views drop whatever gesture they were tracking.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Layouts without a retry button are allowed; the null check makes this a no-op for them.
	 */
	protected void initBase() {
		Button button = (Button) findViewById(R.id.retry);
		if (null != button) {
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The views switch back to the loading state before the subclass retry hook
					// starts a new request.
					retrying();
					retry();
				}
			});
		}
	}

	public void hideIndicator() {
		findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
	}

	/**
	 * Expects the progressbar, retry and current_action views to exist in the layout; it is only
	 * reached from the retry button click.
	 */
	private void retrying() {
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		findViewById(R.id.retry).setVisibility(View.GONE);
		TextView view = (TextView) findViewById(R.id.current_action);
		view.setText(R.string.loading);
	}

	/**
	 * Resets the shared loading block to its loading state and shows it, hiding any retry button
	 * left over from a failed load.
	 */
	public void showLoading() {
		findViewById(R.id.retry).setVisibility(View.GONE);
		TextView view = (TextView) findViewById(R.id.current_action);
		view.setText(R.string.loading);
		findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
	}

	public void showErrorWithRetry() {
		Helper.showErrorWithRetry(this);
	}

	public void showCustomError(String error) {
		Helper.showCustomError(this,error);
	}

	public void showErrorTipDialog(int resId) {
		Helper.showErrorTipDialog(this, resId);
	}

	protected void retry() {
		return;
	}



	/**
	 * Stops push, finishes the home screen held by MyApplication and this screen, then kills the
	 * process, so nothing after this call runs.
	 */
	public void onExit() {
		Helper.stopPush(this);
		MyApplication app = MyApplication.getInstance();
		app.getHome().finish();
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Set by the exit confirmation (tag 1) and read by setLogout to choose between quitting the
	 * app and only logging out.
	 */
	private boolean mExit = false;
	/**
	 * Tag 1 means "exit the app": it goes through setLogout so the server session ends first. Any
	 * other tag runs preFinished and closes this screen.
	 */
	protected void onPositiveButtonClicked(int tag) {
		if (1 == tag)
		{
			mExit = true;
			setLogout(false);
		}
		else {
			preFinished();
			finish();
		}
	}

	protected void preFinished(){

	}

	protected void onNegativeButtonClicked(int tag) {
	}

	protected void onEditPositiveButtonClicked(int tag, String returnValue) {

	}

	protected void onButtonOfTipDialogClicked() {}


	/**
	 * Single OK button; onButtonOfTipDialogClicked runs after the dialog is dismissed.
	 */
	protected void showTipDialog(Context context, String messsage) {

		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(messsage);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onButtonOfTipDialogClicked();
					}
				});

		builder.create().show();
	}


	/**
	 * The tag is passed back unchanged to the positive or negative hook, so one subclass can tell
	 * several dialogs apart.
	 */
	protected void showAlertDialog(Context context, String message, final int tag) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onPositiveButtonClicked(tag);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onNegativeButtonClicked(tag);
					}
				});

		builder.create().show();
	}


	/**
	 * The text typed by the user comes back through onEditPositiveButtonClicked together with the
	 * same tag; cancel reuses onNegativeButtonClicked.
	 */
	protected void showEditDialog(Context context, String message, String returValue, int maxLen, final int tag) {

		CustomEditDialog.Builder builder = new CustomEditDialog.Builder(context);
		builder.setMessage(message);
		builder.setReturnValue(returValue);
		builder.setMaxLen(maxLen);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new CustomEditDialog.OnInputConfirmedListener() {

					@Override
					public void onInputConfirmed(DialogInterface dialog, int which, String returnValue) {
						dialog.dismiss();
						onEditPositiveButtonClicked(tag, returnValue);

					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onNegativeButtonClicked(tag);
					}
				});

		builder.create().show();
	}


	/**
	 * A plain system dialog; its confirm button closes this screen, and cancel only dismisses.
	 */
	protected void dialog() {

		String tip_content = this.getResources().getString(R.string.tip_content);
		String tip_title = this.getResources().getString(R.string.tip_title);
		String tip_yes = this.getResources().getString(R.string.tip_yes);
		String tip_cancel = this.getResources().getString(R.string.tip_cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(tip_content);
		builder.setTitle(tip_title);
		builder.setPositiveButton(tip_yes,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FragmentActivityBase.this.finish();
					}
				});
		builder.setNegativeButton(tip_cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();

	}

	protected void doShowData(String content) {
		return;
	}

	/**
	 * Loads url and hands the body to doShowData. On failure it falls back to the text cached
	 * under typeId and shows retry only when no cache exists. The cache is written after a
	 * successful display, so the next offline load sees the latest good response.
	 */
	protected void doGetContent(final Activity activity, String url, final int contentContainer, final String typeId) {
		AsyncHttpClient client = new AsyncHttpClient();
		addLanguageParameter(client);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				String content = DbHelper.getCache(activity, typeId);
				if (null != content) {
					findViewById(contentContainer).setVisibility(View.VISIBLE);
					hideIndicator();
					doShowData(content);
				} else {
					showErrorWithRetry();
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Decodes the body with the platform default charset.
				String content = new String(response);
				findViewById(contentContainer).setVisibility(View.VISIBLE);
				hideIndicator();
				doShowData(content);
				DbHelper.addCache(activity, typeId, content);
			}
		});
	}

	public void setCustomTitle(String title) {
		TextView view = (TextView) findViewById(R.id.title);
		view.setText(title);
	}

	public void setCustomTitle(int title) {
		CharSequence text = this.getResources().getText(title);
		TextView view = (TextView) findViewById(R.id.title);
		view.setText(text);
	}


	protected boolean processBack(){
		return false;
	}

	/**
	 * Meant to be wired from layout onClick attributes; back first gives processBack a chance to
	 * consume the press, and only a false result finishes the screen.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			if(processBack())
				return;
			finish();
		}else if (v.getId() == R.id.imageShare){
			share();
		}
	}


	protected void setHtmlLink(TextView view, String content) {
		Helper.setHtmlLink(view, content);
	}

	protected void showData(String content, LoadType type) {
		return;
	}

	/**
	 * Chooses by load type: pull-to-refresh and load-more failures only show an error dialog and
	 * keep what is on screen, while any other type, such as a first load, tries the cache under
	 * typeId and otherwise shows the retry view.
	 */
	protected void httpRequestfailed(Context context, int contentContainer, String typeId, LoadType type) {
		if (LoadType.PULL_TO_REFRESH == type) {
			showErrorTipDialog(R.string.error_network_problem);
		} else if (LoadType.PULL_TO_LOADMORE != type) {
			String content = DbHelper.getCache(context, typeId);
			if (null != content) {
				findViewById(contentContainer).setVisibility(View.VISIBLE);
				hideIndicator();
				showData(content, type);
			} else {
				showErrorWithRetry();
			}

		} else {

			showErrorTipDialog(R.string.error_network_problem);
		}
	}


	/**
	 * Sends the app language as the Accept-Language header on every request made with this client.
	 */
	public void addLanguageParameter(AsyncHttpClient client) {
		String language = getLanguageEnv();
		client.addHeader("Accept-Language", language);
	}


	public String appendCommonUrlPara(String url) {

		return Helper.appendCommonUrlPara(url, this);
	}

	private View overlay;
	private OverlayThread overlayThread;
	private Handler mHandlerTip;

	/**
	 * The overlay is a separate window that cannot take focus or touches, so tips float over the
	 * screen without blocking input; it starts invisible and showTip makes it visible.
	 */
	private void initTipUI() {
		mHandlerTip = new Handler();
		overlayThread = new OverlayThread();

		overlay = LayoutInflater.from(this).inflate(R.layout.common_tip, null);
		overlay.setVisibility(View.INVISIBLE);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	/**
	 * Restarts the hide timer on each call: a tip shown at 0 ms and another at 1000 ms with delay
	 * 1500 stays up until 2500 ms, because the first hide is removed.
	 */
	protected void showTip(String txt,long delay) {
		TextView body = (TextView) overlay.findViewById(R.id.body);
		body.setText(txt);
		overlay.setVisibility(View.VISIBLE);
		mHandlerTip.removeCallbacks(overlayThread);
		mHandlerTip.postDelayed(overlayThread, delay);
	}

	protected void showTip(String txt) {
		TextView body = (TextView) overlay.findViewById(R.id.body);
		body.setText(txt);
		overlay.setVisibility(View.VISIBLE);
		mHandlerTip.removeCallbacks(overlayThread);
		// Fixed 1500 ms display time; the string and resource-id overloads differ only in how the
		// text is set.
		mHandlerTip.postDelayed(overlayThread, 1500);
	}

	protected void showTip(int resId) {
		TextView body = (TextView) overlay.findViewById(R.id.body);
		body.setText(resId);
		overlay.setVisibility(View.VISIBLE);
		mHandlerTip.removeCallbacks(overlayThread);
		mHandlerTip.postDelayed(overlayThread, 1500);
	}

	/**
	 * Posted on mHandlerTip to hide the overlay; its instance is reused so removeCallbacks can
	 * cancel a pending hide.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}


	/**
	 * Falls back to the shareContent value stored in preferences, and to a built-in default when
	 * that key is absent.
	 */
	protected String getShareContent() {
		if ("".equals(mShareContent)) {
			SharedPreferences settings = this.getSharedPreferences("SETTINGInfos", 0);
			return settings.getString("shareContent", "http://www.demo-school.example");
		} else {
			return mShareContent;
		}

	}

	protected String getDefaultShareLogo() {
		// The host comes from getHostIp and fills the %s; the rest of the address is fixed.
		String url = "https://%s/data/zero/share.png?v=2017120701";
		url = String.format(url, getHostIp());
		return url;
	}

	/**
	 * Same fallback order as the other getters: field, then stored shareLogo, then
	 * getDefaultShareLogo.
	 */
	protected String getShareLogo() {
		if ("".equals(mShareLogoUrl)) {
			SharedPreferences settings = this.getSharedPreferences("SETTINGInfos", 0);
			return settings.getString("shareLogo", getDefaultShareLogo());
		} else {
			return mShareLogoUrl;
		}

	}

	protected String getShareTitle() {

		if ("".equals(mShareTitle)) {
			SharedPreferences settings = this.getSharedPreferences("SETTINGInfos", 0);
			return settings.getString("shareTitle", "示例课堂");
		} else {
			return mShareTitle;
		}

	}

	protected String getShareTargetUrl() {
		if ("".equals(mShareTargetUrl)) {
			SharedPreferences settings = this.getSharedPreferences("SETTINGInfos", 0);
			return settings.getString("shareTargetUrl", "http://www.demo-school.example");
		} else {
			return mShareTargetUrl;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards results while a QQ share is in progress, since mTencent is set in shareQQ;
		// clearing it afterwards stops later results from other activities being sent to the stale
		// listener.
		super.onActivityResult(requestCode, resultCode, data);
		if (null != mTencent) {
			Tencent.onActivityResultData(requestCode, resultCode, data, mQQShareListener);
			mTencent = null;
		}
	}

	protected boolean isWXAppInstalled(){
		return Helper.isWXAppInstalled(this);
	}

	public void share(){
		createSharePanel();

	}

	/**
	 * Shows the share grid as a full-width drop-down under the imageShare view, which must exist
	 * in the layout. The background drawable plus outside-touchable settings let taps outside
	 * close the panel, and the interceptor also dismisses on ACTION_OUTSIDE while returning false
	 * so normal touch handling continues.
	 */
	protected PopupWindow createSharePanel() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(
				R.layout.sharepanel, null);
		final PopupWindow pop = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setContentView(view);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable(getResources()));


		pop.setOutsideTouchable(true);
		pop.showAsDropDown(findViewById(R.id.imageShare), 0, 0);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
				}
				return false;
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(android.view.View v) {
				pop.dismiss();
			}
		});

		// Fills the grid and attaches the click handler; both read mShareData, which this call
		// also rebuilds.
		initShareClick(view);
		return pop;

	}

	/**
	 * Rows of the share grid, each a map with ItemImage, ItemId and ItemText; the adapter and the
	 * click handler both index it by grid position.
	 */
	private List<Map<String, Object>> mShareData;

	/**
	 * Lists Moments and WeChat only when the WeChat app is installed, followed by QQ, Qzone and
	 * copy link. So position 0 is Moments with WeChat present and QQ without it, which is why
	 * clicks look up ItemId instead of relying on fixed positions.
	 */
	private List<Map<String, Object>> getShareData() {
		boolean isWChatInstalled = isWXAppInstalled();
		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;

		if (isWChatInstalled) {
			map = new HashMap<String, Object>();
			map.put("ItemImage", R.drawable.umeng_socialize_wxcircle);
			CharSequence wchatCircle = getResources().getText(R.string.weChatcircle);
			map.put("ItemId", ShareItem.Moments.getCode());
			map.put("ItemText", wchatCircle);
			menuList.add(map);

			map = new HashMap<String, Object>();
			map.put("ItemImage", R.drawable.umeng_socialize_wechat);
			map.put("ItemId", ShareItem.WeChat.getCode());
			map.put("ItemText", getResources().getString(R.string.wechat));
			menuList.add(map);
		}

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.umeng_socialize_qq_on);
		map.put("ItemId", ShareItem.QQ.getCode());
		map.put("ItemText", getResources().getString(R.string.qq));
		menuList.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.umeng_socialize_qzone_on);
		map.put("ItemId", ShareItem.Qzone.getCode());
		map.put("ItemText", getResources().getString(R.string.qzone));
		menuList.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.copylink);
		map.put("ItemId", ShareItem.CopyLink.getCode());
		map.put("ItemText", getResources().getString(R.string.copylink));
		menuList.add(map);

		return menuList;
	}

	/**
	 * mShareData is set before setAdapter so getCount sees the new list when the grid first lays
	 * out.
	 */
	protected void initShareClick(View view) {
		ShareAdapter shareAdapter = new ShareAdapter(this);
		mShareData = this.getShareData();
		GridView gridviewShare = (GridView) view.findViewById(R.id.GridViewShare);
		this.setShareClickHandler(gridviewShare);
		gridviewShare.setAdapter(shareAdapter);

	}

	private void setShareClickHandler(GridView gridviewShare) {
		gridviewShare.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// Maps the tapped position back to its ItemId, so the branch taken stays right
				// whichever items were left out of the list.
				int itemId=(Integer)(mShareData.get(position).get("ItemId"));
				if (ShareItem.Moments.getCode() == itemId) {
					boolean timeline = true;
					sendWeChatMessage(getShareContent(), timeline);
				} else if (ShareItem.WeChat.getCode() == itemId) {
					boolean timeline = false;
					sendWeChatMessage(getShareContent(), timeline);
				} else if (ShareItem.QQ.getCode() == itemId) {
					shareQQ(false);

				} else if (ShareItem.Qzone.getCode() == itemId) {
					shareQQ(true);

				} else if (ShareItem.Weibo.getCode() == itemId) {
					shareWeibo();

				} else if (ShareItem.CopyLink.getCode() == itemId) {
					copyLink();

				}


			}
		});
	}

	/**
	 * Copies the share content text, not the target URL, to the clipboard and confirms with a tip.
	 */
	private void copyLink(){
		ClipboardManager myClipboard;
		myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

		ClipData myClip;
		String text = this.getShareContent();
		myClip = ClipData.newPlainText("text", text);
		myClipboard.setPrimaryClip(myClip);

		String tip = this.getResources().getString(R.string.copiedsuccessfully);
		showTip(tip);
	}

	/**
	 * Passes content, logo, title and target URL to the Weibo entry screen as extras; that screen
	 * does the actual sending.
	 */
	private void shareWeibo() {
		Intent intent = new Intent(this, WeiboEntryActivity.class);
		intent.putExtra("shareContent", this.getShareContent());
		intent.putExtra("shareLogo", this.getShareLogo());
		intent.putExtra("shareTitle", this.getShareTitle());
		intent.putExtra("shareTarget", this.getShareTargetUrl());
		startActivity(intent);
	}
	/**
	 * QQ and Qzone share the same request; the only difference is the cflag entry added for Qzone.
	 * mTencent stays set so onActivityResult can pass the result to mQQShareListener.
	 */
	private void shareQQ(boolean isQZone){
		String appId="YOUR_QQ_APP_ID";
		mTencent = mTencent.createInstance(appId, this.getApplicationContext());
		mQQShareListener  = new BaseUIListener(this, mQQShareHandler);

		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		if (isQZone) {
			params.putInt("cflag", 1);
		}
		params.putString("title", this.getShareTitle());
		params.putString("summary", this.getShareContent());
		params.putString("targetUrl",this.getShareTargetUrl());
		params.putString("imageUrl", this.getShareLogo());
		mTencent.shareToQQ(this, params,mQQShareListener);

	}

	/**
	 * Builds a web page message pointing at the share target URL. A Moments post uses the content
	 * as its title, while a chat uses the share title; both use the content as the description.
	 */
	protected void sendWeChatMessage(String message, boolean timeline) {
		String url = this.getShareLogo();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = this.getShareTargetUrl();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = timeline ? getShareContent() : getShareTitle();
		msg.description = getShareContent();


		if(!url.equalsIgnoreCase("")){
			// Downloads the logo on the calling thread; when it fails the message is sent without
			// a thumbnail.
			Bitmap bmp = getRemoteBitmap(url);
			if(bmp!= null){
				// Scales the logo to 95 by 95 pixels, then encodes it and recycles the scaled
				// copy.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 95, 95, true);
				msg.thumbData = bmpToByteArray(thumbBmp, true);
			}
		}


		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// The same flag that picked the title picks the target: timeline posts to Moments,
		// otherwise a chat session.
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		String appId = MyApplication.getInstance().getWeChatOpenAppId();
		IWXAPI wxApi = WXAPIFactory.createWXAPI(this, appId);
		wxApi.sendReq(req);
	}

	/**
	 * Compresses to PNG, where the quality value has no effect because the format is lossless.
	 * Recycling before toByteArray is fine since the bytes are already in the stream; after a
	 * recycle the caller must not use bmp again.
	 */
	public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Prefixes the current time in milliseconds with the type, for example "webpage" followed by
	 * the millis, so requests sent in different milliseconds get distinct transaction ids.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}



	/**
	 * Opens the login screen with request code 1; the result arrives in onActivityResult, which
	 * only acts on it when a QQ share is pending.
	 */
	protected void needReLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	protected boolean citySelected(){
		return Helper.citySelected(this);
	}

	/**
	 * Does nothing when the helper returns an empty URL; otherwise the system chooses a viewer for
	 * it.
	 */
	protected void goGetPassword(){
		String getPasswordUrl = Helper.getFindPasswordUrl(this);
		if (!getPasswordUrl.equals("")){
			Uri uri = Uri.parse(getPasswordUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	/**
	 * An empty URL is ignored; a null one would throw at equals.
	 */
	protected void openCommonUrl(String url){
		if (!url.equals("")) {
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
	protected String getLanguageEnv() {
		return Helper.getLanguageEnv();
	}


	/**
	 * Creates one directory level under external storage if needed and names the file by the
	 * current time to the second, so two calls within the same second return the same path.
	 */
	protected String getFileName() {
		File rootDir = Environment.getExternalStorageDirectory();
		String saveDir = rootDir + "/myPic";
		File dir = new File(saveDir);
		if (!dir.exists()) {
			dir.mkdir();
		}
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String imgName = formatter.format(date);
		return saveDir + "/" + imgName + ".PNG";
	}

	/**
	 * Returns null when the file is missing or cannot be decoded as an image.
	 */
	protected Bitmap getLocalBitmap(String fileName) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(fileName);
			bitmap = BitmapFactory.decodeStream(fis);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Opens and decodes the URL on the calling thread; URL or read errors are logged and give
	 * null.
	 */
	protected Bitmap getRemoteBitmap(String url) {
		Bitmap bmp = null;
		try {
			URL myurl = new URL(url);
			bmp = BitmapFactory.decodeStream(myurl.openStream());

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Copies the whole response into memory through 1 KB buffers; on a read error it returns
	 * whatever stream exists so far, or null if the connection never opened.
	 */
	public ByteArrayOutputStream getStreamFromNetwork(String imageURL) {
		ByteArrayOutputStream dataStream = null;

		try {
			URL m = new URL(imageURL);
			InputStream in = null;
			in = new BufferedInputStream(m.openStream(), 1024);
			dataStream = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024);
			copy(in, out);
			out.flush();

		} catch (IOException e) {

		}

		return dataStream;
	}

	/**
	 * Copies until read returns -1; the caller still has to flush and close both streams.
	 */
	protected void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[1024];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Records the login both in MyApplication and in persisted settings. The stored password is
	 * the result of Security.md5 on the trimmed text, not the text itself. Push binding is reset
	 * and restarted through the home screen, which must already exist, and the city-change mark
	 * makes other screens reload on resume.
	 */
	protected void setLogined(String userType, String userName, String password) {
		MyApplication app = MyApplication.getInstance();
		app.setLogin(true);
		app.setUsername(userName);
		app.setUserTypeId(userType);


		Share.saveStringByKey(getApplicationContext(),"username", userName);
		Share.saveStringByKey(getApplicationContext(), "password", Security.md5(password.trim()));
		Share.saveBooleanByKey(getApplicationContext(), "logined", true);
		Share.saveStringByKey(getApplicationContext(), "usertype",userType);

		app.setPushBound(false);
		markCityChanged();
		HomeActivity home=app.getHome();
		home.startPush();
	}

	protected void setWeChatBindResult(String wechatCode) {
		MyApplication app = MyApplication.getInstance();
		app.setWeChatCode(wechatCode);
		Share.saveStringByKey(getApplicationContext(),"wechatcode", wechatCode);
	}
	/**
	 * Kept both in memory and in preferences so the key can be restored after a restart.
	 */
	protected void setSessionKey(String sessionKey) {
		MyApplication app = MyApplication.getInstance();
		app.setSessionKey(sessionKey);

		Share.saveStringByKey(getApplicationContext(), "sessionkey",sessionKey);

	}


	/**
	 * Starts WeChat authorization with the app id held by MyApplication; this method only sends
	 * the request and reads no reply.
	 */
	protected void doBeginBind() {
		String appId = MyApplication.getInstance().getWeChatOpenAppId();
		IWXAPI api = WXAPIFactory.createWXAPI(this, appId, false);
		SendAuth.Req req = new SendAuth.Req();
		// 应用授权作用域，获取用户个人信息
		req.scope = "snsapi_userinfo";
		// 授权请求后原样带回给第三方
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);

	}

	protected void addAuthPara(RequestParams params) {
		Helper.addAuthPara(params, this);
	}

	/**
	 * Each call creates a new view and replaces the reference, so dismissProgress closes only the
	 * most recent one.
	 */
	protected void showProgress(String text) {
		mProgressView = new ProgressView(this, text);
		mProgressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			@Override
			public void onCancel(ProgressView progressView) {
				Log.i("progress", "cancel");
			}
		});

		mProgressView.show();
	}

	protected void dismissProgress() {
		if (null != mProgressView) {
			mProgressView.dismiss();
		}
	}

	protected void onLogoutDone(){}

	/**
	 * Clears the persisted login flag, password and session key, turns off the in-memory login and
	 * push, then marks a city change so other screens refresh before the onLogoutDone hook runs.
	 */
	protected void  onLogout(){
		MyApplication app = MyApplication.getInstance();
		Share.saveBooleanByKey(getApplicationContext(), "logined", false);
		Share.saveStringByKey(getApplicationContext(), "password", "");
		Share.saveStringByKey(getApplicationContext(), "sessionkey","");

		app.setLogin(false);
		Helper.stopPush(this);
		markCityChanged();
		onLogoutDone();
	}

	/**
	 * When the stored login flag is set, it first calls the server logout with auth parameters and
	 * a progress view. Any parsed reply, whatever its resultId, ends in onExit if mExit is set and
	 * onLogout otherwise. A network failure only shows an error, and a reply that is not valid
	 * JSON does neither. When not logged in, the same choice is made at once without a request.
	 */
	public void setLogout(final boolean receive){

		boolean logined = Share.getBooleanByKey(getApplicationContext(), "logined");
		if(logined) {

			String url ="https://%s/http/my?command=logout";
			// Fills the host into the logout URL, then appends the common query parameters.
			url = String.format(url, getHostIp());
			url = appendCommonUrlPara(url);
			AsyncHttpClient mClient = new AsyncHttpClient();
			addLanguageParameter(mClient);

			RequestParams params = new RequestParams();
			addAuthPara(params);

			this.showProgress(getResources().getString(R.string.submitting));
			mClient.get(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					dismissProgress();
					FragmentActivityBase.this.showErrorTipDialog(R.string.error_network_problem);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {

					String content = new String(response);
					dismissProgress();
					try {
						JSONObject jsonObject = new JSONObject(content);
						
						String resultId = jsonObject.getString("resultId");

						if ("0".equals(resultId)) {
							if (mExit)
							{
								onExit();
							}
							else {
								onLogout();
							}
						} else {
							if (mExit)
							{
								onExit();
							}
							else {
								onLogout();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else
		{
			if (mExit)
			{
				onExit();
			}
			else {
				onLogout();

			}
		}
	}

	/**
	 * Returns false when there is no active network; otherwise reports whether the active network
	 * is available.
	 */
	public boolean checkNetworkState()
	{
		boolean flag = false;
		//得到网络连接信息
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		//去进行判断网络是否连接
		if (networkInfo != null) {
			flag = networkInfo.isAvailable();
		}

		return flag ;
	}


	protected String getHostIp(){
		return Helper.getHostIp(this);
	}



	/**
	 * Reads mShareData from the outer activity at each call, so it always shows the list last
	 * built by initShareClick.
	 */
	protected class ShareAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ShareAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mShareData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map; callers read rows from mShareData
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShareViewHolder holder = null;
			// Inflates a row only when there is no recycled view; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {

				holder = new ShareViewHolder();
				convertView = mInflater.inflate(
						R.layout.shareitem, null);
				holder.itemname = (TextView) convertView
						.findViewById(R.id.ItemText);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.ItemImage);
				convertView.setTag(holder);

			} else {

				holder = (ShareViewHolder) convertView.getTag();
			}

			holder.itemname.setText((String) mShareData.get(position).get(
					"ItemText"));
			int icon= (Integer) mShareData.get(position).get(
					"ItemImage");
			// A zero resource id leaves the icon unchanged, so a recycled row keeps its previous
			// image.
			if(icon!=0){
				holder.icon.setImageResource(icon);
			}


			return convertView;
		}

	}

	/**
	 * Caches the two child views of a share row so getView avoids repeated findViewById calls.
	 */
	public final class ShareViewHolder {
		public ImageView icon;
		public TextView itemname;
	}


	 /**
	  * Finishes the screen on a rightward fling: for example, from x 100 to x 300 is 200 pixels,
	  * over the 120 minimum, and it counts when vertical drift stays within 250 pixels and
	  * horizontal speed exceeds 200 px/s. A leftward fling only logs. Any exception, such as a
	  * missing start event, is swallowed, and false is always returned so the touch goes on to the
	  * views.
	  */
	 class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
							   float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					Log.i("test", "right");

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.i("test", "left");
					// Subclasses can return false here to keep a swipe from closing their screen.
					if (canSwipeLeftToBack()) {
						FragmentActivityBase.this.finish();
					}
				}
			} catch (Exception e) {
			}
			return false;

		}
	}
}
