/*
 * Login flow events as empty methods, none abstract, so a subclass overrides just the ones it
 * cares about.
 */
package com.renvozo.library.openaccount.open;

/**
 * 登录流程回调，按需覆写
 */
public abstract class OpenAccountListener2 {

    public void onLoginStart() {
    }

    public void onLoginSuccess() {
    }

    public void onLoginFailure() {
    }

    public void onFinish() {
    }

    public void onLoginClosed() {
    }

    public void onLogout() {
    }

    public void onLoginFinished() {
    }
}
