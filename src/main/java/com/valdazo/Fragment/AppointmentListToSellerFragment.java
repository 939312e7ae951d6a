/*
 * Shows a paged, pull-to-refresh list of appointments for one status id, fetched from the server's
 * "appointmentlisttoseller" command. Loading is lazy: initData does its work once, only after the
 * activity exists and the fragment is visible; later visibility only refreshes the title count.
 * getContent sends an authenticated GET, and on success caches the raw JSON and hands it to
 * showData. showData appends rows to mData, decides whether pull-up paging stays on, and updates
 * the title, while MyAdapter renders mData and wires rows to the dialer, seller details and a
 * make-order web page. A non-zero resultId clears the stored login and asks for re-login.
 */
package com.valdazo.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.Activity.WebWrapperActivity;
import com.valdazo.base.BaseFragment;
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

public class AppointmentListToSellerFragment extends BaseFragment {

	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	private MyAdapter adapter;
	private MyApplication app;
	/**
	 * One map per appointment, with the keys filled in showData; MyAdapter reads this list
	 * directly, and only a successful pull-down refresh clears it.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Server-side total across all pages; it decides whether pull-from-end stays enabled and is
	 * the number shown in the title.
	 */
	private int mTotalCount;
	private String username;
	private String password;
	/**
	 * Number handed to toCall; row clicks and the mobile and phone views each set it just before
	 * dialing.
	 */
	private String mCallPhoneNumber;

	/**
	 * Together with mIsVisibleToUser, these flags let the first load run exactly once, whichever
	 * of the two lifecycle events arrives last.
	 */
	private boolean mActivityCreated;
	private boolean mIsInitData;

	@Override
	public View initView() {
		return mLayoutInflater.inflate(
				R.layout.appointment_list_to_seller_fragment_view, null);
	}

	/**
	 * Sent as the StatusId request parameter, so it must be set before the first getContent runs.
	 */
	private int mStatusId;
	public void setStatusId(int statusId) {
		mStatusId = statusId;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			mIsVisibleToUser = true;
			if (mIsInitData) {
				showTotalCount();
			} else {
				initData();
			}
		} else {
			mIsVisibleToUser = false;
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreated = true;
		initData();
	}

	@Override
	public void initData() {
		super.initData();
		// Called from both setUserVisibleHint and onActivityCreated; the later of the two passes
		// all three checks, and mIsInitData is set first so the block cannot run twice.
		if (mActivityCreated && mIsVisibleToUser && (!mIsInitData)) {
			mIsInitData = true;
			initPullToRefresh();
			super.initGesture();
			app = MyApplication.getInstance();
			adapter = new MyAdapter(mActivity);
			mData = new ArrayList<Map<String, Object>>();
			getContent(LoadType.Init);
		}
	}

	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh restarts from page 1, so paging from the end is re-enabled; showData
				// turns it off again if everything fits.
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
				// The last-updated label is refreshed only while the user is still pulling, before
				// release.
				if (state == State.PULL_TO_REFRESH) {
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getReadableLastUpdatedTime());
				}
				if (Mode.PULL_FROM_END == direction) {
					String tip = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
				} else if (Mode.PULL_FROM_START == direction) {
					String tip = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(tip);
				}
			}
		});
	}

	@Override
	protected void retry() {
		// A retry repeats the first-page load with the Init type, so mData is not cleared first.
		getContent(LoadType.Init);
	}

	private void getContent(final LoadType type) {
		// Init asks for page 1 without touching currPageIndex, refresh resets it to 1, and
		// load-more uses it as is. Because onSuccess increments it, a refresh that loads page 1
		// leaves it at 2, so the next pull-up asks for page 2.
		int pageIndex = 1;
		if (LoadType.PULL_TO_REFRESH == type) {
			currPageIndex = 1;
			pageIndex = 1;
		} else if (LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}
		String url = "https://%s/http/my";
		username = Share.getStringByKey(mActivity, "username");
		password = Share.getStringByKey(mActivity, "password");
		url = String.format(url, super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);// 添加认证参数
		params.put("command", "appointmentlisttoseller");
		params.put("page", String.valueOf(pageIndex));
		params.put("StatusId", String.valueOf(mStatusId));
		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The response can arrive after the fragment is detached, when mActivity and
				// resources are no longer usable, so the callback stops early.
				if (!isAdded()) return;
				String cacheKey = "CacheAppointmentListToSeller";
				// Failure handling is delegated with the same cache key onSuccess writes and the
				// load type; the spinner must still be stopped afterwards.
				AppointmentListToSellerFragment.this.httpRequestfailed(mActivity, R.id.lListViewWrapper, cacheKey,
						type);

				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (!isAdded()) return;
				String text = new String(responseBody);
				mRootView.findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);
				hideIndicator();
				// The page counter advances before showData. A refresh clears mData before
				// appending, so the list is replaced rather than duplicated.
				currPageIndex++;
				if (type == LoadType.PULL_TO_REFRESH) {
					mData.clear();
				}
				setLastUpdateTime();
				mPullRefreshListView.onRefreshComplete();
				// The raw response text is stored under this key before it is parsed.
				DbHelper.addCache(mActivity, "CacheAppointmentListToSeller", text);
				showData(text, type);
			}
		});
	}

	@Override
	protected void showData(String string, LoadType type) {
		int currItemCount = 0;
		try {
			JSONObject result = new JSONObject(string);
			String resultId = result.getString("resultId");
			// Any resultId other than "0" is treated as a rejected login: the saved password and
			// login flag are cleared and nothing is appended.
			if (!"0".equals(resultId)) {
				Share.saveBooleanByKey(mActivity, "logined", false);
				Share.saveStringByKey(mActivity, "password", "");
				app.setLogin(false);
				needReLogin();
				return;
			}
			JSONArray items = (JSONArray) result.get("list");
			mTotalCount = Integer.parseInt(result.getString("totalCount"));
			// totalCount is the grand total and recordCount the number of rows in this page; the
			// loop below walks items.length(), and recordCount only gates it and sets the scroll
			// offset.
			currItemCount = Integer.parseInt(result.getString("recordCount"));
			if (currItemCount > 0) {
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.opt(i);

					// getString throws JSONException for a missing key, which ends the loop; rows
					// already added are kept and the list is still redrawn below.
					String threadId = Helper.checkStringNull(item.getString("threadId"));
					String contact = Helper.checkStringNull(item.getString("contact"));
					String mobile = Helper.checkStringNull(item.getString("mobile"));
					String phone = Helper.checkStringNull(item.getString("phone"));
					String sellerName = Helper.checkStringNull(item.getString("sellerName"));
					String sellerCode = Helper.checkStringNull(item.getString("sellerCode"));
					String message = Helper.checkStringNull(item.getString("message"));
					String terminateType = Helper.checkStringNull(item.getString("terminateTypeName"));
					String terminateTypeId = Helper.checkStringNull(item.getString("terminateTypeId"));
					String createdOn = Helper.checkStringNull(item.getString("createdOn"));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("threadId", threadId);
					map.put("sellerCode", sellerCode);
					map.put("sellerName", sellerName);
					map.put("createdOn", createdOn);
					map.put("mobile", mobile);
					map.put("phone", phone);
					map.put("contact", contact);
					map.put("message", message);
					map.put("terminateType", terminateType);
					map.put("terminateTypeId", terminateTypeId);
					mData.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The adapter is reattached on every response and reads mData directly, so notifying it is
		// enough to show the new rows.
		mActualListView.setAdapter(adapter);

		adapter.notifyDataSetChanged();
		int loadedCount = mData.size();
		// Scrolls to the first row of the page just loaded: with 40 rows held and 20 new, it
		// selects row 20; after a refresh of 20 rows it selects 0.
		mActualListView.setSelection(loadedCount - currItemCount);
		// With 45 in total and 40 loaded, pull-up stays on; once 45 are loaded, or when the total
		// is 0, only pull-down remains and the no-more notice appears.
		if (mTotalCount > 0) {
			if (mTotalCount <= loadedCount) {
				disablePullFromEnd();
				showNoMore();
			}
		} else {
			disablePullFromEnd();
			showNoMore();
		}
		
		showTotalCount();

		// The listener is replaced on each response; row clicks dial the landline phone value, not
		// the mobile.
		mActualListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is offset by the pull-to-refresh header
				mCallPhoneNumber = (String)mData.get(position - 1).get("phone");
				
				toCall();
			}
		});
	}
	
	private void showTotalCount() {
		String format = getResources().getString(R.string.appointmentsellerlist);
		format = "%s(%d)";
		// The title becomes the fragment title followed by the count in parentheses, for example a
		// title "X" with 12 gives "X(12)".
		format = String.format(format, mFragmentTitle, mTotalCount);
		mActivity.setCustomTitle(format);
	}

	@Override
	protected int getTerminateImage(String terminateTypeId) {
		int ret;
		// Ids "1", "2", "4" and "5" have their own icons; any other id, including "3", falls back
		// to the PC icon.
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

	private void toCall() {
		//用intent启动拨打电话  
		String action = Intent.ACTION_DIAL;
		Intent myIntentDial = new Intent(action,Uri.parse("tel:"+ mCallPhoneNumber));  
		startActivity(myIntentDial); 
	}

	// XXXXXXXXXXXXXXXXXXMember ClassXXXXXXXXXXXXXXXXXXXX
	private class ViewHolder {
		public TextView tContact;
		public TextView tMobile;
		public TextView tPhone;
		public TextView tSeller;
		public TextView tMessage;
		public TextView tTerminateType;
		public ImageView tTerminateTypeImage;
		public TextView tCreatedOn;
		public Button buttonViewSeller;
		public Button buttonMakeOrder;
		public LinearLayout layoutMobile;
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count always follows mData, so rows added in showData appear after
			// notifyDataSetChanged.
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
			// A new row is inflated only when there is no recycled view; otherwise its holder is
			// read back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.appointmentlisttoseller_item, null);
				holder.tContact = (TextView) convertView.findViewById(R.id.contact);
				holder.tMobile = (TextView) convertView.findViewById(R.id.tMobile);
				holder.tPhone = (TextView) convertView.findViewById(R.id.tPhone);
				holder.tSeller = (TextView) convertView.findViewById(R.id.tSeller);
				holder.tMessage = (TextView) convertView.findViewById(R.id.tMessage);
				holder.tTerminateTypeImage = (ImageView) convertView.findViewById(R.id.tTerminateTypeImage);
				holder.tTerminateType = (TextView) convertView.findViewById(R.id.tTerminateType);
				holder.tCreatedOn = (TextView) convertView.findViewById(R.id.tCreatedOn);
				holder.buttonViewSeller = (Button) convertView.findViewById(R.id.viewseller);
				holder.buttonMakeOrder = (Button) convertView.findViewById(R.id.makeorder);
				holder.layoutMobile = (LinearLayout) convertView.findViewById(R.id.linearlayoutmobile);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String threadId = (String) mData.get(position).get("threadId");
			// threadId must be a decimal integer string, or Integer.valueOf throws while the row
			// is drawn; the parsed id is captured for the make-order click.
			final int nThreadId = Integer.valueOf(threadId);
			String contact = (String) mData.get(position).get("contact");
			holder.tContact.setText(contact);
			final String mobile = (String) mData.get(position).get("mobile");
			holder.tMobile.setText(mobile);
			final String phone = (String) mData.get(position).get("phone");
			holder.tPhone.setText(phone);
			String seller = "%s(%s)";
			String sellerName = (String) mData.get(position).get("sellerName");
			String sellerCode = (String) mData.get(position).get("sellerCode");
			seller = String.format(seller, sellerName, sellerCode);
			// Name "Shop" and code "A1" give "Shop(A1)"; an empty seller code leaves the seller
			// text blank even when a name exists.
			if(sellerCode.equals("")){seller="";}
			holder.tSeller.setText(seller);
			holder.tMessage.setText((String) mData.get(position).get("message"));
			holder.tCreatedOn.setText((String) mData.get(position).get("createdOn"));
			holder.tTerminateType.setText((String) mData.get(position).get("terminateType"));
			String terminateTypeId = (String) mData.get(position).get("terminateTypeId");
			int resId = getTerminateImage(terminateTypeId);
			holder.tTerminateTypeImage.setImageResource(resId);

			// When mobile and phone match, ignoring case, the mobile line is hidden so the same
			// number is not shown twice.
			if (mobile.equalsIgnoreCase(phone)) {
				holder.layoutMobile.setVisibility(View.GONE);
			} else {
				holder.layoutMobile.setVisibility(View.VISIBLE);
			}

			holder.buttonMakeOrder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, WebWrapperActivity.class);
					intent.putExtra("mUrl", Helper.getMakeOrderUrl(mActivity, nThreadId));
					startActivity(intent);
				}
			});

			// Rows are recycled, so each branch either sets or clears the listeners and
			// visibility; otherwise a reused row would keep the previous row's seller code or
			// number.
			if (!sellerCode.equals("")) {
				holder.buttonViewSeller.setVisibility(View.VISIBLE);

				final String theSellerCode = sellerCode;

				holder.tSeller.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, SellerDetailsActivity.class);
						intent.putExtra("sellerCode", theSellerCode);
						startActivity(intent);
					}
				});

				holder.buttonViewSeller.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, SellerDetailsActivity.class);
						intent.putExtra("sellerCode", theSellerCode);
						startActivity(intent);
					}
				});
			} else {
				holder.buttonViewSeller.setVisibility(View.GONE);
				holder.tSeller.setOnClickListener(null);
			}

			// An empty mobile gets no click handler, so tapping it never opens the dialer with a
			// bare "tel:" URI.
			if (!mobile.equals("")) {
				holder.tMobile.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mCallPhoneNumber = mobile;
						toCall();
					}
				});
			} else {
				holder.tMobile.setOnClickListener(null);
			}

			// The same rule applies to the landline number: only a non-empty phone is made
			// clickable.
			if (!phone.equals("")) {
				holder.tPhone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mCallPhoneNumber = phone;
						toCall();
					}
				});
			} else {
				holder.tPhone.setOnClickListener(null);
			}

			return convertView;
		}

	}
}
