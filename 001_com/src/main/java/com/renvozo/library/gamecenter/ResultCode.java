/*
 * Result codes for the SDK's callbacks. Success is 0 for login, pay and authentication alike, so a
 * code is read against the call that produced it. Failures are negative: -20 for login, -30 and
 * -31 for pay, -40 and -41 for authentication.
 */
package com.renvozo.library.gamecenter;

public interface ResultCode {

    /**
     * 登录成功码
     */
    public static final int CODE_LOGIN_SUCCESS = 0;

    /**
     * 登录失败码
     */
    public static final int CODE_LOGIN_FAIL = -20;

    /**
     * 支付成功码
     */
    public static final int CODE_PAY_SUCCESS = 0;
    /**
     * 支付取消码
     */
    public static final int CODE_PAY_CANCEL = -30;
    /**
     * 支付失败码
     */
    public static final int CODE_PAY_FAIL = -31;

    /**
     * 用户实名认证完成
     */
    public static final int CODE_USER_HAS_BEEN_AUTHENTICATED = 0;

    /**
     * 用户实名认证获取错误
     */
    public static final int CODE_USER_AUTHENTICATE_REQUEST_ERROR = -40;


    /**
     * 用户未实名认证
     */
    public static final int CODE_USER_NOT_AUTHENTICATE = -41;
}
