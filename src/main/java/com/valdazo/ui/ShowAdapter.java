/*
 * Adapter for a list of published items; each row shows a description, a publish date and a
 * thumbnail loaded through Picasso. Row data comes from the public mData list of maps, which must
 * be assigned before the list asks for rows, since getCount reads its size. Row views are cached
 * in a ViewHolder stored as the row's tag, so findViewById runs only when a row is first inflated.
 */
package com.valdazo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valdazo.Activity.R;

import java.util.List;
import java.util.Map;

public class ShowAdapter extends BaseAdapter { 
	Context mContext;
	private LayoutInflater mInflater; 
	/**
	 * Each map is read by key (description, publishedOn, urlThumbnail) and cast to String; a value
	 * of another type makes getView throw.
	 */
	public List<Map<String, Object>> mData;
	
	public ShowAdapter(Context context) { 
		mContext=context;
		this.mInflater = LayoutInflater.from(context); 
	} 
     
	@Override 
	public int getCount() { 
		return mData.size(); 
    } 

    /**
     * Returns the position itself, not the map, so callers that need a row's data read mData.
     */
    @Override 
    public Object getItem(int position) { 
    	return position; 
    } 

    @Override 
    public long getItemId(int position) { 
    	return position; 
    } 
  
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) { 
    	ViewHolder holder = null; 
    	if (convertView == null) { 
		// The first inflation of a row looks up all of its child views once and keeps them in the
		// holder.
		holder = new ViewHolder(); 
		convertView = mInflater.inflate(R.layout.sellerdeailsshowlistitem, null); 
		holder.description = (TextView)convertView.findViewById(R.id.description); 
		holder.publishedOn= (TextView)convertView.findViewById(R.id.publishedOn); 
		holder.status= (TextView)convertView.findViewById(R.id.status); 
    	holder.photo= (ImageView)convertView.findViewById(R.id.photo); 
		holder.buttonGoPay= (Button)convertView.findViewById(R.id.gopay); 
		
		convertView.setTag(holder); 
		}else { 
		// A recycled row already carries the holder created when it was inflated.
		holder = (ViewHolder)convertView.getTag(); 
    		} 
    		
    	String id=(String) mData.get(position).get("id");
    
    	holder.description.setText((String) mData.get(position).get("description")); 
    	holder.publishedOn.setText((String) mData.get(position).get("publishedOn")); 
    	String url=(String) mData.get(position).get("url"); 
    	// The photo's tag is refreshed with the current position on every bind.
    	holder.photo.setTag(position); 
    	
    	
    	String path=(String) mData.get(position).get("urlThumbnail");
        // An empty thumbnail path skips the image load and clears a recycled row's photo.
        if(!"".equals(path))
		
    	{
    		// Picasso drops any earlier request still pending for this ImageView, so a recycled
    		// row does not end up showing the image of its previous position.
    		Picasso.with(mContext).load(path).into(holder.photo);

    	} else {
    		Picasso.with(mContext).cancelRequest(holder.photo);
    		holder.photo.setImageDrawable(null);
    	}
    	
    	

    	return convertView; 
		}     
       
        public final class ViewHolder { 
		public TextView description; 
		public ImageView photo; 
		public TextView status; 
		public TextView publishedOn; 
		public Button buttonGoPay;

		
		
    } 
}
