/*
 * A dialog that shows only an indeterminate ProgressBar, built by LoadingDialogBuilder, which
 * carries the two cancel flags onto it.
 */
package com.renvozo.library.openaccount.widget;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinning progress indicator.
 */
public class LoadingDialog extends CommonDialog {

    private LoadingDialog(Context context) {
        super(context, 0);
        // A ProgressBar in its default style spins without a progress value, so none is ever set.
        setContentView(new ProgressBar(context));
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        /**
         * Both flags default to true, so a builder with no setters gives a dialog that the back
         * key and outside touches can cancel.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            // Applied after touch-outside, which would otherwise turn cancelable back on.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
