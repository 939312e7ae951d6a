/*
 * Shows the order list returned by the server's myorderlist command as an expandable list, with
 * one group per order and that order's trace entries as its children. Paging is driven by
 * pull-to-refresh: getContent requests one page, its success callback clears the lists on a
 * refresh and hands the JSON to showData, and showData appends orders and traces and decides
 * whether more pages remain. Children are tied to orders only by matching orderCode, so the
 * adapter rescans mChildData on every count or lookup. A child's comment button opens an edit
 * dialog, and a confirmed edit reaches modifyComment through onEditPositiveButtonClicked, which
 * posts the new comment.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valdazo.common.Define.LoadType;
import com.valdazo.common.Helper;
import com.valdazo.common.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyerHistory extends FragmentActivityBase implements OnClickListener {
	private ExpandableListView mActualListView;
	/**
	 * Order rows, one map per order with threadId, orderCode, subjectName, statusName and
	 * createdOn; each map is one group in the adapter, and load-more appends to this list.
	 */
	private List<Map<String, Object>> mGroupData;
	/**
	 * Trace rows from listTrace, kept as one flat list; the adapter assigns them to groups by
	 * comparing their orderCode with each group's orderCode, ignoring case.
	 */
	private List<Map<String, Object>> mChildData;
	private PullToRefreshExpandableListView mPullRefreshListView;
	private MyExpandableAdapter mExpandableAdapter;
	private MyApplication app;
	private String username;
	private String password;

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buyerhistory);
		super.initGesture();
		app = MyApplication.getInstance();

		// The lists are created before the adapter is attached, because the adapter reads them
		// directly on every group and child query.
		mGroupData = new ArrayList<Map<String, Object>>();
		mChildData = new ArrayList<Map<String, Object>>();
		// Must run before setAdapter, because it is what assigns mActualListView.
		initPullToRefresh();

		mExpandableAdapter = new MyExpandableAdapter(this);
		mActualListView.setAdapter(mExpandableAdapter);
		// The first load uses LoadType.Init so that a failure shows the retry view rather than an
		// error dialog.
		getContent(LoadType.Init);
	}

	/**
	 * Mode.BOTH allows pulling from the bottom to load the next page; a pull-down refresh calls
	 * this so paging works again after showData turned it off.
	 */
	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	/**
	 * Leaves only pull-down refresh; showData calls this once every order has been loaded.
	 */
	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshExpandableListView) this
				.findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ExpandableListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						// A pull-down restarts from page 1 and turns load-more back on, since the
						// earlier data may have ended paging.
						getContent(LoadType.PULL_TO_REFRESH);
						enablePullFromEnd();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						getContent(LoadType.PULL_TO_LOADMORE);
					}
				});
		mPullRefreshListView
				.setOnPullEventListener(new OnPullEventListener<ExpandableListView>() {
					@Override
					public void onPullEvent(
							PullToRefreshBase<ExpandableListView> refreshView,
							State state, Mode direction) {
						// While the user is still pulling, the header's last-updated label is
						// refreshed from getReadableLastUpdatedTime, which reflects the
						// setLastUpdateTime call made on each successful load.
						if (state == State.PULL_TO_REFRESH) {
							mPullRefreshListView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getReadableLastUpdatedTime());
						}

						if (Mode.PULL_FROM_END == direction) {
							String tip = BuyerHistory.this.getResources()
									.getString(R.string.pulluptorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);
						} else if (Mode.PULL_FROM_START == direction) {
							String tip = BuyerHistory.this.getResources()
									.getString(R.string.pulldowntorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);
						}
					}
				});
	}

	/**
	 * Runs from the retry view shown after a failed initial load and repeats the Init request.
	 */
	@Override
	protected void retry() {
		getContent(LoadType.Init);
	}

	/**
	 * A refresh resets currPageIndex to 1, load-more uses currPageIndex as it stands, and Init
	 * asks for page 1 without touching the counter. Each success then increments currPageIndex, so
	 * after a refresh succeeds it is 2 and the next load-more asks for page 2.
	 */
	private void getContent(LoadType type) {
		int pageIndex = 1;
		if (LoadType.PULL_TO_REFRESH == type) {
			pageIndex = 1;
			this.currPageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = this.currPageIndex;
		}

		// Copied into a final local so the anonymous response handler can tell which kind of load
		// finished.
		final LoadType loadType = type;

		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		// The auth parameters come from the base class; the resultId in the reply tells showData
		// whether they were accepted.
		super.addAuthPara(params);
		params.put("command", "myorderlist");
		params.put("page", pageIndex);

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Only the initial load shows the retry screen; a failed refresh or load-more
				// keeps the current list and shows a dialog. onRefreshComplete runs in both
				// branches so the pull header stops spinning.
				if (LoadType.Init != loadType) {
					showErrorTipDialog(R.string.error_network_problem);
				} else {
					showErrorWithRetry();
				}
				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String text = new String(response);

				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();

				// The page counts as loaded before the body is parsed, so a response with a
				// non-zero resultId or bad JSON still advances the page counter.
				BuyerHistory.this.currPageIndex++;

				// A refresh replaces the list, so old orders and traces are dropped here before
				// showData appends page 1; load-more keeps them and appends.
				if (loadType == LoadType.PULL_TO_REFRESH) {
					mGroupData.clear();
					mChildData.clear();
				}

				setLastUpdateTime();
				mPullRefreshListView.onRefreshComplete();
				showData(text, loadType);
			}
		});
	}

	@Override
	protected void showData(String data, LoadType type) {
		int totalCount = 0;
		try {
			JSONObject result = new JSONObject(data);
			String resultId = result.getString("resultId");
			if ("0".equals(resultId) == false) {
				Share.saveBooleanByKey(getApplicationContext(),
						"logined", false);
				Share.saveStringByKey(getApplicationContext(),
						"password", "");
				app.setLogin(false);
				this.needReLogin();
				finish();
				return;
			}

			// The loop below runs recordCount times rather than over listOrder's length, so the
			// two server fields are expected to agree.
			JSONArray items = (JSONArray) result.get("listOrder");
			totalCount = Integer.parseInt(result.getString("totalCount"));

			int currItemCount = Integer.parseInt(result
					.getString("recordCount"));
			for (int i = 0; i < currItemCount; i++) {
				JSONObject item = (JSONObject) items.opt(i);

				String threadId = item.getString("threadId");
				threadId = Helper.checkStringNull(threadId);
				String orderCode = item.getString("orderCode");
				orderCode = Helper.checkStringNull(orderCode);
				String statusName = item.getString("statusName");
				statusName = Helper.checkStringNull(statusName);
				String subjectName = item.getString("subjectName");
				subjectName = Helper.checkStringNull(subjectName);
				String createdOn = item.getString("createdOn");
				createdOn = Helper.checkStringNull(createdOn);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("threadId", threadId);
				map.put("orderCode", orderCode);
				map.put("subjectName", subjectName);
				map.put("statusName", statusName);
				map.put("createdOn", createdOn);
				mGroupData.add(map);
			}

			// Traces are not grouped here; all of them go into mChildData, and the adapter finds
			// each order's traces later.
			JSONArray traceItems = (JSONArray) result.get("listTrace");
			currItemCount = traceItems.length();
			for (int i = 0; i < currItemCount; i++) {
				JSONObject item = (JSONObject) traceItems.opt(i);
				String threadId = item.getString("threadId");
				threadId = Helper.checkStringNull(threadId);

				String orderCode = item.getString("orderCode");
				orderCode = Helper.checkStringNull(orderCode);
				String statusName = item.getString("statusName");
				statusName = Helper.checkStringNull(statusName);
				String sellerName = item.getString("sellerName");
				sellerName = Helper.checkStringNull(sellerName);
				String sellerCode = item.getString("sellerCode");
				sellerCode = Helper.checkStringNull(sellerCode);
				String createdOn = item.getString("createdOn");
				createdOn = Helper.checkStringNull(createdOn);
				String comment = item.getString("comment");
				comment = Helper.checkStringNull(comment);
				String commentMaxLen = item.getString("commentMaxLen");
				commentMaxLen = Helper.checkStringNull(commentMaxLen);
				String canSetComment = item.getString("canSetComment");
				canSetComment = Helper.checkStringNull(canSetComment);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("threadId", threadId);
				map.put("orderCode", orderCode);
				map.put("sellerCode", sellerCode);
				map.put("sellerName", sellerName);
				map.put("statusName", statusName);
				map.put("createdOn", createdOn);
				map.put("comment", comment);
				map.put("commentMaxLen", commentMaxLen);
				map.put("canSetComment", canSetComment);
				mChildData.add(map);
			}
		} catch (JSONException e) {
			// On a parse error, the entries read so far stay in the lists and totalCount keeps any
			// value already parsed; if the failure came before totalCount was read, it is 0, which
			// ends paging below.
			e.printStackTrace();
		}

		mExpandableAdapter.notifyDataSetChanged();

		// Paging ends when every order has been loaded or the total is zero. Example: totalCount
		// 25 with 20 orders loaded keeps pull-up on; once the next page brings the count to 25,
		// pull-up is turned off and the no-more marker is shown.
		int loadedCount = mGroupData.size();
		this.showTotalCount(totalCount);
		if (totalCount > 0) {
			if (totalCount <= loadedCount) {
				this.disablePullFromEnd();
				this.showNoMore();
			}
		} else {
			this.disablePullFromEnd();
			this.showNoMore();
		}

		// Groups are expanded after every load so traces are visible without tapping, including
		// the groups from earlier pages.
		this.expandGroup();
	}

	private void expandGroup() {
		// 展开ExpandableListView
		for (int i = 0; i < mExpandableAdapter.getGroupCount(); i++) {
			mActualListView.expandGroup(i);
		}
	}

	/**
	 * The title shows the server's total, for example the myorderlist string followed by "(25)",
	 * not the number loaded so far.
	 */
	private void showTotalCount(int totalCount) {
		String title = this.getResources().getString(R.string.myorderlist);
		String tip = "%s(%d)";
		tip = String.format(tip, title, totalCount);
		this.setCustomTitle(tip);
	}

	/**
	 * Reads the activity's two lists directly rather than holding its own data, so
	 * notifyDataSetChanged after showData is enough to refresh it.
	 */
	private class MyExpandableAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;

		public MyExpandableAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object ret = null;
			int index = 0;
			String orderCodeParent = (String) mGroupData.get(groupPosition)
					.get("orderCode");

			for (int i = 0; i < mChildData.size(); i++) {
				String orderCodeChild = (String) mChildData.get(i).get(
						"orderCode");
				if (orderCodeChild.equalsIgnoreCase(orderCodeParent)) {
					if (index == childPosition) {
						ret = mChildData.get(i);
						break;
					} else {
						index++;
					}
				}
			}

			return ret;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Map<String, Object> child = (Map<String, Object>) getChild(
					groupPosition, childPosition);

			// A fresh view is inflated on every call and convertView is not reused, so no button
			// visibility or listener carries over from another row.
			convertView = mInflater.inflate(R.layout.buyerhistory_item_child,
					null);

			TextView tSellerName = (TextView) convertView
					.findViewById(R.id.tSellerName);
			TextView tSellerCode = (TextView) convertView
					.findViewById(R.id.tSellerCode);
			TextView tStatusName = (TextView) convertView
					.findViewById(R.id.tStatusName);
			TextView tCreatedOn = (TextView) convertView
					.findViewById(R.id.tCreatedOn);
			Button buttonComment = (Button) convertView
					.findViewById(R.id.commentbutton);
			TextView comment = (TextView) convertView.findViewById(R.id.comment);

			tSellerName.setText((String) child.get("sellerName"));
			tSellerCode.setText((String) child.get("sellerCode"));
			tStatusName.setText((String) child.get("statusName"));
			tCreatedOn.setText((String) child.get("createdOn"));
			comment.setText((String) child.get("comment"));

			// Only a value of exactly "1" enables commenting. The button then carries the threadId
			// as its tag so onClick can find this trace again; otherwise the button is removed
			// from the layout with GONE.
			boolean canSetComment = ((String) child.get("canSetComment"))
					.equals("1");
			if (canSetComment) {
				String tag = (String) child.get("threadId");
				buttonComment.setTag(tag);
				buttonComment.setOnClickListener(BuyerHistory.this);
			} else {
				buttonComment.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Uses the same case-insensitive orderCode match as getChild, so the count agrees with
			// the positions getChild can resolve.
			int index = 0;
			String orderCodeParent = (String) mGroupData.get(groupPosition)
					.get("orderCode");
			for (int i = 0; i < mChildData.size(); i++) {
				String orderCodeChild = (String) mChildData.get(i).get(
						"orderCode");
				if (orderCodeChild.equalsIgnoreCase(orderCodeParent)) {
					index++;
				}
			}
			return index;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroupData.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mGroupData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			int position = groupPosition;

			// Inflated anew on each call, like the child rows.
			convertView = mInflater.inflate(R.layout.buyerhistory_item, null);
			TextView tSubjectName = (TextView) convertView
					.findViewById(R.id.tSubjectName);
			TextView tOrderCode = (TextView) convertView
					.findViewById(R.id.tOrderCode);
			TextView tStatusName = (TextView) convertView
					.findViewById(R.id.tStatusName);
			TextView tCreatedOn = (TextView) convertView
					.findViewById(R.id.tCreatedOn);

			tOrderCode.setText((String) mGroupData.get(position).get(
					"orderCode"));
			tSubjectName.setText((String) mGroupData.get(position).get(
					"subjectName"));
			tStatusName.setText((String) mGroupData.get(position).get(
					"statusName"));
			tCreatedOn.setText((String) mGroupData.get(position).get(
					"createdOn"));

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commentbutton:
			String threadId = (String) v.getTag();
			// Integer.parseInt throws NumberFormatException unless threadId is numeric; the same
			// holds for commentMaxLen below.
			int tag = Integer.parseInt(threadId);
			Map<String, Object> child = (Map<String, Object>) getChild(threadId);
			String oldValue = (String) child.get("comment");
			String maxLenText = (String) child.get("commentMaxLen");
			int maxLen = Integer.parseInt(maxLenText);

			this.showEditDialog(this,
					(String) getResources().getText(R.string.comment),
					oldValue, maxLen, tag);
			break;
		default:
			super.onClick(v);
			break;
		}

	}

	@Override
	protected void onEditPositiveButtonClicked(int tag, String returnValue) {
		this.modifyComment(tag, returnValue);
	}

	/**
	 * Sends the command in the URL and Threadid and BuyerComment as post parameters. A resultId of
	 * "0" shows resultDesc through showTip; any other value shows resultDesc as a short toast at
	 * the top of the screen. The failure and retry callbacks do nothing.
	 */
	private void modifyComment(int id, String comment) {
		String url = "https://%s/http/my?command=%s";
		url = String.format(url, super.getHostIp(), "setbuyeropinion");
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		params.put("Threadid", String.valueOf(id));
		params.put("BuyerComment", comment);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String text = new String(response);
				try {
					JSONObject result = new JSONObject(text);

					String resultId = result.getString("resultId");
					if ("0".equals(resultId)) {
						showTip(result.getString("resultDesc"));
					} else {
						String tip = result.getString("resultDesc");
						Toast toast = Toast.makeText(getApplicationContext(),
								tip, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
			}

			@Override
			public void onRetry(int retryNo) {
			}
		});
	}

	/**
	 * Finds a trace by threadId, ignoring case, across all orders, and returns the first match or
	 * null.
	 */
	private Object getChild(String threadIdTarget) {
		Object ret = null;
		for (int i = 0; i < mChildData.size(); i++) {
			String threadId = (String) mChildData.get(i).get("threadId");
			if (threadId.equalsIgnoreCase(threadIdTarget)) {
				ret = mChildData.get(i);
				break;
			}
		}
		return ret;
	}
}
