/*
 * Lists the tutors stored in the local viewing history and opens the detail page for the one
 * tapped. onResume reloads the rows from DbHelper into mData and sets a new adapter each time, so
 * entries added while another screen was on top appear on return. The click handler looks up the
 * tutor code by the row's position in that same list.
 */
package com.valdazo.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valdazo.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 浏览记录：最近看过的老师，最新的在前；点一行打开老师详情
public class ReviewedListActivity extends FragmentActivityBase {
	/**
	 * Shared by the adapter and the click handler, so list positions match the indexes here.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reviewed_list);
		setCustomTitle(R.string.reviewed_history);

		ListView listView = (ListView) findViewById(R.id.reviewed_list);
		// Shown in place of the list while mData is empty.
		listView.setEmptyView(findViewById(R.id.reviewed_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ReviewedListActivity.this, SellerDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sellerCode", (String) mData.get(position).get("sellerCode"));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		loadHistory();
	}

	private void loadHistory() {
		// Cleared first so each reload replaces the rows instead of appending to them.
		mData.clear();
		DbHelper db = new DbHelper(this);
		Cursor cursor = db.selectReviewedHistory();
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("sellerCode", cursor.getString(cursor.getColumnIndex(DbHelper.FIELD_SELLERCODE)));
			map.put("title", cursor.getString(cursor.getColumnIndex(DbHelper.FIELD_TITLE)));
			map.put("date", cursor.getString(cursor.getColumnIndex(DbHelper.FIELD_REVIEW_DATE)));
			mData.add(map);
		}
		// The cursor and the helper are closed once the rows are copied into maps, and the adapter
		// reads only those maps.
		cursor.close();
		db.close();

		SimpleAdapter adapter = new SimpleAdapter(this, mData, R.layout.app_list_item,
				new String[] { "title", "date" }, new int[] { R.id.app_item_text, R.id.app_item_sub });
		ListView listView = (ListView) findViewById(R.id.reviewed_list);
		listView.setAdapter(adapter);
	}
}
