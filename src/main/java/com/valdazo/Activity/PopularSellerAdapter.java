/*
 * Binds a list of seller maps to rows of the popularselleritem layout. Each row shows the
 * "shortTitle" text and the "urlThumbnail" image loaded with Picasso, or a default picture when
 * the URL is empty. popularSellerList must be set before the list asks for its count, because
 * getCount reads its size.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class PopularSellerAdapter extends BaseAdapter {
	Context mContext;
	private LayoutInflater mInflater;
	
	public ArrayList<HashMap<String, Object>> popularSellerList;
	
	public PopularSellerAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		return popularSellerList.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderPopularSeller holder = null;
		// A new row is inflated only when none can be reused. Its holder, stored as the tag, saves
		// looking up the views again.
		if (null == convertView) {
			holder = new ViewHolderPopularSeller();
			convertView = mInflater.inflate(R.layout.popularselleritem, null);
			
			holder.itemname = (TextView)convertView.findViewById(R.id.ItemText);
			holder.photo = (ImageView)convertView.findViewById(R.id.ItemImage);
			
			convertView.setTag(holder);
		}else {
			holder = (ViewHolderPopularSeller)convertView.getTag();
		}
		
		//设置商家文字
		holder.itemname.setText(
				(String) popularSellerList.get(position).get("shortTitle")
				);
		
		//设置商家图片
		String url = (String) popularSellerList.get(position).get("urlThumbnail");
		// The value must be a non-null String. An empty string shows the default drawable.
		if (url.equals("")) {
			int resourceId = R.drawable.defaultpicture_male;
			holder.photo.setImageResource(resourceId);
		}else {
			Picasso.with(mContext).load(url).into(holder.photo);
		}
		return convertView;
	}

	public final class ViewHolderPopularSeller {
		public TextView itemname;
		public ImageView photo;
	}
}
