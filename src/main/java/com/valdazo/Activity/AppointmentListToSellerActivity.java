/*
 * Shows a seller's appointment lists as three pages of a ViewPager, kept in step with a RadioGroup
 * of tabs. Each page is an AppointmentListToSellerFragment given a status id and a title. The tabs
 * and pages pair wait with 0, already with 1 and all with 2. Checking a tab jumps the pager
 * without animation, and selecting a page checks the matching tab. Because each listener only
 * moves the other to the position that triggered it, the pair settles on one matching tab and
 * page.
 */
package com.valdazo.Activity;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.valdazo.Adapter.MainVpAdapter;
import com.valdazo.Fragment.AppointmentListToSellerFragment;
import com.valdazo.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class AppointmentListToSellerActivity extends FragmentActivityBase implements
        View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * The order of this list sets each page index, so it must match both switch mappings below
     * (wait, already, all).
     */
    private List<BaseFragment> mAppointmentListToSellerFragments = new ArrayList<BaseFragment>();

    private RadioGroup mRg_apppintment_list_to_seller_tabs;
    private ViewPager mVp_apppintment_list_to_seller;
    private MainVpAdapter mainVpAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.appointmentlisttoseller);

        mRg_apppintment_list_to_seller_tabs = (RadioGroup) findViewById(R.id.rg_apppintment_list_to_seller_tabs);
        mVp_apppintment_list_to_seller = (ViewPager) findViewById(R.id.vp_apppintment_list_to_seller);
        // Both listeners are attached before the first check so that the tab and pager agree from
        // the start.
        mVp_apppintment_list_to_seller.addOnPageChangeListener(this);
        mRg_apppintment_list_to_seller_tabs.setOnCheckedChangeListener(this);
        // This check runs before initFragments attaches the adapter; it selects the first tab,
        // which matches page 0, where the pager starts.
        mRg_apppintment_list_to_seller_tabs.check(R.id.rb_apppintment_list_to_seller_wait);
        initFragments();
    }

    /**
     * The pages are paired with status ids 1 (wait), 2 (already) and 0 (all), and each gets its
     * title from a string resource.
     */
    private void initFragments() {
        AppointmentListToSellerFragment firstAppointmentListToSellerFragment = new AppointmentListToSellerFragment();
        firstAppointmentListToSellerFragment.setStatusId(1);
        firstAppointmentListToSellerFragment.setmFragmentTitle((String)getResources().getText(R.string.wait));

        AppointmentListToSellerFragment secondAppointmentListToSellerFragment = new AppointmentListToSellerFragment();
        secondAppointmentListToSellerFragment.setStatusId(2);
        secondAppointmentListToSellerFragment.setmFragmentTitle((String)getResources().getText(R.string.already));

        AppointmentListToSellerFragment thirdAppointmentListToSellerFragment = new AppointmentListToSellerFragment();
        thirdAppointmentListToSellerFragment.setStatusId(0);
        thirdAppointmentListToSellerFragment.setmFragmentTitle((String)getResources().getText(R.string.all));


        mAppointmentListToSellerFragments.add(firstAppointmentListToSellerFragment);
        mAppointmentListToSellerFragments.add(secondAppointmentListToSellerFragment);
        mAppointmentListToSellerFragments.add(thirdAppointmentListToSellerFragment);

        // The adapter gets the support fragment manager and the list built above, in that page
        // order.
        mainVpAdapter = new MainVpAdapter(getSupportFragmentManager(), mAppointmentListToSellerFragments);
        mVp_apppintment_list_to_seller.setAdapter(mainVpAdapter);

    }

    public void onClick(View v){

    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Maps a page index back to its tab. Any other index leaves the tabs unchanged.
        switch (position) {
            case 0:
                mRg_apppintment_list_to_seller_tabs.check(R.id.rb_apppintment_list_to_seller_wait);
                break;
            case 1:
                mRg_apppintment_list_to_seller_tabs.check(R.id.rb_apppintment_list_to_seller_already);
                break;
            case 2:
                mRg_apppintment_list_to_seller_tabs.check(R.id.rb_apppintment_list_to_seller_all);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Maps a tab to its page index. The false argument switches the page without a scroll
        // animation.
        switch (checkedId) {
            case R.id.rb_apppintment_list_to_seller_all:
                mVp_apppintment_list_to_seller.setCurrentItem(2, false);
                break;
            case R.id.rb_apppintment_list_to_seller_already:
                mVp_apppintment_list_to_seller.setCurrentItem(1, false);
                break;
            case R.id.rb_apppintment_list_to_seller_wait:
                mVp_apppintment_list_to_seller.setCurrentItem(0, false);
                break;
            default:
                break;
        }
    }
}
