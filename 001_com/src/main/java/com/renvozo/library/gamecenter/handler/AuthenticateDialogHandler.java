/*
 * Shows a prompt asking the user to start real-name verification and turns the user's choice into
 * a result on the shared Integer callback. Cancelling the dialog reports not-authenticated with 0
 * as the value. Tapping the start button hands the same activity and callback to
 * CheckUserRealNameHandler, which then answers. CheckUserAuthenticateHandler opens this dialog for
 * any status other than 0 and 1.
 */
package com.renvozo.library.gamecenter.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.renvozo.library.gamecenter.R;
import com.renvozo.library.gamecenter.ResultCode;
import com.renvozo.library.gamecenter.callback.ISDKResponse;

public class AuthenticateDialogHandler extends BaseAuthHandler {

    public AuthenticateDialogHandler(Activity activity, ISDKResponse<Integer> callback) {
        super(activity, callback);
    }

    public void showDialog() {
        final String notAuthenticatedMsg = getActivity().getString(R.string.gamecenter_user_not_authenticated);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.gamecenter_user_authenticate_custome_view, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Common_NormalDialogTheme)
                .setView(view)
                .create();
        // Only outside taps are blocked; the dialog stays cancelable, so the back key still
        // reaches the cancel listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ISDKResponse response = getCallback();
                if (response != null) {
                    response.onResponse(ResultCode.CODE_USER_NOT_AUTHENTICATE, notAuthenticatedMsg, 0);
                }
            }
        });
        // dismiss() does not fire the cancel listener, so a tap sends no not-authenticated result
        // and leaves the callback for CheckUserRealNameHandler to answer.
        view.findViewById(R.id.gamecenter_begin_user_authenticate_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                new CheckUserRealNameHandler(getActivity(), getCallback()).handle();
            }
        });
        dialog.setView(view);
        dialog.show();
    }
}
