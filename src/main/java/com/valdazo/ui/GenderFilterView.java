/*
 * Shows a single gender list filled by SellerGenderAdapter and posts the tapped entry to a Handler
 * as a Message with what set to 1. makeView inflates it once, and no request is sent to a server.
 */
package com.valdazo.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdazo.Activity.R;

public class GenderFilterView
{
    private Context context;
    private View genderFilterView;
    private SellerGenderAdapter genderAdapter;
    private Handler mHandler;

    
    public class GenderInfo
    {
        public String genderDescriptor = "";
        public String genderCode = "";
    }
    
    public GenderFilterView(Context context,Handler handler)
    {
        this.context = context;
        this.mHandler = handler;
    }
    
    private void getViewFromXml(int height)
    {
        genderFilterView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.seller_filter_view, null);
 
        ListView genderList = (ListView) genderFilterView.findViewById(R.id.filter_list);
        genderList.getLayoutParams().height = height;
        genderAdapter = new SellerGenderAdapter(context);
        genderList.setAdapter(genderAdapter);
        genderList.setOnItemClickListener(genderItemClickListener);
    }
    
    /**
     * Built on the first call only, with the list three fifths of height, e.g. 800 gives 480;
     * later calls return the same view and ignore height.
     */
    public View makeView(int height)
    {
        if (genderFilterView == null) {
            int contentHeight = height * 3 /5;
            getViewFromXml(contentHeight);
        }
        return genderFilterView;
    }
    
    private AdapterView.OnItemClickListener genderItemClickListener = 
            new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long rowid)
        {
            // The text comes from the adapter's item and the code from the tapped row's tag, both
            // cast to String, so the adapter must supply string items and tag each row with a
            // string.
            GenderInfo genderInfo = new GenderInfo();
            genderInfo.genderDescriptor = (String) genderAdapter.getItem(position);
            genderInfo.genderCode = (String) view.getTag();
            Message msg = new Message();
            msg.obj = genderInfo;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    };
}
