/*
 * Receives the pay result that arrives over Binder as a Bundle and forwards it to the game's
 * ISDKResponse. The int under "response_code" and the string under "response_code_describe" are
 * read right away. A Runnable posted through MainHandler then calls the game's callback with them
 * and a null payload. With a null callback the result is dropped. onResponse does the same work as
 * onPayResponse with the two log levels swapped.
 */
package com.renvozo.library.gamecenter;

import android.os.Bundle;

import com.renvozo.gamecenter.ipc.IPayResponseCallback;
import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.gamecenter.util.Logger;
import com.renvozo.library.openaccount.utils.MainHandler;

/**
 * 支付响应结果回调接口的实现，把支付响应结果转交给游戏的回调
 */
public class PayResponseCallbackImp extends IPayResponseCallback.PayResponseCallbackStub {
    /**
     * May be null; it is checked only when the posted Runnable runs.
     */
    private ISDKResponse<Void> callback;

    public PayResponseCallbackImp(ISDKResponse<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onPayResponse(final Bundle response) {
        // Bundle.getInt yields 0 when the key is absent, and getString yields null.
        final int responseCode = response.getInt("response_code");
        final String codeDescribe = response.getString("response_code_describe");
        // The game's callback runs from MainHandler.post rather than on the Binder thread that
        // delivered the call.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    Logger.info("PayResponseCallbackImp", "onResponse");
                    Logger.debug("PayResponseCallbackImp", "onResponse code:" + responseCode + " codeDescribe:" + codeDescribe);
                    callback.onResponse(responseCode, codeDescribe, null);
                }
            }
        });
    }

    //支付回调
    public void onResponse(Bundle bundle) {
        // The code and the description are read on the binder thread, and then the callback is
        // posted through MainHandler.
        final int responseCode = bundle.getInt("response_code");
        final String describe = bundle.getString("response_code_describe");
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    Logger.debug("PayResponseCallbackImp", "onResponse");
                    Logger.info("PayResponseCallbackImp", "onResponse code:" + responseCode + " codeDescribe:" + describe);
                    callback.onResponse(responseCode, describe, null);
                }
            }
        });
    }
}
