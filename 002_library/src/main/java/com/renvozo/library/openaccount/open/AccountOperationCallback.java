/*
 * Account operation events with empty defaults; subclasses override only what they need.
 */
package com.renvozo.library.openaccount.open;

/**
 * 切换账号的结果回调，按需覆写
 */
public abstract class AccountOperationCallback {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onAccountInvalid() {
    }

    public void onFinish() {
    }
}
