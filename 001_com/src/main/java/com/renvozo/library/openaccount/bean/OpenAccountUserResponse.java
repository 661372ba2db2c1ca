/*
 * Reply body of login-style requests: uid, access and refresh tokens with their long expiry and
 * refresh times, the user, suggested info, a flag for showing the user info form, and a list of
 * strings.
 */
package com.renvozo.library.openaccount.bean;

import java.util.List;

import lombok.Getter;

@Getter
public class OpenAccountUserResponse {
    private String uid;
    private String access_token;
    private String refresh_token;
    private long expires_at;
    private long refresh_expires_at;
    private long refresh_time;
    private OpenAccountUser user;
    private OpenAccountSuggestedInfo suggested_info;
    private boolean show_user_info_form;
    private List<String> string;

    public boolean getShow_user_info_form() {
        return show_user_info_form;
    }
}
