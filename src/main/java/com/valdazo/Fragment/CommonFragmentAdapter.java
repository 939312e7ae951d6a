/*
 * Supplies tab views and page fragments for an IndicatorViewPager from a list of maps keyed
 * ItemText, ItemCode and ItemType. updateFragmentPage replaces the list and notifies the pager.
 * The item with code -1 becomes a HomeFragment seeded from setHomeData, and every other item
 * becomes a SellerListFragment.
 */
package com.valdazo.Fragment;

import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shizhefei.view.indicator.IndicatorViewPager;
import com.valdazo.Activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonFragmentAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter
{
	private ArrayList<HashMap<String, Object>> tabItems;
	private String mHomeData;

	public CommonFragmentAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager);
	}

	public void updateFragmentPage(ArrayList<HashMap<String, Object>> items)
	{
		tabItems = items;
		notifyDataSetChanged();
	}
	
	public void setHomeData(String homeData)
	{
		mHomeData = homeData;
	}

	@Override
	public int getCount()
	{
		// A null list gives zero pages, so no tab or page is requested before updateFragmentPage.
		return tabItems == null ? 0 : tabItems.size();
	}

	@Override
	public View getViewForTab(int position, View convertView, ViewGroup container)
	{
		
		if (convertView == null)
		{
			convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.tab_guide, container, false);
		}
		
		TextView textView = (TextView) convertView;
		textView.setText((String) tabItems.get(position).get("ItemText"));
		
		// 计算长度
		int width = getTextWidth(textView);

			// The tab is as wide as its text times 1.3, plus 16, so a 100 px label becomes 146 px.
			textView.setWidth(((int) (width * 1.3f) + 16));
		return convertView;
	}
	// 测量长度
	private int getTextWidth(TextView tv) 
	{
		int w = 0;
		if (tv != null) 
		{
			Rect bounds = new Rect();
			String str = tv.getText().toString();
			Paint pm = tv.getPaint();
			pm.getTextBounds(str, 0, str.length(), bounds);
			// bounds.left is added so any offset of the first glyph is counted; an empty label
			// gives 0.
			w = bounds.left + bounds.width();
		}
		return w;
	}
	@Override
	public Fragment getFragmentForPage(int position)
	{
		Fragment fragment = null;
		// An out-of-range position or a null entry returns a null fragment.
		if (tabItems != null && tabItems.size() > position && tabItems.get(position) != null)
		{
			String itemCode = (String) (tabItems.get(position).get("ItemCode"));
			String itemText = (String) (tabItems.get(position).get("ItemText"));
			// ItemType must be an Integer; unboxing a missing value throws NullPointerException.
			int itemType = (Integer)(tabItems.get(position).get("ItemType"));

			// 首页特殊处理
			if ("-1".equals(itemCode))
			{
				fragment = new HomeFragment();
				// Home data reaches the fragment only if it was set before the page is created; a
				// later setHomeData does not update an existing HomeFragment.
				if(!TextUtils.isEmpty(mHomeData))
				{
					((HomeFragment)fragment).refreshData(mHomeData);
				}
			}
			else
			{			
				fragment = SellerListFragment.newInstance(itemText, itemCode, itemType);
			}
		}
		
		return fragment;
	}

}
