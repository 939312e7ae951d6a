/*
 * Loads the image at the URL extra into the page's ImageView and closes the screen on a tap. With
 * no extras or an empty URL, no image is loaded and the view keeps whatever the layout gave it.
 */
package com.valdazo.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

// 查看大图：显示 extra "url" 的照片，点一下返回
public class PhotoActivity extends FragmentActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo);
		setCustomTitle(R.string.app_photo_title);

		ImageView photo = (ImageView) findViewById(R.id.large_photo);
		String url = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
		}
		if (url != null && !url.equals("")) {
			Picasso.with(this).load(url).into(photo);
		}
		photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
