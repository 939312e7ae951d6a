/*
 * Shows the server's district list and saves the tapped district in shared preferences before
 * closing. onCreate reads the saved district id, then getContent fetches the list over HTTPS. On
 * failure it falls back to the copy cached under "DistrictList", or shows an error with retry.
 * showData turns the JSON into mData rows and attaches the adapter, which highlights the row whose
 * code matches the saved id. retry repeats the request.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.Define;
import com.valdazo.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictListActivity extends FragmentActivityBase {
    /**
     * Saved district id, compared with each row's code to choose the highlighted row.
     */
    private String m_Selected;

    public static void main(String[] args) {
    }

    @Override
	public void retry() {
		getContent();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.districtlist);
        setTitle(R.string.selectdistrict);
        
        // This must run before getContent, since getView compares m_Selected with each row's code.
        loadSetting();
        adapter = new MyAdapter(this);
        mData = new ArrayList<Map<String, Object>>();
		getContent();
    }
    
    private void loadSetting() {
    	SharedPreferences settings = getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
		// The default "0" keeps m_Selected non-null when no district has been saved; a row whose
		// code is "0" would then be highlighted.
		String itemCode = settings.getString("districtId", "0");
		m_Selected = itemCode;
    }
    
	private void getContent() {
    	String url = "https://%s/http/districtlist";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
    	RequestParams params = new RequestParams();
		// No authentication parameters are added, so the request sends only the shared URL and
		// language parameters.
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String text = new String(response);
				findViewById(R.id.districtlist).setVisibility(View.VISIBLE);
				hideIndicator();
				showData(text);

				// The cache is refreshed only after a success, so a failure shows the last good
				// list.
				DbHelper.addCache(DistrictListActivity.this, "DistrictList", text);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				String content = DbHelper.getCache(DistrictListActivity.this, "DistrictList");
				if (content != null) {
					findViewById(R.id.districtlist).setVisibility(View.VISIBLE);
					hideIndicator();

					showData(content);
				} else {
					showErrorWithRetry();
				}
			}
		});
    }

	private void showData(String string) {
		try {
			JSONObject result = new JSONObject(string);
			// Each item in "list" becomes a map whose "itemcode" holds districtId and whose
			// "itemvalue" holds districtName.
			JSONArray items = (JSONArray) result.get("list");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String districtId = item.getString("districtId");
				String districtName = item.getString("districtName");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("itemcode", districtId);
				map.put("itemvalue", districtName);
				mData.add(map);
			}
		} catch (JSONException e1) {
			// On a parse error, the rows read so far stay in mData and the list is still attached
			// below.
			e1.printStackTrace();
		}
		
        ListView listView = (ListView) findViewById(R.id.districtlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final String itemCode = (String) mData.get(position).get("itemcode");
                String itemValue = (String) mData.get(position).get("itemvalue");
                SharedPreferences settings = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
				// Id and name are written in two separate commits, so both are stored before
				// finish closes the screen.
				settings.edit().putString("districtId", itemCode).commit();
				settings.edit().putString("districtName", itemValue).commit();
				finish();
			}
		});
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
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
			Log.d("district", String.valueOf(position));
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.districtitem, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			holder.itemname.setText((String) mData.get(position).get("itemvalue"));
			
			
			String itemCode = (String) mData.get(position).get("itemcode");
			Log.d("district_m_Selected", m_Selected);
			Log.d("district_itemCode", itemCode);
			// The background is set in both branches because a recycled row would otherwise keep
			// the color of the row it last showed.
			if (m_Selected.equals(itemCode)) {
				Log.d("district", "setBackgroundColor");
				convertView.setBackgroundColor(Define.SELECTED_ITEM_COLOR);
			} else {
				convertView.setBackgroundColor(Color.WHITE);
			}

			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView itemname;
	}
	
	MyAdapter adapter;
	private List<Map<String, Object>> mData;

}
