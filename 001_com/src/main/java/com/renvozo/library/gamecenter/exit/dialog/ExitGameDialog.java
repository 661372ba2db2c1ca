/*
 * Exit confirmation dialog with quit and resume buttons that report the choice to an
 * IExitGameCallback. Quitting clears the account cache, notifies the callback, dismisses the
 * dialog and then ends the process.
 */
package com.renvozo.library.gamecenter.exit.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.library.gamecenter.AccountManager;
import com.renvozo.library.gamecenter.R;
import com.renvozo.library.gamecenter.callback.IExitGameCallback;

public class ExitGameDialog extends BaseDialogFragment {
    private IExitGameCallback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gamecenter_exit_game_dialog, container);
        TextView quitBtn = view.findViewById(R.id.gamecenter_exit_dialog_quit_btn);
        TextView cancelBtn = view.findViewById(R.id.gamecenter_exit_dialog_quit_resume);
        quitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a callback, neither button does anything; showExitDialog sets the
                // callback before showing.
                if (callback != null) {
                    // 清除信息
                    AccountManager.getInstance().clearCache(getActivity().getApplicationContext());
                    // System.exit follows straight after this call, so the callback's work has to
                    // finish synchronously.
                    callback.onExitGameConfirm();
                    dismissAllowingStateLoss();
                    System.exit(0);}
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onExitGameCancel();
                    dismissAllowingStateLoss();
                }
            }
        });
        // Only outside touches are blocked. setCancelable is not called, so the back key can still
        // close the dialog without either callback method running.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    public void setCallback(IExitGameCallback callback) {
        this.callback = callback;
    }

}
