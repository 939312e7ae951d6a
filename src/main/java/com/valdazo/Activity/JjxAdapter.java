/*
 * Feeds a list view with rows of a thumbnail and a description, each row taken from a map in the
 * public jjxList, which callers fill before the view draws. getView inflates jjx_item only when no
 * recycled view is given. It caches the two child views in a holder stored as the view's tag, so
 * recycled rows skip findViewById. Thumbnails load through Picasso.
 */
package com.valdazo.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valdazo.common.Define;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JjxAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    /**
     * Each map is read for string values under "description" and "urlThumbnail".
     */
    public List<Map<String, Object>> jjxList;
    Context mContext;

    public  JjxAdapter(Context context){

        mInflater = LayoutInflater.from(context);
        mContext = context;
        jjxList = new ArrayList<Map<String, Object>>();
    }

    @Override
    public int getCount() {
        return jjxList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row's map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolderPopularSeller holder;
        if (convertView == null) {
            holder = new ViewHolderPopularSeller();
            convertView = mInflater.inflate(R.layout.jjx_item, null);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        } else {
            holder =  (ViewHolderPopularSeller) convertView.getTag();
        }

        holder.description.setText((String)jjxList.get(position).get("description"));
        String thumbPath = (String)jjxList.get(position).get("urlThumbnail");
        // An empty path skips the Picasso load.
        if(!"".equals(thumbPath)){
            Picasso.with(mContext)
                    .load(thumbPath)
                    .into(holder.photo);
        }
        // Stores the row index on the image view.
        holder.photo.setTag(position);

        return convertView;
    }

    /**
     * Picks the show activity by medium type code (photo, audio or video) and passes the id with
     * an empty "action" extra.
     */
    private void openShow(String id , int nMeduimTypeId){

        Intent intent = null;
        if(Define.MeduimType.Photo.getCode() == nMeduimTypeId) {
            intent = new Intent(this.mContext,ShowPhotoActivity.class);
        }
        else if(Define.MeduimType.Audio.getCode() == nMeduimTypeId) {
            intent = new Intent(this.mContext,ShowAudioActivity.class);
        }
        else if(Define.MeduimType.Vidoe.getCode() == nMeduimTypeId) {
            intent = new Intent(this.mContext,ShowVideoActivity.class);
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("action", "");
        intent.putExtras(bundle);
        this.mContext.startActivity(intent);
    }

    public final class ViewHolderPopularSeller{
        public ImageView photo;
        public TextView description;
    }
}
