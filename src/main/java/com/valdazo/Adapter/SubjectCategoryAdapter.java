/*
 * Adapts a list of string-keyed maps to rows of the subjectcategoryitem layout, each showing the
 * map's "ItemText" and an icon. Picasso loads the icon from the map's "urlIcon" value, and a
 * bundled drawable is used instead when that URL is empty. subjectCategoryList must be assigned
 * before the adapter is queried, because getCount and getView read it directly. Recycled rows keep
 * their TextView and ImageView in a holder stored as the view's tag.
 */
package com.valdazo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valdazo.Activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SubjectCategoryAdapter extends BaseAdapter {
    /**
     * Each map needs String values under "ItemText" and "urlIcon"; "urlIcon" set to "" selects the
     * default icon.
     */
    public ArrayList<HashMap<String, Object>> subjectCategoryList;
    private LayoutInflater mInflater;
    Context mContext;

    public SubjectCategoryAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public int getCount() {
        return subjectCategoryList.size();
    }

    public Object getItem(int position) {
        // Returns the position itself instead of the map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolderSubjectCategory holder;
        if (convertView == null) {
            holder = new ViewHolderSubjectCategory();
            convertView = mInflater.inflate(R.layout.subjectcategoryitem, null);
            holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
            holder.photo = (ImageView) convertView.findViewById(R.id.ItemImage);
            // Storing the holder lets a recycled row reuse both child views without another
            // lookup.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderSubjectCategory) convertView.getTag();
        }

        holder.itemname.setText((String) subjectCategoryList.get(position).get("ItemText"));
        String urlIcon = (String) subjectCategoryList.get(position).get("urlIcon");
        // No icon URL: fall back to the bundled default icon
        if (urlIcon.equals("")) {
            holder.photo.setImageResource(R.drawable.subject_category_1);
        } else {
            // Picasso fetches the URL asynchronously and sets the image on this ImageView when it
            // arrives; a later load into the same recycled view supersedes one still pending.
            Picasso.with(mContext).load(urlIcon).into(holder.photo);
        }

        return convertView;
    }

    public final class ViewHolderSubjectCategory {
        public TextView itemname;
        public ImageView photo;
    }
}
