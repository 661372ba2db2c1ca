/*
 * Persists and reads per-account login state in a SharedPreferences file named from TOKEN_TABLE
 * plus the host client id, so each host client keeps its own table. saveLoginResponse makes the
 * response uid the active account and writes tokens, expiry times, user JSON, name and avatar
 * under keys that end in that uid. The other setters and getters build their keys from
 * OpenAccountManager.getUserId, so they act on whichever account was last made active. clearTokens
 * removes the active account's token data and resets the active id to an empty string. Phone
 * numbers are kept through DeviceUtils, not in this table.
 */
package com.renvozo.library.openaccount.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.openaccount.bean.OpenAccountHistoryBean;
import com.renvozo.library.openaccount.bean.OpenAccountSuggestedInfo;
import com.renvozo.library.openaccount.bean.OpenAccountUser;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.secret.MtSecret;

import org.json.JSONObject;

/**
 * Per-account values live in one preferences file per host client id. Each key is a fixed
 * prefix followed by the account key, so several accounts can sit side by side in the same file.
 */
public class AccountStorage {
    private static final String PREFERENCES_KEY_TOKEN = "PREFERENCES_KEY_TOKEN_";                    // token
    private static final String PREFERENCES_KEY_REFRESH_TOKEN = "PREFERENCES_KEY_REFRESH_TOKEN_";    // refresh_token
    private static final String PREFERENCES_KEY_EXPIRES = "PREFERENCES_KEY_EXPIRES_";                // token有效期时间戳
    private static final String PREFERENCES_KEY_REFRESH_EXPIRES = "PREFERENCES_KEY_REFRESH_EXPIRES_";//refresh_token有效期的时间戳
    /**
     * Stored in epoch seconds, as isTokenExpired compares it with System.currentTimeMillis()/1000.
     * Unlike the token keys it has no trailing underscore, so uid 42 gives the key
     * PREFERENCES_REFRESH_TIME42. Renaming any prefix orphans values already saved.
     */
    private static final String PREFERENCES_REFRESH_TIME = "PREFERENCES_REFRESH_TIME";//token自动刷新的时间

    private static final String PREFERENCES_KEY_USER = "PREFERENCES_KEY_USER"; // 用户的详细信息json

    private static final String PREFERENCES_KEY_SUGGEST_INFO = "PREFERENCES_KEY_SUGGEST_INFO";

    private static final String PREFERENCES_KEY_USER_NAME = "PREFERENCES_KEY_USER_NAME"; // 用户的昵称
    private static final String PREFERENCES_KEY_USER_AVATAR = "PREFERENCES_KEY_USER_AVATAR"; // 用户的头像

    // token for account uid
    private static final String TOKEN_TABLE = "OPEN_ACCOUNT_TOKEN_TABLE_";

    /**
     * Read only by saveLoginResponse, where it decides whether the response uid becomes the active
     * account. No shown code changes it from true.
     */
    private static boolean syncEnabled = true;

    /**
     * 保存登录或这刷新的结果
     */
    public static void saveLoginResponse(Context ctx, @NonNull OpenAccountUserResponse response) {
        // A null context makes the save a silent no-op, and the caller gets no signal that nothing
        // was stored.
        if(null == ctx) {
            return;
        }

        // Every method opens this same file name, so a different host client id makes all
        // previously saved accounts invisible to the getters.
        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        SharedPreferences.Editor editor = sp.edit();

        final String uid = response.getUid();
        // With an empty uid no key is written, the apply below commits an empty edit, and the
        // active account id stays as it was.
        if(!TextUtils.isEmpty(uid)) {
            // Sets the active account before the tokens are written. Later getters read the
            // account key back from OpenAccountManager.getUserId.
            if(syncEnabled) {
                OpenAccountManager.saveUserId(ctx, uid);
            }
            // The access and refresh tokens are stored only after passing through MtSecret.encrypt.
            // Readers get that stored form back, not the raw response value.
            final String accessToken = MtSecret.encrypt(response.getAccess_token(), null);

            editor.putString(PREFERENCES_KEY_TOKEN + uid, accessToken);
            editor.putString(PREFERENCES_KEY_REFRESH_TOKEN + uid, MtSecret.encrypt(response.getRefresh_token(), null));
            // Expiry values are copied from the response unchanged. isTokenExpired later reads the
            // access expiry and the refresh time as epoch seconds.
            editor.putLong(PREFERENCES_KEY_REFRESH_EXPIRES + uid, response.getRefresh_expires_at());
            editor.putLong(PREFERENCES_KEY_EXPIRES + uid, response.getExpires_at());
            editor.putLong(PREFERENCES_REFRESH_TIME + uid, response.getRefresh_time());

            OpenAccountSuggestedInfo info = response.getSuggested_info();
            // Suggested info and user data are written only when present, so a response without
            // them leaves older values stored for this uid in place.
            if(null != info) {
                editor.putString(PREFERENCES_KEY_SUGGEST_INFO + uid, GsonUtils.toJson(info));
            }

            OpenAccountUser openAccountUser = response.getUser();
            if(null != openAccountUser) {
                editor.putString(PREFERENCES_KEY_USER + uid, GsonUtils.toJson(openAccountUser));
                // An empty name or avatar keeps the previously stored value rather than blanking
                // it, and getHistoryBean keeps returning that older value.
                if(!TextUtils.isEmpty(openAccountUser.getScreen_name())) {
                    editor.putString(PREFERENCES_KEY_USER_NAME + uid, openAccountUser.getScreen_name());
                }
                if(!TextUtils.isEmpty(openAccountUser.getAvatar())) {
                    editor.putString(PREFERENCES_KEY_USER_AVATAR + uid, openAccountUser.getAvatar());
                }

                // The phone goes to DeviceUtils, not to this table, which is why clearTokens has
                // to call DeviceUtils.clearPhone separately.
                DeviceUtils.saveUserAccount(ctx, uid, openAccountUser.getPhone());
            }
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a getter
        // called right after this sees the new values.
        editor.apply();
    }

    /**
     * 保存access_token的时候
     */
    public static void saveAccessToken(Context ctx, String accessToken, long tokenExpires, long tokenRefreshTime) {
        if(null == ctx) {
            return ;
        }
        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        final SharedPreferences.Editor editor = sp.edit();

        // The key suffix comes from OpenAccountManager.getUserId at call time, so an active
        // account must already be set. The refresh token and its expiry are left untouched.
        String token = MtSecret.encrypt(accessToken, null);
        editor.putString(PREFERENCES_KEY_TOKEN + OpenAccountManager.getUserId(ctx), token);
        editor.putLong(PREFERENCES_KEY_EXPIRES + OpenAccountManager.getUserId(ctx), tokenExpires);
        editor.putLong(PREFERENCES_REFRESH_TIME + OpenAccountManager.getUserId(ctx), tokenRefreshTime);
        editor.apply();
    }

    /**
     * Counterpart of saveAccessToken for the refresh token. It leaves the access token, its expiry
     * and the refresh time unchanged, and keys the values by the current active account.
     */
    public static void saveRefreshToken(Context ctx, String refreshToken, long refreshTokenExpires) {
        if(null == ctx) {
            return ;
        }
        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        final SharedPreferences.Editor editor = sp.edit();

        String token = MtSecret.encrypt(refreshToken, null);
        editor.putString(PREFERENCES_KEY_REFRESH_TOKEN + OpenAccountManager.getUserId(ctx), token);
        editor.putLong(PREFERENCES_KEY_REFRESH_EXPIRES + OpenAccountManager.getUserId(ctx), refreshTokenExpires);
        editor.apply();
    }

    public static void clearTokens(Context ctx) {
        if(null == ctx) {
            return;
        }

        // A missing active id becomes an empty string, so the removals below then target keys with
        // no uid suffix.
        String activeAccount = OpenAccountManager.getUserId(ctx);
        if(null == activeAccount) {
            activeAccount = "";
        }

        // 清除该设备保存的手机号码
        DeviceUtils.clearPhone(ctx, activeAccount);

        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        final SharedPreferences.Editor editor = sp.edit();
        // The name and avatar keys are not removed, so after logout getHistoryBean for this uid
        // still returns them, paired with an empty token.
        editor.remove(PREFERENCES_KEY_TOKEN + activeAccount);
        editor.remove(PREFERENCES_KEY_REFRESH_TOKEN + activeAccount);
        editor.remove(PREFERENCES_KEY_REFRESH_EXPIRES + activeAccount);
        editor.remove(PREFERENCES_KEY_EXPIRES + activeAccount);
        editor.remove(PREFERENCES_REFRESH_TIME + activeAccount);
        editor.remove(PREFERENCES_KEY_SUGGEST_INFO + activeAccount);
        editor.remove(PREFERENCES_KEY_USER+ activeAccount);

        editor.apply();
        // 清除当前uid值
        OpenAccountManager.saveUserId(ctx, "");
    }

    /**
     * Returns an empty string when the context is null or the active account has no stored token.
     */
    public static String getCurrentAccessToken(Context ctx) {
        if(null == ctx) {
            return "";
        }
        String activeAccount = OpenAccountManager.getUserId(ctx);
        if(null == activeAccount) {
            activeAccount = "";
        }

        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        return sp.getString(PREFERENCES_KEY_TOKEN + activeAccount, "");
    }

    /**
     * Reads by an explicit uid instead of the active account, so tokens of other accounts kept in
     * the same file can be fetched. A null uid is treated as the empty suffix.
     */
    public static String getAccessTokenForUid(Context ctx, String uid) {
        if(null == ctx) {
            return "";
        }
        if(null == uid) {
            uid = "";
        }

        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        return sp.getString(PREFERENCES_KEY_TOKEN + uid, "");
    }

    public static String getCurrentRefreshToken(Context ctx) {
        if(null == ctx) {
            return "";
        }
        String activeAccount = OpenAccountManager.getUserId(ctx);
        if(null == activeAccount) {
            activeAccount = "";
        }

        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        return sp.getString(PREFERENCES_KEY_REFRESH_TOKEN + activeAccount, "");
    }

    /**
     * Returns the JSON written by saveLoginResponse or saveUserJson for the active account, or an
     * empty string.
     */
    public static String getCurrentUserJson(Context ctx) {
        if(null == ctx) {
            return "";
        }
        String activeAccount = OpenAccountManager.getUserId(ctx);
        if(null == activeAccount) {
            activeAccount = "";
        }

        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        return sp.getString(PREFERENCES_KEY_USER + activeAccount, "");
    }

    /**
     * A null context or empty JSON returns before any edit, so an empty string can never replace
     * stored user data.
     */
    public static void saveUserJson (Context ctx, String userJson) {
        if(null == ctx || TextUtils.isEmpty(userJson)) {
            return ;
        }

        String activeAccount = OpenAccountManager.getUserId(ctx);
        if(null == activeAccount) {
            activeAccount = "";
        }

        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        SharedPreferences.Editor editor = sp.edit();
        // The raw JSON is queued before parsing, so even malformed input is stored. A parse
        // failure skips only the name, avatar and phone updates, and the apply below still runs.
        editor.putString(PREFERENCES_KEY_USER + activeAccount, userJson);

        try {
            final JSONObject jsonObject = new JSONObject(userJson);
            // optString yields an empty string for absent keys, so fields missing from the JSON
            // leave their stored values unchanged.
            final String name = jsonObject.optString("screen_name");
            if(!TextUtils.isEmpty(name)) {
                editor.putString(PREFERENCES_KEY_USER_NAME + activeAccount, name);
            }
            final String avatar = jsonObject.optString("avatar");
            if(!TextUtils.isEmpty(avatar)) {
                editor.putString(PREFERENCES_KEY_USER_AVATAR + activeAccount, avatar);
            }
            final String phone = jsonObject.optString("phone");
            if(!TextUtils.isEmpty(phone)) {
                DeviceUtils.updateUserPhone(ctx, activeAccount, phone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        editor.apply();
    }

    /**
     * 历史帐号
     */
    public static OpenAccountHistoryBean getHistoryBean(Context ctx, String uid) {

        // The bean is created first, so a null context still returns a non-null bean with none of
        // its fields set.
        OpenAccountHistoryBean historyBean = new OpenAccountHistoryBean();
        if(null == ctx) {
            return historyBean;
        }
        if(null == uid) {
            uid = "";
        }

        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);

        // The token comes back in its stored form. An account never saved, or cleared by
        // clearTokens, gives an empty token while its name and avatar may remain.
        String token = sp.getString(PREFERENCES_KEY_TOKEN + uid, "");
        historyBean.setToken(token);

        String avatar = sp.getString(PREFERENCES_KEY_USER_AVATAR + uid, "");
        historyBean.setAvatar(avatar);

        String name = sp.getString(PREFERENCES_KEY_USER_NAME + uid, "");
        historyBean.setName(name);

        return historyBean;
    }

    /**
     * 对比token过期时间：设置了自动刷新时间则以其为准，否则有效期不足一天即视为过期
     */
    public static boolean isTokenExpired(Context ctx) {
        // A null context reports the token as not expired.
        if(null == ctx) {
            return false;
        }
        String activeAccount = OpenAccountManager.getUserId(ctx);
        if(null == activeAccount) {
            activeAccount = "";
        }

        SharedPreferences sp = ctx.getSharedPreferences(TOKEN_TABLE + OpenAccountManager.getHostClientId(ctx),
                Context.MODE_APPEND);
        long tokenExpires = sp.getLong(PREFERENCES_KEY_EXPIRES + activeAccount, 0);
        long refreshTokenRefreshTime = sp.getLong(PREFERENCES_REFRESH_TIME + activeAccount, 0);
        // A stored refresh time takes precedence. With refresh time 1000 and now 999, 1 is not
        // below 0, so the token is not expired; once now passes 1000 it is. Without a refresh
        // time, the token counts as expired when fewer than 86400 seconds remain: expiry now+3600
        // gives 3600 < 86400, expired. With neither key stored, 0 minus now is negative and the
        // result is true.
        if(0 != refreshTokenRefreshTime) {
            return (refreshTokenRefreshTime - (System.currentTimeMillis()/1000)) < 0;
        }else {
            return (tokenExpires - (System.currentTimeMillis()/1000)) < (24 * 60 * 60);
        }
    }

}
