// Small replacement for com.shizhefei.view.indicator.IndicatorViewPager, written for this app from
// its callers: binds a ScrollIndicatorView to a ViewPager through one adapter that gives both the
// tab views and the page fragments; selecting a tab shows its page, and showing a page selects its tab.
// An adapter keeps the pages it made, with their views; a new adapter on the same pager makes new pages.
package com.shizhefei.view.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class IndicatorViewPager {
	private final ScrollIndicatorView indicator;
	private final ViewPager viewPager;

	public IndicatorViewPager(ScrollIndicatorView indicator, ViewPager viewPager) {
		this.indicator = indicator;
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				IndicatorViewPager.this.indicator.select(position);
			}
		});
	}

	public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
		adapter.owner = this;
		if (viewPager.getAdapter() instanceof Pages) {
			((Pages) viewPager.getAdapter()).removeAll();
		}
		viewPager.setAdapter(adapter.pagerAdapter);
		indicator.setTabs(adapter, viewPager);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		viewPager.setCurrentItem(item, smoothScroll);
		indicator.select(item);
	}

	public abstract static class IndicatorFragmentPagerAdapter {
		private final Pages pagerAdapter;
		private IndicatorViewPager owner;

		public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
			pagerAdapter = new Pages(fragmentManager, this);
		}

		public abstract int getCount();

		public abstract View getViewForTab(int position, View convertView, ViewGroup container);

		public abstract Fragment getFragmentForPage(int position);

		/** Call when the tabs and pages have changed: both are made again. */
		public void notifyDataSetChanged() {
			pagerAdapter.notifyDataSetChanged();
			if (owner != null) {
				owner.indicator.setTabs(this, owner.viewPager);
			}
		}
	}

	private static final class Pages extends FragmentPagerAdapter {
		private final FragmentManager fragmentManager;
		private final IndicatorFragmentPagerAdapter adapter;
		private final List<Fragment> made = new ArrayList<>();

		Pages(FragmentManager fragmentManager, IndicatorFragmentPagerAdapter adapter) {
			super(fragmentManager);
			this.fragmentManager = fragmentManager;
			this.adapter = adapter;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment page = adapter.getFragmentForPage(position);
			made.add(page);
			return page;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		void removeAll() {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			for (Fragment page : made) {
				transaction.remove(page);
			}
			transaction.commitNowAllowingStateLoss();
		}
	}
}
