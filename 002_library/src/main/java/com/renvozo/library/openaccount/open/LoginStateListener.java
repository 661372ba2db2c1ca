/*
 * Three login outcomes; every implementation must handle each one.
 */
package com.renvozo.library.openaccount.open;

/**
 * 账号切换页关闭时的登录状态
 */
public interface LoginStateListener {

    void onLoginSuccess();

    void onStillLoggedIn();

    void onLogout();
}
