/*
 * Builds and shows a message dialog with one positive button. The builder collects the message,
 * button text, listener and cancelable flag, and show creates, configures and displays the dialog
 * in one step.
 */
package com.ixriza.sdk.user.base.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * 只有一个确认按钮的提示框
 */
public class TipDialog extends AlertDialog {

    protected TipDialog(Context context) {
        super(context);
    }

    public interface OnPositiveButtonClickListener {
        void onClick(View dialogView);
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        /**
         * A string resource id, resolved through the activity when the dialog is shown.
         */
        private int positiveTextId;
        private OnPositiveButtonClickListener positiveListener;
        /**
         * Defaults to true, so back or an outside tap closes the dialog unless this is turned off.
         */
        private boolean cancelable = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textId, OnPositiveButtonClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public TipDialog show() {
            final TipDialog dialog = new TipDialog(activity);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.setButton(BUTTON_POSITIVE, activity.getString(positiveTextId), (d, which) -> {
                if (positiveListener != null) {
                    // The listener receives the positive button view, not the dialog.
                    positiveListener.onClick(dialog.getButton(BUTTON_POSITIVE));
                }
            });
            dialog.show();
            return dialog;
        }
    }
}
