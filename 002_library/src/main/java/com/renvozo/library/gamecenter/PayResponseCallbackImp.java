package com.renvozo.library.gamecenter;

import android.os.Bundle;

import com.renvozo.payment.PayResponseCallback;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.gamecenter.util.ThreadUtils;

public class PayResponseCallbackImp extends PayResponseCallback.Stub {
    private ISDKResponse<Void> callback;

    public PayResponseCallbackImp(ISDKResponse<Void> callback_) {
        callback = callback_;
    }

    //支付回调
    @Override
    public void onResponse(Bundle bundle) {
        // The code and the description are read on the binder thread, and then the callback is
        // posted through ThreadUtils.
        final int responseCode = bundle.getInt("response_code");
        final String describe = bundle.getString("response_code_describe");
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // The null check runs inside the posted task, so a payment with a null response is
                // still logged as received but reported to no one.
                if (callback != null) {
                    Logger.debug("PayResponseCallbackImp", "onResponse");
                    Logger.info("PayResponseCallbackImp", "onResponse code:" + responseCode + " codeDescribe:" + describe);
                    callback.onResponse(responseCode, describe, null);
                }
            }
        });
    }
}
