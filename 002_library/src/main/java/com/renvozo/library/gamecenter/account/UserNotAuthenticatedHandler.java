/*
 * Asks a user whose verification status is unclear whether to start real-name verification.
 * Cancelling the dialog answers the callback with not verified. Tapping the start text closes the
 * dialog and passes the callback to CheckUserAuthenticateStateHandler, which gives the final
 * answer.
 */
package com.renvozo.library.gamecenter.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.renvozo.library.gamecenter.ResultCode;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.handler.BaseAuthHandler;
import com.renvozo.library.gamecenter.util.ResourceUtils;

public class UserNotAuthenticatedHandler extends BaseAuthHandler{

    public UserNotAuthenticatedHandler(Activity activity, ISDKResponse<Integer> callback) {
        super(activity, callback);
    }
    
    public void showDialog(){
        final String notAuthenticatedMessage = getActivity().getString(ResourceUtils.getStringId(getActivity(), "gamecenter_user_not_authenticated"));
        final View v = LayoutInflater.from(getActivity()).inflate(ResourceUtils.getLayoutId(getActivity(), "gamecenter_user_authenticate_custome_view"), null, false);
        int style = ResourceUtils.getStyleId(getActivity(), "Common.NormalDialogTheme");
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), style)
                .setView(v)
                .create();
        // Outside touches are ignored, but the dialog stays cancelable, so the back key cancels it
        // and runs the listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                // The callback is read when the cancel happens; if it is null, the cancel sends
                // nothing.
                ISDKResponse callback = getCallback();
                if (callback != null) {
                    callback.onResponse(ResultCode.CODE_USER_NOT_AUTHENTICATE, notAuthenticatedMessage, 0);
                }
            }
        });
        View tv = v.findViewById(ResourceUtils.getViewId(v.getContext(), "gamecenter_begin_user_authenticate_tv"));
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss does not fire the OnCancelListener, so tapping the text does not also
                // send the not-verified response.
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                new CheckUserAuthenticateStateHandler(getActivity(), getCallback()).handle();
            }
            
        });
        dialog.setView(v);
        dialog.show();
    }

}
