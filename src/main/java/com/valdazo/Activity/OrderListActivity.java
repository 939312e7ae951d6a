/*
 * Shows the order list as a row of tabs over swipeable pages, filled from one server request.
 * onCreate links a scrolling tab strip to a ViewPager through IndicatorViewPager, and initDatas
 * attaches an OrderFragmentAdapter and starts the first load. getContent sends a GET with login
 * and language parameters. On success the JSON goes to the adapter, showData turns it into one tab
 * per nav item, setStyle reads the style id, the text is cached under "OrderList" and the title
 * shows the record count. If a first load fails, the cached copy is shown, or a retry view when
 * nothing is cached.
 */
package com.valdazo.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.valdazo.Fragment.OrderFragmentAdapter;
import com.valdazo.common.Define.LoadType;
import com.valdazo.common.Helper;
import com.valdazo.common.Share;
import com.valdazo.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends FragmentActivityBase implements  
ViewPager.OnPageChangeListener{
	protected static final int REQUEST_CODE_LOGIN_1 = 111;
	/**
	 * Used as the log tag and also as the prefix of the location broadcast name built in onCreate.
	 */
	private String TAG = "HomeFragment";
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private boolean mShowOnlyMy = false;
	
	/**
	 * mStyle starts at 2 and the fallback is 1, so a first response without "styleId" falls back
	 * to 1, differs from 2 and sets mStyleChanged.
	 */
	private int mStyle = 2;
	private int mDefaultStyle = 1;
	private boolean mStyleChanged = false;

	private boolean mManualCheckOnlyShowMy = true;
	private boolean mCanOnlyShowMy = false;
	private String mSubjectFilledDesc = "";
	
	/**
	 * Filled by showData from each response: tab count, "recordCount" and "newRecordCount".
	 */
	int currItemCount = 0;
	int totalCount = 0;
	int newRecordCount = 0;
	
	private Context context;
	private ArrayList<HashMap<String, Object>> tabItems;
	/**
	 * Gets one needLogin flag per nav item each time showData runs.
	 */
	private ArrayList<Boolean> isLogin = new ArrayList<Boolean>();
	private ScrollIndicatorView vpItems;
	private ViewPager viewPager;
	private IndicatorViewPager indicatorViewPager;
	private DrawerLayout drawerLayout;
	
    private Activity activity;
	private OrderFragmentAdapter orderFragmentAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_order_list);
		   
		initGesture();
		activity = OrderListActivity.this;
		// The name that startLocation hands to the locator.
		mLocationBroadcastName = TAG + "LocateReceiver";
		
		vpItems = (ScrollIndicatorView) findViewById(R.id.singleTab_scrollIndicatorView);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);
        float unSelectSize = 12;
        // The selected tab text is 1.3 times the unselected size: 12 becomes 15.6.
        float selectSize = unSelectSize * 1.3f;
        vpItems.setOnTransitionListener(new OnTransitionTextListener()
                .setColor(0xff23b052, 0xff888888).setSize(selectSize, unSelectSize));
        vpItems.setScrollBar(new ColorBar(this, 0xff23b052, 4));
        // Must exist before initDatas, which sets the adapter on it.
        indicatorViewPager = new IndicatorViewPager(vpItems, viewPager);
        initDatas();
	}
	
	private void initDatas() {
		context = OrderListActivity.this;
		// The adapter is created before getContent because the success and failure callbacks write
		// the response into it.
		orderFragmentAdapter = new OrderFragmentAdapter(getSupportFragmentManager());
		indicatorViewPager.setAdapter(orderFragmentAdapter);
		// The "show only my" flag must be read before getContent puts it in the URL.
		initCondition();
		getContent(LoadType.Init);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onCityChanged() {
		Log.v(TAG, "city changed detected");
		
		// New pages, so the first tab shows the new reply, as at the start
		orderFragmentAdapter = new OrderFragmentAdapter(getSupportFragmentManager());
		indicatorViewPager.setAdapter(orderFragmentAdapter);
		initCondition();
		getContent(LoadType.Init);
		// Move back to the first page, since the new adapter starts again from its first tab.
		viewPager.setCurrentItem(0);
	}
	
	private void initCondition() {
		// Stored preference, sent as "1" or "0" in the showonlymy query value.
		boolean checkOnlyShowMy = Share.getBooleanByKey(this, "showonlymy");
		mShowOnlyMy = checkOnlyShowMy;
	}

	
	@Override
	protected boolean canSwipeLeftToBack() {
		// Swiping left leaves the screen only while the first page is selected.
		boolean ret = mCurrentItem == 0 ? true: false;
		return ret;
	}

	@Override
	public void retry() {
		getContent(LoadType.Init);
	}

	//定位语句，定位开始
	protected void startLocation() {
		MyApplication.getInstance().startLocate(mLocationBroadcastName);
	}
	
	private void getContent(LoadType type) {
		
		// A first load throws away any rows already held.
		if (LoadType.Init == type){
			mData.clear();
		}
		String url = "https://%s/http/orderlist?orderby=%d&page=%d&minId=%s&showonlymy=%s";
		
		int pageIndex =1;
		// Load-more sends minId "0" in place of the stored minimum order id.
		String minId = Helper.getMinOrderId(this);
		
		if (LoadType.PULL_TO_LOADMORE == type) {
			minId = "0";
		}
		
		// Refresh and first load reset paging to page 1. Load-more asks for currPageIndex, so a
		// first load sends page=1 with the stored minId, and load-more sends page=currPageIndex
		// with minId=0.
		if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
			currPageIndex = 1;
			pageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}
		
		Intent intent = getIntent();//点击区域,传递过来的intent
		String subjectId = "";
		Bundle extras = intent.getExtras();
		//从extras中获取值
		String districtId = "";
		// With no extras both ids stay empty strings.
		if (extras != null) {
			subjectId = extras.getString("subjectId");
			districtId = extras.getString("districtId");
		}
		
		// The placeholders are the host, order mode 3, the page, minId and the flag. A first load
		// with the flag on gives "...orderby=3&page=1&minId=<stored id>&showonlymy=1".
		url = String.format(url, super.getHostIp(), 3, pageIndex, minId, mShowOnlyMy ? "1" : "0");
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// The list wrappers are made visible only once data has arrived.
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
				
				String text = new String(response);
				// The adapter gets the raw text before showData rebuilds its pages from the same
				// text.
				orderFragmentAdapter.setHomeData(text);
				hideIndicator();
				showData(text);
				setStyle(text);
				// Caching each good response lets a later failed first load show this copy.
				DbHelper.addCache(context, "OrderList", text);
				setLastUpdateTime();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Refresh and load-more failures only show a dialog and keep the current content.
				// Any other load type falls back to the cache.
				if (LoadType.PULL_TO_REFRESH == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else if (LoadType.PULL_TO_LOADMORE == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					// A null result means nothing has been cached yet, so the retry view is shown.
					String content = DbHelper.getCache(context, "OrderList");
					if (content != null) {
						findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
						findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
						orderFragmentAdapter.setHomeData(content);
						hideIndicator();
						showData(content);
					} else {
						showErrorWithRetry();
					}	
				}
			}
		});
		
	}
	
	private void setStyle(String content) {
		
		// If the text has no readable "styleId", the default style is kept. mStyleChanged is only
		// ever set here, never cleared.
		int tmpStyle = mDefaultStyle;
		
		try {
			JSONObject jsonObject = new JSONObject(content);
			tmpStyle = jsonObject.getInt("styleId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (mStyle != tmpStyle) {
			mStyleChanged = true;
		}
		
		mStyle = tmpStyle;
	}


	
	private void showData(String content) {
		
		// Builds a fresh tab list, one map per "listNavItem" entry. A missing "sellerDataStatus",
		// "listNavItem" or item key ends parsing with a JSONException, and the adapter is then not
		// updated.
		tabItems = new ArrayList<HashMap<String,Object>>();
		try {
			JSONObject jsonObject = new JSONObject(content);
			JSONObject sellerDataStatus = (JSONObject) jsonObject.get("sellerDataStatus");
			JSONArray listNavItem = (JSONArray) jsonObject.get("listNavItem");
			for (int i = 0;i < listNavItem.length(); i++) {
				JSONObject listNavItemJson = (JSONObject)listNavItem.opt(i);
				String name = listNavItemJson.getString("name");
				String query = listNavItemJson.getString("query");
				boolean needLogin = listNavItemJson.getBoolean("needLogin");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", name);
				map.put("query", query);
				map.put("needLogin", needLogin);
				tabItems.add(map);
				isLogin.add(needLogin);
			}
			orderFragmentAdapter.updateFragmentPage(tabItems);
			// Both counts arrive as strings and are parsed to ints.
			totalCount = Integer.parseInt(jsonObject.getString("recordCount"));
			newRecordCount = Integer.parseInt(jsonObject.getString("newRecordCount"));
			currItemCount = listNavItem.length();
			// The load type passed is always Init, so the refresh banner is not shown from here.
			showTotalCount(totalCount, newRecordCount,currItemCount, LoadType.Init);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	@SuppressLint("DefaultLocale")
	private void showTotalCount(int totalCount, int newRecordCount, int currItemCount, LoadType loadtype) {
		if (totalCount > 0) {
			
			String tip = null;
			if (LoadType.PULL_TO_REFRESH == loadtype) {
				if (newRecordCount > 0) {
					tip = getResources().getString(R.string.newordercount);
					tip = String.format(tip, newRecordCount, totalCount);
				} else {
					tip = getResources().getString(R.string.noneworderpleasewait);
				}
				showNewOrderAnim(tip);
			} else {
				 tip = getResources().getString(R.string.ordersearched);
				tip = String.format(tip, totalCount);
			}
		}
		
		// This title text is what appears on screen, whatever the branch above did.
		String tip = getResources().getString(R.string.ordercount);
		tip = String.format(tip, totalCount);
		setCustomTitle(tip);
	}
	
	private void showNewOrderAnim(String tip) {
		LinearLayout layout = (LinearLayout)findViewById(R.id.showNewOrderCount);
		TextView textViewNewCount = (TextView)findViewById(R.id.newordercount);
		textViewNewCount.setText(tip);
		layout.setVisibility(View.VISIBLE);
		//创建一个向下移动的动画显示新的数目
		TranslateAnimation mShowAction = new TranslateAnimation
				(0.0f, 0.0f, -100.0f,0.0f);
		mShowAction.setDuration(1000);
		mShowAction.setRepeatCount(0);
		mShowAction.setRepeatMode(Animation.REVERSE);
		mShowAction.setFillAfter(false);
		layout.startAnimation(mShowAction);
	}
	

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Remembered so canSwipeLeftToBack knows whether the first page is showing.
		mCurrentItem = position;
	}
	private int mCurrentItem = 0;

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	
	
}
