/*
 * Builds a dialog fragment anchored to the bottom of the screen, with one button per title plus a
 * cancel button, and reports which button closed it. Builder.show packs the titles, the cancel
 * text and the outside-touch flag into the fragment's arguments, hands over the listener and shows
 * the fragment. onCreateDialog reads those arguments back to build the views. A title button
 * clears mCancelled before dismissing, so onDismiss can tell the listener whether a title or
 * something else closed the sheet.
 */
package com.valdazo.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

// 底部弹出的选项菜单：若干选项按钮加一个取消按钮
public class ActionSheet extends DialogFragment {

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private static final String ARG_CANCEL_TITLE = "cancel_title";
	private static final String ARG_OTHER_TITLES = "other_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";

	private ActionSheetListener mListener;
	/**
	 * Starts true, so any dismissal that no title button caused is reported as a cancel. Only a
	 * title button's click sets it to false.
	 */
	private boolean mCancelled = true;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.action_sheet, null);
		LinearLayout items = (LinearLayout) view.findViewById(R.id.action_sheet_items);
		String[] titles = args.getStringArray(ARG_OTHER_TITLES);
		// The Builder starts with an empty array, and in that case the sheet shows only the cancel
		// button.
		for (int i = 0; i < titles.length; i++) {
			// The loop index is copied into a final local so each click listener reports its own
			// position. For example, the second title reports index 1.
			final int index = i;
			Button button = new Button(getActivity());
			button.setText(titles[i]);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cleared before dismiss() so that the onDismiss that follows reports isCancel
					// as false.
					mCancelled = false;
					if (mListener != null) {
						mListener.onOtherButtonClick(ActionSheet.this, index);
					}
					dismiss();
				}
			});
			items.addView(button, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		Button cancel = (Button) view.findViewById(R.id.action_sheet_cancel);
		cancel.setText(args.getString(ARG_CANCEL_TITLE));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves mCancelled true, so onDismiss reports this as a cancel.
				dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE));
		Window window = dialog.getWindow();
		// Bottom gravity, full width and wrap-content height together place the dialog as a strip
		// along the bottom edge.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mListener != null) {
			// Runs on every dismissal. A title click gives the listener onOtherButtonClick and
			// then onDismiss(false); any other close gives only onDismiss(true).
			mListener.onDismiss(this, mCancelled);
		}
	}

	public static class Builder {
		private FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		private String[] mOtherButtonTitles = new String[0];
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		public Builder(FragmentManager fragmentManager) {
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public ActionSheet show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_TITLE, mCancelButtonTitle);
			args.putStringArray(ARG_OTHER_TITLES, mOtherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			ActionSheet sheet = new ActionSheet();
			sheet.setArguments(args);
			// The listener is set on the instance, not stored in the arguments Bundle.
			sheet.mListener = mListener;
			// Shown under the fixed tag "actionSheet".
			sheet.show(mFragmentManager, "actionSheet");
			return sheet;
		}
	}
}
