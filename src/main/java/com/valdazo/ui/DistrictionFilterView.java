/*
 * Builds a two-column district picker: the first column lists districts from the server after a
 * leading nearby entry, and tapping a district loads its blocks into the second. makeView inflates
 * the layout once, getFilterCondition fetches the districts, and doGetContent numbers requests so
 * only the newest reply is drawn, routed by requestType. Picks are posted to the Handler as a
 * Message with what set to 3 and the chosen DistrictionInfo as obj, flagged by arg1
 * BLOCK_NOT_SETTED or arg2 BLOCK_SETTED.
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
import com.valdazo.common.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictionFilterView
{
    /**
     * Sent in arg2 when a block row is picked.
     */
    public static final int BLOCK_SETTED = 16;
    /**
     * Sent in arg1 for the nearby entry or for the no-preference block row.
     */
    public static final int BLOCK_NOT_SETTED = 17;
    private View             districtionView;
    private ListView         primaryList;
    private ListView         secondaryList;
    private Context          mContext;
    private Handler          mHandler;
    /**
     * True once the district list has been shown; it stops further district fetches and makes
     * later district replies be dropped.
     */
    private boolean          isDataGetted = false;
    private static final int REQUEST_TYPE_CATEGORY = 1;
    private static final int REQUEST_TYPE_DISTRCTION_LIST = 2;
    private DistrictionAdapter primaryAdapter;
    private DistrictionAdapter secondaryAdapter;
    private List<DistrictionInfo> primaryData       = new ArrayList<DistrictionInfo>();
    private List<DistrictionInfo> secondaryData     = new ArrayList<DistrictionInfo>();
    /**
     * Type of the latest request, read by onSuccess to pick the column the reply fills.
     */
    private int requestType = -1;
    /**
     * Number of the latest request; replies carrying an older number are dropped.
     */
    private int requestCount = 0;
    
    public boolean isDataGetted()
    {
        return isDataGetted;
    }

    public void setDataGetted(boolean isDataGetted)
    {
        this.isDataGetted = isDataGetted;
    }

    public DistrictionFilterView(Context context,Handler handler)
    {
        this.mContext = context;
        this.mHandler = handler;
    }
    
    /**
     * Built once, with lists three fifths of height, e.g. 500 gives 300; later calls ignore
     * height. It must run before the district reply arrives, since showCategory notifies
     * primaryAdapter, which is created here.
     */
    public View makeView(int height)
    {
        if (districtionView == null) {
            int contentHeight = height * 3 / 5;
            getViewFromXml(contentHeight);
        }
        return districtionView;
    }
    
    /**
     * Sends the district request unless the list has been shown; each call before the reply sends
     * one, and only the last reply is used.
     */
    public void getFilterCondition()
    {
        if (! isDataGetted) {
            getCategory();
        }

    }
    
    /**
     * The second column gets its adapter on the first block reply.
     */
    private void getViewFromXml(int height)
    {
        districtionView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.seller_secondary_filter_view, null);

        primaryList = (ListView) districtionView.findViewById(R.id.primary_filter_list);
        secondaryList = (ListView) districtionView.findViewById(R.id.secondary_filter_list);
        primaryList.getLayoutParams().height = height;
        secondaryList.getLayoutParams().height = height;
        primaryAdapter = new DistrictionAdapter(primaryData);
        primaryList.setAdapter(primaryAdapter);
        primaryList.setOnItemClickListener(itemClickListener);
        secondaryList.setOnItemClickListener(itemClickListener);
    }
    
    private void getCategory()
    {
        requestType = REQUEST_TYPE_CATEGORY;
        String url = "https://%s/http/districtlist";
        url = String.format(url, Helper.getHostIp(MyApplication.getInstance()));
        url = Helper.appendCommonUrlPara(url, mContext);
        doGetContent(url);
    }
    
    /**
     * The district id is a string inserted with %s. The block column is emptied before sending so
     * old blocks are not shown while the new ones load.
     */
    private void getDistrictionList(DistrictionInfo info)
    {
        requestType = REQUEST_TYPE_DISTRCTION_LIST;
        String url = "https://%s/http/blocklist?districtid=%s";
        String districtId = info.itemCode;
        url = String.format(url, Helper.getHostIp(MyApplication.getInstance()),districtId);
        url = Helper.appendCommonUrlPara(url, mContext);
        secondaryData.clear();
        if (secondaryAdapter != null) {
            secondaryAdapter.notifyDataSetChanged();
        }
        doGetContent(url);
    }
    
    protected void doGetContent(String url)
    {
        String language = Helper.getLanguageEnv();
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", language);
        // Two quick district taps give numbers 2 and 3; only the reply to 3 is drawn.
        final int request = ++requestCount;
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String str = new String(response);
                // Only the reply to the latest request is used, so requestType is the type it was
                // sent with. Any response that is not for the category goes to the block list.
                if (request != requestCount) {
                    return;
                }
                if (requestType == REQUEST_TYPE_CATEGORY) {
                    // A repeated district reply after the first is dropped, so the nearby entry is
                    // not added twice.
                    if (! isDataGetted) {
                        isDataGetted = true;
                        primaryData.clear();
                        showCategory(str);
                    }
                } else {
                    showDistrictionList(str);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error)
            {
                // Failures of any request, including outdated ones, show a toast and change no
                // column.
                Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * The nearby entry is added before parsing, so it stays first even if the reply fails to
     * parse; districts follow in reply order, read from list entries with districtId and
     * districtName. The adapter is then notified and made the parent so it highlights the
     * selection.
     */
    private void showCategory(String json)
    {
        try {
            // leading "nearby" entry, marked by code "-1"
            String districtId = "-1";
            String districtName = mContext.getResources().getString(R.string.nearby);
            DistrictionInfo districtInfo = new DistrictionInfo();
            districtInfo.itemCode = districtId;
            districtInfo.itemDescriptor = districtName;
            primaryData.add(districtInfo);

            JSONObject jsonObject = new JSONObject(json);
            JSONArray list = (JSONArray) jsonObject.get("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = (JSONObject) list.opt(i);
                districtId = obj.getString("districtId");
                districtName = obj.getString("districtName");
                districtInfo = new DistrictionInfo();
                districtInfo.itemCode = districtId;
                districtInfo.itemDescriptor = districtName;
                primaryData.add(districtInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        primaryAdapter.notifyDataSetChanged();
        primaryAdapter.becomeParentAdapter();
    }
    
    /**
     * Appends one entry per block from list entries with id and name; a parse failure keeps the
     * blocks read so far. The adapter is created on the first reply and then reused, as it holds
     * secondaryData itself.
     */
    private void showDistrictionList(String json)
    {   
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray list = (JSONArray) jsonObject.get("list");

            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = (JSONObject) list.opt(i);
                String blockId = obj.getString("id");
                String blockName = obj.getString("name");
                DistrictionInfo blockInfo = new DistrictionInfo();
                blockInfo.itemCode = blockId;
                blockInfo.itemDescriptor = blockName;
                secondaryData.add(blockInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (secondaryAdapter == null) {
            secondaryAdapter = new DistrictionAdapter(secondaryData);
            secondaryList.setAdapter(secondaryAdapter);
        }
        secondaryAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over one column; it holds the list it was given, so in-place changes show after
     * notifyDataSetChanged. Only primaryAdapter is made a parent, so only it highlights its
     * selected row.
     */
    private class DistrictionAdapter extends BaseAdapter
    {
        private List<DistrictionInfo> mData;
        private int  selectedPosition = -1;
        private boolean isParentAdapter = false;
        
        public DistrictionAdapter(List<DistrictionInfo> data)
        {
            mData = data;
        }
        
        public void becomeParentAdapter()
        {
            isParentAdapter = true;
        }
        
        /**
         * Must follow setSelectedPosition; at the initial -1 the lookup throws
         * IndexOutOfBoundsException.
         */
        public DistrictionInfo getSelectedData()
        {
            return mData.get(selectedPosition);
        }
        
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused, so each branch sets the background to clear an old
            // highlight; the tag holds the code string.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.filter_item, null);
            }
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
     * Codes are strings here; "-1" marks the nearby entry.
     */
    public class DistrictionInfo
    {
        public String itemCode;
        public String itemDescriptor;
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long rowid)
        {
            int parentId = parent.getId();
            String nopreference = mContext.getResources().getString(R.string.nopreference);
            switch (parentId) {
            case R.id.primary_filter_list:
                DistrictionInfo data = (DistrictionInfo) primaryAdapter.getItem(position);
                // The nearby entry is not expanded; it goes straight to the handler with arg1
                // BLOCK_NOT_SETTED. Any other district is highlighted and its blocks requested.
                if (data.itemCode.equals("-1")) {
                    Message msg = new Message();
                    msg.obj = data;
                    msg.what = 3;
                    msg.arg1 = BLOCK_NOT_SETTED;
                    mHandler.sendMessage(msg);
                } else {
                    primaryAdapter.setSelectedPosition(position);
                    getDistrictionList(data);
                }
                break;
            case R.id.secondary_filter_list:
                DistrictionInfo selectedInfo = (DistrictionInfo) secondaryAdapter.getItem(position);
                Message msg = new Message();
                // A block whose text equals the localized no-preference string sends the selected
                // district instead, with arg1 BLOCK_NOT_SETTED; other blocks are sent themselves
                // with arg2 BLOCK_SETTED and arg1 left at 0.
                if (selectedInfo.itemDescriptor.equals(nopreference)) {
                    selectedInfo = primaryAdapter.getSelectedData();
                    msg.arg1 = BLOCK_NOT_SETTED;
                } else {
                    msg.arg2 = BLOCK_SETTED;
                }
                msg.obj = selectedInfo;
                msg.what = 3;
                mHandler.sendMessage(msg);
                break;
            default:
                break;
            }
        }
    };
}
