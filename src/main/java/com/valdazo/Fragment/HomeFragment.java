/*
 * Drives the home screen: it loads one JSON document from the server's home endpoint, or uses a
 * string handed in through refreshData, and spreads it over several grids, a horizontal
 * popular-seller strip, an ad banner, announcement and comment tickers, a customer-phone list and
 * a QR image. Setup runs once, through onActivityCreated and initData, which bind views and click
 * handlers and then call dispatch. dispatch either renders the preloaded string at once or
 * registers a location receiver whose broadcast leads to getContent. Every rendered response
 * passes through showData, which first stores share texts, domain and, when no city was chosen,
 * the server's city in the SETTINGInfos preferences, then rebuilds the list fields that the inner
 * adapters and click handlers read directly. Phone calls and saving the QR image use permission
 * request codes that onRequestPermissionsResult resolves, and the image download runs on a worker
 * thread that reports back through mAdHandler.
 */
package com.valdazo.Fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.tencent.open.utils.Global;
import com.valdazo.Activity.ActionSheet;
import com.valdazo.Activity.AppointmentSellerActivity;
import com.valdazo.Activity.CityListActivity;
import com.valdazo.Activity.FavoriteListActivity;
import com.valdazo.Activity.JjxAdapter;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.OrderListActivity;
import com.valdazo.Activity.PopularSellerAdapter;
import com.valdazo.Activity.R;
import com.valdazo.Activity.RegisterActivity;
import com.valdazo.Activity.SearchActivity;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.Activity.SellerListActivity;
import com.valdazo.Activity.ShowAudioActivity;
import com.valdazo.Activity.ShowPhotoActivity;
import com.valdazo.Activity.ShowVideoActivity;
import com.valdazo.Activity.SubjectListActivity;
import com.valdazo.Activity.TutorShowActivity;
import com.valdazo.Adapter.ServiceItemAdapter;
import com.valdazo.Adapter.SubjectCategoryAdapter;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.common.Share;
import com.valdazo.common.TutorShowBean;
import com.valdazo.common.ImageLoader;
import com.valdazo.db.DbHelper;
import com.valdazo.entity.AdInfo;
import com.valdazo.ui.ShowAdapter;
import com.valdazo.util.PermissionUtils;
import com.valdazo.widget.AdBannerView;
import com.valdazo.widget.FlingTextView;
import com.valdazo.widget.HorizontalListView;
import com.valdazo.widget.MyLiLinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ActionSheetListener lets the save-to-album sheet built in showActionSheet call back
 * into onOtherButtonClick and onDismiss on this fragment.
 */
public class HomeFragment extends BaseFragment implements
		ActionSheet.ActionSheetListener {
	/**
	 * Left empty, and it is the prefix of mLocationBroadcastName, so the location broadcast action
	 * is exactly "LocateReceiver".
	 */
	private String TAG = "";
	private GridView gridviewSubjectCategory = null;
	private GridView gridviewHotSubject = null;
	private GridView gridviewServiceItem = null;
	private GridView gridviewHotUniversity = null;
	private GridView gridviewPopularSeller = null;
	/**
	 * True when the stored cityId is the default "0". getContent and dispatch recompute it before
	 * parsing, and saveCommonInfo clears it after writing the server's auto-recognized city.
	 */
	private boolean mNoCitySelected = false;
	/**
	 * City and street address from the last location fix, sent as GPSCityName and
	 * GpsAddressString; both stay empty strings until the location receiver fills them.
	 */
	private String mGpsCityName = "";
	private String mAddressString = "";
	private AdBannerView mAdBannerView = null;
	/**
	 * Banner entries rebuilt by initAd on every render; mAdHandler indexes this list with the
	 * position carried in an AD_ONCLICK message, so it must stay in the same order the banner was
	 * given.
	 */
	private ArrayList<AdInfo> mAdInfoList = new ArrayList<AdInfo>();
	/**
	 * Current tickers, replaced on each render that has entries, paused in onPause and restarted
	 * in onResume; both stay null until a response supplies at least one entry.
	 */
	FlingTextView mFlingTextViewAnnouncement = null;
	FlingTextView mFlingTextViewComment = null;
	/**
	 * The appointment button; onResume starts a flicker animation on it once initControl has
	 * looked it up.
	 */
	private ViewGroup mLayoutAppointment = null;
	/**
	 * Returned by Helper.startFlick in onResume so onPause can cancel it; a new one is created on
	 * every resume.
	 */
	private Animation mAlphaAnimation = null;
	private GridView GridViewjjx;
	JjxAdapter jjxAdapter;
	/**
	 * Id and medium type of each show item in grid order, so a tapped grid position indexes the
	 * same entry when the whole list is passed to TutorShowActivity.
	 */
	private List<TutorShowBean> tutorShowBeans;
	ArrayList<HashMap<String, Object>> subjectCategoryList;
	ArrayList<HashMap<String, Object>> jjxList;
	/**
	 * Number and intent action used by toCall. They are set before a call or permission request so
	 * that, after the permission dialog, onRequestPermissionsResult can place the call that was
	 * asked for.
	 */
	private String mCallPhoneNumber = "";
	private String mCallPhoneAction = "";
	private List<Map<String, Object>> mDataShow;
	SubjectCategoryAdapter subjectCategoryAdapter;
	ServiceItemAdapter serviceItemAdapter;

	/**
	 * Parsed sections of the last response. showData replaces each with a fresh list, and the
	 * inner adapters and click handlers read these fields at draw or click time rather than
	 * keeping copies.
	 */
	ArrayList<HashMap<String, Object>> serviceItemList;
	ArrayList<HashMap<String, Object>> hotSubjectList;
	ArrayList<HashMap<String, Object>> hotUniversityList;
	ArrayList<HashMap<String, Object>> adList;
	ArrayList<HashMap<String, Object>> popularSellerList;
	HotSubjectAdapter hotSubjectAdapter;
	HotUniversityAdapter hotUniversityAdapter;
	PopularSellerAdapter popularSellerAdapter;
	AdapterPhone mAdapter;
	AdapterPhoneBottom mAdapterBottom;
	private TextView tab_main_more;
	private LinearLayout ll_popular_seller;
	private HorizontalListView hlv_popular_seller;
	private ImageView ewmIv;
	/**
	 * mActivityCreate is set in onActivityCreated and mIsInitData after the first setup pass; with
	 * visibility, they limit initData's work to a single run.
	 */
	private boolean mActivityCreate;
	private boolean mIsInitData;
	Date mLastRefreshDate;
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;

	/**
	 * Each share getter returns the value saveCommonInfo copied from the server response when it
	 * is non-empty, otherwise a built-in default.
	 */
	@Override
	protected String getShareLogo() {
		return (!mShareLogoUrl.equals("")) ? mShareLogoUrl
				: getDefaultShareLogo();
	}
	@Override
	protected String getShareTitle() {
		return (!mShareTitle.equals("")) ? mShareTitle : "星辰家教";
	}
	@Override
	protected String getShareContent() {
		return (!mShareContent.equals("")) ? mShareContent
				: "小伙伴，你好，有一条需求单信息分享给你。网址是http://www.tutorapp.example";
	}
	@Override
	protected String getShareTargetUrl() {
		return (!mShareTargetUrl.equals("")) ? mShareTargetUrl
				: "http://www.tutorapp.example";
	}
	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.main, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		// Needed later by showPopularSeller to size each strip item; it stays zero until this line
		// runs.
		screenWidth = mActivity.getWindowManager().getDefaultDisplay()
				.getWidth();
		// hotSubjectAdapter and hotUniversityAdapter read their list fields only when drawn, so
		// they can exist before any data has been parsed.
		hotSubjectAdapter = new HotSubjectAdapter(mActivity);
		serviceItemAdapter = new ServiceItemAdapter(mActivity);
		hotUniversityAdapter = new HotUniversityAdapter(mActivity);
		popularSellerAdapter = new PopularSellerAdapter(mActivity);
		// Does nothing yet if the fragment is not visible to the user; setup then waits for a
		// later initData call.
		initData();

	}
	/**
	 * Response text handed in through refreshData; when present and a city is chosen, dispatch
	 * renders it instead of waiting for a location fix.
	 */
	private String mInitData;

	/**
	 * Only stores the string. It is consumed by dispatch, which runs once from initData, so a call
	 * after setup does not redraw anything.
	 */
	public void refreshData(String data) {
		mInitData = data;
	}
	private void dispatch() {
		// The fast path needs both a chosen city, per citySelected, and non-empty preloaded text;
		// otherwise the screen waits for a location broadcast, which then triggers getContent.
		if (citySelected() && !TextUtils.isEmpty(mInitData)) {
			hotSubjectAdapter = new HotSubjectAdapter(mActivity);
			hotUniversityAdapter = new HotUniversityAdapter(mActivity);
			subjectCategoryAdapter = new SubjectCategoryAdapter(mActivity);
			// Recomputed here because saveCommonInfo, called inside showData, uses it to decide
			// whether to store the server's default city.
			mNoCitySelected = mActivity
					.getSharedPreferences("SETTINGInfos", 0)
					.getString("cityId", "0").equals("0");
			mRootView.findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
			hideIndicator();
			showData(mInitData);
			// Caches the text under "Search" so a later failed initial load in getContent can fall
			// back to it.
			DbHelper.addCache(mActivity, "Search", mInitData);
			// Ends any pull-to-refresh indicator and stamps the update time, mirroring
			// getContent's success path.
			mPullRefreshScrollView.onRefreshComplete();
			setLastUpdateTime();
		} else {
			// The receiver is registered before location starts so the broadcast announced by
			// startLocation has a listener.
			initBroadcast();
			startLocation();
		}
	}
	@Override
	public void initData() {
		super.initData();
		// Setup needs onActivityCreated to have run and the fragment to be visible; the
		// mIsInitData flag then keeps repeated calls from binding listeners or starting location
		// twice.
		if (mActivityCreate && mIsVisibleToUser && !mIsInitData) {
			mIsInitData = true;
			initBase();
			// Must be set before dispatch reaches initBroadcast and startLocation, so both use the
			// same action name.
			mLocationBroadcastName = TAG + "LocateReceiver";
			initControl();
			disableAutoScrollToBottom();
			// Both phone adapters read mPhoneList, which stays null until a response with phones
			// arrives; they are only attached to lists after that happens.
			mAdapter = new AdapterPhone(mActivity);
			mAdapterBottom = new AdapterPhoneBottom(mActivity);
			initPullToRefresh();
			// These lookups must come before the set...ClickHandler calls below, which attach
			// listeners to the grid fields.
			gridviewSubjectCategory = (GridView) mRootView
					.findViewById(R.id.GridViewSubjectCategory);
			gridviewHotSubject = (GridView) mRootView
					.findViewById(R.id.GridViewHotSubject);
			gridviewServiceItem = (GridView) mRootView
					.findViewById(R.id.GridViewServiceItem);
			gridviewHotUniversity = (GridView) mRootView
					.findViewById(R.id.GridViewHotUniversity);
			gridviewPopularSeller = (GridView) mRootView
					.findViewById(R.id.GridViewPopularSeller);
			GridViewjjx = (GridView) mRootView.findViewById(R.id.GridViewjjx);
			hlv_popular_seller = (HorizontalListView) mRootView
					.findViewById(R.id.hlv_popular_seller);
			ll_popular_seller = (LinearLayout) mRootView
					.findViewById(R.id.ll_popular_seller);
			ewmIv = (ImageView) mRootView.findViewById(R.id.ewmIv);
			tab_main_more = (TextView) mRootView.findViewById(R.id.tab_main_more);
			// Long-pressing the QR image opens the save sheet; returning false reports the long
			// click as not consumed.
			ewmIv.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					getPhoto();
					return false;
				}
			});
			setClickHandler();
			setPopularSellerItemClickHandler();
			setHotSubjectItemClickHandler();
			setServiceItemItemClickHandler();
			setHotUniversityItemClickHandler();
			initShareClick();
			initAppointmentSeller();
			initSearchClick();
			initFavoriteSeller();
			initNearbySeller();
			initForeignSeller();
			initSelectCity();
			initXueyuanCountClick();
			initSellerCountClick();
			initRegisterAsSellerButton();
			// Runs last so every view and listener exists before data is rendered or a location
			// request starts.
			dispatch();
		}
	}
	@Override
	public void retry() {
		// Reloads as an initial load, so a failure here may again fall back to the cached response
		// or show the retry view.
		getContent(Define.LoadType.Init);
	}
	/**
	 * Reloads only when the fragment is visible and in front; the city label is rebound first so
	 * it shows the new preference before the response arrives.
	 */
	protected void onCityChanged() {
		if(mIsVisibleToUser & mIsFragmentFront){
			initSelectCity();
			getContent(Define.LoadType.Init);
		}
	}
	private void initPullToRefresh() {
		mPullRefreshScrollView = (PullToRefreshScrollView) mRootView
				.findViewById(R.id.pull_refresh_scrollview);
		ILoadingLayout startLabels = mPullRefreshScrollView
				.getLoadingLayoutProxy();
		// Only the refreshing label is set here; the last-updated label is refreshed on each pull
		// event below.
		startLabels.setRefreshingLabel(getResources().getString(
				R.string.getting));
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull refresh uses its own load type, so a failure only shows an error
						// dialog and keeps the current content instead of swapping in the cache.
						getContent(Define.LoadType.PULL_TO_REFRESH);
					}
				});
		mPullRefreshScrollView
				.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() {
					public void onPullEvent(
							PullToRefreshBase<ScrollView> refreshView,
							PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
						// Updates the label each time the pull state is entered, so the relative
						// time from getReadableLastUpdatedTime is current while the user drags.
						if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
							mPullRefreshScrollView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getReadableLastUpdatedTime());
						}
					}
				});
		mScrollView = mPullRefreshScrollView.getRefreshableView();
	}

	/**
	 * Making the scroll container focusable and giving it focus before its descendants keeps a
	 * grid or list that is filled later from taking focus and scrolling the page toward itself.
	 */
	private void disableAutoScrollToBottom() {
		PullToRefreshScrollView scrollView = (PullToRefreshScrollView) mRootView
				.findViewById(R.id.pull_refresh_scrollview);
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Focus goes to the container on every touch; returning false lets the same touch
				// still drive scrolling and child clicks.
				v.requestFocusFromTouch();
				return false;
			}
		});
	}

	private void initControl() {
		mLayoutAppointment = (ViewGroup) mRootView
				.findViewById(R.id.appointmentsellerbutton);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Tickers and the flicker are stopped while paused; onResume restarts the same instances.
		if (mFlingTextViewAnnouncement != null) {
			mFlingTextViewAnnouncement.stopNotice();
		}
		if (mFlingTextViewComment != null) {
			mFlingTextViewComment.stopNotice();
		}

		if (mAlphaAnimation != null) {
			mAlphaAnimation.cancel();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (mFlingTextViewAnnouncement != null) {
			mFlingTextViewAnnouncement.restartNotice();
		}
		if (mFlingTextViewComment != null) {
			mFlingTextViewComment.restartNotice();
		}

		if (mLayoutAppointment != null) {
			// A fresh flicker starts on every resume, and its handle is kept for onPause.
			mAlphaAnimation = Helper.startFlick(mLayoutAppointment);
		}
	}
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.photo) {
			int position = (int) view.getTag();
			Intent tutorShowIntent = new Intent(mActivity,
					TutorShowActivity.class);
			Bundle bundle = new Bundle();
			// The whole list travels with currentItem so TutorShowActivity can page through every
			// item, starting at the tapped one.
			bundle.putSerializable("tutorShowBeans",
					(Serializable) tutorShowBeans);
			tutorShowIntent.putExtras(bundle);
			tutorShowIntent.putExtra("currentItem", position);
			startActivity(tutorShowIntent);
		}
	}
	/**
	 * Rebuilds the banner from adList, which showData has just refilled; with no ads the wrapper
	 * is hidden and the banner stays stopped.
	 */
	private void initAd() {
		View viewBannerWrapper = mRootView.findViewById(R.id.banner_wrapper);
		mAdBannerView = (AdBannerView) mRootView
				.findViewById(R.id.page_banner_view);
		// Playback stops before mAdInfoList is cleared and refilled, so the banner is not cycling
		// over a list that is being rebuilt.
		mAdBannerView.stopPlay();

		if (adList.size() > 0) {
			viewBannerWrapper.setVisibility(View.VISIBLE);

			mAdInfoList.clear();
			for (int i = 0; i < adList.size(); i++) {
				String linkUrl = (String) adList.get(i).get("linkUrl");
				String imageUrl = (String) adList.get(i).get("imageUrl");

				AdInfo adInfo = new AdInfo();
				adInfo.setAdvImg(imageUrl);
				adInfo.setAdvLink(linkUrl);
				adInfo.setAdvDesc("");
				mAdInfoList.add(adInfo);

				mAdBannerView.clearCache(imageUrl);
			}
			// Registers AD_ONCLICK as the tap message code; mAdHandler's matching case opens the
			// tapped ad's link.
			mAdBannerView.setClickFlag(AD_ONCLICK);
			mAdBannerView.init(mAdHandler, mAdInfoList);
		} else {
			viewBannerWrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * Bound to the looper of the thread that creates the fragment, and serves two messages: ad
	 * taps, whose obj is the tapped index, and code 85, posted by saveBitmap's worker thread with
	 * the saved file path.
	 */
	private Handler mAdHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AD_ONCLICK:
				// msg.obj is turned back into an int index, e.g. "2" selects the third AdInfo; the
				// index must be inside the list initAd built.
				AdInfo adInfo = mAdInfoList.get(Integer.parseInt(msg.obj
						.toString()));
				String url = adInfo.getAdvLink();

				// Opens the link with ACTION_VIEW; startActivity throws ActivityNotFoundException
				// if nothing on the device handles the parsed URI.
				Intent i = new Intent("android.intent.action.VIEW");
				i.setData(Uri.parse(url));
				startActivity(i);
				break;
			// Code 85 is the value saveBitmap sends once the file is written; the toast is shown
			// here because this handler runs on the fragment's thread rather than the download
			// thread.
			case 85:
				String savedtoalbumsuccessfully = getResources()
						.getString(R.string.savedtoalbumsuccessfully);
				Toast.makeText(mActivity, savedtoalbumsuccessfully,
						Toast.LENGTH_LONG).show();
				// The media-scan broadcast asks the system to index the new file so it appears in
				// gallery apps.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				String file = (String) msg.obj;
				File files = new File(file);
				Uri uri = Uri.fromFile(files);
				intent.setData(uri);
				mActivity.sendBroadcast(intent);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Registered by initBroadcast for mLocationBroadcastName only; the action check ignores
	 * anything else delivered to it.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (mLocationBroadcastName.equals(action)) {
				// The fix is read from the application object, not the intent, so it must already
				// be stored there when the broadcast arrives.
				BDLocation bdLocation = MyApplication.getInstance().mBDLocation;
				// 关闭定位功能
				MyApplication.getInstance().mLocationClient.stop();
				// City and address are kept in fields, so this request and later ones, including
				// pull refreshes and retries, send them.
				mGpsCityName = bdLocation.getCity();
				mAddressString = bdLocation.getAddrStr();
				getContent(Define.LoadType.Init);
			}
		}
	};

	private void initBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(mLocationBroadcastName);
		mActivity.registerReceiver(broadcastReceiver, filter);
	}

	protected void startLocation() {
		MyApplication.getInstance().startLocate(mLocationBroadcastName);
	}

	/**
	 * The count row switches tabs in the parent; the cast requires this fragment to be hosted
	 * inside a MainFragment.
	 */
	private void initSellerCountClick() {
		RelativeLayout layout = (RelativeLayout) mRootView
				.findViewById(R.id.linearLayoutSellerCount);
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MainFragment mainFragment = (MainFragment) getParentFragment();
				mainFragment.selectAllSellerTab();
			}
		});
	}

	private void initXueyuanCountClick() {
		RelativeLayout layout = (RelativeLayout) mRootView
				.findViewById(R.id.xueyuan);
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goXueyuanList();
			}
		});
	}

	@SuppressWarnings("unused")
	private void goSellerList() {
		Intent intent = new Intent(mActivity, SellerListActivity.class);
		startActivity(intent);
	}

	private void goXueyuanList() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromHome", false);
		Intent intent = new Intent(mActivity, OrderListActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Shows the stored cityName, or an empty label when none is saved. showData calls this again
	 * at its end because saveCommonInfo may have just written the auto-recognized city.
	 */
	private void showCityName() {
		SharedPreferences settings = mActivity.getSharedPreferences(
				"SETTINGInfos", 0);
		TextView textViewCurrentCity = (TextView) mRootView
				.findViewById(R.id.currentCityName);
		String cityName = settings.getString("cityName", "");
		textViewCurrentCity.setText(cityName);

	}

	private void initSelectCity() {
		showCityName();
		Global.getSharedPreferences("SETTINGInfos", 0);
		TextView textViewCurrentCity = (TextView) mRootView
				.findViewById(R.id.currentCityName);
		textViewCurrentCity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goSelectCity();
			}
		});
	}

	protected void goSelectCity() {
		Intent intent = new Intent(mActivity, CityListActivity.class);
		startActivity(intent);
	}

	protected void initShareClick() {
		TextView textView = (TextView) mRootView.findViewById(R.id.imageShare);

		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				share();
			}
		});
	}

	protected void initSearchClick() {
		TextView textView = (TextView) mRootView.findViewById(R.id.search);

		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goSearch();
			}
		});

		TextView editText = (TextView) mRootView.findViewById(R.id.searchfake);
		editText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goSearch();
			}
		});
	}

	protected void goSearch() {
		Intent intent = new Intent(mActivity, SearchActivity.class);
		startActivity(intent);
	}

	protected void initAppointmentSeller() {
		LinearLayout layout = (LinearLayout) mRootView
				.findViewById(R.id.appointmentsellerbutton);
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(mActivity,
						AppointmentSellerActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Opens the seller list sorted by distance, sending the enum's int code under orderBy.
	 */
	protected void initNearbySeller() {
		TextView layout = (TextView) mRootView.findViewById(R.id.nearby);
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(mActivity, SellerListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("orderBy", Define.SellerOrderBy.Distance.getCode());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	protected void initForeignSeller() {
	}

	/**
	 * Re-parses the whole response for listAnnouncement subjects. A parse error keeps the subjects
	 * read so far, and an empty result hides the section.
	 */
	protected void initAnnouncement(String string) {
		List<String> datas = new ArrayList<String>();

		try {
			JSONArray items;
			JSONObject result = new JSONObject(string);
			items = (JSONArray) result.get("listAnnouncement");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String subject = item.getString("subject");
				datas.add(subject);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		LinearLayout layout = (LinearLayout) mRootView
				.findViewById(R.id.announcement);
		LinearLayout layoutWrapper = (LinearLayout) mRootView
				.findViewById(R.id.announcementwrapper);
		if (datas.size() > 0) {
			layoutWrapper.setVisibility(View.VISIBLE);
			// The previous ticker is stopped before replacement because onPause and onResume only
			// control the instance held in this field.
			if (mFlingTextViewAnnouncement != null) {
				mFlingTextViewAnnouncement.stopNotice();
			}
			layout.removeAllViews();
			mFlingTextViewAnnouncement = new FlingTextView(mActivity, datas,
					4000);
			layout.addView(mFlingTextViewAnnouncement.getView());
			mFlingTextViewAnnouncement.startNotice();
		} else {
			layoutWrapper.setVisibility(View.GONE);
		}

	}
	/**
	 * Same flow as initAnnouncement but for buyerComment texts. JSONObject.get throws when
	 * listComment is absent, so that case lands in the catch with an empty list and the section is
	 * hidden.
	 */
	protected void initComment(String string) {
		List<String> datas = new ArrayList<String>();
		try {
			JSONArray items;
			JSONObject result = new JSONObject(string);
			Object oListComment = result.get("listComment");
			if (oListComment != null) {
				items = (JSONArray) oListComment;
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.opt(i);
					String content = item.getString("buyerComment");
					datas.add(content);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LinearLayout layout = (LinearLayout) mRootView
				.findViewById(R.id.comment);
		LinearLayout layoutWrapper = (LinearLayout) mRootView
				.findViewById(R.id.commentwrapper);
		if (datas.size() > 0) {
			layoutWrapper.setVisibility(View.VISIBLE);
			if (mFlingTextViewComment != null) {
				mFlingTextViewComment.stopNotice();
			}
			layout.removeAllViews();
			mFlingTextViewComment = new FlingTextView(mActivity, datas, 4000);
			layout.addView(mFlingTextViewComment.getView());
			mFlingTextViewComment.startNotice();
		} else {
			layoutWrapper.setVisibility(View.GONE);
		}

	}

	protected void initShowDynamically(String string) {

	}

	protected void initShowStatically(String string) {

	}

	/**
	 * Turns listShow into map rows for the jjx grid plus parallel TutorShowBean entries. Both
	 * lists are rebuilt together in one loop, so grid position i and tutorShowBeans[i] always
	 * describe the same item.
	 */
	protected void initShow(String string) {
		ShowAdapter adapter = new ShowAdapter(mActivity);
		mDataShow = new ArrayList<Map<String, Object>>();
		tutorShowBeans = new ArrayList<TutorShowBean>();
		try {
			JSONObject result = new JSONObject(string);
			JSONArray items = (JSONArray) result.get("listShow");
			int currItemCount = items.length();
			for (int i = 0; i < currItemCount; i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String id = item.getString("id");
				id = Helper.checkStringNull(id);
				String description = item.getString("description");
				description = Helper.checkStringNull(description);
				String publishedOn = item.getString("publishedOn");
				publishedOn = Helper.checkStringNull(publishedOn);

				String urlThumbnail = "";
				String mediumTypeId = item.getString("mediumTypeId");
				mediumTypeId = Helper.checkStringNull(mediumTypeId);
				// mediumTypeId must hold an integer; Integer.parseInt throws NumberFormatException
				// otherwise, which the JSONException catch below does not handle.
				int nMeduimTypeId = Integer.parseInt(mediumTypeId);
				// Only the three known medium types read urlThumbnail; any other type keeps an
				// empty thumbnail but is still added to both lists.
				if (Define.MeduimType.Photo.getCode() == nMeduimTypeId) {
					urlThumbnail = item.getString("urlThumbnail");
				} else if (Define.MeduimType.Audio.getCode() == nMeduimTypeId) {
					urlThumbnail = item.getString("urlThumbnail");
				} else if (Define.MeduimType.Vidoe.getCode() == nMeduimTypeId) {
					urlThumbnail = item.getString("urlThumbnail");
				}
				urlThumbnail = Helper.checkStringNull(urlThumbnail);
				String url = item.getString("url");
				url = Helper.checkStringNull(url);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("description", description);
				map.put("publishedOn", publishedOn);
				map.put("mediumTypeId", mediumTypeId);
				map.put("urlThumbnail", urlThumbnail);
				map.put("url", url);
				tutorShowBeans.add(new TutorShowBean(id, Integer
						.parseInt(mediumTypeId)));
				mDataShow.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 展示
		adapter.mData = mDataShow;
		adapter.notifyDataSetChanged();
		// getContent recreates jjxAdapter before each network load; it is only created here when
		// dispatch rendered preloaded data first.
		if (jjxAdapter == null) {
			jjxAdapter = new JjxAdapter(mActivity);
		}
		GridViewjjx.setAdapter(jjxAdapter);
		// The adapter's list field is assigned after setAdapter and followed by
		// notifyDataSetChanged, so the grid redraws with the new rows.
		jjxAdapter.jjxList = mDataShow;
		jjxAdapter.notifyDataSetChanged();

		adapter.notifyDataSetChanged();
		// A new listener replaces the old one on each render, but it reads the tutorShowBeans
		// field at tap time, so it uses the latest parsed items.
		GridViewjjx.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent tutorShowIntent = new Intent(mActivity,
						TutorShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("tutorShowBeans",
						(Serializable) tutorShowBeans);
				bundle.putString("action", "");
				tutorShowIntent.putExtras(bundle);
				tutorShowIntent.putExtra("currentItem", position);
				startActivity(tutorShowIntent);

			}
		});
	}

	protected void initFavoriteSeller() {
		TextView layout = (TextView) mRootView.findViewById(R.id.favorite);
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(mActivity, FavoriteListActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the register prompt only when the stored "logined" flag is false; showData calls this
	 * again on each render so the prompt follows login changes.
	 */
	protected void initRegisterAsSellerButton() {
		LinearLayout layout = (LinearLayout) mRootView
				.findViewById(R.id.linearLayoutRegister);
		boolean logined = Share.getBooleanByKey(mActivity, "logined");
		if (logined == false) {
			layout.setVisibility(View.VISIBLE);

			TextView button = (TextView) mRootView.findViewById(R.id.buttonRegister);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					register();
				}
			});
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	protected void register() {
		Intent intent = new Intent(mActivity, RegisterActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/**
	 * Fetches the home JSON asynchronously; the load type only changes failure handling. Success
	 * renders, caches and stamps the time, while failure depends on type as described in
	 * onFailure.
	 */
	private void getContent(final Define.LoadType type) {
		// Fresh adapters per load. showSubjectCategory attaches the new subject adapter, and
		// initShow reuses this jjxAdapter because it is no longer null.
		jjxAdapter = new JjxAdapter(mActivity);
		subjectCategoryAdapter = new SubjectCategoryAdapter(mActivity);
		String url = "https://%s/http/home";
		// The placeholder is filled with getHostIp(); common parameters are appended after
		// formatting so they land on the final URL.
		url = String.format(url, super.getHostIp());
		// Read before the request so saveCommonInfo, run inside showData, knows whether to store
		// the server-recognized city.
		mNoCitySelected = mActivity.getSharedPreferences("SETTINGInfos", 0).getString("cityId", "0").equals("0");
		url = super.appendCommonUrlPara(url);
		String languageCountry = super.getLanguageEnv();
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", languageCountry);
		RequestParams params = new RequestParams();
		// Both GPS values are empty strings until the location receiver has filled them, for
		// example on a retry before any fix arrived.
		params.put("GPSCityName", mGpsCityName);
		params.put("GpsAddressString", mAddressString);
		params.put("ShowPageSize", 5);
		params.put("GetAllMediumType", 1);

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Decodes the body with the platform default charset.
				String text = new String(response);
				mRootView.findViewById(R.id.wrapperMain).setVisibility(View.VISIBLE);
				hideIndicator();
				showData(text);
				// Stored under "Search" so an initial load that fails later can show this copy.
				DbHelper.addCache(mActivity, "Search", text);
				mPullRefreshScrollView.onRefreshComplete();
				setLastUpdateTime();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable e) {
				// Pull-down and load-more failures only show a dialog and keep the current
				// content. Any other type shows the cached "Search" response when one exists,
				// otherwise the retry view.
				if (Define.LoadType.PULL_TO_REFRESH == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else if (Define.LoadType.PULL_TO_LOADMORE == type) {
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					String content = DbHelper.getCache(mActivity, "Search");
					if (content != null) {
						mRootView.findViewById(R.id.wrapperMain).setVisibility(
								View.VISIBLE);
						hideIndicator();
						showData(content);
					} else {
						showErrorWithRetry();
					}
				}
				// Reached on every failure path, so the pull indicator never keeps spinning after
				// an error.
				mPullRefreshScrollView.onRefreshComplete();
			}
		});
	}
	/**
	 * Pairs each phone string with the same customer label, giving rows keyed itemvalue and
	 * customer that both phone adapters and the tap handlers read.
	 */
	private List<Map<String, Object>> getPhonesByList(String customer,
			JSONArray phones) {
		String itemvalue;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < phones.length(); i++) {
			itemvalue = (String) phones.opt(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("itemvalue", itemvalue);
			map.put("customer", customer);
			list.add(map);
		}
		return list;
	}
	/**
	 * Stores the city as "id,name", e.g. id 12 and name A give "12,A". lastResult starts empty, so
	 * afterwards the "RecentCityList" cache holds only this one entry.
	 */
	private void insertOneRecentCity(String id, String name) {
		String lastResult = "";
		String oneCityTemplate = "%s,%s";
		String newCity = String.format(oneCityTemplate, id, name);
		lastResult += newCity;
		DbHelper.addCache(mActivity, "RecentCityList", lastResult);
	}
	/**
	 * Each getString throws JSONException when its key is missing; because showData calls this
	 * first inside its try, a missing key skips every section parse in that render.
	 */
	private void saveCommonInfo(JSONObject result) throws JSONException {
		// 默认城市Id
		String autoRecognizedCityId = result.getString("autoRecognizedCity");
		// 默认城市名称
		String autoRecognizedCityName = result
				.getString("autoRecognizedCityName");
		// 注册链接
		String autoRecognizedRegisterUrl = result.getString("registerUrl");
		// ---------分享信息开始---------
		// 分享文字
		String shareContent = result.getString("shareContent");
		// These fields feed the getShare* overrides, so sharing uses the server values as soon as
		// a response is parsed.
		mShareContent = shareContent;
		// 分享logo
		String shareLogo = result.getString("shareLogoUrl");
		mShareLogoUrl = shareLogo;
		// 分享标题
		String shareTitle = result.getString("shareTitle");
		mShareTitle = shareTitle;
		// 分享地址
		String shareTargetUrl = result.getString("shareTargetUrl");
		mShareTargetUrl = shareTargetUrl;
		// ---------分享信息结束---------
		String domain = result.getString("domain");
		// Each put is committed separately and synchronously into the SETTINGInfos preferences
		// that showCityName and the city checks read.
		SharedPreferences settings = mActivity.getSharedPreferences("SETTINGInfos", 0);

		settings.edit().putString("registerUrl", autoRecognizedRegisterUrl).commit();
		settings.edit().putString("shareContent", shareContent).commit();
		settings.edit().putString("shareLogo", shareLogo).commit();
		settings.edit().putString("shareTitle", shareTitle).commit();
		settings.edit().putString("shareTargetUrl", shareTargetUrl).commit();
		settings.edit().putString("domain", domain).commit();
		// ---------------默认城市处理------------------------------
		if (mNoCitySelected) {
			// Runs only when no city was chosen: the auto-recognized city becomes the stored
			// choice, and clearing the flag stops a later render in the same session from
			// overwriting it.
			settings.edit().putString("cityId", autoRecognizedCityId).commit();
			settings.edit().putString("cityName", autoRecognizedCityName).commit();
			insertOneRecentCity(autoRecognizedCityId, autoRecognizedCityName);
			mNoCitySelected = false;
		}
	}

	/**
	 * Parses one response and redraws every section. All list fields are replaced first, so if
	 * parsing throws partway, later sections render from empty lists; the show calls after the
	 * catch always run.
	 */
	private void showData(String string) {
		subjectCategoryList = new ArrayList<HashMap<String, Object>>();
		serviceItemList = new ArrayList<HashMap<String, Object>>();
		hotSubjectList = new ArrayList<HashMap<String, Object>>();
		hotUniversityList = new ArrayList<HashMap<String, Object>>();
		adList = new ArrayList<HashMap<String, Object>>();
		popularSellerList = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray items;
			JSONObject result = new JSONObject(string);
			saveCommonInfo(result);
			String sellerCount = result.getString("sellerCount");
			String customer = result.getString("customer");
			sellerCount = Helper.checkStringNull(sellerCount);
			TextView textViewSellerCount = (TextView) mRootView.findViewById(R.id.sellercount);
			String countDesc = "";
			// A count of "0" shows nothing; any other value gets a plus appended, e.g. "120"
			// becomes "120+".
			if (sellerCount.equals("0")) {
				countDesc = "";
			} else {
				countDesc = sellerCount + "+";
			}
			textViewSellerCount.setText(countDesc);
			// phones is required; a missing key throws here and skips every section after it.
			items = (JSONArray) result.get("phones");
			int phoneCount = items.length();
			// With no phones, mPhoneList keeps its previous value, or null, and neither phone list
			// is rebound.
			if (phoneCount > 0) {
				mPhoneList = getPhonesByList(customer, items);
				showPhoneAtBottom();
				TextView textViewPhone = (TextView) mRootView
						.findViewById(R.id.customerphone);
				// One phone: the label dials with ACTION_DIAL, which opens the dialer without
				// needing CALL_PHONE. Several phones: tapping the label toggles a popup that lists
				// them.
				if (1 == phoneCount) {
					String phone = (String) items.opt(0);
					phone = Helper.checkStringNull(phone);
					String phoneNumberDisp = getResources().getString(
							R.string.customerphone);
					textViewPhone.setText(phoneNumberDisp);
					// An empty number sets no click listener on the label.
					if (!phone.equals("")) {
						mCallPhoneNumber = phone;
						textViewPhone
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View view) {
										mCallPhoneAction = Intent.ACTION_DIAL;
										toCall();
									}
								});
					}
				} else {
					textViewPhone.setText(R.string.customerphone);
					textViewPhone
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									// Toggle: a showing popup is dismissed; otherwise a new one is
									// built, which createWindow shows at once.
									if (popWindow != null) {
										boolean isShowing = popWindow
												.isShowing();
										if (isShowing) {
											popWindow.dismiss();
										} else {
											popWindow = createWindow();
										}
									} else {
										popWindow = createWindow();
									}
								}
							});
				}

			}
			// Subject categories keep typeId and typeName under ItemCode and ItemText, the keys
			// setClickHandler reads back on a tap.
			items = (JSONArray) result.get("listSubjectCategory");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String subjectcategoryId = item.getString("typeId");
				String subjectcategoryName = item.getString("typeName");
				String urlIcon = item.getString("urlIcon");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemCode", subjectcategoryId);
				map.put("ItemText", subjectcategoryName);
				map.put("urlIcon", urlIcon);
				subjectCategoryList.add(map);
			}

			// Service items use the same ItemCode and ItemText keys; their module is hidden after
			// binding further down.
			items = (JSONArray) result.get("listServiceItem");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String subjectId = item.getString("id");
				String subjectName = item.getString("name");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemCode", subjectId);
				map.put("ItemText", subjectName);
				map.put("ItemImage", R.drawable.searchseller);
				serviceItemList.add(map);
			}

			items = (JSONArray) result.get("listHotSubject");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String subjectId = item.getString("subjectId");
				String subjectName = item.getString("subjectName");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemCode", subjectId);
				map.put("ItemText", subjectName);
				map.put("ItemImage", R.drawable.searchseller);
				hotSubjectList.add(map);
			}

			items = (JSONArray) result.get("listHotUniversity");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String universityId = item.getString("universityId");
				String universityName = item.getString("universityName");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemCode", universityId);
				map.put("ItemText", universityName);
				map.put("ItemImage", R.drawable.searchseller);
				hotUniversityList.add(map);
			}

			items = (JSONArray) result.get("listAd");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String linkUrl = item.getString("linkUrl");
				String imageUrl = item.getString("imageUrl");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("linkUrl", linkUrl);
				map.put("imageUrl", imageUrl);
				adList.add(map);
			}

			items = (JSONArray) result.get("listPopularSeller");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String publicTitle = item.getString("publicTitle");
				String shortTitle = item.getString("shortTitle");
				String urlThumbnail = item.getString("urlThumbnail");
				String sellerCode = item.getString("sellerCode");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("publicTitle", publicTitle);
				map.put("shortTitle", shortTitle);
				map.put("urlThumbnail", urlThumbnail);
				map.put("sellerCode", sellerCode);
				popularSellerList.add(map);
			}

			// showUrl is captured as final so the "more" link opens this response's URL in an
			// external viewer.
			final String showUrl = result.getString("showUrl");
			tab_main_more.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Uri uri = Uri.parse(showUrl);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
			// The full QR URL and its extension are read later by saveBitmap; only the thumbnail
			// is displayed here.
			mUrlThumbnailCustomerWeChatQrcode = result.getString("urlThumbnailCustomerWeChatQrcode");
			mUrlCustomerWeChatQrcode = result.getString("urlCustomerWeChatQrcode");
			mUrlCustomerWeChatQrcodeExt = result.getString("urlCustomerWeChatQrcodeExt");
			ImageLoader imageLoader = new ImageLoader(mActivity);
			imageLoader.display(ewmIv, mUrlThumbnailCustomerWeChatQrcode);
			// These sections re-parse the raw string themselves, and run only if every earlier key
			// in this try was present.
			initRegisterAsSellerButton();
			initAnnouncement(string);
			initComment(string);

			initShow(string);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The adapters are bound after the catch, so sections still refresh, possibly empty, even
		// when parsing failed.
		showSubjectCategory();
		showServiceItem();
		View listserviceitem = mRootView.findViewById(R.id.moduleservcieitem);
		// The service-item grid is bound but its module is hidden on every render.
		listserviceitem.setVisibility(View.GONE);
		showHotSubject();
		showHotUniversity();
		showPopularSeller();
		initAd();
		showCityName();
	}

	/**
	 * Builds a drawable name from the type id, e.g. typeId 3 gives "subject_category_3", and
	 * resolves it through getImage.
	 */
	private int getSubjectCategoryIcon(String typeId) {
		String res = "subject_category_%s";
		res = String.format(res, typeId);
		return getImage(res);
	}

	// 按名称反射查找 R.drawable 中的资源 id，找不到时返回默认图标
	public int getImage(String pic) {
		// Default icon, returned for a null or blank name and for names with no matching drawable
		// field.
		int i = R.drawable.icon;
		if (pic == null || pic.trim().equals(""))
			return i;

		Class draw = R.drawable.class;
		Field field = null;
		try {
			field = draw.getDeclaredField(pic);
			// R.drawable fields are static ints, so the object passed to getInt is ignored; any
			// reflection failure is swallowed and the default stays.
			i = field.getInt(pic);
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		return i;
	}

	private void showSubjectCategory() {
		// The adapter keeps this reference, so it must be assigned after showData has replaced
		// subjectCategoryList.
		subjectCategoryAdapter.subjectCategoryList = subjectCategoryList;
		gridviewSubjectCategory.setAdapter(subjectCategoryAdapter);
	}

	private void showServiceItem() {
		serviceItemAdapter.serviceItemList = serviceItemList;
		gridviewServiceItem.setAdapter(serviceItemAdapter);
	}

	private void showHotSubject() {
		// No list is handed over; HotSubjectAdapter reads hotSubjectList whenever the grid draws.
		gridviewHotSubject.setAdapter(hotSubjectAdapter);
	}

	private void showHotUniversity() {
		gridviewHotUniversity.setAdapter(hotUniversityAdapter);
	}

	private void setClickHandler() {
		// Reads subjectCategoryList at tap time, so a position maps into the latest parse;
		// fromActivity is sent as 1 along with typeId and typeText.
		gridviewSubjectCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String itemCode = (String) subjectCategoryList
								.get(position).get("ItemCode");
						String itemText = (String) subjectCategoryList.get(
								position).get("ItemText");
						Intent intent = new Intent(mActivity,
								SubjectListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("typeId", itemCode);
						bundle.putString("typeText", itemText);
						bundle.putInt("fromActivity", 1);

						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
	}

	private void setServiceItemItemClickHandler() {
		gridviewServiceItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Service items open the seller list filtered by serviceItemId and
						// serviceItemName taken from the tapped row.
						String itemCode = (String) serviceItemList.get(
								position).get("ItemCode");
						String itemText = (String) serviceItemList.get(position).get("ItemText");
						Intent intent = new Intent(mActivity,
								SellerListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("serviceItemId", itemCode);
						bundle.putString("serviceItemName", itemText);

						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
	}

	private void setHotSubjectItemClickHandler() {
		gridviewHotSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Hot subjects send subjectId and subjectName to the same seller list,
						// read from hotSubjectList at tap time.
						String itemCode = (String) hotSubjectList.get(position).get("ItemCode");
						String itemText = (String) hotSubjectList.get(position).get("ItemText");
						Intent intent = new Intent(mActivity,
								SellerListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("subjectId", itemCode);
						bundle.putString("subjectName", itemText);

						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
	}

	private void setHotUniversityItemClickHandler() {
		gridviewHotUniversity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Hot universities send universityId and universityName, read from
						// hotUniversityList at tap time.
						String itemCode = (String) hotUniversityList.get(
								position).get("ItemCode");
						String itemText = (String) hotUniversityList.get(position).get("ItemText");
						Intent intent = new Intent(mActivity,
								SellerListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("universityId", itemCode);
						bundle.putString("universityName", itemText);

						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
	}

	/**
	 * Reports the search request as handled without acting on it.
	 */
	public boolean onSearchRequested() {
		return true;
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// The sheet has one other button, so index is not checked. Saving needs
		// WRITE_EXTERNAL_STORAGE; without it the permission is requested and
		// onRequestPermissionsResult resumes the save.
		if (PermissionUtils.hasSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			saveBitmap();
		} else {
			PermissionUtils.requestPermissionByFragment(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
		}
	}
	/**
	 * Request codes tie permission results back to the action: 11 resumes toCall and 21 resumes
	 * saveBitmap.
	 */
	private static final int REQUEST_CALL_PHONE = 11;
	private static final int REQUEST_EXTERNAL_STORAGE = 21;
	/**
	 * Adapter for the phone list at the page bottom; rows come from mPhoneList, which must be set
	 * before this adapter is attached.
	 */
	public class AdapterPhoneBottom extends BaseAdapter {

		private LayoutInflater mInflater;

		public AdapterPhoneBottom(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// mPhoneList is read live, so rebinding after a new response shows the new rows.
			return mPhoneList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position itself; tap handlers read the row from mPhoneList
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			int parentId = parent.getId();
			Log.i(TAG, "parentId:" + String.valueOf(parentId));
			CustomerPhoneViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the
			// convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				holder = new CustomerPhoneViewHolder();
				convertView = mInflater.inflate(R.layout.phoneitem_bottom,
						null);
				// Creates a ViewHolder and store references to the
				// children views
				// we want to bind data to.
				holder.itemname = (TextView) convertView
						.findViewById(R.id.itemname);
				holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				holder.phoneLine = convertView.findViewById(R.id.phoneLine);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the
				// children views.
				holder = (CustomerPhoneViewHolder) convertView.getTag();
			}
			String customer = (String) mPhoneList.get(position).get("customer");
			String phone = (String) mPhoneList.get(position).get("itemvalue");
			holder.nameTv.setText(customer);
			holder.itemname.setText(phone);
			// The last row hides its divider, e.g. with 3 phones only position 2 hides phoneLine;
			// other rows set it visible again, because recycled views may carry a hidden divider.
			if (position == getCount() - 1) {
				holder.phoneLine.setVisibility(View.GONE);
			} else {
				holder.phoneLine.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * The adapter is set before Helper.setListViewHeightBasedOnChildren runs, since that helper
	 * sizes the list from the rows the adapter provides.
	 */
	private void showPhoneAtBottom() {
		ListView listviewPhone = (ListView) mRootView.findViewById(R.id.list_bottomphone);
		listviewPhone.setAdapter(mAdapterBottom);
		Helper.setListViewHeightBasedOnChildren(listviewPhone);
		listviewPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				mCallPhoneNumber = (String) mPhoneList.get(position).get(
						"itemvalue");
				// Bottom-list taps use ACTION_CALL, which needs CALL_PHONE. When it is missing,
				// the number and action stay stored so the permission callback can call toCall.
				mCallPhoneAction = Intent.ACTION_CALL;
				if (!PermissionUtils.hasSelfPermission(mActivity, Manifest.permission.CALL_PHONE)) {
					PermissionUtils.requestPermissionByFragment(HomeFragment.this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
				} else {
					toCall();
				}
			}
		});
	}

	private PopupWindow popWindow;

	/**
	 * Builds a popup listing mPhoneList under the customer-phone label and shows it immediately;
	 * callers keep the returned window for the toggle in showData.
	 */
	public PopupWindow createWindow() {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.customerphonelist, null);
		final PopupWindow pop = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setContentView(view);
		// A background drawable together with outside-touchable lets taps outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.showAsDropDown(mRootView.findViewById(R.id.customerphone), 0, 0);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setTouchInterceptor(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Outside touches also dismiss explicitly; returning false leaves the event to the
				// popup's default handling.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop.dismiss();
				}
				return false;
			}
		});
		ListView listviewPhone = (ListView) view
				.findViewById(R.id.customerphonelist);
		listviewPhone.setAdapter(mAdapter);
		listviewPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Acts only while the popup shows, and dismisses it before the call so it does not
				// stay over the dialer.
				if (pop.isShowing()) {
					pop.dismiss();
					mCallPhoneNumber = (String) mPhoneList.get(position).get(
							"itemvalue");
					mCallPhoneAction = Intent.ACTION_CALL;
					if (!PermissionUtils.hasSelfPermission(mActivity, Manifest.permission.CALL_PHONE)) {
						PermissionUtils.requestPermissionByFragment(HomeFragment.this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
					} else {
						toCall();
					}
				}
			}
		});
		// The menu key closes the popup; returning false lets the key continue to other handlers.
		listviewPhone.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)
						&& pop.isShowing()) {
					pop.dismiss();
				}
				return false;
			}
		});
		Button button = (Button) view.findViewById(R.id.cancelphonelist);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pop.dismiss();
			}
		});
		return pop;
	}

	/**
	 * Chooses the viewer activity by medium type; it needs one of the three known types, otherwise
	 * intent stays null and putExtras throws.
	 */
	private void openShow(String id, int nMeduimTypeId) {
		Intent intent = null;
		if (Define.MeduimType.Photo.getCode() == nMeduimTypeId) {
			intent = new Intent(mActivity, ShowPhotoActivity.class);
		} else if (Define.MeduimType.Audio.getCode() == nMeduimTypeId) {
			intent = new Intent(mActivity, ShowAudioActivity.class);
		} else if (Define.MeduimType.Vidoe.getCode() == nMeduimTypeId) {
			intent = new Intent(mActivity, ShowVideoActivity.class);
		}
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("action", "");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Null until a response lists at least one phone; getCount in both phone adapters reads it
	 * directly.
	 */
	private List<Map<String, Object>> mPhoneList;

	/**
	 * Popup version of the phone adapter: same rows as AdapterPhoneBottom, but with the phoneitem
	 * layout and no divider handling.
	 */
	public class AdapterPhone extends BaseAdapter {

		private LayoutInflater mInflater;

		public AdapterPhone(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mPhoneList.size();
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

			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			int parentId = parent.getId();
			Log.i(TAG, "parentId:" + String.valueOf(parentId));
			CustomerPhoneViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the
			// convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				holder = new CustomerPhoneViewHolder();
				convertView = mInflater.inflate(R.layout.phoneitem, null);

				// Creates a ViewHolder and store references to the
				// children views
				// we want to bind data to.
				holder.itemname = (TextView) convertView
						.findViewById(R.id.itemname);
				holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				holder.phoneLine = convertView.findViewById(R.id.phoneLine);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the
				// children views.
				holder = (CustomerPhoneViewHolder) convertView.getTag();
			}
			String phone = (String) mPhoneList.get(position).get("itemvalue");
			String customer = (String) mPhoneList.get(position).get("customer");
			holder.nameTv.setText(customer);
			holder.itemname.setText(phone);
			return convertView;
		}
	}

	/**
	 * Holds the row views found once per inflated phone row; both phone adapters share it.
	 */
	public final class CustomerPhoneViewHolder {
		public TextView itemname;
		private TextView nameTv;
		private View phoneLine;
	}

	/*
	 * 就下来就是Gird热门专业布局的Adapter
	 */
	public class HotSubjectAdapter extends BaseAdapter {

		/**
		 * Count and text come from hotSubjectList at draw time, so the grid follows whatever list
		 * showData last built.
		 */
		private LayoutInflater mInflater;

		public HotSubjectAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return hotSubjectList.size();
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
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolderHotSubject holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the
			// convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				holder = new ViewHolderHotSubject();
				convertView = mInflater.inflate(R.layout.hotsubjectitem, null);

				// Creates a ViewHolder and store references to the
				// children views
				// we want to bind data to.
				holder.itemname = (TextView) convertView
						.findViewById(R.id.HotSubjectItemText);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the
				// children views.
				holder = (ViewHolderHotSubject) convertView.getTag();
			}

			holder.itemname.setText((String) hotSubjectList.get(position).get("ItemText"));
			return convertView;
		}
	}

	public final class ViewHolderHotSubject {
		public TextView itemname;
	}

	/*
	 * 就下来就是Gird名校布局的Adapter
	 */
	public class HotUniversityAdapter extends BaseAdapter {

		/**
		 * Five icons cycled by position, e.g. position 7 gives 7 % 5 = 2, the third icon.
		 */
		public int[] mImageViewArray = { R.drawable.hot_university1_icon,
				R.drawable.hot_university2_icon,
				R.drawable.hot_university3_icon,
				R.drawable.hot_university4_icon,
				R.drawable.hot_university5_icon };

		private LayoutInflater mInflater;

		public HotUniversityAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return hotUniversityList.size();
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
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolderHotUniversity holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the
			// convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				holder = new ViewHolderHotUniversity();
				convertView = mInflater.inflate(R.layout.hotuniversityitem,
						null);

				// Creates a ViewHolder and store references to the two
				// children views
				// we want to bind data to.
				holder.itemname = (TextView) convertView
						.findViewById(R.id.HotUniversityItemText);

				holder.HotSubjectItemImage = (ImageView) convertView
						.findViewById(R.id.HotSubjectItemImage);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the
				// children views.
				holder = (ViewHolderHotUniversity) convertView.getTag();
			}

			holder.itemname.setText((String) hotUniversityList.get(position).get("ItemText"));
			int p = position % mImageViewArray.length;
			holder.HotSubjectItemImage.setImageResource(mImageViewArray[p]);
			return convertView;
		}
	}

	public final class ViewHolderHotUniversity {
		public TextView itemname;
		public ImageView HotSubjectItemImage;
	}

	public final class ViewHolder {
		public TextView itemname;
	}

	/**
	 * Set in onActivityCreated from the default display width; zero before that.
	 */
	private int screenWidth;

	/**
	 * Rebuilds the strip by hand instead of through an adapter: each item is inflated, sized,
	 * given its index and added to ll_popular_seller.
	 */
	private void showPopularSeller() {
		ll_popular_seller.removeAllViews();
		for (int i = 0; i < popularSellerList.size(); i++) {
			View popular_seller_item_view = View.inflate(mActivity,
					R.layout.popularselleritem, null);
			ImageView itemImage = (ImageView) popular_seller_item_view
					.findViewById(R.id.ItemImage);
			TextView itemText = (TextView) popular_seller_item_view
					.findViewById(R.id.ItemText);
			MyLiLinearLayout mll_popular_seller_item = (MyLiLinearLayout) popular_seller_item_view
					.findViewById(R.id.mll_popular_seller_item);
			// Each item is 1.1 times the screen width divided by 5, e.g. a 1080 px screen gives
			// (1080 + 108) / 5 = 237 px, so about four and a half items fit and the next one peeks
			// in.
			int itemWidth = (screenWidth + (screenWidth / 10)) / 5;
			// 设置大小
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					itemWidth,
					LinearLayout.LayoutParams.MATCH_PARENT);
			mll_popular_seller_item.setLayoutParams(params);

			String shortTitle = (String) popularSellerList.get(i).get(
					"shortTitle");
			String urlThumbnail = (String) popularSellerList.get(i).get(
					"urlThumbnail");
			// An empty thumbnail shows the bundled default picture; otherwise Picasso loads the
			// URL into the image asynchronously.
			if (urlThumbnail.equals("")) {
				itemImage.setImageResource(R.drawable.defaultpicture_male);
			} else {
				Picasso.with(mActivity).load(urlThumbnail).into(itemImage);
			}
			itemText.setText(shortTitle);
			// The stored index is what the item's click callback receives, and it indexes
			// popularSellerList as it stands at click time.
			mll_popular_seller_item.setIndex(i);
			ll_popular_seller.addView(popular_seller_item_view);
			// 设置item点击事件
			mll_popular_seller_item
					.setOnHorizontalScrollViewItemClickListener(new MyLiLinearLayout.OnHorizontalScrollViewItemClickListener() {

						@Override
						public void onHorizontalScrollViewItemClick(int index) {
							String sellerCode = (String) popularSellerList.get(
									index).get("sellerCode");
							Intent intent = new Intent(mActivity,
									SellerDetailsActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("sellerCode", sellerCode);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
		}
	}

	/**
	 * Listener for the horizontal list view; the strip that showPopularSeller fills is
	 * ll_popular_seller, whose items have their own listeners.
	 */
	private void setPopularSellerItemClickHandler() {
		hlv_popular_seller.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String sellerCode = (String) popularSellerList.get(position)
						.get("sellerCode");
				Intent intent = new Intent(mActivity, SellerDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sellerCode", sellerCode);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * 68 is only the message code shared by setClickFlag in initAd and the matching case in
	 * mAdHandler.
	 */
	private static final int AD_ONCLICK = 68;
	protected static final int MENU_EXIT = Menu.FIRST;
	protected static final int MENU_MORE = Menu.FIRST + 1;

	/**
	 * An empty grantResults counts as denied. On denial, a false rationale check shows the first
	 * tip text, otherwise the refusal text.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CALL_PHONE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//同意了授权
				toCall();
			} else {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CALL_PHONE)) {//未选中不再提示
					Toast.makeText(mActivity, getString(R.string.call_permission_tips), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mActivity, R.string.refuse_call_permission_tips, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == REQUEST_EXTERNAL_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//同意了授权
				saveBitmap();
			} else {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {//未选中不再提示
					Toast.makeText(mActivity, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mActivity, getString(R.string.refuse_space_permission_tips), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Uses whichever action was stored last: ACTION_DIAL from the single-phone label, ACTION_CALL
	 * from list taps.
	 */
	private void toCall() {
		Intent myIntentDial = new Intent(mCallPhoneAction,
				Uri.parse("tel:" + mCallPhoneNumber));
		startActivity(myIntentDial);
	}

	// ----------------------------------------------------长按事件保存二维码集合------------------------------------
	private String mUrlThumbnailCustomerWeChatQrcode;
	private String mUrlCustomerWeChatQrcode;
	private String mUrlCustomerWeChatQrcodeExt;

	protected void getPhoto() {
		showActionSheet();
		mActivity.setTheme(R.style.ActionSheetStyleiOS7);
	}

	/**
	 * The sheet has one save button plus cancel, and this fragment is the listener, so a save tap
	 * lands in onOtherButtonClick.
	 */
	protected void showActionSheet() {
		String save_to_album = getResources().getString(R.string.save_to_album);
		String cancel = getResources().getString(R.string.cancel);
		ActionSheet.createBuilder(mActivity, getFragmentManager())
				.setCancelButtonTitle(cancel)
				.setOtherButtonTitles(save_to_album)
				.setCancelableOnTouchOutside(true).setListener(this).show();
	}

	/**
	 * Downloads mUrlCustomerWeChatQrcode on a new thread, because network I/O is not allowed on
	 * the main thread, and writes it to a fixed folder under the external storage root.
	 */
	private void saveBitmap() {
		// 耗时操作，放在子线程中
		new Thread() {
			@Override
			public void run() {
				try {
					String urlPath = mUrlCustomerWeChatQrcode;
					// 根据URL得到输入流
					URL url = new URL(urlPath);
					// 根据输入打开http连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// 设置超时为6s
					conn.setConnectTimeout(6 * 1000);
					// 判断请求是否成功
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						// Any non-200 status aborts; the catch below only logs, so the user sees
						// no message.
						throw new RuntimeException("请求url失败");
					}
					// 获得图片数据的输入流
					InputStream inSream = conn.getInputStream();

					File sd = Environment.getExternalStorageDirectory();
					// 设置目录
					File filePath = new File(sd + "/tutorapp");
					// 判断文件是否存在
					if (!filePath.exists()) {
						// 创建文件夹
						filePath.mkdirs();
					}

					// The file name is a fixed prefix plus mUrlCustomerWeChatQrcodeExt from the
					// server response.
					File file = new File(filePath, "tutorapp"
							+ mUrlCustomerWeChatQrcodeExt);
					String basePath = filePath.getCanonicalPath() + File.separator;
					// Rejects a name whose canonical path leaves the folder, e.g. an extension
					// containing "/../"; the stream is closed here because readAsFile will not
					// run.
					if (!file.getCanonicalPath().startsWith(basePath)) {
						inSream.close();
						throw new RuntimeException("文件路径无效");
					}
					readAsFile(inSream, file);
					// Result goes back through mAdHandler with code 85, so the toast and media
					// scan run on that handler's thread.
					Message msg = new Message();
					msg.what = 85;
					msg.obj = file.toString();
					mAdHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 将输入流写入指定文件
	 *
	 * @param inSream
	 * @param file
	 * @throws Exception
	 */
	public static void readAsFile(InputStream inSream, File file)
			throws Exception {
		// Copies in 1024-byte chunks until read returns -1; both streams are closed only after a
		// complete copy.
		FileOutputStream outStream = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inSream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inSream.close();
	}
}
