/*
 * Extends Player so that video is drawn on a SurfaceView. The display is attached at once if the
 * surface already exists, and otherwise when surfaceCreated fires.
 */
package com.valdazo.common;

import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

/** The Player, showing the picture on the given SurfaceView. */
public class VideoPlayer extends Player implements SurfaceHolder.Callback {

	public VideoPlayer(SurfaceView surfaceView, SeekBar skbProgress, Handler handler) {
		super(skbProgress, handler);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);
		if (holder.getSurface() != null && holder.getSurface().isValid()) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaches the surface that is going away; surfaceCreated attaches the next one.
		mediaPlayer.setDisplay(null);
	}
}
