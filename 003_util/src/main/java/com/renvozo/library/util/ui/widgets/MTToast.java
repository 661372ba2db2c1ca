/*
 * Shows short text messages through one shared Toast that init must create before the show methods
 * run. Each show call puts new text, and sometimes a new duration, on that same toast.
 * showInCenter alone makes its own toast from the given context.
 */
package com.renvozo.library.util.ui.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class MTToast {
    private static Toast      toast    = null;
    /**
     * Held weakly so remembering the last context does not keep it alive; init only compares it by
     * identity.
     */
    private static WeakReference<Context> mContext = null;
    public static int LENGTH_SHORT = 0;
    public static int LENGTH_LONG = 1;

    public static void init(Context context) {
        // if the context changed or there is no toast yet, we make a new toast
        if (mContext == null || mContext.get() != context || toast == null) {
            mContext = new WeakReference<Context>(context);
            // The toast holds the application context, so it keeps no activity alive.
            toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Clears the shared toast; until init runs again, the show methods find it null, and init
     * recreates it because toast is null.
     */
    public static void release() {
        toast = null;
        System.gc();
    }

    public static void show(int id) {
        try {
            toast.setText(id);
            toast.show();

        } catch (NullPointerException e) {
            e.printStackTrace();//NPE
        }
    }

    public static void show(String content) {
        try {
            toast.setText(content);
            toast.show();

        } catch (NullPointerException e) {
            e.printStackTrace();//NPE
        }
    }

    public static void show(String content, int length) {
        // Values outside the Toast range fall back to short, so 5 becomes LENGTH_SHORT.
        if (length < Toast.LENGTH_SHORT || length > Toast.LENGTH_LONG) {
            length = Toast.LENGTH_SHORT;
        }
        if (toast != null) {
            // The duration stays on the shared toast, so a later show(String) keeps whatever
            // length was set last.
            toast.setDuration(length);
            toast.setText(content);
            toast.show();
        }
    }

    //show in center
    public static void showInCenter(Context context, String content) {
        try {
            // Builds a separate toast from the caller's context, leaving the shared toast and its
            // duration untouched.
            Toast tst = Toast.makeText(context, content, Toast.LENGTH_SHORT);
            tst.setGravity(Gravity.CENTER, 0, 0);
            tst.show();

        } catch (NullPointerException e) {
            e.printStackTrace();//NPE
        }
    }

    public static void showLong(String content) {
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setText(content);
        toast.show();
    }
}
