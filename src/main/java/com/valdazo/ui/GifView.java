/*
 * Draws an animated GIF that Movie decodes once from the layout's android:src resource, scaled
 * evenly to fit the view and moved forward by elapsed time on each redraw.
 */
package com.valdazo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** Plays the GIF given as android:src in the layout, scaled to fit; shows nothing without one. */
public class GifView extends View {
	private Movie mMovie;
	/**
	 * Uptime of the first frame drawn; 0 means not started.
	 */
	private long mStart;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
		int resId = a.getResourceId(0, 0);
		a.recycle();
		if (resId != 0) {
			mMovie = Movie.decodeStream(getResources().openRawResource(resId));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mStart == 0) {
			mStart = now;
		}
		// A GIF without a duration counts as 1000 ms so the modulo never divides by zero, and it
		// is drawn without a redraw timer.
		int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
		// Elapsed time wraps into the loop: 2,350 ms into a 1,000 ms GIF gives frame time 350.
		mMovie.setTime((int) ((now - mStart) % duration));
		// The smaller ratio keeps the whole picture inside the view: a 200x100 GIF in a 100x100
		// view scales by 0.5.
		float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
		canvas.save();
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		if (mMovie.duration() > 0) {
			// About 20 frames a second while it animates.
			postInvalidateDelayed(50);
		}
	}
}
