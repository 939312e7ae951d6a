/*
 * Binds a list of comment maps to rows of seller_comment_item, one row per map, and reuses
 * recycled rows through a ViewHolder kept in the view's tag.
 */
package com.valdazo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdazo.Activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 老师详情页的买家评论列表
public class SellerDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Starts empty, so getCount is 0 before the first updateDatas call.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	public SellerDetailAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list reference rather than a copy, then asks the list view to redraw;
	 * later changes to that list show on the next redraw.
	 */
	public void updateDatas(List<Map<String, Object>> data) {
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its four TextViews are looked up once; a recycled row gets
		// them back from its tag, which saves findViewById on every scroll.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.seller_comment_item, parent, false);
			holder = new ViewHolder();
			holder.subjectName = (TextView) convertView.findViewById(R.id.comment_subject);
			holder.blockName = (TextView) convertView.findViewById(R.id.comment_block);
			holder.comment = (TextView) convertView.findViewById(R.id.comment_body);
			holder.matchTime = (TextView) convertView.findViewById(R.id.comment_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = mData.get(position);
		// Each value is cast to String, so the map must hold text under subjectName, blockName,
		// comment and matchTime.
		holder.subjectName.setText((String) item.get("subjectName"));
		holder.blockName.setText((String) item.get("blockName"));
		holder.comment.setText((String) item.get("comment"));
		holder.matchTime.setText((String) item.get("matchTime"));
		return convertView;
	}

	private static class ViewHolder {
		TextView subjectName;
		TextView blockName;
		TextView comment;
		TextView matchTime;
	}
}
