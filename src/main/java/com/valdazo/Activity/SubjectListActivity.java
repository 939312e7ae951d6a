/*
 * Lists the subjects of one type, fetched from the subject-list service for the "typeId" extra,
 * and opens the tutor list for the subject tapped. getContent stores each successful reply in the
 * DbHelper cache under "SubjectList" plus the type id. When the request fails it shows that cached
 * copy instead, and shows the retry state only when no copy exists. showData refills two parallel
 * lists, one of ids and one of names, and the click handler relies on their shared indexes.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valdazo.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 某一科目类别下的科目；点一个科目打开该科目的老师列表（“不限”即整个类别）
public class SubjectListActivity extends FragmentActivityBase {
	private String mTypeId = "";
	private String mTypeText = "";
	/**
	 * Kept in step with mSubjectNames: index i in each list describes the same subject and the
	 * same list row.
	 */
	private List<String> mSubjectIds = new ArrayList<String>();
	private List<String> mSubjectNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_subject_list);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Both default to "" when missing. In that case the page title is empty and the query
			// sends typeid with an empty value.
			mTypeId = bundle.getString("typeId", "");
			mTypeText = bundle.getString("typeText", "");
		}
		setCustomTitle(mTypeText);

		ListView listView = (ListView) findViewById(R.id.subject_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String subjectId = mSubjectIds.get(position);
				String subjectName = mSubjectNames.get(position);
				// A row whose name equals the nopreference text stands for the whole type, so the
				// type's own id and text are sent instead of the row's. For example, under type
				// "5" that row opens the tutor list with subjectId "5".
				if (subjectName.equals(getString(R.string.nopreference))) {
					subjectId = mTypeId;
					subjectName = mTypeText;
				}
				Intent intent = new Intent(SubjectListActivity.this, SellerListActivity.class);
				Bundle extras = new Bundle();
				extras.putString("subjectId", subjectId);
				extras.putString("subjectName", subjectName);
				intent.putExtras(extras);
				startActivity(intent);
			}
		});
		getContent();
	}

	@Override
	protected void retry() {
		getContent();
	}

	private void getContent() {
		// Each type gets its own key, so type "3" caches under "SubjectList3" and different types
		// don't overwrite each other's copy.
		final String cacheKey = "SubjectList" + mTypeId;
		String url = "https://%s/http/subjectlist?typeid=%s";
		url = String.format(url, super.getHostIp(), mTypeId);
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String text = new String(response);
				showData(text);
				// The raw reply text is cached, not the parsed lists, so a cached copy goes
				// through the same showData parsing.
				DbHelper.addCache(SubjectListActivity.this, cacheKey, text);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				String content = DbHelper.getCache(SubjectListActivity.this, cacheKey);
				if (content != null) {
					showData(content);
				} else {
					showErrorWithRetry();
				}
			}
		});
	}

	private void showData(String text) {
		// Cleared first so that a refresh or the cached fallback replaces the rows instead of
		// adding to them.
		mSubjectIds.clear();
		mSubjectNames.clear();
		try {
			// A malformed item stops the loop, and the rows parsed before it are still displayed
			// below.
			JSONArray items = (JSONArray) new JSONObject(text).get("list");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.opt(i);
				String subjectId = item.getString("subjectId");
				String subjectName = item.getString("subjectName");
				mSubjectIds.add(subjectId);
				mSubjectNames.add(subjectName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ListView listView = (ListView) findViewById(R.id.subject_list);
		// A new adapter over mSubjectNames is set each time, so the rows match the lists just
		// filled.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mSubjectNames));
		listView.setVisibility(View.VISIBLE);
		// Both the live path and the cached path end here, so the indicator is hidden in either
		// case.
		hideIndicator();
	}
}
