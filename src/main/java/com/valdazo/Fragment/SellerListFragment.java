/*
 * Shows a paged, filterable list of sellers loaded from a server. It also offers filter tabs for
 * subject, gender, identity, district and university, plus a popup of recent search conditions
 * kept in a cache. The filter panels report choices to mHandler, which updates the shared
 * SellerFilterStruct and then either requests a location fix (when ordering by distance) or calls
 * getContent directly. Location results arrive through an EventBus event or a broadcast; they
 * write coordinates into the filter and then load page 1. getContent records the filter as a
 * recent condition and requests one page, and showData parses the JSON "list" into mData for
 * MyAdapter and switches pull-up loading on or off. initData reads sellerFilterStruct, so initView
 * must run first.
 */
package com.valdazo.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.valdazo.Activity.LocationChangedEvent;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.common.Define;
import com.valdazo.common.Define.LoadType;
import com.valdazo.common.Define.SellerOrderBy;
import com.valdazo.common.Helper;
import com.valdazo.common.JsonSerializationUtil;
import com.valdazo.common.SellerFilterStruct;
import com.valdazo.db.DbHelper;
import com.valdazo.ui.DistrictionFilterView;
import com.valdazo.ui.GenderFilterView;
import com.valdazo.ui.IdentityFilterView;
import com.valdazo.ui.ScreenUtils;
import com.valdazo.ui.SubjectFilterView;
import com.valdazo.ui.UniversityFilterView;
import com.valdazo.util.PermissionUtils;
import com.valdazo.widget.SelectorText;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for the nearby button, the back button, the five
 * filter tabs and the delete icon in each history row; onClick tells them apart by view id.
 */
public class SellerListFragment extends SellerBaseFragment implements OnClickListener {
    /**
     * Besides tagging log lines, this value prefixes mLocationBroadcastName in initView, so
     * changing it changes the action name used to deliver location results.
     */
    private String TAG = "SellerListActivity";
    /**
     * One-based page number sent to the server. Init, refresh and every filter choice set it to 1,
     * load-more adds one, and a failed load-more takes that one back.
     */
    private int currPageIndex = 1;
    private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;
    private MyAdapter adapter;
    private Activity activity;
    private Context context;
    private Bundle bundle;
    /**
     * One map per seller row, keyed by the JSON field names; every value is a String except
     * "hasPhoto", which is a Boolean. MyAdapter reads this field by position each time it is
     * called, so replacing the list in showData is seen by the adapter without re-binding it.
     */
    private List<Map<String, Object>> mData;
    private TextView nearby;
    /**
     * A ViewFlipper holding the five filter panels, not a PopupWindow; the INDEX_ constants below
     * pick which panel is shown.
     */
    private ViewFlipper popupWindow;
    /**
     * Wrapper around the flipper; opening a tab makes it visible, and closing a tab or choosing a
     * value hides it.
     */
    private LinearLayout filterContainer;
    private LinearLayout identityContainer;
    private LinearLayout subjectContainer;
    private LinearLayout locationContainer;
    private LinearLayout universityContainer;
    private LinearLayout genderContainer;

    private IdentityFilterView identityFilterView;
    private SubjectFilterView subjectFilterView;
    private DistrictionFilterView districtionFilterView;
    private UniversityFilterView universityFilterView;

    private SelectorText identitySelector;
    private SelectorText subjectSelector;
    private SelectorText universitySelector;
    private SelectorText locationSelector;
    private SelectorText genderSelector;

    /**
     * Values of Message.what that mHandler switches on; the filter panels are built with mHandler
     * as their handler.
     */
    public static final int MSG_FILTER_GENDER = 1;
    public static final int MSG_FILTER_INDENTITY = 2;
    public static final int MSG_FILTER_DISTRICTION = 3;
    public static final int MSG_FILTER_SUBJECT = 4;
    public static final int MSG_FILTER_UNIVERISITY = 5;

    /**
     * Child positions inside the flipper. initSearchSellerUI adds the panels in ascending index
     * order 0 to 4, so each index lands where these constants say; adding in another order would
     * shift the children and show the wrong panel.
     */
    private final int INDEX_SUBJECT = 0;
    private final int INDEX_GENDER = 1;
    private final int INDEX_IDENTITY = 2;
    private final int INDEX_DISTRICTION = 3;
    private final int INDEX_UNIVERISITY = 4;

    /**
     * Latitude and longitude from the latest non-null location, stored as text and copied into the
     * filter by updateWithNewLocation.
     */
    private String mStrLat = "";
    private String mStrLon = "";

    /**
     * Static, so the value from the most recent newInstance call is shared by every instance of
     * this fragment.
     */
    private static int titleType = 0;

    /**
     * The live search conditions. initSellerFilterStruct builds it from the arguments; filter
     * messages and location updates change it; a history choice replaces it; getContent turns it
     * into the request URL.
     */
    private SellerFilterStruct sellerFilterStruct;
    /**
     * Recent search conditions, newest first. insertOneSearchCondition keeps at most 10 entries,
     * and every change is written back to the "RecentCondtionList" cache entry.
     */
    private ArrayList<SellerFilterStruct> mRecentSearchConditionlist;
    /**
     * Assigned each time the history popup is built. The delete icons whose clicks call
     * updateHistoryWindow exist only in that popup's rows.
     */
    private HistoryAdapter mAdapterHistory;
    private SellerListFragmentDelegate mDelegate;

    /**
     * Set by every filter message and cleared by the next showData, which then starts a fresh row
     * list instead of appending to the old one.
     */
    private boolean isFilterSeller;

    /**
     * Builds the arguments from itemType. Types 2 and 6 pass a subject id (2 also passes its
     * name), 3 a university, 4 only distance ordering, and 5 a position with ordering by recent
     * success count. Other types leave the bundle empty. For example, newInstance("X", "12", 3)
     * stores universityId "12" and universityName "X". SellerFilterStruct.init reads this bundle
     * later.
     */
    public static SellerListFragment newInstance(String itemText, String itemCode, int itemType) {
        SellerListFragment f = new SellerListFragment();
        titleType = itemType;
        Bundle args = new Bundle();
        if (itemType == 2) {
            args.putString("subjectId", itemCode);
            args.putString("subjectName", itemText);
        } else if (itemType == 3) {
            args.putString("universityId", itemCode);
            args.putString("universityName", itemText);
        } else if (itemType == 4) {
            args.putInt("orderBy", Define.SellerOrderBy.Distance.getCode());
        } else if (itemType == 5) {
            args.putString("positionId", itemCode);
            args.putString("positionName", itemText);
            args.putInt("orderBy", Define.SellerOrderBy.RecentSuccessCount.getCode());
        } else if (itemType == 6) {
            args.putString("subjectId", itemCode);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Caches the activity and the argument bundle; initSellerFilterStruct passes this bundle
        // to SellerFilterStruct.init.
        super.onCreate(savedInstanceState);
        activity = getActivity();
        context = getActivity();
        bundle = getArguments();
    }

    /**
     * Lets a host receive the server's total record count after each successful response.
     */
    public interface SellerListFragmentDelegate {
        void showTotalCount(int count);
    }

    public void setSellerListFragmentDelegate(SellerListFragmentDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Reloads page 1 with the current filters, clearing the rows first.
     */
    @Override
    public void retry() {
        getContent(LoadType.Init);
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_sellerlist;
    }

    @Override
    protected void initView() {
        // startLocation sends this name to the application, and broadcastReceiver accepts only
        // this action.
        mLocationBroadcastName = TAG + "LocateReceiver";
        super.initGesture();
        initPullToRefresh();
        nearby = (TextView) mRootView.findViewById(R.id.nearby);
        nearby.setOnClickListener(this);
        adapter = new MyAdapter(activity);
        // The list has to exist before setAdapter on the next line, because the adapter's getCount
        // reads its size.
        mData = new ArrayList<Map<String, Object>>();
        mActualListView.setAdapter(adapter);
        mRecentSearchConditionlist = new ArrayList<SellerFilterStruct>();
        initSearchSellerUI();
        initRecentCondtions();
        // Runs after initSearchSellerUI because it writes labels into the selectors found there,
        // and after initRecentCondtions so the history is loaded before the first request adds to
        // it.
        initSellerFilterStruct();
        RelativeLayout reTopTitleView = (RelativeLayout) mRootView.findViewById(R.id.reTopTitleView);
        reTopTitleView.setVisibility(View.GONE);
    }

    /**
     * EventBus callback for location changes. It reads the fix the application stored, loads with
     * it through updateWithNewLocation, and then stops the location client.
     */
    public void onEvent(LocationChangedEvent event) {
        BDLocation newLoc = MyApplication.getInstance().mBDLocation;
        updateWithNewLocation(newLoc);
        MyApplication.getInstance().mLocationClient.stop();
        Log.i("ttt", "LocationChangedEvent");
    }

    /**
     * Registers with EventBus on every call and unregisters when hidden. When shown before the
     * filter exists, it only sets mIsInitData so that initData performs the first load. Otherwise,
     * distance ordering starts a location request (asking for the fine location permission first
     * if needed) and any other ordering reloads page 1 directly.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (isVisibleToUser) {
            if (sellerFilterStruct == null) {
                mIsInitData = true;
            } else {
                if (Define.SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy) {
                    if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        startLocation();
                    } else {
                        String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                        PermissionUtils.requestPermissionByFragment(this, perms, PermissionUtils.mSellerListLocationRequestCode);
                    }
                } else {
                    getContent(LoadType.Init);
                }
            }
        } else {
            // The registration just above guarantees there is a subscriber to remove here.
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Reacts only to this fragment's location request code. A grant in the first result starts
     * locating. On denial, shouldShowRequestPermissionRationale decides the toast text: false (for
     * example after "don't ask again") shows location_permission_tips, and true shows
     * refuse_location_permission_tips.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.mSellerListLocationRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(activity, getString(R.string.location_permission_tips), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getString(R.string.refuse_location_permission_tips), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because setUserVisibleHint(false) may already have unregistered this fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void initData() {
        // initView hides the title bar; it is shown again only when the host passed this flag.
        boolean isFromSellerListActivity = getArguments().getBoolean("is_from_seller_list_activity", false);
        if (isFromSellerListActivity) {
            RelativeLayout reTopTitleView = (RelativeLayout) mRootView.findViewById(R.id.reTopTitleView);
            reTopTitleView.setVisibility(View.VISIBLE);
        }
        // Loads only if the fragment became visible before its filter existed, or if it was opened
        // from the seller list activity. Otherwise the first load waits for setUserVisibleHint.
        if (mIsInitData || isFromSellerListActivity) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // This relies on sellerFilterStruct having been built by initSellerFilterStruct during
            // initView.
            if (Define.SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy) {
                // With distance ordering the load starts later, once a fix arrives through onEvent
                // or broadcastReceiver.
                startLocation();
            } else {
                getContent(LoadType.Init);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Acts only when mIsInitData is set. It clears every filter and reloads page 1 for the new
     * city.
     */
    @Override
    protected void onCityChanged() {
        Log.v(TAG, "city changed detected");

        if (mIsInitData) {
            resetSellerFilterView();
            getContent(LoadType.Init);
        }
    }

    /**
     * Restores each tab's default label, unselected state and normal background, hides the panel,
     * and clears the conditions with resetAll, which makes the following reload unfiltered.
     */
    private void resetSellerFilterView() {
        subjectSelector.setText(R.string.subject);
        genderSelector.setText(R.string.sex);
        identitySelector.setText(R.string.identity);
        universitySelector.setText(R.string.university);
        locationSelector.setText(R.string.distriction);

        genderSelector.setChoosed(false);
        subjectSelector.setChoosed(false);
        identitySelector.setChoosed(false);
        locationSelector.setChoosed(false);
        universitySelector.setChoosed(false);

        filterContainer.setVisibility(View.GONE);
        identityContainer.setBackgroundResource(R.drawable.filter_normal);
        subjectContainer.setBackgroundResource(R.drawable.filter_normal);
        genderContainer.setBackgroundResource(R.drawable.filter_normal);
        locationContainer.setBackgroundResource(R.drawable.filter_normal);
        universityContainer.setBackgroundResource(R.drawable.filter_normal);

        sellerFilterStruct.resetAll();
    }

    /**
     * BOTH keeps pull-down refresh and adds pull-up loading of the next page.
     */
    private void enablePullFromEnd() {
        mPullRefreshListView.setMode(Mode.BOTH);
    }

    /**
     * Pull-down only; showData uses this once every record is loaded, so no further page is
     * requested.
     */
    private void disablePullFromEnd() {
        mPullRefreshListView.setMode(Mode.PULL_FROM_START);
    }

    private void initPullToRefresh() {
        mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lListView);
        mActualListView = mPullRefreshListView.getRefreshableView();

        // Pull-down reloads page 1 and turns pull-up back on, since an earlier last page may have
        // turned it off; showData sets the mode again when the response arrives.
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getContent(LoadType.PULL_TO_REFRESH);
                enablePullFromEnd();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getContent(LoadType.PULL_TO_LOADMORE);
            }
        });

        // While pulling, refreshes the header's last-updated label and picks the pull hint text
        // from the direction of the pull.
        mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
                if (state == State.PULL_TO_REFRESH) {
                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadableLastUpdatedTime());
                }

                if (Mode.PULL_FROM_END == direction) {
                    String tip = activity.getResources().getString(R.string.pulluptorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
                } else if (Mode.PULL_FROM_START == direction) {
                    String tip = activity.getResources().getString(R.string.pulldowntorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
                }
            }
        });
    }

    /**
     * Finds the tab views, sends their clicks to onClick, and builds the five filter panels sized
     * to the screen height. Each panel is given mHandler so it can report a choice. The gender
     * panel stays local because the gender tab never asks it to reload its conditions.
     */
    private void initSearchSellerUI() {
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        subjectSelector = (SelectorText) mRootView.findViewById(R.id.test_subject_selector);
        identitySelector = (SelectorText) mRootView.findViewById(R.id.test_identity_selector);
        universitySelector = (SelectorText) mRootView.findViewById(R.id.test_university_selector);
        locationSelector = (SelectorText) mRootView.findViewById(R.id.test_location_selector);
        genderSelector = (SelectorText) mRootView.findViewById(R.id.test_gender_selector);
        popupWindow = (ViewFlipper) mRootView.findViewById(R.id.filter_popup_window);
        filterContainer = (LinearLayout) mRootView.findViewById(R.id.filter_container);
        subjectContainer = (LinearLayout) mRootView.findViewById(R.id.test_subject_containter);
        identityContainer = (LinearLayout) mRootView.findViewById(R.id.test_identity_containter);
        universityContainer = (LinearLayout) mRootView.findViewById(R.id.test_university_containter);
        locationContainer = (LinearLayout) mRootView.findViewById(R.id.test_location_containter);
        genderContainer = (LinearLayout) mRootView.findViewById(R.id.test_gender_containter);
        subjectContainer.setOnClickListener(this);
        locationContainer.setOnClickListener(this);
        identityContainer.setOnClickListener(this);
        universityContainer.setOnClickListener(this);
        genderContainer.setOnClickListener(this);

        subjectFilterView = new SubjectFilterView(activity, mHandler);
        // Each addView passes the panel's INDEX_ constant as its position; the order of these
        // calls matters, as noted on the constants.
        popupWindow.addView(subjectFilterView.makeView(screenHeight), INDEX_SUBJECT);

        GenderFilterView genderFilterView = new GenderFilterView(activity, mHandler);
        popupWindow.addView(genderFilterView.makeView(screenHeight), INDEX_GENDER);

        identityFilterView = new IdentityFilterView(activity, mHandler);
        popupWindow.addView(identityFilterView.makeView(screenHeight), INDEX_IDENTITY);

        districtionFilterView = new DistrictionFilterView(activity, mHandler);
        popupWindow.addView(districtionFilterView.makeView(screenHeight), INDEX_DISTRICTION);

        universityFilterView = new UniversityFilterView(activity, mHandler);
        popupWindow.addView(universityFilterView.makeView(screenHeight), INDEX_UNIVERISITY);

        // Starts on the subject panel, although the panel container stays hidden until a tab is
        // tapped.
        popupWindow.setDisplayedChild(INDEX_SUBJECT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                activity.finish();
                break;
            case R.id.imageShare:
                // HistoryAdapter.getView stores the row position in this tag. The entry is removed
                // from the list and the cache, and then the popup is redrawn.
                int indexId = (Integer) v.getTag();
                deleteOneSearchCondition(indexId);
                updateHistoryWindow();
                break;
            case R.id.nearby:
                createSearchConditionHistoryWindow();
                break;
            case R.id.test_gender_containter:
                // Tapping an unselected tab selects only that tab, shows its panel and marks its
                // background as checked; tapping the selected tab closes the panel. Unlike the
                // other tabs, gender does not call getFilterCondition on its panel.
                if (genderSelector.isChoosed() == false) {
                    popupWindow.setDisplayedChild(INDEX_GENDER);
                    genderSelector.setChoosed(true);
                    subjectSelector.setChoosed(false);
                    identitySelector.setChoosed(false);
                    locationSelector.setChoosed(false);
                    universitySelector.setChoosed(false);
                    filterContainer.setVisibility(View.VISIBLE);
                    identityContainer.setBackgroundResource(R.drawable.filter_normal);
                    subjectContainer.setBackgroundResource(R.drawable.filter_normal);
                    genderContainer.setBackgroundResource(R.drawable.filter_checked);
                    locationContainer.setBackgroundResource(R.drawable.filter_normal);
                    universityContainer.setBackgroundResource(R.drawable.filter_normal);

                } else {
                    genderSelector.setChoosed(false);
                    genderContainer.setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;
            case R.id.test_identity_containter:
                if (identitySelector.isChoosed() == false) {
                    popupWindow.setDisplayedChild(INDEX_IDENTITY);
                    genderSelector.setChoosed(false);
                    subjectSelector.setChoosed(false);
                    identitySelector.setChoosed(true);
                    locationSelector.setChoosed(false);
                    universitySelector.setChoosed(false);
                    filterContainer.setVisibility(View.VISIBLE);
                    // Asks the panel to load its conditions each time the tab opens.
                    identityFilterView.getFilterCondition();
                    identityContainer.setBackgroundResource(R.drawable.filter_checked);
                    subjectContainer.setBackgroundResource(R.drawable.filter_normal);
                    genderContainer.setBackgroundResource(R.drawable.filter_normal);
                    locationContainer.setBackgroundResource(R.drawable.filter_normal);
                    universityContainer.setBackgroundResource(R.drawable.filter_normal);
                } else {
                    identitySelector.setChoosed(false);
                    identityContainer.setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;
            case R.id.test_location_containter:
                if (locationSelector.isChoosed() == false) {
                    popupWindow.setDisplayedChild(INDEX_DISTRICTION);
                    genderSelector.setChoosed(false);
                    subjectSelector.setChoosed(false);
                    identitySelector.setChoosed(false);
                    locationSelector.setChoosed(true);
                    universitySelector.setChoosed(false);

                    filterContainer.setVisibility(View.VISIBLE);
                    districtionFilterView.getFilterCondition();
                    identityContainer.setBackgroundResource(R.drawable.filter_normal);
                    subjectContainer.setBackgroundResource(R.drawable.filter_normal);
                    genderContainer.setBackgroundResource(R.drawable.filter_normal);
                    locationContainer.setBackgroundResource(R.drawable.filter_checked);
                    universityContainer.setBackgroundResource(R.drawable.filter_normal);
                } else {
                    locationSelector.setChoosed(false);
                    locationContainer.setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;
            case R.id.test_subject_containter:
                if (subjectSelector.isChoosed() == false) {
                    popupWindow.setDisplayedChild(INDEX_SUBJECT);
                    identitySelector.setChoosed(false);
                    identityContainer.setBackgroundResource(R.drawable.filter_normal);
                    universitySelector.setChoosed(false);
                    universityContainer.setBackgroundResource(R.drawable.filter_normal);
                    subjectSelector.setChoosed(true);
                    subjectContainer.setBackgroundResource(R.drawable.filter_checked);
                    genderSelector.setChoosed(false);
                    genderContainer.setBackgroundResource(R.drawable.filter_normal);
                    locationSelector.setChoosed(false);
                    locationContainer.setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.VISIBLE);
                    subjectFilterView.getFilterCondition();
                } else {
                    subjectSelector.setChoosed(false);
                    subjectContainer.setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;
            case R.id.test_university_containter:
                if (universitySelector.isChoosed() == false) {
                    popupWindow.setDisplayedChild(INDEX_UNIVERISITY);
                    genderSelector.setChoosed(false);
                    subjectSelector.setChoosed(false);
                    identitySelector.setChoosed(false);
                    locationSelector.setChoosed(false);
                    universitySelector.setChoosed(true);
                    filterContainer.setVisibility(View.VISIBLE);
                    universityFilterView.getFilterCondition();

                    universityContainer.setBackgroundResource(R.drawable.filter_checked);
                    subjectContainer.setBackgroundResource(R.drawable.filter_normal);
                    genderContainer.setBackgroundResource(R.drawable.filter_normal);
                    locationContainer.setBackgroundResource(R.drawable.filter_normal);
                    identityContainer.setBackgroundResource(R.drawable.filter_normal);
                } else {
                    universitySelector.setChoosed(false);
                    universityContainer.setBackgroundResource(R.drawable.filter_normal);
                    filterContainer.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Receives the choice a panel reports. Every message marks a fresh filtered list and resets to
     * page 1. The chosen id and name are stored in the filter, and the tab shows the name. When
     * the name equals the no-preference text, the tab shows its default label instead. Afterwards
     * it either starts locating or loads page 1, and then hides the panel.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            GenderFilterView.GenderInfo genderInfo = null;
            SubjectFilterView.ItemInfo subjectInfo = null;
            UniversityFilterView.UniversityInfo universityInfo = null;
            IdentityFilterView.IndentityInfo identityInfo = null;
            DistrictionFilterView.DistrictionInfo districtionInfo = null;

            String itemCode = "";
            String itemDescriptor = "";
            isFilterSeller = true;
            currPageIndex = 1;

            String noPreference = activity.getResources().getString(R.string.nopreference);
            switch (msg.what) {
                case MSG_FILTER_GENDER:
                    genderInfo = (GenderFilterView.GenderInfo) msg.obj;
                    sellerFilterStruct.setSex(genderInfo.genderCode);
                    itemDescriptor = genderInfo.genderDescriptor;
                    sellerFilterStruct.setSexName(itemDescriptor);
                    // For gender, subject and university, a no-preference choice stores an empty
                    // name, which initSellerFilterStructByHistory treats as "show the default
                    // label".
                    if (itemDescriptor.equals(noPreference)) {
                        itemDescriptor = getString(R.string.sex);
                        sellerFilterStruct.setSexName("");
                    }
                    genderSelector.setSelectText(itemDescriptor);
                    genderContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                case MSG_FILTER_INDENTITY:
                    identityInfo = (IdentityFilterView.IndentityInfo) msg.obj;
                    sellerFilterStruct.setPositionId(identityInfo.itemCode);
                    itemDescriptor = identityInfo.itemDescriptor;
                    sellerFilterStruct.setPositionName(itemDescriptor);
                    if (itemDescriptor.equals(noPreference)) {
                        itemDescriptor = getString(R.string.identity);
                        // Identity differs here: the stored position name becomes the default
                        // identity label rather than an empty string.
                        sellerFilterStruct.setPositionName(itemDescriptor);
                    }
                    identitySelector.setSelectText(itemDescriptor);
                    identityContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                case MSG_FILTER_DISTRICTION:
                    districtionInfo = (DistrictionFilterView.DistrictionInfo) msg.obj;
                    sellerFilterStruct.setDistrictId(districtionInfo.itemCode);
                    itemDescriptor = districtionInfo.itemDescriptor;
                    itemCode = districtionInfo.itemCode;
                    // A code of "-1" means nearby: distance ordering with district and block
                    // cleared, and the coordinates are filled in later by the location result.
                    if (itemCode.equals("-1")) {
                        itemDescriptor = getString(R.string.nearby);
                        sellerFilterStruct.orderBy = Define.SellerOrderBy.Distance.getCode();
                        sellerFilterStruct.isBlockSetted = false;
                        sellerFilterStruct.setDistrictId("0");
                        sellerFilterStruct.setDistrictName("");
                        sellerFilterStruct.setBlockId("0");
                        sellerFilterStruct.setBlockName("");
                    } else {
                        // Any real district or block orders by recent success count; code "0"
                        // keeps the plain district label on the tab.
                        sellerFilterStruct.orderBy = Define.SellerOrderBy.RecentSuccessCount.getCode();
                        if (itemCode.equals("0")) {
                            itemDescriptor = getString(R.string.distriction);
                        }

                        // An arg1 of 17 keeps the district id stored above and clears the block
                        // fields. Any other arg1 stores the choice as a block instead. For
                        // example, arg1 5 with code "88" leaves districtId "0", blockId "88" and
                        // isBlockSetted true.
                        if (msg.arg1 == 17) {
                            sellerFilterStruct.isBlockSetted = false;
                            sellerFilterStruct.setDistrictName("");
                            sellerFilterStruct.setBlockId("0");
                            sellerFilterStruct.setBlockName("");
                        } else {
                            sellerFilterStruct.isBlockSetted = true;
                            sellerFilterStruct.setDistrictId("0");
                            sellerFilterStruct.setDistrictName("");
                            sellerFilterStruct.setBlockId(itemCode);
                            sellerFilterStruct.setBlockName(itemDescriptor);
                        }
                    }
                    locationSelector.setSelectText(itemDescriptor);
                    locationContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                case MSG_FILTER_SUBJECT:
                    subjectInfo = (SubjectFilterView.ItemInfo) msg.obj;
                    sellerFilterStruct.setSubjectid(subjectInfo.itemCode);
                    itemDescriptor = subjectInfo.itemDescriptor;
                    sellerFilterStruct.setSubjectName(itemDescriptor);
                    if (itemDescriptor.equals(noPreference)) {
                        itemDescriptor = getString(R.string.subject);
                        sellerFilterStruct.setSubjectName("");
                    }
                    subjectSelector.setSelectText(itemDescriptor);
                    subjectContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
                case MSG_FILTER_UNIVERISITY:
                    universityInfo = (UniversityFilterView.UniversityInfo) msg.obj;
                    sellerFilterStruct.setUniversityId(universityInfo.itemCode);
                    itemDescriptor = universityInfo.itemDescriptor;
                    sellerFilterStruct.setUniversityName(itemDescriptor);
                    if (itemDescriptor.equals(noPreference)) {
                        itemDescriptor = getString(R.string.university);
                        sellerFilterStruct.setUniversityName("");
                    }
                    universitySelector.setSelectText(itemDescriptor);
                    universityContainer.setBackgroundResource(R.drawable.filter_normal);
                    break;
            }
            showLoading();
            // The same choice between location and direct load used elsewhere; with distance
            // ordering the list is refilled when the fix arrives.
            if (Define.SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy) {
                startLocation();
            } else {
                getContent(LoadType.Init);
            }

            filterContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Relabels every tab except gender after a history entry replaced the filter. An empty or null
     * name falls back to the tab's default label, a district name takes precedence over a block
     * name, and distance ordering shows "nearby" on the location tab whatever the stored names
     * are.
     */
    private void initSellerFilterStructByHistory() {

        String subjectName = sellerFilterStruct.getSubjectName();
        if (subjectName != null && !subjectName.equals("")) {
            subjectSelector.setSelectText(subjectName);
        } else {
            subjectSelector.setSelectText(getString(R.string.subject));
        }

        String districtName = sellerFilterStruct.getDistrictName();
        String blockName = sellerFilterStruct.getBlockName();
        if (districtName != null && !districtName.equals("")) {
            locationSelector.setSelectText(districtName);
        } else if (blockName != null && !blockName.equals("")) {
            locationSelector.setSelectText(blockName);
        } else {
            locationSelector.setSelectText(getString(R.string.distriction));
        }

        String positionName = sellerFilterStruct.getPositionName();
        if (positionName != null && !positionName.equals("")) {
            identitySelector.setSelectText(positionName);
        } else {
            identitySelector.setSelectText(getString(R.string.identity));
        }

        String universityName = sellerFilterStruct.getUniversityName();
        if (universityName != null && !universityName.equals("")) {
            universitySelector.setSelectText(universityName);
        } else {
            universitySelector.setSelectText(getString(R.string.universityName));
        }

        if (sellerFilterStruct.orderBy == SellerOrderBy.Distance.getCode()) {
            locationSelector.setSelectText(activity.getResources().getString(R.string.nearby));
        }

    }

    /**
     * Builds the filter from the argument bundle only once; if it already exists, only the labels
     * are refreshed. Only non-empty names overwrite the tab labels, a district name beats a block
     * name, and distance ordering forces the "nearby" label. resetCityId runs last so the filter
     * carries the current city.
     */
    private void initSellerFilterStruct() {

        if (sellerFilterStruct == null) {
            sellerFilterStruct = new SellerFilterStruct();
            Log.e("Morgan", "bundle===" + bundle);
            sellerFilterStruct.init(activity, bundle);
        }

        String subjectName = sellerFilterStruct.getSubjectName();
        if (subjectName != null && !subjectName.equals("")) {
            subjectSelector.setSelectText(subjectName);
        }

        String positionName = sellerFilterStruct.getPositionName();
        if (positionName != null && !positionName.equals("")) {
            identitySelector.setSelectText(positionName);
        }

        String universityName = sellerFilterStruct.getUniversityName();
        if (universityName != null && !universityName.equals("")) {
            universitySelector.setSelectText(universityName);
        }

        String districtName = sellerFilterStruct.getDistrictName();
        if (districtName != null && !districtName.equals("")) {
            locationSelector.setSelectText(districtName);
        } else {
            String blockName = sellerFilterStruct.getBlockName();
            if (blockName != null && !blockName.equals("")) {
                locationSelector.setSelectText(blockName);
            }

        }

        if (sellerFilterStruct.orderBy == SellerOrderBy.Distance.getCode()) {
            locationSelector.setSelectText(activity.getResources().getString(R.string.nearby));
        }

        sellerFilterStruct.resetCityId(activity);
    }

    private void deleteOneSearchCondition(int index) {
        String lastResult = "";
        // Index comes from the row tag, so it matches the list as it was when the popup rows were
        // drawn.
        mRecentSearchConditionlist.remove(index);

        // Rewrites the whole cache value: each remaining entry's JSON is appended after the
        // separator. For example, entries A and B give "____&&&____A____&&&____B", and an empty
        // list writes an empty string.
        for (int i = 0; i < mRecentSearchConditionlist.size(); i++) {
            SellerFilterStruct condition = mRecentSearchConditionlist.get(i);
            String jsonStrCond = JsonSerializationUtil.toJSON(condition);
            lastResult = lastResult + "____&&&____" + jsonStrCond;
        }
        DbHelper.addCache(activity, "RecentCondtionList", lastResult);
    }

    /**
     * Moves the given conditions to the front of the history. Conditions with an empty title are
     * not recorded.
     */
    private void insertOneSearchCondition(SellerFilterStruct condition) {
        String lastResult = "";
        if (condition.getTitle().equals("")) {
            return;
        }

        SellerFilterStruct newSellerFilterStruct = new SellerFilterStruct();
        // The conditions are stored as a copy made by a JSON round trip, so later changes to the
        // live filter do not alter the stored entry. If parsing fails, the blank
        // SellerFilterStruct created above is stored instead.
        String newItemJson = JsonSerializationUtil.toJSON(condition);
        try {
            newSellerFilterStruct = JsonSerializationUtil.parseObject(newItemJson, com.valdazo.common.SellerFilterStruct.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Removes every entry whose JSON equals the new one; i-- re-checks the slot that the next
        // element shifts into. For example, [A, B, C] plus B gives [B, A, C].
        for (int i = 0; i < mRecentSearchConditionlist.size(); i++) {
            String existItemJson = JsonSerializationUtil.toJSON(mRecentSearchConditionlist.get(i));
            if (existItemJson.equals(newItemJson)) {
                mRecentSearchConditionlist.remove(i);
                i--;
            }
        }
        mRecentSearchConditionlist.add(0, newSellerFilterStruct);
        // Trims from the oldest end, so an 11th insert drops the last entry.
        while (mRecentSearchConditionlist.size() > 10) {
            mRecentSearchConditionlist.remove(mRecentSearchConditionlist.size() - 1);
        }
        // The list was trimmed to 10 just above, so this bound lets every remaining entry through.
        int maxCount = 10;
        for (int i = 0, j = 0; i < mRecentSearchConditionlist.size() && j < maxCount; i++, j++) {
            SellerFilterStruct item = mRecentSearchConditionlist.get(i);
            newItemJson = JsonSerializationUtil.toJSON(item);
            Log.v(TAG, newItemJson);
            lastResult = lastResult + "____&&&____" + newItemJson;
        }
        Log.d(TAG, "write" + lastResult);
        DbHelper.addCache(activity, "RecentCondtionList", lastResult);
    }

    /**
     * Loads the history from the cache by splitting on the separator. Pieces that throw while
     * parsing or parse to null are skipped, so only decodable conditions reach the list, in their
     * stored order.
     */
    private void initRecentCondtions() {
        String searchHistoryList = DbHelper.getCache(activity, "RecentCondtionList");
        Log.d(TAG, "read:" + searchHistoryList);

        if (searchHistoryList == null || "" == searchHistoryList) {
            return;
        }

        String[] strArray = searchHistoryList.split("____&&&____");
        for (int i = 0; i < strArray.length; i++) {
            String serialStr = strArray[i];
            SellerFilterStruct condition = null;
            try {
                condition = JsonSerializationUtil.parseObject(serialStr, com.valdazo.common.SellerFilterStruct.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (condition != null) {
                mRecentSearchConditionlist.add(condition);
            }
        }
    }

    /**
     * Loads one page for the current filter. Init clears the rows and resets to page 1, refresh
     * also resets to page 1, and load-more advances the page. The filter is recorded as a recent
     * condition before the request is built, so every load, including load-more, updates the
     * history.
     */
    private void getContent(final LoadType type) {
        if (mData == null) {
            mData = new ArrayList<Map<String, Object>>();
        }
        if (LoadType.Init == type) {
            mData.clear();
        }

        if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
            currPageIndex = 1;
        } else if (LoadType.PULL_TO_LOADMORE == type) {
            currPageIndex++;
        }

        // toUrlString builds the request from the filter, so the page and city are written into it
        // first.
        sellerFilterStruct.currPageIndex = currPageIndex;
        sellerFilterStruct.resetCityId(activity);
        insertOneSearchCondition(sellerFilterStruct);
        String url = sellerFilterStruct.toUrlString();

        Log.i("Morgan", "url111===" + url);

        // Adds the shared parameters; the language goes on the client and the auth values go into
        // the request parameters.
        url = this.appendCommonUrlPara(url);
        Log.i("Morgan", "url222===" + url);
        AsyncHttpClient client = new AsyncHttpClient();
        this.addLanguageParameter(client);

        Log.i("ttt", url);

        RequestParams params = new RequestParams();
        super.addAuthPara(params);

        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String data = new String(response);
                // Ends the pull animation whatever type of load this was.
                mPullRefreshListView.onRefreshComplete();

                Log.i("Morgan", "data===" + data);
                mRootView.findViewById(R.id.viewWrapper).setVisibility(View.VISIBLE);
                hideIndicator();
                // For Init and refresh the rows are cleared again when the response arrives, so
                // the page replaces the list instead of being added to anything appended while the
                // request was in flight.
                if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
                    mData.clear();
                }
                showData(data, type);
                setLastUpdateTime();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Refresh and load-more keep the current list and show a tip; Init, which has
                // already cleared the rows, shows the retry screen, whose retry calls
                // getContent(Init) again.
                if (LoadType.PULL_TO_REFRESH == type) {
                    showErrorTipDialog(R.string.error_network_problem);
                } else if (LoadType.PULL_TO_LOADMORE != type) {
                    showErrorWithRetry();
                } else {
                    // Undoes the increment made before the request, so the next pull-up asks for
                    // the same page. For example, page 3 fails, the index returns to 2, and the
                    // next pull-up asks for 3 again.
                    currPageIndex--;
                    showErrorTipDialog(R.string.error_network_problem);
                }
                mPullRefreshListView.onRefreshComplete();
            }
        });
    }

    /**
     * Turns the JSON "list" into row maps, each string passed through Helper.checkStringNull;
     * urlThumbnail is read only when hasPhoto is true and is "" otherwise. A JSONException on any
     * item stops the loop and keeps the rows added before it. Then the list is refreshed, the
     * title and delegate get the server's total, and pull-up is enabled only while more records
     * remain.
     */
    @Override
    protected void showData(String data, LoadType type) {
        JSONArray list;
        JSONObject jsonObj = null;
        int currItemCount = 0;
        try {
            jsonObj = new JSONObject(data);
            list = (JSONArray) jsonObj.get("list");
            JSONObject opt;
            currItemCount = list.length();

            // After a filter change the rows start in a new list; MyAdapter reads the field on
            // each call, so it follows the new list.
            if (isFilterSeller) {
                isFilterSeller = false;
                mData = new ArrayList<Map<String, Object>>();
            }
            for (int i = 0; i < currItemCount; i++) {
                opt = (JSONObject) list.opt(i);
                String sellerCode = Helper.checkStringNull(opt.getString("sellerCode"));
                String successCount = Helper.checkStringNull(opt.getString("successCount"));
                String recentSuccessCount = Helper.checkStringNull(opt.getString("recentSuccessCount"));
                String sexName = Helper.checkStringNull(opt.getString("sexName"));
                String sexId = Helper.checkStringNull(opt.getString("sexId"));
                String universityName = Helper.checkStringNull(opt.getString("universityName"));
                String subjectName = Helper.checkStringNull(opt.getString("subjectName"));
                String publicTitle = Helper.checkStringNull(opt.getString("publicTitle"));
                String blockName = Helper.checkStringNull(opt.getString("blockName"));
                String distance = Helper.checkStringNull(opt.getString("distance"));
                String salary = Helper.checkStringNull(opt.getString("salary"));
                String positionName = Helper.checkStringNull(opt.getString("positionName"));
                String addressForList = Helper.checkStringNull(opt.getString("addressForList"));
                boolean hasPhoto = opt.getBoolean("hasPhoto");
                String urlThumbnail = "";
                if (hasPhoto) {
                    urlThumbnail = opt.getString("urlThumbnail");
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("sellerCode", sellerCode);
                map.put("successCount", successCount);
                map.put("recentSuccessCount", recentSuccessCount);
                map.put("sexId", sexId);
                map.put("sexName", sexName);
                map.put("universityName", universityName);
                map.put("subjectName", subjectName);
                map.put("publicTitle", publicTitle);
                map.put("blockName", blockName);
                map.put("distance", distance);
                map.put("salary", salary);
                map.put("positionName", positionName);
                map.put("addressForList", addressForList);
                map.put("hasPhoto", hasPhoto);
                map.put("urlThumbnail", urlThumbnail);
                mData.add(map);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        adapter.notifyDataSetChanged();
        int loadedCount = mData.size();
        // Scrolls to where the new page starts. For example, with 30 rows after 10 arrived, this
        // calls setSelection(20); after Init or refresh the two counts match and it calls
        // setSelection(0).
        mActualListView.setSelection(loadedCount - currItemCount);

        int totalCount = 0;
        try {
            if (jsonObj != null) {
                // recordCount is read as a string and parsed. A missing or non-numeric value
                // leaves the total at 0, which turns off pull-up and shows the no-more tip.
                totalCount = Integer.parseInt(jsonObj.getString("recordCount"));
            }
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Only the first page of a distance search announces the address.
        if (LoadType.Init == type) {
            if (Define.SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy) {
                showYourLocation();
            }
        }

        showTotalCount(totalCount);
        if (mDelegate != null) {
            mDelegate.showTotalCount(totalCount);
        }

        // Pull-up stays on while the server reports more records than are loaded. For example, a
        // total of 45 with 40 loaded keeps BOTH, while 45 of 45 switches to pull-down only and
        // shows the no-more tip. showNoMore is skipped when the fragment is not attached.
        if (totalCount > 0) {
            Log.i("Taylor", "total count is " + totalCount + ",loaded count is " + loadedCount);
            if (totalCount > loadedCount) {
                enablePullFromEnd();
            } else {
                disablePullFromEnd();
                if (isAdded()) {
                    showNoMore();
                }
            }
        } else {
            disablePullFromEnd();
            if (isAdded()) {
                showNoMore();
            }
        }

        // The listener is set again after each response; each new one replaces the previous one.
        mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the pull-to-refresh header occupies list position 0
                String strClickSellerCode = (String) (mData.get(position - 1).get("sellerCode"));
                Intent intent = new Intent(activity, SellerDetailsActivity.class);
                intent.putExtra("sellerCode", strClickSellerCode);
                startActivity(intent);
            }
        });
    }

    /**
     * Formats the tutorsellercount string with the count and shows it as the title.
     */
    private void showTotalCount(int count) {
        String tip = activity.getResources().getString(R.string.tutorsellercount);
        tip = String.format(tip, count);
        this.setCustomTitle(tip);
    }

    /**
     * Toasts the address only when one is known; updateWithNewLocation sets it only for
     * network-based fixes.
     */
    private void showYourLocation() {
        if (!mYourLocation.equals("")) {
            String tip = activity.getResources().getString(R.string.youarein);

            ScreenUtils.showDefaultToast(String.format(tip, mYourLocation));
        }
    }

    /**
     * Row views are looked up once when a row is inflated and kept in the row's tag, so recycled
     * rows skip findViewById.
     */
    public final class ViewHolder {
        public ImageView photo;
        public TextView publicTitle;
        public TextView sellerCode;
        public TextView recentService;
        public TextView successCount;
        public TextView count;
        public TextView sexName;
        public TextView universityName;
        public TextView subjectName;
        public TextView blockName;
        public TextView positionName;
        public TextView salary;
        public Button viewBtn;
        public String urlThumbnail;
        public String code;
    }

    /**
     * Draws seller rows from the fragment's current mData. getItem returns the position itself,
     * not the row map.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public MyAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one row from mData. A non-empty thumbnail URL is loaded with Picasso. Otherwise
         * any pending Picasso request on the recycled ImageView is cancelled before the default
         * photo for the seller's sex is set, so an earlier download cannot later replace it.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.sellerlistitem, null);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.publicTitle = (TextView) convertView.findViewById(R.id.publictitle);
                holder.sellerCode = (TextView) convertView.findViewById(R.id.sellercode);
                holder.recentService = (TextView) convertView.findViewById(R.id.recentservice);
                holder.successCount = (TextView) convertView.findViewById(R.id.successcount);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.sexName = (TextView) convertView.findViewById(R.id.sexname);
                holder.universityName = (TextView) convertView.findViewById(R.id.universityname);
                holder.subjectName = (TextView) convertView.findViewById(R.id.subjectname);
                holder.blockName = (TextView) convertView.findViewById(R.id.blockname);
                holder.salary = (TextView) convertView.findViewById(R.id.salary);
                holder.positionName = (TextView) convertView.findViewById(R.id.positionname);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String sexId = (String) mData.get(position).get("sexId");
            String urlThumbnail = (String) mData.get(position).get("urlThumbnail");
            if (!urlThumbnail.equals("")) {
                Picasso.with(mContext).load(urlThumbnail).into(holder.photo);
            } else {
                Picasso.with(mContext).cancelRequest(holder.photo);
                int resId = Helper.getDefaultPhoto(sexId);
                holder.photo.setImageResource(resId);
            }

            holder.publicTitle.setText((String) mData.get(position).get("publicTitle"));
            holder.sellerCode.setText((String) mData.get(position).get("sellerCode"));

            String count = (String) mData.get(position).get("recentSuccessCount");
            // An empty recent count shows the no-recent-service text and hides the count views.
            // Both branches set all three visibilities because recycled rows may carry the other
            // state.
            if (count.equals("")) {
                holder.recentService.setVisibility(View.VISIBLE);
                holder.successCount.setVisibility(View.GONE);
                holder.count.setVisibility(View.GONE);
                holder.recentService.setText(R.string.recent_no_service);
            } else {
                holder.recentService.setVisibility(View.VISIBLE);
                holder.successCount.setVisibility(View.VISIBLE);
                holder.count.setVisibility(View.VISIBLE);
                holder.recentService.setText(R.string.recentservice);
                String countDesc = "%s";
                countDesc = String.format(countDesc, count);
                holder.successCount.setText(countDesc);
            }

            holder.sexName.setText((String) mData.get(position).get("sexName"));
            // Only sex ids "1" and "2" change the text color; any other id leaves the color the
            // view already has.
            if (sexId.equals("1")) {
                holder.sexName.setTextColor(getResources().getColor(R.color.list_item_male));
            } else if (sexId.equals("2")) {
                holder.sexName.setTextColor(getResources().getColor(R.color.list_item_female));
            }
            holder.universityName.setText((String) mData.get(position).get("universityName"));
            holder.subjectName.setText((String) mData.get(position).get("subjectName"));
            String addressForList = (String) mData.get(position).get("addressForList");
            String distance = (String) mData.get(position).get("distance");
            holder.blockName.setText(getLocation(addressForList, distance));
            holder.salary.setText((String) mData.get(position).get("salary"));
            holder.positionName.setText((String) mData.get(position).get("positionName"));

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            // The salary may use the screen width minus 200 dp. For example, 1080 px at density 3
            // gives 1080 - 600 = 480 px.
            holder.salary.setMaxWidth(width - getPixels(TypedValue.COMPLEX_UNIT_DIP, 200.0F));

            holder.code = (String) mData.get(position).get("publicTitle");
            return convertView;
        }

        /**
         * Picks the distance text under distance ordering and the address text otherwise; getView
         * passes addressForList as the first argument.
         */
        private String getLocation(String blockName, String distance) {
            String ret = "";
            if (Define.SellerOrderBy.Distance.getCode() == sellerFilterStruct.orderBy) {
                ret = distance;
            } else {
                ret = blockName;
            }
            return ret;
        }

        /**
         * Starts a background download of path into the given ImageView through AsyncImageTask.
         */
        private void asyncloadImage(ImageView iv_header, String path) {
            AsyncImageTask task = new AsyncImageTask(path, iv_header);
            task.execute(path);
        }

        /**
         * Downloads an image on a background thread to a file under external storage, then decodes
         * it through MediaStore on the UI thread and sets it into the view. The constructor's path
         * is not kept; the URL comes from the execute argument.
         */
        private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
            private ImageView iv_header;

            public AsyncImageTask(String path, ImageView iv_header) {
                this.iv_header = iv_header;
            }

            @Override
            protected Uri doInBackground(String... params) {
                Uri imageURI = null;
                try {
                    // Any failure during download yields null, and onPostExecute ignores null
                    // results.
                    imageURI = getImageURI(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return imageURI;
            }

            protected void onPostExecute(Uri result) {
                super.onPostExecute(result);
                // Nothing is shown if the view is missing, the download failed, or the file cannot
                // be decoded.
                if (iv_header != null && result != null) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), result);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        iv_header.setImageBitmap(bitmap);
                    }
                }
            }

            protected Uri getImageURI(String path) throws Exception {
                // 取路径中最后一个斜杠起的文件名，如 /123.jpg
                String name = path.substring(path.lastIndexOf("/"));
                // Files go to a "cache" folder at the root of external storage; a file with the
                // same name is overwritten.
                File cache = new File(Environment.getExternalStorageDirectory(), "cache");
                if (!cache.exists()) {
                    cache.mkdirs();// 以路径中的文件夹名称创建文件夹
                }
                // 在外部存储的缓存目录中创建同名文件
                File file = new File(cache, name);
                URL url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The 5000 ms limit applies only to connecting; no read timeout is set.
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Only status 200 saves the file; any other status returns null.
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(file);
                    // Copies the body in 1 KB chunks until read returns -1.
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    is.close();
                    fos.close();
                    return Uri.fromFile(file);
                }
                return null;
            }
        }

    }

    /**
     * Redraws the history rows after deleteOneSearchCondition changed the list.
     */
    public void updateHistoryWindow() {
        mAdapterHistory.notifyDataSetChanged();
    }

    /**
     * Converts using the system display metrics rather than the activity's. For example, 200 dp at
     * density 2 gives 400 px.
     */
    public int getPixels(int unit, float size) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) TypedValue.applyDimension(unit, size, metrics);
    }

    /**
     * Builds a new full-width popup below the nearby button each time it is called, listing recent
     * conditions. It can be closed by a touch outside, the Menu key, or the cancel button, and
     * choosing a row reloads with that row's conditions.
     */
    public PopupWindow createSearchConditionHistoryWindow() {
        View view = LayoutInflater.from(activity).inflate(
                R.layout.fragment_searchcondition_history_seller, null);
        final PopupWindow pop = new PopupWindow(view,
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        pop.setContentView(view);
        pop.setFocusable(true);
        // 设置可触摸弹出框
        pop.setTouchable(true);

        // A background drawable is set because on older Android versions PopupWindow only handles
        // outside touches and the back key when it has a background.
        pop.setBackgroundDrawable(new BitmapDrawable(
                activity.getResources()));

        // 点击外面的区域
        pop.setOutsideTouchable(true);

        pop.showAsDropDown(mRootView.findViewById(R.id.nearby),
                0, 0);
        pop.setAnimationStyle(R.style.pop_anim);

        // 拦截Popup touch事件
        pop.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dismisses on a touch outside; returning false lets the popup's normal touch
                // handling run as well.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pop.dismiss();

                }
                return false;
            }
        });

        ListView listviewHistory = (ListView) view
                .findViewById(R.id.historylist);

        HistoryAdapter adapter = new HistoryAdapter(activity);
        // Kept so that updateHistoryWindow can redraw this popup's list after a deletion.
        mAdapterHistory = adapter;
        listviewHistory.setAdapter(adapter);

        listviewHistory
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        // The stored entry itself becomes the live filter, not a copy. After
                        // relabelling, getContent records it again, which moves it to the front of
                        // the history.
                        if (pop.isShowing()) {
                            SellerFilterStruct condition = mRecentSearchConditionlist
                                    .get(position);
                            setSellerFilterStruct(condition);
                            initSellerFilterStructByHistory();
                            filterContainer.setVisibility(View.GONE);
                            getContent(LoadType.Init);
                            pop.dismiss();
                        }
                    }
                });

        // 在接收键盘事件之前先捕获
        listviewHistory.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The Menu key closes the popup; returning false leaves the key event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_MENU
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (pop.isShowing()) {
                        pop.dismiss();
                    }
                }
                return false;
            }
        });

        Button button = (Button) view.findViewById(R.id.cancel);

        button.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });

        return pop;
    }

    /**
     * Lists recent conditions by title. Each delete icon carries its row position as a tag and
     * sends its clicks to the fragment's onClick.
     */
    public class HistoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public HistoryAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mRecentSearchConditionlist.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder holder;
            if (convertView == null) {

                holder = new HistoryViewHolder();
                convertView = mInflater.inflate(
                        R.layout.fragment_searchcondition_history_seller_item, null);

                holder.itemname = (TextView) convertView
                        .findViewById(R.id.itemname);
                holder.delete = (TextView) convertView
                        .findViewById(R.id.imageShare);
                convertView.setTag(holder);
            } else {

                holder = (HistoryViewHolder) convertView.getTag();
            }

            holder.itemname.setText(mRecentSearchConditionlist
                    .get(position).getTitle());
            // Set again on every bind, so a recycled row always carries its current position.
            holder.delete.setTag(position);
            holder.delete.setOnClickListener(SellerListFragment.this);

            return convertView;
        }
    }

    /**
     * Caches the title and delete views of one history row.
     */
    public final class HistoryViewHolder {

        public TextView itemname;

        public TextView delete;
    }

    public com.valdazo.common.SellerFilterStruct getSellerFilterStruct() {
        return sellerFilterStruct;
    }

    /**
     * Replaces the filter without touching the tab labels; the history click calls
     * initSellerFilterStructByHistory right after this to relabel them.
     */
    public void setSellerFilterStruct(com.valdazo.common.SellerFilterStruct sellerFilterStruct) {
        this.sellerFilterStruct = sellerFilterStruct;
    }

    /**
     * Asks the application to locate and to report under this fragment's action name; the result
     * comes back through broadcastReceiver or the LocationChangedEvent handled by onEvent.
     */
    protected void startLocation() {
        MyApplication.getInstance().startLocate(mLocationBroadcastName);
    }

    /**
     * Set by setUserVisibleHint when the fragment is shown before its filter exists; initData and
     * onCityChanged load only when it is set.
     */
    private boolean mIsInitData = false;
    /**
     * Address from the last network-based fix; an empty value means there is nothing to announce.
     */
    private String mYourLocation = "";

    /**
     * Handles only this fragment's location action and follows the same path as onEvent: load with
     * the fix, then stop the location client.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (mLocationBroadcastName.equals(action)) {
                BDLocation newLoc = MyApplication.getInstance().mBDLocation;
                updateWithNewLocation(newLoc);
                MyApplication.getInstance().mLocationClient.stop();
            }
        }
    };

    /**
     * Registers broadcastReceiver on the hosting activity for the location action.
     */
    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(mLocationBroadcastName);
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    /**
     * For a non-null fix, stores the coordinates as text, saves them, switches to distance
     * ordering with those coordinates, and reloads page 1. The address is updated only for
     * network-based fixes, so other fix types keep the previous address. A null fix shows the
     * cannotgetlocation error instead.
     */
    private void updateWithNewLocation(BDLocation location) {

        String latLongString = "";
        if (location != null) {
            double lat;
            double lng;
            lat = location.getLatitude();
            lng = location.getLongitude();
            mStrLat = String.valueOf(lat);
            mStrLon = String.valueOf(lng);

            String yourLocation = "";
            if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                yourLocation = location.getAddrStr();
                mYourLocation = yourLocation;
            }

            saveLocation(location, yourLocation);

            location.getCity();
            sellerFilterStruct.orderBy = SellerOrderBy.Distance.getCode();
            sellerFilterStruct.setLatitude(mStrLat);
            sellerFilterStruct.setLongitude(mStrLon);

            getContent(LoadType.Init);

        } else {
            latLongString = activity.getResources().getString(R.string.cannotgetlocation);
            super.showCustomError(latLongString);

        }

    }


    /**
     * Writes the coordinates and address to the "SETTINGInfos" preferences, each with its own
     * commit. An empty address passed for a non-network fix overwrites any earlier stored address.
     */
    private void saveLocation(BDLocation location, String yourLocation) {
        double lastLat = 0.0;
        double lastLon = 0.0;
        lastLat = location.getLatitude();
        lastLon = location.getLongitude();

        SharedPreferences settings = activity.getSharedPreferences(
                "SETTINGInfos", Context.MODE_PRIVATE);

        settings.edit().putString("lastLon", String.valueOf(lastLon)).commit();
        settings.edit().putString("lastLat", String.valueOf(lastLat)).commit();
        settings.edit().putString("yourLocation", yourLocation).commit();
    }

}
