/*
 * Fetching runs initData → getContent → showData → showBasicInfo, and a failed request shows a
 * retry view whose retry() calls getContent again. showBasicInfo is static and is also used by
 * VideoShowFragment; besides filling the seller line, it writes the share fields onto the host
 * activity.
 */
package com.valdazo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.PhotoActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.base.BaseFragment;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo page of the show viewer: loads its show once it is visible, shows showBody.url and the
 * seller line; a tap on the photo opens it large.
 */
public class PhotoShowFragment extends BaseFragment {
	private int code;
	private String id;
	private boolean mActivityCreate;
	private boolean mIsInitData;

	public void setCodeAndId(int code, String id) {
		this.code = code;
		this.id = id;
	}

	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.show_photo, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Records that the activity and the inflated root can now be used, which initData checks
		// before it fetches.
		mActivityCreate = true;
		initData();
	}

	@Override
	public void initData() {
		super.initData();
		if (!mActivityCreate || !mIsVisibleToUser || mIsInitData)
			return;
		// Set before the request starts, so a later initData call never starts a second fetch,
		// whether the first is pending or has failed; only retry() fetches again.
		mIsInitData = true;
		getContent();
	}

	@Override
	protected void retry() {
		getContent();
	}

	private void getContent() {
		String backendHandler = "showdetails";
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null && "u".equalsIgnoreCase(bundle.getString("action"))) {
			backendHandler = "ushowdetails";
		}
		String url = "https://%s/http/%s?id=%s";
		url = String.format(url, super.getHostIp(), backendHandler, id);
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				showData(new String(response));
				hideIndicator();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				showErrorWithRetry();
			}
		});
	}

	private void showData(String text) {
		// The body is made visible before parsing, so a malformed reply leaves it shown but
		// unfilled, and the JSONException is only printed.
		mRootView.findViewById(R.id.body).setVisibility(View.VISIBLE);
		try {
			JSONObject obj = new JSONObject(text);
			JSONObject showBody = (JSONObject) obj.get("showBody");
			final String url = showBody.getString("url");
			ImageView photo = (ImageView) mRootView.findViewById(R.id.show_photo_image);
			// An empty url skips the image load, yet the tap handler is still set and would open
			// PhotoActivity with the empty url.
			if (!url.equals("")) {
				Picasso.with(getActivity()).load(url).into(photo);
			}
			photo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), PhotoActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});
			// The cast requires the host activity to be a FragmentActivityBase, since the share
			// fields are written onto it.
			showBasicInfo((FragmentActivityBase) getActivity(), mRootView, obj, showBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 分享信息交给所在的 Activity；显示老师编号、发布时间和描述，点老师编号打开老师详情
	static void showBasicInfo(final FragmentActivityBase activity, View root, JSONObject obj,
			JSONObject showBody) throws JSONException {
		// Any missing key throws JSONException out to the caller; fields already set stay set, and
		// the views after that point stay unfilled.
		activity.mShareTitle = obj.getString("shareTitle");
		activity.mShareContent = obj.getString("shareContent");
		activity.mShareLogoUrl = obj.getString("shareLogoUrl");
		activity.mShareTargetUrl = obj.getString("shareTargetUrl");

		final String sellerCode = obj.getString("sellerCode");
		((TextView) root.findViewById(R.id.sellercode)).setText(sellerCode);
		((TextView) root.findViewById(R.id.publishedOn)).setText(showBody.getString("publishedOn"));
		((TextView) root.findViewById(R.id.description)).setText(showBody.getString("description"));
		root.findViewById(R.id.sellercodeline).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, SellerDetailsActivity.class);
				intent.putExtra("sellerCode", sellerCode);
				activity.startActivity(intent);
			}
		});
	}
}
