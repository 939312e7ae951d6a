package com.valdazo.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/** Shows the image at a URL in an ImageView. */
public class ImageLoader {
	private final Context mContext;

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void display(ImageView imageView, String url) {
		if (!TextUtils.isEmpty(url)) {
			Picasso.with(mContext).load(url).into(imageView);
		}
	}
}
