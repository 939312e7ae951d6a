/*
 * Lets the user pick a city for the app and saves the choice to the SETTINGInfos shared
 * preferences before finishing with RESULT_OK. onCreate reads the current city, wires the search
 * box and the letter bar, loads recently chosen cities from the local cache and calls getContent.
 * getContent fetches the full and hot city lists from the citylist endpoint, caches the raw
 * response and hands it to showData. showData builds ListAdapter over mAllCityList, whose first
 * four rows are placeholders for the hidden search row, the located city, the recent cities and
 * the hot cities; it then registers broadcastReceiver and starts locating. A location broadcast
 * leads to getSearchContent, which asks the server to map the located city name to a city id and
 * saves it. Every selection path (a list row, a city chip, a search hit or the timed automatic
 * pick) calls selectCity and then closeSelf, which records the recent city and finishes.
 */
package com.valdazo.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.Activity.util.NetWorkUtils;
import com.valdazo.common.Define;
import com.valdazo.common.StringUtil;
import com.valdazo.db.DbHelper;
import com.valdazo.widget.ExpandableEditText;
import com.valdazo.widget.ListViewNested;
import com.valdazo.widget.MyGridView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListActivity extends FragmentActivityBase
{
    /**
     * TAG also forms the location broadcast action name in onCreate, so changing it changes which
     * broadcasts this screen receives.
     */
    private String TAG = "CityListActivity";
    /**
     * City id read from preferences in loadSetting, defaulting to "255". cityChanged compares each
     * new pick against it, and it is not updated when getSearchContent saves the located city.
     */
    private String m_OldCityId;
    /**
     * Rows of the main list. Indices 0 to 3 are placeholders for the hidden search row, the
     * located city, the recent-cities row and the hot-cities row. Real cities from the response's
     * list array start at index 4.
     */
    private ArrayList<City> mAllCityList;// 全部城市列表
    private ArrayList<City> mHotCitylist;// 热门城市列表
    private ArrayList<City> mSearchCitylist;// 查询到的城市列表
    /**
     * Loaded once from the RecentCityList cache in initRecentCityList. insertOneRecentCity reads
     * it to build the new cache string but does not change it.
     */
    private ArrayList<City> mRecentCitylist; // 最近浏览城市列表
    private MyLetterListView letterListView; // A-Z listview
    /**
     * Maps a section key to a row of mAllCityList. ListAdapter replaces this map when it is built,
     * so the empty map made in onCreate only matters until the first successful load; until then,
     * letter touches find no key and do nothing.
     */
    private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
    /**
     * Indexed by list row, not by letter. Only rows that start a section hold a value, and
     * LetterListViewListener reads the entry at the row alphaIndexer gives.
     */
    private String[] sections;// 存放存在的汉语拼音首字母
    private Handler handler;
    /**
     * A Runnable posted through handler, so it runs on the main thread. The same instance is
     * removed and reposted on each letter touch.
     */
    private CityListActivity.OverlayThread overlayThread; // 显示首字母对话框
    private BaseAdapter adapter;
    private TextView overlay; // 对话框首字母textview
    private static final String locatingCity = "...";
    private String lngCityName = locatingCity;

    private ListViewNested cityListView;

    private ListViewNested searchList; // 搜索城市领表
    private SearchCityAdapter searchCityAdapter;
    private TextView tvSearch; // 搜索按钮
    private ExpandableEditText eetSearch; // 搜索输入框
    private HotCityAdapter hotCityAdapter;

    private String m_OldCityName = "";

    /**
     * Filled from the full list response in showData and overwritten by the gps lookup in
     * getSearchContent. The located-city row, the row 1 click and autoClose all read it at the
     * time they run.
     */
    private String m_AutoRecognizedCityId = "";// 自动识别城市Id
    private String m_AutoRecognizedCityName = "";// 自动识别城市名称
    /**
     * Filled only in autoClose, from the matching entry of mAllCityList, and left empty when the
     * id is not found there.
     */
    private String m_AutoRecognizedSiteName = "";// 自动识别城市
    private String m_AutoRecognizedRegisterUrl = "";// 自动识别城市

    /**
     * The share fields are taken from the full list response in showData and written to
     * preferences only by the four-argument selectCity.
     */
    private String m_ShareContent = "";// 分享内容
    private String m_ShareLogo = "";// 分享logo
    private String m_ShareTitle = "";// 分享title
    private String m_DefaultDomain = "";// 默认城市
    private String m_ShareTargetUrl = ""; // 分享跳转URL

    /**
     * 选择搜索城市
     *
     */
    public class SearchCityAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        /**
         * Shows the names in mSearchCitylist without keeping a copy, so the list must be refilled
         * before notifyDataSetChanged or before a new adapter is set.
         */
        public SearchCityAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return mSearchCitylist.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position rather than the City. The search click listener reads
            // mSearchCitylist by position instead.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolderSearchCity holder = null;
            // Inflates search_city_item only for a new view and caches the name TextView in its
            // tag, so later binds only set the text.
            if (convertView == null)
            {
                holder = new ViewHolderSearchCity();
                convertView = mInflater.inflate(R.layout.search_city_item, null);
                holder.itemname = (TextView)convertView.findViewById(R.id.name);
                convertView.setTag(holder);

            }
            else
            {
                holder = (ViewHolderSearchCity)convertView.getTag();
            }

            holder.itemname.setText(mSearchCitylist.get(position).name);

            return convertView;
        }

    }

    /**
     * Caches the name TextView of a hotcityitem row so HotCityAdapter can reuse recycled views
     * without another lookup.
     */
    public final class ViewHolderHotCity
    {
        public TextView itemname;
    }

    public final class ViewHolderSearchCity
    {
        public TextView itemname;
    }

    /**
     * 热门城市Adapter
     *
     */
    public class HotCityAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        /**
         * Follows the same inflate-once, tag-the-holder pattern as SearchCityAdapter, over
         * mHotCitylist.
         */
        public HotCityAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return mHotCitylist.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolderHotCity holder = null;
            if (convertView == null)
            {
                holder = new ViewHolderHotCity();
                convertView = mInflater.inflate(R.layout.hotcityitem, null);
                holder.itemname = (TextView)convertView.findViewById(R.id.HotCityItemText);
                convertView.setTag(holder);

            }
            else
            {
                holder = (ViewHolderHotCity)convertView.getTag();
            }

            holder.itemname.setText(mHotCitylist.get(position).name);

            return convertView;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.citylist);

        // The action name is specific to this activity so only its own location replies reach
        // broadcastReceiver. It must be set before getContent can lead to initBroadcast.
        mLocationBroadcastName = TAG + "LocateReceiver";

        // loadSetting runs before any selection can happen because it sets m_OldCityId, which
        // closeSelf compares against.
        loadSetting();

        cityListView = (ListViewNested)findViewById(R.id.citylist);
        searchList = (ListViewNested)findViewById(R.id.lvn_city);
        tvSearch = (TextView)findViewById(R.id.tv_search);
        eetSearch = (ExpandableEditText)findViewById(R.id.et_search);

        // The lists are created before initRecentCityList and getContent, so the loaders and
        // adapters never see null.
        mAllCityList = new ArrayList<City>();
        mHotCitylist = new ArrayList<City>();

        mSearchCitylist = new ArrayList<City>(); // 查询到的城市列表

        mRecentCitylist = new ArrayList<City>(); // 最近浏览城市列表

        // Touches on the letter bar jump the main list to the row that alphaIndexer gives for that
        // letter.
        letterListView = (MyLetterListView)findViewById(R.id.MyLetterListView01);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        alphaIndexer = new HashMap<String, Integer>();
        handler = new Handler();
        overlayThread = new CityListActivity.OverlayThread();

        // The search button and the text watcher both go through searchCity, which does the
        // blank-input and network checks.
        tvSearch.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                searchCity();
            }
        });

        eetSearch.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String str = eetSearch.getText().toString();

                // Every edit that leaves nonblank text sends a new autocomplete request. Clearing
                // the box instead swaps from the results panel back to the full list without
                // sending a request.
                if (str != null && !"".equals(str.trim()))
                {
                    searchCity();
                }
                else
                {
                    findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_list).setVisibility(View.GONE);
                    return;
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        // The overlay must exist before any letter touch, since LetterListViewListener sets its
        // text and visibility.
        initOverlay();

        // Recent cities are read before getContent, so the recent-cities row has its data when the
        // adapter first draws it.
        initRecentCityList();

        // getContent is asynchronous. The list, the location receiver and the timed automatic pick
        // are all set up from its success path.
        getContent();
    }

    /**
     * 搜索城市
     */
    private void searchCity()
    {
        String keyword = eetSearch.getText().toString().trim();
        // The text watcher already filters out blank text, so this check matters mainly for the
        // search button.
        if (StringUtil.isEmpty(keyword))
        {
            showTip("请输入搜索关键字");
            return;

        }
        if (!NetWorkUtils.isNetConnected(CityListActivity.this))
        {
            showTip("网络无连接，请检查");
            return;
        }

        // 调用API
        String url = "https://%s/http/citylist";
        // The same citylist endpoint serves three requests, told apart by the command parameter:
        // none for the full list, autocomplete here, and gps in getSearchContent.
        url = String.format(url, super.getHostIp());// hostip
        url = super.appendCommonUrlPara(url);// CommonUrlPara

        AsyncHttpClient client = new AsyncHttpClient();// 生成请求对象
        super.addLanguageParameter(client);

        RequestParams params = new RequestParams();// 设置响应参数
        params.put("command", "autocomplete");
        params.put("CityName", keyword);

        client.get(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String result = new String(response);
                // Results are cleared and the old adapter notified before parsing, so an empty
                // answer or a failed parse leaves no stale hits on screen.
                mSearchCitylist.clear();
                if (searchCityAdapter != null)
                {
                    searchCityAdapter.notifyDataSetChanged();
                }
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    // 返回结果
                    JSONArray arrayList = (JSONArray)jsonObject.get("list");
                    // An empty answer shows a tip and returns without switching panels, so
                    // whichever panel was showing stays.
                    if (arrayList.length() == 0)
                    {
                        showTip("无搜索结果");
                        return;
                    }
                    else
                    {
                        findViewById(R.id.citywrapper).setVisibility(View.GONE);
                        findViewById(R.id.rl_list).setVisibility(View.VISIBLE);
                    }

                    // Each item must carry all six keys. getString throws on a missing key, which
                    // ends parsing in the catch with the entries read so far in mSearchCitylist
                    // and no new adapter set.
                    for (int i = 0; i < arrayList.length(); i++)
                    {
                        JSONObject item = (JSONObject)arrayList.opt(i);
                        String cityId = item.getString("cityId");
                        String cityName = item.getString("cityName");
                        String siteName = item.getString("siteName");
                        String registerUrl = item.getString("registerUrl");
                        String firstLetter = item.getString("firstLetter");
                        String isHot = item.getString("isHot");

                        City city = new City(cityId, cityName, firstLetter, siteName, registerUrl, isHot);
                        mSearchCitylist.add(city);
                    }

                    // A fresh adapter and click listener are set on every successful search.
                    searchCityAdapter = new SearchCityAdapter(CityListActivity.this);

                    searchList.setAdapter(searchCityAdapter);

                    searchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {

                            // A search hit saves all four city fields, then closeSelf finishes the
                            // screen.
                            City city = mSearchCitylist.get(position);
                            selectCity(city.id, city.name, city.siteName, city.registerUrl);

                            closeSelf(city.id, city.name);

                        }
                    });
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                showErrorWithRetry();
            }
        });

    }

    private void initBroadcast()
    {
        // The flag stops a retry that reaches showData again from registering the same receiver
        // twice. It also tells onDestroy whether there is anything to unregister.
        IntentFilter filter = new IntentFilter();
        filter.addAction(mLocationBroadcastName);
        if (!mReceiverRegistered) registerReceiver(broadcastReceiver, filter);
        mReceiverRegistered = true;

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering only when registered avoids the IllegalArgumentException Android throws
        // for a receiver that was never registered.
        if (mReceiverRegistered)
        {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Broadcast接收LBS返回的结果
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The location comes from the application object rather than from the intent extras.
            // The location client is stopped once a matching broadcast arrives, and the city name
            // goes on to getSearchContent to be matched against the server's cities.
            if (mLocationBroadcastName.equals(action))
            {
                BDLocation bduLocation = MyApplication.getInstance().mBDLocation;
                MyApplication.getInstance().mLocationClient.stop();
                mGpsCityName = bduLocation.getCity();
                mAddressString = bduLocation.getAddrStr();
                getSearchContent();
            }
        }
    };

    private String mGpsCityName = "";
    private String mAddressString = "";
    private boolean mReceiverRegistered;

    protected void startLocation()
    {
        // Passes this screen's action name so the result comes back to broadcastReceiver. showData
        // calls this right after initBroadcast, so the receiver is in place before locating
        // starts.
        MyApplication.getInstance().startLocate(mLocationBroadcastName);
    }

    private void insertOneRecentCity(String recentCityId, String recentCityName)
    {
        // Builds a space-separated string of id,name pairs: the new city first, then the existing
        // recent cities in order, skipping any with the same id. The total is capped at
        // Define.MAX_COUNT_CITY_HISTORY pairs because cnt starts at 1 for the new city. Example
        // with a cap of 3 and recent ids 10, 20, 30: choosing 20 gives the ids 20, 10, 30, while
        // choosing 40 gives 40, 10, 20.
        String sRecentCity = "", str = "";
        int cnt = 1;

        str = "%s,%s";
        sRecentCity = String.format(str, recentCityId, recentCityName);

        int maxCount = Define.MAX_COUNT_CITY_HISTORY;
        for (int i = 0; i < mRecentCitylist.size() && cnt < maxCount; i++)
        {
            City city = mRecentCitylist.get(i);
            if (recentCityId.equals(city.id))
            {
                continue;
            }
            str = "%s,%s";
            str = String.format(str, city.id, city.name);
            sRecentCity = sRecentCity + " " + str;
            cnt++;
        }

        // The whole string replaces the cache entry. mRecentCitylist itself is left as it was, and
        // closeSelf finishes the screen right after this call.
        DbHelper.addCache(CityListActivity.this, "RecentCityList", sRecentCity);
    }

    private void initRecentCityList()
    {
        // Reads the format written by insertOneRecentCity: entries are split on spaces, each entry
        // is split on commas, and entries with fewer than two parts are skipped. Recent cities get
        // "-" as their letter and an empty site name and register URL, so picking one from the
        // recent row saves empty values for those two fields.
        String sRecentCity = DbHelper.getCache(CityListActivity.this, "RecentCityList");
        if (sRecentCity != null && "" != sRecentCity)
        {
            String[] arr = sRecentCity.split(" ");
            for (int i = 0; i < arr.length; i++)
            {
                String[] arr2 = arr[i].split(",");
                if (arr2.length < 2)
                {
                    continue;
                }
                City city = new City(arr2[0], arr2[1], "-", "", "", "");
                mRecentCitylist.add(city);
            }
        }
    }

    /**
     * 取首次登录地区列表
     */
    protected void getContent()
    {

        // 调用API
        String url = "https://%s/http/citylist";
        // Sent without a command parameter. showData then reads hotList, list, the auto-recognized
        // city and the share fields from the answer.
        url = String.format(url, super.getHostIp());// hostip
        url = super.appendCommonUrlPara(url);// CommonUrlPara

        AsyncHttpClient client = new AsyncHttpClient();// 生成请求对象
        super.addLanguageParameter(client);

        RequestParams params = new RequestParams();// 设置响应参数

        client.get(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String result = new String(response);
                // 设定为主页面显示
                findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);

                // The raw response is cached under CityList before parsing, so a response that
                // later fails to parse is still stored.
                hideIndicator();

                // 加入cache
                DbHelper.addCache(CityListActivity.this, "CityList", result);

                // Json解析
                showData(result);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                // retry, overridden in this class, repeats this same request.
                showErrorWithRetry();

            }
        });

    }

    /**
     * 取当前城市名称
     *
     */
    protected void getSearchContent()
    {

        // 调用API
        String url = "https://%s/http/citylist";
        url = String.format(url, super.getHostIp());// hostip
        url = super.appendCommonUrlPara(url);// CommonUrlPara

        AsyncHttpClient client = new AsyncHttpClient();// 生成请求对象
        super.addLanguageParameter(client);

        RequestParams params = new RequestParams();// 设置响应参数
        // Sends the city name from the location result so the server can return the matching city
        // id and name. The share fields and the city lists are not refreshed by this call.
        params.put("command", "gps");
        params.put("GPSCityName", mGpsCityName);

        client.get(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String result = new String(response);
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    m_AutoRecognizedCityId = jsonObject.getString("autoRecognizedCity");
                    m_AutoRecognizedCityName = jsonObject.getString("autoRecognizedCityName");
                    // Redraws the list so the located-city row shows the new name. adapter is
                    // assigned in showData before the receiver is registered, so it exists by the
                    // time this runs.
                    adapter.notifyDataSetChanged();

                    // The located city is saved to settings as soon as it is recognized, even if
                    // the user never taps it, unless the user chose a city or left first. Only id
                    // and name are written, so siteName and registerUrl keep their earlier values.
                    if (!isFinishing())
                    {
                        selectCity(m_AutoRecognizedCityId, m_AutoRecognizedCityName);
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                showErrorWithRetry();

            }
        });

    }

    /**
     * Json解析并显示
     *
     * @param result
     */
    private void showData(String result)
    {
        try
        {
            // All parsing happens before any view changes. Any JSONException returns early,
            // leaving the list without an adapter and skipping the automatic pick, the receiver
            // registration and locating.
            JSONObject jsonObject = new JSONObject(result);

            // 热门城市
            JSONArray arrayList = (JSONArray)jsonObject.get("hotList");

            // 定位、最近、热门的数据
            mAllCityList.clear();
            mHotCitylist.clear();
            // Four placeholder rows with letter "-" fill positions 0 to 3 so ListAdapter can draw
            // the search, located, recent and hot rows there. There must be exactly four, because
            // the view types and the click handling are keyed to those positions.
            City city = new City("", "", "-", "", "", "");
            mAllCityList.add(city);
            City city2 = new City("", "", "-", "", "", "");
            mAllCityList.add(city2);
            City city3 = new City("", "", "-", "", "", "");
            mAllCityList.add(city3);
            City city4 = new City("", "", "-", "", "", "");
            mAllCityList.add(city4);

            for (int i = 0; i < arrayList.length(); i++)
            {
                JSONObject item = (JSONObject)arrayList.opt(i);
                String cityId = item.getString("cityId");
                String cityName = item.getString("cityName");
                String siteName = item.getString("siteName");
                String registerUrl = item.getString("registerUrl");
                String firstLetter = item.getString("firstLetter");
                String isHot = item.getString("isHot");

                city = new City(cityId, cityName, firstLetter, siteName, registerUrl, isHot);
                mHotCitylist.add(city);
            }

            // 全部城市
            arrayList = (JSONArray)jsonObject.get("list");
            // Cities from list are appended after the placeholders in the server's order. Section
            // headers and letter jumps assume that this order keeps cities with the same first
            // letter together.
            for (int i = 0; i < arrayList.length(); i++)
            {
                JSONObject item = (JSONObject)arrayList.opt(i);
                String cityId = item.getString("cityId");
                String cityName = item.getString("cityName");
                String siteName = item.getString("siteName");
                String registerUrl = item.getString("registerUrl");
                String firstLetter = item.getString("firstLetter");
                String isHot = item.getString("isHot");

                city = new City(cityId, cityName, firstLetter, siteName, registerUrl, isHot);
                mAllCityList.add(city);
            }

            // Built before the auto-recognized and share fields are read, but attached to the list
            // only after the try block, so a parse error on those fields still leaves it
            // unattached.
            adapter = new ListAdapter(this);

            m_AutoRecognizedCityId = jsonObject.getString("autoRecognizedCity");
            m_AutoRecognizedCityName = jsonObject.getString("autoRecognizedCityName");
            m_ShareContent = jsonObject.getString("shareContent");
            m_ShareLogo = jsonObject.getString("shareLogoUrl");
            m_ShareTitle = jsonObject.getString("shareTitle");
            m_ShareTargetUrl = jsonObject.getString("shareTargetUrl");

        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
            return;
        }

        ListViewNested listView = (ListViewNested)findViewById(R.id.citylist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Row 0 is the hidden search row and row 2 holds the recent-city chips, which
                // handle their own clicks, so taps on these rows are ignored.
                if (position == 0 || 2 == position)
                {
                    return;
                }

                City city = null;
                String cityId = "";
                String cityName = "";
                String siteName = "";
                String registerUrl = "";

                // Row 1 is the located city. It is looked up by id in mAllCityList to get its site
                // name and register URL; if the id is not there, only the id and name are known
                // and the other two fields are saved empty.
                if (1 != position)
                {
                    city = mAllCityList.get(position);
                }
                else
                {
                    city = getCityById(m_AutoRecognizedCityId);
                }

                if (city != null)
                {
                    cityId = city.id;
                    cityName = city.name;
                    siteName = city.siteName;
                    registerUrl = city.registerUrl;
                }
                else
                {
                    cityId = m_AutoRecognizedCityId;
                    cityName = m_AutoRecognizedCityName;

                }
                // 保存城市选择
                selectCity(cityId, cityName, siteName, registerUrl);

                closeSelf(cityId, cityName);
            }
        });

        // 如果应用刚启动项目开始为空，联动到主页面
        if (ifInit())
        {
            // When the screen is launched with the ifInit extra set, the title announces the
            // automatic choice and the located city is picked after three seconds unless the user
            // acts first.
            resetTitle(getResources().getString(R.string.selectcityautomatically));
            autoClose(3000);
        }

        // Registering before startLocation ensures the broadcast for this action name has a
        // receiver when it arrives.
        initBroadcast();

        startLocation();

    }

    private City getCityById(String cityId)
    {
        // Linear search by exact id that returns null when nothing matches. The placeholders have
        // empty ids, so an empty cityId matches row 0 and returns a placeholder with empty fields.
        City city = null;
        for (int i = 0; i < mAllCityList.size(); i++)
        {
            if (mAllCityList.get(i).id.equals(cityId))
            {
                city = mAllCityList.get(i);
                break;
            }
        }
        return city;
    }

    private void resetTitle(String cityName)
    {
        super.setCustomTitle(cityName);
    }

    private void loadSetting()
    {
        // Mode 0 is Context.MODE_PRIVATE. A missing cityId reads as "255", so on a first run
        // cityChanged treats "255" as the current city, and an empty stored name shows the generic
        // select-city title.
        SharedPreferences settings = getSharedPreferences("SETTINGInfos", 0);
        String strCitycode = settings.getString("cityId", "255");
        m_OldCityName = settings.getString("cityName", "");
        m_OldCityId = strCitycode;

        m_Selected = m_OldCityId;

        if (m_OldCityName.equals(""))
        {
            this.setCustomTitle(R.string.select_city);
        }
        else
        {
            this.setCustomTitle(getResources().getText(R.string.current_city) + "-"
                    + m_OldCityName);
        }
    }

    private String m_Selected;

    public void hotCityInit()
    {

    }

    ListAdapter.TopViewHolder topViewHolder;
    ListAdapter.HotCityViewHolder cityViewHolder;

    /**
     * ListView Adapter
     *
     */
    public class ListAdapter extends BaseAdapter
    {
        /**
         * Five view types: 0 for an ordinary city row, 1 for the located city, 2 for the hidden
         * search row, 3 for the recent cities and 4 for the hot cities. getItemViewType must
         * return values below this count.
         */
        final int VIEW_TYPE = 5;
        private Context mContext;

        public ListAdapter(Context context)
        {
            // Builds the letter index over mAllCityList and replaces the activity's alphaIndexer
            // and sections. The fixed keys *, 0 and # jump to rows 1, 2 and 3, whose headings come
            // from resources. Then each row whose letter differs from the row before starts a
            // section. Example: letters -, -, -, -, A, A, B index "-" at 0, A at 4 and B at 6,
            // with sections[4] = "A" and sections[6] = "B". sections is sized to the row count, so
            // the list must hold at least the four placeholders.
            mContext = context;
            inflater = LayoutInflater.from(context);
            list = mAllCityList;
            alphaIndexer = new HashMap<String, Integer>();
            sections = new String[list.size()];
            alphaIndexer.put("*", 1);
            alphaIndexer.put("0", 2);
            alphaIndexer.put("#", 3);
            sections[1] = getResources().getString(R.string.locatingcity);
            sections[2] = getResources().getString(R.string.recent);
            sections[3] = getResources().getString(R.string.hotcity);

            for (int i = 0; i < list.size(); i++)
            {
                // 当前汉语拼音首字母
                String currentStr = list.get(i).pinyiFirstLetter;
                // 上一个汉语拼音首字母，如果不存在为“ ”
                String previousStr = (i - 1) >= 0 ? list.get(i - 1).pinyiFirstLetter : " ";
                if (!previousStr.equals(currentStr))
                {
                    String name = list.get(i).pinyiFirstLetter;
                    alphaIndexer.put(name, i);
                    sections[i] = name;
                }
            }
        }

        private LayoutInflater inflater;
        private List<City> list;

        @Override
        public int getCount()
        {
            return this.list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            int type = 0;

            if (position == 0)
            {
                type = 2;
            }
            else if (position == 1)
            {
                type = 1;
            }
            else if (position == 2)
            {
                type = 3;
            }
            else if (position == 3)
            {
                type = 4;
            }

            return type;
        }

        @Override
        public int getViewTypeCount()
        {
            return VIEW_TYPE;
        }

        private class ViewHolder
        {
            TextView alpha;
            TextView name;
        }

        private class TopViewHolder
        {
            TextView alpha;
            TextView name;
        }

        private class ShViewHolder
        {
            EditText editText;
        }

        private class HotCityViewHolder
        {
            TextView alpha;
            MyGridView gridview;
        }

        private TextView createTextView(final City city)
        {
            // Builds one city chip for the recent and hot rows and keeps the id as the view tag. A
            // click saves all four fields of that City, then closes the screen.
            TextView cityName = new TextView(mContext);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cityName.setLayoutParams(layoutParams);
            cityName.setBackgroundResource(R.drawable.bg_city_selector);
            cityName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            cityName.setGravity(Gravity.CENTER);
            cityName.setText(city.name);
            cityName.setTag(city.id);
            cityName.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String cityId = city.id;
                    String cityName = city.name;
                    String siteName = city.siteName;
                    String registerUrl = city.registerUrl;

                    selectCity(cityId, cityName, siteName, registerUrl);

                    closeSelf(cityId, cityName);
                }
            });

            return cityName;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            int type = getItemViewType(position);

            // This row is rebound on every call, so notifyDataSetChanged after the gps lookup
            // refreshes the located name. The holder is stored in the activity field
            // topViewHolder.
            if (type == 1)
            {
                if (convertView == null)
                {
                    topViewHolder = new TopViewHolder();
                    // 首字符布局
                    convertView = inflater.inflate(R.layout.frist_list_item, null);

                    topViewHolder.alpha = (TextView)convertView.findViewById(R.id.alpha);
                    topViewHolder.name = (TextView)convertView.findViewById(R.id.lng_city);
                    convertView.setTag(topViewHolder);

                }
                else
                {
                    topViewHolder = (TopViewHolder)convertView.getTag();
                }
                topViewHolder.name.setText(m_AutoRecognizedCityName);

                topViewHolder.alpha.setVisibility(View.VISIBLE);
                topViewHolder.alpha.setText(R.string.locatingcity);

            }
            else if (type == 3)
            {
                // Chips are added only when the row is first inflated. A recycled view keeps the
                // chips it already holds, so this row shows mRecentCitylist as it was at
                // inflation.
                if (convertView == null)
                {
                    // 首字符布局
                    convertView = inflater.inflate(R.layout.city_hotlist, null);

                    TextView tvCity = (TextView)convertView.findViewById(R.id.alpha);
                    tvCity.setText(R.string.cityvisitedrecently);
                    tvCity.setVisibility(View.VISIBLE);
                    CitiesLayout citiesLayout = (CitiesLayout)convertView.findViewById(R.id.city_container);
                    int len = mRecentCitylist.size();
                    for (int i = 0; i < len; i++)
                    {
                        final City city = mRecentCitylist.get(i);
                        TextView cityName = createTextView(city);
                        citiesLayout.addView(cityName);
                    }
                }

            }
            else if (type == 4)
            {
                // Like the recent row, hot-city chips are built only on first inflation. A new
                // HotCityAdapter is stored in hotCityAdapter each time this happens.
                if (convertView == null)
                {

                    // 首字符布局
                    convertView = inflater.inflate(R.layout.city_hotlist, null);

                    TextView tvCity = (TextView)convertView.findViewById(R.id.alpha);
                    tvCity.setText(R.string.hotcity);
                    tvCity.setVisibility(View.VISIBLE);
                    CitiesLayout citiesLayout = (CitiesLayout)convertView.findViewById(R.id.city_container);
                    int len = mHotCitylist.size();
                    for (int i = 0; i < len; i++)
                    {
                        final City city = mHotCitylist.get(i);
                        TextView cityName = createTextView(city);
                        citiesLayout.addView(cityName);
                    }

                    hotCityAdapter = new HotCityAdapter(mContext);
                }
            }
            else if (type == 2)
            {
                // The search row is inflated with its EditText, but both are set GONE on every
                // bind.
                ShViewHolder shViewHolder = null;
                if (convertView == null)
                {
                    shViewHolder = new ShViewHolder();
                    convertView = inflater.inflate(R.layout.citylist_search_item, null);

                    shViewHolder.editText = (EditText)convertView.findViewById(R.id.sh);
                    convertView.setTag(shViewHolder);
                    convertView.setVisibility(View.GONE);

                }
                else
                {
                    shViewHolder = (ShViewHolder)convertView.getTag();
                }

                convertView.setVisibility(View.GONE);
                shViewHolder.editText.setVisibility(View.GONE);

            }
            else
            {
                // Ordinary city rows show a header above the first city of each letter, found by
                // comparing with the row before. A "#" letter is shown with the hot-city heading
                // text.
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.citylist_item, null);
                    holder = new ViewHolder();
                    holder.alpha = (TextView)convertView.findViewById(R.id.alpha);
                    holder.name = (TextView)convertView.findViewById(R.id.name);
                    holder.name.setTag(position);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)convertView.getTag();
                }

                if (position >= 1)
                {
                    holder.name.setText(list.get(position).getName());

                    // 当前汉语拼音首字母
                    String currentStr = list.get(position).pinyiFirstLetter;
                    // 上一个汉语拼音首字母，如果不存在为“ ”
                    String previousStr = (position - 1) >= 0 ? list.get(position - 1).pinyiFirstLetter : " ";

                    // Example: with letters A, A, B at rows 4, 5 and 6, row 4 shows header A
                    // because row 3 holds "-", row 5 hides its header, and row 6 shows B.
                    if (!previousStr.equals(currentStr))
                    {
                        holder.alpha.setVisibility(View.VISIBLE);
                        if (currentStr.equals("#"))
                        {
                            currentStr = getResources().getString(R.string.hotcity);
                        }
                        holder.alpha.setText(currentStr);
                    }
                    else
                    {
                        holder.alpha.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }
    }

    private void initOverlay()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        overlay = (TextView)inflater.inflate(R.layout.citylist_overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        // The letter overlay is added directly to the window as an application panel that cannot
        // take touches or focus, so it floats above the list without intercepting touches. It
        // starts invisible.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    private Boolean ifInit()
    {
        // False when the intent has no extras or no ifInit key, since Bundle.getBoolean defaults
        // to false.
        Boolean ret = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            ret = bundle.getBoolean("ifInit");
        }
        return ret;
    }

    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener
    {
        @Override
        public void onTouchingLetterChanged(final String s)
        {
            // Letters with no section in the current list are ignored.
            if (alphaIndexer.get(s) != null)
            {
                int position = alphaIndexer.get(s);
                cityListView.setSelection(position);
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                // Removing the pending hide before reposting restarts the 1.5 second timer, so the
                // overlay stays up while the finger moves across letters.
                handler.removeCallbacks(overlayThread);
                // 延迟1.5秒后执行，让overlay为不可见
                handler.postDelayed(overlayThread, 1500);
            }
        }

    }

    // 设置overlay不可见
    private class OverlayThread implements Runnable
    {

        @Override
        public void run()
        {
            overlay.setVisibility(View.GONE);
        }

    }

    /**
     * 由cityId与新的cityId对比，用作决定新首页数据加载
     *
     * @param newCityId
     * @return
     */
    protected Boolean cityChanged(String newCityId)
    {
        // True when the stored id is "0" or differs from the new id. Example: stored "255" and new
        // "255" gives false; stored "255" and new "12" gives true; stored "0" gives true for any
        // new id, including "0".
        Boolean ret = false;

        if (m_OldCityId.equals("0"))
        {
            ret = true;
        }
        else if (!m_OldCityId.equals(newCityId))
        {
            ret = true;
        }

        return ret;
    }

    /**
     * The runnable runs on the main thread after the delay. It picks the recognized city and
     * closes the screen unless the user chose a city or left first.
     */
    public void autoClose(long delay)
    {
        // The fields are read when the runnable runs, not when it is posted, so a gps lookup that
        // finishes within the delay changes which city is picked.
        Runnable runner = new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing())
                {
                    return;
                }
                // Site name and register URL come from the full list when the id is found there.
                // Otherwise, whatever these fields already hold (empty by default) is saved.
                City city = getCityById(m_AutoRecognizedCityId);
                if (city != null)
                {
                    m_AutoRecognizedSiteName = city.siteName;
                    m_AutoRecognizedRegisterUrl = city.registerUrl;
                }
                selectCity(m_AutoRecognizedCityId, m_AutoRecognizedCityName, m_AutoRecognizedSiteName,
                        m_AutoRecognizedRegisterUrl);
                closeSelf(m_AutoRecognizedCityId, m_AutoRecognizedCityName);
            }
        };

        handler.postDelayed(runner, delay);
    }

    @Override
    public void retry()
    {
        // Repeats the full list request. On success the whole showData path runs again, including
        // the automatic pick timer and the location start.
        getContent();
    }

    private void selectCity(String cityId, String cityName, String siteName, String registerUrl)
    {
        // Each key is written with its own edit and a synchronous commit. Along with the city, it
        // saves the share fields read in showData and m_DefaultDomain, overwriting earlier values
        // even when these are empty.
        SharedPreferences settings = getSharedPreferences("SETTINGInfos", 0);
        settings.edit().putString("cityId", cityId).commit();
        settings.edit().putString("cityName", cityName).commit();
        settings.edit().putString("siteName", siteName).commit();
        settings.edit().putString("registerUrl", registerUrl).commit();

        settings.edit().putString("shareContent", m_ShareContent).commit();
        settings.edit().putString("shareLogo", m_ShareLogo).commit();
        settings.edit().putString("shareTitle", m_ShareTitle).commit();
        settings.edit().putString("shareTargetUrl", m_ShareTargetUrl).commit();
        settings.edit().putString("defaultDomain", m_DefaultDomain).commit();

    }

    private void selectCity(String cityId, String cityName)
    {
        // Writes only id and name; siteName, registerUrl and the share fields keep their stored
        // values.
        SharedPreferences settings = getSharedPreferences("SETTINGInfos", 0);
        settings.edit().putString("cityId", cityId).commit();
        settings.edit().putString("cityName", cityName).commit();
    }

    private void closeSelf(String newCityId, String newCityName)
    {
        // Recent history is rewritten when the city differs from the one loaded at start or when
        // there is no history yet, so re-picking the current city while history exists keeps its
        // order. The changed flag and the current time are stored on the application object, and
        // the result is RESULT_OK with an empty intent.
        Boolean blCityChanged = cityChanged(newCityId);
        if (blCityChanged)
        {
            insertOneRecentCity(newCityId, newCityName);
        }
        else if (mRecentCitylist.size() == 0)
        {
            insertOneRecentCity(newCityId, newCityName);
        }

        MyApplication app = MyApplication.getInstance();
        app.setCityChanged(blCityChanged);
        app.setLastTimeCityChanged(new Date());

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always consumed. With the search results showing it returns to the full list;
        // otherwise it finishes without calling selectCity. Other keys go to the default handling.
        boolean ret = true;
        // 当点击了返回建
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // 如果是搜索结果对话框,结束搜索状态变回到城市列表
            if (findViewById(R.id.rl_list).isShown())
            {
                findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);
                findViewById(R.id.rl_list).setVisibility(View.GONE);
            }
            else
            {
                this.finish();
            }
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;

    }

}
