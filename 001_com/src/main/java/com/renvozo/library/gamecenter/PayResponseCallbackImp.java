package com.renvozo.library.gamecenter;

import android.os.Bundle;

import com.renvozo.gamecenter.ipc.IPayResponseCallback;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.LogUtil;
import com.renvozo.library.gamecenter.util.ThreadUtil;

/**
 * 支付响应结果回调接口的实现，把支付响应结果转交给游戏的回调
 */
public class PayResponseCallbackImp extends IPayResponseCallback.PayResponseCallbackStub {
    private ISDKResponse<Void> callback;

    public PayResponseCallbackImp(ISDKResponse<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onPayResponse(final Bundle response) {
        // Values are read on the Binder thread before posting. A missing code reads as 0, the same
        // value as CODE_PAY_SUCCESS, and a missing description as null.
        final int responseCode = response.getInt("response_code");
        final String codeDescribe = response.getString("response_code_describe");
        // The game's callback runs from ThreadUtil.post rather than on the Binder thread that
        // delivered the call.
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                // With no callback, the response is dropped without being logged.
                if (callback != null) {
                    LogUtil.info("PayResponseCallbackImp", "onResponse");
                    LogUtil.debug("PayResponseCallbackImp", "onResponse code:" + responseCode + " codeDescribe:" + codeDescribe);
                    callback.onResponse(responseCode, codeDescribe, null);
                }
            }
        });
    }
}
