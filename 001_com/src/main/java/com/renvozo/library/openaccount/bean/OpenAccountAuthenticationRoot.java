/*
 * Authentication status reply: the meta status plus whether an ID card is on file, its type,
 * birthday, age and untyped audit info.
 */
package com.renvozo.library.openaccount.bean;

import lombok.Getter;

@Getter
public class OpenAccountAuthenticationRoot {
    private OpenAccountMeta meta;
    private Response response;

    @Getter
    public static class Response {
        private Object audit_info;
        private boolean has_idcard;
        private String idcard_type;
        private String birthday;
        private int age;
    }
}
