/*
 * Loads a paged list of orders from the server, turns each JSON record into a map in mData, and
 * shows the rows in a pull-to-refresh ListView through MyAdapter. Loading is lazy: initData does
 * its work once, and only after both onActivityCreated and setUserVisibleHint(true) have run. It
 * then either shows the login prompt, displays the preset response given to refreshData, or calls
 * getContent. getContent's callback builds the UI, caches the response and passes it to showData.
 * showData appends rows, updates the title count and turns pull-up loading on or off depending on
 * whether records remain. currPageIndex is reset to 1 by a full reload and advanced after each
 * successful load, so pull-up requests follow on from the last page shown.
 */
package com.valdazo.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.OrderDetailsActivity;
import com.valdazo.Activity.R;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.common.Share;
import com.valdazo.db.DbHelper;
import com.valdazo.event.OrderListRefreshEvent;
import com.valdazo.ui.GifView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragmentItem extends BaseFragment {
	/**
	 * Preset server response; when non-empty, the first initData shows it instead of sending a
	 * request.
	 */
	private String mInitData;
	/**
	 * Set in onActivityCreated; one of the three conditions initData checks before loading.
	 */
	private boolean mActivityCreate;
	private String mName;

	/**
	 * Row data shared by showData (writer), MyAdapter and the item click listener (readers); the
	 * keys set in showData must match those read in getView.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;

	private boolean mFromPush = false;
	/**
	 * Guards initData so its body runs once; onCityChanged and onActivityResult reload only after
	 * it is set.
	 */
	private boolean mIsInitData;
	/**
	 * When nonzero, mQuery is split at "=" and sent as an extra request parameter.
	 */
	private int mPosition;
	private boolean mNeedLogin;
	private String mQuery;
	private Bundle bundle;
	private GifView mGifBg;
    MyAdapter adapter;


	public OrderFragmentItem() {
		super();
	}

	private boolean mShowOnlyMy = false;
	private int mDefaultStyle = 1;
	private boolean mStyleChanged = false;
	/**
	 * Ensures the adapter is created only once and the list is bound on the first initUi call.
	 */
	private boolean mUiInited = false;

	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.fragment_order_item,
				null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		initData();
	}

	/**
	 * Only stores values. Because initData runs its body once, mInitData and mNeedLogin matter
	 * only if set before the page first loads, while mPosition and mQuery are read again by every
	 * getContent call.
	 */
	public void refreshData(String initData, int position, String name,
			String query, boolean needLogin) {
		mInitData = initData;
		mPosition = position;
		mName = name;
		mQuery = query;
		mNeedLogin = needLogin;

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			mIsVisibleToUser = true;
			initData();
			if(totalCount!=-1)
			{
				String tip = getResources().getString(R.string.ordercount);
				tip = String.format(tip, totalCount);

				Fragment parentFragment = getParentFragment();
				if (parentFragment == null) {
					mActivity.setCustomTitle(tip);
				} else {
					((OrderFragment) getParentFragment()).setCustomTitle(tip);
				}				
			}

		} else {
			mIsVisibleToUser = false;
		}
	}

	@Override
	public void initData() {
		super.initData();
		if (mActivityCreate && mIsVisibleToUser && !mIsInitData) {
			mIsInitData = true;
			initCondition();
			mGifBg = (GifView) mRootView.findViewById(R.id.gif_bg);

			bundle = getArguments();

			// Login state is read from the "logined" flag in Share.
			boolean logined = Share.getBooleanByKey(mActivity, "logined");

			mRootView.findViewById(R.id.login).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(mActivity,
									LoginActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("menuId", 0);
							intent.putExtras(bundle);
							// The login result returns to onActivityResult under
							// REQUEST_CODE_LOGIN_1.
							startActivityForResult(intent, OrderFragment.REQUEST_CODE_LOGIN_1);

						}
					});

			if (mNeedLogin && !logined) { // 需要登录头登录界面
				mRootView.findViewById(R.id.fullscreen_loading_indicator)
						.setVisibility(View.GONE);
				mRootView.findViewById(R.id.fullscreen_login).setVisibility(
						View.VISIBLE);
				//将标题文本信息设置为‘订单（0）’
				String tip = getResources().getString(R.string.ordercount);
				tip = String.format(tip, 0);

				Fragment parentFragment = getParentFragment();
				if (parentFragment == null) {
					mActivity.setCustomTitle(tip);
				} else {
					((OrderFragment) getParentFragment()).setCustomTitle(tip);
				}				

			} else {
				mRootView.findViewById(R.id.fullscreen_loading_indicator)
						.setVisibility(View.VISIBLE);
				mRootView.findViewById(R.id.fullscreen_login).setVisibility(
						View.GONE);

				// Mirrors the onSuccess path without a request: it builds the UI, shows the list
				// and bumps currPageIndex from 1 to 2 so the first pull-up asks for page 2, then
				// caches and shows the preset data.
				if (mInitData != null && !TextUtils.isEmpty(mInitData)) {
					initUi();

					mPullRefreshListView.onRefreshComplete();

					mRootView.findViewById(R.id.lListViewWrapper)
							.setVisibility(View.VISIBLE);

					hideIndicator();

					currPageIndex++;

					setLastUpdateTime();
					DbHelper.addCache(mActivity, "OrderList", mInitData);
					showData(mInitData, Define.LoadType.Init);

				} else {
					// 自动刷新
					getContent(Define.LoadType.Init);
				}
			}
		}
	}

	@Override
	protected void onCityChanged() {
		if (mIsFragmentFront) {
			initCondition();
			if (mIsInitData) {
				getContent(Define.LoadType.Init);
			}
		} else {
			mLastTimeCityChanged = null;
		}
	}

	@Override
	public void retry() {
		getContent(Define.LoadType.Init);
	}

	private void initCondition() {
		mShowOnlyMy = Share.getBooleanByKey(mActivity,
				"showonlymy");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful login, hides the login panel and reloads. If the page never loaded,
		// nothing happens here and the later initData call handles it.
		if (requestCode == OrderFragment.REQUEST_CODE_LOGIN_1 && resultCode == Activity.RESULT_OK) {

			if (mIsInitData) {
				mRootView.findViewById(R.id.fullscreen_login).setVisibility(View.GONE);
				getContent(Define.LoadType.Init);
			}
		}
	}

	/**
	 * Consumes the application-level bundle by nulling it, so a push flag triggers at most one
	 * refresh; returns true only when that bundle had fromPush set.
	 */
	private boolean fromPush() {
		boolean ret = false;
		MyApplication app = MyApplication.getInstance();
		Bundle bundlePush = app.getBundle();
		if (bundlePush != null) {
			app.setBundle(null);
			boolean fromPush = bundlePush.getBoolean("fromPush");
			if (true == fromPush) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public void onResume() {
		// When the user returns to a page already shown because of a push, it ends any refresh in
		// progress and starts the pull-down refresh path, which reloads page 1.
		mFromPush = fromPush();
		if (!mFirstAppear && mFromPush) {
			mFromPush = false;
			mPullRefreshListView.onRefreshComplete();
			mPullRefreshListView.setRefreshing(true);
		}
		super.onResume();
	}

	public void clickSelfTab() {
		mPullRefreshListView.onRefreshComplete();
		mPullRefreshListView.setRefreshing(true);
	}

	private void setStyle(String content) {
	}

	/**
	 * Builds and sends one page request. On a full reload the old rows are cleared at once so
	 * stale orders vanish while the request is in flight.
	 */
	private void getContent(final Define.LoadType type) {
		if (Define.LoadType.Init == type) {
			mData.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		String url = "https://%s/http/orderlist?orderby=%d&page=%d&minId=%s";

		int pageIndex = 1;
		String lastId = Helper.getMinOrderId(getActivity());

		if (Define.LoadType.PULL_TO_LOADMORE == type) {
			// A load-more request sends minId "0" instead of the stored minimum id.
			lastId = "0";
		}

		if (Define.LoadType.PULL_TO_REFRESH == type
				|| Define.LoadType.Init == type) {
			// A refresh or first load always restarts at page 1. For a load-more, after the first
			// success currPageIndex is 2, so the request uses page=2 and a later success moves it
			// to 3.
			currPageIndex = 1;
			pageIndex = 1;
		} else if (Define.LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}

		Bundle bundle = mActivity.getIntent().getExtras();
		if (bundle != null) {
			bundle.getString("subjectId");
			bundle.getString("districtId");
		}

		url = String.format(url, Helper.getHostIp(getActivity()), 3, pageIndex,
				lastId);

		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();

		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);

		// mQuery must contain "=" with a value after it, such as "status=2", which sends status=2;
		// otherwise split[1] is out of range.
		if (mPosition != 0) {
			String[] split = mQuery.split("=");
			params.put(split[0], split[1]);
		}
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Only a successful pull-down refresh posts OrderListRefreshEvent(1) on EventBus.
				if (Define.LoadType.PULL_TO_REFRESH == type) {
					EventBus.getDefault().post(new OrderListRefreshEvent(1));
				}
				MyApplication.getInstance().setShowRedDot(false);				
				String content = new String(responseBody);
				setStyle(content);
				
				// Must run before mPullRefreshListView is used, since initPullToRefresh assigns
				// that field.
				initUi();

				mPullRefreshListView.onRefreshComplete();
				mRootView.findViewById(R.id.lListViewWrapper).setVisibility(
						View.VISIBLE);
				hideIndicator();
				currPageIndex++;
				// Pull-down refresh keeps the old rows visible during the pull and drops them only
				// here, just before the new page is appended.
				if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
					mData.clear();
				}

				setLastUpdateTime();

				DbHelper.addCache(mActivity, "OrderList", content);

				// showData uses getResources and getActivity, so it runs only while the fragment
				// is attached; the cache and page counter are updated even when it is not.
				if (isAdded()) {
					showData(content, type);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Refresh and load-more failures show a dialog and keep the current rows. A failed
				// first load shows the retry view, which leads back to retry().
				initUi();

				if (Define.LoadType.PULL_TO_REFRESH == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else if (Define.LoadType.PULL_TO_LOADMORE == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					showErrorWithRetry();
				}
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	private int totalCount = -1;

	@Override
	protected void showData(String content, Define.LoadType type) {

		int currItemCount = 0;
		int nNewRecordCount = 0;
		try {
			JSONObject jsonRoot = new JSONObject(content);

			// ad
			JSONObject ad = (JSONObject) jsonRoot.get("appAd");
			ad.getBoolean("enable");
			ad.getString("sspAppId");
			ad.getString("sspAdUnitId");

			JSONObject sellerDataStatus = (JSONObject) jsonRoot
					.get("sellerDataStatus");

			JSONArray jsonList = (JSONArray) jsonRoot.get("list");

			String maxId = jsonRoot.getString("maxId");

			// Passes maxId on; SaveMinOrderId keeps it only if it is larger than the stored value.
			SaveMinOrderId(maxId);

			totalCount = Integer.parseInt(jsonRoot.getString("recordCount"));

			nNewRecordCount = Integer.parseInt(jsonRoot
					.getString("newRecordCount"));

			currItemCount = jsonList.length();

			for (int i = 0; i < currItemCount; i++) {

				JSONObject item = (JSONObject) jsonList.opt(i);

				
				String orderCode = Helper.checkStringNull(item
						.getString("orderCode"));

				String topicName = Helper.checkStringNull(item
						.getString("topicName"));

				String subjectName = Helper.checkStringNull(item
						.getString("subjectName"));

				String blockName = Helper.checkStringNull(item
						.getString("blockName"));
				
				String addressForList = Helper.checkStringNull(item.getString("addressForList"));
				

				String salary = Helper.checkStringNull(item.getString("salary"));

				String statusName = Helper
						.checkStringNull(item.getString("statusName"));

				String publishDate = Helper.checkStringNull(item
						.getString("publishDate"));

				String strBeNewOrder = Helper.checkStringNull(item
						.getString("beNewOrder"));
				
				String viewedCount = Helper.checkStringNull(item
						.getString("viewedCount"));
				
				String appointmentCount = Helper.checkStringNull(item
						.getString("appointmentCount"));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("orderCode", orderCode);
				map.put("topicName", topicName);
				map.put("subjectName", subjectName);
				map.put("blockName", blockName);
				map.put("addressForList", addressForList);
				map.put("salary", salary);
				map.put("statusName", statusName);
				map.put("publishDate", publishDate);
				map.put("bNewOrder", strBeNewOrder);
				map.put("viewedCount", viewedCount);
				map.put("appointmentCount", appointmentCount);

				mData.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		adapter.notifyDataSetChanged();

		int selectPos = mData.size();
		// Scrolls to the first row of the batch just added. For example, 20 old rows plus 10 new
		// gives selection 30 - 10 = 20, and a first load of 10 gives 0, the top.
		mActualListView.setSelection(selectPos - currItemCount);

		showTotalCount(totalCount, nNewRecordCount, currItemCount, type);

		// With totalCount 45 and pages of 20, 40 loaded rows allow pull-up, and at 45 pull-up is
		// disabled. The "no more" notice needs currPageIndex above 2, meaning at least two pages
		// were loaded since the last reset, so it stays hidden when everything fits on page one.
		if (totalCount > 0) {
			if (totalCount > mData.size()) {
				enablePullFromEnd();
			} else {
				disablePullFromEnd();
				if (currPageIndex > 2) {
					((FragmentActivityBase) getActivity()).showNoMore();
				}

			}
		} else { // total count is not positive
			disablePullFromEnd();
			if (currPageIndex > 2) {
				((FragmentActivityBase) getActivity()).showNoMore();
			}
		}

		mActualListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// the list has a refresh header, so positions are offset by one
				int index = position - 1;	
				String orderCode =(String) mData.get(index).get("orderCode");
				Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
 				intent.putExtra("orderCode", orderCode);  				
 				startActivity(intent);					
			}
		});

	}
	
	//显示总订单数
	@SuppressLint("StringFormatMatches")
	private void showTotalCount(int totalCount,int nNewRecordCount,int currItemCount,  Define.LoadType type) {

		if (totalCount > 0) {
			String tip="";
			if (Define.LoadType.PULL_TO_REFRESH == type) {
				if(nNewRecordCount>0)
				{
					tip = getResources().getString(R.string.newordercount);
					tip = String.format(tip, nNewRecordCount,totalCount);					
				}else{
					tip = getResources().getString(R.string.noneworderpleasewait);
				}

				showNewOrderAnim(tip);

			}else{
				tip = getResources().getString(R.string.orderordersearched);
				tip = String.format(tip, totalCount);				
			}
		}


		String tip = getResources().getString(R.string.ordercount);
		tip = String.format(tip, totalCount);

		Fragment parentFragment = getParentFragment();
		if (parentFragment == null) {
			mActivity.setCustomTitle(tip);
		} else {
			((OrderFragment) getParentFragment()).setCustomTitle(tip);
		}


	}
	
	private void showNewOrderAnim( String tip)
	{
		LinearLayout layoutNew = (LinearLayout) mRootView.findViewById(R.id.showNewOrderCount);
		TextView textViewNewCount = (TextView) mRootView.findViewById(R.id.newordercount);		
		textViewNewCount.setText(tip);		
		layoutNew.setVisibility(View.VISIBLE);
		
		TranslateAnimation showAction = new TranslateAnimation(0f, 0f, -100.f, 0f);

		showAction.setDuration(1000L);
		showAction.setRepeatCount(0);
		showAction.setRepeatMode(Animation.REVERSE);
		showAction.setFillAfter(false);
		
		layoutNew.startAnimation(showAction);
		
		Handler handler = new Handler();
		handler.postDelayed(new RevertAnimationRunnable(), 1000);
	}
	
	private void revertAni() {

		LinearLayout layoutNew = (LinearLayout) mRootView.findViewById(R.id.showNewOrderCount);
		
		layoutNew.setVisibility(View.VISIBLE);
		// A negative height moves the banner up by its full height; fillAfter keeps it there, so
		// it stays out of sight although it remains VISIBLE.
		int lastHeight = layoutNew.getHeight() * -1;

		TranslateAnimation hiddenAction = new TranslateAnimation(0f, 0f, 0f, lastHeight);

		hiddenAction.setDuration(1800L);
		hiddenAction.setRepeatCount(0);
		hiddenAction.setRepeatMode(Animation.REVERSE);
		hiddenAction.setFillAfter(true);
		layoutNew.startAnimation(hiddenAction);
	}
	
	/**
	 * Keeps the largest id seen under "minOrderId" in the "SETTINGInfos" preferences, defaulting
	 * to "0". For example, stored "120" with new "150" stores 150, while new "100" leaves 120;
	 * both strings must parse as int.
	 */
	private void SaveMinOrderId(String currentMinOrderid) {

		SharedPreferences settings = mActivity.getSharedPreferences(
				"SETTINGInfos", Context.MODE_PRIVATE);
		String oldMinOrderId = settings.getString("minOrderId", "0");

		int nOldMinOrderId = Integer.parseInt(oldMinOrderId);
		int nCurrentMinOrderid = Integer.parseInt(currentMinOrderid);
		if (nCurrentMinOrderid > nOldMinOrderId) {
			settings.edit().putString("minOrderId", currentMinOrderid)
					.commit();
		}

	}
	
	
	class RevertAnimationRunnable implements Runnable {
		@Override
		public void run()
		{
			LinearLayout layoutNew = (LinearLayout) mRootView.findViewById(R.id.showNewOrderCount);
			revertAni();
		}
	}

	/**
	 * Creates the adapter once, and binds the list view and its listeners on the first call or
	 * when mStyleChanged is true.
	 */
	private void initUi() {
		if (!mUiInited) {
			adapter = new MyAdapter(mActivity);
		}

		if (!mUiInited || true == mStyleChanged) {
			initPullToRefresh();

			mActualListView.setAdapter(adapter);
		}
		mUiInited = true;
	}

	/**
	 * BOTH allows pull-up to load the next page as well as pull-down refresh.
	 */
	private void enablePullFromEnd() {
		mPullRefreshListView
		.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
	}

	/**
	 * PULL_FROM_START allows only pull-down refresh, so no further page is requested.
	 */
	private void disablePullFromEnd() {
		mPullRefreshListView
				.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
	}

	/**
	 * Pull-down reloads page 1 and re-enables pull-up at once; showData may disable it again once
	 * the response shows no records remain. Pull-up loads currPageIndex.
	 */
	private void initPullToRefresh() {

		mPullRefreshListView = (PullToRefreshListView) mRootView
				.findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getContent(Define.LoadType.PULL_TO_REFRESH);
						enablePullFromEnd();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getContent(Define.LoadType.PULL_TO_LOADMORE);
					}

				});

		mPullRefreshListView
				.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

					@Override
					public void onPullEvent(
							PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
							PullToRefreshBase.Mode direction) {

						// While the user pulls, the header shows the last update time and a label
						// chosen by pull direction.
						if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
							mPullRefreshListView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(getReadableLastUpdatedTime());
						}
						if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {
							String tip = getResources()
									.getString(R.string.pulluptorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);
						} else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
							String tip = getResources()
									.getString(R.string.pulldowntorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);
						}
					}
				});
	}

	private int getMainView() {
		return R.layout.orderlist_blackboard;
	}

	private int getItemView() {
		return R.layout.orderlistitem_blackboard;
	}

	/**
	 * Caches a row's subviews in the row view's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	public final class ViewHolder {
		public TextView orderCode;
		public TextView subjectName;
		public TextView blockName;
		public TextView salary;
		public TextView status;
		public TextView publishDate;
		public TextView viewedCount;
		public TextView appointmentCount;
		
		public ImageView imageNewOrder;
		
	}

	/**
	 * Reads straight from mData, so every change to mData must be followed by
	 * notifyDataSetChanged. getItem returns the position, not the row map.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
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
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(getItemView(), null);

				holder.orderCode = (TextView) convertView
						.findViewById(R.id.ordercode);
				holder.subjectName = (TextView) convertView.findViewById(R.id.subjectname);
				holder.blockName = (TextView) convertView.findViewById(R.id.fastblockname);
				holder.salary = (TextView) convertView.findViewById(R.id.salary);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.publishDate = (TextView) convertView.findViewById(R.id.publishdate);
				
				holder.imageNewOrder = (ImageView) convertView
						.findViewById(R.id.imageNewOrder);				
				

				holder.viewedCount = (TextView) convertView.findViewById(R.id.viewedCount);
				holder.appointmentCount = (TextView) convertView.findViewById(R.id.appointmentCount);
			
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.subjectName.setText((String) mData.get(position).get("subjectName"));
			// The view named blockName shows the addressForList value.
			holder.blockName.setText((String) mData.get(position).get("addressForList"));
			holder.orderCode.setText((String) mData.get(position).get("orderCode"));			
			holder.salary.setText((String) mData.get(position).get("salary"));
			holder.status.setText((String) mData.get(position).get("statusName"));
			holder.publishDate.setText((String) mData.get(position).get("publishDate"));
			

			// Rows are recycled, so the new-order icon must be set to VISIBLE or GONE every time.
			// It shows only when bNewOrder is exactly "1".
			boolean bNewOrder = ((String) mData.get(position).get("bNewOrder")).equals("1");
			if(bNewOrder)
			{
				holder.imageNewOrder.setVisibility(View.VISIBLE);				
			}else{
				holder.imageNewOrder.setVisibility(View.GONE);
			}

			
			holder.viewedCount.setText((String) mData.get(position).get("viewedCount"));
			holder.appointmentCount.setText((String) mData.get(position).get("appointmentCount"));

			return convertView;
		}
	}
}
