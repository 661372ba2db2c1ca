package com.renvozo.library.gamecenter.callback;

/**
 * 游戏联运SDK的结果回调：结果码见 {@link com.renvozo.library.gamecenter.ResultCode}
 *
 * @param <T> 附带的数据类型，例如实名认证时的年龄
 */
public interface ISDKResponse<T> {

    void onResponse(int code, String message, T data);
}
