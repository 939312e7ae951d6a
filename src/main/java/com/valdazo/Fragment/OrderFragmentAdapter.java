/*
 * Feeds an indicator view pager with one tab label and one OrderFragmentItem per entry of a list
 * of maps keyed "name", "query" and "needLogin". The list is swapped in through
 * updateFragmentPage, which asks the pager to refresh. setHomeData stores a string that reaches
 * only the first page's fragment, and only on its first build, so it must be set before that page
 * is created.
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

public class OrderFragmentAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

    private ArrayList<HashMap<String, Object>> tabItems;
    /**
     * Set once tab 0 has received mHomeData and never cleared, so later rebuilds of tab 0 get null
     * instead.
     */
    private boolean mIsInitFirstTab;
    private String mHomeData;

    public OrderFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void updateFragmentPage(ArrayList<HashMap<String, Object>> items) {
        tabItems = items;
        notifyDataSetChanged();
    }

    public void setHomeData(String data) {
        mHomeData = data;
    }

    @Override
    public int getCount() {
        // A null list gives zero tabs, so nothing is requested before updateFragmentPage is first
        // called.
        return tabItems == null ? 0 : tabItems.size();
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        if (convertView == null) {
            convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.tab_guide, container, false);
        }
        TextView textView = (TextView) convertView;
        textView.setText((String) tabItems.get(position).get("name"));

        int textWidth = getTextWidth(textView);
        int padding = 16;
        // Pads the measured text width by 30% plus 16px, e.g. 100px of text gives 130 + 16 =
        // 146px.
        textView.setWidth((int)(textWidth * 1.3F) + padding);
        return convertView;
    }

    private int getTextWidth(TextView textView) {
        int width = 0;
        if (textView != null) {
            Rect bounds = new Rect();
            String str = textView.getText().toString();
            Paint paint = textView.getPaint();
            paint.getTextBounds(str, 0, str.length(), bounds);
            // Adding left to width yields the right edge, so any leading offset of the glyphs is
            // counted.
            width = bounds.left + bounds.width();

        }
        return width;
    }

    @Override
    public Fragment getFragmentForPage(int position) {
        OrderFragmentItem fragment = null;

        // Out-of-range positions or null entries fall through and return a null fragment.
        if(tabItems != null && tabItems.size() > position && tabItems.get(position) != null){
            String name = (String) tabItems.get(position).get("name");
            String query = (String) tabItems.get(position).get("query");
            // Unboxing a missing "needLogin" value throws NullPointerException.
            boolean needLogin = (Boolean) tabItems.get(position).get("needLogin");

            fragment = new OrderFragmentItem();

            if (!TextUtils.isEmpty(mHomeData)) {

                // Only the first tab, on its first creation, gets the preloaded home data
                if (position == 0 && !mIsInitFirstTab) {
                    mIsInitFirstTab = true;
                    fragment.refreshData(mHomeData, position, name, query, needLogin);

                } else {
                    fragment.refreshData(null, position, name, query, needLogin);
                }
            } else {
                fragment.refreshData(null, position, name, query, needLogin);
            }
        }


        return fragment;
    }


}
