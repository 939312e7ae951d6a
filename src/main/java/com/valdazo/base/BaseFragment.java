/*
 * Base class for the app's screens that gathers shared UI, login and sharing behavior. onCreate
 * binds the host activity, which must be a FragmentActivityBase, and adds a floating tip window;
 * onCreateView asks the subclass for its root view through initView and wires the retry button. A
 * loading/retry panel shows state for content fetched over HTTP, with a fallback to DbHelper's
 * cache when a request fails. A share popup sends the share text to WeChat or QQ or copies it to
 * the clipboard, and the login, logout and city-change helpers keep MyApplication and saved
 * preferences in step, using the city-changed timestamp to trigger onCityChanged in each fragment.
 */
package com.valdazo.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.tencent.open.utils.Global;
import com.tencent.tauth.Tencent;
import com.valdazo.Activity.BaseUIListener;
import com.valdazo.Activity.CustomDialog;
import com.valdazo.Activity.CustomEditDialog;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.Activity.Security;
import com.valdazo.Activity.weiboapi.WeiboEntryActivity;
import com.valdazo.common.Define;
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

public abstract class BaseFragment extends Fragment {

	public boolean mIsFragmentFront;

	public boolean mIsVisibleToUser;

	protected String mShareTitle = "";
	protected String mShareContent = "";
	protected String mShareLogoUrl = "";
	protected String mShareTargetUrl = "";
	
	public ProgressDialog loadingDialog;

	protected boolean mIsInit = false;
	
	protected String COMMON_TAG = "mycommon"; 

	protected View mRootView;

	protected FragmentActivityBase mActivity;

	protected LayoutInflater mLayoutInflater;

	protected int currPageIndex = 1;
 
	protected String mFragmentTitle;
	
	protected String mLocationBroadcastName = "";

	/**
	 * Stays null until a subclass calls setLastUpdateTime.
	 */
	private Date mLastRefreshDate = null;
	
	public void setLastUpdateTime() { mLastRefreshDate = new Date(); }
	
	protected Date getLastUpdateTime() {
		return mLastRefreshDate;
	}

	public String getReadableLastUpdatedTime(){ return ""; }

	/**
	 * Picks the placeholder avatar: only the exact string "1" gives the male picture, so "2", ""
	 * or any other value gives the female one.
	 */
	protected int getTerminateImage(String sexId) {
		int ret;
		if (sexId.equals("1"))//male
			ret = R.drawable.defaultpicture_male;
		else
			ret = R.drawable.defaultpicture_female;
		return ret;
	}
	
	
	
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	protected ProgressView mProgressView;
	
	/**
	 * Builds a fling detector and marks the fragment as gesture-capable; the touch listener only
	 * forwards events to that detector and does nothing until a view is given it.
	 */
	protected void initGesture() {
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		supportGesture = true;
	}
	
	/**
	 * Shows a short toast with the "no more" string anchored to the bottom edge, for a list that
	 * has run out of items.
	 */
	protected void showNoMore()
	{
		String tip = getResources().getString(R.string.nomore);
		Toast toast = Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0); 
		toast.show();
	}

	/**
	 * The cast requires the host activity to be a FragmentActivityBase; mActivity has to be set
	 * before initTipUI, which inflates and adds the overlay window through it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (FragmentActivityBase) getActivity();
		mLayoutInflater = LayoutInflater.from(mActivity);
		// Each new instance starts as first appearance, so the first detectCityChanged after
		// creation only records the timestamp.
		mFirstAppear = true;
		initTipUI();
	}

	/**
	 * initView must return the full layout first, because initBase and every indicator helper look
	 * up their views in mRootView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = initView();
		initBase();
		return mRootView;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			this.mIsVisibleToUser = true;
			initData();
		} else {
			this.mIsVisibleToUser = false;
		}
	}
	
	public void initData() {
	}

	public String getmFragmentTitle() {
		return mFragmentTitle;
	}

	public void setmFragmentTitle(String fragmentTitle) {
		mFragmentTitle = fragmentTitle;
	}

	/**
	 * Refreshes on resume or on becoming visible: a city change takes priority, and only when none
	 * was detected is the app-wide refresh flag checked, cleared and RefreshMy run, so one request
	 * for a refresh runs once.
	 */
	public void onResumeAndUserVisibleHint() {
		boolean changed = detectCityChanged();
		if (!changed){
			boolean isNeedRefreshMy = MyApplication.getInstance().isNeedRefreshMy();
			if (isNeedRefreshMy)
			{
				MyApplication.getInstance().setNeedRefreshMy(false);
				RefreshMy();
			}
		}
		showShareResult();
    }
    
    /**
     * Shows a share outcome that was stored app-wide, then clears it so the same tip is not shown
     * again on the next resume.
     */
    private void showShareResult()
    {
    	String shareResultDesc = MyApplication.getInstance().getShareResultDesc();
    	if (!shareResultDesc.equals(""))
    	{
    		showTip(shareResultDesc);
    		MyApplication.getInstance().setShareResultDesc("");
    	}
    }
    
    protected void RefreshMy()
    {
    }
	
	@Override
	public void onPause() {
		mFirstAppear = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		detectCityChanged();

		showShareResult();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		super.onDestroy();
	}

	/**
	 * Publishes a city change to every fragment: the fresh Date object gives each fragment a new
	 * reference to compare against.
	 */
	protected void markCityChanged() {
		MyApplication app = MyApplication.getInstance();
		app.setCityChanged(true);
		app.setLastTimeCityChanged(new Date());
	}

	protected void onCityChanged() {

	}

	/**
	 * Compares Date references, not values, so each markCityChanged call is seen once per
	 * fragment. Example: the app stamp is D1 and the fragment holds null, so it stores D1; on the
	 * first appearance no callback runs, but after an onPause it returns true and calls
	 * onCityChanged. A later check against the same D1 returns false.
	 */
	protected boolean detectCityChanged() {
		boolean ret = false;
		MyApplication app = MyApplication.getInstance();
		if (	    app.isCityChanged()
				&& (mLastTimeCityChanged != app.getLastTimeCityChanged())) {
			mLastTimeCityChanged = app.getLastTimeCityChanged();
			if (!mFirstAppear) {
				ret = true;
				onCityChanged();
			}
		}
		return ret;
	}

	public abstract View initView();
	
	protected boolean mFirstAppear = true;;
	
	protected Date mLastTimeCityChanged = null;

	/**
	 * Subclasses override this to stop a left-to-right fling from closing the activity.
	 */
	protected boolean canSwipeLeftToBack() {
		return true;
	}

	/**
	 * The retry button is optional in a layout; when present, a click first switches the panel to
	 * the loading state and then calls the subclass's retry hook.
	 */
	protected void initBase() {
		Button button = (Button) mRootView.findViewById(R.id.retry);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					retrying();
					retry();
				}
			});
		}
	}

	/**
	 * These indicator helpers expect the layout to contain fullscreen_loading_indicator,
	 * progressbar, retry and current_action, and fail if one is missing.
	 */
	public void hideIndicator() {
		mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(
				View.GONE);
	}

	private void retrying() {
		mRootView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.retry).setVisibility(View.GONE);
		((TextView) mRootView.findViewById(R.id.current_action))
				.setText(R.string.loading);
	}

	public void showLoading() {
		mRootView.findViewById(R.id.retry).setVisibility(View.GONE);
		((TextView) mRootView.findViewById(R.id.current_action))
				.setText(R.string.loading);
		mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(
				View.VISIBLE);
	}

	/**
	 * Error state: the spinner is hidden, retry is offered, and a generic network-problem message
	 * is shown.
	 */
	public void showErrorWithRetry() {
		mRootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
		mRootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
		((TextView) mRootView.findViewById(R.id.current_action))
				.setText(R.string.error_network_problem);
	}

	public void showCustomError(String error)
	{
		Helper.showCustomError(mActivity, error);
	}
	
	
	public void showErrorTipDialog(int tip)
	{
		Helper.showErrorTipDialog(mActivity, tip);
	}
	
	protected void retry() {

	}	
	
	protected void preFinished(){
		
	}
	
	protected void onNegativeButtonClicked(int tag){}
	
	protected void onEditPositiveButtonClicked(int tag, String returnValue){}
	
	protected void onButtonOfTipDialogClicked() {}
	
	/**
	 * A single OK button both closes the dialog and notifies the subclass through
	 * onButtonOfTipDialogClicked.
	 */
	protected void showTipDialog(Context context, String message) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(message);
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
	 * The tag passes through unchanged to whichever button hook runs, so one fragment can tell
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
	 * Tag 1 is the exit confirmation: it sets mExit so the logout flow ends by calling the
	 * activity's onExit; any other tag goes to preFinished.
	 */
	protected void onPositiveButtonClicked(int tag) {
		if (1 == tag)
		{
			mExit = true;
			setLogout(false);
		}
		else{
			preFinished();
		}
	}
	
	/**
	 * Like showAlertDialog, but the positive button also returns the edited text; the old value is
	 * filled in and input is limited to maxLen.
	 */
	protected void showEditDialog(Context context, String message, String oldValue, int maxLen, final int tag){
		CustomEditDialog.Builder builder = new CustomEditDialog.Builder(context);
		builder.setMessage(message);
		builder.setReturnValue(oldValue);
		builder.setMaxLen(maxLen);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new CustomEditDialog.OnInputConfirmedListener() {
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

	protected void doShowData(String text){
		
	}
	
	/**
	 * Fetches a page with the language header. On success the body is shown through doShowData and
	 * cached under key; on failure the cached text for that key is shown instead, and the retry
	 * panel appears only when nothing is cached.
	 */
	protected void doGetContent(final Activity activity, String url, final int contentContainer, final String key)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		mActivity.addLanguageParameter(client);	
		
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Decodes the body with the platform default charset.
				String text = new String(response);
				
				mRootView.findViewById(contentContainer)
						.setVisibility(View.VISIBLE);
				hideIndicator();
				
				doShowData(text);	

				// Caching after display means the next failed request for this key falls back to
				// this response.
				DbHelper.addCache(activity, key, text);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				String content = DbHelper.getCache(activity, key);
				if (content != null)
				{
					mRootView.findViewById(contentContainer).setVisibility(View.VISIBLE);
					hideIndicator();
					doShowData(content);
				}
				else
				{
					showErrorWithRetry();
				}
			}
		});		
	}
	
	/**
	 * Both overloads look up the title view by the design library's id inside mRootView, so the
	 * layout has to use that id.
	 */
	public void setCustomTitle(String tip) {
		TextView title = (TextView) mRootView
				.findViewById(android.support.design.R.id.title);
		title.setText(tip);
	}
	
	public void setCustomTitle(int resId) {
		CharSequence tip = getResources().getText(resId);
		TextView title = (TextView) mRootView
				.findViewById(android.support.design.R.id.title);
		title.setText(tip);
	}

		
	
	protected boolean processBack() {
		return false;
	}

	/**
	 * Subclasses route view clicks here; only the imageShare view is handled, and it opens the
	 * share panel.
	 */
	public void onClick(View v) {
		if (v.getId()==R.id.imageShare)
		{
			share();
		}
	}
	
	protected void setHtmlLink(TextView view, String text)
	{
		Helper.setHtmlLink(view, text);
	}

	
	protected void showData(String string, Define.LoadType type) {

	}

	/**
	 * Load failures for pull-to-refresh or load-more only show an error dialog because content is
	 * already on screen; any other load type falls back to the cache and then to the retry panel,
	 * as doGetContent does.
	 */
	protected void httpRequestfailed(Context context, int wrapperId, String cacheKey, Define.LoadType type) {
		if (Define.LoadType.PULL_TO_REFRESH == type)
			showErrorTipDialog(R.string.error_network_problem);
		else if (Define.LoadType.PULL_TO_LOADMORE == type)
			showErrorTipDialog(R.string.error_network_problem);		
		else {
			String content = DbHelper.getCache(context, cacheKey);
			if (content != null) {
				mRootView.findViewById(wrapperId).setVisibility(View.VISIBLE);
				hideIndicator();
				showData(content, type);
			} else {
				showErrorWithRetry();
			}
		}
	}

    public void addLanguageParameter(AsyncHttpClient client)
    {
		String languageCountry = getLanguageEnv();
		client.addHeader("Accept-Language", languageCountry);
    }

	/**
	 * Helper.appendCommonUrlPara runs twice, once for the log line and once for the return value,
	 * so it should give the same result for the same input.
	 */
	public String appendCommonUrlPara(String url)
	{
    	Log.e("devlog", Helper.appendCommonUrlPara(url, mActivity));
    	return Helper.appendCommonUrlPara(url, mActivity);        
	}
	
	
	
	private Handler mHandlerTip;
    private OverlayThread overlayThread;
    private View overlay;
    
    /**
     * The tip is a separate application window that cannot be touched or focused, so it floats
     * over the screen without taking input. It stays invisible until showTip and is removed in
     * onDestroy. The Handler binds to the looper of the thread that runs onCreate.
     */
    private void initTipUI() {
    	mHandlerTip = new Handler();
    	overlayThread = new OverlayThread();
		overlay = (LayoutInflater.from(mActivity).inflate(R.layout.common_tip, null));
		overlay.setVisibility(View.INVISIBLE);  

		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
		                android.view.WindowManager.LayoutParams.WRAP_CONTENT,
		                android.view.WindowManager.LayoutParams.WRAP_CONTENT,
		                WindowManager.LayoutParams.TYPE_APPLICATION,
		                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		                PixelFormat.TRANSLUCENT);

		WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);

    }

    /**
     * Cancelling the pending hide before posting a new one restarts the timer, so a tip shown 1000
     * ms into a 1500 ms tip stays for the full new delay.
     */
    protected void showTip(String text, long delay) {
    	TextView body = (TextView)overlay.findViewById(R.id.body);
		body.setText(text);
        overlay.setVisibility(View.VISIBLE);				
     
        mHandlerTip.removeCallbacks(overlayThread);
        mHandlerTip.postDelayed(overlayThread, delay);
    }
    
    /**
     * Same as the two-argument form with a fixed delay of 1500 ms.
     */
    protected void showTip(String text) {
    	TextView body = (TextView)overlay.findViewById(R.id.body);
		body.setText(text);
        overlay.setVisibility(View.VISIBLE);				
     
        mHandlerTip.removeCallbacks(overlayThread);
        mHandlerTip.postDelayed(overlayThread, 1500);
    }
    
    protected void showTip(int resId) {
    	TextView body = (TextView)overlay.findViewById(R.id.body);
		body.setText(resId);
        overlay.setVisibility(View.VISIBLE);				
     
        mHandlerTip.removeCallbacks(overlayThread);
        mHandlerTip.postDelayed(overlayThread, 1500);
    }
    
    /**
     * Despite its name this is a plain Runnable posted to mHandlerTip, so it hides the tip on the
     * handler's thread.
     */
    private class OverlayThread implements Runnable {
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	/**
    	 * A fling that drifts more than 250 px vertically is ignored. A left-to-right fling closes
    	 * the activity: for example, from x=100 to x=260 is 160 px, above 120, and at a velocityX
    	 * of 300 it is above 200, so finish runs if allowed. Right-to-left flings are only logged.
    	 * Exceptions are swallowed, and false is always returned so the event is never consumed.
    	 */
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    			float velocityY) {
    		try {
    			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
    				return false;
    			// right to left swipe
    			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
    					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    				Log.i("test", "right");
    			}  // left to right swipe
    			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
    					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    				Log.i("test", "left");
    				if (canSwipeLeftToBack())
    					getActivity().finish();
    			}

    		} catch (Exception e) {
    			// nothing
    		}
    		return false;
    	}
    }
    
    /**
     * Distances are in pixels and the velocity threshold in pixels per second, as GestureDetector
     * reports them.
     */
    public static final int SWIPE_MIN_DISTANCE = 120;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public boolean supportGesture = false;

	/**
	 * Set only by onPositiveButtonClicked with tag 1; it makes setLogout end in onExit instead of
	 * onLogout.
	 */
	private boolean mExit = false; 
    
    /**
     * An explicit mShareContent wins; otherwise the text comes from the SETTINGInfos preferences
     * with a built-in default. The check compares references with the field's initial literal.
     */
    protected String getShareContent(){
    	 String ret;
    	 if ("" == mShareContent)
    	 {
             SharedPreferences settings = mActivity.getSharedPreferences("SETTINGInfos", 0);
             String shareContent = settings.getString("shareContent", "http://www.share.example");
             ret = shareContent;
    	 }
    	 else
    		 ret = mShareContent;
         return ret;        
    }    
    
    
    /**
     * Builds the fallback logo address from the configured host.
     */
    protected String getDefaultShareLogo(){
    	String ret = "https://%s/data/zero/share.png?v=2017120701";
        return String.format(ret, getHostIp());
    }    
    
    /**
     * Same fallback as getShareContent, but it reads the preferences through the QQ SDK's Global
     * context, with the host-based default logo as the final fallback.
     */
    protected String getShareLogo(){
    	 String ret;
    	 if ("" == mShareLogoUrl)
    	 {
             SharedPreferences settings = Global.getSharedPreferences("SETTINGInfos", 0);
             String shareLogo = settings.getString("shareLogo", getDefaultShareLogo());
             ret = shareLogo;
    	 }
    	 else
    		 ret = mShareLogoUrl;
         return ret;        
    }
    

    protected String getShareTitle(){
    	 String ret;
    	 if ("" == mShareTitle)
    	 {
             SharedPreferences settings = Global.getSharedPreferences("SETTINGInfos", 0);
             String shareTitle = settings.getString("shareTitle", "示例应用");
             ret = shareTitle;
    	 }
    	 else
    		 ret = mShareTitle;
         return ret;        
    }
    
    protected String getShareTargetUrl(){
    	
    	String ret;
    	if ("" == mShareTargetUrl)
   	    {	
   	    	SharedPreferences settings = Global.getSharedPreferences("SETTINGInfos", 0);
   	    	String shareTargetUrl = settings.getString("shareTargetUrl", "http://www.share.example");
   	    	ret =  shareTargetUrl;
   	    }
   	    else
   	    	ret =  mShareTargetUrl;
       
    	return ret;
    }
    
    /* [begin tencent qq share] */
    private IWeiboShareAPI mWeiboShareAPI = null;

    private Tencent mTencent = null;  
    private BaseUIListener mQQShareListener = null;


    /**
     * mTencent is non-null only after shareQQ, so only results from a QQ share go to the SDK;
     * clearing it afterwards keeps later activity results, such as the login request, away from
     * the SDK.
     */
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data){  
        super.onActivityResult(requestCode, resultCode, data);  
        if(mTencent != null){              
        	Tencent.onActivityResultData(requestCode, resultCode, data, mQQShareListener);
        	mTencent = null;
        }  
    } 
    
    /**
     * Message codes mQQShareHandler turns into success, failure and cancel tips.
     */
    private static final int ON_COMPLETE = 0;
    private static final int ON_ERROR = 1;
    private static final int ON_CANCEL = 2;
  
    protected boolean isWXAppInstalled()
    {
    	return Helper.isWXAppInstalled(mActivity);
    }
    
    protected void share()
    { 
    	createSharePanel();
    }
    

    private List<Map<String, Object>> mShareData;
   
    
    /**
     * The popup is anchored under the imageShare view. A background drawable is set, which
     * PopupWindow needs for outside touches to work, and the interceptor also dismisses on
     * ACTION_OUTSIDE. Returning false lets the touch continue to its normal handling.
     */
    protected PopupWindow createSharePanel()
    { 	 
    	 View view = LayoutInflater.from(mActivity).inflate(R.layout.sharepanel, null);
    	 final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	 pop.setContentView(view);
    	 pop.setFocusable(true);
    	 pop.setTouchable(true);
    	 pop.setBackgroundDrawable(new BitmapDrawable(getResources()));
    	 pop.setOutsideTouchable(true);
    	 pop.showAsDropDown(mRootView.findViewById(R.id.imageShare), 0, 0);
    	 pop.setAnimationStyle(R.style.pop_anim);
    	 
    	 pop.setTouchInterceptor(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
				}	
				return false;
			}});

    	 
    	 Button btnCancel  = (Button) view.findViewById(R.id.cancel);
    	 btnCancel.setOnClickListener(new View.OnClickListener() {  
             public void onClick(View v) {  
                 pop.dismiss();  
             }  
         });  
    	 
    	 initShareClick(view);
    	  
    	 return pop;
    }  
    
    /**
     * Each entry is a map with ItemImage, ItemId and ItemText. The two WeChat entries appear first
     * and only when the WeChat app is installed, so without it the grid has three items: QQ, Qzone
     * and copy link.
     */
    private List<Map<String, Object>> getShareData() {
		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		
		if (isWXAppInstalled())
		{
			map = new HashMap<String, Object>();
			map.put("ItemImage", R.drawable.umeng_socialize_wxcircle);
			CharSequence tip = getResources().getText(R.string.weChatcircle);
			map.put("ItemId", Define.ShareItem.Moments.getCode());
			map.put("ItemText", tip);
			menuList.add(map);
	
			map = new HashMap<String, Object>();
			map.put("ItemImage", R.drawable.umeng_socialize_wechat);
			map.put("ItemId", Define.ShareItem.WeChat.getCode());
			map.put("ItemText", getResources().getString(R.string.wechat));
			menuList.add(map);			
		}

	    map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.umeng_socialize_qq_on);
		map.put("ItemId", Define.ShareItem.QQ.getCode());
		map.put("ItemText", getResources().getString(R.string.qq));
		menuList.add(map);
		
	    map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.umeng_socialize_qzone_on);
		map.put("ItemId", Define.ShareItem.Qzone.getCode());
		map.put("ItemText", getResources().getString(R.string.qzone));
		menuList.add(map);
		
	    map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.copylink);
		map.put("ItemId", Define.ShareItem.CopyLink.getCode());
		map.put("ItemText", getResources().getString(R.string.copylink));
		menuList.add(map);
		
		return menuList;
	}    
    
	/**
	 * mShareData is assigned before the grid gets its adapter, because both the adapter and the
	 * click handler read that field by position.
	 */
	protected void initShareClick(View view) {
		ShareAdapter shareAdapter = new ShareAdapter(mActivity);
		mShareData = getShareData();

		GridView gridviewShare = (GridView) view.findViewById(R.id.GridViewShare);	
		setShareClickHandler(gridviewShare);
		
		gridviewShare.setAdapter(shareAdapter);
	}
      
    
    public final class ShareViewHolder {
		public ImageView icon;
		public TextView itemname;
	}
    
    /**
     * Reads the shared mShareData list directly, so the list must be set before the grid asks for
     * its count.
     */
    protected class ShareAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
    
        
		public ShareAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mShareData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ShareViewHolder holder;
			if (convertView == null) {
				holder = new ShareViewHolder();
				convertView = mInflater.inflate(R.layout.shareitem, null);
				
				holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
				
				holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
				convertView.setTag(holder);
			} else {
				holder = (ShareViewHolder) convertView.getTag();
			}
			holder.itemname.setText((String) mShareData.get(position).get("ItemText"));
			
			
			int id = (Integer)mShareData.get(position).get("ItemImage");
			if (id != 0) {
				holder.icon.setImageResource(id);
			}		
			
			return convertView;
		}

    }
    
	
    /**
     * Maps the clicked position back to its ItemId in mShareData and chooses the channel; Moments
     * and WeChat differ only in the timeline flag passed to sendWeChatMessage.
     */
    private void setShareClickHandler(GridView gridviewShare)
    {
        gridviewShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	int itemId = (Integer)mShareData.get(position).get("ItemId");
            	
            	if (Define.ShareItem.Moments.getCode() == itemId)
            	{
            		boolean timeline = true;
            		sendWeChatMessage(getShareContent(), timeline);
			   	}
			   	else if(Define.ShareItem.WeChat.getCode() == itemId)
			   	{
			   		boolean timeline = false;
			   		sendWeChatMessage(getShareContent(), timeline);
			   	}
			   	else if(Define.ShareItem.QQ.getCode() == itemId)
			   	{
					shareQQ(false);
			   	}
			   	else if(Define.ShareItem.Qzone.getCode() == itemId)
			   	{
				  	shareQQ(true);
			   	}
				else if(Define.ShareItem.Weibo.getCode() == itemId)
				{
					shareWeibo();
				}
				else if(Define.ShareItem.CopyLink.getCode() == itemId)
				{
					copyLink();
				}				
            }
        });
    }
    
    /**
     * Copies the share text, not the target URL, to the clipboard and confirms with a tip.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyLink()
    {
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip;
        String text = getShareContent();
        myClip = ClipData.newPlainText("text", text);
        myClipboard.setPrimaryClip(myClip);      
        
        showTip(getResources().getString(R.string.copiedsuccessfully));

    }   
    
    /**
     * Hands the four share values to WeiboEntryActivity as extras.
     */
    private void shareWeibo() {

		Intent intent = new Intent(mActivity, WeiboEntryActivity.class);
		intent.putExtra("shareContent", getShareContent());
		intent.putExtra("shareLogo", getShareLogo());
		intent.putExtra("shareTitle", getShareTitle());
		intent.putExtra("shareTarget", getShareTargetUrl());
		startActivity(intent);
    }
    
    /**
     * A new Tencent instance is created for each share and kept in mTencent so onActivityResult
     * can forward the result. req_type 1 and the optional cflag 1 for Qzone go to the SDK together
     * with the title, summary, target URL and image URL.
     */
    private void shareQQ(boolean isQZone) {

		final String QQ_APPID = "YOUR_QQ_APP_ID";//替换成你的APPID  
	    mTencent = Tencent.createInstance(QQ_APPID, mActivity);
	    mQQShareListener = new BaseUIListener(mActivity, mQQShareHandler);
 	    
		final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        if (isQZone){
			// yes, share from qzone
			params.putInt("cflag", 1);
        }
			String title = getShareTitle();
	        params.putString("title", title);
	        
        String summary = getShareContent();
        params.putString("summary", summary);
        
        String targetUrl = getShareTargetUrl();
        params.putString("targetUrl", targetUrl);
        
        String imageUrl = getShareLogo();
        params.putString("imageUrl", imageUrl);

        mTencent.shareToQQ(mActivity, params, mQQShareListener);
    }
    
    /**
     * Turns the ON_COMPLETE, ON_ERROR and ON_CANCEL codes into tips; any other code is ignored.
     */
    private Handler mQQShareHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ON_COMPLETE: {
				String tip = getResources().getString(R.string.sharedsuccessfully);
				showTip(tip);
			}
				break;
			case ON_ERROR: {
				String tip = getResources().getString(R.string.failedtoshare);
				showTip(tip);
			}
				break;
			case ON_CANCEL: {
				String tip = getResources().getString(R.string.sharecancelled);
				showTip(tip);
			}
				break;
			}
		}
    };

    /* [end qq share] */
    protected void sendWeChatMessage(String message, boolean timeline) {
		String url = getShareLogo();
	    WXWebpageObject webpage = new WXWebpageObject();
	    webpage.webpageUrl = getShareTargetUrl();
	    final WXMediaMessage msg = new WXMediaMessage(webpage);
	    
	    String title;
	    if(timeline)
		    title = getShareContent();
	    else
	    	title =getShareTitle();
	    
	    msg.title = title;
	    msg.description = getShareContent();

		if (!url.equalsIgnoreCase("")) {
	    	Bitmap thumb = getRemoteBitmap(url);
	    	if (thumb != null){
	    		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 95, 95, true);

	    		msg.thumbData = bmpToByteArray(thumbBmp, true); // 设置缩略图
	    	}
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		
	    req.transaction = buildTransaction("webpage");
	    
	    req.message = msg;
	    
		int scene = (timeline)? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
	    req.scene = scene;
	    
	    String appId = MyApplication.getInstance().getWeChatOpenAppId();
	    IWXAPI api = WXAPIFactory.createWXAPI(mActivity, appId);
	    api.sendReq(req);	

	}

    /**
     * Compresses before recycling, because a recycled bitmap can no longer be encoded; the quality
     * value has no effect for PNG.
     */
    public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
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
     * Appends the current milliseconds to the type so each request gets a distinct transaction id.
     */
    private String buildTransaction(final String type) {
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    /**
     * Opens the login screen with request code 1; the result comes back through onActivityResult.
     */
    protected void needReLogin(){
    	Intent intent = new Intent(mActivity, LoginActivity.class);
    	Bundle bundle = new Bundle();
    	intent.putExtras(bundle);
    	startActivityForResult(intent, 1);
    }
    	
	protected boolean citySelected(){
		return Helper.citySelected(mActivity);
	}
    
    /**
     * Opens the host's password page in an external viewer through ACTION_VIEW.
     */
    protected void goGetPassword(){
    	String getPasswordUrl = String.format("https://%s/getpassword", getHostIp());
    	if (!getPasswordUrl.equals("")){
    		Uri uri = Uri.parse(getPasswordUrl);  
    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
    	}    	
    }
    
    /**
     * An empty url is skipped; any other value is opened with ACTION_VIEW.
     */
    protected void openCommonUrl(String url){
    	if (!url.equals("")){
    		Uri uri = Uri.parse(url);  
    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
    	}    	    	
    	
    }
    
	protected String getLanguageEnv(){
		return Helper.getLanguageEnv();
	}	
	
	/**
	 * Creates myPic under external storage if it is missing, with a single-level mkdir, and
	 * returns a path such as myPic/yyyy-MM-dd_HH-mm-ss.PNG; two calls within the same second give
	 * the same name.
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

		return saveDir + "/" + formatter.format(date) + ".PNG";
	}
	
	/**
	 * Returns null when the file does not exist; BitmapFactory also returns null for data it
	 * cannot decode.
	 */
	protected Bitmap getLocalBitmap(String url) {
		try {
			FileInputStream fis = new FileInputStream(url);
			return BitmapFactory.decodeStream(fis); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}	
	
	
	/**
	 * Returns null for a malformed URL, an I/O failure or undecodable data; the download blocks
	 * the calling thread.
	 */
	protected Bitmap getRemoteBitmap(String url)
	{
	    Bitmap bmp = null;

	    try 
	    {
	        URL aURL = new URL(url);
	        bmp = BitmapFactory.decodeStream(aURL.openStream());
	    } 
	    catch (MalformedURLException e) 
	    {
	        e.printStackTrace();
	    } 
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    return bmp;
	}	
	
	/**
	 * The flush pushes the last buffered bytes into dataStream before it is returned; any I/O
	 * failure gives null.
	 */
	public ByteArrayOutputStream getStreamFromNetwork(String url)
	{
        try{
        	InputStream in = new BufferedInputStream(new URL(url).openStream(), 1024);

        	ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        	
        	BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024);
        	copy(in, out);
        	out.flush();

        	return dataStream;
        }
        catch(IOException e)
        {
        	return null;
        }
    }
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
	 */
	protected void copy(InputStream in, OutputStream out)
		    throws IOException
		  {
		    byte[] b = new byte[1024];
		    int read;
		    while ((read = in.read(b)) != -1) {
		      out.write(b, 0, read);
		    }
		  }	
	
	/**
	 * Records the login both in memory and in saved preferences. Only an MD5 of the trimmed
	 * password is saved. Push binding is reset and a city change is marked so other fragments
	 * reload their data, and then push starts again.
	 */
	protected void setLogined(String userTypeId, String userName, String password) {
		MyApplication app = MyApplication.getInstance();
		app.setLogin(true);		
		app.setUsername(userName);
		app.setUserTypeId(userTypeId);
		
		Share.saveStringByKey(mActivity, "username", userName);
		Share.saveStringByKey(mActivity, "password", Security.md5(password.trim()));
		Share.saveBooleanByKey(mActivity, "logined", true);
		Share.saveStringByKey(mActivity, "usertype", userTypeId);
		
		app.setPushBound(false);
		markCityChanged();
		
		/* start push register service */
		app.getHome().startPush();       
	}


	/**
	 * The WeChat code is kept both in the application object and in saved preferences.
	 */
	protected void setWeChatBindResult(String weChatCode) {
		MyApplication app = MyApplication.getInstance();	
		app.setWeChatCode(weChatCode);

		Share.saveStringByKey(mActivity, "wechatcode", weChatCode);
	}
	
	protected void setSessionKey(String sessionKey) {
		MyApplication app = MyApplication.getInstance();	
		app.setSessionKey(sessionKey);
		Share.saveStringByKey(mActivity, "sessionkey", sessionKey);
	}
	
	/**
	 * Starts WeChat authorization with the userinfo scope; the answer arrives outside this class.
	 */
	protected void doBeginBind() {
		String appId = MyApplication.getInstance().getWeChatOpenAppId();
		IWXAPI api = WXAPIFactory.createWXAPI(mActivity, appId, false);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);	
	}	
	
	protected void addAuthPara(RequestParams params)
	{
		Helper.addAuthPara(params, mActivity);		
	}
	
	/**
	 * Each call creates a new ProgressView and overwrites the previous reference, and cancelling
	 * it only logs.
	 */
	protected void showProgress(String tip){
		mProgressView = new ProgressView(mActivity, tip);
		mProgressView.setOnCancelListener(new ProgressView.OnCancelListener(){

			@Override
			public void onCancel(ProgressView progressView) {

				Log.i("progress", "cancel");
			
			}});			                
		mProgressView.show();
	}
	
	protected void dismissProgress(){
		if (mProgressView != null)
			mProgressView.dismiss();
	}

	protected void onLogoutDone(){}
	
	/**
	 * Clears the saved login flag, password and session key, stops push, marks a city change so
	 * other fragments refresh, and then calls the onLogoutDone hook.
	 */
	protected void onLogout(){
		MyApplication app = MyApplication.getInstance();		

		Share.saveBooleanByKey(mActivity, "logined", false);
		Share.saveStringByKey(mActivity, "password", "");
		Share.saveStringByKey(mActivity, "sessionkey", "");
		
		app.setLogin(false);	
		Helper.stopPush(mActivity);
	
		markCityChanged();
		onLogoutDone();		
	}
	
	/**
	 * When preferences say the user is logged in, a logout request with auth parameters is sent
	 * behind a progress view; otherwise it goes straight to the local step. That step is onExit if
	 * mExit is set, or onLogout otherwise.
	 */
	protected void setLogout(boolean receive){
		boolean logined = Share.getBooleanByKey(mActivity, "logined");
		if (logined){
			String url = "https://%s/http/my?command=logout";
			url = String.format(url, getHostIp());
			url = mActivity.appendCommonUrlPara(url);
			AsyncHttpClient client = new AsyncHttpClient();
			mActivity.addLanguageParameter(client);	
			
			RequestParams params = new RequestParams();
			addAuthPara(params);
		
			String submitting = getResources().getString(R.string.submitting);
			showProgress(submitting);
			client.get(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					String text = new String(response);					
					dismissProgress();
					try {
						JSONObject json = new JSONObject(text);
						String resultId = json.getString("resultId");
						// Both branches do the same thing, so any parseable reply ends the session
						// locally whatever resultId holds; only an unparseable body skips that
						// step.
						if ("0".equals(resultId))
						{
							if (mExit)
								mActivity.onExit();
							else
								onLogout();	
						}		
						else
						{
							if (mExit)
								mActivity.onExit();
							else
								onLogout();																			
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					// A network failure only reports the error, so the user stays logged in
					// locally.
					dismissProgress();
                    showErrorTipDialog(R.string.error_network_problem);
                }
			});	
		}
		else{
			if (mExit)
				mActivity.onExit();	
			else
				onLogout();
		}
	}	
	
	/**
	 * Host used to build every https URL in this class.
	 */
	protected String getHostIp(){
		return Helper.getHostIp(getActivity());
	}
    
}
