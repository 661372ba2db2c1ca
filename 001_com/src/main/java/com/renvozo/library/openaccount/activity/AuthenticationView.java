/*
 * Callbacks an account screen gets from its form and from its HTTP requests. Each on...Response or
 * on...Result method pairs a parsed reply with a request status, and onRequestFinished marks the
 * end of a request.
 */
package com.renvozo.library.openaccount.activity;

import com.renvozo.library.openaccount.bean.OpenAccountApplyResponse;
import com.renvozo.library.openaccount.bean.OpenAccountAuthBean;
import com.renvozo.library.openaccount.bean.OpenAccountClientResponce;
import com.renvozo.library.openaccount.bean.OpenAccountRegisterBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.form.BasePresenter;

/**
 * 账号页面：表单与请求回调通知页面的方法
 */
public interface AuthenticationView extends BasePresenter.FormListener {

    void showToast(String msg);

    /**
     * UserCallback calls this after toasting the message, passing the meta code when it is not 0.
     */
    void onErrorCode(int code);

    void onUserResponse(OpenAccountUserResponse response, int status);

    void onClientResponse(OpenAccountClientResponce response, int status);

    void onApplyResponse(OpenAccountApplyResponse response, int status);

    void onAuthResponse(OpenAccountRegisterBean.Response response, int status);

    void onUploadResult(String json, String url, int status);

    void onAuthResult(OpenAccountAuthBean.Response response, int status);

    /**
     * The base activity returns false.
     */
    boolean isDialogBlocking();

    void onRequestFinished();
}
