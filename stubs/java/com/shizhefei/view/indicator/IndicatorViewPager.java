// Small replacement for com.shizhefei.view.indicator.IndicatorViewPager, written for this app from
// its callers: binds a ScrollIndicatorView to a ViewPager through one adapter that gives both the
// tab views and the page fragments; selecting a tab shows its page, and showing a page selects its tab.
package com.shizhefei.view.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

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
		viewPager.setAdapter(adapter.pagerAdapter);
		indicator.setTabs(adapter, viewPager);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		viewPager.setCurrentItem(item, smoothScroll);
		indicator.select(item);
	}

	public abstract static class IndicatorFragmentPagerAdapter {
		private final FragmentPagerAdapter pagerAdapter;
		private IndicatorViewPager owner;

		public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
			pagerAdapter = new FragmentPagerAdapter(fragmentManager) {
				@Override
				public Fragment getItem(int position) {
					return getFragmentForPage(position);
				}

				@Override
				public int getCount() {
					return IndicatorFragmentPagerAdapter.this.getCount();
				}
			};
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
}
