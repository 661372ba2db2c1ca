/*
 * Game-center form parameters that store an empty string in place of any null value. Each instance
 * also carries a fixed listener that only logs network errors at debug level.
 */
package com.renvozo.library.gamecenter.net;

import com.renvozo.library.gamecenter.exception.NetworkException;
import com.renvozo.library.gamecenter.util.Logger;

/**
 * 一次请求的表单参数（空值记为空串），以及接收其网络错误的监听者
 */
public class RequestParams extends com.renvozo.library.openaccount.bean.RequestParams {

    /**
     * 请求失败的监听者
     */
    public interface Listener {
        void onError(NetworkException e);
    }

    /**
     * 0：表单提交，HttpClient 只发这一种
     */
    private int type;

    /**
     * Each instance has its own logging listener. getListener hands out this one, and nothing here
     * replaces it.
     */
    private final Listener listener = new Listener() {
        @Override
        public void onError(NetworkException e) {
            Logger.debug("RequestParams", "request failed: " + e.getMessage());
        }
    };

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void put(String key, String value) {
        // This keeps every stored value a non-null string.
        super.put(key, value == null ? "" : value);
    }

    public Listener getListener() {
        return listener;
    }
}
