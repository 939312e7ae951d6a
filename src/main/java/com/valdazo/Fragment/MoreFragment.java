/*
 * Shows a fixed menu list in which each row either opens another screen or starts an app update
 * check. initData builds the list only once, and only after onActivityCreated has run while the
 * fragment is visible. The update path runs GetContent, then getServerVerCode, then doUpdate, then
 * showAlertDialog. Confirming the dialog starts the DownLoadAPKUtils service, either at once or
 * from onRequestPermissionsResult after a storage permission request. Both routes read the fileUrl
 * field, which is the state they share.
 */
package com.valdazo.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valdazo.Activity.AboutActivity;
import com.valdazo.Activity.CityListActivity;
import com.valdazo.Activity.ContactUsActivity;
import com.valdazo.Activity.CustomDialog;
import com.valdazo.Activity.FeedbackActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.ReviewedListActivity;
import com.valdazo.Activity.SettingActivity;
import com.valdazo.Activity.WebWrapperActivity;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define;
import com.valdazo.common.DownLoadAPKUtils;
import com.valdazo.common.Helper;
import com.valdazo.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends BaseFragment {
    /**
     * Menu rows built by getData, each a map with ItemImage, ItemId, ItemText, Group and ResId
     * keys; the adapter and the click listener both index it by list position.
     */
    private List<Map<String, Object>> mData;
    /**
     * Set in onActivityCreated; initData returns early while it is false, so the view is not
     * touched before the activity exists.
     */
    private boolean mActivityCreate;
    /**
     * Download address from the last parsed version response; onRequestPermissionsResult reads it
     * because that callback does not receive the dialog's parameter.
     */
    private String fileUrl;
    /**
     * Keeps initData from rebuilding the list and its listener when it is called more than once.
     */
    private boolean mIsInitData;
    /**
     * Held so the permission callback can close the update dialog it opened.
     */
    private CustomDialog customDialog;

    public MoreFragment() {
        super();
    }

    /**
     * Inflates the screen layout without a parent; initData later finds the ListView inside it
     * through mRootView.
     */
    public View initView() {
        return mLayoutInflater.inflate(R.layout.otherlist, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag must be set before initData runs, or that call would return without building
        // the list.
        mActivityCreate = true;
        initData();
    }

    public void initData() {
        super.initData();
        // All three conditions must hold: activity created, fragment visible and list not yet
        // built; otherwise nothing happens.
        if (!mActivityCreate || !mIsVisibleToUser || mIsInitData)
            return;
        mIsInitData = true;
        super.setCustomTitle(R.string.tab_main_more);
        loadSetting();
        ListView list = (ListView) mRootView.findViewById(R.id.otherlist);
        // mData must be filled before the adapter is attached, because getCount and getView read
        // it directly.
        mData = getData();
        MyAdapter adapter = new MyAdapter(mActivity);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The action is chosen by the row's ItemId rather than its position, so rows can
                // be reordered in getData without changing this dispatch; an id matching no branch
                // does nothing.
                int menuId = (Integer) mData.get(position).get("ItemId");
                if (Define.OtherMenuIndex.ReviewHistory.getCode() == menuId) {
                    Intent intent = new Intent(mActivity, ReviewedListActivity.class);
                    startActivity(intent);
                } else if (Define.OtherMenuIndex.Setting.getCode() == menuId) {
                    Intent intent = new Intent(mActivity, SettingActivity.class);
                    startActivity(intent);
                } else if (Define.OtherMenuIndex.SelectCity.getCode() == menuId) {
                    Intent intent = new Intent(mActivity, CityListActivity.class);
                    startActivity(intent);
                } else if (Define.OtherMenuIndex.About.getCode() == menuId) {
                    Intent intent = new Intent(mActivity, AboutActivity.class);
                    startActivity(intent);
                } else if (Define.OtherMenuIndex.ContactUs.getCode() == menuId) {
                    Intent intent = new Intent(mActivity, ContactUsActivity.class);
                    startActivity(intent);
                } else if (Define.OtherMenuIndex.Update.getCode() == menuId) {
                    // Unlike the other rows, Update opens no screen; it starts the asynchronous
                    // version check.
                    GetContent();
                } else if (Define.OtherMenuIndex.Feedback.getCode() == menuId) {
                    Intent intent = new Intent(mActivity, FeedbackActivity.class);
                    startActivity(intent);
                }else if (Define.OtherMenuIndex.Union.getCode() == menuId) {
                    Intent intent = new Intent(mActivity, WebWrapperActivity.class);
                    // The union page address is passed to the web wrapper under the "mUrl" extra.
                    intent.putExtra("mUrl", Helper.getUnionUrl(mActivity));
                    startActivity(intent);
                }
            }
        });
    }

    private void loadSetting() {
    }

    private void GetContent() {
        String url = "https://%s/http/version";
        url = String.format(url, super.getHostIp());
        url = Helper.appendCommonUrlPara(url, mActivity);
        String languageCountry = Helper.getLanguageEnv();
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", languageCountry);
        client.get(url, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Decodes the body with the platform default charset.
                String text = new String(response);
                getServerVerCode(text);
            }
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }

    /**
     * Reads build, version, upgradeContent and fileUrl. A missing key or malformed JSON throws
     * JSONException, which is only printed, so no dialog appears. It returns true in both cases,
     * so the result does not signal success.
     */
    private boolean getServerVerCode(String json) {
        try {
            JSONObject result = new JSONObject(json);
            int newVerCode = result.getInt("build");
            String newVerName = result.getString("version");
            String newVerSummary = result.getString("upgradeContent");
            // Stored in the field as well as passed on, so a later permission callback can still
            // start the download.
            fileUrl = result.getString("fileUrl");
            doUpdate(newVerCode, fileUrl, newVerName, newVerSummary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Offers an update only when the server build is strictly greater than the installed version
     * code. For example, server 12 against installed 11 shows the update dialog; 11 against 11
     * shows the "latest version" tip with the installed version name.
     */
    private void doUpdate(int newVerCode, String fileUrl, String newVerName, String newVerSummary) {
        int vercode = Define.getVerCode(mActivity);
        if (newVerCode > vercode) {
            String tip = getResources().getString(R.string.newversionsumary);
            // The format string receives the new version name and then the summary as its two
            // arguments.
            tip = String.format(tip, newVerName, newVerSummary);
            showAlertDialog(mActivity, tip, fileUrl);
        } else {
            String verName = Define.getVerName(mActivity);
            String tip = getResources().getString(R.string.belatestversion);
            tip = String.format(tip, verName);
            super.showTipDialog(mActivity, tip);
        }
    }

    /**
     * The positive button checks three things in order: network available, storage permission
     * held, then start download. When the network is missing or permission has to be requested,
     * the dialog stays open.
     */
    protected void showAlertDialog(Context context, String message, final String fileUrl) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(R.string.title_alert);
        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!checkNetworkState()) {
                    Toast.makeText(mActivity, R.string.nonethint, Toast.LENGTH_SHORT).show();
                } else if (!PermissionUtils.hasSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The answer arrives in onRequestPermissionsResult under the
                    // moreDownLoadNewVersion request code.
                    PermissionUtils.requestPermissionByFragment(MoreFragment.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtils.moreDownLoadNewVersion);
                } else {
                    dialog.dismiss();
                    Toast.makeText(mActivity, R.string.startdownload, Toast.LENGTH_SHORT).show();
                    Intent updateIntent = new Intent(mActivity, DownLoadAPKUtils.class);
                    // The service receives the download address through the "path" extra.
                    updateIntent.putExtra("path", fileUrl);
                    mActivity.startService(updateIntent);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Saved in the field so onRequestPermissionsResult can dismiss it later.
        customDialog = builder.create();
        customDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the download request code, it closes the update dialog and starts the same download
        // service the positive button would.
        if (requestCode == PermissionUtils.moreDownLoadNewVersion){
            // The null and isShowing checks cover a dialog that was never created or is already
            // closed.
            if(customDialog!=null && customDialog.isShowing()){
                customDialog.dismiss();
            }
            Toast.makeText(mActivity, R.string.startdownload, Toast.LENGTH_SHORT).show();
            Intent updateIntent = new Intent(mActivity, DownLoadAPKUtils.class);
            updateIntent.putExtra("path", fileUrl);
            mActivity.startService(updateIntent);
        }
    }

    /**
     * Returns true only when an active network exists and reports itself available; with no active
     * network it returns false.
     */
    public boolean checkNetworkState() {
        boolean connected = false;
        ConnectivityManager manager = (ConnectivityManager) mActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null)
            connected = networkInfo.isAvailable();
        return connected;
    }

    /**
     * Builds eight rows in a fixed order. Each Group tag controls where the adapter draws
     * separator bars. The adapter draws the icon from ResId, not ItemImage, so for About and
     * Feedback the shown icon is the ResId one.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.reviewedhistory);
        CharSequence tip = getResources().getText(R.string.reviewed_history);
        map.put("ItemId", Define.OtherMenuIndex.ReviewHistory.getCode());
        map.put("ItemText", tip);
        // Rows of one group must stay adjacent: a bar appears whenever a row's group differs from
        // the previous row's, so splitting a group would add an extra bar.
        map.put("Group", "G1");
        map.put("ResId", R.drawable.reviewedhistory);
        menuList.add(map);
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.setting);
        map.put("ItemId", Define.OtherMenuIndex.Setting.getCode());
        map.put("ItemText", getResources().getString(R.string.setting));
        map.put("Group", "G1");
        map.put("ResId", R.drawable.setting);
        menuList.add(map);
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.contactus);
        map.put("ItemId", Define.OtherMenuIndex.ContactUs.getCode());
        map.put("ItemText", getResources().getString(R.string.contactus_info));
        map.put("Group", "G2");
        map.put("ResId", R.drawable.contactus);
        menuList.add(map);
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.grid_about);
        map.put("ItemId", Define.OtherMenuIndex.About.getCode());
        map.put("ItemText", getResources().getString(R.string.about));
        map.put("Group", "G2");
        map.put("ResId", R.drawable.about);
        menuList.add(map);
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.feedback);
        map.put("ItemId", Define.OtherMenuIndex.Feedback.getCode());
        map.put("ItemText", getResources().getString(R.string.feedback));
        map.put("Group", "G3");
        map.put("ResId", R.drawable.commentapp);
        menuList.add(map);
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.selectcity);
        map.put("ItemId", Define.OtherMenuIndex.SelectCity.getCode());
        map.put("ItemText", getResources().getString(R.string.select_city));
        map.put("Group", "G3");
        map.put("ResId", R.drawable.selectcity);
        menuList.add(map);
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.update);
        map.put("ItemId", Define.OtherMenuIndex.Update.getCode());
        map.put("ItemText", getResources().getString(R.string.checkupdate));
        map.put("Group", "G4");
        map.put("ResId", R.drawable.update);
        menuList.add(map);
        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.union);
        map.put("ItemId", Define.OtherMenuIndex.Union.getCode());
        map.put("ItemText", getResources().getString(R.string.union));
        map.put("Group", "G5");
        map.put("ResId", R.drawable.union);
        menuList.add(map);
        return menuList;
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
     */
    public final class ViewHolder {
        public ImageView icon;
        public TextView itemname;
        public LinearLayout bar;
    }

    /**
     * Reads the enclosing fragment's mData directly, so it always reflects whatever list that
     * field holds.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mData.size();
        }

        /**
         * Returns the boxed position rather than the row map; row data is reached through mData,
         * as the click listener does.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; otherwise the holder stored
            // in its tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.otherlistitem, null);
                holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.bar = (LinearLayout) convertView.findViewById(R.id.sepbar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A separator bar is shown where a new menu group starts
            String currGroupName = (String) mData.get(position).get("Group");
            String preGroupName = "";
            // The first row is compared with "", so it always gets a bar. For groups G1, G1, G2,
            // bars show at positions 0 and 2 only.
            if (position > 0)
                preGroupName = (String) mData.get(position - 1).get("Group");
            if (!currGroupName.equalsIgnoreCase(preGroupName)) {
                holder.bar.setVisibility(View.VISIBLE);
            } else {
                holder.bar.setVisibility(View.GONE);
            }
            holder.itemname.setText((String) mData.get(position).get("ItemText"));
            int iconResId = (Integer) mData.get(position).get("ResId");
            // A ResId of 0 leaves the icon untouched, so a recycled row would keep the previous
            // row's image.
            if (iconResId != 0)
                holder.icon.setImageResource(iconResId);
            return convertView;
        }
    }
}
