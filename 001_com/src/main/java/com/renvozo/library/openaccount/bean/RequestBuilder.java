/*
 * Fills a caller-supplied RequestParams with the account server's field names through chained
 * setters. Every setter goes through one private put that skips null values. Header-named methods
 * (Access-Token, Sid, Upload-Token) write into the same map as body fields. setPurpose and
 * avatarType both write the key type, and setClientId shares client_id with addCommonParams, so
 * whichever call runs later decides the value sent.
 */
package com.renvozo.library.openaccount.bean;

import android.content.Context;

import com.renvozo.library.openaccount.utils.OpenAccountLanauageUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;

/**
 * Writes the account server's parameter names into a RequestParams; every setter returns the
 * builder so calls chain.
 */
public class RequestBuilder {
    /**
     * Writes go straight into this object and the builder keeps no copy, so the caller's map sees
     * every call.
     */
    private final RequestParams params;

    public RequestBuilder(RequestParams params) {
        this.params = params;
    }

    /**
     * A null value is left out: the HTTP layer cannot encode it, and callers pass null for fields
     * the user did not fill in.
     */
    private RequestBuilder put(String key, String value) {
        // Only null is skipped. An empty string is still written, so an empty anonymous token
        // still sends its key.
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    public RequestBuilder addCommonParams(Context context) {
        // These four values are shared by requests. A null from any of the getters leaves that key
        // out rather than breaking the chain.
        return put("language", OpenAccountLanauageUtils.getLanguage())
                .put("client_id", OpenAccountManager.getHostClientId(context))
                .put("sdk_version", OpenAccountManager.getSdkVersion(context))
                .put("channel", OpenAccountManager.getChannel());
    }

    /**
     * Header pair of a request: the user's access token (empty when anonymous) and the device sid.
     */
    public RequestBuilder addAuthHeaders(String accessToken, String sid) {
        return put("Access-Token", accessToken).put("Sid", sid);
    }

    public RequestBuilder withUploadToken(String token) {
        return put("Upload-Token", token);
    }

    public RequestBuilder setClientId(String clientId) {
        // This is the same key addCommonParams writes; the later of the two calls decides the
        // value.
        return put("client_id", clientId);
    }

    public RequestBuilder setRefreshToken(String refreshToken) {
        return put("refresh_token", refreshToken);
    }

    public RequestBuilder setAccessToken(String accessToken) {
        return put("access_token", accessToken);
    }

    public RequestBuilder setPhone(String phone) {
        return put("phone", phone);
    }

    public RequestBuilder setCountryCode(String countryCode) {
        return put("phone_cc", countryCode);
    }

    public RequestBuilder setPassword(String password) {
        return put("password", password);
    }

    /**
     * The code of the image captcha.
     */
    public RequestBuilder setCaptcha(String captcha) {
        return put("captcha", captcha);
    }

    /**
     * The code the server sent by SMS.
     */
    public RequestBuilder setSmsCode(String smsCode) {
        return put("verify_code", smsCode);
    }

    public RequestBuilder setGrantType(String grantType) {
        return put("grant_type", grantType);
    }

    /**
     * What an SMS code is for: "register", "reset_password", or empty for login.
     */
    public RequestBuilder setPurpose(String purpose) {
        return put("type", purpose);
    }

    public RequestBuilder setRegisterFlag(int flag) {
        // The int is written as its decimal text, so 1 becomes "1". Unlike the string setters, it
        // is never skipped.
        return put("is_register", String.valueOf(flag));
    }

    public RequestBuilder appealType(int type) {
        // Uses the same int-to-text rule as setRegisterFlag, so it is always written.
        return put("appeal_type", String.valueOf(type));
    }

    public RequestBuilder setAppealToken(String appealToken) {
        return put("appeal_token", appealToken);
    }

    public RequestBuilder setComplaint(String complaint) {
        return put("complaint", complaint);
    }

    public RequestBuilder setAuthName(String name) {
        return put("realname", name);
    }

    public RequestBuilder setAuthId(String idNumber) {
        return put("id_number", idNumber);
    }

    public RequestBuilder userName(String name) {
        return put("screen_name", name);
    }

    public RequestBuilder birthday(String birthday) {
        return put("birthday", birthday);
    }

    public RequestBuilder description(String description) {
        return put("description", description);
    }

    public RequestBuilder gender(String gender) {
        return put("gender", gender);
    }

    public RequestBuilder country(String country) {
        return put("country", country);
    }

    public RequestBuilder province(String province) {
        return put("province", province);
    }

    public RequestBuilder city(String city) {
        return put("city", city);
    }

    public RequestBuilder avatarUrl(String url) {
        return put("avatar", url);
    }

    public RequestBuilder avatarUrlSig(String sig) {
        return put("avatar_sig", sig);
    }

    public RequestBuilder avatarType() {
        // A fixed value under the key type, which replaces anything setPurpose wrote earlier, and
        // the reverse.
        return put("type", "avatar");
    }

    public RequestBuilder fileSuffix() {
        // The suffix is the constant jpg; no parameter changes it.
        return put("suffix", "jpg");
    }
}
