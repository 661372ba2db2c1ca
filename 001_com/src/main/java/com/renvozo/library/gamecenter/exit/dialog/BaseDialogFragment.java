/*
 * Dialog fragment that keeps ExitDialogManager's tag map current. It registers itself on show and
 * unregisters on every dismissal. Repeated show or dismiss calls do nothing to the window.
 */
package com.renvozo.library.gamecenter.exit.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;

import com.renvozo.library.gamecenter.exit.ExitDialogManager;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        // If this instance's dialog is already visible, the call is ignored, and the existing
        // entry is not replaced.
        if (null != manager && (getDialog() == null || !getDialog().isShowing())) {
            try {
                ExitDialogManager.registerDialog(this, tag);
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dismiss() {
        // All dismissals go through the state-loss variant, so the tag is always unregistered.
        dismissAllowingStateLoss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        ExitDialogManager.unregisterDialog(getTag());
        // The super call is skipped when nothing is showing, so calling it again only clears the
        // map entry.
        if (getDialog() != null && getDialog().isShowing()) {
            super.dismissAllowingStateLoss();
        }
    }
}
