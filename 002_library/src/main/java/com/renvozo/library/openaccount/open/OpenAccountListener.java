/*
 * Result callback; implementations must handle both success and failure codes.
 */
package com.renvozo.library.openaccount.open;

/**
 * 请求结果回调：成功带状态值，失败带错误码
 */
public interface OpenAccountListener {

    void onSuccess(int status);

    void onFailed(int code);
}
