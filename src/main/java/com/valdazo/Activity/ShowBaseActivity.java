/*
 * Serves as a base for detail screens that load one record and show its seller code, publish date,
 * description and share data. onCreate picks a backend handler name from the "action" extra, and
 * subclasses put that name in their request URL. showBasicInfo(String) parses the response JSON
 * and fills the three text views. It then shows or hides the share button by "canShare" and makes
 * the seller line open SellerDetailsActivity for that seller.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdazo.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowBaseActivity extends FragmentActivityBase {

	protected String backendHandler = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initGesture();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String action = bundle.getString("action");
			// With extras present the handler is "showdetails", or "ushowdetails" when action is
			// "u" in any letter case; without extras it stays empty.
			backendHandler = "showdetails";
			if (action.equalsIgnoreCase("u")) {
				backendHandler = "ushowdetails";
			}
		}
	}

	// 显示商家编号、发布时间和描述
	protected void showBasicInfo(String sellerCode, String publishedOn, String description) {
		TextView inputSellerCode = (TextView) findViewById(R.id.sellercode);
		inputSellerCode.setText(sellerCode);

		TextView inputPublishedOn = (TextView) findViewById(R.id.publishedOn);
		inputPublishedOn.setText(publishedOn);

		TextView inputDescription = (TextView) findViewById(R.id.description);
		inputDescription.setText(description);
	}

	// 读取分享标题、内容、图标和链接
	protected void setShareInfo(String data) {
		// Keys are read in order, so a missing key stops there and leaves the remaining inherited
		// share fields unchanged.
		try {
			JSONObject result = new JSONObject(data);

			if (result != null) {
				mShareTitle = result.getString("shareTitle");
				mShareContent = result.getString("shareContent");
				mShareLogoUrl = result.getString("shareLogoUrl");
				mShareTargetUrl = result.getString("shareTargetUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 从返回的JSON中显示商家编号、发布时间、描述和分享按钮
	protected void showBasicInfo(String data) {
		// Share fields are parsed first and separately, so a failure below does not undo them.
		setShareInfo(data);

		try {
			JSONObject result = new JSONObject(data);

			if (result != null) {
				JSONObject showBody = (JSONObject) result.get("showBody");

				// sellerCode sits at the top level of the response, while description and
				// publishedOn come from the nested showBody object.
				String sellerCode = result.getString("sellerCode");
				sellerCode = Helper.checkStringNull(sellerCode);

				String description = showBody.getString("description");
				description = Helper.checkStringNull(description);

				String publishedOn = showBody.getString("publishedOn");
				publishedOn = Helper.checkStringNull(publishedOn);

				TextView inputSellerCode = (TextView) findViewById(R.id.sellercode);
				inputSellerCode.setText(sellerCode);

				TextView inputPublishedOn = (TextView) findViewById(R.id.publishedOn);
				inputPublishedOn.setText(publishedOn);

				TextView inputDescription = (TextView) findViewById(R.id.description);
				inputDescription.setText(description);

				boolean canShare = result.getBoolean("canShare");
				TextView share = (TextView) findViewById(R.id.imageShare);
				share.setVisibility(canShare ? View.VISIBLE : android.view.View.GONE);

				// The listener is set only after every field has parsed; a missing key leaves the
				// seller line without a click action.
				initClick(sellerCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	protected void initClick(final String sellerCode) {
		LinearLayout line = (LinearLayout) findViewById(R.id.sellercodeline);
		line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowBaseActivity.this, SellerDetailsActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("sellerCode", sellerCode);// saller的id
				intent.putExtras(bundle);

				startActivity(intent);
			}
		});
	}

}
