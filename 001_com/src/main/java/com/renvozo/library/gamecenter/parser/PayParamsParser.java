/*
 * Checks that the game's pay parameter string is a JSON object with at least one key.
 */
package com.renvozo.library.gamecenter.parser;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校验游戏传入的支付参数：须为非空的 JSON 对象
 */
public class PayParamsParser {
    private final String payParams;

    public PayParamsParser(String payParams) {
        this.payParams = payParams;
    }

    public boolean isValid() {
        if (TextUtils.isEmpty(payParams)) {
            return false;
        }
        try {
            // Text that is not a JSON object throws and returns false. "{}" parses but has length
            // 0, so it fails too.
            return new JSONObject(payParams).length() > 0;
        } catch (JSONException e) {
            return false;
        }
    }
}
