/*
 * Serves a fixed list of BaseFragment pages to a ViewPager; the list passed in is used as is, so
 * its order is the page order and its size is the page count.
 */
package com.valdazo.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.valdazo.base.BaseFragment;

import java.util.List;

// ViewPager 的页面适配器，每页一个 BaseFragment；页面一直保留（BaseFragment 只建一次数据），切回时内容仍在
public class MainVpAdapter extends FragmentPagerAdapter {
	private List<BaseFragment> mFragments;

	public MainVpAdapter(FragmentManager fm, List<BaseFragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	/**
	 * Left empty, so a page that leaves the off-screen window is never detached by the pager.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}
}
