/*
 * Registration check reply: the meta status plus a response whose int is_registered flag sits
 * beside the user's avatar and screen name.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountRegisterBean {
    private OpenAccountMeta meta;
    private Response response;

    @Getter
    public static class Response {
        private int is_registered;
        private User user;
    }

    @Getter
    public static class User {
        private String avatar;
        private String screen_name;
    }
}
