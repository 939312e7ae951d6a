/*
 * Shows a paged list of pushed messages fetched with the "messagelist" command, with pull-down to
 * reload from page 1 and pull-up to append the next page. getContent picks the page from
 * currPageIndex in the base class, sends the request, and on success advances the page, caches the
 * raw reply and passes it to showData. showData appends rows to mData, which MyAdapter reads to
 * draw each row, and then updates the title count, the scroll position and whether pull-up stays
 * enabled. A non-zero resultId clears the stored login and sends the user to log in again.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.Define.LoadType;
import com.valdazo.common.Helper;
import com.valdazo.common.Share;
import com.valdazo.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends FragmentActivityBase implements OnClickListener {

	private MyApplication app;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	/**
	 * Rows shared between showData, which appends to it, and MyAdapter, which reads it; each map
	 * holds the string fields copied from one JSON item.
	 */
	private List<Map<String, Object>> mData;
	private MyAdapter adapter;

	private String username;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagelist);
		initPullToRefresh();
		super.initGesture();

		// get app instance
		app = MyApplication.getInstance();

		// new MyAdapter
		adapter = new MyAdapter(this);

		// Must exist before the first reply reaches showData, which appends to it.
		mData = new ArrayList<Map<String, Object>>();

		// Opening the list clears the app-wide unread-message flag.
		clearUnreadMessage();
		
		// begin to request data from server
		getContent(LoadType.Init);
	}
	
	// clear the unread message flag
	private void clearUnreadMessage() {
		MyApplication app = MyApplication.getInstance();

		app.setHasUnreadMessage(false);
	}

	/**
	 * If the PushMessage string is "Push" and totalCount is 12, the title becomes "Push(12)".
	 */
	private void showTotalCount(int totalCount) {
		String pushMessageTitle = getResources().getString(R.string.PushMessage);
		String tmp = "%s(%d)";
		tmp = String.format(tmp, pushMessageTitle, totalCount);

		setCustomTitle(tmp);
	}
	
	private void enablePullFromEnd() {
		// BOTH allows pull-up (load more) in addition to pull-down.
		mPullRefreshListView.setMode(Mode.BOTH);
	}
	
	private void disablePullFromEnd() {
		// Restricting to PULL_FROM_START turns off load-more once every record has been shown.
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}
	
	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// set pull from start int mode
				getContent(LoadType.PULL_TO_REFRESH);
				// Pull-up is re-enabled because showData may have disabled it after the previous
				// last page.
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// begin to get next page' content
				getContent(LoadType.PULL_TO_LOADMORE);
			}
		});
		
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					State state, final Mode mode) {
				// The last-updated label is refreshed whenever a pull enters the PULL_TO_REFRESH
				// state.
				if (state == State.PULL_TO_REFRESH) {
					// set update time
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadableLastUpdatedTime());
				}
				
				// The pull label text follows the direction of the current pull.
				if (Mode.PULL_FROM_END == mode) {
					String tmp = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tmp);
				} else if (Mode.PULL_FROM_START == mode) {
					String tmp = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tmp);
				}
			}
		});
	}
	
	@Override
	protected void retry() {
		// Reloads as on first open, sending page 1.
		getContent(LoadType.Init);
	}
	
	private void getContent(final LoadType type) {
		// Init sends page 1 without touching currPageIndex; refresh resets it to 1; load-more
		// sends it as is. For example, if currPageIndex is 3, a pull-up requests page 3 and a
		// successful reply advances it to 4.
		int pageIndex = 1;
		if(LoadType.PULL_TO_REFRESH == type) {
			// first page, 
			pageIndex = 1;
			currPageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}
		
		// send http request
		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		
		AsyncHttpClient client = new AsyncHttpClient();
		addLanguageParameter(client);
		RequestParams params=new RequestParams();    
		params.put("command", "messagelist");
		// Adds the base class's authentication parameters to the request.
		super.addAuthPara(params);
		params.put("page", pageIndex);

		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String str = new String(response);
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();

				//increase current page index
				currPageIndex++;

				// Only a refresh drops the old rows; Init and load-more append to them.
				if(type == LoadType.PULL_TO_REFRESH) {
					//clear old data
					mData.clear();
				}
				
				// set update time
				setLastUpdateTime();
				// The pull indicator is stopped on success and on failure alike.
				mPullRefreshListView.onRefreshComplete();
				// save cache
				DbHelper.addCache(MessageListActivity.this, "CacheAppointmentListToSeller", str);

				showData(str, type);
			}
			@Override
			public void onFailure(int errorNo, Header[] headers, byte[] errorResponse, Throwable error) {
				//retry
				String key = "CacheAppointmentListToSeller";
				httpRequestfailed(MessageListActivity.this, R.id.lListViewWrapper, key, type);
				// onRefreshComplete
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}
	
	@Override
	protected void showData(String string, LoadType type) {
		int recordCount = 0;
		int totalCount = 0;
		// parser json
		JSONArray jsonArray;
		String resultId;

		try {
			//create json object
			JSONObject jsonObject = new JSONObject(string);
			resultId = jsonObject.getString("resultId");

			// A non-zero resultId clears the stored login, asks for a new login and closes the
			// list without touching mData.
			if (!"0".equals(resultId)) {
				Share.saveBooleanByKey(getApplicationContext(), "logined", false);
				Share.saveStringByKey(getApplicationContext(), "password", "");
				app.setLogin(false);

				// need re-login
				needReLogin();
				
				// close activity after start login activity
				finish();
				return;
			}

			// json array for the message list
			jsonArray = (JSONArray) jsonObject.get("list");
			
			//total count
			totalCount = Integer.parseInt(jsonObject.getString("totalCount"));
			// current page count
			recordCount = Integer.parseInt(jsonObject.getString("recordCount"));
			
			// Rows are appended only when recordCount is positive, and the loop runs over the
			// array's length rather than recordCount.
			if (recordCount > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject tmpItem = (JSONObject) jsonArray.opt(i);

					String threadId = tmpItem.getString("threadId");
					threadId = Helper.checkStringNull(threadId);

					String title = tmpItem.getString("title");
					title = Helper.checkStringNull(title);
					
					String body = tmpItem.getString("body");
					body = Helper.checkStringNull(body);
					
					String businessTypeId = tmpItem.getString("businessTypeId");
					businessTypeId = Helper.checkStringNull(businessTypeId);
					
					String businessTypeName  = tmpItem.getString("businessTypeName");
					businessTypeName = Helper.checkStringNull(businessTypeName);
					
					String pushedOn = tmpItem.getString("pushedOn");
					pushedOn = Helper.checkStringNull(pushedOn);
					
					// getView reads only title, body, pushedOn and businessTypeName; threadId and
					// businessTypeId are stored but not displayed.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("threadId", threadId);
					map.put("title", title);
					map.put("body", body);
					map.put("businessTypeId", businessTypeId);
					map.put("businessTypeName", businessTypeName);
					map.put("pushedOn", pushedOn);
					
					mData.add(map);
				}
			}
			
		} catch (JSONException e) {
			// After a parse error, the rows appended so far remain; if totalCount was never read
			// it stays 0, which turns off pull-up below.
			e.printStackTrace();
		}

		//set adapter
		mActualListView.setAdapter(adapter);

		//notify data changed
		adapter.notifyDataSetChanged();
		
		int dataCount = mData.size();
		// Scrolls to the first new row: with 20 old rows and 10 new ones, dataCount is 30 and the
		// selection is 20; after a refresh with 10 rows it is 0.
		mActualListView.setSelection(dataCount - recordCount);
		
		// show total count
		showTotalCount(totalCount);
		
		// check no more
		if (totalCount > 0) {
			if (totalCount <= dataCount) {
				disablePullFromEnd();
				showNoMore();
			}
		} else {
			disablePullFromEnd();
			showNoMore();
		}
	}
	
	/**
	 * Holds one row's views in the row's tag, so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView tTitle;
		public TextView tBody;
		public TextView tBusinessTypeName;
		public TextView tPushedOn;
	}
	
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// how many items are in the data set represented by this Adapter.
			return mData.size(); 
		}

		@Override
		public Object getItem(int position) {
			// get the item associated with the specified position in the data set.
			return position;  
		}

		@Override
		public long getItemId(int position) {
			// get the row id associated with the specified position in the list.
			return position;
		}  

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;  

			// A layout is inflated only when no recycled view is offered; otherwise the holder
			// comes back from the tag.
			if (convertView == null) {  
				holder = new ViewHolder();  
				convertView = mInflater.inflate(R.layout.messagelist_item, null);  

				holder.tTitle = (TextView) convertView.findViewById(R.id.tTitle);  
				holder.tBody = (TextView) convertView.findViewById(R.id.tBody);
				holder.tBusinessTypeName = (TextView) convertView.findViewById(R.id.tBusinessTypeName);
				holder.tPushedOn = (TextView) convertView.findViewById(R.id.tPushedOn);

				convertView.setTag(holder);
			} else {  
				holder = (ViewHolder) convertView.getTag();  
			}

			// Each recycled row is rebound from mData at its position, so every displayed field is
			// overwritten.
			holder.tTitle.setText((String) mData.get(position).get("title"));
			holder.tBody.setText((String) mData.get(position).get("body"));
			holder.tPushedOn.setText((String) mData.get(position).get("pushedOn"));
			holder.tBusinessTypeName.setText((String) mData.get(position).get("businessTypeName"));

			return convertView;
		}
		
	}

	/**
	 * Maps "1", "2", "4" and "5" to their own drawables; any other id, including "3", falls back
	 * to terminate_pc.
	 */
	protected int getTerminateImage(String terminateTypeId) {
		int ret = 0;

		if (terminateTypeId.equals("1")) {
			ret = R.drawable.terminate_pc;
		} else if (terminateTypeId.equals("2")) {
			ret = R.drawable.terminate_mobile;
		} else if (terminateTypeId.equals("4")) {
			ret = R.drawable.terminate_app_android;
		} else if (terminateTypeId.equals("5")) {
			ret = R.drawable.terminate_app_ios;
		} else {
			ret = R.drawable.terminate_pc;
		}

		return ret;
	}

}
