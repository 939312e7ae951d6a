/*
 * Lists the media items a seller has published: each row shows a description, a date and a
 * thumbnail chosen by media type. getContent calls the same seller-details endpoint with command
 * 4; showData parses its listShow array into two lists kept index for index. mData holds one map
 * per row for the adapter, and tutorShowBeans holds the id and media type that are sent to
 * TutorShowActivity. Tapping a thumbnail opens that activity with the whole list and the tapped
 * position. Successful replies are cached under "shows" plus the seller code and rendered from
 * there when the network fails. Loading runs once, after the activity exists and the page is
 * visible.
 */
package com.valdazo.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.valdazo.Activity.PhotoActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.TutorShowActivity;
import com.valdazo.base.BaseFragment;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.common.TutorShowBean;
import com.valdazo.db.DbHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @功能描述 : 老师展示
 *
 */
/*****************************
 * SellerDetailsShowFragment *
 ******************************/
public class SellerDetailsShowFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Rebuilt on each showData in the same order as mData, so a row's position also indexes its
	 * bean.
	 */
	private List<TutorShowBean> tutorShowBeans;
	/**
	 * Each map holds the keys id, mediumTypeId, description, publishedOn, thumbPath, url and
	 * urlThumbnailWithoutPlay, all as strings.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * @功能描述 : ListView Adapter 自定义的BaseAdapter
	 */
	public class MyAdapter extends BaseAdapter{
		Context mContext;
		private LayoutInflater mInflater;
		public MyAdapter(Context context) { 
			mContext=context; 
			mInflater = LayoutInflater.from(context);   
		} 

		@Override 
		public int getCount() { 
			return mData.size();
		} 

		@Override 
		public Object getItem(int position) { 
			// Returns the boxed position, not the row's map.
			return position; 
		} 

		@Override 
		public long getItemId(int position) { 
			return position; 
		} 

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			ViewHolder holder = null;

			// Recycled row views keep their ViewHolder in the tag, so the child lookups run only
			// when a row view is first inflated.
			if (convertView == null) {
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.sellerdeailstutorshowlistitem, null); 
				//获得控件对象
				holder.description = (TextView)convertView.findViewById(R.id.description);
				holder.publishedOn = (TextView)convertView.findViewById(R.id.publishedOn);
				holder.status=(TextView)convertView.findViewById(R.id.status);
				holder.photo=(ImageView)convertView.findViewById(R.id.photo);
				holder.buttonGoPay=(Button)convertView.findViewById(R.id.gopay);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}

			String id = (String)mData.get(position).get("id");

			holder.description.setText((String)mData.get(position).get("description"));
			holder.publishedOn.setText((String)mData.get(position).get("publishedOn"));
			String url=(String)mData.get(position).get("url");
			// One listener, the fragment, serves every row; the position tag set below tells
			// onClick which row was tapped.
			holder.photo.setOnClickListener(SellerDetailsShowFragment.this);

			Map<String, Object> map = mData.get(position);  
			String mediumTypeId = (String) map.get("mediumTypeId");
			mediumTypeId = Helper.checkStringNull(mediumTypeId);
			// A non-numeric media type throws NumberFormatException here, and nothing in getView
			// catches it.
			int nMeduimTypeId = Integer.parseInt(mediumTypeId);
			String strThumbPath = "";

			holder.photo.setTag(Integer.valueOf(position));
			// Photo and Audio use the thumbPath entry (from urlThumbnail), and Vidoe uses
			// urlThumbnailWithoutPlay. Any other type leaves the path empty.
			if(Define.MeduimType.Photo.getCode() == nMeduimTypeId )
			{
				strThumbPath = (String) map.get("thumbPath");
			}
			else if(Define.MeduimType.Audio.getCode() == nMeduimTypeId)
			{
				strThumbPath = (String) map.get("thumbPath");
			}
			else if (Define.MeduimType.Vidoe.getCode() == nMeduimTypeId) {
				strThumbPath = (String) map.get("urlThumbnailWithoutPlay");
			}

			// An empty path is passed as null, which Picasso accepts; an empty string would make
			// it throw IllegalArgumentException.
			Picasso.with(mContext).load(strThumbPath.equals("") ? null : strThumbPath).into(holder.photo);

			return convertView; 
		}
	}

	public final class ViewHolder{ 
		public TextView description; 
		public TextView publishedOn; 
		public TextView status; 
		public ImageView photo;
		public Button buttonGoPay;
	} 

	private boolean mActivityCreate;
	private boolean mIsInitData;

	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.sellerdetailsshow, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;

		initData();
	}

	@Override
	public void initData() {
		super.initData();

		// Same once-only gate as in SellerDetailsMainFragment: the activity must exist, the page
		// must be visible, and no load may have started yet.
		if(mActivityCreate && mIsVisibleToUser && !mIsInitData) {
			mIsInitData = true;

			getContent();
		}
	}

	@Override
	protected void retry() {
		super.retry();

		getContent();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	protected void Show(int ctrlId, String text)
	{
		TextView stTemp = (TextView)mRootView.findViewById(ctrlId);
		stTemp.setText(text);
	}

	private void showData(String ret) {
		Log.v("GGGG", "22222222222");
		// The views are looked up before the null check because the visibility switch at the end
		// runs even when ret is null.
		PullToRefreshListView pullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lListView);
		ListView actualListView = pullRefreshListView.getRefreshableView();
		LinearLayout llNoDataView = (LinearLayout)mRootView.findViewById(R.id.llNoDataView);

		if(ret != null)
		{
			// A fresh adapter and fresh lists replace the earlier ones on each call; the adapter
			// is attached empty and notified once parsing ends.
			MyAdapter adapter = new MyAdapter(getActivity());      
			mData = new ArrayList<Map<String, Object>>();
			tutorShowBeans  = new ArrayList<TutorShowBean>();
			actualListView.setAdapter(adapter);

			try {
				JSONObject obj=new JSONObject(ret);

				String listShow = obj.getString("listShow");
				// A JSON null listShow reads as the text "null" and is skipped, which leaves the
				// list empty. A missing key throws and is caught below, with the same empty
				// result.
				if((listShow!=null)&&(listShow.equals("null")==false)
						)
				{
					// If listShow holds something other than an array, this cast throws
					// ClassCastException, which the catch does not handle.
					JSONArray jsonArray =(JSONArray) obj.get("listShow");
					if(jsonArray != null)
					{

						int currItemCount = jsonArray.length();
						for(int nIndex = 0; nIndex < currItemCount; nIndex++)
						{
							//获得每个对象中的值  
							JSONObject childObj = (JSONObject)jsonArray.opt(nIndex);
							String id = childObj.getString("id");
							id = Helper.checkStringNull(id);
							String mediumTypeId = childObj.getString("mediumTypeId");
							mediumTypeId = Helper.checkStringNull(mediumTypeId);
							String description = childObj.getString("description");
							description = Helper.checkStringNull(description);
							String publishedOn = childObj.getString("publishedOn");
							publishedOn = Helper.checkStringNull(publishedOn);

							String photourl=childObj.getString("urlThumbnail");
							photourl=Helper.checkStringNull(photourl);
							String url=childObj.getString("url");
							url=Helper.checkStringNull(url);
							String urlThumbnailWithoutPlay=childObj.getString("urlThumbnailWithoutPlay");
							urlThumbnailWithoutPlay=Helper.checkStringNull(urlThumbnailWithoutPlay);


							Map<String, Object> item=new HashMap<String, Object>(); 
							item.put("id", id);
							item.put("mediumTypeId", mediumTypeId);
							item.put("description", description);
							item.put("publishedOn", publishedOn);
							item.put("thumbPath", photourl);
							item.put("url", url);
							item.put("urlThumbnailWithoutPlay", urlThumbnailWithoutPlay);

							// The bean and the row are added together so both lists stay the same
							// length and order.
							tutorShowBeans.add(new TutorShowBean(id, Integer.parseInt(mediumTypeId)));

							mData.add(item);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			adapter.notifyDataSetChanged();
		}

		// The no-data view shows when nothing was parsed. With a null ret on the first call, mData
		// is still null and also leads here.
		if(mData==null || mData.size()==0){
			llNoDataView.setVisibility(View.VISIBLE);
			pullRefreshListView.setVisibility(View.GONE);
		}
		else
		{
			llNoDataView.setVisibility(View.GONE);
			pullRefreshListView.setVisibility(View.VISIBLE);
		}
	}

	protected void getContent()
	{
		Bundle arguments=getArguments();
		if(arguments!=null)
		{
			final String sellerCode = arguments.getString("sellerId");

			String myDataUrl = "https://%s/http/sellerdetails?sellerCode=%s";
			myDataUrl = String.format(myDataUrl, super.getHostIp(), sellerCode);
			final String urlSellerDetails=super.appendCommonUrlPara(myDataUrl);
			AsyncHttpClient client = new AsyncHttpClient(); 
			super.addLanguageParameter(client);
			RequestParams params = new RequestParams(); 

			super.addAuthPara(params);
			params.put("GetAllMediumType", 1);
			// Command 4 selects the media list from the same endpoint the detail page calls with
			// command 1.
			params.put("command", 4);

			client.get(urlSellerDetails, params ,new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					if (!isAdded()) return;

					// Shown before resultId is checked, so an error reply still reveals the list
					// area along with the tip.
					mRootView.findViewById(R.id.ll_seller_details_show).setVisibility(View.VISIBLE);
					hideIndicator();

					String ret = new String(response);
					try{
						JSONObject obj=new JSONObject(ret);
						String resultId = obj.getString("resultId");
						if("0".equals(resultId)) {

							showData(ret);
							// The "shows" prefix keeps this cache entry apart from the detail
							// page's entry for the same seller code.
							DbHelper.addCache(getActivity(), "shows" + sellerCode, ret);

						} else {
							String resultDesc = obj.getString("resultDesc");
							showTip(resultDesc);
						}
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
						Throwable e) {
					if (!isAdded()) return;

					// Uses the cached list from the last successful reply; without one the retry
					// view is shown.
					String content = DbHelper.getCache(getActivity(), "shows" + sellerCode);
					if(content != null) {

						mRootView.findViewById(R.id.ll_seller_details_show).setVisibility(View.VISIBLE);
						hideIndicator();

						showData(content);
					} else {
						showErrorWithRetry();
					}
				}                          
			});
		}
	}

	private void openPhoto(String urlLargePhotoFinal) {
		Intent intent=new Intent(getActivity(),PhotoActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("url", urlLargePhotoFinal);
		intent.putExtras(bundle);
		startActivity(intent);	
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.photo)
		{
			// The tag set in getView is the row position, so it indexes tutorShowBeans directly.
			Integer position = (Integer)v.getTag();
			Intent tutorShowIntent=new Intent(getActivity(),TutorShowActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("action", "");
			// The whole bean list is sent with an empty action, and the tapped index goes under
			// "currentItem".
			bundle.putSerializable("tutorShowBeans", (Serializable)tutorShowBeans);
			tutorShowIntent.putExtras(bundle);
			tutorShowIntent.putExtra("currentItem", position);
			startActivity(tutorShowIntent);
		}
	}
}
