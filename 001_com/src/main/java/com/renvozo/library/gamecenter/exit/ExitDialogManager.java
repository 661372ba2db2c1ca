/*
 * Shows the exit-game dialog and tracks live dialogs in a static map keyed by fragment tag.
 * BaseDialogFragment adds a dialog to the map when it is shown and removes it when it is
 * dismissed. Registering a tag that is already taken dismisses the older dialog first, so each tag
 * has at most one dialog on screen.
 */
package com.renvozo.library.gamecenter.exit;

import android.app.Activity;
import android.app.DialogFragment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.gamecenter.R;
import com.renvozo.library.gamecenter.exit.dialog.BaseDialogFragment;
import com.renvozo.library.gamecenter.exit.dialog.ExitGameDialog;
import com.renvozo.library.gamecenter.callback.IExitGameCallback;

import java.util.HashMap;

public class ExitDialogManager {
    private static HashMap<String, BaseDialogFragment> dialogs = new HashMap<>();

    /**
     * The tag is fixed, so a second call replaces the dialog from the first call through
     * registerDialog. The returned tag lets callers look the dialog up.
     */
    public static String showExitDialog(Activity activity, IExitGameCallback callback) {
        String TAG = "exitMTAccount";
        ExitGameDialog dialog = new ExitGameDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Common_NormalDialogTheme);
        dialog.setCallback(callback);
        dialog.show(activity.getFragmentManager(), TAG);
        return TAG;
    }

    /**
     * 注册该弹窗
     */
    public static void registerDialog(@NonNull BaseDialogFragment dialog, @NonNull String tag) {
        if (null != ExitDialogManager.dialogs) {
            // The old dialog's dismissAllowingStateLoss unregisters its tag, and put then stores
            // the new dialog under the same key.
            if (dialogs.get(tag) != null) {
                dialogs.get(tag).dismissAllowingStateLoss();
            }
            dialogs.put(tag, dialog);
        }
    }

    /**
     * 解除注册该弹窗
     */
    public static void unregisterDialog(@NonNull String tag) {
        if (null != dialogs && !TextUtils.isEmpty(tag) && dialogs.containsKey(tag)) {
            dialogs.remove(tag);
        }
    }
}
