/*
 * Downloads paged lists of sellers, orders and marketing parent records from a server and writes
 * each record into the device's contacts, either inserting a new raw contact or updating one found
 * by phone number. A button click first checks that no run is active and that page size and page
 * index are positive. For sellers and orders it also checks that partner credentials are loaded.
 * It then asks for WRITE_CONTACTS when that is missing, and the permission callback resumes the
 * same download by request code. Each download sends an asynchronous HTTP GET and, on success,
 * hands the response bytes to a Runnable on a new thread that parses the JSON, writes to the
 * contacts provider and sleeps briefly between records. Progress text travels through mHandler to
 * the status view, and mInProgress, set when a run starts and cleared by the failure callback or
 * at the end of the worker, blocks new runs and the back key.
 */
package com.valdazo.Activity;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.CommonUtils;
import com.valdazo.common.ContactUtil;
import com.valdazo.common.Define;
import com.valdazo.util.PermissionUtils;
import com.valdazo.widget.SwitchView;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketingActivity extends FragmentActivityBase {

    /**
     * Target codes copied into ContactInfo.target; AddContact and updateContact compare against
     * them to decide whether QQ, WeChat, the checksum IM row and the photo are written.
     */
    private int ToSeller = 1;
    private int ToOrder = 2;
    private int ToMarkeing = 3;
    /**
     * SharedPreferences file that holds the saved page size, page index, duplicate-check flag and
     * the partner credentials read by LoadSecuritySetting.
     */
    public final static String SETTING_INFOS = "SETTINGInfos";
    public final static String SMSCOUNT = "smscount";
    /**
     * Page size and page index are stored as decimal strings produced by String.valueOf in
     * SaveDownloadCount, which LoadSettings turns back into ints with Integer.parseInt.
     */
    public final static String DOWNLOADCOUNT = "downloadcount";
    public final static String DOWNLOADPAGEINDEX = "downloadpageindex";
    public final static String CHECKREPEATED = "checkrepeated";
    public final static String SMS_CONTENT = "sms_content";
    public final static String PARTERNID = "parternid";
    public final static String SECURITYKEY = "securitykey";

    public final static int SMS_FETCH_COUNT = 50;
    public final static int SMS_INTERVAL = 30000;
    public final static int SMSCONTENT_MINLEN = 20;
    public final static int MESSAGE_SENTONE = 1;
    public final static int MESSAGE_SENT_FINISHED = 2;
    public final static int MESSAGE_SENT_NONE = 3;
    public final static int MESSAGE_ERROR_VALIDATION = 4;
    public final static int MESSAGE_MARK = 5;
    public final static int MESSAGE_EXCEPTION = 6;
    public final static int MESSAGE_SENT_CUSTOM_NONE = 7;
    public final static int MESSAGE_LOG = 8;
    /**
     * Every progress line in this class is posted with this code, and it is the only case mHandler
     * handles; the text travels as a String in Message.obj.
     */
    public final static int MESSAGE_DOWNLOAD = 9;
    /**
     * Milliseconds each worker sleeps between records; an interrupt from preFinished before or
     * during this sleep raises InterruptedException, which ends the worker's loop.
     */
    public final static int CONTACT_OP_INTERVAL = 100;
    public final static boolean RELEASE = true;
    /**
     * Gates the checksum IM row and the photo that AddContact and updateContact write for seller
     * contacts.
     */
    private boolean mEnablePhoto = true;

    /**
     * Label matched against the DATA3 column by getContactFieldValue.
     */
    private String CustomPhotoMd5 = "PhotoMd5";
    private String TAG = "MarketingActivity";

    /**
     * Partner credentials start empty and are filled by LoadSecuritySetting in onCreate and in
     * every onResume; checkSecurity refuses the seller and order downloads while either is still
     * the empty default.
     */
    private String mParterId = "";
    private String mSecurityKey = "";

    /**
     * Fallback values shown in the page size and page index fields when nothing has been saved
     * yet; SaveDownloadCount and the Get methods refresh them from the fields.
     */
    private int mSmsCount = 10;
    private int mDownloadCount = 100;
    private int mDownloadPageIndex = 1;
    private String mSmsContent = "";
    /**
     * Set on the UI thread when a download starts and cleared by onFailure or when a worker
     * finishes; checkPrevoiusOpeation, processBack, onKeyDown and preFinished all read it.
     */
    private boolean mInProgress = false;
    /**
     * Mirrors the duplicate-check switch; only ProccessMarketingItem consults it, while seller and
     * order records are always matched against existing contacts.
     */
    private boolean mCheckRepeated = false;
    /**
     * Worker thread started by the most recent successful request; preFinished interrupts it when
     * the screen closes mid-run.
     */
    private Thread mThread;

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; worker threads post through it because only the main thread may touch views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DOWNLOAD:
                    String desc = (String) msg.obj;
                    ShowDownloadStatus(desc);
                    Log.v(TAG, desc);
            }
        }
    };

    /**
     * Runs the same pair of steps as the marketing button: persist the current field values, then
     * start the request.
     */
    Runnable runnableDownLoadMarketing = new Runnable() {
        @Override
        public void run() {
            SaveDownloadCount();
            downLoadMarketing();
        }
    };

    /**
     * LoadSettings must come after setContentView because it looks up the EditText fields and the
     * switch, and Init needs the buttons in place before attaching listeners.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView; requesting one after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.marketing);
        setCustomTitle(R.string.marktingfeature);
        LoadSettings();
        Init();

        CommonUtils.hideSoftInput(this);
    }


    @Override
    public void onResume() {
        // Rereading on each resume lets credentials edited in SecurityActivity, opened through
        // settingSecurity, take effect when the user comes back.
        LoadSecuritySetting();
        super.onResume();
    }

    /**
     * Always passes; the buttons validate through checkPara and checkSecurity instead.
     */
    protected boolean CheckInput() {
        return true;
    }


    /**
     * Shows the admin block only when the user type has bit 0x04 or bit 0x0100 set; for example
     * type 4, 256 or 260 shows it, while type 3 has neither bit and hides it.
     */
    private void processRole() {
        MyApplication app = MyApplication.getInstance();
        int userTypeId = Integer.valueOf(app.getUserTypeId());
        View layoutAdmin = findViewById(R.id.LinearLayoutAdmin);
        if (null != layoutAdmin) {
            if (((userTypeId & 0x04) <= 0) &&
                    ((userTypeId & 0x0100) <= 0)) {
                layoutAdmin.setVisibility(View.GONE);

            } else {
                layoutAdmin.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps the soft keyboard hidden when the window gets focus, so opening the screen does not
     * pop it up over the fields.
     */
    private void setFocus() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * All three buttons run their checks in the same order: the busy check first, so a second tap
     * only shows the wait tip, then the page fields, then, for sellers and orders only, the
     * credentials. When WRITE_CONTACTS is missing, each button asks for it with its own request
     * code (6, 7 or 8), which onRequestPermissionsResult maps back to the same download.
     */
    protected void Init() {
        processRole();
        Button buttonDownLoadSellers = (Button) findViewById(R.id.downloadseller);
        buttonDownLoadSellers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkPrevoiusOpeation()
                        && checkPara() && (checkSecurity())) {
                    if (!PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS)) {
                        PermissionUtils.requestPermission(MarketingActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS},
                                6);
                    } else {
                        CommonUtils.hideSoftInput(MarketingActivity.this);
                        // Setting the flag before the request goes out makes a second tap during
                        // the pending HTTP call hit the busy check.
                        mInProgress = true;
                        // Persists the typed values before the request reads them again through
                        // GetDownloadCount and GetDownloadPageIndex.
                        SaveDownloadCount();
                        try {
                            DownloadSellersOnClick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        });
        Button buttonDownLoadOrders = (Button) findViewById(R.id.downloadorder);
        buttonDownLoadOrders.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkPrevoiusOpeation()
                        && checkPara() && (checkSecurity())) {
                    if (!PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS)) {
                        PermissionUtils.requestPermission(MarketingActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS},
                                7);
                    } else {
                        CommonUtils.hideSoftInput(MarketingActivity.this);
                        mInProgress = true;
                        SaveDownloadCount();
                        try {
                            DownloadOrdersOnClick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // There is no checkSecurity here because the marketing request authenticates through
        // addAuthPara and the common URL parameters and never uses the partner credentials.
        Button buttonDownLoadMarketingParent = (Button) findViewById(R.id.downloadmarketing);
        buttonDownLoadMarketingParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkPrevoiusOpeation()
                        && checkPara()) {
                    if (!PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS)) {
                        PermissionUtils.requestPermission(MarketingActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS},
                                8);
                    } else {
                        CommonUtils.hideSoftInput(MarketingActivity.this);
                        SaveDownloadCount();
                        mInProgress = true;
                        // Called on the UI thread; it only builds and starts the asynchronous
                        // request, and the contact writes happen later on a worker.
                        downLoadMarketing();
                    }
                }
            }
        });
        setFocus();
    }


    /**
     * The security image opens the credential screen; every other view is left to the base class
     * handler.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageSecurity) {
            settingSecurity();
        }
        else {
            super.onClick(v);
        }
    }

    protected void settingSecurity() {
        Intent intent = new Intent(this, SecurityActivity.class);
        startActivity(intent);
    }

    /**
     * The == tests compare references with the empty literal, which matches the field defaults and
     * the fallback that LoadSecuritySetting passes to getString when no credential is saved.
     */
    protected boolean checkSecurity() {
        boolean ret = true;
        if ("" == mParterId) {
            super.showTip(R.string.pleasesettingsecurity);
            ret = false;
        } else if ("" == mSecurityKey) {
            super.showTip(R.string.pleasesettingsecurity);
            ret = false;
        }

        return ret;
    }

    /**
     * Returns false and shows the wait tip while mInProgress is set.
     */
    protected boolean checkPrevoiusOpeation() {
        boolean ret = !mInProgress;
        if (!ret) {
            super.showTip(R.string.waitforpreviousoperation);
        }
        return ret;
    }

    /**
     * Parses the trimmed page index text; empty or non-numeric input yields 0, which checkPara
     * rejects. For example " 3 " gives 3 and "abc" gives 0.
     */
    private  int getPageIndex() {
        EditText pageIndexCountText = (EditText) findViewById(R.id.downloadpageindex);
        String strPageIndexCount = pageIndexCountText.getText().toString();
        int pageIndex = 0;
        try {
            pageIndex = Integer.parseInt(strPageIndexCount.trim());
        } catch (Exception e) {
        }
        return pageIndex;
    }

    /**
     * Same parsing for the page size field: "50" gives 50, and an empty field gives 0.
     */
    private int getPageSize() {
        EditText smsCountText = (EditText) findViewById(R.id.downloadcount);
        String strSmsCouont = smsCountText.getText().toString();
        int pageSize = 0;
        try {
            pageSize = Integer.parseInt(strSmsCouont.trim());
        } catch (Exception e) {
        }
        return pageSize;
    }

    /**
     * Loads the saved flag into the field and the switch; the listener only updates the field, and
     * the flag is written back the next time SaveDownloadCount runs.
     */
    private void initCheckRepeated() {
        SharedPreferences settings = getSharedPreferences(SETTING_INFOS, 0);
        boolean checkRepeated = settings.getBoolean(CHECKREPEATED, false);
        mCheckRepeated = checkRepeated;
        SwitchView switchViewCheck = (SwitchView) findViewById(R.id.switchviewCheck);
        switchViewCheck.setSwitchStatus(mCheckRepeated);
        switchViewCheck.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean open) {
                mCheckRepeated = open;
            }
        });
    }

    private boolean checkRepeated() {
        return mCheckRepeated;
    }

    /**
     * The page size is checked first, so with both fields at 0 only the page size tip appears.
     */
    protected boolean checkPara() {
        boolean ret = true;
        int pageSize = getPageSize();
        int pageIndex = getPageIndex();
        if (pageSize <= 0) {
            super.showTip(R.string.inputpagesize);
            ret = false;
        } else if (pageIndex <= 0) {
            super.showTip(R.string.inputpageindex);
            ret = false;
        }
        return ret;
    }

    /**
     * Stores the parsed numbers rather than the raw text, so a field holding "abc" is saved as
     * "0". Each value is committed separately and also copied into the matching member field.
     */
    protected void SaveDownloadCount() {
        SharedPreferences settings = getSharedPreferences(SETTING_INFOS, 0);
        int pageSize = getPageSize();
        String strPageSize = String.valueOf(pageSize);
        settings.edit().putString(DOWNLOADCOUNT, strPageSize).commit();
        mDownloadCount = pageSize;
        int pageIndex = getPageIndex();
        String strPageIndex = String.valueOf(pageIndex);
        settings.edit().putString(DOWNLOADPAGEINDEX, strPageIndex).commit();
        mDownloadPageIndex = pageIndex;
        boolean checkRepeated = mCheckRepeated;
        settings.edit().putBoolean(CHECKREPEATED, checkRepeated).commit();
    }

    /**
     * Rereads the text field on every call instead of trusting mDownloadCount, so the request uses
     * whatever is typed at that moment.
     */
    protected int GetDownloadCount() {
        int downloadCount = getPageSize();
        mDownloadCount = downloadCount;
        return mDownloadCount;
    }

    protected int GetDownloadPageIndex() {
        int pageIndex = getPageIndex();
        mDownloadPageIndex = pageIndex;
        return mDownloadPageIndex;
    }

    /**
     * Credentials are read under the keys PARTNER_ID and SECURITY_CODE from the same preferences
     * file, with the empty literal as the fallback when a key is absent.
     */
    protected void LoadSecuritySetting() {
        SharedPreferences settings = getSharedPreferences(SETTING_INFOS, 0);
        String partnerId = settings.getString("PARTNER_ID", "");
        mParterId = partnerId;
        String securityCode = settings.getString("SECURITY_CODE", "");
        mSecurityKey = securityCode;
    }

    /**
     * For an absent key getString returns the passed literal, so the != checks route to the
     * default branch and the fields show 100 and 1.
     */
    protected void LoadSettings() {
        SharedPreferences settings = getSharedPreferences(SETTING_INFOS, 0);
        LoadSecuritySetting();
        String downloadCount = settings.getString(DOWNLOADCOUNT, "");
        EditText smsDownloadText = (EditText) findViewById(R.id.downloadcount);
        if ("" != downloadCount) {
            // Saved values always come from String.valueOf of an int, so they parse.
            mDownloadCount = Integer.parseInt(downloadCount);
            smsDownloadText.setText(downloadCount);
        } else {
            smsDownloadText.setText(String.valueOf(mDownloadCount));
        }
        String downloadPageIndex = settings.getString(DOWNLOADPAGEINDEX, "");
        EditText smsPageIndexText = (EditText) findViewById(R.id.downloadpageindex);
        if ("" != downloadPageIndex) {
            mDownloadPageIndex = Integer.parseInt(downloadPageIndex);
            smsPageIndexText.setText(downloadPageIndex);
        } else {
            smsPageIndexText.setText(String.valueOf(mDownloadPageIndex));
        }

        initCheckRepeated();
    }

    /**
     * Turns any exception raised while building or starting the marketing request into a status
     * line posted through mHandler, carrying the exception's message.
     */
    private void downLoadMarketing() {
        try {
            DownloadMarktingParent();
        } catch (ClientProtocolException e) {
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage());
            m.sendToTarget();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage());
            m.sendToTarget();
        } catch (JSONException e) {
            //内部异常
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage());
            m.sendToTarget();
            e.printStackTrace();
        } catch (InterruptedException e) {
            //线程内部异常
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage());
            m.sendToTarget();
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage());
            m.sendToTarget();
        } catch (Exception e) {
            //内部异常
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage());
            m.sendToTarget();
        }
    }

    protected void ShowTotalProgress(String status) {

    }

    /**
     * Prefixes the status with the current time as HH:mm:ss, so "done" shown at 14:05:09 reads
     * "14:05:09 done". It must run on the main thread; worker threads reach it through mHandler.
     */
    protected void ShowDownloadStatus(String status) {
        TextView textView = (TextView) findViewById(R.id.download_status);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
        String time = df.format(new Date(System.currentTimeMillis()));// 当前系统时间
        textView.setText(time + " " + status);
    }

    protected void ShowSentSmsContent(String smsContent) {

    }

    /**
     * Posts a start line, builds a GET URL carrying the command code, partner id, hashed key, page
     * size and page, and sends it asynchronously. On success it starts MyProcessSellerThread with
     * the body; on failure it shows the network error and clears mInProgress so the user can
     * retry.
     */
    protected void DownloadSellersOnClick() throws ClientProtocolException, IOException, JSONException, InterruptedException, IllegalArgumentException {
        String status = "开始下载老师信息";
        Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, status);
        m.sendToTarget();

        String host =super.getHostIp();
        int command = Define.Command.DownloadSellerInfo.getCode();
        String partnerId = mParterId;
        String securityKey = mSecurityKey;
        int downloadCount = GetDownloadCount();
        int downloadPageIndex = GetDownloadPageIndex();
        // Only the digest from Security.md5 goes into the URL; the stored key itself is not sent.
        String md5SecurityKey = Security.md5(securityKey);
        // With page size 100 and page 1, the formatted query ends in pageSize=100&page=1.
        String url = "https://%s/http/my?command=%d&partnerid=%s&securitykey=%s&pageSize=%d&page=%d";
        url = String.format(url, host, command, partnerId, md5SecurityKey, downloadCount, downloadPageIndex);
        AsyncHttpClient client = new AsyncHttpClient();
        addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Parsing and contact writes run on a new thread rather than in this callback
                // because they make many provider calls and sleep between records.
                MyProcessSellerThread myThread = new MyProcessSellerThread();
                myThread.setResponse(response);
                // Kept in mThread so preFinished can interrupt the run.
                MarketingActivity.this.mThread = new Thread(myThread);
                MarketingActivity.this.mThread.start();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                MarketingActivity.this.ShowDownloadStatus(getResources().getString(R.string.error_network_problem));
                mInProgress = false;
            }

        });
    }

    /**
     * Same flow as DownloadSellersOnClick with the order command, ending in MyProcessOrderThread
     * on success.
     */
    protected void DownloadOrdersOnClick() throws ClientProtocolException, IOException, JSONException, InterruptedException, IllegalArgumentException {
        String status = "开始下载客户信息";
        Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, status);
        m.sendToTarget();

        int command = Define.Command.DownloadOrderInfo.getCode();
        AsyncHttpClient client = new AsyncHttpClient();
        addLanguageParameter(client);
        String host = super.getHostIp();
        String partnerId = mParterId;
        String securityKey = mSecurityKey;
        int downloadCount = GetDownloadCount();
        int downloadPageIndex = GetDownloadPageIndex();
        String md5SecurityKey = Security.md5(securityKey);
        String url = "https://%s/http/my?command=%d&partnerid=%s&securitykey=%s&pageSize=%d&page=%d";
        url = String.format(url, host, command, partnerId, md5SecurityKey, downloadCount, downloadPageIndex);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                MyProcessOrderThread myThread = new MyProcessOrderThread();
                myThread.setResponse(response);
                MarketingActivity.this.mThread = new Thread(myThread);
                MarketingActivity.this.mThread.start();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                MarketingActivity.this.ShowDownloadStatus(getResources().getString(R.string.error_network_problem));
                mInProgress = false;
            }

        });
    }

    /**
     * Expects a JSON object with resultId, list, recordCount and totalCount; resultId 0 means
     * success, and any other value shows resultDesc instead. Each list item is matched by mobile
     * and then by work phone, then added or updated and reported. A missing key makes getString
     * throw JSONException, which ends the whole loop, and records already written stay written.
     */
    private void ProcessSellers(byte[] response) throws JSONException, InterruptedException {
        String text = new String(response);
        JSONObject result = new JSONObject(text);
        int resultId = result.getInt("resultId");
        if (0 == resultId) {
            JSONArray items = (JSONArray) result.get("list");
            int itemCount = items.length();
            int recordCount = result.getInt("recordCount");
            int totalCount = result.getInt("totalCount");
            String log = "[%d]项信息被获取到。";
            log = String.format(log, itemCount);
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, log);
            m.sendToTarget();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = (JSONObject) items.opt(i);
                String sellerCode = item.getString("sellerCode");
                String mobile = item.getString("mobile");
                String phone = item.getString("phone");
                String name = item.getString("name");
                String location = item.getString("location");
                String qq = item.getString("qq");
                String weChat = item.getString("weChat");
                String urlThumbnail = item.getString("urlThumbnail");
                String photoMd5 = item.getString("md5");

                if (null == mobile) {
                    mobile = "";
                }
                if (null == phone) {
                    phone = "";
                }
                if (null == qq) {
                    qq = "";
                }
                if (null == weChat) {
                    weChat = "";
                }
                if (null == sellerCode) {
                    sellerCode = "";
                }
                if (null == urlThumbnail) {
                    urlThumbnail = "";
                }
                if (null == photoMd5) {
                    photoMd5 = "";
                }

                // The lookup uses the numbers as received, before the mobile falls back to the
                // phone below.
                String contactId = getContactId3(mobile, phone);

                ContactInfo info = new ContactInfo();
                info.target = MarketingActivity.this.ToSeller;
                // A seller without a mobile gets the fixed number in both slots, so mobile "" and
                // phone "0101" produce a contact whose mobile and phone are both "0101".
                if (mobile.equals("")) {
                    mobile = phone;
                }
                info.sellerCode = sellerCode;
                info.mobile = mobile;
                // The display name is the name followed directly by the seller code; for example,
                // name "A" and code "7" give "A7".
                info.name = name + sellerCode;
                info.phone = phone;
                info.location = location;
                info.qq = qq;
                info.weChat = weChat;
                info.thumbnailDownloadPath = urlThumbnail;
                info.photoMd5 = photoMd5;

                if (contactId.equals("")) {
                    AddContact(info);
                    log = "[%d/%d/%d老师]%s,%s已被添加到手机联系人中";
                    log = String.format(log, i + 1, itemCount, totalCount, name, mobile);
                    m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, log);
                    m.sendToTarget();
                } else {
                    // Reads the checksum stored on the existing contact so updateContact can skip
                    // replacing a photo whose checksum has not changed.
                    info.exsitPhotoMd5 = getContactFieldValueOfCustomIm(contactId);
                    updateContact(contactId, info);
                    log = "[%d/%d/%d老师]%s,%s已更新";
                    log = String.format(log, i + 1, itemCount, recordCount, name, mobile);
                }
                m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, log);
                m.sendToTarget();
                Log.v(TAG, log);
                // There is no pause after the item at index recordCount − 1; with recordCount 20,
                // the sleep is skipped after i = 19.
                if (i != (recordCount - 1)) {
                    Thread.sleep(CONTACT_OP_INTERVAL);
                }
            }
            log = "完毕,[%d]项老师已更新或增加。";
            log = String.format(log, itemCount);
            m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, log);
            m.sendToTarget();
        } else {
            // On the failure path, the server's description is shown as the status line.
            String resultDesc = (String) result.get("resultDesc");
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, resultDesc);
            m.sendToTarget();
        }
    }

    /**
     * Same response shape and flow as ProcessSellers, but order contacts carry no seller code or
     * photo, and each add or update posts exactly one status line.
     */
    private void ProcessOrders(byte[] response) throws JSONException, InterruptedException {
        String text = new String(response);
        JSONObject result = new JSONObject(text);
        int resultId = result.getInt("resultId");
        if (0 == resultId) {
            int recordCount = result.getInt("recordCount");
            int totalCount = result.getInt("totalCount");
            JSONArray items = (JSONArray) result.get("list");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = (JSONObject) items.opt(i);
                String mobile = item.getString("mobile");
                String phone = item.getString("phone");
                String name = item.getString("name");
                String location = item.getString("location");
                String subjectName = item.getString("subjectName");
                String qq = item.getString("qq");
                String weChat = item.getString("weChat");

                if (null == mobile) {
                    mobile = "";
                }
                if (null == phone) {
                    phone = "";
                }
                if (null == qq) {
                    qq = "";
                }
                if (null == weChat) {
                    weChat = "";
                }

                String contactId = getContactId3(mobile, phone);

                ContactInfo info = new ContactInfo();
                info.target = MarketingActivity.this.ToOrder;
                // The display name joins name, subject and location with underscores; for example,
                // "A", "Math" and "X" give "A_Math_X".
                info.name = name + "_" + subjectName + "_" + location;
                info.mobile = mobile;
                info.phone = phone;
                info.location = location;
                info.qq = qq;
                info.weChat = weChat;

                String log;
                if (contactId.equals("")) {
                    AddContact(info);
                    log = "[%d/%d/%d客户]%s,%s已添加手机联系人中";
                    log = String.format(log, i + 1, recordCount, totalCount, name, mobile);
                } else {
                    updateContact(contactId, info);
                    log = "[%d/%d/%d客户]%s,%s已更新";
                    log = String.format(log, i + 1, recordCount, totalCount, name, mobile);
                }
                Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, log);
                m.sendToTarget();
                if (i != (recordCount - 1)) {
                    Thread.sleep(CONTACT_OP_INTERVAL);
                }
            }
            String log = "完毕,[%d]项客户已更新或增加。";
            // The final count is recordCount from the response, not the number of items looped
            // over.
            log = String.format(log, recordCount);
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, log);
            m.sendToTarget();
        } else {
            String resultDesc = (String) result.get("resultDesc");
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, resultDesc);
            m.sendToTarget();
        }
    }

    /**
     * Unlike the other two downloads, the command, count and page travel as request parameters,
     * and the URL gets the shared parameters from appendCommonUrlPara; no partner credentials are
     * involved. Success starts MyProcessMarketingThread, and failure clears mInProgress.
     */
    protected void DownloadMarktingParent() throws ClientProtocolException, IOException, JSONException, InterruptedException, IllegalArgumentException {
        String status = "开始下载营销(家长)信息";
        Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, status);
        m.sendToTarget();

        super.getHostIp();
        String command = "getmarktingparentinfolist";
        int downloadCount = GetDownloadCount();
        int downloadPageIndex = GetDownloadPageIndex();
        AsyncHttpClient client = new AsyncHttpClient();
        addLanguageParameter(client);
        String url = "https://%s/http/my";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);
        RequestParams params = new RequestParams();
        params.put("command", command);
        super.addAuthPara(params);
        params.put("count", downloadCount);
        params.put("page", downloadPageIndex);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                MyProcessMarketingThread myThread = new MyProcessMarketingThread();
                myThread.setResponse(response);
                MarketingActivity.this.mThread = new Thread(myThread);
                MarketingActivity.this.mThread.start();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                MarketingActivity.this.ShowDownloadStatus(getResources().getString(R.string.error_network_problem));
                mInProgress = false;
            }

        });
    }

    /**
     * Each record can yield up to two contacts, one per non-empty mobile, each named after the
     * WeChat name beside that number. A record with neither number writes nothing and posts
     * nothing. recordCount serves as the total in every progress line and in the final summary.
     */
    private void ProcessMarketing(byte[] response) throws JSONException, InterruptedException {
        String text = new String(response);
        JSONObject result = new JSONObject(text);
        int resultId = result.getInt("resultId");
        if (0 == resultId) {
            int recordCount = result.getInt("recordCount");
            JSONArray items = (JSONArray) result.get("list");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = (JSONObject) items.opt(i);
                String name = item.getString("name");
                String mobileOne = item.getString("mobileOne");
                String weChatNameOne = item.getString("weChatNameOne");
                String mobileTwo = item.getString("mobileTwo");
                String weChatNameTwo = item.getString("weChatNameTwo");
                if (null == mobileOne) {
                    mobileOne = "";
                }
                // Empty numbers are skipped here, so ProccessMarketingItem is only called with a
                // non-empty mobile.
                if (!mobileOne.equals("")) {
                    int processResult = ProccessMarketingItem(mobileOne, weChatNameOne);
                    notifyMarketingLog(processResult, name, mobileOne, i, recordCount);
                }
                if (null == mobileTwo) {
                    mobileTwo = "";
                }
                if (!mobileTwo.equals("")) {
                    int processResult = ProccessMarketingItem(mobileTwo, weChatNameTwo);
                    notifyMarketingLog(processResult, name, mobileTwo, i, recordCount);
                }
                // Sleeps once per record, not once per number, so a record with two numbers writes
                // both back to back.
                if (i != (recordCount - 1)) {
                    Thread.sleep(CONTACT_OP_INTERVAL);
                }
            }
            String log = "完毕,[%d]项营销数据已更新或增加。";
            log = String.format(log, recordCount);
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, log);
            m.sendToTarget();
        } else {
            String resultDesc = (String) result.get("resultDesc");
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, resultDesc);
            m.sendToTarget();
        }
    }

    /**
     * Result 1 is reported as an add and any other value as an update; the index is shown
     * one-based, so i = 0 with recordCount 30 reads 1/30.
     */
    private void notifyMarketingLog(int processResult, String name, String mobile, int i, int recordCount) {
        String ret;
        if(1 == processResult){
            ret = "[%d/%d营销]%s,%s已添加。";
            ret = String.format(ret, i + 1, recordCount, name, mobile);
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, ret);
            m.sendToTarget();
        }
        else{
            ret = "[%d/%d营销]%s,%s已更新。";
            ret = String.format(ret, i + 1, recordCount, name, mobile);
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, ret);
            m.sendToTarget();
        }
    }

    /**
     * Looks for an existing contact only when the duplicate-check switch is on, and then only by
     * mobile; with the switch off, every call inserts a new contact. Returns 1 after an insert and
     * 2 after an update.
     */
    private int ProccessMarketingItem(String mobile, String name) {

        ContactInfo info = new ContactInfo();
        info.target = MarketingActivity.this.ToMarkeing;
        info.name = name;
        info.mobile = mobile;
        info.phone = "";
        String contactId = "";
        if (checkRepeated()) {
            contactId = getContactId3(mobile, "");
        }
        int ret = 0;
        if (contactId.equals("")) {
            AddContact(info);
            ret = 1;
        } else {
            updateContact(contactId, info);
            ret = 2;
        }
        return ret;
    }

    /**
     * Walks every contact and queries its phone rows one contact at a time, returning the contact
     * _ID of the first row whose number equals either argument as text, or "" when none does. Rows
     * with an empty number are skipped, so passing "" for one argument never matches on it.
     */
    public String GetContactId2(String mobile, String fixedPhone) {
        String contactId = "";
        boolean exist = false;

        ContentResolver contentResolver = this.getBaseContext().getContentResolver();
        // Same URI as ContactsContract.Contacts.CONTENT_URI.
        Uri uri = Uri.parse("content://com.android.contacts/contacts");
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        while (cursor.moveToNext()) {
            // 获取id ：
            String exsitContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // 获取数据:
            Cursor phones = contentResolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + exsitContactId, null, null);
            while (phones.moveToNext()) {
                String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
                if (!"".equals(phoneNumber)) {
                    if (phoneNumber.equals(mobile) || phoneNumber.equals(fixedPhone)) {
                        contactId = exsitContactId;
                        exist = true;
                        break;
                    }
                }
            }
            phones.close();
            // Stops scanning contacts once the inner loop has found a match.
            if (true == exist) {
                break;
            }
        }
        //关闭资源
        cursor.close();

        return contactId;
    }

    /**
     * Returns a raw contact id, the form that updateContact and getContactFieldValueOfCustomIm
     * expect. It first looks for a mobile-type phone row whose number equals mobile; only if that
     * finds nothing does it look for a work-type row equal to fixedPhone. Results are sorted by
     * raw contact id, so with several matches the lowest id wins, and no match gives "".
     */
    public String getContactId3(String mobile, String fixedPhone) {
        String ret = "";
        boolean find = false;
        if (!mobile.equals("")) {
            String where =
                    Phone.MIMETYPE + " = ? AND "
                            + Phone.TYPE + "=? AND "
                            + Phone.NUMBER + "=?";

            // The number is bound as a selection argument and compared with =, so matching is
            // exact text: "12 34" and "1234" do not match each other.
            String[] params = new String[]{Phone.CONTENT_ITEM_TYPE, String.valueOf(Phone.TYPE_MOBILE), mobile};
            Cursor c = getContentResolver().query(Phone.CONTENT_URI,
                    new String[]{
                            Phone.RAW_CONTACT_ID,
                            Phone.NUMBER},
                    where,
                    params,
                    Phone.RAW_CONTACT_ID
            );
            if (c != null) {
                if (c.moveToFirst()) {
                    ret = c.getString(0);
                    find = true;
                    Log.v("contactid", ret);
                }
            }
            c.close();
        }

        if (!find) {
            // An empty fixedPhone skips the second query, so with both numbers empty the result is
            // "".
            if (!fixedPhone.equals("")) {
                String where =
                        Phone.MIMETYPE + " = ? AND "
                                + Phone.TYPE + "=? AND "
                                + Phone.NUMBER + "=?";

                String[] params = new String[]{Phone.CONTENT_ITEM_TYPE,
                        String.valueOf(Phone.TYPE_WORK),
                        fixedPhone};
                Cursor c = getContentResolver().query(Phone.CONTENT_URI,
                        new String[]{
                                Phone.RAW_CONTACT_ID,
                                Phone.DISPLAY_NAME,
                                Phone.NUMBER},
                        where,
                        params,
                        Phone.RAW_CONTACT_ID
                );
                if (c != null) {
                    if (c.moveToFirst()) {
                        ret = c.getString(0);
                        Log.v("contactid", ret);
                    }
                }
                c.close();
            }
        }


        return ret;
    }

    /**
     * Inserts an empty raw contact to get its id, then adds one data row per non-empty field
     * through ContactUtil. Name, mobile and phone are written for every target; QQ and WeChat only
     * for sellers and orders; and the checksum IM row and the photo only for sellers while
     * mEnablePhoto is true.
     */
    public void AddContact(ContactInfo info) {
        //首先像RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
        ContentValues values = new ContentValues();
        Uri rawContactUri = this.getBaseContext().getContentResolver().insert(RawContacts.CONTENT_URI, values);
        // ContentUris.parseId takes the trailing numeric segment of the returned URI as the new
        // raw contact id.
        long rawContactId = ContentUris.parseId(rawContactUri);
        String rawContactIdString = String.valueOf(rawContactId);
        String value;
        value = info.name;
        if (!value.equals("")) {
            ContactUtil.insertGivenName(this, rawContactIdString, value);
        }

        value = info.mobile;
        if (!value.equals("")) {
            ContactUtil.insertMobile(this, rawContactIdString, value);
        }

        value = info.phone;
        if (!value.equals("")) {
            ContactUtil.insertPhone(this, rawContactIdString, value);
        }

        if ((MarketingActivity.this.ToSeller == info.target) ||
                (MarketingActivity.this.ToOrder == info.target)) {
            value = info.weChat;
            if (!value.equals("")) {
                ContactUtil.insertWeChat(this, rawContactIdString, value);
            }

            value = info.qq;
            if (!value.equals("")) {
                ContactUtil.insertQq(this, rawContactIdString, value);
            }
        }

        if (mEnablePhoto && (MarketingActivity.this.ToSeller == info.target)) {
            value = info.photoMd5;
            if (!value.equals("")) {
                ContactUtil.insertMyIm(this, rawContactIdString, value);
            }
            value = info.thumbnailDownloadPath;
            if (!value.equals("")) {
                ContactUtil.insertPhoto(this, rawContactIdString, value);
            }
        }
    }

    /**
     * Returns DATA1 of the IM data row on this raw contact whose type column is 0, whose DATA3 and
     * DATA6 are both MyIm and whose protocol column is -1, which is where AddContact and
     * updateContact store the seller photo checksum. With several matching rows the last one read
     * wins; with none the result is "".
     */
    private String getContactFieldValueOfCustomIm(String rawContactId) {
        String ret = "";
        String rawContactIdColumnName = ContactsContract.Data.RAW_CONTACT_ID;
        String mimeTypeColumnName = ContactsContract.Data.MIMETYPE;
        String dataTypeColumnName = ContactsContract.Data.DATA2;

        String imTypeColumnName = ContactsContract.Data.DATA5;
        String labelColumnName = ContactsContract.Data.DATA6;
        String selection = rawContactIdColumnName + "=? AND "
                + mimeTypeColumnName + " = ? AND "
                + dataTypeColumnName + "=? AND "
                + ContactsContract.Data.DATA3 + "=? AND "
                + imTypeColumnName + "=? AND "
                + labelColumnName + "=?";
        // 自定义IM协议(-1)下标签为MyIm的记录
        String[] selectionArgs = new String[]{
                rawContactId,
                "vnd.android.cursor.item/im",
                String.valueOf(0),
                "MyIm",
                String.valueOf(-1),
                "MyIm"};
        String sortOrder = ContactsContract.Data.RAW_CONTACT_ID;
        Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                sortOrder);
        while (c.moveToNext()) {
            // The display name is read only for the log line below.
            String dn = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            ret = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
            Log.v("DISPLAY NAME", dn);
        }
        c.close();
        return ret;
    }

    /**
     * Looks among the phone rows of the raw contact for type 0 with DATA3 equal to CustomPhotoMd5,
     * and returns DATA1 of the last match, or "" when none exists.
     */
    private String getContactFieldValue(String rawContactId) {
        String ret = "";
        String rawContactIdColumnName = ContactsContract.Data.RAW_CONTACT_ID;
        String mimeTypeColumnName = ContactsContract.Data.MIMETYPE;
        String dataTypeColumnName = ContactsContract.Data.DATA2;

        String selection = rawContactIdColumnName + "=? AND "
                + mimeTypeColumnName + " = ? AND "
                + dataTypeColumnName + "=? AND "
                + ContactsContract.Data.DATA3 + "=?";
        String[] selectionArgs = new String[]{
                rawContactId,
                Phone.CONTENT_ITEM_TYPE,
                String.valueOf(0),
                CustomPhotoMd5};
        String sortOrder = ContactsContract.Data.RAW_CONTACT_ID;
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                sortOrder);
        while (c.moveToNext()) {
            String dn = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            ret = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
            Log.v("DISPLAY NAME", dn);
        }
        return ret;
    }

    /**
     * For each field, queues an update when a row already exists and inserts one at once when it
     * does not; the queued updates are applied together in one applyBatch at the end. Unlike
     * AddContact, empty values are passed on too, so a seller without a phone still reaches
     * updatePhone or insertPhone with "".
     */
    private void updateContact(String id, ContactInfo info) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String value;

        value = info.name;
        if (ContactUtil.exsitGivenName(this, id)) {
            ContactUtil.updateGivenName(id, value, ops);
        } else {
            ContactUtil.insertGivenName(this, id, value);
        }

        value = info.mobile;
        if (ContactUtil.exsitMobile(this, id)) {
            ContactUtil.updateMobile(id, value, ops);
        } else {
            ContactUtil.insertMobile(this, id, value);
        }

        value = info.phone;
        if (ContactUtil.exsitPhone(this, id)) {
            ContactUtil.updatePhone(id, value, ops);
        } else {
            ContactUtil.insertPhone(this, id, value);
        }

        if ((MarketingActivity.this.ToSeller == info.target) ||
                (MarketingActivity.this.ToOrder == info.target)) {
            value = info.qq;
            if (ContactUtil.exsitQq(this, id)) {
                ContactUtil.updateQq(id, value, ops);
            } else {
                ContactUtil.insertQq(this, id, value);
            }

            value = info.weChat;
            if (ContactUtil.exsitWeChat(this, id)) {
                ContactUtil.updateWeChat(id, value, ops);
            } else {
                ContactUtil.insertWeChat(this, id, value);
            }
        }

        // For seller photos, the checksum row is always written, but the photo is touched only
        // when both the checksum and the thumbnail URL are non-empty.
        if (mEnablePhoto && (MarketingActivity.this.ToSeller == info.target)) {
            value = info.photoMd5;
            if (ContactUtil.exsitMyIm(this, id)) {
                ContactUtil.updateMyIm(id, value, ops);
            } else {
                ContactUtil.insertMyIm(this, id, value);
            }

            String photoMd5 = info.photoMd5;
            if (!photoMd5.equals("")) {
                if (!info.thumbnailDownloadPath.equals("")) {
                    value = info.thumbnailDownloadPath;
                    boolean exist = ContactUtil.exsitPhoto(this, id);
                    if (exist) {
                        // An existing photo is replaced only when the new checksum differs,
                        // ignoring case, from the one read before the update; "ABC" against "abc"
                        // counts as unchanged.
                        boolean diff = !photoMd5.equalsIgnoreCase(info.exsitPhotoMd5);
                        if (diff) {
                            ContactUtil.updatePhoto(this, id, value, ops);
                        }
                    } else {
                        ContactUtil.insertPhoto(this, id, value);
                    }
                }
            }
        }

        // 统一批量提交更新
        try {
            // The batch runs the queued updates in order; the inserts above were not added to ops,
            // so they are not part of it. Any exception from the batch becomes one status line
            // naming the contact.
            this.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            String log = "\ufffd\ufffd\ufffd\ufffd%s %s\u02b1\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3";
            // Fills the two %s slots with the contact's name and mobile.
            log = String.format(log, info.name, info.mobile);
            Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD, log);
            m.sendToTarget();
        }
    }

    /**
     * Uses PhoneLookup, whose filter URI matches by phone number rather than by the exact text
     * comparison getContactId3 uses; returns true when at least one contact matches. The finally
     * block closes the cursor whichever way the method returns.
     */
    public boolean contactExists(String number) {
        Context context = this.getBaseContext();
        // number is the phone number
        Uri lookupUri = Uri.withAppendedPath(
                PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME};
        Cursor cur = context.getContentResolver().query(
                lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Interrupting the worker makes its current or next sleep throw InterruptedException, which
     * the Runnable catches before clearing mInProgress.
     */
    @Override
    protected void preFinished() {
        if (mInProgress && null != mThread) {
            mThread.interrupt();
        }
    }

    /**
     * While a download runs, back shows the not-finished alert instead of closing the screen; the
     * return value is always true.
     */
    @Override
    protected boolean processBack() {
        if (mInProgress) {
            int tag = 0;
            showAlertDialog(this, (String) getResources().getText(R.string.operationnotend), tag);
        } else {
            finish();
        }
        return true;
    }

    /**
     * Handles only the first back press of a hold. While a run is active it shows the alert and
     * returns false, and every other key also returns false without reaching the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (mInProgress) {
                int tag = 0;
                showAlertDialog(this, (String) getResources().getText(R.string.operationnotend), tag);
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }
    /**
     * On grant, repeats the start steps the button would have run and dispatches by request code:
     * 6 for sellers, 7 for orders, 8 for marketing. On denial, a false rationale result shows
     * contact_permission_tips and a true one shows refuse_contact_permission_tips.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CommonUtils.hideSoftInput(MarketingActivity.this);
            mInProgress = true;
            // Persists the fields as the button path does, before the request reads them back.
            SaveDownloadCount();
            switch (requestCode) {
                case 6:
                    try {
                        DownloadSellersOnClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    try {
                        DownloadOrdersOnClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 8:
                    downLoadMarketing();
                    break;
            }
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                Toast.makeText(this,getString( R.string.contact_permission_tips), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.refuse_contact_permission_tips), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Carries a record from the parsers to AddContact and updateContact. Every string defaults to
     * "", so the equals("") checks there never see null unless a caller assigns one, and target
     * defaults to the seller code.
     */
    public class ContactInfo {
        String sellerCode = "";
        String orderCode = "";
        String name = "";
        String mobile = "";
        String phone = "";
        String location = "";
        String qq = "";
        String weChat = "";
        String thumbnailDownloadPath = "";
        String photoMd5 = "";
        /**
         * Filled only for sellers being updated, from getContactFieldValueOfCustomIm.
         */
        String exsitPhotoMd5 = "";
        int target = ToSeller;
    }

    public class MessageItem {
        String content;
        String mobile;
        int total;
        int index;
    }

    /**
     * setResponse must be called before the Runnable is started. run clears mInProgress after
     * ProcessSellers returns or throws a JSON or interrupt exception; the clears in the catch
     * blocks repeat the final one.
     */
    public class MyProcessSellerThread implements Runnable {
        byte[] response;

        public void setResponse(byte[] response) {
            this.response = response;
        }

        @Override
        public void run() {
            try {
                ProcessSellers(this.response);
            } catch (JSONException e) {
                mInProgress = false;
                e.printStackTrace();
            } catch (InterruptedException e) {
                mInProgress = false;
                e.printStackTrace();
            }

            mInProgress = false;
        }
    }

    /**
     * Same shape as MyProcessSellerThread, running ProcessOrders on the stored response.
     */
    public class MyProcessOrderThread implements Runnable {
        byte[] response;

        public void setResponse(byte[] response) {
            this.response = response;
        }

        @Override
        public void run() {
            try {
                ProcessOrders(this.response);
            } catch (JSONException e) {
                mInProgress = false;
                e.printStackTrace();
            } catch (InterruptedException e) {
                mInProgress = false;
                e.printStackTrace();
            }

            mInProgress = false;
        }
    }

    /**
     * Same shape as MyProcessSellerThread, running ProcessMarketing on the stored response.
     */
    public class MyProcessMarketingThread implements Runnable {
        byte[] response;
        private String name;

        public void setResponse(byte[] response) {
            this.response = response;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            try {
                ProcessMarketing(this.response);
            } catch (JSONException e) {
                mInProgress = false;
                e.printStackTrace();
            } catch (InterruptedException e) {
                mInProgress = false;
                e.printStackTrace();
            }
            mInProgress = false;
        }
    }
}
