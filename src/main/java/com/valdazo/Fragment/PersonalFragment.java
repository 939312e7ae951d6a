/*
 * Drives the user's own "my" page: it reads the stored credentials, asks the server to log in, and
 * then shows either a visitor view or a logged-in view. Setup runs once in initData, which wires
 * the views and builds mAllMenuList. It then calls login(), which either sends the autoLogin
 * request or falls back to visitor mode. A successful reply goes through isSuccess. That method
 * copies the counts onto the application object, rebuilds mMyMenuList from the user-type bitmask
 * and resets the adapter, and both MyAdapter and the click listener read that list. Tapping the
 * photo opens an action sheet, checks permissions, launches the gallery or camera, and the result
 * is uploaded through onActivityResult, onGetPhoto and uploadPhoto.
 */
package com.valdazo.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;
import com.valdazo.Activity.ActionSheet;
import com.valdazo.Activity.AppointmentListToSellerActivity;
import com.valdazo.Activity.BindThirdParty;
import com.valdazo.Activity.BuyerHistory;
import com.valdazo.Activity.FavoriteListActivity;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.MarketingActivity;
import com.valdazo.Activity.MessageListActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.MyLocationActivity;
import com.valdazo.Activity.MyPayActivity;
import com.valdazo.Activity.MyShowListActivity;
import com.valdazo.Activity.MyTeachingActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.RegisterActivity;
import com.valdazo.Activity.WebWrapperActivity;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define.MyMenuIndex;
import com.valdazo.common.Define.PushBusinessType;
import com.valdazo.common.Helper;
import com.valdazo.common.ProgressView;
import com.valdazo.common.Share;
import com.valdazo.common.UiCommon;
import com.valdazo.common.UploadUtil;
import com.valdazo.util.PermissionUtils;
import com.valdazo.widget.SwitchView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 用户（自己）
 */
public class PersonalFragment extends BaseFragment implements View.OnClickListener, ActionSheet.ActionSheetListener {
    /**
     * Log tag used by onCityChanged.
     */
    private String TAG = "MyActivity";

    /**
     * True while the visitor sample menu is shown. The adapter then shows untouched titles and
     * hides every count badge.
     */
    private boolean mShowSampleMenu = false;
    /**
     * Nothing in this class reassigns this flag, so a failed autoLogin request always drops the
     * page into visitor mode.
     */
    private boolean init = true;
    public ProgressView m_pProgressView;
    private SwitchView switchViewPush;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so they must
     * stay distinct.
     */
    protected static final int REQUEST_CODE_LOGIN = 1;
    protected static final int REQUEST_CODE_REGISTER = 2;
    protected static final int REQUEST_CODE_TAKE_PHOTO = 3;
    protected static final int REQUEST_CODE_FROM_GALLARY = 4;
    /**
     * Options-menu id handled in onOptionsItemSelected, where it opens the logout confirmation
     * with tag 0.
     */
    protected static final int MENU_LOGOUT = Menu.FIRST;
    /**
     * Created once in initMenu and attached again to the list by each showSampleMenu and
     * showMyMenu call.
     */
    MyAdapter mAdapter = null;
    private TextView logout;
    private TextView refresh;
    private TextView register;
    private TextView login;
    /**
     * Copied from the server's allowPush field on every successful login; "1" means true.
     */
    private boolean mReceivePush = true;
    /**
     * Filled from the login reply; the adapter appends the status name to the modify-resume row
     * whenever this id is not "1".
     */
    String resumeCompletedId="";
    String resumeCompletedStatusName="";



    private String username;
    private String password;
    private String sessionKey;
    private int userId;
    private MyApplication app;
    /**
     * Red "upload photo" badge drawn over the header photo when the account has no thumbnail;
     * hidden once a photo is shown.
     */
    private BadgeView mThumbnailBadge;
    private ImageView mPhoto;
    /**
     * Target file for the camera photo. doTakePhoto sets it before launching the camera and
     * onGetPhoto reads it back afterwards.
     */
    private String mFilePath;

    private TextView mTextViewRole = null;  //用户类型

    private ViewGroup mRoleWrapper = null;
    private BadgeView mMessageBadge = null;

    private boolean mActivityCreate;//防止 mRootView 还未创建时 initData 被提前调用
    /**
     * Set when initData has done its one-time setup; nothing here clears it, so the setup runs at
     * most once per fragment instance.
     */
    private boolean mIsInitData;

    List<MyMenuItem> mAllMenuList = new ArrayList<MyMenuItem>();//所有菜单项，在buildAllMenu中构建
    List<MyMenuItem> mMyMenuList = new ArrayList<MyMenuItem>();//根据用户类型筛选出的菜单项

    /**
     * Runs on the thread that created the fragment. Message 0, sent by MyProcessSellerThread, ends
     * the pull-to-refresh animation.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {


                    mPullRefreshListView.onRefreshComplete();
                }

                break;

            }
        }
    };

    /**
     * Suppresses the "please log in" dialog on the first visitor-mode login from initData; login()
     * sets it to true afterwards, so later refreshes do show the tip.
     */
    private boolean mCanShowLoginTip = false;

    @Override
    public View initView() {
        return mLayoutInflater.inflate(R.layout.my,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initData is also called from the base class on visibility changes, so this flag plus
        // mIsVisibleToUser decide which call actually runs the setup.
        super.onActivityCreated(savedInstanceState);
        mActivityCreate = true;
        initData();
    }

    @Override
    public void initData() {
        super.initData();
        // Three conditions must all hold: the activity exists so mRootView can be searched, the
        // page is visible, and setup has not run yet.
        if(mActivityCreate && mIsVisibleToUser && !mIsInitData){
            mIsInitData = true;
            app      = MyApplication.getInstance();
            // The loading view stays up until the autoLogin callbacks or visitor mode replace it.
            showLoading();
        mRoleWrapper = (ViewGroup) mRootView.findViewById(R.id.roleWrapper);
        mTextViewRole = (TextView) mRootView.findViewById(R.id.role);
        logout = (TextView)mRootView.findViewById(R.id.logout);
        refresh = (TextView)mRootView.findViewById(R.id.refresh);
        register = (TextView)mRootView.findViewById(R.id.register);
        login = (TextView)mRootView.findViewById(R.id.login);
        refresh.setOnClickListener(this);
        register.setOnClickListener(this);
        login.setOnClickListener(this);
        logout.setOnClickListener(this);


        // Credentials are loaded first; login() reloads them anyway before deciding how to log in.
        assignAuthInfo();
        // Must run before initMenu, which attaches its item listener to the mPullRefreshListView
        // found here.
        initPullToRefresh();
        initMenu();

        initPhoto();


        initMessageIcon();

        // Hides all four header buttons until login() decides between visitor and logged-in mode.
        enterInitMode();

        // Reset so that the login() call just below stays silent if the user is not logged in.
        mCanShowLoginTip = false;

        login();
    }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluated on every resume, so the unread-message marker follows the application's
        // flag after returning from other screens.
        showMessageBadge();
    }


    /**
     * Loads username, password and session key from shared storage. Trimming means a value of only
     * spaces counts as empty in login().
     */
    private void assignAuthInfo(){
        username = Share.getStringByKey(mActivity, "username");
        password = Share.getStringByKey(mActivity, "password");
        sessionKey = Share.getStringByKey(mActivity, "sessionkey");

        username = username.trim();
        password = password.trim();
        sessionKey = sessionKey.trim();
    }

    /**
     * Shows the marker view when the application reports unread messages and removes it from
     * layout (GONE) otherwise.
     */
    private void showMessageBadge(){
        MyApplication app = MyApplication.getInstance();

        TextView messageIcon = (TextView)mRootView.findViewById(R.id.messagebadgetarget);
        if (app.hasUnreadMessage()){
            messageIcon.setVisibility(View.VISIBLE);
        }else{
            messageIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Called from isSuccess with the server's userTypeDesc. It shows both the wrapper and the
     * label, which enterVisitorMode hides again.
     */
    public void setRole(String role){
        mRoleWrapper.setVisibility(View.VISIBLE);
        mTextViewRole.setVisibility(View.VISIBLE);
        mTextViewRole.setText(role);
    }

    /**
     * The wrapper view from the pull-to-refresh library; mActualListView is the plain ListView
     * inside it.
     */
    private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;

    private void initPullToRefresh() {
        mPullRefreshListView = (PullToRefreshListView)mRootView.findViewById(R.id.menulist);
        // Only pulling down from the top starts a refresh in this mode.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mActualListView = mPullRefreshListView.getRefreshableView();


        // Both pull directions just repeat login(), so a refresh re-reads credentials and reloads
        // the whole page.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                login();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                login();
            }
        });

        // Updates the loading header's texts while the user drags, before any refresh starts.
        mPullRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(final PullToRefreshBase<ListView> refreshView, final PullToRefreshBase.State state, final PullToRefreshBase.Mode direction) {

                // The "last updated" label is set at the start of each pull, so it shows the time
                // the base class reports at that moment.
                if (state == PullToRefreshBase.State.PULL_TO_REFRESH){
                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadableLastUpdatedTime());
                }

                // The pull label text depends on the direction of the current gesture.
                if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {

                    final String tip = getResources().getString(R.string.pulluptorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);

                } else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
                    final String tip = getResources().getString(R.string.pulldowntorefresh);
                    mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
                }
            }
        });


    }
    /**
     * Reloads the page data for the new city, but only when the user is logged in.
     */
    @Override
    protected void onCityChanged(){
        Log.v(TAG, "city changed detected");
        MyApplication app = MyApplication.getInstance();
        if ( app.isLogin()){
            login();
        }
    }
    /**
     * Base-class hook for refreshing this page. It uses the app field set in initData and only
     * logs in again when a user is logged in.
     */
    @Override
    protected void RefreshMy(){
        if ( app.isLogin()){
            login();
        }
    }
    /**
     * Routes results by request code. Login success may continue to the menu item that asked for
     * login, and camera or gallery results go to onGetPhoto. Any other code is passed to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LOGIN: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        mShowSampleMenu = false;
                        // Expects the result intent to carry the menuId extra that needLogin put
                        // in; after a plain header login it is 0, which matches no branch in
                        // jumpOther.
                        Bundle bundle = data.getExtras();
                        int menuId = bundle.getInt("menuId");
                        // The target is opened only if the logged-in user's type allows it, so a
                        // login that changes the account type cannot open a screen that type
                        // lacks.
                        if (canClickMenuItem(menuId)) {
                            jumpOther(menuId);
                        }
                    }
                    break;
                }
            }
            break;
            case REQUEST_CODE_REGISTER: {
            }
            break;
            case REQUEST_CODE_TAKE_PHOTO:
            // Both photo request codes share one handler, which tells them apart again by
            // requestCode.
            case REQUEST_CODE_FROM_GALLARY: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        onGetPhoto(requestCode, resultCode, data);
                    }
                    break;
                }
            }
            break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
            break;
        }
    }

    /**
     * Opens the screen for a menu id after a login started by needLogin. Ids without a branch
     * here, such as Voucher, Push, Discovery or ModifyResume, open nothing after login.
     */
    private void jumpOther(int menuId) {
        if (menuId == MyMenuIndex.MyOrderList.getCode()) {
            Intent intent = new Intent(mActivity, BuyerHistory.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.FavoriteSellerList.getCode()) {
            Intent intent = new Intent(mActivity, FavoriteListActivity.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.BindThirdParty.getCode()) {
            Intent intent = new Intent(mActivity, BindThirdParty.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.Message.getCode()) {
            Intent intent = new Intent(mActivity, MessageListActivity.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.AppointmentListToSeller.getCode()) {
            Intent intent = new Intent(mActivity, AppointmentListToSellerActivity.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.ToBePaidList.getCode()) {
            Intent intent = new Intent(mActivity, MyPayActivity.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.TryList.getCode()) {
            Intent intent = new Intent(mActivity, MyTeachingActivity.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.ServiceShow.getCode()) {
            Intent intent = new Intent(mActivity, MyShowListActivity.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.Location.getCode()) {
            Intent intent = new Intent(getActivity(), MyLocationActivity.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.DownloadMarketing.getCode()) {
            Intent intent = new Intent(mActivity, MarketingActivity.class);
            startActivity(intent);
        }else if (menuId == MyMenuIndex.OtherFeature.getCode()){
            Intent intent = new Intent(mActivity, WebWrapperActivity.class);
            intent.putExtra("mUrl", Helper.getMyUrl(mActivity));
            startActivity(intent);
        }
    }

    /**
     * Opens the login screen for a result and passes along the menu id that was tapped, so
     * onActivityResult can continue to that screen afterwards.
     */
    private void needLogin(int menuId){
        Intent intent = new Intent(mActivity, LoginActivity.class);
        Bundle bundle =new Bundle();
        bundle.putInt("menuId", menuId);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * Searches the full menu for the given id with a type bit in common with the current user
     * type. For example, user type 2 and ToBePaidList (type 2) gives 2 & 2 = 2, which is allowed.
     * Items of type 0 never match here, because 0 ANDed with anything is 0.
     */
    private boolean canClickMenuItem(int menuId){
        boolean ret = false;
        // Parses the type the application stores; isSuccess writes it as a decimal string.
        int userTypeId = Integer.valueOf(app.getUserTypeId());
        for (int i = 0 ; i < mAllMenuList.size() ; i++){
            MyMenuItem item = mAllMenuList.get(i);
            if ((item.type & userTypeId) > 0 && item.id == menuId){
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Builds the full menu once and creates the adapter. The list is filled later by
     * showSampleMenu or showMyMenu.
     */
    private void initMenu() {
        buildAllMenu();

        mAdapter = new MyAdapter(mActivity);

        mPullRefreshListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The listener subtracts one from position to index mMyMenuList, treating row 0 as
                // the list header; menu entry 0 arrives as position 1.
                int menuId = mMyMenuList.get(position-1).id;

                // The stored logined flag decides for each item whether to go to the login screen
                // first. It is read at click time, not from the application object.
                boolean logined = Share.getBooleanByKey(mActivity, "logined");

                // Each branch matches one menu id. Most send visitors to needLogin and open their
                // screen directly when logged in; FavoriteSellerList, ModifyResume and
                // OtherFeature open without a login check.
                if (menuId == MyMenuIndex.Voucher.getCode()){
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                        intent.putExtra("mUrl", Helper.getVoucherUrl(mActivity));
                        startActivity(intent);
                    }
                }else if (menuId == MyMenuIndex.MyOrderList.getCode()) {
                        if (!logined) {
                            needLogin(menuId);
                        } else {
                            Intent intent = new Intent(mActivity, BuyerHistory.class);
                            startActivity(intent);
                        }
                }else if (menuId == MyMenuIndex.FavoriteSellerList.getCode()) {
                        Intent intent = new Intent(mActivity, FavoriteListActivity.class);
                        startActivity(intent);
                }else if (menuId == MyMenuIndex.BindThirdParty.getCode()) {
                        if (!logined) {
                            needLogin(menuId);
                        } else {
                            Intent intent = new Intent(mActivity, BindThirdParty.class);
                            startActivity(intent);
                        }
                }else if (menuId == MyMenuIndex.AppointmentListToSeller.getCode()) {
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(mActivity, AppointmentListToSellerActivity.class);
                        startActivity(intent);
                    }
                }else if (menuId == MyMenuIndex.Message.getCode()) {
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(mActivity, MessageListActivity.class);
                        startActivity(intent);
                    }
                }else if (menuId == MyMenuIndex.ToBePaidList.getCode()) {
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(mActivity, MyPayActivity.class);
                        startActivity(intent);
                    }
                }else if (menuId == MyMenuIndex.TryList.getCode()) {
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(mActivity, MyTeachingActivity.class);
                        startActivity(intent);
                    }
                }else if (menuId == MyMenuIndex.ServiceShow.getCode()) {
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(mActivity, MyShowListActivity.class);
                        startActivity(intent);
                    }
                }else if (menuId == MyMenuIndex.Location.getCode()) {
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(getActivity(), MyLocationActivity.class);
                        startActivity(intent);
                    }
                }else if(menuId == MyMenuIndex.ModifyResume.getCode()){
                    Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                    intent.putExtra("mUrl", Helper.getModifyResumeUrl(mActivity));
                    startActivity(intent);
                }else if (menuId== MyMenuIndex.Push.getCode()){
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                        intent.putExtra("mUrl", Helper.getPushUrl(mActivity));
                        startActivity(intent);
                    }
                }else if (menuId == MyMenuIndex.Discovery.getCode()){
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                        intent.putExtra("mUrl", Helper.getDiscoveryUrl(mActivity));
                        startActivity(intent);
                    }
                }else if (menuId == MyMenuIndex.DownloadMarketing.getCode()){
                    if (!logined) {
                        needLogin(menuId);
                    } else {
                        Intent intent = new Intent(mActivity, MarketingActivity.class);
                        startActivity(intent);
                    }
                }else if (menuId == MyMenuIndex.OtherFeature.getCode()){
                    Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                    intent.putExtra("mUrl", Helper.getMyUrl(mActivity));
                    startActivity(intent);
                }

            }
        });


    }

    /**
     * Read by login() to decide whether the visitor-mode tip dialog is shown.
     */
    private boolean canShowLoginTip(){
        return mCanShowLoginTip;
    }

    /**
     * Reloads credentials each time, so changes made by the login or register screens are picked
     * up. A saved username and password pair, or a session key alone, is enough to call the
     * server. Example: username "a", password "" and session key "k" still goes to autoLogin.
     */
    private void login() {
        assignAuthInfo();

        if ( (!username.equals("") && (!password.equals("")))
             ||   (!sessionKey.equals("") )  ){
            autoLogin();
        }else{


            // In visitor mode no request is sent, so the refresh animation is ended by a posted
            // message instead of a network callback.
            refreshCompleteByThread();
            enterVisitorMode();
            // On the first visitor-mode pass from initData the flag is false, so no dialog appears
            // and the flag becomes true. From then on every visitor-mode login shows the tip.
            if (canShowLoginTip()) {
                mCanShowLoginTip = true;
                super.showTipDialog(mActivity, getResources().getString(R.string.pleaselogin));
            }else{
                mCanShowLoginTip = true;
            }
        }
    }

    /*当客户未登录的时候，用线程进行结束刷新状态的处理*/
    private void refreshCompleteByThread(){
        // The worker thread only posts message 0 to mHandler. onRefreshComplete therefore runs
        // later on the handler's thread, after the current refresh callback has returned.
        MyProcessSellerThread myThread = new MyProcessSellerThread();
        mThread = new Thread(myThread);
        mThread.start();
    }

    /**
     * Base-class retry action; it repeats the login request.
     */
    @Override
    protected void retry() {
        autoLogin();
    }

    /**
     * Sends the login request with the base class's auth parameters and language setting. The
     * reply is handled on the handler's callbacks, and a success goes on to isSuccess.
     */
    private void autoLogin() {
        // The host is filled in from getHostIp() and the common URL parameters are appended by the
        // base class.
        String url = "https://%s/http/my?command=login";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);

        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        // Sent on every login request alongside the auth parameters.
        params.put("GetAllMediumType", 1);

        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            // 开始执行前
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
                // 返回重试次数
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String text = new String(response);

                // Looks the list view up again if it has not been assigned yet, because autoLogin
                // can also be reached through retry().
                if (mPullRefreshListView == null)
                   mPullRefreshListView = (PullToRefreshListView)mRootView.findViewById(R.id.menulist);

                mPullRefreshListView.onRefreshComplete();
                // Makes the page body visible before the reply is parsed, whatever the result
                // turns out to be.
                mRootView.findViewById(R.id.bodyWrapper).setVisibility(View.VISIBLE);
                {
                    if (m_pProgressView != null){
                        m_pProgressView.dismiss();
                    }
                }

                // Both loading indicators are closed before isSuccess switches the page mode.
                hideIndicator();
                // Parses the reply and switches to logged-in or visitor mode depending on
                // resultId.
                isSuccess(text);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                mPullRefreshListView.onRefreshComplete();

                {
                    if (m_pProgressView != null){
                        m_pProgressView.dismiss();
                    }
                }

                // Because init is true, a network failure always leaves the visitor menu and
                // buttons on screen, even after an earlier successful login.
                if (init){
                    enterVisitorMode();
                }

                // The error dialog is shown after the page mode has been switched.
                showErrorTipDialog(R.string.error_network_problem);
            }
        });


    }

    /**
     * State shown before the login outcome is known: refresh is disabled and all four header
     * buttons are hidden.
     */
    private void enterInitMode(){
        refresh.setEnabled(false);
        refresh.setVisibility(View.GONE);
        register.setVisibility(View.GONE);
        login.setVisibility(View.GONE);
        logout.setVisibility(View.GONE);
    }

    /**
     * The header is shown only when flag is true. A non-empty thumbnail URL is loaded
     * asynchronously by Picasso and hides any upload badge. An empty URL shows the default picture
     * with a red "upload photo" badge.
     */
    private void showHeaderLayout(boolean flag, String thumbnailDownloadPath){
        LinearLayout layoutHeader = (LinearLayout)mRootView.findViewById(R.id.header);
        layoutHeader.setVisibility(flag ? View.VISIBLE : View.GONE);

        if (flag){
            // An empty string means the account has no photo yet, which leads to the default
            // picture and the upload prompt.
            if (!thumbnailDownloadPath.equals("")){
                Picasso.with(mActivity).load(thumbnailDownloadPath).into(mPhoto);
                if (mThumbnailBadge != null){
                    mThumbnailBadge.hide();
                }
            }else{
                mPhoto.setImageResource(R.drawable.defaultpicture_male);

                // A new badge is attached to the photo on each call that finds no thumbnail.
                mThumbnailBadge = new BadgeView(mActivity, mPhoto);
                mThumbnailBadge.setBadgeBackgroundColor(Color.RED);
                mThumbnailBadge.setTextColor(Color.WHITE);
                mThumbnailBadge.setText(R.string.uploadphoto);
                // Passes position code 2 to the badge library.
                mThumbnailBadge.setBadgePosition(2);
                mThumbnailBadge.show();
            }
        }
    }
    /**
     * Logged-in header: refresh is re-enabled (the refresh click disables it) and logout is shown
     * in place of login and register.
     */
    private void enterLoginedMode(){
        refresh.setEnabled(true);
        refresh.setVisibility(View.VISIBLE);
        register.setVisibility(View.GONE);
        login.setVisibility(View.GONE);
        logout.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to visitor mode: default title, body visible, login and register buttons shown,
     * role hidden, sample menu shown and header photo hidden. It is used on a rejected login, a
     * network failure, a missing credential and after logout.
     */
    private void enterVisitorMode(){
        setCustomTitle(R.string.my);
        mRootView.findViewById(R.id.bodyWrapper).setVisibility(View.VISIBLE);
        refresh.setVisibility(View.GONE);
        register.setVisibility(View.VISIBLE);
        login.setVisibility(View.VISIBLE);
        logout.setVisibility(View.GONE);

        mRoleWrapper.setVisibility(View.GONE);
        mTextViewRole.setVisibility(View.GONE);

        // Must come before the header change; it also sets mShowSampleMenu, which the adapter
        // reads.
        showSampleMenu();

        // The empty string is never used, because a false flag skips the photo logic.
        showHeaderLayout(false, "");
    }

    /**
     * Fills mMyMenuList with the visitor menu and reattaches the adapter so the list redraws.
     */
    private void showSampleMenu(){
        mShowSampleMenu = true;
        // Mask 3 has bits 1 and 2 set. With the current items, ToBePaidList (2), TryList (2),
        // MyOrderList (1) and Voucher (3) pass. AppointmentListToSeller (4) and DownloadMarketing
        // (292, where 292 & 3 = 0) do not. Type-0 items pass unless they are marked
        // excludeFromSampleMenu.
        int both = 3;
        buildSomeMenu(both);
        mPullRefreshListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fills mMyMenuList for the logged-in user type and reattaches the adapter. mShowSampleMenu is
     * cleared first so the adapter shows counts.
     */
    private void showMyMenu(int userTypeId, boolean recommend){
        mShowSampleMenu = false;
        buildMyMenu(userTypeId, recommend);
        mPullRefreshListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the login reply. JSONObject.getString throws if a key is missing, and the catch below
     * then stops the remaining steps, so the page can be left partly updated.
     */
    public void isSuccess(String str) {
        JSONObject result = null;
        try {
            result = new JSONObject(str);
            String resultId = result.getString("resultId");
            // Any resultId other than "0" is a rejected login.
            if (!"0".equals(resultId)) {
                Share.saveBooleanByKey(mActivity, "logined", false);
                // Only the password is cleared. A stored session key still makes the next login()
                // call try autoLogin.
                Share.saveStringByKey(mActivity, "password", "");
                app.setLogin(false);
                enterVisitorMode();
                super.showTipDialog(mActivity, result.getString("resultDesc"));
            } else {
                // An empty userTypeId becomes 0. buildMyMenu then keeps only type-0 items, plus
                // Discovery when recommend is set.
                int userTypeId = 0;
                if (!"".equals(result.getString("userTypeId"))) {
                    userTypeId = Integer.valueOf(result.getString("userTypeId"));
                }

                boolean recommend = false;
                // Only the string "1" (any case) turns on the Discovery menu item in buildMyMenu.
                if ("1".equalsIgnoreCase(result.getString("recommend"))){
                    recommend = true;
                }

                // The server's userTypeDesc is shown as the role label.
                String role = result.getString("userTypeDesc");
                setRole(role);
                userId = result.getInt("id");
                username = result.getString("userName");


                String unpaidCount = result.getString("unpaidCount");
                String tryTeachingCount = result.getString("tryTeachingCount");
                String countOfNewAppointmentToSeller = result.getString("countOfNewAppointmentToSeller");
                String showCount = result.getString("showCount");


                String urlThumbnail = result.getString("urlThumbnail");
                urlThumbnail = Helper.checkStringNull(urlThumbnail);


                resumeCompletedId = result.getString("resumeCompleted");//用于处理修改简历的情况;流水号 1 代表已填写完整简历，其余情况均有可能。
                resumeCompletedStatusName = result.getString("resumeCompletedStatusName");

                // Any value other than "1" counts as push disabled.
                mReceivePush = result.getString("allowPush").equals("1");


                // The counts must be on the application object before showMyMenu, because
                // buildMyMenu reads them from there for the item titles.
                app.setLogin(true);
                app.setUnpaidCount(unpaidCount);
                app.setTryTeachingCount(tryTeachingCount);
                app.setShowCount(showCount);
                app.setCountOfNewAppointmentToSeller(countOfNewAppointmentToSeller);
                app.setUsername(username);
                app.setUserTypeId(""+userTypeId);

                // The title becomes the server's user name, replacing the default title set in
                // visitor mode.
                showMyMenu(userTypeId, recommend);
                setCustomTitle(username);

                enterLoginedMode();

                // The header photo area is shown only for seller user types.
                showHeaderLayout(app.isSeller(userTypeId), urlThumbnail);

                // Runs last, so any screen opened from a push notification appears on top of a
                // fully built page.
                jumpSubActivityWhenFromPush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the bundle stored on the application by the push handling. Only business type
     * Appointment opens a screen, and only then is the bundle cleared. Other types leave it to be
     * checked again on the next successful login.
     */
    private void jumpSubActivityWhenFromPush(){
        MyApplication app = MyApplication.getInstance();

        Bundle bundlePush = app.getBundle();
        // A missing bundle means the page was not opened from a push notification.
        if(bundlePush != null) {
            app.doLog("jump in myactivity according to push");
            boolean fromPush = bundlePush.getBoolean("fromPush");
            if (true == fromPush){
                app.doLog("true == fromPush");
                int businessType = bundlePush.getInt("businessType", 0);
                // The business type defaults to 0 when the key is absent.
                if (PushBusinessType.Appointment.getCode() == businessType){
                    Intent intent = new Intent(mActivity, AppointmentListToSellerActivity.class);
                    startActivity(intent);

                    // Clearing the bundle keeps later logins from opening the appointment list
                    // again.
                    app.setBundle(null);
                }
            }
        }
    }

    /**
     * Returns the host activity's fromHome extra. When the intent has no extras at all, the result
     * is true.
     */
    private Boolean ifFromHome(){
        Boolean ret = false;
        Bundle bundle = mActivity.getIntent().getExtras();
        if (null != bundle){
            ret = bundle.getBoolean("fromHome");
        }else{
            ret = true;
        }

        return ret;
    }


    /**
     * Handles the four header buttons. Login calls needLogin with menu id 0, and logout asks for
     * confirmation with tag 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                // Menu id 0 tells onActivityResult there is no menu item to continue to.
                needLogin(0);
                break;
            case R.id.register:
                register();
                break;
            case R.id.logout:
                // Tag 0 sends the confirm button in onPositiveButtonClicked to logout().
                int tag = 0;
                super.showAlertDialog(mActivity, (String)getResources().getText(R.string.logout_confirm), tag);
                break;
            case R.id.refresh:
                // Disabled until enterLoginedMode enables it again, so repeated taps cannot stack
                // requests. On failure the button is hidden by visitor mode instead.
                refresh.setEnabled(false);
                autoLogin();
                break;
        }
    }

    /**
     * Opens registration for a result; onActivityResult ignores the REQUEST_CODE_REGISTER result.
     */
    private void register() {
        Intent intent = new Intent(mActivity, RegisterActivity.class);
        Bundle bundle =new Bundle();
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case MENU_LOGOUT:
                int tag = 0;
                super.showAlertDialog(mActivity, (String)getResources().getText(R.string.logout_confirm), tag);
                break;
        }
        return true;
    }

    /**
     * Dispatches dialog confirmations by tag. Tag 1 goes to the base class, tag 2 does nothing,
     * and every other tag, including the 0 used by both logout prompts, logs out.
     */
    @Override
    protected void onPositiveButtonClicked(int tag){
        if (1 == tag){
            super.onPositiveButtonClicked(tag);
        }else if (2 == tag) {
        }else{
            logout();
        }
    }

    /**
     * Only tag 2 reacts to cancel, by setting the push switch to the opposite of its current
     * status.
     */
    @Override
    protected void onNegativeButtonClicked(int tag){
        if (1 == tag){
        }else if (2 == tag) {
            switchViewPush.setSwitchStatus(!switchViewPush.getSwitchStatus());
        }else{
        }
    }

    /**
     * Passes false to the base class's logout routine.
     */
    private void logout() {
        super.setLogout(false);
    }

    /**
     * Base-class callback; it returns the page to visitor mode.
     */
    @Override
    protected void onLogoutDone(){
        enterVisitorMode();
    }

    /**
     * Fills the visitor menu from mAllMenuList in its original order. An item passes if it shares
     * a bit with the mask or has type 0, and it is not marked excludeFromSampleMenu.
     */
    private void buildSomeMenu(int userTypeId){
        mMyMenuList.clear();

        for (int i = 0 ; i < mAllMenuList.size() ; i++){
            MyMenuItem item = mAllMenuList.get(i);
            // Type 0 is checked on its own because 0 & mask is always 0.
            if ( ((item.type & userTypeId) > 0 || (item.type == 0)  )
                    && !item.excludeFromSampleMenu){
                mMyMenuList.add(item);
            }
        }
    }

    /**
     * Two passes. The first keeps the items the user type allows, with Discovery kept only when
     * recommend is true. The second writes the server counts into the titles of the counted items.
     */
    private void buildMyMenu(int userTypeId, boolean recommend){
        mMyMenuList.clear();

        for (int i = 0 ; i < mAllMenuList.size() ; i++){
            MyMenuItem item = mAllMenuList.get(i);
            if ( (item.type & userTypeId) > 0 || (item.type == 0)  ){
                // Discovery is type 0, so without this check every logged-in user would see it.
                if (item.id == MyMenuIndex.Discovery.getCode()){
                    if (recommend){
                        mMyMenuList.add(item);
                    }
                }else {
                    mMyMenuList.add(item);
                }
            }
        }


        // Only ToBePaidList, TryList, ServiceShow and AppointmentListToSeller get a count;
        // ModifyResume is matched and left unchanged.
        for (int i = 0; i < mMyMenuList.size(); i++) {
            MyMenuItem item = mMyMenuList.get(i);
            if (item.id == MyMenuIndex.ToBePaidList.getCode()) {
                // Building from orignalTitle each time stops repeated logins from adding more
                // suffixes. Example: title "Pay" and an unpaid count "3" give "Pay(3)".
                String lastTitle = "%s(%s)";
                String count = app.getUnpaidCount();
                lastTitle = String.format(lastTitle, item.orignalTitle, count);
                item.title = lastTitle;
                // A non-numeric count string throws NumberFormatException. That propagates to the
                // catch in isSuccess and skips its remaining steps.
                item.count = Integer.valueOf(count);
            }else if (item.id == MyMenuIndex.TryList.getCode()){
                String lastTitle = "%s(%s)";
                String count = app.getTryTeachingCount();
                lastTitle = String.format(lastTitle, item.orignalTitle, count);
                item.title = lastTitle;
                item.count = Integer.valueOf(count);
            }else if (item.id == MyMenuIndex.ServiceShow.getCode()){
                String lastTitle = "%s(%s)";
                String count = app.getShowCount();
                lastTitle = String.format(lastTitle, item.orignalTitle, count);
                item.title = lastTitle;
                item.count = Integer.valueOf(count);
            }else if (item.id == MyMenuIndex.AppointmentListToSeller.getCode()) {
                String lastTitle = "%s(%s)";
                String count = app.getCountOfNewAppointmentToSeller();
                lastTitle = String.format(lastTitle, item.orignalTitle, count);
                item.title = lastTitle;
                item.count = Integer.valueOf(count);
            }else if (item.id == MyMenuIndex.ModifyResume.getCode()) {
            }
        }


    }

    /**
     * Adds every possible item to mAllMenuList. The order added is the order shown, and it decides
     * where group separators appear in the adapter. The type field is a bitmask that buildMyMenu,
     * buildSomeMenu and canClickMenuItem AND with the user type.
     */
    private void buildAllMenu(){
        MyMenuItem item = new MyMenuItem();
        String title = (String)getResources().getText(R.string.tobepaid);
        item.id = MyMenuIndex.ToBePaidList.getCode();
        item.title = title;
        item.orignalTitle = title;
        // Type 2 items show only for user types with bit 2 set.
        item.type = 2;
        item.group = "T1";
        item.iconResId = R.drawable.pay;
        mAllMenuList.add(item);

        MyMenuItem item1 = new MyMenuItem();
        String title1 = (String)getResources().getText(R.string.totryteaching);
        item1.id = MyMenuIndex.TryList.getCode();
        item1.title = title1;
        item1.orignalTitle = title1;
        item1.type = 2;
        item1.group = "T1";
        item1.iconResId = R.drawable.tryservice;
        mAllMenuList.add(item1);

        MyMenuItem item2 = new MyMenuItem();
        String title2 = (String)getResources().getText(R.string.appointmentsellerlist);
        item2.id = MyMenuIndex.AppointmentListToSeller.getCode();
        item2.title = title2;
        item2.orignalTitle = title2;
        item2.type = 4;
        item2.group = "A1";
        item2.iconResId = R.drawable.unprocessed;
        mAllMenuList.add(item2);

        MyMenuItem item3 = new MyMenuItem();
        String title3 = (String)getResources().getText(R.string.marktingfeature);
        item3.id = MyMenuIndex.DownloadMarketing.getCode();
        item3.title = title3;
        item3.orignalTitle = title3;
        // 292 has bits 4, 32 and 256 set (4 + 32 + 256). Type 4 users see it, and mask 3 in the
        // sample menu does not.
        item3.type = 292;
        item3.group = "A2";
        item3.iconResId = R.drawable.marketing;
        mAllMenuList.add(item3);

        MyMenuItem item4 = new MyMenuItem();
        String title4 = (String)getResources().getText(R.string.serviceshow);
        item4.id = MyMenuIndex.ServiceShow.getCode();
        item4.title = title4;
        item4.orignalTitle = title4;
        // Hidden in the visitor sample menu, and its count appears in the title instead of as a
        // badge.
        item4.excludeFromSampleMenu = true;
        item4.type = 2;
        item4.group = "T2";
        item4.showBadge = false;
        item4.iconResId = R.drawable.show;
        mAllMenuList.add(item4);



        MyMenuItem item5 = new MyMenuItem();
        String title5 = (String)getResources().getText(R.string.set_location);
        item5.id = MyMenuIndex.Location.getCode();
        item5.title = title5;
        item5.orignalTitle = title5;
        item5.excludeFromSampleMenu = true;
        item5.type = 2;
        item5.group = "T2";
        item5.showBadge = false;
        item5.iconResId = R.drawable.setcity;
        mAllMenuList.add(item5);




        MyMenuItem item6 = new MyMenuItem();
        String title6= (String)getResources().getText(R.string.modifyresume);
        item6.id = MyMenuIndex.ModifyResume.getCode();
        item6.title = title6;
        item6.orignalTitle = title6;
        item6.excludeFromSampleMenu = true;
        item6.type = 2;
        item6.group = "T2";
        item6.iconResId = R.drawable.modifyresume;
        mAllMenuList.add(item6);

        MyMenuItem item7 = new MyMenuItem();
        String title7 = (String)getResources().getText(R.string.myorderlist);
        item7.id = MyMenuIndex.MyOrderList.getCode();
        item7.title = title7;
        item7.orignalTitle = title7;
        item7.type = 1;
        item7.group = "S1";
        item7.iconResId = R.drawable.historyinlist;
        mAllMenuList.add(item7);


        MyMenuItem item8 = new MyMenuItem();
        String title8 = (String)getResources().getText(R.string.voucher);
        item8.id = MyMenuIndex.Voucher.getCode();
        item8.title = title8;
        item8.orignalTitle = title8;
        // Type 3 matches user types with bit 1 or bit 2 set.
        item8.type = 3;
        item8.group = "A2";
        item8.iconResId = R.drawable.marketing;
        mAllMenuList.add(item8);



        MyMenuItem item9 = new MyMenuItem();
        String title9 = (String)getResources().getText(R.string.favoritelist);
        item9.id = MyMenuIndex.FavoriteSellerList.getCode();
        item9.title = title9;
        item9.orignalTitle = title9;
        // Type 0 is shown to every user type in both menus, but canClickMenuItem never accepts it.
        item9.type = 0;
        item9.group = "C1";
        item9.iconResId = R.drawable.favoriteinlist;
        mAllMenuList.add(item9);

        // The bind item is added only when isWXAppInstalled() returns true, so the menu can have
        // one item fewer.
        Boolean weChatInstalled = super.isWXAppInstalled();
        if (weChatInstalled){
            MyMenuItem item10 = new MyMenuItem();
            String title10 = (String)getResources().getText(R.string.bindaccountlikewechat);
            item10.id = MyMenuIndex.BindThirdParty.getCode();
            item10.title = title10;
            item10.orignalTitle = title10;
            item10.type = 0;
            item10.group = "C1";
            item10.iconResId = R.drawable.bind;
            mAllMenuList.add(item10);
        }

            MyMenuItem item11 = new MyMenuItem();
            String title11 = (String)getResources().getText(R.string.Discovery);
            item11.id = MyMenuIndex.Discovery.getCode();
            item11.title = title11;
            item11.orignalTitle = title11;
            item11.type = 0;
            item11.group = "C1";
            item11.iconResId = R.drawable.discovery;
            // Also filtered in buildMyMenu by the recommend flag from the login reply.
            item11.excludeFromSampleMenu = true;
            mAllMenuList.add(item11);


        MyMenuItem item12 = new MyMenuItem();
        String title12 = (String)getResources().getText(R.string.MobileBackend);
        item12.id = MyMenuIndex.OtherFeature.getCode();
        item12.title = title12;
        item12.orignalTitle = title12;
        item12.type = 0;
        item12.group = "C1";
        item12.iconResId = R.drawable.mobileweb;
        mAllMenuList.add(item12);

        MyMenuItem item13 = new MyMenuItem();
        String title13 = (String)getResources().getText(R.string.pushsetting);
        item13.id = MyMenuIndex.Push.getCode();
        item13.title = title13;
        item13.orignalTitle = title13;
        item13.type = 0;
        item13.group = "C1";
        item13.iconResId = R.drawable.push;
        mAllMenuList.add(item13);
    }


    /**
     * The message icon opens the message list directly, without a login check.
     */
    protected void initMessageIcon(){
        TextView view = (TextView) mRootView.findViewById(R.id.message);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, MessageListActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Tapping the header photo opens the gallery/camera choice; the chosen button arrives in
     * onOtherButtonClick.
     */
    protected void initPhoto(){
        mPhoto = (ImageView) mRootView.findViewById(R.id.photo);
        mPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showActionSheet();
                mActivity.setTheme(R.style.ActionSheetStyleiOS7);
            }
        });
    }

    /**
     * The button titles are passed as gallery first, then camera, which gives index 0 and index 1
     * in onOtherButtonClick.
     */
    protected void showActionSheet(){
        String fromGallary = getResources().getString(R.string.fromgallary);
        String takePhoto = getResources().getString(R.string.takephoto);
        String cancel = getResources().getString(R.string.cancel);

        // This fragment is the listener, so button taps and dismissal come back to
        // onOtherButtonClick and onDismiss.
        ActionSheet.createBuilder(mActivity, getFragmentManager())
                .setCancelButtonTitle(cancel)
                .setOtherButtonTitles(fromGallary, takePhoto)
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }

    /**
     * Shows the picked or captured image in the header and uploads it. A camera photo is read from
     * mFilePath. A gallery pick is read through its content Uri and then turned into a file path
     * for the upload. An intent with no Uri only shows the thumbnail bitmap from the "data" extra
     * and uploads nothing.
     */
    protected void onGetPhoto(int requestCode, int resultCode, Intent data){
        Bitmap bitmap;
        String path = null;
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                if (Activity.RESULT_OK == resultCode) {
                    // mFilePath must still hold the name set in doTakePhoto; the camera wrote the
                    // image there.
                    path = mFilePath;
                    bitmap = super.getLocalBitmap(path);
                    mPhoto.setImageBitmap(bitmap);

                    if (mThumbnailBadge != null){
                        mThumbnailBadge.hide();
                    }

                    // The upload goes ahead even if the preview bitmap could not be loaded.
                    uploadPhoto(path);

                }
                break;
            case REQUEST_CODE_FROM_GALLARY:
                switch (resultCode) {
                    case Activity.RESULT_OK: {

                        if (data != null){
                            // Any exception while reading the bitmap or resolving the path is
                            // caught and printed, and skips the upload.
                            Uri imageUri = data.getData();
                            if (imageUri != null){
                                try {
                                    Bitmap image = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), imageUri);
                                    if (image != null){
                                        mPhoto.setImageBitmap(image);

                                        if (mThumbnailBadge != null){
                                            mThumbnailBadge.hide();
                                        }

                                    }

                                    // The upload needs a file path, so the content Uri is resolved
                                    // to one first.
                                    path = UploadUtil.getPath(mActivity ,imageUri);
                                    uploadPhoto(path);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else{
                                // 没有 Uri 时从 extras 中取缩略图
                                Bundle extras = data.getExtras();
                                if (extras != null) {
                                    Bitmap image = extras.getParcelable("data");
                                    if (image != null) {
                                        mPhoto.setImageBitmap(image);
                                    }
                                }
                            }
                        }


                    }
                    break;
                }
                break;
        }
    }

    /**
     * Posts the image file to the server's uploadphoto command with the auth parameters. The file
     * is attached only if it exists and is not empty; otherwise the request goes out without
     * Filedata. The progress view opened here is closed in both callbacks.
     */
    private void uploadPhoto(final String path) {

        String command = "uploadphoto";
        String url = "https://%s/http/my?command=%s";
        url = String.format(url, super.getHostIp(), command);
        url = super.appendCommonUrlPara(url);

        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);

        // A null path would throw in the File constructor before any request is made.
        File file = new File(path);
        if (file.exists() && file.length() > 0){
            try {
                params.put("Filedata", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Shown before the asynchronous post, so it covers the whole upload.
        super.showProgress(getResources().getString(R.string.submitting));

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            // 开始执行前
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
                // 返回重试次数
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(mProgressView != null) {
                    mProgressView.dismiss();
                }

                String text = new String(response);

                JSONObject resultJson = null;
                try {
                    resultJson = new JSONObject(text);
                    String resultId = resultJson.getString("resultId");
                    // resultId "0" shows the server's text as a tip. Any other value shows it as a
                    // short toast at the top of the screen.
                    if ("0".equals(resultId)) {
                        showTip(resultJson.getString("resultDesc"));
                    } else {
                        String resultDesc = resultJson.getString("resultDesc");
                        Toast toast = Toast.makeText(mActivity, resultDesc, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (mProgressView != null){
                    mProgressView.dismiss();
                }
                showErrorTipDialog(R.string.error_network_problem);
            }
        });
    }

    /**
     * Posts the photo command for photoId to the useller endpoint and reports the reply the same
     * way uploadPhoto does.
     */
    private void onPhotoUploaded(int photoId) {

        String command = "photo";
        // %d formats photoId as a decimal number in the query string.
        String url = "https://%s/http/useller?command=%s&photoId=%d";
        url = String.format(url, super.getHostIp(), command, photoId);
        url = super.appendCommonUrlPara(url);

        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);

        super.showProgress(getResources().getString(R.string.submitting));

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            // 开始执行前
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
                // 返回重试次数
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(mProgressView != null) {
                    mProgressView.dismiss();
                }

                String text = new String(response);

                JSONObject resultJson = null;
                try {
                    resultJson = new JSONObject(text);
                    String resultId = resultJson.getString("resultId");
                    if ("0".equals(resultId)) {
                        showTip(resultJson.getString("resultDesc"));
                    } else {
                        String resultDesc = resultJson.getString("resultDesc");
                        Toast toast = Toast.makeText(mActivity, resultDesc, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (mProgressView != null){
                    mProgressView.dismiss();
                }
                showErrorTipDialog(R.string.error_network_problem);
            }
        });
    }


    /**
     * The file name is chosen before the camera starts, so onGetPhoto can read the same file when
     * the result comes back.
     */
    private void doTakePhoto(){
        mFilePath = Helper.getFileName();
        UiCommon.doTakePhoto(this, REQUEST_CODE_TAKE_PHOTO, mFilePath);
    }


    /**
     * List adapter over mMyMenuList. The count and the rows always follow the list's current
     * contents, so every rebuild of the list must be followed by notifyDataSetChanged.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count is the size of the filtered list; the header row the click listener
            // offsets for is not counted.
            return mMyMenuList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the menu item.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call and ignores convertView. ModifyResume uses its own
         * layout with a subtitle, and every other item uses the badge layout. Both then get the
         * same separator handling.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // The row layout is chosen by menu id.
            int menuId = mMyMenuList.get(position).id;
            if (MyMenuIndex.ModifyResume.getCode() == menuId){
                holder = new ViewHolder();
                // The subtitle view only exists in this layout, so ModifyResume never gets a count
                // badge.
                view = mInflater.inflate(R.layout.mymenulistitem_modifyresume, null);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.itemname = (TextView) view.findViewById(R.id.itemname);
                holder.subitemname = (TextView) view.findViewById(R.id.subitemname);
                holder.bar = (LinearLayout) view.findViewById(R.id.sepbar);
                View viewBarBottom = view.findViewById(R.id.sepbarBottom);
                if (viewBarBottom != null){
                    holder.barBottom = (LinearLayout) viewBarBottom;
                }else {
                    holder.barBottom = null;
                }
                view.setTag(holder);

                int iconResId = mMyMenuList.get(position).iconResId;
                if (iconResId != 0){
                    holder.icon.setImageResource(iconResId);
                }
                String title = null;
                if (mShowSampleMenu){
                    title = mMyMenuList.get(position).orignalTitle;
                }else{
                    title = mMyMenuList.get(position).title;
                }
                holder.itemname.setText(title);
                // Any id other than "1", including the empty default before login, shows the
                // status name in brackets.
                if (!resumeCompletedId.equals("1")){
                        holder.subitemname.setText("(" + resumeCompletedStatusName +")" );
                }


            }else{
                holder = new ViewHolder();
                // The standard row holds the icon, the title and a badge target view.
                view = mInflater.inflate(R.layout.mymenulistitem, null);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.itemname = (TextView) view.findViewById(R.id.itemname);
                holder.bar = (LinearLayout) view.findViewById(R.id.sepbar);
                View viewBarBottom = view.findViewById(R.id.sepbarBottom);
                if (viewBarBottom != null){
                    holder.barBottom = (LinearLayout) viewBarBottom;
                }else {
                    holder.barBottom = null;
                }

                holder.badgeTarget = (TextView) view.findViewById(R.id.badgetarget);
                holder.badge = new BadgeView(mContext, holder.badgeTarget);
                holder.badge.setBadgeBackgroundColor(Color.RED);
                holder.badge.setTextColor(Color.WHITE);
                view.setTag(holder);
                // showBadge decides whether the count appears as a red badge or inside the title
                // text.
                boolean showBadge = mMyMenuList.get(position).showBadge;

                int iconResId = mMyMenuList.get(position).iconResId;
                if (iconResId != 0){
                    holder.icon.setImageResource(iconResId);
                }
                String title = null;
                if (mShowSampleMenu){
                    title = mMyMenuList.get(position).orignalTitle;
                }else{
                    title = mMyMenuList.get(position).title;
                }
                String originalTitle = mMyMenuList.get(position).orignalTitle;


                // The untouched title is shown by default; the titled count is used only in the
                // no-badge branch below.
                holder.itemname.setText(originalTitle);

                int count = mMyMenuList.get(position).count;
                // Badges and counts appear only in the logged-in menu and only for counts above
                // zero. Example: ToBePaidList with count 3 shows its plain title and a badge "3".
                // ServiceShow with count 5 shows its title with "(5)" and no badge.
                if (!mShowSampleMenu){
                    if (count > 0){
                        if (showBadge){
                            holder.badge.setText(String.valueOf(count));
                            holder.badge.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
                            holder.badge.show();
                        }else{
                            // title already carries the "(count)" suffix written by buildMyMenu.
                            holder.itemname.setText(title);
                            holder.badge.hide();
                        }
                    }else{
                        holder.badge.hide();
                    }
                }else{
                    holder.badge.hide();
                }
            }


            // A top separator shows wherever the group changes from the previous row. Row 0 is
            // compared with "", so it always gets one. Example: groups T1, T1, A1 show separators
            // on rows 0 and 2 only.
            String currGroupName = mMyMenuList.get(position).group;
            String preGroupName = "";
            // The group comparison ignores case.
            if (position > 0){
                preGroupName = mMyMenuList.get(position-1).group;
            }
            if (!currGroupName.equalsIgnoreCase(preGroupName)) {
                holder.bar.setVisibility(View.VISIBLE);
            } else {
                holder.bar.setVisibility(View.GONE);
            }

            // Only layouts that contain the bottom bar take part. It is shown on the last row
            // only.
            if (holder.barBottom != null){
                if (position == mMyMenuList.size() - 1){
                    holder.barBottom.setVisibility(View.VISIBLE);
                }else{
                    holder.barBottom.setVisibility(View.GONE);
                }
            }

            return view;
        }

    }

    /**
     * Caches the row views and is stored as each row's tag. subitemname is set only for
     * ModifyResume rows, and badge fields only for standard rows.
     */
    public final class ViewHolder {
        public ImageView icon;
        public TextView itemname;
        public LinearLayout bar;
        public LinearLayout barBottom;
        public BadgeView badge;
        public TextView badgeTarget;
        public TextView subitemname;//选项旁边的副标题
        public SwitchView switchViewPush;
    }


    /**
     * One menu entry, defined once in buildAllMenu and shared by both filtered menus.
     */
    public class MyMenuItem {
        public int id;
        /**
         * Text shown in the logged-in menu; buildMyMenu may overwrite it with a "(count)" suffix.
         */
        public String title;
        /**
         * Resource title as built; never changed after buildAllMenu, so suffixes can be rebuilt
         * from it.
         */
        public String orignalTitle;
        public int type; //用户类型位掩码，0 表示所有用户
        public String group;
        /**
         * Count taken from the login reply; zero hides any badge.
         */
        public int count = 0;
        /**
         * When true the item is left out of the visitor sample menu whatever its type.
         */
        public boolean excludeFromSampleMenu = false;
        /**
         * Chooses how a positive count is shown: as a badge when true, in the title text when
         * false.
         */
        public boolean showBadge = true;
        /**
         * Zero leaves the layout's default icon in place.
         */
        public int iconResId = 0;
    }

    /**
     * Holds the last thread started by refreshCompleteByThread.
     */
    private Thread mThread;
    /**
     * Only posts message 0 to mHandler, which ends the refresh animation on the handler's thread.
     */
    public class MyProcessSellerThread implements Runnable{
        @Override
        public void run() {
            mHandler.obtainMessage(0, "").sendToTarget();
        }
    }

    /**
     * Index 0 opens the gallery, which needs write-storage permission. Index 1 opens the camera,
     * which needs write-storage and camera permissions. If a permission is missing it is
     * requested, and onRequestPermissionsResult starts the same action once it is granted.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        if (0 == index){
            if (!PermissionUtils.hasSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissionByFragment(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtils.mChangePhotoStorgeRequestCode);
            }else{
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_FROM_GALLARY);
            }

        }else  if (1 == index){
            // Both permissions are requested together if either one is missing, in the order
            // storage then camera. onRequestPermissionsResult relies on that order.
            if (!PermissionUtils.hasSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !PermissionUtils.hasSelfPermission(mActivity, Manifest.permission.CAMERA)) {
                PermissionUtils.requestPermissionByFragment(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PermissionUtils.mChangePhotoCarameRequestCode);
            }else {
                doTakePhoto();
            }
        }
    }

    /**
     * Dismissing the action sheet, whether cancelled or not, needs no action.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }



    /**
     * Continues the photo flow after a permission prompt. On a grant it starts the gallery or
     * camera action. On a denial it picks one of two toast messages depending on what
     * shouldShowRequestPermissionRationale returns for each listed permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case PermissionUtils.mChangePhotoStorgeRequestCode:
                // Only the first result is checked, because the gallery request asks for write
                // storage alone.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent,REQUEST_CODE_FROM_GALLARY);
                }else {
                    // The first toast is used only when every listed permission returns true; any
                    // false value selects the other message.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        Toast.makeText(mActivity, getString(R.string.refuse_space_permission_tips),Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(mActivity, getString(R.string.space_permission_tips),Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case PermissionUtils.mChangePhotoCarameRequestCode:
                // grantResults follows the request order, so index 0 is write storage and index 1
                // is the camera; both must be granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    doTakePhoto();
                }else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA)) {
                        Toast.makeText(mActivity, getString(R.string.refuse_space_carame_permission_tips),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(mActivity, getString(R.string.space_carame_permission_tips),Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

    }
}
