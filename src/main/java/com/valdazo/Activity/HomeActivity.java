/*
 * Hosts the four-tab home screen: a ViewPager holding the main, personal, order and more
 * fragments, kept in step with a RadioGroup tab bar so that swiping checks the matching button and
 * tapping a button moves the pager. On creation it restores the saved first tab and asks the
 * server for the latest build. When that build is newer it offers an APK download through a
 * dialog, and it starts push when the user is logged in. Each resume polls the order list for new
 * records and shows a badge over the order tab. OrderListRefreshEvent type 2 makes the visible
 * fragment refresh itself, and type 1 hides the badge.
 */
package com.valdazo.Activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.Adapter.MainVpAdapter;
import com.valdazo.Fragment.MainFragment;
import com.valdazo.Fragment.MoreFragment;
import com.valdazo.Fragment.OrderFragment;
import com.valdazo.Fragment.PersonalFragment;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define;
import com.valdazo.common.DownLoadAPKUtils;
import com.valdazo.common.Helper;
import com.valdazo.common.Share;
import com.valdazo.event.OrderListRefreshEvent;
import com.valdazo.util.PermissionUtils;
import com.valdazo.util.UiUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Home main.
 */
public class HomeActivity extends FragmentActivityBase implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Pager hosting the fragments of mainFragments; its page index equals the position in that
     * list.
     */
    private ViewPager mVp_home;
    private RadioGroup mRg_main_tab;
    private PersonalFragment mPersonalFragment;
    private OrderFragment mOrderFragment;
    /**
     * Start tab from the "firstscreenid" preference: 3 selects the home tab and 2 the order tab;
     * other values leave the tab bar as laid out.
     */
    private int mItemCode;
    /**
     * Order defines the tab indices used everywhere: 0 main, 1 personal, 2 order, 3 more.
     */
    private List<BaseFragment> mainFragments = new ArrayList<>();
    private MainVpAdapter mainVpAdapter;
    private MainFragment mHomeFragment;
    private MyApplication app;
    private MoreFragment moreFragment;
    /**
     * Server release data filled by getServerVerCode; newVerCode is compared against the installed
     * version, and newVerFileUrl is handed to the download service.
     */
    private int newVerCode = 0;
    private String newVerName = "";
    private String newVerSummary = "";
    private String newVerFileUrl="";
    /**
     * Index of the visible page, written by both tab listeners and by restore, read by the type 2
     * event handler to pick the fragment to refresh.
     */
    private int mCurrentShowFragmentIndex =0;
    /**
     * Kept so the permission callback can close the dialog once storage access is granted.
     */
    private CustomDialog mNewVersionHintDialog;
    private View mNewRecordBadge;
    private Animation mScaleInAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        if (Build.VERSION.SDK_INT > 9) {
            // Permits every operation on the main thread, including network and disk access, on
            // API levels above 9.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        SharedPreferences settings = getSharedPreferences("SETTINGInfos", 0);
        // Defaults to 3, the home tab, when nothing was saved.
        mItemCode = settings.getInt("firstscreenid", 3);

        // Registration comes before initFragments, which posts an OrderListRefreshEvent that this
        // activity handles itself.
        EventBus.getDefault().register(this);
        app = MyApplication.getInstance();
        // initView must run first because initFragments uses the pager and radio group it looks
        // up.
        initView();
        initFragments();
        GetContent();
        initUI();
    }

    private void GetContent(){
        // The %s is filled with the host from getHostIp before the common parameters are appended.
        String url="https://%s/http/version";
        url = Helper.appendCommonUrlPara(String.format(url, super.getHostIp()), this);
        String languageCountry = Helper.getLanguageEnv();

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", languageCountry);

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String text = new String(response);
                getServerVerCode(text);

            }

            // Failures are ignored: no update prompt appears and the screen carries on.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                  Throwable e) {

            }
        });

    }

    /**
     * Reads build, version, upgradeContent and fileUrl from the JSON reply; a missing key throws
     * before doUpdate, so no dialog appears. Returns true on every path.
     */
    private boolean getServerVerCode(String string){
        try {
            JSONObject result = new JSONObject(string);
            newVerCode = result.getInt("build");
            newVerName = result.getString("version");
            newVerSummary = result.getString("upgradeContent");
            newVerFileUrl = result.getString("fileUrl");
            doUpdate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    // 下载更新
    private void doUpdate() {
        // Worked example: server build 42 against an installed 41 shows the dialog; a server build
        // of 41 or lower does nothing.
        int vercode = Define.getVerCode(this);
        if(newVerCode > vercode) {
            String tip = getResources().getString(R.string.newversionsumary);
            // The resource string takes the version name first and the summary second.
            tip = String.format(tip, newVerName,newVerSummary);
            showAlertDialog(this, tip);
        }
    }

    protected void showAlertDialog(Context context, String message) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(R.string.title_alert);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Three outcomes: with no network a hint shows and the dialog stays open;
                        // with storage permission missing a request starts and the dialog stays
                        // open until onRequestPermissionsResult; otherwise the dialog closes and
                        // the download service starts with the file URL as "path".
                        if (!checkNetworkState()){
                            Toast.makeText(HomeActivity.this,R.string.nonethint, Toast.LENGTH_SHORT).show();
                        }else if (!PermissionUtils.hasSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            PermissionUtils.requestPermission(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PermissionUtils.mHomeDownLoadApkRequestCode);
                        }else {
                            mNewVersionHintDialog.dismiss();
                            Toast.makeText(HomeActivity.this,R.string.startdownload, Toast.LENGTH_SHORT).show();
                            Intent updateIntent = new Intent(HomeActivity.this, DownLoadAPKUtils.class);
                            updateIntent.putExtra("path",newVerFileUrl);
                            startService(updateIntent);
                        }
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Stored in a field so the permission result can dismiss this same dialog later.
        mNewVersionHintDialog = builder.create();
        mNewVersionHintDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.mHomeDownLoadApkRequestCode){
            // A grant repeats the download start done by the dialog's OK button.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                mNewVersionHintDialog.dismiss();
                Toast.makeText(HomeActivity.this,R.string.startdownload, Toast.LENGTH_SHORT).show();
                Intent updateIntent = new Intent(HomeActivity.this, DownLoadAPKUtils.class);
                updateIntent.putExtra("path",newVerFileUrl);
                startService(updateIntent);
            }else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(HomeActivity.this, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(HomeActivity.this, getString(R.string.refuse_space_permission_tips), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initFragments() {
        mHomeFragment = new MainFragment();
        mPersonalFragment = new PersonalFragment();
        mOrderFragment = new OrderFragment();
        moreFragment = new MoreFragment();

        mainFragments.add(mHomeFragment);
        mainFragments.add(mPersonalFragment);
        mainFragments.add(mOrderFragment);
        mainFragments.add(moreFragment);

        // The adapter must be attached before a tab is checked, because checking calls
        // setCurrentItem on the pager.
        mainVpAdapter = new MainVpAdapter(getSupportFragmentManager(), mainFragments);
        mVp_home.setAdapter(mainVpAdapter);
        // Checking a button fires onCheckedChanged, which moves the pager and plays the scale
        // animation.
        if (mItemCode == 3) {   // 设置页卡
            mRg_main_tab.check(R.id.rb_main_home);
        } else if (mItemCode == 2) {
            mRg_main_tab.check(R.id.rb_main_order);
        }
        // Makes the fragment at mCurrentShowFragmentIndex, as just set by the tab check, refresh
        // itself through onEventMainThread.
        EventBus.getDefault().post(new OrderListRefreshEvent(2));
    }


    private void initView() {
        mVp_home = (ViewPager) findViewById(R.id.vp_home);
        mRg_main_tab = (RadioGroup) findViewById(R.id.rg_main_tab);
        // Both listeners are this activity; each sets the other control to the same index so the
        // pager and the tab bar stay in step.
        mVp_home.setOnPageChangeListener(this);
        mRg_main_tab.setOnCheckedChangeListener(this);

        mNewRecordBadge = findViewById(R.id.badge_view);
        // Played on the pager every time a tab is checked.
        mScaleInAnimation = AnimationUtils.loadAnimation(this,R.anim.scale_in);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    private void initUI() {
        app.setHome(HomeActivity.this);
        // Push starts only for a logged-in user; the flag comes from shared storage.
        boolean logined = Share.getBooleanByKey(getApplicationContext(), "logined");
        if (logined) {
            startPush();
        }
    }

    public void startPush() {
        Helper.startPush(HomeActivity.this);
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar matching a swipe; checking a button that is already checked does not
        // fire onCheckedChanged again, since RadioGroup ignores it.
        switch (position) {
            case 0:
                mRg_main_tab.check(R.id.rb_main_home);
                break;

            case 1:
                mRg_main_tab.check(R.id.rb_main_personal);
                break;
            case 2:
                mRg_main_tab.check(R.id.rb_main_order);
                break;

            case 3:
                mRg_main_tab.check(R.id.rb_main_more);
                break;

            default:
                break;
        }
        mCurrentShowFragmentIndex = position;
        // Lets the newly shown fragment refresh itself as the front one.
        EventBus.getDefault().post(new OrderListRefreshEvent(2));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The pager switch is immediate because false disables smooth scrolling; the animation
        // plays in place of the scroll.
        switch (checkedId) {
            case R.id.rb_main_home:
                mVp_home.setCurrentItem(0,false);
                mCurrentShowFragmentIndex = 0;
                break;
            case R.id.rb_main_more:
                mVp_home.setCurrentItem(3,false);
                mCurrentShowFragmentIndex = 3;
                break;
            case R.id.rb_main_order:
                mVp_home.setCurrentItem(2,false);
                mCurrentShowFragmentIndex = 2;
                break;
            case R.id.rb_main_personal:
                mVp_home.setCurrentItem(1,false);
                mCurrentShowFragmentIndex = 1;
                break;
        }
        mVp_home.startAnimation(mScaleInAnimation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet	= false;
        // The first back press sends the whole task to the background instead of finishing this
        // activity; repeats from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            moveTaskToBack(false);
            bRet		= true;
        } else {
            bRet		= super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume checks for new order records, starting at page 1.
        getNewRecordCount(Define.LoadType.Init);
    }

    @Override
    protected void RefreshMy() {
        EventBus.getDefault().post(new OrderListRefreshEvent(2));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key "posstion" must match the one read in onRestoreInstanceState.
        outState.putInt("posstion", mCurrentShowFragmentIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key gives 0, the main tab.
        mCurrentShowFragmentIndex =  savedInstanceState.getInt("posstion");
        mVp_home.setCurrentItem(mCurrentShowFragmentIndex,false);
        EventBus.getDefault().post(new OrderListRefreshEvent(2));
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void getNewRecordCount(Define.LoadType type){

        // Set before the request; a type 1 event arriving before the reply clears it, so that
        // reply then shows no badge.
        MyApplication.getInstance().setShowRedDot(true);
        String url = "https://%s/http/orderlist?command=newordercount&orderby=%d&page=%d&minId=%s&showonlymy=%s";

        String minOrderId = Helper.getMinOrderId(this);
        // Load-more sends minId "0" instead of the stored minimum order id.
        if (Define.LoadType.PULL_TO_LOADMORE == type){
            minOrderId = "0";
        }

        int pageIndex;
        // Init and pull-to-refresh reset the shared page counter currPageIndex to 1; load-more
        // reuses it; any other type uses page 1 without touching it.
        if (Define.LoadType.PULL_TO_REFRESH == type || (Define.LoadType.Init == type)) {
            currPageIndex = 1;
            pageIndex = 1;
        } else if (Define.LoadType.PULL_TO_LOADMORE == type) {
            pageIndex = currPageIndex;
        } else {
            pageIndex = 1;
        }

        // orderby is 3 and showonlymy is "1"; with Init from onResume the page is 1.
        url = String.format(url, super.getHostIp(), 3, pageIndex, minOrderId, "1");

        url = super.appendCommonUrlPara(url);

        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);

        client.get(url, params,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String text = new String(response);
                try {
                    JSONObject jo = new JSONObject(text);
                    // The count arrives as a JSON string and is parsed to an int; the badge goes
                    // over tab 2, the order tab.
                    int newRecordCount = Integer.parseInt(jo.getString("newRecordCount"));
                    boolean isShowDot = MyApplication.getInstance().isShowRedDot();
                    if (isShowDot && newRecordCount > 0){
                        showBadgeView(2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                  Throwable e) {


            }
        });

    }

    public void showBadgeView(int tabIndex) {
        mNewRecordBadge.setVisibility(View.VISIBLE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The screen is split into eighths so each of the four tabs spans two; eighth 2i+1 starts
        // at the middle of tab i.
        int pieceWidth = dm.widthPixels / 8;
        // Worked example: tabIndex 2 gives 5; on a 1080-pixel-wide screen pieceWidth is 135, so
        // the left margin is 675 plus UiUtils.d2p(this, 15).
        int pieceSize = ((tabIndex + 1) * 2 - 1);
        int marginLeft = pieceSize * pieceWidth + UiUtils.d2p(this, 15);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNewRecordBadge.getLayoutParams();
        // Also lifts the badge by UiUtils.d2p(this, 35) from the bottom.
        params.setMargins(marginLeft, 0, 0, UiUtils.d2p(this, 35));
        mNewRecordBadge.setLayoutParams(params);
    }

    public void hideBadgeView() {
        // INVISIBLE keeps the badge's space in the layout while hiding it.
        mNewRecordBadge.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the main thread through EventBus. Type 1 hides the badge and clears the red-dot
     * flag. Type 2 sets mIsFragmentFront only on the fragment at mCurrentShowFragmentIndex and
     * calls its onResumeAndUserVisibleHint. Other types are ignored.
     */
    public void onEventMainThread(OrderListRefreshEvent event){
        int type = event.getType();
        if (type == 1){
            hideBadgeView();
            MyApplication.getInstance().setShowRedDot(false);
        }else if (type == 2){
            for (int i = 0;i<mainFragments.size();i++){
                BaseFragment item = mainFragments.get(i);
                if (i == mCurrentShowFragmentIndex){
                    item.mIsFragmentFront = true;
                }else {
                    item.mIsFragmentFront = false;
                }
            }
            BaseFragment item = mainFragments.get(mCurrentShowFragmentIndex);
            item.onResumeAndUserVisibleHint();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so EventBus no longer delivers events to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
