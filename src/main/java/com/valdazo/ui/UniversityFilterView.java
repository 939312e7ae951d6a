/*
 * Builds a lazily inflated list of local universities for a filter popup, downloads the list once
 * over HTTPS and reports the user's pick through a Handler. makeView inflates the layout on its
 * first call and sizes the list to three fifths of the given popup height. getFilterCondition
 * starts the download while isDataGetted is false. The success callback sets that flag, clears
 * mData and parses the JSON into UniversityInfo entries, which the inner adapter reads directly.
 * makeView must run before a response arrives, because doShowData refreshes the adapter that
 * getViewFromXml creates.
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

public class UniversityFilterView {
	private ListView filterList;
	private View universityFilterView;
	private UniversityAdapter universityAdapter;
	private Context mContext;
	private Handler mHandler;
	
	/**
	 * Set by the success callback or by setDataGetted. Once true, getFilterCondition makes no
	 * further requests. A failed request leaves it false, so a later call tries again.
	 */
	private boolean isDataGetted = false;
	public boolean isDataGetted() {
		return isDataGetted;
	}

	public void setDataGetted(boolean isDataGetted) {
		this.isDataGetted = isDataGetted;
	}

	/**
	 * Shared backing list: doShowData fills it, and the adapter's getCount, getItem and getView
	 * read it.
	 */
	private List<UniversityInfo> mData=new ArrayList<UniversityInfo>();
	
	public UniversityFilterView(Context context,Handler handler){
		this.mContext=context;
		mHandler=handler;
	}
	
	/**
	 * Returns the same view on every call, so popHeight only matters the first time, when the
	 * layout is inflated.
	 */
	public View makeView(int popHeight){
		if (universityFilterView==null) {
			// Integer arithmetic multiplies before dividing, so a popHeight of 1000 gives 3000/5 =
			// 600 px, and 1001 gives 3003/5 = 600 too.
			int filterListHeight=popHeight*3/5;//3/5是listview的高
			getViewFromXml(filterListHeight);
		}
		
		return universityFilterView;
	}
	
	public void getFilterCondition(){
		if (!isDataGetted) {
			getContent();
		}
	}
	
	private void getViewFromXml(int filterListHeight){
		universityFilterView=((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.seller_filter_view, null);
		filterList=(ListView) universityFilterView.findViewById(R.id.filter_list);
		filterList.getLayoutParams().height=filterListHeight;
		universityAdapter=new UniversityAdapter();
		filterList.setAdapter(universityAdapter);
		filterList.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * Hands the tapped UniversityInfo to the handler as message code 5, and the receiver reads it
	 * from msg.obj.
	 */
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			UniversityInfo universityInfo=(UniversityInfo) universityAdapter.getItem(position);
	    	Message msg=new Message();
	    	msg.obj=universityInfo;
	    	msg.what=5;
	    	mHandler.sendMessage(msg);
		}
	};
	
	private void getContent() {
		// The host comes from Helper, and common query parameters are appended before the request
		// is sent.
		String url = "https://%s/http/localuniversitylist";
		url = String.format(url,Helper.getHostIp(MyApplication.getInstance()));
		url = Helper.appendCommonUrlPara(url,mContext);
		doGetContent(url);
	}

	protected void doGetContent(String url) {
		String useLanguage = Helper.getLanguageEnv();
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", useLanguage);
		client.get(url, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Decoded with the platform default charset.
						String content = new String(responseBody);
						// Rechecking the flag drops a second response when two requests
						// overlapped, so the list is only filled once.
						if (!isDataGetted) {
							isDataGetted = true;
							mData.clear();
							doShowData(content);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable error) {
						// A failure only shows a toast and leaves the flag false.
						Toast.makeText(mContext, R.string.get_data_failed,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Expects an object whose "list" array holds entries with "localUniversityId" and
	 * "localUniversityName". A JSONException stops parsing at the bad entry but keeps the entries
	 * added before it, and the adapter is refreshed either way.
	 */
	protected void doShowData(String content) {
		try {
			JSONObject object = new JSONObject(content);
			JSONArray array = (JSONArray) object.get("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = (JSONObject) array.opt(i);
				String universityId = o.getString("localUniversityId");
				String universityName = o.getString("localUniversityName");
				UniversityInfo universityInfo=new UniversityInfo();
				universityInfo.itemCode=universityId;
				universityInfo.itemDescriptor=universityName;
				mData.add(universityInfo);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		universityAdapter.notifyDataSetChanged();
	}
	
	/**
	 * itemCode holds the server's id and itemDescriptor holds the name shown in the row.
	 */
	public class UniversityInfo{
		public String itemCode;
		public String itemDescriptor;
	}
	
	private class UniversityAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are simply list positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			if (convertView==null) {
				view=((LayoutInflater)mContext.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filter_item, null);
			}else{
				view=convertView;
			}
			// The tag carries the id, so code that only has the row View can still find the entry.
			view.setTag(mData.get(position).itemCode);
			TextView itemTxt=(TextView) view.findViewById(R.id.filter_item_txt);
			itemTxt.setText(mData.get(position).itemDescriptor);
			return view;
		}
		
	}
}
