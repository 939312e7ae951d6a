/*
 * Assembles a platform dialog without a title bar from the custom_dialog layout, filling in a
 * title, a message and up to two buttons from what the Builder was given. create hides the title
 * view when no title resource was set, and hides each button whose listener is null. A visible
 * button calls its listener with the dialog and either BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.valdazo.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

// 提示对话框：标题、内容和“确定/取消”按钮；按钮不自动关闭，由调用方 dismiss
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		/**
		 * String resource id; 0 means no title.
		 */
		private int title;
		private String message;
		/**
		 * Read only when positiveListener is set; otherwise the button is hidden.
		 */
		private int positiveText;
		private int negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// The platform title bar is turned off because the layout has its own title view. This
			// call has to come before setContentView.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);
			if (title != 0) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
			((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
			bindButton(dialog, (Button) layout.findViewById(R.id.dialog_positive), positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.dialog_negative), negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void bindButton(final CustomDialog dialog, Button button, int text,
				final DialogInterface.OnClickListener listener, final int which) {
			// The listener, not the text, decides visibility: a button that has text but no
			// listener is hidden.
			if (listener == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passing which lets one listener serve both buttons by comparing that value.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
