/*
 * Asks MTOpenAccount.bindAccount for the user's real-name verification status and turns it into
 * one callback response. A request failure gives a request error. Status 0 gives the age if it is
 * positive, and status 1 gives a not-verified answer. Any other status is passed to
 * UserNotAuthenticatedHandler, which asks the user through a dialog and answers the callback
 * itself. The three messages are read from string resources before the request and captured as
 * finals by the listener.
 */
package com.renvozo.library.gamecenter.account;

import android.app.Activity;

import com.renvozo.library.gamecenter.ResultCode;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.handler.BaseAuthHandler;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ResourceUtils;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.OpenAccountListener;

public class CheckUserAuthenticateHandler extends BaseAuthHandler {

    public CheckUserAuthenticateHandler(Activity activity, ISDKResponse<Integer> callback) {
        super(activity, callback);
    }

    public void handle() {
        final String requestErrorMessage = getActivity().getString(ResourceUtils.getStringId(getActivity(), "gamecenter_user_authenticate_request_error"));
        final String authenticatedMessage = getActivity().getString(ResourceUtils.getStringId(getActivity(), "gamecenter_user_has_been_authenticated"));
        final String notAuthenticatedMessage = getActivity().getString(ResourceUtils.getStringId(getActivity(), "gamecenter_user_not_authenticated"));
        // The callback may be null; then every outcome except the dialog path ends with no
        // response at all.
        final ISDKResponse callback = getCallback();
        MTOpenAccount.bindAccount(getActivity(), new OpenAccountListener() {

            @Override
            public void onFailed(int code) {
                if (callback != null) {
                    callback.onResponse(ResultCode.CODE_USER_AUTHENTICATE_REQUEST_ERROR, requestErrorMessage, 0);
                }
            }

            @Override
            public void onSuccess(int status) {
                Logger.log("CheckUserAuthenticateStateHandler", " onCheckStatus status:" + status);
                // Status 0 means verified and 1 means not verified; every other value, including
                // negatives, opens the prompt dialog.
                switch (status) {
                case 0: // 已完成实名认证
                    respondWithAge();
                    break;
                case 1: // 未实名认证
                    respondNotAuthenticated();
                    break;
                default: // 提示用户是否需要进行实名认证
                    showAuthenticateDialog();
                    break;
                }
            }

            // An age of 0 or below counts as a request error, so a verified answer always carries
            // a positive age. For example, age 18 gives (CODE_USER_HAS_BEEN_AUTHENTICATED,
            // message, 18) and age 0 gives (CODE_USER_AUTHENTICATE_REQUEST_ERROR, message, 0).
            private void respondWithAge() {
                int age = MTOpenAccount.getAge();
                if (age <= 0) {
                    Logger.log("CheckUserAuthenticateStateHandler", "onCheckStatus age error");
                    if (callback != null) {
                        callback.onResponse(ResultCode.CODE_USER_AUTHENTICATE_REQUEST_ERROR, requestErrorMessage, 0);
                    }
                } else {
                    if (callback != null) {
                        callback.onResponse(ResultCode.CODE_USER_HAS_BEEN_AUTHENTICATED, authenticatedMessage, age);
                    }
                }
            }

            private void respondNotAuthenticated() {
                if (callback != null) {
                    callback.onResponse(2,
                        notAuthenticatedMessage, 0);
                } 
            }
            
            // Nothing is sent from here; the dialog handler receives the same callback and
            // responds when the user cancels or through the check it starts.
            private void showAuthenticateDialog() {
                new UserNotAuthenticatedHandler(getActivity(), getCallback()).showDialog();
            }
            
        });

    }

}
