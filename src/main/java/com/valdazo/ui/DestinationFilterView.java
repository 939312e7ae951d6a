/*
 * Builds a three-column destination picker whose columns are filled from the server one level at a
 * time, and reports the final choice to a Handler. makeView inflates the layout once,
 * getFilterCondition fetches the top level, and tapping a top or second-level row with a nonzero
 * code clears the columns to its right and requests that row's children. All requests go through
 * doGetContent, which numbers them so only the newest reply is drawn; it uses mLevelId and
 * mNextListView to pick the column that reply fills. A pick is posted to the handler as a Message
 * with what set to 7 and the chosen DestinationInfo as obj.
 */
package com.valdazo.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationFilterView
{
    /**
     * Sent in arg2 when a concrete third-level row is picked.
     */
    public static final int BLOCK_SETTED = 16;
    /**
     * Sent in arg1 when the pick sets no block: a code-0 row in the first two columns, or the
     * third column's no-preference row.
     */
    public static final int BLOCK_NOT_SETTED = 17;
    private View             destinationView;
    private ListView         primaryList;
    private ListView         secondaryList;
    private ListView         thirdList;
    private Context          mContext;
    private Handler          mHandler;
    /**
     * Set once the top-level reply has been shown; while true, getFilterCondition sends nothing
     * and any later top-level reply is ignored.
     */
    private boolean          isDataGetted = false;
    private DestinationAdapter primaryAdapter;
    private DestinationAdapter secondaryAdapter;
    private DestinationAdapter thirdAdapter;
    /**
     * The three column lists are shared by reference with their adapters, so they are cleared and
     * filled in place and never replaced.
     */
    private List<DestinationInfo> primaryData       = new ArrayList<DestinationInfo>();
    private List<DestinationInfo> secondaryData     = new ArrayList<DestinationInfo>();
    private List<DestinationInfo> thirdData         = new ArrayList<DestinationInfo>();
    /**
     * Level id sent with the latest request; the top-level code here marks the latest request as
     * the initial one, which is how onSuccess tells a top-level reply from a child one.
     */
    private int mLevelId = -1;
    /**
     * Column that the latest child request will fill; the top-level request leaves it unchanged
     * because that reply is routed by mLevelId.
     */
    private ListView mNextListView;
    /**
     * Increases with every request; a reply is used only if the number it captured still equals
     * this.
     */
    private int mRequestCount = 0;
    
    public boolean isDataGetted()
    {
        return isDataGetted;
    }

    /**
     * Setting this back to false lets the next getFilterCondition refetch the top level; onSuccess
     * clears primaryData before refilling it, so entries are not doubled.
     */
    public void setDataGetted(boolean isDataGetted)
    {
        this.isDataGetted = isDataGetted;
    }

    public DestinationFilterView(Context context,Handler handler)
    {
        this.mContext = context;
        this.mHandler = handler;
    }
    
    /**
     * Builds the view on the first call only, with each list three fifths of the given height,
     * e.g. 1000 gives 600 and 1001 also gives 600 by integer division; later calls return the same
     * view and ignore height. It must run before the top-level reply arrives, since that reply is
     * drawn through primaryAdapter, which is created here.
     */
    public View makeView(int height)
    {
        if (destinationView == null) {
            int contentHeight = height * 3 / 5;
            getViewFromXml(contentHeight);
        }
        return destinationView;
    }
    
    /**
     * Starts the top-level request unless it has already been shown; repeated calls before the
     * reply arrives each send a new request, and only the last reply is used.
     */
    public void getFilterCondition()
    {
        if (! isDataGetted) {
            getTopList();
        }

    }
    
    /**
     * Only the first column gets an adapter here; the other two get theirs when their first reply
     * arrives. All three share itemClickListener, which tells them apart by view id.
     */
    private void getViewFromXml(int height)
    {
        destinationView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.seller_destination_filter_view, null);

        primaryList = (ListView) destinationView.findViewById(R.id.primary_filter_list);
        secondaryList = (ListView) destinationView.findViewById(R.id.secondary_filter_list);
        thirdList = (ListView) destinationView.findViewById(R.id.third_filter_list);
        primaryList.getLayoutParams().height = height;
        secondaryList.getLayoutParams().height = height;
        thirdList.getLayoutParams().height = height;
        primaryAdapter = new DestinationAdapter(primaryData);
        primaryList.setAdapter(primaryAdapter);
        primaryList.setOnItemClickListener(itemClickListener);
        secondaryList.setOnItemClickListener(itemClickListener);
        thirdList.setOnItemClickListener(itemClickListener);
    }

    
    /**
     * Asks for the top level with InsertNoPreference=1 added to the query.
     */
    private void getTopList()
    {
        mLevelId = Define.DestinationLevelId.Top.getCode();
        String url = "https://%s/http/destination?DestinationLevelId=%d&InsertNoPreference=1";
        url = String.format(url, Helper.getHostIp(MyApplication.getInstance()), mLevelId);
        url = Helper.appendCommonUrlPara(url, mContext);
        doGetContent(url);
    }
    
    /**
     * Requests the children of a tapped top-level row, sending that row's own level id and code,
     * and points the reply at the second column.
     */
    private void getSecondList(DestinationInfo info)
    {
        mLevelId = info.levelId;
        String url = "https://%s/http/destination?DestinationLevelId=%d&DestinationId=%d";
        int destinationId = info.itemCode;
        url = String.format(url, Helper.getHostIp(MyApplication.getInstance()),mLevelId,destinationId);
        url = Helper.appendCommonUrlPara(url, mContext);
        // Old children and their children are cleared and redrawn before the request so stale
        // entries do not stay visible while it is loading.
        secondaryData.clear();
        thirdData.clear();
        if (secondaryAdapter != null) {
            secondaryAdapter.notifyDataSetChanged();
        }
        if (thirdAdapter != null) {
            thirdAdapter.notifyDataSetChanged();
        }
        mNextListView = secondaryList;
        doGetContent(url);
    }

    
    /**
     * Requests the children of a tapped second-level row with InsertAll=1 and points the reply at
     * the third column; only the third column is cleared, so the second column keeps its rows.
     */
    private void getProvinceList(DestinationInfo info)
    {
        mLevelId = info.levelId;
        String url = "https://%s/http/destination?DestinationLevelId=%d&DestinationId=%d&InsertAll=1";
        int destinationId = info.itemCode;
        url = String.format(url, Helper.getHostIp(MyApplication.getInstance()),mLevelId,destinationId);
        url = Helper.appendCommonUrlPara(url, mContext);
        thirdData.clear();
        if (thirdAdapter != null) {
            thirdAdapter.notifyDataSetChanged();
        }
        mNextListView = thirdList;
        doGetContent(url);
    }
    
    /**
     * Each call uses a new client with an Accept-Language header from Helper.getLanguageEnv and
     * returns at once; the reply arrives later in the handler callbacks.
     */
    protected void doGetContent(String url)
    {
        String language = Helper.getLanguageEnv();
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", language);
        // Captures this request's number: if a second tap sends request 2 before request 1
        // replies, the reply to 1 is dropped.
        final int request = ++mRequestCount;
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                // Decoded with the platform default charset.
                String str = new String(response);
                // Only the reply to the latest request is used, so mLevelId and mNextListView,
                // which each new request overwrites, describe the request that produced it.
                if (request != mRequestCount) {
                    return;
                }
                if (mLevelId == Define.DestinationLevelId.Top.getCode()) {
                    // A second top-level reply, e.g. from a repeated getFilterCondition, is
                    // dropped once the list has been shown.
                    if (! isDataGetted) {
                        isDataGetted = true;
                        primaryData.clear();
                        showTopLevelDestination(str);
                    }
                } else {
                    // Routing by column identity means a reply is drawn only into the column
                    // chosen when it was requested.
                    if (mNextListView == secondaryList) {
                        showSecondLevelDestiontionList(str);
                    } else if (mNextListView == thirdList){
                        showThirdLevelDestiontionList(str);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error)
            {
                // Failures only show a toast and change no column; they are not checked against
                // the request number, so an outdated request's failure still shows it.
                Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Expects an object whose list array holds objects with levelId, id and name, and appends one
     * DestinationInfo per entry in order. If parsing fails partway, the entries read so far stay
     * and the rest are skipped, since the adapter is notified after the catch. The first column is
     * then made the parent, so its selected row is highlighted.
     */
    private void showTopLevelDestination(String json)
    {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray list = (JSONArray) jsonObject.get("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = (JSONObject) list.opt(i);
                int levelId = obj.getInt("levelId");
                int destinationId = obj.getInt("id");
                String destinationName = obj.getString("name");
                DestinationInfo info = new DestinationInfo();
                info.levelId = levelId;
                info.itemCode = destinationId;
                info.itemDescriptor = destinationName;
                primaryData.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        primaryAdapter.notifyDataSetChanged();
        primaryAdapter.becomeParentAdapter();
    }
    
    /**
     * Same parsing into the second column, which was emptied when the request was sent; its
     * adapter is created on the first reply and reused after that, because it holds secondaryData
     * itself.
     */
    private void showSecondLevelDestiontionList(String json)
    {   
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray list = (JSONArray) jsonObject.get("list");

            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = (JSONObject) list.opt(i);
                int levelId = obj.getInt("levelId");
                int destinationId = obj.getInt("id");
                String destinationName = obj.getString("name");
                DestinationInfo info = new DestinationInfo();
                info.levelId = levelId;
                info.itemCode = destinationId;
                info.itemDescriptor = destinationName;
                secondaryData.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (secondaryAdapter == null) {
            secondaryAdapter = new DestinationAdapter(secondaryData);
            secondaryList.setAdapter(secondaryAdapter);
        }
        secondaryAdapter.notifyDataSetChanged();
    }

    /**
     * Same parsing as the second column, filling the third column, which was emptied when its
     * request was sent.
     */
    private void showThirdLevelDestiontionList(String json)
    {   
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray list = (JSONArray) jsonObject.get("list");

            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = (JSONObject) list.opt(i);
                int levelId = obj.getInt("levelId");
                int destinationId = obj.getInt("id");
                String destinationName = obj.getString("name");
                DestinationInfo info = new DestinationInfo();
                info.levelId = levelId;
                info.itemCode = destinationId;
                info.itemDescriptor = destinationName;
                thirdData.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (thirdAdapter == null) {
            thirdAdapter = new DestinationAdapter(thirdData);
            thirdList.setAdapter(thirdAdapter);
        }
        thirdAdapter.notifyDataSetChanged();
    }
    
    /**
     * List adapter over one column; it holds the list it was given, so in-place changes to that
     * list show after notifyDataSetChanged. Only the first column's adapter is made a parent, so
     * only it highlights a selection.
     */
    private class DestinationAdapter extends BaseAdapter
    {
        private List<DestinationInfo> mData;
        /**
         * Stays -1 until setSelectedPosition is called.
         */
        private int  selectedPosition = -1;
        private boolean isParentAdapter = false;
        
        public DestinationAdapter(List<DestinationInfo> data)
        {
            mData = data;
        }
        
        public void becomeParentAdapter()
        {
            isParentAdapter = true;
        }
        
        /**
         * Must follow setSelectedPosition, since at the initial -1 the list lookup throws
         * IndexOutOfBoundsException.
         */
        public DestinationInfo getSelectedData()
        {
            return mData.get(selectedPosition);
        }
        
        /**
         * Records the tapped row and redraws, so getView moves the highlight.
         */
        public void setSelectedPosition(int pos)
        {
            selectedPosition = pos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView when the list offers one, so every branch below sets the background,
         * or a recycled row would keep its old highlight. The tag holds the row's code as an
         * Integer.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.filter_item, null);
            }
            // In the parent column the selected row gets the check drawable and the others the
            // normal one; child columns get a transparent background.
            if (selectedPosition == position && isParentAdapter) {
                v.setBackgroundResource(R.drawable.parent_list_item_check);
            } else  {
                if (isParentAdapter) {
                    v.setBackgroundResource(R.drawable.parent_list_item_normal);
                } else {
                    v.setBackgroundColor(0);
                } 
            }
            v.setTag(mData.get(position).itemCode);
            TextView txtView = (TextView) v.findViewById(R.id.filter_item_txt);
            txtView.setText(mData.get(position).itemDescriptor);
            return v;
        }

    }
    
    /**
     * One row: its level id and code are sent to the server when the row is expanded, and its
     * descriptor is both the shown text and what is matched against the no-preference string.
     */
    public class DestinationInfo
    {
        public int    levelId;
        public int    itemCode;
        public String itemDescriptor;
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long rowid)
        {
            // Which column was tapped is found from the ListView's id.
            int parentId = parent.getId();
            String nopreference = mContext.getResources().getString(R.string.nopreference);
            switch (parentId) {
            case R.id.primary_filter_list:
                DestinationInfo data = (DestinationInfo) primaryAdapter.getItem(position);
                int destinationId = data.itemCode;
                // A top-level row with code 0 is not expanded: it goes straight to the handler
                // with arg1 BLOCK_NOT_SETTED and arg2 left at 0. Any other row is highlighted and
                // its second level requested.
                if (destinationId == 0) {
                    Message msg = new Message();
                    msg.obj = data;
                    msg.what = 7;
                    msg.arg1 = BLOCK_NOT_SETTED;
                    mHandler.sendMessage(msg);
                } else {
                    primaryAdapter.setSelectedPosition(position);
                    getSecondList(data);
                }
                break;
            case R.id.secondary_filter_list:
                DestinationInfo secondData = (DestinationInfo) secondaryAdapter.getItem(position);
                destinationId = secondData.itemCode;
                // Same rule for the second column, though setting its selection draws no highlight
                // because that adapter is not a parent.
                if (destinationId == 0) {
                    Message msg = new Message();
                    msg.obj = secondData;
                    msg.what = 7;
                    msg.arg1 = BLOCK_NOT_SETTED;
                    mHandler.sendMessage(msg);
                } else {
                    secondaryAdapter.setSelectedPosition(position);
                    getProvinceList(secondData);
                }
                break;
            case R.id.third_filter_list:
                DestinationInfo thirdInfo = (DestinationInfo) thirdAdapter.getItem(position);
                Message msg = new Message();
                // The third column's no-preference row is recognised by text equal to the
                // localized nopreference string; it sends the first column's selected row instead,
                // with arg1 BLOCK_NOT_SETTED. Any other row is sent itself with arg2 BLOCK_SETTED
                // and arg1 left at 0, so the handler reads the field that matches the case.
                if (thirdInfo.itemDescriptor.equals(nopreference)) {
                    thirdInfo = primaryAdapter.getSelectedData();
                    msg.arg1 = BLOCK_NOT_SETTED;
                } else {
                    msg.arg2 = BLOCK_SETTED;
                }
                msg.obj = thirdInfo;
                msg.what = 7;
                mHandler.sendMessage(msg);
                break;

            default:
                break;
            }
        }
    };
}
