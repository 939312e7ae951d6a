/*
 * Shows a paged, pull-to-refresh list of trial-teaching orders from the server's "my" endpoint,
 * and lets the user confirm a trial as finished or phone the contact. getContent sends a
 * gettrylist request for one page. Its success handler advances the inherited currPageIndex and
 * passes the JSON to showData, which appends rows to mData and decides whether pulling from the
 * bottom stays enabled. Row buttons carry their position or order code as view tags. onClick
 * stores that value and opens a confirmation dialog, and onPositiveButtonClicked acts on it.
 * Confirming completion calls doTeaching, whose reply goes to isSuccess, which reloads the list
 * from page one.
 */
package com.valdazo.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.valdazo.common.Define;
import com.valdazo.common.Define.LoadType;
import com.valdazo.common.Helper;
import com.valdazo.common.ProgressView;
import com.valdazo.common.ProgressView.OnCancelListener;
import com.valdazo.common.Share;
import com.valdazo.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTeachingActivity extends FragmentActivityBase
		implements android.view.View.OnClickListener {

	public ProgressView m_pProgressView;
	/**
	 * Dialog tags passed to showAlertDialog and matched again in onPositiveButtonClicked to tell
	 * which confirmation was accepted.
	 */
	private final int AlertTryTeachingSucccess = 0;
	private final int AlertCall = 1;

	private String username;
	private String password;

	private MyApplication app;

	private List<Map<String, Object>> mData;
	private ListView mActualListView;
	private PullToRefreshListView mPullRefreshListView;
	private MyAdapter adapter;

	/**
	 * Filled by onClick before a confirmation dialog opens and read once it is accepted, so the
	 * dialog acts on the row that was tapped.
	 */
	private String mSelectedOrdercode;
	private int mSelectedPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_try);

		initPullToRefresh();
		super.initGesture();
		app = MyApplication.getInstance();

		adapter = new MyAdapter(this);
		// mData must be non-null before the list is bound, because the adapter's getCount reads
		// this field directly.
		mData = new ArrayList<Map<String, Object>>();

		mActualListView.setAdapter(adapter);

		// The full-screen indicator stays visible until the success handler calls hideIndicator.
		getContent(Define.LoadType.Init);
		// 加载内容时显示进度条
		View v = findViewById(R.id.fullscreen_loading_indicator);
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * BOTH adds pull-from-end (load more) to pull-from-start (refresh); showData switches back to
	 * start-only once every record is loaded.
	 */
	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();

		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 如果处于没有更多数据，则选择刷新时，开启底部加载下一页
						getContent(LoadType.PULL_TO_REFRESH);
						// The request is asynchronous, so this re-enables loading more before the
						// reply arrives; showData may disable it again if the refreshed page
						// already holds every record.
						enablePullFromEnd();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						getContent(LoadType.PULL_TO_LOADMORE);
					}

				});

		mPullRefreshListView.setOnPullEventListener(
				new OnPullEventListener<ListView>() {

					@Override
					public void onPullEvent(
							PullToRefreshBase<ListView> refreshView,
							PullToRefreshBase.State state, Mode direction) {
						// The last-updated label is refreshed each time a pull begins, and the
						// pull hint text is chosen by direction so the header and footer read
						// differently.
						if (state == State.PULL_TO_REFRESH) {
							mPullRefreshListView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getReadableLastUpdatedTime());
						}
						if (Mode.PULL_FROM_END == direction) {
							// 修改提示信息，等待加载更多
							String tip = getResources()
									.getString(R.string.pulluptorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);
						} else if (Mode.PULL_FROM_START == direction) {
							String tip = getResources()
									.getString(R.string.pulldowntorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);
						}
					}
				});
	}

	@Override
	protected void retry() {
		getContent(Define.LoadType.Init);
	}

	/**
	 * Refresh and Init restart at page 1, and load-more requests the inherited currPageIndex. The
	 * success handler increments that index, so after the first page arrives currPageIndex is 2
	 * and the next pull-up requests page 2.
	 */
	private void getContent(Define.LoadType type) {
		int pageIndex = 1;

		if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
			pageIndex = currPageIndex = 1;
		} else if (Define.LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}

		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "gettrylist");
		super.addAuthPara(params);
		params.put("page", pageIndex);

		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				String cacheKey = "CacheMyTry";
				// The list wrapper id, the cache key and the load type are handed over so the
				// failure can be handled for this screen. The pull spinner is stopped afterwards
				// either way.
				httpRequestfailed(MyTeachingActivity.this,
						R.id.lListViewWrapper, cacheKey, type);

				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String text = new String(response);
				View v = findViewById(R.id.lListViewWrapper);
				v.setVisibility(View.VISIBLE);
				// 隐藏进度条
				hideIndicator();

				// Incremented before parsing, so even a reply with a non-zero resultId moves the
				// next load-more one page on.
				currPageIndex++;

				// Only a pull-to-refresh clears the old rows, and it must happen before showData
				// appends the new page. An Init load appends to whatever mData holds.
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
	protected void showData(String string, Define.LoadType type) {
		int totalCount = 0;
		int currItemCount = 0;

		try {
			JSONObject result = new JSONObject(string);
			String resultId = result.getString("resultId");
			String resultDesc = result.getString("resultDesc");
			totalCount = Integer.parseInt(result.getString("totalCount"));
			currItemCount = Integer.parseInt(result.getString("recordCount"));
			if (!"0".equals(resultId)) {
				super.showTipDialog(this, resultDesc);

				// If the code equals the NoReviewed seller status, the login is kept. Any other
				// error code clears the saved login flag and password and marks the app logged
				// out.
				if (Define.SellerStatus.NoReviewed.getCode() == Integer
						.parseInt(resultId)) {
				} else {
					Share.saveBooleanByKey(getApplicationContext(), "logined",
							false);
					// 密码清空
					Share.saveStringByKey(getApplicationContext(), "password",
							"");
					app.setLogin(false);
				}
				return;
			} else {

				JSONArray items = (JSONArray) result.get("list");

				for (int i = 0; i < currItemCount; i++) {
					JSONObject item = (JSONObject) items.opt(i);
					String threadId = Helper
							.checkStringNull(item.getString("threadId"));
					String orderCode = Helper
							.checkStringNull(item.getString("orderCode"));
					String contact = Helper
							.checkStringNull(item.getString("contact"));
					String subjectName = Helper
							.checkStringNull(item.getString("subjectName"));
					String blockName = Helper
							.checkStringNull(item.getString("blockName"));
					String phone = Helper
							.checkStringNull(item.getString("phone"));
					String mobile = Helper
							.checkStringNull(item.getString("mobile"));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("threadId", threadId);
					map.put("orderCode", orderCode);
					map.put("contact", contact);
					map.put("subjectName", subjectName);
					map.put("blockName", blockName);
					map.put("phone", phone);
					map.put("mobile", mobile);

					mData.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mActualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		int loadedCount = mData.size();
		// Scrolls to the first newly appended row. For example, with 10 rows already loaded and 10
		// new, size is 20 and the selection is 10. After a refresh the selection is 0.
		mActualListView.setSelection(loadedCount - currItemCount);
		showTotalCount(totalCount);

		// Loading more stops when everything is loaded or nothing exists. For example, with total
		// 25, 20 loaded keeps both modes and 25 loaded disables pull-from-end and shows the
		// no-more layout.
		if (totalCount > 0) {
			if (totalCount <= loadedCount) {
				// 如果未加载记录为0则不在提供底拉刷新
				disablePullFromEnd();
				// 显示"没有了"布局
				showNoMore();
			}
		} else {
			// 如果未加载记录为0则不在提供底拉刷新
			disablePullFromEnd();
			// 显示"没有了"布局
			showNoMore();
		}
	}

	private void showTotalCount(int totalCount) {
		String listTitle = getResources().getString(R.string.tryteachinglist);
		// Produces a title such as "list title(25)".
		String tip = "%s(%d)";
		tip = String.format(tip, listTitle, totalCount);
		setCustomTitle(tip);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: {
			finish();
			break;
		}
		case R.id.call: {
			// The tag is the row position set in getView. It is kept so the later call dialog can
			// look up that row's mobile number in mData.
			int index = (Integer) v.getTag();
			mSelectedPosition = index;
			super.showAlertDialog(this, (String) getResources()
					.getText(R.string.confirm_call), AlertCall);
			break;
		}
		case R.id.ok: {
			// The tag holds the row's order code, set in getView.
			String ordercode = (String) v.getTag();
			mSelectedOrdercode = ordercode;
			super.showAlertDialog(this, (String) getResources()
					.getText(R.string.confirm_try_teaching_success),
					AlertTryTeachingSucccess);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onPositiveButtonClicked(int tag) {
		switch (tag) {
		case AlertTryTeachingSucccess: {
			doTeaching(mSelectedOrdercode);
			break;
		}
		case AlertCall: {
			// Request code 15 must match the check in onRequestPermissionsResult, which places the
			// call once permission is granted.
			if (!PermissionUtils.hasSelfPermission(this, Manifest.permission.CALL_PHONE)) {
				PermissionUtils.requestPermission(this,
						new String[]{Manifest.permission.CALL_PHONE},
						15);
				return;
			}
			String action = "android.intent.action.CALL";
			// Dials the "mobile" value of the row stored in mSelectedPosition when the call was
			// confirmed.
			String phone = (String) mData.get(mSelectedPosition).get("mobile");
			Intent myIntentDial = new Intent(action, Uri.parse("tel:" + phone));
			startActivity(myIntentDial);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 15) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				String action = "android.intent.action.CALL";
				String phone = (String) mData.get(mSelectedPosition).get("mobile");
				Intent myIntentDial = new Intent(action, Uri.parse("tel:" + phone));
				startActivity(myIntentDial);
			} else {
				// Android returns false here after a denial when it will not prompt again, so a
				// different tip is shown than for a plain refusal.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
					showTip(getString(R.string.call_permission_tips));
				} else {
					showTip(getString(R.string.refuse_call_permission_tips));
				}
			}
		}
	}

	/**
	 * Each call creates a new ProgressView and stores it in the field, so the request callbacks
	 * dismiss the one just shown.
	 */
	protected void showProgress() {
		m_pProgressView = new ProgressView(this, R.string.submitting);
		m_pProgressView.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(ProgressView progressView) {
				Log.i("progress", "cancel");
			}

		});
		m_pProgressView.show();
	}

	// 确认试教完成
	public void doTeaching(String ordercode) {
		String orderstatusid = "11";
		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", "moidfyorderstatus");
		super.addAuthPara(params);
		params.put("ordercode", ordercode);
		params.put("orderstatusid", orderstatusid);

		showProgress();
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				m_pProgressView.dismiss();
				Toast.makeText(getApplicationContext(),
						R.string.error_network_problem, Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				String text = new String(response);
				m_pProgressView.dismiss();
				isSuccess(text);
			}
		});
	}

	/**
	 * On resultId "0", it flags that the "my" data needs refreshing, replaces mData with an empty
	 * list, and reloads page 1. It also lowers the stored trial count by one, for example from "3"
	 * to "2". Any other result clears the saved login and password, asks for login and closes this
	 * screen.
	 */
	public void isSuccess(String string) {
		try {
			JSONObject json = new JSONObject(string);
			String resultId = json.getString("resultId");
			String resultDesc = json.getString("resultDesc");
			if ("0".equals(resultId)) {

				MyApplication.getInstance().setNeedRefreshMy(true);

				Toast.makeText(this.getApplication(), resultDesc,
						Toast.LENGTH_SHORT).show();

				// 重新获取
				mData = new ArrayList<Map<String, Object>>();
				adapter.notifyDataSetChanged();
				getContent(Define.LoadType.Init);

				// 更新主页试教数量
				int tryTeachingCount = Integer
						.valueOf(app.getTryTeachingCount()) - 1;
				app.setTryTeachingCount(tryTeachingCount + "");
			} else {
				Share.saveBooleanByKey(getApplicationContext(), "logined",
						false);
				// 密码清空
				Share.saveStringByKey(getApplicationContext(), "password", "");
				app.setLogin(false);

				needReLogin();
				this.finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class MyAdapter extends BaseAdapter {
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
			ViewHolder holder;
			// Inflated rows keep a ViewHolder in their tag so recycled rows skip the findViewById
			// lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.my_try_item, null);
				holder.tSubjectName = (TextView) convertView
						.findViewById(R.id.tSubjectName);
				holder.tOrderCode = (TextView) convertView
						.findViewById(R.id.tOrderCode);
				holder.tBlockName = (TextView) convertView
						.findViewById(R.id.tBlockName);

				holder.ok = (Button) convertView.findViewById(R.id.ok);
				holder.call = (Button) convertView.findViewById(R.id.call);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 家长手机号为空，隐藏拨打电话按钮
			if (((String) mData.get(position).get("mobile")).equalsIgnoreCase("")) {
				// Visibility is set in both branches because a recycled row may still carry the
				// state of the row it last showed.
				holder.call.setVisibility(View.GONE);
			} else {
				holder.call.setVisibility(View.VISIBLE);
			}

			// Tags are reset on every bind so a recycled button reports its current row, not the
			// one it showed before.
			holder.call.setTag(position);
			holder.call.setOnClickListener(MyTeachingActivity.this);

			// Shows the row as "contact(orderCode)".
			String temp = "%s(%s)";
			temp = String.format(temp, mData.get(position).get("contact"),
					mData.get(position).get("orderCode"));
			holder.tOrderCode.setText(temp);
			holder.tSubjectName.setText((String) mData.get(position)
					.get("subjectName"));
			holder.tBlockName.setText((String) mData.get(position)
					.get("blockName"));

			String ordercode = (String) (mData.get(position).get("orderCode"));
			holder.ok.setTag(ordercode);
			holder.ok.setOnClickListener(MyTeachingActivity.this);

			return convertView;
		}

	}

	private class ViewHolder {
		public TextView tOrderCode;// 客户名称(订单号)
		public TextView tSubjectName;// 科目
		public TextView tBlockName;
		public Button ok;// 试教完成
		public Button call;// 拨打电话
	}
}
