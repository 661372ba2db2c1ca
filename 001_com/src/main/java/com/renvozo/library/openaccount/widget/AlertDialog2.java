/*
 * Builder collects a title, a message, up to two button texts with their listeners, and a
 * cancelable flag. create then assembles these into a vertical column using CommonDialog's
 * helpers. Each button reports BUTTON_POSITIVE or BUTTON_NEGATIVE to its DialogInterface listener,
 * so listeners never need to dismiss the dialog themselves.
 */
package com.renvozo.library.openaccount.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Title, message and up to two buttons, positive on the left; a button runs its listener, then
 * dismisses the dialog.
 */
public class AlertDialog2 extends CommonDialog {

    /**
     * The constructor is private, so instances come only from Builder.create; theme 0 takes the
     * context's default dialog theme.
     */
    private AlertDialog2(Context context) {
        super(context, 0);
    }

    /**
     * Adapts a DialogInterface listener to the base View click helper. A null listener still gives
     * a button that dismisses, and a null text adds no button because the base helper returns
     * early.
     */
    private void addButton(LinearLayout row, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        addButton(row, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(AlertDialog2.this, which);
                }
                // Dismissal runs after the listener, so the listener acts while the dialog is
                // still showing.
                dismiss();
            }
        });
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Defaults to true, so the back key cancels the dialog unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            this.title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Calling this again replaces both the text and the listener; if it is never called,
         * positiveText stays null and create leaves the button out.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveText = context.getText(textId);
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeText = context.getText(textId);
            this.negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialog2 create() {
            AlertDialog2 dialog = new AlertDialog2(context);
            LinearLayout column = dialog.newColumn();
            // Unset parts are skipped; e.g. a dialog built with only buttons has no empty text
            // rows.
            if (title != null) {
                column.addView(dialog.newText(title, 18));
            }
            if (message != null) {
                column.addView(dialog.newText(message, 15));
            }
            // Each button gets width 0 and weight 1, so a single button fills the row and two
            // buttons split it in half.
            LinearLayout buttons = new LinearLayout(context);
            dialog.addButton(buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            dialog.addButton(buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            column.addView(buttons);
            dialog.setContentView(column);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
