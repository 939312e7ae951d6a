/*
 * Shows a single-choice list of positions fetched from the position-list endpoint and reports the
 * tapped entry to the Handler given to the constructor. makeView builds and sizes the list, and
 * getFilterCondition starts the download. The success callback parses the JSON into mData, the
 * list the adapter reads, and then refreshes the rows. makeView must have run before a reply
 * arrives, because parsing ends by notifying the adapter that makeView creates. A tap posts the
 * chosen IndentityInfo as a Message with what 2.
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

public class IdentityFilterView {
	private Context mContext;
	private View indentityFilterView;
	private ListView filterList;
	private List<IndentityInfo> mData=new ArrayList<IndentityInfo>();
	private IndentityAdapter indentityAdapter;
	/**
	 * Set only by the first successful reply that gets parsed. A failed request leaves it false,
	 * so the next getFilterCondition call asks the server again.
	 */
	private boolean isDataGetted=false;
	private Handler mHandler;
	
	public IdentityFilterView(Context context,Handler handler) {
		this.mContext=context;
		this.mHandler=handler;
	}
	
	public View makeView(int screenHeight){
		if(indentityFilterView==null){
			// The view is built once and then reused. The list gets three fifths of the given
			// height, and the multiplication comes first so integer division loses less: 1920
			// gives 1152, and 1001 gives 3003/5 = 600.
			int height=screenHeight*3/5;
			getViewFromXml(height);
		}
		return indentityFilterView;
	}
	
	public void getFilterCondition(){
		// A call made while a request is still pending starts a second request. The flag check in
		// onSuccess then keeps only the first reply.
		if(isDataGetted==false){
			getContent();
		}
	}
	
	private void getViewFromXml(int listHeight){
		LayoutInflater layoutInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		indentityFilterView=layoutInflater.inflate(R.layout.seller_filter_view,null);
		filterList=(ListView)indentityFilterView.findViewById(R.id.filter_list);
		// Replaces the height from the layout file with the computed one. The ListView sits inside
		// the inflated layout, so it already has layout params to change.
		filterList.getLayoutParams().height=listHeight;
		indentityAdapter=new IndentityAdapter();
		filterList.setAdapter(indentityAdapter);
		filterList.setOnItemClickListener(itemClickListener);
	}
	
	private void getContent(){
		String url="https://%s/http/positionlist";
		String host=Helper.getHostIp(MyApplication.getInstance());
		url=String.format(url, host);
		// The common parameters are appended after the host is filled in, so String.format only
		// ever sees the host placeholder.
		url=Helper.appendCommonUrlPara(url, mContext);
		doGetContent(url);
	}
	
	protected void doGetContent(String url){
		 String languageCountry=Helper.getLanguageEnv();
		 AsyncHttpClient asyncHttpClient=new AsyncHttpClient();
		 asyncHttpClient.addHeader("Accept-Language", languageCountry);
		 asyncHttpClient.get(url, new AsyncHttpResponseHandler(){
		 
				@Override
				public void onSuccess(int code, Header[] headers,byte[] data) {
					String getStr=new String(data);
					// Checked again because several requests may be in flight. Only the first
					// success is parsed, and later ones are dropped so the rows are not added
					// twice.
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
	 * Appends one IndentityInfo per element of the top-level list array, with positionId as the
	 * code and positionName as the label. A JSONException stops the loop, but rows already added
	 * stay, and the adapter is notified either way.
	 */
	protected void doShowData(String string) {
		try{
			JSONObject jsonObject=new JSONObject(string);
			JSONArray jsonArray=(JSONArray)jsonObject.get("list");
			for(int i=0;i<jsonArray.length();i++){
				JSONObject item=(JSONObject)jsonArray.opt(i);
				String identityCode=item.getString("positionId");
				String identityDescriptor=item.getString("positionName");
				IndentityInfo indentityInfo=new IndentityInfo();
				indentityInfo.itemCode=identityCode;
				indentityInfo.itemDescriptor=identityDescriptor;
				mData.add(indentityInfo);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		indentityAdapter.notifyDataSetChanged();
	}
	
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// The adapter returns the very object stored in mData, so the Handler receives the
			// same entry the list shows.
			IndentityInfo indentityInfo=(IndentityInfo)indentityAdapter.getItem(position);
			Message message=new Message();
			message.obj=indentityInfo;
			message.what=2;
			mHandler.sendMessage(message);
		}
		
	};
	
	/**
	 * Reads the outer mData directly, so doShowData and this adapter share one list.
	 */
	private class IndentityAdapter extends BaseAdapter{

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
			// A recycled row is reused as is; its tag and text are overwritten for every position,
			// so no values from its old position remain.
			if(convertView==null){
				LayoutInflater layoutInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view=layoutInflater.inflate(R.layout.filter_item,null);
			}else{
				view=convertView;
			}
			// The tag carries the position code, so code holding only the row view can read it.
			view.setTag(mData.get(position).itemCode);
			TextView textView=(TextView)view.findViewById(R.id.filter_item_txt);
			textView.setText(mData.get(position).itemDescriptor);
			return view;
		}
		
	}
	
	/**
	 * Holds one parsed entry. It is an inner class, so each instance is tied to its
	 * IdentityFilterView.
	 */
	public class IndentityInfo{
		public String itemCode;
		public String itemDescriptor;
	}

}
