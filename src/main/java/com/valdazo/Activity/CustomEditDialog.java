/*
 * Builds an input dialog from the same custom_dialog layout as the plain dialog, revealing its
 * EditText, prefilling it and optionally capping its length. The positive button passes the
 * current text to OnInputConfirmedListener along with the dialog and BUTTON_POSITIVE. The negative
 * button calls a plain OnClickListener. Neither button closes the dialog, this code hides neither
 * button, and a button whose listener is null does nothing on click.
 */
package com.valdazo.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

// 输入对话框：预填 returnValue，“确定”把输入的文字交给 OnInputConfirmedListener
public class CustomEditDialog extends Dialog {

	public interface OnInputConfirmedListener {
		void onInputConfirmed(DialogInterface dialog, int which, String text);
	}

	public CustomEditDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private int title;
		private String message;
		/**
		 * Starts as "", so the input is empty when setReturnValue is never called.
		 */
		private String returnValue = "";
		/**
		 * A value of 0 or less leaves the input without a length filter.
		 */
		private int maxLen;
		private int positiveText;
		private int negativeText;
		private OnInputConfirmedListener positiveListener;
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

		public Builder setReturnValue(String returnValue) {
			this.returnValue = returnValue;
			return this;
		}

		public Builder setMaxLen(int maxLen) {
			this.maxLen = maxLen;
			return this;
		}

		public Builder setPositiveButton(int text, OnInputConfirmedListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomEditDialog create() {
			final CustomEditDialog dialog = new CustomEditDialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);
			// A title of 0 counts as no title and hides the title view.
			if (title != 0) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
			((TextView) layout.findViewById(R.id.dialog_message)).setText(message);

			final EditText input = (EditText) layout.findViewById(R.id.dialog_input);
			// The input field in the shared layout is made visible here; the plain dialog does not
			// touch it.
			input.setVisibility(View.VISIBLE);
			if (maxLen > 0) {
				// setFilters replaces the field's filters with this one alone. For example, maxLen
				// 10 stops typing at 10 characters.
				input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
			}
			// Set after the filter, so a prefilled value longer than maxLen is cut by it. For
			// example, a 12-character value with maxLen 10 keeps its first 10 characters.
			input.setText(returnValue);

			Button positive = (Button) layout.findViewById(R.id.dialog_positive);
			// Both button texts are set unconditionally, so each must be a valid string resource
			// before create is called.
			positive.setText(positiveText);
			positive.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (positiveListener != null) {
						// The text is read at click time and passed on untrimmed.
						positiveListener.onInputConfirmed(dialog, DialogInterface.BUTTON_POSITIVE,
								input.getText().toString());
					}
				}
			});
			Button negative = (Button) layout.findViewById(R.id.dialog_negative);
			negative.setText(negativeText);
			negative.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
