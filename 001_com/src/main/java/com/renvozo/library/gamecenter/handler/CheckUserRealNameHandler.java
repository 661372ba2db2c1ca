/*
 * Fetches the real-name verification result after the user chose to verify and maps the returned
 * status onto the Integer callback. AuthenticateDialogHandler starts it with the callback it
 * received from CheckUserAuthenticateHandler. Unlike that handler, it opens no further dialog, so
 * any answer it gives ends the verification flow.
 */
package com.renvozo.library.gamecenter.handler;

import android.app.Activity;

import com.renvozo.library.gamecenter.R;
import com.renvozo.library.gamecenter.ResultCode;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.OpenAccountListener;

/**
 * 检查用户是否进行了实名认证
 */
public class CheckUserRealNameHandler extends BaseAuthHandler {

    public CheckUserRealNameHandler(Activity activity, ISDKResponse<Integer> callback) {
        super(activity, callback);
    }

    public void handle() {
        final String requestErrorMsg = getActivity().getString(R.string.gamecenter_user_authenticate_request_error);
        final String authenticatedMsg = getActivity().getString(R.string.gamecenter_user_has_been_authenticated);
        final String notAuthenticatedMsg = getActivity().getString(R.string.gamecenter_user_not_authenticated);
        final ISDKResponse response = getCallback();
        // Calls MTOpenAccount.unbindAccount rather than bindAccount, and maps statuses differently from
        // CheckUserAuthenticateHandler.
        MTOpenAccount.unbindAccount(getActivity(), new OpenAccountListener() {
            @Override
            public void onFailed(int code) {
                if (response != null) {
                    response.onResponse(ResultCode.CODE_USER_AUTHENTICATE_REQUEST_ERROR, requestErrorMsg, 0);
                }
            }

            /**
             * 状态为 2、5 时不做处理；0、4、6 时检查年龄；其他状态返回未认证
             */
            @Override
            public void onSuccess(int status) {
                Logger.log("CheckUserAuthenticateStateHandler", " onCheckStatus status:" + status);
                // Returning early on a null callback also skips the age lookup, because there is
                // nothing to report to.
                if (response == null) {
                    return;
                }
                // Statuses 2 and 5 leave the switch without a response, so for them the callback
                // receives nothing from this handler.
                switch (status) {
                    case 2:
                    case 5:
                        break;
                    case 0:
                    case 4:
                    case 6:
                        // Example: status 4 with getAge() of 20 yields authenticated with value
                        // 20, while status 6 with age 0 yields the request error with 0.
                        int age = MTOpenAccount.getAge();
                        if (age <= 0) {
                            Logger.log("CheckUserAuthenticateStateHandler", "onCheckStatus age error");
                            response.onResponse(ResultCode.CODE_USER_AUTHENTICATE_REQUEST_ERROR, requestErrorMsg, 0);
                            return;
                        }
                        response.onResponse(ResultCode.CODE_USER_HAS_BEEN_AUTHENTICATED, authenticatedMsg, age);
                        break;
                    default:
                        // Covers 1, 3 and any code not listed above, all reported as not
                        // authenticated with value 0.
                        response.onResponse(ResultCode.CODE_USER_NOT_AUTHENTICATE, notAuthenticatedMsg, 0);
                        break;
                }
            }

        });
    }
}
