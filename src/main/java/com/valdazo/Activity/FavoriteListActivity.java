/*
 * Shows the user's favorite sellers in a pull-to-refresh list that pages through the server's
 * "getfavoritelist" command. onCreate and retry call getContent(Init), and the pull gestures call
 * it for a refresh or for the next page. getContent sends a paged GET, and on success showData
 * appends the parsed rows to mData, binds the adapter, scrolls, updates the title count and turns
 * off pull-up once every item is loaded. A long press opens a context menu; choosing an entry
 * either opens SellerDetailsActivity or calls cancelFavorite, which reloads from page 1 when the
 * server reports success. The page counter currPageIndex ties successive requests together.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.valdazo.common.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteListActivity extends FragmentActivityBase {
	/**
	 * Item ids for the context menu built in showData; onContextItemSelected switches on them.
	 */
	protected static final int MENU_VIEW = 1;
	protected static final int MENU_CANCEL_FAVORITE = 2;
	protected static final int MENU_DELETE = 3;
	private ListView mActualListView;
	MyAdapter adapter;
	/**
	 * Index into mData, not a list position: the long-click handler subtracts one from the
	 * position the list reports.
	 */
	protected int longClickPosition = 0;
	/**
	 * One map per favorite, with keys threadId, sellerId (an Integer), sellerCode, sellerName and
	 * createdOn. The adapter, the click handlers and the menu handler all read from it.
	 */
	private List<Map<String,Object>> mData;
	private String tag = "FavoriteListActivity";
	private PullToRefreshListView mPullRefreshListView;
	public ProgressView m_pProgressView;
	public static void main(String args[]){
	}
	
	@Override
	public void retry(){
		// Reloads from page 1 and empties the list before the new request.
		getContent(LoadType.Init); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature cannot be applied.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.favoritelist);
		initPullToRefresh();
		super.initGesture();
		// The adapter reads mData only when the list asks for rows. It is attached only in
		// showData, after mData has been created here.
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		getContent(LoadType.Init);
	}

	private void enablePullFromEnd() {
		// BOTH also allows pulling up for the next page; PULL_FROM_START allows only a refresh
		// from the top.
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}
	private void initPullToRefresh(){
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh restarts paging at page 1, so pull-up is turned back on even if an
				// earlier load had reached the end.
				getContent(LoadType.PULL_TO_REFRESH);
				enablePullFromEnd();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {		
				getContent(LoadType.PULL_TO_LOADMORE);
			}

		});
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
				// Updates the "last updated" text each time a pull begins.
				if(state == State.PULL_TO_REFRESH){
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadableLastUpdatedTime());
				}
				if(Mode.PULL_FROM_END == direction){
					String tip = 
							FavoriteListActivity.this.getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
				} else if(Mode.PULL_FROM_START == direction){
					String tip = 
							FavoriteListActivity.this.getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
				}
			}
		});
	}

	private void getContent(final LoadType type) {
		// Init and refresh request page 1 and reset the counter; load-more requests currPageIndex,
		// which onSuccess increments. For example, after the first page loads the counter is 2, so
		// a pull-up asks for page 2 and moves the counter to 3.
		int pageIndex = 1;
		if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
			// Only Init empties the list at once. A refresh clears it in onSuccess, so the old
			// rows stay visible if the request fails.
			if (LoadType.Init == type) mData.clear();
			currPageIndex = 1;
			pageIndex = 1;// PULL_TO_REFRESH or Init start with page 1
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}
		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		params.put("command", "getfavoritelist");
		super.addAuthPara(params);
		params.put("page", String.valueOf(pageIndex));
		client.get(url,params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				String cacheKey = "FavoriteList";
				// Failure handling is passed to the base class under the cache key "FavoriteList".
				// The refresh spinner is then stopped so the list can be pulled again.
				FavoriteListActivity.this.httpRequestfailed(FavoriteListActivity.this,R.id.lListViewWrapper,cacheKey,type);
				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {					
				String text = new String(response);
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				// The counter advances before the body is parsed, so it moves on even if the JSON
				// turns out to be bad.
				currPageIndex++;
				if (type == LoadType.PULL_TO_REFRESH) {
					mData.clear();
				}
				setLastUpdateTime();
				mPullRefreshListView.onRefreshComplete();
				showData(text, type);
			}
		});
	}
	@Override
	protected void showData(final String string,LoadType type) { 
		Log.v(tag, string);
		JSONObject json = null;
		JSONArray items;
		int totalCount = 0;
		int currItemCount=0;
		try {
			json = new JSONObject(string);
			items = (JSONArray)json.get("list");
			totalCount = Integer.parseInt(json.getString("totalCount"));
			currItemCount = Integer.parseInt(json.getString("recordCount"));
			for(int i=0;i<currItemCount;i++){
				JSONObject item = (JSONObject) items.opt(i);
		        String threadId = item.getString("threadId");
		        threadId = Helper.checkStringNull(threadId);
	        	int sellerId = item.getInt("sellerId");
	        	String sellerCode = item.getString("sellerCode");
	        	sellerCode = Helper.checkStringNull(sellerCode);
	        	String sellerName = item.getString("sellerName");
	        	sellerName = Helper.checkStringNull(sellerName);
	        	String createdOn = item.getString("createdOn");
	        	createdOn = Helper.checkStringNull(createdOn);     
	        	Map<String,Object> listItem = new HashMap<String, Object>();
  		        listItem.put("threadId", threadId);
  		        listItem.put("sellerId", sellerId);
  		        listItem.put("sellerCode", sellerCode);
  		        listItem.put("sellerName", sellerName);
  		      	listItem.put("createdOn", createdOn);
		        mData.add(listItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter is attached again on every call.
		mActualListView.setAdapter(adapter);
		if(currItemCount > 0){
			adapter.notifyDataSetChanged();
		}
		int loadedCount = mData.size();
		// Scrolls so the first new row is at the top. For example, with 20 rows already loaded and
		// 10 new ones, mData holds 30 and the selection is 20. After Init or refresh the selection
		// is 0.
		mActualListView.setSelection(loadedCount - currItemCount);
		showTotalCount(totalCount);
		
		// Pull-up is turned off when every item is loaded or when the total is zero or could not
		// be read. For example, with totalCount 25 and 25 rows loaded, it is turned off. Only
		// onPullDownToRefresh turns it back on.
		if(totalCount > 0){
			if(totalCount <= loadedCount){
				disablePullFromEnd();
				showNoMore();
			}
		}else{
			disablePullFromEnd();
			showNoMore();
		}
		
		// The listeners are installed again on each load, replacing the earlier ones.
		mActualListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The list's positions are one higher than the mData index, hence the subtraction.
				String sellerCode = (String) mData.get(position - 1).get("sellerCode");
				Intent intent = new Intent(FavoriteListActivity.this,SellerDetailsActivity.class);
				intent.putExtra("sellerCode", sellerCode);
				FavoriteListActivity.this.startActivity(intent);
			}
		});
		
				
		mActualListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(R.string.operation);
				menu.add(0, MENU_VIEW, 0, R.string.view);
				menu.add(0, MENU_CANCEL_FAVORITE, 1, R.string.cancelfavorite);
			}
		});
		mActualListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				// Setting longClickPosition after showContextMenu still works, because
				// onContextItemSelected runs only once the user picks an entry. Returning true
				// consumes the long press.
				mActualListView.showContextMenu();
				longClickPosition = index - 1;
				return true;
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		// sellerCode is read before the switch, so it is read for every item id.
		String sellerCode = (String)mData.get(longClickPosition).get("sellerCode");
		switch (item.getItemId()) {
		case MENU_VIEW:
			Intent intent = new Intent(this,SellerDetailsActivity.class);
			intent.putExtra("sellerCode", sellerCode);
			this.startActivity(intent);
			break;
		case MENU_CANCEL_FAVORITE:
			// sellerId was stored as an Integer in showData, so the cast unboxes it. Because there
			// is no break, control then continues into default, and super decides the return
			// value.
			int sellerId = (Integer)mData.get(longClickPosition).get("sellerId");
			this.cancelFavorite(sellerId);			
		default:
			ret = super.onContextItemSelected(item);
			break;
		}
		return ret;
	}
	private void showTotalCount(int totalCount){
		String favorite = this.getResources().getString(R.string.favoritelist);
		String tip = "%s(%d)";
		// Produces the favorites title followed by the count in parentheses, for example
		// "...(25)".
		tip = String.format(tip, favorite,totalCount);
		super.setCustomTitle(tip);
	}
	protected void showProgress(){
		// A new ProgressView is created on each call. The field refers to the latest one, which
		// the cancelFavorite callbacks dismiss.
		m_pProgressView = new ProgressView(this, R.string.submitting);
		m_pProgressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			@Override
			public void onCancel(ProgressView progressView) {
				Log.i("progress", "cancel");
			}
		});  
		m_pProgressView.show();
	}
	private void cancelFavorite(int sellerId){
		String url = "https://%s/http/Favorite";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		params.put("command", "cancel");
		super.addAuthPara(params);
		params.put("SellerId", sellerId);
		showProgress();
		client.get(url,params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				m_pProgressView.dismiss();
				String desc = 
						FavoriteListActivity.this.getResources().getString(R.string.cancelfavoritefailure);	
				showTipDialog(FavoriteListActivity.this,desc);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {					
				String string = new String(response);
				m_pProgressView.dismiss();
				JSONObject json = null;
				String resultId = null;
				String resultDesc = null;
				try {
					json = new JSONObject(string);
					resultId = json.getString("resultId");
					resultDesc = json.getString("resultDesc");
					// A resultId of "0" means success: the list is rebuilt from page 1 and the
					// server's text is shown in a dialog. Any other result is shown as a toast.
					// Parse errors are only printed.
					if("0".equals(resultId)){
						getContent(LoadType.Init);
						showTipDialog(FavoriteListActivity.this,resultDesc);
					}else{
						Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT).show();
					}				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});		
	}
	
	/**
	 * Shows the rows of mData; its count always equals the current size of mData.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return mData.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not the map; the callers in this class read mData directly.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row when one is offered, so the three TextViews are looked up only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.favoritelistitem, null);
				holder.sellerCode = (TextView)convertView.findViewById(R.id.sellercode);
				holder.sellerName = (TextView)convertView.findViewById(R.id.sellername);
				holder.createdOn = (TextView)convertView.findViewById(R.id.createdon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.sellerCode.setText((String) mData.get(position).get("sellerCode"));
			holder.sellerName.setText((String) mData.get(position).get("sellerName"));
			holder.createdOn.setText((String) mData.get(position).get("createdOn"));
			return convertView;
		}
	}
	/**
	 * Caches a row's TextViews in the row's tag.
	 */
	public final class ViewHolder {    
		public TextView sellerCode; 
		public TextView sellerName; 
		public TextView createdOn; 
	}

}
