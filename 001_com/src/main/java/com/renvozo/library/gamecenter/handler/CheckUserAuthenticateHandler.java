/*
 * Asks MTOpenAccount.bindAccount for the user's real-name status and reports the result on the
 * Integer callback, with the age as the value when the user is verified. A request failure or an
 * age that is not positive gives the request-error code with 0. Status 1 gives not-authenticated.
 * Any status other than 0 and 1 opens AuthenticateDialogHandler, which answers the same callback
 * from there. The message strings are read from resources before the request starts, so the
 * listener only uses final locals.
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
public class CheckUserAuthenticateHandler extends BaseAuthHandler {

    public CheckUserAuthenticateHandler(Activity activity, ISDKResponse<Integer> callback) {
        super(activity, callback);
    }

    public void handle() {
        final String requestErrorMsg = getActivity().getString(R.string.gamecenter_user_authenticate_request_error);
        final String authenticatedMsg = getActivity().getString(R.string.gamecenter_user_has_been_authenticated);
        final String notAuthenticatedMsg = getActivity().getString(R.string.gamecenter_user_not_authenticated);
        // The callback may be null; each response call below checks it first, and with a null
        // callback the result is dropped.
        final ISDKResponse response = getCallback();
        MTOpenAccount.bindAccount(getActivity(), new OpenAccountListener() {
            @Override
            public void onFailed(int code) {
                // The failure code from OpenAccount is not forwarded; every failure maps to the
                // same request-error result.
                if (response != null) {
                    response.onResponse(ResultCode.CODE_USER_AUTHENTICATE_REQUEST_ERROR, requestErrorMsg, 0);
                }
            }

            /**
             * 根据 OpenAccount 返回的实名认证状态处理：0 时检查年龄，1 时返回未认证，其他状态弹出实名认证对话框
             */
            @Override
            public void onSuccess(int status) {
                Logger.log("CheckUserAuthenticateStateHandler", " onCheckStatus status:" + status);
                switch (status) {
                    case 0:
                        checkAge();
                        break;
                    case 1:
                        notifyNotAuthenticated();
                        break;
                    default:
                        showAuthenticateDialog();
                        break;
                }
            }

            /**
             * 获取用户的实际年龄，小于等于 0 时视为请求错误
             */
            private void checkAge() {
                int age = MTOpenAccount.getAge();
                // Example: getAge() returning 0 or -1 reports the request error with value 0,
                // while 18 reports authenticated with 18 as the value.
                if (age <= 0) {
                    Logger.log("CheckUserAuthenticateStateHandler", "onCheckStatus age error");
                    if (response != null) {
                        response.onResponse(ResultCode.CODE_USER_AUTHENTICATE_REQUEST_ERROR, requestErrorMsg, 0);
                    }
                    return;
                }
                if (response != null) {
                    response.onResponse(ResultCode.CODE_USER_HAS_BEEN_AUTHENTICATED, authenticatedMsg, age);
                }
            }

            private void notifyNotAuthenticated() {
                if (response != null) {
                    response.onResponse(2, notAuthenticatedMsg, 0);
                }
            }

            // The dialog gets the original callback, so cancelling it or verifying from it answers
            // this same request.
            private void showAuthenticateDialog() {
                new AuthenticateDialogHandler(getActivity(), getCallback()).showDialog();
            }
        });
    }
}
