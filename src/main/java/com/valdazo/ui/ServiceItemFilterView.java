/*
 * Shows a single-choice list of service items fetched from the service-item endpoint and reports
 * the tapped item to the Handler given to the constructor. makeView inflates and sizes the list
 * and attaches the adapter, and getFilterCondition sends the request. The success callback turns
 * the JSON into ServiceItemInfo rows in mData and refreshes the list. Because parsing notifies the
 * adapter, makeView must come first. A tap posts the chosen item with what 6.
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

public class ServiceItemFilterView {
	private Context mContext;
	private View filterView;
	private ListView filterList;
	private List<ServiceItemInfo> mData=new ArrayList<ServiceItemInfo>();
	private MyAdapter adapter;
	/**
	 * Becomes true only on the first parsed success. Failures leave it false, so a later
	 * getFilterCondition call retries.
	 */
	private boolean isDataGetted=false;
	private Handler mHandler;
	
	public ServiceItemFilterView(Context context,Handler handler) {
		this.mContext=context;
		this.mHandler=handler;
	}
	
	public View makeView(int screenHeight){
		if(filterView==null){
			// Three fifths of the height, multiplying before dividing: a height of 1280 gives
			// 3840/5 = 768.
			int height=screenHeight*3/5;
			getViewFromXml(height);
		}
		return filterView;
	}
	
	public void getFilterCondition(){
		// Repeated calls before a reply arrive each send a request; onSuccess keeps only the first
		// one.
		if(isDataGetted==false){
			getContent();
		}
	}
	
	private void getViewFromXml(int listHeight){
		LayoutInflater layoutInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		filterView=layoutInflater.inflate(R.layout.seller_filter_view,null);
		filterList=(ListView)filterView.findViewById(R.id.filter_list);
		// Only the list is resized; the height from the layout file is replaced by the computed
		// one.
		filterList.getLayoutParams().height=listHeight;
		adapter=new MyAdapter();
		filterList.setAdapter(adapter);
		filterList.setOnItemClickListener(itemClickListener);
	}
	
	private void getContent(){
		String url="https://%s/http/ServiceItemList";
		String host=Helper.getHostIp(MyApplication.getInstance());
		url=String.format(url, host);
		url=Helper.appendCommonUrlPara(url, mContext);
		doGetContent(url);
	}
	
	protected void doGetContent(String url) {
		 String languageCountry=Helper.getLanguageEnv();
		 AsyncHttpClient asyncHttpClient=new AsyncHttpClient();
		 // Each request builds its own client and sends the language from Helper as
		 // Accept-Language.
		 asyncHttpClient.addHeader("Accept-Language", languageCountry);
		 asyncHttpClient.get(url, new AsyncHttpResponseHandler(){
		 
				@Override
				public void onSuccess(int code, Header[] headers,byte[] data) {
					String getStr=new String(data);
					// Guards against a second reply from overlapping requests, which would
					// otherwise append every item again.
					if(!isDataGetted){
						isDataGetted=true;
						doShowData(getStr);
					}
					
				}
				
				@Override
				public void onFailure(int code, Header[] headers,byte[] data,Throwable throwable) {
					Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
				}
				
		 
			});
	}

	/**
	 * Appends an item per element of list, reading id as an int and name as the label. getInt
	 * throws JSONException for a missing or non-numeric id, which ends the loop and keeps the rows
	 * added so far. The adapter is notified regardless.
	 */
	protected void doShowData(String string) {
		try{
			JSONObject jsonObject=new JSONObject(string);
			JSONArray jsonArray=(JSONArray)jsonObject.get("list");
			for(int i=0;i<jsonArray.length();i++){
				JSONObject item=(JSONObject)jsonArray.opt(i);
				int id=item.getInt("id");
				String name=item.getString("name");
				ServiceItemInfo serviceItemInfo=new ServiceItemInfo();
				serviceItemInfo.itemCode=id;
				serviceItemInfo.itemDescriptor=name;
				mData.add(serviceItemInfo);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}
	
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// The stored ServiceItemInfo itself is sent, so the receiver reads the numeric
			// itemCode from it.
			ServiceItemInfo serviceItemInfo=(ServiceItemInfo)adapter.getItem(position);
			Message message=new Message();
			message.obj=serviceItemInfo;
			message.what=6;
			mHandler.sendMessage(message);
		}
		
	};
	
	/**
	 * Backed by the outer mData, which doShowData fills.
	 */
	private class MyAdapter extends BaseAdapter{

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Inflates a row only when there is none to recycle; otherwise the old row is rebound.
			if(convertView==null){
				LayoutInflater layoutInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view=layoutInflater.inflate(R.layout.filter_item,null);
			}else{
				view=convertView;
			}
			// The int code is boxed into an Integer tag, unlike the String tags set by the other
			// filter views.
			view.setTag(mData.get(position).itemCode);
			TextView textView=(TextView)view.findViewById(R.id.filter_item_txt);
			textView.setText(mData.get(position).itemDescriptor);
			return view;
		}
		
	}
	
	/**
	 * One service item: the numeric id from the server and its display name.
	 */
	public class ServiceItemInfo{
		public int itemCode;
		public String itemDescriptor;
	}

}
