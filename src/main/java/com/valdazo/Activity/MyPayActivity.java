/*
 * Shows a paged, pull-to-refresh list of the user's unpaid orders and lets eligible ones be paid
 * through the Alipay SDK. getContent requests one page with command "getunpaid". showData parses
 * the JSON reply into maps in mData, which MyAdapter renders, and advances the inherited
 * currPageIndex after each successful page. A row's pay button calls goPay, which fetches a pay
 * order string and runs PayTask on a background thread. That thread posts its result to
 * mAlipayHandler, which shows the outcome and, on success, reloads the list from page one. Failed
 * loads go to the base class's cache-and-retry handling, and retry() reloads from scratch.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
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
import com.valdazo.common.Define.SellerStatus;
import com.valdazo.common.Helper;
import com.valdazo.common.PayResult;
import com.valdazo.common.ProgressView;
import com.valdazo.common.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPayActivity extends FragmentActivityBase implements View.OnClickListener {

	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	private MyAdapter adapter;
	/**
	 * One map per order with String values under threadId, orderCode, subjectName, description,
	 * amount and validAmount. showData fills it and MyAdapter reads it.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Set from each list response. A row shows its pay button only when this is true and the row's
	 * validAmount is "1".
	 */
	private boolean mCanPayByAlipayApp = false;

	/**
	 * Message code that tags pay results; mAlipayHandler ignores any other code.
	 */
	private static final int SDK_PAY_FLAG = 1;
	public ProgressView m_pProgressView = null;
	private MyApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_pay);

		initPullToRefresh();
		super.initGesture();
		app = MyApplication.getInstance();

		// Both must exist before the first getContent, because the Init path clears mData and
		// notifies the adapter.
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		getContent(LoadType.Init);
	}

	/**
	 * Mode BOTH allows pull-up to load more. Each pull-down refresh turns it back on, and it is
	 * turned off once every item is loaded.
	 */
	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) super.findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();

		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			// A refresh restarts at page 1 and re-enables pull-up, which an earlier load may have
			// disabled after reaching the end.
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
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
				// At the start of a pull the last-updated label is refreshed. The pull hint text
				// is then chosen by the pull direction.
				if (state == State.PULL_TO_REFRESH) {
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadableLastUpdatedTime());

				}
				if (Mode.PULL_FROM_END == direction) {
					String tip = MyPayActivity.this.getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
				} else if (Mode.PULL_FROM_START == direction) {
					String tip = MyPayActivity.this.getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
				}
			}
		});

	}

	private void getContent(final LoadType type) {
		// Init and refresh reset paging to page 1. Load-more asks for currPageIndex, which
		// showData has already moved past the last loaded page; after pages 1 and 2 it is 3, so
		// pull-up requests page 3.
		int pageIndex = 1;
		if (LoadType.Init == type) {
			// Init empties the list at once. A refresh keeps the old rows until its reply
			// succeeds, and showData clears them then.
			mData.clear();
			adapter.notifyDataSetChanged();
		}
		if (LoadType.PULL_TO_REFRESH == type || LoadType.Init == type) {
			currPageIndex = 1;
			pageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}

		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		params.put("command", "getunpaid");
		params.put("page", pageIndex);

		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The wrapper is shown, the indicator hidden and the refresh animation ended
				// before the body is parsed.
				String sResponef = new String(responseBody);
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				setLastUpdateTime();
				mPullRefreshListView.onRefreshComplete();

				showData(sResponef, type);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				String cacheKey = "CacheMyPay";
				// Failure hands the wrapper view, the cache key and the load type to the base
				// class. The refresh animation is stopped in both callbacks.
				httpRequestfailed(MyPayActivity.this, R.id.lListViewWrapper, cacheKey, type);
				mPullRefreshListView.onRefreshComplete();
			}
		});

	}

	@Override
	@SuppressWarnings("deprecation")
	protected void showData(String string, LoadType type) {
		// Both counts default to 0, so a JSON error leaves the total at zero, and the code below
		// then turns off load-more.
		int recCount = 0;
		int itemCount = 0;

		try {
			JSONObject result = new JSONObject(string);
			String resultId = result.getString("resultId");
			String resultDesc = result.getString("resultDesc");
			// totalCount is the number of unpaid orders across all pages. recordCount is the
			// number in this page and bounds the loop below.
			String totalCount = result.getString("totalCount");
			itemCount = Integer.parseInt(totalCount);
			String recordCount = result.getString("recordCount");
			recCount = Integer.parseInt(recordCount);
			// 能否使用支付宝服务
			String canPayByAlipayApp = result.getString("canPayByAlipayApp");
			canPayByAlipayApp = Helper.checkStringNull(canPayByAlipayApp);
			// Only an exact "1", after checkStringNull, enables Alipay payment.
			mCanPayByAlipayApp = (canPayByAlipayApp.equals("1")) ? true : false;

			if ("0".equals(resultId)) {

				// The page index advances only on resultId "0", so a failed page is requested
				// again with the same index.
				currPageIndex++;
				if (type == LoadType.PULL_TO_REFRESH) {
					// A refresh clears the old rows only here, after a successful reply.
					mData.clear();
				}

				JSONArray items = (JSONArray) result.get("list");
				for (int i = 0; i < recCount; i++) {
					JSONObject item = (JSONObject) items.opt(i);
					String threadId, orderCode, subjectName, description, amount, validAmount;

					threadId = item.getString("threadId");
					threadId = Helper.checkStringNull(threadId);

					orderCode = item.getString("orderCode");
					orderCode = Helper.checkStringNull(orderCode);

					subjectName = item.getString("subjectName");
					subjectName = Helper.checkStringNull(subjectName);

					description = item.getString("description");
					description = Helper.checkStringNull(description);

					amount = item.getString("amountNeedPay");
					amount = Helper.checkStringNull(amount);

					validAmount = item.getString("validAmount");
					validAmount = Helper.checkStringNull(validAmount);

					Map<String, Object> map = new HashMap<String, Object>();

					map.put("threadId", threadId);
					map.put("orderCode", orderCode);
					map.put("subjectName", subjectName);
					map.put("description", description);
					map.put("amount", amount);
					map.put("validAmount", validAmount);
					mData.add(map);
				}
			} else {
				// For a non-zero resultId, the SellerStatus.NoReviewed code only shows resultDesc.
				// Any other code clears the saved login flag and password and marks the app logged
				// out before showing resultDesc. Both branches return before the list is updated.
				if (SellerStatus.NoReviewed.getCode() == Integer.parseInt(resultId)) {
					super.showTipDialog(this, resultDesc);
					return;
				}

				Share.saveBooleanByKey(getApplicationContext(), "logined", false);
				Share.saveStringByKey(getApplicationContext(), "password", "");
				app.setLogin(false);

				super.showTipDialog(this, resultDesc);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The adapter is set again on every load. The selection then jumps to the first row of the
		// new page: with 10 rows loaded and 10 more added, currCount is 20 and the index is 20 -
		// 10 = 10. On the first page it is 10 - 10 = 0.
		mActualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		final int currCount = mData.size();
		mActualListView.setSelection(currCount - recCount);

		showTotalCount(itemCount);

		// Load-more stays on only while fewer rows are loaded than totalCount. A total of 25 with
		// 20 rows keeps it on, 25 rows turn it off and show the no-more hint, and a total of 0
		// turns it off too.
		if (itemCount > 0) {
			if (itemCount <= currCount) {
				disablePullFromEnd();
				showNoMore();
			}
		} else {
			disablePullFromEnd();
			showNoMore();
		}

		// item点击事件
		mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

	}

	private void showTotalCount(int itemCount) {

		String listTitle = getResources().getString(R.string.tobepaidtitle);
		// Builds a title such as "<title>(25)" from the total count.
		String title = "%s(%d)";
		title = String.format(title, listTitle, itemCount);
		setCustomTitle(title);

	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			// The count follows mData. getItem returns the position, not the row map.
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

			ViewHolder holder = null;

			// On first use the row is inflated and its child views are cached in a ViewHolder tag.
			// Recycled rows reuse those views, so every field, including button visibility, is set
			// again below.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.my_pay_item, null);
				holder.tSubjectName = (TextView) convertView.findViewById(R.id.tSubjectName);
				holder.tOrderCode = (TextView) convertView.findViewById(R.id.tOrderCode);
				holder.tDescription = (TextView) convertView.findViewById(R.id.description);
				holder.tAmount = (TextView) convertView.findViewById(R.id.tAmount);
				holder.buttonGoPay = (Button) convertView.findViewById(R.id.gopay);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tOrderCode.setText((String) mData.get(position).get("orderCode"));
			holder.tSubjectName.setText((String) mData.get(position).get("subjectName"));
			holder.tDescription.setText((String) mData.get(position).get("description"));

			String temp = "%s%s";
			// Appends the currency unit string to the amount, for example "12.50" followed by the
			// unit.
			temp = String.format(temp, (String) mData.get(position).get("amount"), MyPayActivity.this.getResources()
					.getString(R.string.moneyunit));
			holder.tAmount.setText(temp);

			// The row's thread id is stored as the button's tag, and the activity's onClick reads
			// it back. The GONE branch hides a button a recycled view may still show.
			boolean validAmount = ((String) mData.get(position).get("validAmount")).equals("1") ? true : false;
			if (mCanPayByAlipayApp && validAmount) {
				holder.buttonGoPay.setVisibility(View.VISIBLE);
				String threadId = (String) mData.get(position).get("threadId");
				holder.buttonGoPay.setTag(threadId);
				holder.buttonGoPay.setOnClickListener(MyPayActivity.this);
			} else {
				holder.buttonGoPay.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	private class ViewHolder {
		public TextView tSubjectName;
		public TextView tOrderCode;
		public TextView tDescription;
		public TextView tAmount;
		public Button buttonGoPay;
	}

	@Override
	public void onClick(View v) {
		// One listener serves both the back view and every pay button, told apart by view id.
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.gopay:
			String threadId = (String) v.getTag();
			goPay(threadId);
			break;
		}

	}

	protected void showProgress() {
		// A new dialog is stored in the field on each call, so goPay's callbacks dismiss the one
		// just shown. Cancelling only logs.
		m_pProgressView = new ProgressView(this, R.string.submitting);
		m_pProgressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			public void onCancel(ProgressView dlg) {
				Log.i("progress", "cancel");
			}
		});
		m_pProgressView.show();
	}

	private void goPay(String threadId) {
		String url = "https://%s/http/my";
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		// Asks the server for the pay order of one thread, with auth parameters. The progress
		// dialog is shown before the request and dismissed first in both callbacks.
		params.put("command", "getpayorder");
		super.addAuthPara(params);
		params.put("threadId", threadId);

		showProgress();
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {

			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				m_pProgressView.dismiss();
				String sResponef = new String(responseBody);
				doGoPay(sResponef);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				m_pProgressView.dismiss();
				Toast.makeText(MyPayActivity.this.getApplicationContext(), R.string.error_network_problem,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Created while the activity is being built on the main thread, so results posted from the pay
	 * thread are handled on the main thread, where dialogs, toasts and the list reload run.
	 */
	private Handler mAlipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				String resultStatus = payResult.getResultStatus();

				// resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {

					MyApplication.getInstance().setNeedRefreshMy(true);
					String tip = MyPayActivity.this.getResources().getString(R.string.PaidSuccessfully);
					showTipDialog(MyPayActivity.this, tip);
					// Reloads the unpaid list from page one after a successful payment.
					onPaidSuccessfully();
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						// A pending result only shows a short toast; the list is not reloaded.
						String tip = MyPayActivity.this.getResources().getString(R.string.CheckingPaymentResult);
						Toast.makeText(MyPayActivity.this, tip, Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败
						String tip = MyPayActivity.this.getResources().getString(R.string.FailedToPay);
						showTipDialog(MyPayActivity.this, tip);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	private void onPaidSuccessfully() {
		MyApplication.getInstance().setNeedRefreshMy(true);
		getContent(LoadType.Init);
	}

	/**
	 * On resultId "0", payOrderString is passed to PayTask.pay on a new thread, off the main
	 * thread. Its result string comes back to mAlipayHandler in a SDK_PAY_FLAG message.
	 */
	private void doGoPay(String sResponef) {
		try {
			JSONObject result = new JSONObject(sResponef);

			String resultId = result.getString("resultId");
			if ("0".equals(resultId)) {
				hideIndicator();

				final String payOrderString = result.getString("payOrderString");

				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {

						PayTask alipay = new PayTask(MyPayActivity.this);
						String result = alipay.pay(payOrderString);

						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mAlipayHandler.sendMessage(msg);
					}
				};

				Thread payThread = new Thread(payRunnable);
				payThread.start();
			} else {
				// Any other resultId only hides the indicator and shows no message.
				hideIndicator();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void retry() {
		// Retry reloads with Init, clearing the list and restarting at page 1.
		getContent(LoadType.Init);
	}
}
