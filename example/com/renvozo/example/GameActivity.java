/*
 * Builds a screen of one result line followed by a button for each game SDK call, and shows what
 * each call answers on that line. Calls that answer through a callback go through answer(), which
 * turns the code, message and data into text on the result view. The user ID and token are read
 * directly and shown at once. The back key and the quit button both open the SDK's exit dialog:
 * confirming finishes the activity and cancelling writes a message. The SDK is told when the
 * activity is destroyed, before the base class runs.
 */
package com.renvozo.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.library.gamecenter.MTOnlineGameSDK;
import com.renvozo.library.gamecenter.callback.IExitGameCallback;
import com.renvozo.library.gamecenter.callback.ISDKResponse;

/**
 * 示例游戏：每个按钮调用一个游戏联运SDK接口，结果显示在按钮上方；返回键弹出退出框
 */
public class GameActivity extends Activity {

    /**
     * The order the game's server would sign; the pay service reads it.
     */
    static final String PAY_PARAMS = "{\"order_id\":\"example-0001\",\"amount\":\"6.00\"}";

    /**
     * The only view that shows call results; every callback writes here, replacing the previous
     * text.
     */
    private TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("示例游戏");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        result = new TextView(this);
        // Added before any button so it stays child 0 of the layout; GameSdkTest reads the result
        // from index 0 and looks for buttons only from index 1.
        layout.addView(result);
        addButton(layout, "登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is written only when the SDK invokes the callback, so the result line
                // can stay unchanged for a while, for example while a dialog is showing.
                MTOnlineGameSDK.login(GameActivity.this, answer("登录"));
            }
        });
        addButton(layout, "是否已登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MTOnlineGameSDK.isLoginned(GameActivity.this, answer("是否已登录"));
            }
        });
        addButton(layout, "用户ID", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read synchronously, so no callback is involved and the text updates within the
                // click.
                result.setText("用户ID：" + MTOnlineGameSDK.getUid(GameActivity.this));
            }
        });
        addButton(layout, "令牌", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.setText("令牌：" + MTOnlineGameSDK.getToken(GameActivity.this));
            }
        });
        addButton(layout, "支付", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is passed to the SDK as a raw JSON string, not as parsed fields.
                MTOnlineGameSDK.pay(GameActivity.this, PAY_PARAMS, answer("支付"));
            }
        });
        addButton(layout, "实名认证", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MTOnlineGameSDK.getUserAuthenticateState(GameActivity.this, answer("实名认证"));
            }
        });
        addButton(layout, "退出游戏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so this button and the back key open the same exit
                // dialog.
                onBackPressed();
            }
        });
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    /**
     * Generic so one helper serves every callback-style call; T is inferred from the SDK method
     * that receives the listener, and the call label is captured for the text.
     */
    private <T> ISDKResponse<T> answer(final String call) {
        return new ISDKResponse<T>() {
            @Override
            public void onResponse(int code, String message, T data) {
                // Null parts are left out rather than printed as "null", so code 0 with no message
                // and no data gives "登录：0", and code -20 with message "登录失败" gives "是否已登录：-20
                // 登录失败".
                result.setText(call + "：" + code + (message == null ? "" : " " + message) + (data == null ? "" : " " + data));
            }
        };
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity closes only when the player confirms
        // in the dialog.
        MTOnlineGameSDK.exitGame(this, new IExitGameCallback() {
            @Override
            public void onExitGameConfirm() {
                finish();
            }

            @Override
            public void onExitGameCancel() {
                result.setText("继续游戏");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The SDK is notified before super.onDestroy; GameSdkTest expects observers to receive
        // this activity and an open login check dialog to be closed.
        MTOnlineGameSDK.onDestroy(this);
        super.onDestroy();
    }
}
