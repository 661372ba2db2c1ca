/*
 * Receives the player's answer to the exit prompt, with one method for each choice.
 */
package com.renvozo.library.gamecenter.callback;

/**
 * 退出游戏对话框的结果回调
 */
public interface IExitGameCallback {

    void onExitGameConfirm();

    void onExitGameCancel();
}
