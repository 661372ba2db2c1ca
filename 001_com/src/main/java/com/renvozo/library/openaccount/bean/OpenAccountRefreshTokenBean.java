/*
 * Token refresh reply. It has its own meta shape, whose message field is named error rather than
 * msg, and a response holding the new access and refresh tokens with their long expiry and refresh
 * times.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountRefreshTokenBean {
    private MetaBean meta;
    private ResponseBean response;

    @Getter
    public static class MetaBean {
        private int code;
        private String error;
    }

    @Getter
    public static class ResponseBean {
        private String access_token;
        private String refresh_token;
        private long expires_at;
        private long refresh_expires_at;
        private long refresh_time;
    }
}
