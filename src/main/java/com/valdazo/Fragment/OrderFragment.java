/*
 * Shows orders as tabs in a swipeable pager, with the tab set taken from the server's listNavItem
 * array. initData runs once, after the activity exists and the fragment is visible: it styles the
 * tab indicator, calls getContent(Init) and posts an OrderListRefreshEvent. getContent requests
 * the order list. On success it reveals the views, calls showData, caches the raw response under
 * "OrderList" and records the update time; on failure it shows an error tip or a retry view.
 * showData builds a fresh adapter and IndicatorViewPager from the response. City changes and retry
 * both reload through getContent(Init).
 */
package com.valdazo.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.common.Share;
import com.valdazo.db.DbHelper;
import com.valdazo.event.OrderListRefreshEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment {
    /**
     * Used as the log tag and as the prefix of the location broadcast name.
     */
    private String TAG = "HomeFragment";
    protected static final int REQUEST_CODE_LOGIN_1 = 111;
    /**
     * Filled from the "showonlymy" preference by initCondition and sent as "1" or "0" in the
     * request.
     */
    private boolean mShowOnlyMy = false;
    private boolean mManualCheckOnlyShowMy = true;
    private boolean mCanOnlyShowMy = false;
    private String mSubjectFilledDesc = "";
    /**
     * Set by showData to the number of tabs; totalCount and newRecordCount come from the
     * response's recordCount and newRecordCount.
     */
    int currItemCount = 0;
    int totalCount = 0;
    int newRecordCount = 0;
    private boolean mActivityCreate;
    private boolean mIsInitData;
    private List<Map<String, Object>> mData;
    private ArrayList<HashMap<String, Object>> tabItems;
    private IndicatorViewPager indicatorViewPager;
    private ScrollIndicatorView vpItems;
    private ViewPager viewPager;
    /**
     * showData appends one needLogin flag per tab on every call.
     */
    private ArrayList<Boolean> isLogin = new ArrayList<Boolean>();
    private DrawerLayout drawerLayout;
    private OrderFragmentAdapter orderFragmentAdapter;


    public OrderFragment() {
        super();
    }

    public View initView() {
        // mData is created here, before getContent can call clear() on it.
        mData = new ArrayList<Map<String, Object>>();
        initCondition();
        return mLayoutInflater.inflate(R.layout.fragment_order_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;
        initData();
    }

    public void initData() {
        super.initData();
        if (!mActivityCreate || !mIsVisibleToUser || mIsInitData)
            return;
        mIsInitData = true;
        // This name is what startLocation hands to the application's locate call.
        mLocationBroadcastName = TAG + "LocateReceiver";
        vpItems = (ScrollIndicatorView)mRootView.findViewById(R.id.singleTab_scrollIndicatorView);
        viewPager = (ViewPager) mRootView.findViewById(R.id.viewPager);
        float unSelectSize = 12;
        // The selected tab text is 1.3 times larger, so 12 becomes 15.6.
        float selectSize = unSelectSize * 1.3f;
        vpItems.setOnTransitionListener(new OnTransitionTextListener().setColor(0xFF23B052, Color.GRAY).setSize(selectSize, unSelectSize));
        vpItems.setScrollBar(new ColorBar(getActivity(), 0xFF23B052, 4));
        getContent(Define.LoadType.Init);
        // The event is posted right after the request is sent, not when its response arrives.
        EventBus.getDefault().post(new OrderListRefreshEvent(1));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCityChanged() {
        // The list reloads only while the fragment is in front; otherwise the base class's last
        // city-change marker is reset to null.
        if (mIsFragmentFront) {
            Log.v(TAG, "city changed detected");
            initCondition();
            getContent(Define.LoadType.Init);
        } else {
            mLastTimeCityChanged = null;
        }
    }

    private void initCondition() {
        mShowOnlyMy = Share.getBooleanByKey(getActivity(), "showonlymy");
    }

    @Override
    public void retry() {
        getContent(Define.LoadType.Init);
    }

    protected void startLocation() {
        MyApplication.getInstance().startLocate(mLocationBroadcastName);
    }

    private void getContent(final Define.LoadType type) {
        // Only an initial load empties mData; refresh and load-more keep it.
        if (Define.LoadType.Init == type)
            mData.clear();
        String url = "https://%s/http/orderlist?orderby=%d&page=%d&minId=%s&showonlymy=%s";
        int pageIndex = 1;
        String minOrderId = Helper.getMinOrderId(getActivity());
        // Load-more sends minId "0" instead of the stored minimum order id.
        if (Define.LoadType.PULL_TO_LOADMORE == type)
            minOrderId = "0";
        // Refresh and initial load reset currPageIndex to 1; load-more requests currPageIndex as
        // it stands, for example page=3 when it is 3, since nothing here advances it.
        if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
            currPageIndex = 1;
            pageIndex = 1;
        } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
            pageIndex = currPageIndex;
        }
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            String subjectId = bundle.getString("subjectId");
            String districtId = bundle.getString("districtId");
        }
        // orderby is always 3, giving for example
        // .../orderlist?orderby=3&page=1&minId=<id>&showonlymy=0.
        url = String.format(url, super.getHostIp(), 3, pageIndex, minOrderId, mShowOnlyMy?"1":"0");
        url = super.appendCommonUrlPara(url);
        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Returns if the fragment is no longer attached, before mRootView or resources are
                // used.
                if (!isAdded()) return;
                mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
                String text = new String(response);
                hideIndicator();
                showData(text);
                // The response is cached after showData whether or not its parsing succeeded.
                DbHelper.addCache(mActivity, "OrderList", text);
                setLastUpdateTime();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Pull-to-refresh and load-more failures show an error dialog; any other load type
                // shows the retry view.
                if (Define.LoadType.PULL_TO_REFRESH == type) {
                    showErrorTipDialog(R.string.error_network_problem);
                }else if(Define.LoadType.PULL_TO_LOADMORE == type){
                    showErrorTipDialog(R.string.error_network_problem);
                }else {
                    showErrorWithRetry();
                }
            }
        });
    }

    private void showData(String json) {
        tabItems = new ArrayList<>();
        try {
            JSONObject result = new JSONObject(json);
            JSONObject object = (JSONObject) result.get("sellerDataStatus");
            JSONArray items = (JSONArray) result.get("listNavItem");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = (JSONObject) items.opt(i);
                String name = item.getString("name");
                String query = item.getString("query");
                boolean needLogin = item.getBoolean("needLogin");
                HashMap<String, Object> map = new HashMap<>();
                map.put("name", name);
                map.put("query", query);
                map.put("needLogin", needLogin);
                tabItems.add(map);
                isLogin.add(needLogin);
            }
            // Each successful load creates a new adapter and IndicatorViewPager; the adapter
            // receives the full JSON before its pages are set from tabItems.
            orderFragmentAdapter = new OrderFragmentAdapter(getChildFragmentManager());
            orderFragmentAdapter.setHomeData(json);
            indicatorViewPager = new IndicatorViewPager(vpItems, viewPager);
            indicatorViewPager.setAdapter(orderFragmentAdapter);
            orderFragmentAdapter.updateFragmentPage(tabItems);
            // A JSONException stops parsing at the failing key, so a missing recordCount leaves
            // the tabs built but the counts unchanged.
            totalCount = Integer.parseInt(result.getString("recordCount"));
            newRecordCount = Integer.parseInt(result.getString("newRecordCount"));
            // Selects the first tab without animation.
            indicatorViewPager.setCurrentItem(0, false);
            currItemCount = items.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
