/*
 * Runs MTOpenAccount.unbindAccount and maps its status to at most one callback response. It is the
 * step UserNotAuthenticatedHandler starts when the user chooses to begin verification. Statuses 0,
 * 4 and 6 report the age. Statuses 2 and 5 send nothing, and every other status reports not
 * verified. A request failure reports a request error.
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

public class CheckUserAuthenticateStateHandler extends BaseAuthHandler {

    public CheckUserAuthenticateStateHandler(Activity activity, ISDKResponse<Integer> callback) {
        super(activity, callback);
    }

    public void handle() {
        final String requestErrorMessage = getActivity().getString(ResourceUtils.getStringId(getActivity(), "gamecenter_user_authenticate_request_error"));
        final String authenticatedMessage = getActivity().getString(ResourceUtils.getStringId(getActivity(), "gamecenter_user_has_been_authenticated"));
        final String notAuthenticatedMessage = getActivity().getString(ResourceUtils.getStringId(getActivity(), "gamecenter_user_not_authenticated"));
        final ISDKResponse callback = getCallback();
        MTOpenAccount.unbindAccount(getActivity(), new OpenAccountListener() {

            @Override
            public void onFailed(int code) {
                if (callback != null) {
                    callback.onResponse(ResultCode.CODE_USER_AUTHENTICATE_REQUEST_ERROR,
                            requestErrorMessage, 0);
                }
            }

            @Override
            public void onSuccess(int status) {
                Logger.log("CheckUserAuthenticateStateHandler", " onCheckStatus status:" + status);
                // Returning before the switch means that without a callback the status is only
                // logged; not even the age is read.
                if (callback == null) {
                    return;
                }
                switch (status) {
                // A caller waiting on the callback gets no response at all for these two statuses.
                case 2:
                case 5:
                    // 这两种状态不回调
                    break;
                case 0: // 已完成实名认证
                case 4:
                case 6:
                    // Same age rule as CheckUserAuthenticateHandler. For example, status 4 with
                    // age 20 answers (CODE_USER_HAS_BEEN_AUTHENTICATED, message, 20), while age 0
                    // or less becomes a request error with value 0.
                    int age = MTOpenAccount.getAge();
                    if (age <= 0) {
                        Logger.log("CheckUserAuthenticateStateHandler", "onCheckStatus age error");
                        callback.onResponse(ResultCode.CODE_USER_AUTHENTICATE_REQUEST_ERROR,
                                requestErrorMessage, 0);
                    } else {
                        callback.onResponse(ResultCode.CODE_USER_HAS_BEEN_AUTHENTICATED, authenticatedMessage,
                                age);
                    }
                    break;
                // Covers 1, 3 and any other status not listed, negatives included.
                default: // 未实名认证
                    callback.onResponse(ResultCode.CODE_USER_NOT_AUTHENTICATE,
                            notAuthenticatedMessage, 0);
                    break;
                }

            }

        });

    }

}
