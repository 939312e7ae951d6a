/*
 * Builds the home screen: a scrolling tab strip over a ViewPager whose tabs come from a JSON
 * home-page response. Setup runs once, when the activity exists and the fragment is visible. If
 * citySelected() is false, the fragment first gets a location fix, asking for permission when
 * needed, and waits for a broadcast that the fix is ready. getContent sends the stored GPS city
 * and address to the home endpoint. On success, showData has saveCommonInfo store share and
 * register settings in the "SETTINGInfos" preferences, builds the tab list and binds a
 * CommonFragmentAdapter.
 */
package com.valdazo.Fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.valdazo.Activity.CityListActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.Activity.SearchActivity;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define;
import com.valdazo.db.DbHelper;
import com.valdazo.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements OnClickListener {
    /**
     * Besides logging, this value forms the location broadcast action (TAG + "LocateReceiver"), so
     * changing it changes the action that startLocation and the receiver must agree on.
     */
    private String TAG = "HomeFragment";
    /**
     * Set only in onActivityCreated; it is one of the three conditions initData checks, so views
     * are not looked up before the activity exists.
     */
    private boolean mActivityCreate;

    /**
     * Makes the setup in initData run at most once, even if initData is called again after the
     * other conditions become true.
     */
    private boolean mIsInitData;

    private ViewPager viewPager;
    private ScrollIndicatorView vpItems;
    private IndicatorViewPager indicatorViewPager;
    /**
     * Each entry holds "ItemCode", "ItemText" and "ItemType", in the same order as tabTitles;
     * showData replaces both lists on every successful load.
     */
    private ArrayList<HashMap<String, Object>> tabItems;
    private List<String> tabTitles;
    private CommonFragmentAdapter commonFragmentAdapter;

    /**
     * Computed in getContent from the stored "cityId" (a missing id defaults to "0" and counts as
     * none) and read later by saveCommonInfo to decide whether to adopt the server's recognized
     * city.
     */
    private boolean mNoCitySelected = false;
    /**
     * Stays empty until a location broadcast arrives; it is sent as GPSCityName on every request,
     * so requests made without a fix send empty strings.
     */
    private String mGpsCityName = "";
    private String mAddressString = "";
    /**
     * Keeps onDestroy from unregistering a receiver that initBroadcast never registered, for
     * example when a city was already selected.
     */
    private boolean mReceiverRegistered;

    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.main_new, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;
        initData();
    }

    public void initData() {
        super.initData();

        // All three must hold: mIsVisibleToUser comes from the base class, so a fragment created
        // while hidden defers setup until initData is reached again while visible.
        if (mActivityCreate && mIsVisibleToUser && !mIsInitData) {
            mIsInitData = true;

            // Must be set before initBroadcast and startLocation, both of which use this action
            // name.
            mLocationBroadcastName = TAG + "LocateReceiver";
            vpItems = (ScrollIndicatorView) mRootView.findViewById(R.id.singleTab_scrollIndicatorView);
            viewPager = (ViewPager) mRootView.findViewById(R.id.viewPager);

            float unSelectSize = 12;
            // Selected tab text is 1.3 times the unselected size: 12 * 1.3 = 15.6.
            float selectSize = unSelectSize * 1.3f;
            vpItems.setOnTransitionListener(new OnTransitionTextListener().setColor(0xff23b052, Color.GRAY)
                    .setSize(selectSize, unSelectSize));
            vpItems.setScrollBar(new ColorBar(getActivity(), 0xff23b052, 4));

            // Three paths: with a city already chosen, content loads at once; with location
            // permission, content loads after the location broadcast; otherwise the permission
            // request is made and loading continues in onRequestPermissionsResult.
            if(citySelected()){
                getContent(Define.LoadType.Init);
            }else if (PermissionUtils.hasSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                initBroadcast();
                startLocation();
            } else {
                // The answer arrives in onRequestPermissionsResult under mHomeLocationRequestCode.
                PermissionUtils.requestPermissionByFragment(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PermissionUtils.mHomeLocationRequestCode);
            }

            showCityName();

            // 添加分享应用 动作
            initShareClick();

            initSearchClick();

            initSelectCity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.mHomeLocationRequestCode) {
            // Only the first result is checked, because exactly one permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initBroadcast();
                startLocation();
            } else {
                // A false rationale flag after a denial usually means the user chose not to be
                // asked again, so a different hint is shown; neither branch starts location or
                // loads content.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(mActivity, getString(R.string.location_permission_tips), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, getString(R.string.refuse_location_permission_tips), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Other request codes are passed on to the child tab fragments, which may have made
            // the request themselves.
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
            }
        }
    }

    public void selectAllSellerTab() {
        // Index 1 is the all-sellers tab, because showData always adds home first and all-sellers
        // second.
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCityChanged() {
        // The reload and the jump to the home tab happen only while the fragment is in front.
        if (mIsFragmentFront) {
            Log.e("fansiyu", "5");
            Log.v(TAG, "city changed detected");

            // Progress is shown before the reload; getContent's success and failure handlers both
            // dismiss it.
            showProgress(getResources().getString(R.string.refresh));
            initSelectCity();
            getContent(Define.LoadType.Init);

            // Returns to the home tab, since the tab list is rebuilt for the new city.
            viewPager.setCurrentItem(0);
        } else {
            mLastTimeCityChanged = null;
        }
    }

    private void initSelectCity() {
        showCityName();

        mActivity.getSharedPreferences("SETTINGInfos", mActivity.MODE_PRIVATE);
        TextView textViewCurrentCity = (TextView) mRootView.findViewById(R.id.currentCityName);
        textViewCurrentCity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goSelectCity();
            }
        });
    }

    protected void goSelectCity() {
        Intent intent = new Intent(mActivity, CityListActivity.class);
        startActivity(intent);
    }

    private void showCityName() {
        final SharedPreferences settings = mActivity.getSharedPreferences("SETTINGInfos", mActivity.MODE_PRIVATE);
        TextView textViewCurrentCity = (TextView) mRootView.findViewById(R.id.currentCityName);
        // Shows an empty label when no city name has been stored yet.
        String cityName = settings.getString("cityName", "");
        textViewCurrentCity.setText(cityName);

    }

    protected void initShareClick() {
        TextView textView = (TextView) mRootView.findViewById(R.id.imageShare);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    protected void initSearchClick() {
        LinearLayout llSearchView = (LinearLayout) mRootView.findViewById(R.id.llSearchView);
        llSearchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void retry() {
        getContent(Define.LoadType.Init);
    }

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(mLocationBroadcastName);
        // Registered on the activity, not the fragment, so it must be unregistered on the same
        // activity in onDestroy.
        mActivity.registerReceiver(broadcastReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiverRegistered) {
            mActivity.unregisterReceiver(broadcastReceiver);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores any other action that reaches this receiver.
            if (mLocationBroadcastName.equals(action)) {
                BDLocation bdLocation = MyApplication.getInstance().mBDLocation;
                // Stops the location client after the first fix, so one fix leads to one content
                // load.
                MyApplication.getInstance().mLocationClient.stop();
                mGpsCityName = bdLocation.getCity();
                mAddressString = bdLocation.getAddrStr();
                getContent(Define.LoadType.Init);
            }
        }
    };

    protected void startLocation() {
        // The application is given the action name and is expected to broadcast it when
        // mBDLocation is ready.
        MyApplication.getInstance().startLocate(mLocationBroadcastName);
    }


    private void getContent(final Define.LoadType type) {
        String url = "https://%s/http/home";
        // The host comes from the base class, so every request goes over HTTPS to that host's
        // /http/home path.
        url = String.format(url, super.getHostIp());
        //buildup home page url.

        mNoCitySelected = mActivity.getSharedPreferences("SETTINGInfos", mActivity.MODE_PRIVATE)
                .getString("cityId", "0").equals("0");

        url = super.appendCommonUrlPara(url);
        String languageCountry = super.getLanguageEnv();

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", languageCountry);
        RequestParams params = new RequestParams();

        params.put("GPSCityName", mGpsCityName);
        params.put("GpsAddressString", mAddressString);
        // Fixed request parameters, sent the same way on every load.
        params.put("ShowPageSize", 5);
        params.put("PopularSellerCount", 10);
        params.put("GetAllMediumType", 1);

        Log.i("ttt", "getContent Main" + url);

        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // A response can arrive after the fragment is detached; returning here avoids
                // touching mActivity and the child fragment manager then.
                if (!isAdded()) return;
                dismissProgress();
                mRootView.findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
                // Decodes the body with the platform default charset.
                String string = new String(response);

                hideIndicator();
                showData(string);
                // The raw response is cached under the key "Search" after it is shown.
                DbHelper.addCache(mActivity, "Search", string);

                setLastUpdateTime();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                dismissProgress();
                // Pull-to-refresh and load-more failures show a dialog; any other load type gets
                // the retry UI, whose retry() calls getContent(Init) again.
                if (Define.LoadType.PULL_TO_REFRESH == type) {
                    showErrorTipDialog(R.string.error_network_problem);
                } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
                    showErrorTipDialog(R.string.error_network_problem);
                } else {
                    showErrorWithRetry();
                }
            }
        });
    }

    // Store the given city as the recent city list.
    private void insertOneRecentCity(String cityId, String cityName) {
        // Writes only this city and reads no earlier list. For example, id "12" and name "Lima"
        // give "12,Lima".
        String allCitiesStr = "";
        String patternCity = "%s,%s";
        String newCity = String.format(patternCity, cityId, cityName);
        allCitiesStr = allCitiesStr + newCity;
        DbHelper.addCache(mActivity, "RecentCityList", allCitiesStr);
    }

    private void saveCommonInfo(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException if any of these keys is missing; showData catches it, and
        // no tabs are built.
        String autoRecognizedCityId = jsonObject.getString("autoRecognizedCity");
        String autoRecognizedCityName = jsonObject.getString("autoRecognizedCityName");
        final String registerUrl = jsonObject.getString("registerUrl");
        final String shareContent = jsonObject.getString("shareContent");
        mShareContent = shareContent;
        final String shareLogoUrl = jsonObject.getString("shareLogoUrl");
        mShareLogoUrl = shareLogoUrl;
        final String shareTitle = jsonObject.getString("shareTitle");
        mShareTitle = shareTitle;
        final String shareTargetUrl = jsonObject.getString("shareTargetUrl");
        mShareTargetUrl = shareTargetUrl;
        final String domain = jsonObject.getString("domain");

        // Each value is committed separately and synchronously, so all values before a failing key
        // have already been saved.
        final SharedPreferences settings = mActivity.getSharedPreferences("SETTINGInfos", mActivity.MODE_PRIVATE);

        // 存入注册的地址
        settings.edit().putString("registerUrl", registerUrl).commit();
        // 分享内容
        settings.edit().putString("shareContent", shareContent).commit();
        // 分享图片
        settings.edit().putString("shareLogo", shareLogoUrl).commit();
        // 分享标题
        settings.edit().putString("shareTitle", shareTitle).commit();
        // 分享后跳转的URL
        settings.edit().putString("shareTargetUrl", shareTargetUrl).commit();
        // 存放domain
        settings.edit().putString("domain", domain).commit();

        // Adopts the server's recognized city only when no city id was stored when the request was
        // sent, then clears the flag so it is not applied twice.
        if (mNoCitySelected) {
            //update Info with city code.
            settings.edit().putString("cityId", autoRecognizedCityId).commit();
            settings.edit().putString("cityName", autoRecognizedCityName).commit();
            insertOneRecentCity(autoRecognizedCityId, autoRecognizedCityName);
            mNoCitySelected = false;
        }
    }

    private void showData(String string) {
        // Both lists are rebuilt from scratch, so a reload replaces the tabs rather than adding to
        // them.
        tabItems = new ArrayList<HashMap<String, Object>>();
        tabTitles = new ArrayList<String>();

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(string);
            saveCommonInfo(jsonObject);
            HashMap<String, Object> homePage = new HashMap<String, Object>();
            // The fixed tabs use ItemCode "-1" (home, type 1), "0" (all sellers, type 6) and "-2"
            // (nearby, type 4); server tabs use their own ids with type 2 for subjects and 3 for
            // universities.
            homePage.put("ItemCode", "-1");
            homePage.put("ItemText", mActivity.getResources().getString(R.string.tab_main_home));
            homePage.put("ItemType", 1);  //主页
            tabItems.add(homePage);
            tabTitles.add(mActivity.getResources().getString(R.string.tab_main_home));

            HashMap<String, Object> sellerPage = new HashMap<String, Object>();
            sellerPage.put("ItemCode", "0");
            sellerPage.put("ItemText", mActivity.getResources().getString(R.string.all_seller));
            sellerPage.put("ItemType", 6);
            tabItems.add(sellerPage);
            tabTitles.add(mActivity.getResources().getString(R.string.all_seller));

            //add hot subjects
            JSONArray subjectArray = (JSONArray) jsonObject.get("listHotSubject");
            for (int i = 0; i < subjectArray.length(); i++) {
                JSONObject item = (JSONObject) subjectArray.opt(i);
                String subjectId = item.getString("subjectId");
                String subjectName = item.getString("subjectName");
                HashMap<String, Object> subject = new HashMap<String, Object>();
                subject.put("ItemCode", subjectId);
                subject.put("ItemText", subjectName);
                subject.put("ItemType", 2);
                tabItems.add(subject);
                tabTitles.add(subjectName);
            }

            JSONArray universityArray = (JSONArray) jsonObject.get("listHotUniversity");
            for (int i = 0; i < universityArray.length(); i++) {
                JSONObject item = (JSONObject) universityArray.opt(i);
                String universityId = item.getString("universityId");
                String universityName = item.getString("universityName");

                HashMap<String, Object> university = new HashMap<String, Object>();
                university.put("ItemCode", universityId);
                university.put("ItemText", universityName);
                university.put("ItemType", 3);
                tabItems.add(university);
                tabTitles.add(universityName);
            }

            HashMap<String, Object> nearby = new HashMap<>();
            nearby.put("ItemCode", "-2");
            nearby.put("ItemText", mActivity.getResources().getString(R.string.nearbyseller));
            nearby.put("ItemType", 4);
            tabItems.add(nearby);
            tabTitles.add(mActivity.getResources().getString(R.string.nearbyseller));

            // A new adapter and a new IndicatorViewPager are made on each load; the full response
            // string goes to the adapter, and the tab list is handed over after the adapter is
            // set.
            commonFragmentAdapter = new CommonFragmentAdapter(getChildFragmentManager());
            commonFragmentAdapter.setHomeData(string);

            indicatorViewPager = new IndicatorViewPager(vpItems, viewPager);
            indicatorViewPager.setAdapter(commonFragmentAdapter);

            commonFragmentAdapter.updateFragmentPage(tabItems);
            // Called after saveCommonInfo, so a city name just adopted from the server shows at
            // once.
            showCityName();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
