/*
 * Adapts a list of string-keyed maps to list rows, inflating the serviceitemitem layout and
 * showing each map's "ItemText" value. The caller must assign serviceItemList before the adapter
 * is queried, because getCount and getView read it directly. Row views are recycled, and their
 * TextView is kept in a holder stored as the view's tag.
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
import java.util.HashMap;

public class ServiceItemAdapter extends BaseAdapter {
    /**
     * Public with no default; each map must hold a String under "ItemText" for the cast in
     * getView.
     */
    public ArrayList<HashMap<String, Object>> serviceItemList;
    private LayoutInflater mInflater;
    Context mContext;

    public ServiceItemAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public int getCount() {
        return serviceItemList.size();
    }

    public Object getItem(int position) {
        // Returns the position rather than the map, so callers index serviceItemList themselves.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolderServiceItem holder;
        if (convertView == null) {
            holder = new ViewHolderServiceItem();
            convertView = mInflater.inflate(R.layout.serviceitemitem, null);
            holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
            // Caching the holder in the tag lets a recycled row skip findViewById on later calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderServiceItem) convertView.getTag();
        }

        holder.itemname.setText((String) serviceItemList.get(position).get("ItemText"));

        return convertView;
    }

    public final class ViewHolderServiceItem {
        public TextView itemname;
    }
}
