/*
 * Builds a full-size FrameLayout with one single-line TextView per string and shows only the
 * first. On a Handler timer it slides the shown text up out of view while the next one slides in
 * from below. The constructors store the list, the interval and an optional size and colour, then
 * init builds the children and starts an AuToRunTask that reposts itself every time ms while
 * running is true. The two TranslateAnimation fields are shared by all children, so each tick
 * resets their duration and end listener.
 */
package com.valdazo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

/*
 * 上下翻转文本
 */
@SuppressLint("HandlerLeak")
public class FlingTextView {
	private FrameLayout layout;
	private String TAG = "FlingTextView";
	/**
	 * -1 means not set, and init then keeps the TextView's own text size and colour.
	 */
	private int size = -1;
	private int color = -1;
	private long changeTime = 300;

	/**
	 * Cleared at the end of the first tick; the wrap-around step that slides the last child out
	 * only runs once it is false.
	 */
	private boolean isFirstIn = true;

	private Context context;
	private List<String> datas;
	private AuToRunTask runTask;
	private long time;

	private boolean running = false;
	/**
	 * Starts at 1 because init already shows child 0, so the first tick brings in child 1.
	 */
	private int currentItem = 1;// 当前文字组的下标
	/**
	 * Moves from one parent height below into place.
	 */
	TranslateAnimation taIn = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

	/**
	 * Moves from its place up by one parent height.
	 */
	TranslateAnimation taOut = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);

	/**
	 * Posted Runnables run on the looper of the thread that creates this object; handleMessage
	 * stays empty because only Runnables are posted.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

	/**
	 * datas是要滑动的字的集合,time是动画间隔
	 */
	public FlingTextView(final Context context, List<String> datas, long time) {
		super();
		this.context = context;
		this.datas = datas;
		this.time = time;
		init();
	}

	/**
	 * size是像素值，会换算成dip
	 */
	public FlingTextView(final Context context, List<String> datas, long time,
			float size) {
		super();
		this.context = context;
		this.datas = datas;
		this.time = time;
		this.size = (int) size;
		init();
	}

	/**
	 * color颜色，比如Color.WHITE
	 */
	public FlingTextView(final Context context, List<String> datas, long time,
			float size, int color) {
		super();
		this.context = context;
		this.datas = datas;
		this.time = time;
		this.size = (int) size;
		this.color = color;
		init();
	}

	private void init() {
		layout = new FrameLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		for (int i = 0; i < datas.size(); i++) {
			TextView view = new TextView(context);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			view.setText(datas.get(i));
			view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.setSingleLine(true);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setLayoutParams(params);
			if (size != -1) {
				// setTextSize(float) takes sp, so the pixel size is divided by density and
				// rounded: 48 px at density 3.0 gives 16.
				view.setTextSize(this.px2dip((int) size));
			}
			if (color != -1) {
				view.setTextColor(Integer.parseInt("" + color, 10));
			}
			if (i == 0) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
			layout.addView(view);
		}
		// The task starts at once, so the first switch happens time ms after construction, and
		// startNotice does nothing while it is running.
		runTask = new AuToRunTask();
		runTask.start();
	}

	public View getView() {
		return layout;
	}



	private int px2dip(int pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public long getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(long changeTime) {
		this.changeTime = changeTime;
	}

	public class AuToRunTask implements Runnable {

		@Override
		public void run() {
			Log.v(TAG, "run");
			// stop clears running and removes pending callbacks, so a run that was already posted
			// does nothing.
			if (running) {
				int index = currentItem;
				int i;
				// Every child is hidden first; the outgoing one is still drawn while its taOut
				// runs, since a ViewGroup draws an invisible child that has an animation.
				for (i = 0; i < layout.getChildCount(); i++) {
					View viewVisible = layout.getChildAt(i);
					viewVisible.setVisibility(View.INVISIBLE);
				}
				for (i = 0; i < layout.getChildCount(); i++) {
					if (!running) {
						i--;
						continue;
					}
					if (i == index) {
						final View viewVisible = layout.getChildAt(i);
						viewVisible.setVisibility(View.VISIBLE);
						Log.v(TAG, "i == index");
						taIn.setDuration(changeTime);
						viewVisible.startAnimation(taIn);
					} else {
						taOut.setDuration(changeTime);
						// For an index above 0 the outgoing child is index - 1, the one the
						// previous tick brought in; the listener hides it once the slide ends.
						if (index != 0) {
							final int InvisibleViewIndex = index - 1;
							final View InvisibleView = layout
									.getChildAt(InvisibleViewIndex);
							InvisibleView.startAnimation(taOut);

							taOut.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(
										Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									InvisibleView.setVisibility(View.INVISIBLE);
								}
							});
						} else {
							// Index 0 is the wrap: with 3 children the ticks show 1, 2, 0, 1, and
							// on the 0 tick the last child slides out.
							if (!isFirstIn) {
								if (i != layout.getChildCount() - 1) {
									layout.getChildAt(i).setVisibility(
											View.INVISIBLE);
								} else {
									// 最后一个移出，切换到第一个
									final View InvisibleView = layout
											.getChildAt(layout.getChildCount() - 1);
									InvisibleView.startAnimation(taOut);

									taOut.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											InvisibleView
													.setVisibility(View.INVISIBLE);
										}
									});
								}
							}
						}
					}
				}
				currentItem++;
				if (currentItem >= layout.getChildCount())
					currentItem = 0;
				isFirstIn = false;
				handler.postDelayed(this, time);
			}
		}

		public void start() {
			if (!running) {
				running = true;
				// The first tick waits a full interval; the running guard keeps a second call from
				// posting a duplicate.
				handler.postDelayed(this, time);
			}
		}

		public void restart() {
			Log.v(TAG, "restart");
			if (!running) {
				running = true;
				Log.v(TAG, "restart handler.postDelayed(this, 1);");
				// A 1 ms delay brings the next item in almost at once instead of after a full
				// interval.
				handler.postDelayed(this, 1);
			}
		}

		public void stop() {
			Log.v(TAG, "stop");
			if (running) {
				// All children are hidden and currentItem is kept, so a later start or restart
				// continues the sequence from where it stopped.
				running = false;
				for (int i = 0; i < layout.getChildCount(); i++) {
					layout.getChildAt(i).setVisibility(View.INVISIBLE);
				}
				handler.removeCallbacks(this);
			}
		}
	}

	public void startNotice() {
		if (runTask != null)
			runTask.start();
	}

	public void restartNotice() {
		if (runTask != null)
			runTask.restart();
	}

	public void stopNotice() {
		if (runTask != null)
			runTask.stop();
	}
}
