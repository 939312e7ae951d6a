/*
 * Search screen that offers server-side suggestions as the user types and keeps a per-user search
 * history stored on the server. Each text change sends the keyword to the search endpoint, and the
 * reply fills mAutoCompleteData, which AutoCompleteAdapter reads directly. Tapping a suggestion
 * records the typed keyword in the history and opens a seller list, seller details or order
 * details screen depending on the suggestion's type and its JSON "cond" payload. The history list
 * loads when the screen opens, copies an entry into the keyword box when tapped, and offers a
 * delete action on long press; the delete reply is shown as the new history list.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivityBase {
    AutoCompleteAdapter autoCompleteAdapter;
    HistoryAdapter historyAdapter;

    /**
     * Each map holds "type" (Integer), "name", "desc" and "cond" (Strings), filled by
     * showAutoCompleteData and read by both the adapter and the suggestion click handler.
     */
    private List<Map<String, Object>> mAutoCompleteData;
    /**
     * Each map holds "name" from the reply's "term" and "id" from its "threadId". Positions match
     * the history list rows, so the context-menu delete can look up the id by position.
     */
    private List<Map<String, Object>> mHistoryData;

    private EditText txtKey;
    private ListView listView;

    private ListView listViewHisotory;

    ScrollView mScrollView;

    private String TAG = "SearchActivity";
    /**
     * Values of a suggestion's "type" field that pick the screen to open. They are compile-time
     * constants, which lets them serve as case labels for the unboxed Integer type.
     */
    private final int MatchTypeSellerList = 1;
    private final int MatchTypeSellerDetails = 2;
    private final int MatchTypeOrderDetails = 4;

    /**
     * Set by the long-click handler and read later in onContextItemSelected, which runs only after
     * the user picks a menu item, so it holds the long-pressed row by then.
     */
    protected int longClickPosition = 0;
    /**
     * Sent as ReturnNewFormat=1 when true and 0 when false with each autocomplete request.
     */
    private boolean mReturnNewFormat = true;

    public static void main(String[] args) {

    }

    @Override
    protected void onCityChanged() {
        Log.v(TAG, "city changed detected");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search);

        txtKey = (EditText) findViewById(R.id.keyword);

        // History is set up before search so both adapters and lists exist before getHistory's
        // reply or any typing can reach them.
        initHistory();
        initSearch();

        initCancelClick();

        setCustomTitle(R.string.search);

        getHistory();
    }

    protected void initCancelClick() {
        TextView textView = (TextView) findViewById(R.id.cancel);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void cancel() {
        finish();
    }

    private void initSearch() {
        mAutoCompleteData = new ArrayList<Map<String, Object>>();
        autoCompleteAdapter = new AutoCompleteAdapter(this);

        listView = (ListView) findViewById(R.id.lstv_all);

        txtKey.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = txtKey.getText().toString();
                // A blank or whitespace-only keyword detaches the adapter and hides the
                // suggestions instead of querying, so for example typing "  " sends no request.
                if (keyword == null || "".equals(keyword.trim())) {
                    listView.setAdapter(null);
                    listView.setVisibility(View.GONE);
                    return;
                }
                // Runs on every text change, including text set from a history tap, so each
                // keystroke sends a separate request.
                autoComplete(keyword);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Integer type = (Integer) mAutoCompleteData.get(position).get("type");
                String cond = (String) mAutoCompleteData.get(position).get("cond");
                String name = (String) mAutoCompleteData.get(position).get("name");

                String subjectId = "0";
                String countryId = "0";
                String cityId = "0";
                String districtId = "0";
                String blockId = "0";
                int destinationLevelId = 0;
                int destinationId = 0;
                String positionId = "0";
                String universityId = "0";
                String sexId = "0";
                String sellerCode = "";
                String orderCode = "";
                String sellerName = "";
                String sellerMobile = "";
                // Keys are read in a fixed order. If one is missing, the JSONException stops the
                // remaining reads, so later fields keep their defaults of "0", 0 or "" while
                // earlier ones keep the parsed values.
                try {
                    JSONObject jsonCond = new JSONObject(cond);
                    subjectId = jsonCond.getString("subjectId");
                    countryId = jsonCond.getString("countryId");
                    cityId = jsonCond.getString("cityId");
                    districtId = jsonCond.getString("districtId");
                    blockId = jsonCond.getString("blockId");
                    destinationLevelId = jsonCond.getInt("destinationLevelId");
                    destinationId = jsonCond.getInt("destinationId");
                    universityId = jsonCond.getString("universityId");
                    positionId = jsonCond.getString("positionId");
                    sellerCode = jsonCond.getString("sellerCode");
                    orderCode = jsonCond.getString("orderCode");
                    sellerName = jsonCond.getString("sellerName");
                    sellerMobile = jsonCond.getString("sellerMobile");

                } catch (JSONException e) {
                    e.printStackTrace();

                }

                String keyword = txtKey.getText().toString();
                // The history records what the user typed, not the name of the chosen suggestion.
                addSearchItem(keyword);

                switch (type) {
                    case MatchTypeSellerList:
                        Bundle bundle = new Bundle();
                        bundle.putString("subjectId", subjectId);
                        bundle.putString("countryId", countryId);
                        bundle.putString("cityId", cityId);
                        bundle.putString("districtId", districtId);
                        bundle.putString("blockId", blockId);
                        bundle.putString("universityId", universityId);
                        bundle.putString("positionId", positionId);

                        // sexId is never read from cond, so the seller list always receives "0"
                        // here.
                        bundle.putString("sellerSexId", sexId);

                        bundle.putInt("destinationLevelId", destinationLevelId);
                        bundle.putInt("destinationId", destinationId);

                        // Only the first non-default field gets the suggestion's display name, in
                        // the order subject, university, position, block, seller name, seller
                        // mobile, destination, and then plain keyword. For example subjectId "0"
                        // with universityId "12" sends universityName, even when blockId is also
                        // set.
                        if (!subjectId.equals("0"))
                            bundle.putString("subjectName", name);
                        else if (!universityId.equals("0"))
                            bundle.putString("universityName", name);
                        else if (!positionId.equals("0"))
                            bundle.putString("positionName", name);
                        else if (!blockId.equals("0"))
                            bundle.putString("blockName", name);
                        else if (!sellerName.equals(""))
                            bundle.putString("sellerName", sellerName);
                        else if (!sellerMobile.equals(""))
                            bundle.putString("sellerMobile", sellerMobile);
                        else if (destinationId != 0)
                            bundle.putString("destinationName", name);
                        else
                            bundle.putString("keyword", name);

                        Intent intent = new Intent(SearchActivity.this, SellerListActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        break;
                    case MatchTypeSellerDetails:
                        Intent intentDetails = new Intent(SearchActivity.this, SellerDetailsActivity.class);
                        intentDetails.putExtra("sellerCode", sellerCode);
                        startActivity(intentDetails);
                        break;
                    case MatchTypeOrderDetails:
                        Intent intentorderCode = new Intent(SearchActivity.this, OrderDetailsActivity.class);
                        intentorderCode.putExtra("orderCode", orderCode);
                        startActivity(intentorderCode);
                    default:
                        break;
                }
            }
        });
    }

    private void initHistory() {
        mHistoryData = new ArrayList<Map<String, Object>>();
        historyAdapter = new HistoryAdapter(this);

        listViewHisotory = (ListView) findViewById(R.id.listviewhistory);

        listViewHisotory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = (String) mHistoryData.get(position).get("name");
                // Setting the text fires onTextChanged, so choosing a history entry also fetches
                // suggestions for it.
                txtKey.setText(name);
            }
        });

        listViewHisotory.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.operation);
                // Item id 1 here is the id that onContextItemSelected matches to delete the
                // long-pressed entry.
                menu.add(0, 1, 0, R.string.delete);
            }
        });

        listViewHisotory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                listViewHisotory.showContextMenu();
                longClickPosition = position;
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String id = (String) mHistoryData.get(longClickPosition).get("id");
        switch (item.getItemId()) {
            case 1:
                deleteSearchItem(id);
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sends the keyword to the history-add endpoint (subcommand 1) with the auth parameters. Both
     * callbacks ignore the reply, so the visible history list is not refreshed by this call.
     */
    private void addSearchItem(String searchWord) {
        String url = "https://%s/http/my?command=1&subcommand=1";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);
        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        params.put("keyword", searchWord);
        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String text = new String(response);
            }
        });
    }

    /**
     * Deletes one history entry by id (subcommand 2) and redraws the history from the reply, which
     * showHistory parses like a full history list.
     */
    private void deleteSearchItem(String id) {
        String url = "https://%s/http/my?command=1&subcommand=2";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);
        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        params.put("id", id);
        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String text = new String(response);
                showHistory(text);
            }
        });
    }

    /**
     * Loads the stored history list (subcommand 4) when the screen opens; on network failure the
     * list stays unset and hidden.
     */
    private void getHistory() {
        String url = "https://%s/http/my?command=1&subcommand=4";
        url = String.format(url, super.getHostIp());
        url = super.appendCommonUrlPara(url);
        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String text = new String(response);
                showHistory(text);
            }
        });
    }

    private void autoComplete(String keyword) {
        // the keyword goes into the query string, so it must be encoded
        String encodedKeyword = keyword;
        try {
            // If UTF-8 were reported unsupported, the raw keyword would be sent unencoded because
            // the catch keeps the initial value.
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = "https://%s/http/search?keyword=%s";
        // The keyword goes into the URL through String.format, while the auth and format flags are
        // appended by the client from params.
        url = String.format(url, super.getHostIp(), encodedKeyword);
        url = super.appendCommonUrlPara(url);
        AsyncHttpClient client = new AsyncHttpClient();
        super.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        super.addAuthPara(params);
        params.put("ReturnNewFormat", mReturnNewFormat ? 1 : 0);
        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String text = new String(response);
                showAutoCompleteData(text);
            }
        });
    }

    /**
     * Rebuilds the suggestion list from a reply whose resultId is "0" and whose "list" entries
     * each carry type, name, cond and desc. The list is cleared before the loop, so a malformed
     * entry leaves only the entries before it. A non-zero resultId empties the list and shows
     * resultDesc. Setting the adapter again redraws the rows, and the list is shown even when
     * empty.
     */
    private void showAutoCompleteData(String text) {
        try {
            JSONObject result = new JSONObject(text);
            if (result.getString("resultId").equalsIgnoreCase("0")) {
                JSONArray items = (JSONArray) result.get("list");
                mAutoCompleteData.clear();

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = (JSONObject) items.opt(i);
                    Integer type = item.getInt("type");
                    String name = item.getString("name");
                    String cond = item.getString("cond");
                    String desc = item.getString("desc");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", type);
                    map.put("name", name);
                    map.put("desc", desc);
                    map.put("cond", cond);
                    mAutoCompleteData.add(map);
                }
            } else {
                mAutoCompleteData.clear();
                String resultDesc = result.getString("resultDesc");
                super.showTip(resultDesc);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        listView.setAdapter(autoCompleteAdapter);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSearchRequested() {
        return true;
    }

    /**
     * Works like showAutoCompleteData but fills mHistoryData from "threadId" and "term" and
     * redraws the history list. getHistory and deleteSearchItem both use it, so a delete reply
     * replaces the whole list.
     */
    private void showHistory(String text) {
        try {
            JSONObject result = new JSONObject(text);
            if (result.getString("resultId").equalsIgnoreCase("0")) {
                JSONArray items = (JSONArray) result.get("list");
                mHistoryData.clear();

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = (JSONObject) items.opt(i);
                    String id = item.getString("threadId");
                    String name = item.getString("term");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("name", name);
                    map.put("id", id);
                    mHistoryData.add(map);
                }
            } else {
                mHistoryData.clear();
                String resultDesc = result.getString("resultDesc");
                super.showTip(resultDesc);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        listViewHisotory.setAdapter(historyAdapter);
        listViewHisotory.setVisibility(View.VISIBLE);
    }

    /**
     * Caches a suggestion row's two text views in the row's tag, so reused rows skip findViewById.
     */
    public final class ViewHolder {
        public TextView itemname;
        public TextView itemdesc;
    }

    /**
     * Reads mAutoCompleteData directly, so its row count changes as soon as the list is rebuilt.
     * getItem returns the position, not the map, so callers index the list themselves.
     */
    public class AutoCompleteAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public AutoCompleteAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mAutoCompleteData.size();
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
            // A recycled convertView already holds its ViewHolder in its tag, so only new views
            // are inflated and looked up.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.autocompleteitem, null);
                holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
                holder.itemdesc = (TextView) convertView.findViewById(R.id.itemdesc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.itemname.setText((String) mAutoCompleteData.get(position).get("name"));
            holder.itemdesc.setText((String) mAutoCompleteData.get(position).get("desc"));

            return convertView;
        }
    }

    public final class ViewHolderHistory {
        public TextView itemname;
    }

    /**
     * Same pattern as AutoCompleteAdapter but reads mHistoryData and shows only the name.
     */
    public class HistoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public HistoryAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mHistoryData.size();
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
            ViewHolderHistory holder = null;
            if (convertView == null) {
                holder = new ViewHolderHistory();
                convertView = mInflater.inflate(R.layout.searchhistoryitem, null);
                holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderHistory) convertView.getTag();
            }

            holder.itemname.setText((String) mHistoryData.get(position).get("name"));

            return convertView;
        }
    }
}
