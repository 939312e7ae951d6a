package com.valdazo.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;
import com.valdazo.entity.AdInfo;

import java.util.ArrayList;

/**
 * The home-page banner: shows the ads' images one after another every few seconds. A tap sends
 * the click flag with the ad's index (msg.obj) to the handler given to init.
 */
public class AdBannerView extends ViewFlipper {
	private static final int INTERVAL = 4000;
	private int mClickFlag;

	public AdBannerView(Context context) {
		super(context);
	}

	public AdBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setClickFlag(int clickFlag) {
		mClickFlag = clickFlag;
	}

	/** Forgets the cached image of url, so the next load fetches it again. */
	public void clearCache(String url) {
		if (!TextUtils.isEmpty(url)) {
			Picasso.with(getContext()).invalidate(url);
		}
	}

	public void init(final Handler handler, ArrayList<AdInfo> list) {
		stopPlay();
		removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			final int index = i;
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String url = list.get(i).getAdvImg();
			if (!TextUtils.isEmpty(url)) {
				Picasso.with(getContext()).load(url).into(image);
			}
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.obtainMessage(mClickFlag, index).sendToTarget();
				}
			});
			addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (list.size() > 1) {
			setFlipInterval(INTERVAL);
			startFlipping();
		}
	}

	public void stopPlay() {
		stopFlipping();
	}
}
