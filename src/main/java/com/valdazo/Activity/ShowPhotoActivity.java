/*
 * Fetches one show from the back end and fills the page from the reply. getContent builds the
 * request from the host, backendHandler and the "id" extra. On success, showData lets the parent
 * render the shared fields, reveals the body and loads the photo. On failure, the parent's retry
 * state is shown, and its retry hook calls getContent again.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo variant of the detail page: loads one show by "id" and shows showBody.url; a tap on the
 * photo opens it large.
 */
public class ShowPhotoActivity extends ShowBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_photo);
		setCustomTitle(R.string.show_photo);
		getContent();
	}

	@Override
	public void retry() {
		getContent();
	}

	private void getContent() {
		// Stays "0" when the intent has no extras.
		String id = "0";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
		}

		String url = "https://%s/http/%s?id=%s";
		url = String.format(url, super.getHostIp(), backendHandler, id);
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				showData(new String(responseBody));
				// Hidden only after the data is shown. On failure nothing here hides it, and the
				// retry state takes over.
				hideIndicator();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				showErrorWithRetry();
			}
		});
	}

	private void showData(String data) {
		super.showBasicInfo(data);
		findViewById(R.id.body).setVisibility(View.VISIBLE);
		try {
			JSONObject result = new JSONObject(data);
			// showBody must be an object with a url string; otherwise the JSON exception skips
			// both the photo and its tap handler.
			final String url = ((JSONObject) result.get("showBody")).getString("url");
			ImageView photo = (ImageView) findViewById(R.id.show_photo_image);
			// An empty url loads nothing, but the tap handler below is still set and passes the
			// empty value on, which PhotoActivity then ignores.
			if (!url.equals("")) {
				Picasso.with(this).load(url).into(photo);
			}
			photo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ShowPhotoActivity.this, PhotoActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
