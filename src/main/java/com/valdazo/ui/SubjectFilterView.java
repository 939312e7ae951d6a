/*
 * Two-level filter: a left list of categories loaded from the subject-category endpoint, and a
 * right list of subjects loaded for whichever category is tapped. A subject pick is reported to
 * the caller's Handler with what 4. getFilterCondition starts the category request; a category tap
 * marks it selected, empties the subject list and fetches that category's subjects. Every request
 * goes through doGetContent, which numbers it so that only the reply to the most recent request is
 * processed. makeView must run before any reply, since parsing notifies adapters and uses the list
 * it creates.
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

/**
 * One listener serves both lists and tells them apart by the id of the list that was tapped.
 */
public class SubjectFilterView implements AdapterView.OnItemClickListener {
	private Context mContext;
	private View subjectView;
	private ListView primaryList;
	private ListView secondaryList;
	private List<ItemInfo> primaryData=new ArrayList<ItemInfo>();
	private List<ItemInfo> secondaryData=new ArrayList<ItemInfo>();
	private SubjectAdapter primaryAdapter;
	private SubjectAdapter secondaryAdapter;
	private Handler mHandler;
	/**
	 * The values stored in requestType to pick the parser for a reply.
	 */
	private final static int REQUEST_TYPE_CATEGORY=1;
	private final static int REQUEST_TYPE_SUBJECT_LIST=2;
	/**
	 * Shared by all requests. Only the reply to the latest request is used, so a reply is routed
	 * by the value set when it was sent.
	 */
	private int requestType=-1;
	/**
	 * Incremented for each request; a reply is handled only while its number still equals this
	 * counter. For example, tapping category A sends request 2 and tapping B sends request 3, so
	 * A's reply carries 2 and is ignored.
	 */
	private int requestCount=0;
	/**
	 * Set by the first category reply that is processed. Failed requests leave it false, so the
	 * next getFilterCondition call retries.
	 */
	private boolean isDataGetted=false;
	
	public SubjectFilterView(Context context,Handler handler) {
		this.mContext=context;
		this.mHandler=handler;
	}
	
	public View makeView(int screenHeight){
		if(subjectView==null){
			// Three fifths of the screen height, shared by both lists; for example, 1920 gives
			// 1152.
			int height=screenHeight*3/5;
			getViewFromXml(height);
		}
		return subjectView;
	}
	
	public void getFilterCondition(){
		if(isDataGetted==false){
			getCategory();
		}
	}
	
	private void getViewFromXml(int listHeight){
		LayoutInflater layoutInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		subjectView=layoutInflater.inflate(R.layout.seller_secondary_filter_view,null);
		primaryList=(ListView)subjectView.findViewById(R.id.primary_filter_list);
		secondaryList=(ListView)subjectView.findViewById(R.id.secondary_filter_list);
		primaryList.getLayoutParams().height=listHeight;
		secondaryList.getLayoutParams().height=listHeight;
		// Only the category list gets an adapter here; the subject list has none until the first
		// subject reply attaches one.
		primaryAdapter=new SubjectAdapter(primaryData);
		primaryList.setAdapter(primaryAdapter);
		primaryList.setOnItemClickListener(this);
		secondaryList.setOnItemClickListener(this);
	}
	
	private void getCategory(){
		// Set before sending, so the reply, if it is still the latest, is parsed as categories.
		requestType=REQUEST_TYPE_CATEGORY;
		String url="https://%s/http/subjectcategory";
		String host=Helper.getHostIp(MyApplication.getInstance());
		url=String.format(url, host);
		url=Helper.appendCommonUrlPara(url, mContext);
		doGetContent(url);
	}
	
	private void getSubjectList(ItemInfo itemInfo){
		requestType=REQUEST_TYPE_SUBJECT_LIST;
		String typeid=itemInfo.itemCode;
		String url="https://%s/http/subjectlist?typeid=%s";
		// Cleared in place before the request. secondaryData is the very list the subject adapter
		// reads, so the old subjects vanish at once instead of staying on screen until the reply.
		secondaryData.clear();
		if(secondaryAdapter!=null){
			secondaryAdapter.notifyDataSetChanged();
		}
		String host=Helper.getHostIp(MyApplication.getInstance());
		url=String.format(url, host,typeid);
		url=Helper.appendCommonUrlPara(url, mContext);
		doGetContent(url);
	}
	
	protected void doGetContent(String url){
		 String languageCountry=Helper.getLanguageEnv();
		 AsyncHttpClient asyncHttpClient=new AsyncHttpClient();
		 asyncHttpClient.addHeader("Accept-Language", languageCountry);
		 // Captured per request, so the callback can compare it with the counter as it stands when
		 // the reply arrives.
		 final int request=++requestCount;
		 asyncHttpClient.get(url, new AsyncHttpResponseHandler(){
		 
				@Override
				public void onSuccess(int code, Header[] headers,byte[] data) {
					String getStr=new String(data);
					// A newer request was sent after this one, so this reply is ignored, whatever
					// its type.
					if(request!=requestCount){
						return;
					}
					// Only the first successful category reply is shown; the latest subject reply
					// is always shown.
					if(requestType==REQUEST_TYPE_CATEGORY){
						if(!isDataGetted){
							isDataGetted=true;
							showCategory(getStr);
						}
					}else{
						showSubjectList(getStr);
					}
				}
				
				@Override
				public void onFailure(int code, Header[] headers,byte[] data,Throwable throwable) {
					// Every failure, including one for a superseded request, shows a toast and
					// changes no state.
					Toast.makeText(mContext, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
				}
				
		 
			});
	}
	
	/**
	 * Appends categories read from typeId and typeName. Rows added before a JSONException are
	 * kept.
	 */
	private void showCategory(String string){
		try{
			JSONObject jsonObject=new JSONObject(string);
			JSONArray jsonArray=(JSONArray)jsonObject.get("list");
			for(int i=0;i<jsonArray.length();i++){
				JSONObject item=(JSONObject)jsonArray.opt(i);
				String categoryCode=item.getString("typeId");
				String categoryDescriptor=item.getString("typeName");
				ItemInfo itemInfo=new ItemInfo();
				itemInfo.itemCode=categoryCode;
				itemInfo.itemDescriptor=categoryDescriptor;
				primaryData.add(itemInfo);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		primaryAdapter.notifyDataSetChanged();
		// Marks this adapter as the parent, so its rows draw the checked or normal backgrounds.
		primaryAdapter.becomeParentAdapter();
	}
	
	/**
	 * Fills secondaryData, which getSubjectList has just emptied, from subjectId and subjectName.
	 */
	private void showSubjectList(String string){
		try{
			JSONObject jsonObject=new JSONObject(string);
			JSONArray jsonArray=(JSONArray)jsonObject.get("list");
			for(int i=0;i<jsonArray.length();i++){
				JSONObject item=(JSONObject)jsonArray.opt(i);
				String subjectCode=item.getString("subjectId");
				String subjectDescriptor=item.getString("subjectName");
				ItemInfo itemInfo=new ItemInfo();
				itemInfo.itemCode=subjectCode;
				itemInfo.itemDescriptor=subjectDescriptor;
				secondaryData.add(itemInfo);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		// The first subject reply attaches the adapter. Later replies reuse it, because it wraps
		// the same secondaryData list that was refilled.
		if(secondaryAdapter==null){
			secondaryAdapter=new SubjectAdapter(secondaryData);
			secondaryList.setAdapter(secondaryAdapter);
		}
		secondaryAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int viewId=parent.getId();
		switch(viewId){
		case R.id.primary_filter_list:
		{
			ItemInfo itemInfo=(ItemInfo)primaryAdapter.getItem(position);
			// The selection is recorded before the fetch, so that getSelectedData returns this
			// category when its no-preference subject is tapped.
			primaryAdapter.setSelectedPosition(position);
			getSubjectList(itemInfo);
		}
			break;
		case R.id.secondary_filter_list:
		{
			ItemInfo selectedInfo=(ItemInfo)secondaryAdapter.getItem(position);
			Message message=new Message();
			// The match is made on the displayed text against the localized no-preference string,
			// so it only works when the server sends exactly that label.
			String globalText = mContext.getResources().getString(R.string.nopreference);
			
			// the "no preference" entry stands for the whole selected category
			if(selectedInfo.itemDescriptor.equals(globalText))
			{
				selectedInfo =primaryAdapter.getSelectedData();
			}
			
			// The Handler receives either the tapped subject or the selected category, both as
			// ItemInfo, so itemCode holds either a subjectId or a typeId.
			message.obj=selectedInfo;
			message.what=4;
			mHandler.sendMessage(message);
		}
			break;
		default:
			break;
		}
	}
	
	private class SubjectAdapter extends BaseAdapter{
		private List<ItemInfo> mData;
		/**
		 * Stays -1 until a category is tapped; getSelectedData needs a valid index.
		 */
		private int selectedPosition=-1;
		private boolean isParentAdapter=false;
		
		public SubjectAdapter(List<ItemInfo> data){
			mData=data;
		}
		
		public void becomeParentAdapter(){
			isParentAdapter=true;
		}
		
		public void setSelectedPosition(int position){
			selectedPosition=position;
			// Rebinds the rows so the highlight moves to the new position.
			notifyDataSetChanged();
		}
		
		public ItemInfo getSelectedData(){
			return mData.get(selectedPosition);
		}
		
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
			if(convertView==null){
				LayoutInflater layoutInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view=layoutInflater.inflate(R.layout.filter_item,null);
			}else{
				view=convertView;
			}
			// The background is set on every bind, because a recycled row may still carry another
			// row's highlight. Non-parent adapters clear it with colour 0, which is transparent.
			if(selectedPosition==position && isParentAdapter){
				view.setBackgroundResource(R.drawable.parent_list_item_check);
			}else if(isParentAdapter){
				view.setBackgroundResource(R.drawable.parent_list_item_normal);
			}else{
				view.setBackgroundColor(0);
			}
			// The tag carries the category or subject code of the row.
			view.setTag(mData.get(position).itemCode);
			TextView textView=(TextView)view.findViewById(R.id.filter_item_txt);
			textView.setText(mData.get(position).itemDescriptor);
			return view;
		}
	}
	
	/**
	 * Used for both levels: itemCode holds a typeId or a subjectId, and itemDescriptor holds the
	 * shown name.
	 */
	public class ItemInfo{
		public String itemCode;
		public String itemDescriptor;
	}
}
