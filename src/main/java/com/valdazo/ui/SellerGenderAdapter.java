/*
 * Adapter for a fixed three-row gender filter. Labels come from string resources, and the codes
 * "0", "1" and "2" are kept in a parallel list at the same index. getItem returns the label, while
 * each row view carries the matching code as its tag.
 */
package com.valdazo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdazo.Activity.R;

import java.util.ArrayList;
import java.util.List;

public class SellerGenderAdapter extends BaseAdapter {
	private Context context;
	private List<String>  sexFilterList;
	private List<String> sexCodeList;

	public SellerGenderAdapter(Context context){
		this.context = context;
		sexFilterList = new ArrayList<String>();
		sexCodeList = new ArrayList<String>();
		// Labels and codes must be appended in pairs to stay aligned: index 0 is no preference
		// with "0", index 1 male with "1", and index 2 female with "2".
		String s = this.context.getResources().getString(R.string.nopreference);
		sexFilterList.add(s);
		sexCodeList.add("0");
		s=this.context.getResources().getString(R.string.male);
		sexFilterList.add(s);
		sexCodeList.add("1");
		s = this.context.getResources().getString(R.string.female);
		sexFilterList.add(s);
		sexCodeList.add("2");
	}
	
	@Override
	public int getCount() {
		return sexFilterList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return sexFilterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(convertView == null){
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.filter_item, null);
		}else{
			view = convertView;
		}
		// Tag and text are set on every call, so a recycled row always shows the current
		// position's label and code.
		view.setTag(sexCodeList.get(position));
		TextView txt=(TextView)view.findViewById(R.id.filter_item_txt);
		txt.setText(sexFilterList.get(position));
		return view;
	}
	
}
