/*
 * Persists account data in SharedPreferences for the login flow. Device-wide values live in one
 * shared table: country code, client ids, secrets, unlogin token, and the last phone with its
 * country code. The uid used by getUid and setUid, merged profile info, info fields and the list
 * of saved uid/phone accounts live in a table named by that name plus
 * OpenAccountManager.getHostClientId, so each host client id has its own copy. The account list is
 * stored as a JSON array via GsonUtils, rewritten whole on each change, with the most recently
 * saved account first. Most getters fall back to an empty string, or to "+86" for country codes.
 */
package com.renvozo.library.openaccount.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.openaccount.bean.OpenAccountSuggestedInfo;
import com.renvozo.library.openaccount.bean.OpenAccountUser;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.open.MTOpenAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 账号相关信息的本地缓存、保存
 */
public class DeviceUtils {

    /**
     * Name of the shared table; per-client tables append the host client id to it, so a host id
     * "abc" gives "OPEN_ACCOUNT_TABLEabc".
     */
    private static final String OPEN_ACCOUNT_TABLE = "OPEN_ACCOUNT_TABLE";
    private static final String PREFERENCES_KEY_COUNTRY = "PREFERENCES_KEY_COUNTRY";
    private static final String PREFERENCES_KEY_CLIENT_ID = "PREFERENCES_KEY_CLIENT_ID";
    /**
     * The key text must stay exactly as written; any change would make values saved under the old
     * text unreachable.
     */
    private static final String PREFERENCES_KEY_HSOT_CLIENT_ID = "PREFERENCES_KEY_HSOT_CLIENT_ID";
    private static final String PREFERENCES_KEY_SECRET = "PREFERENCES_KEY_SECRET";
    private static final String PREFERENCES_KEY_HOST_SECRET = "PREFERENCES_KEY_HOST_SECRET";
    private static final String PREFERENCES_KEY_UNLOGIN_TOKEN = "PREFERENCES_KEY_UNLOGIN_TOKEN";
    private static final String PREFERENCES_PHONE = "PREFERENCES_PHONE";
    private static final String PREFERENCES_KEY_LOGIN_COUNTRY = "PREFERENCES_KEY_LOGIN_COUNTRY";
    private static final String PREFERENCES_KEY_UID = "PREFERENCES_KEY_UID";
    private static final String PREFERENCES_INFO_DEFAULT = "PREFERENCES_INFO_DEFAULT";
    private static final String PREFERENCES_INFO_FIELDS = "PREFERENCES_INFO_FIELDS";
    private static final String PREFERENCES_KEY_UID_ID_LIST = "PREFERENCES_KEY_UID_ID_LIST";
    private static final String COUNTRY_CODE_DEFAULT = "+86";

    /**
     * In-memory copy of the country, filled by setCountry or the first getCountry; while non-empty
     * it is returned without reading preferences.
     */
    private static String country;


    public static void setCountry(Context context, String country) {
        // The cache is set before the asynchronous apply, so getCountry sees the new value at once
        // even while the disk write is pending.
        DeviceUtils.country = country;
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_KEY_COUNTRY, country);
        edit.apply();
    }

    public static String getCountry(Context context) {
        // An empty cache falls through to preferences; if an empty string was stored, it is cached
        // but reread on every call, since isEmpty stays true.
        if (!TextUtils.isEmpty(country)) return country;
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        // A missing key yields "+86", which is then cached like a stored value.
        country = preferences.getString(PREFERENCES_KEY_COUNTRY, COUNTRY_CODE_DEFAULT);
        return country;
    }

    public static void setClientId(Context context, String clientId) {
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_KEY_CLIENT_ID, clientId);
        edit.apply();
    }

    public static void setHostClientId(Context context, String clientId) {
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCES_KEY_HSOT_CLIENT_ID, clientId);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing was stored; the host client id, secret and unlogin
     * token getters use the same default.
     */
    public static String getClientId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_KEY_CLIENT_ID, "");
    }

    public static String getHostClientId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_KEY_HSOT_CLIENT_ID, "");
    }

    public static void setSecret(Context context, String secret) {
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_KEY_SECRET, secret);
        edit.apply();
    }

    public static void setHostSecret(Context context, String hostSecret) {
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_KEY_HOST_SECRET, hostSecret);
        edit.apply();
    }

    public static String getSecret(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_KEY_SECRET, "");
    }

    public static String getHostSecret(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_KEY_HOST_SECRET, "");
    }

    public static void setUnloginToken(Context context, String unloginToken) {
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_KEY_UNLOGIN_TOKEN, unloginToken);
        edit.apply();
    }

    public static String getUnloginToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_KEY_UNLOGIN_TOKEN, "");
    }

    public static void setPhone(Context context, String phone) {
        if (context == null) {
            return;
        }
        // A null phone is stored as empty, so values written here never read back as null.
        if (phone == null) {
            phone = "";
        }
        // The country comes from the cache or preferences, defaulting to "+86", and is copied to
        // the login country before the number is written, so the two keys are updated together.
        String country0 = getCountry(context);
        //缓存区号跟缓存的phone是对应的
        setLoginCountry(context, country0);
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_PHONE, phone);
        edit.apply();
    }

    public static String getPhone(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_PHONE, "");
    }

    /**
     * 退出登录时清除该设备保存的手机号码
     */
    public static void clearPhone(Context context, String uid) {
        if (context == null) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        // Only the phone key is removed; the login country stored with it stays, so
        // getLoginCountry still returns the last code.
        settings.edit().remove(PREFERENCES_PHONE).apply();
    }

    public static String getLoginCountry(Context context) {
        if (context == null) {
            // Without a context the default code is returned rather than null.
            return COUNTRY_CODE_DEFAULT;
        }
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_KEY_LOGIN_COUNTRY, COUNTRY_CODE_DEFAULT);
    }

    public static void setLoginCountry(Context context, String loginCountry) {
        if (context == null) {
            return;
        }
        // Null or empty codes are stored as "+86", so the stored login country is never empty when
        // written through this method.
        if (TextUtils.isEmpty(loginCountry)) {
            loginCountry = COUNTRY_CODE_DEFAULT;
        }
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE, Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_KEY_LOGIN_COUNTRY, loginCountry);
        edit.apply();
    }

    public static String getUid(Context context) {
        if (context == null) {
            return "";
        }
        // Reads from the per-client table named with the host client id.
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_KEY_UID, "");
    }

    public static void setUid(Context context, String uid) {
        if (context == null) {
            return;
        }
        // Uses the same table name getUid computes; both take the host client id at call time, so
        // changing that id changes which uid is seen.
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_KEY_UID, uid);
        edit.apply();
    }

    public static void setAltUid(Context context, String uid) {
        if (context == null) {
            return;
        }
        // Writes to the table suffixed with OpenAccountManager.getClientId, not the host client id
        // that getUid and the other per-client methods use.
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getClientId(context), Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_KEY_UID, uid);
        edit.apply();
    }

    public static void saveUserInfo(Context context, @NonNull OpenAccountUserResponse response) {
        if (context == null) {
            return;
        }
        // A response without a uid is ignored and nothing is written.
        if (TextUtils.isEmpty(response.getUid())) {
            return;
        }
        // Merged profile info goes to the per-host-client table that getSuggestedInfo reads.
        SharedPreferences infoPreferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        SharedPreferences.Editor editor = infoPreferences.edit();
        //保存推荐信息
        OpenAccountSuggestedInfo suggestedInfo = response.getSuggested_info();
        OpenAccountUser user = response.getUser();
        //返回情况
        //1. 两个均存在, 以 user 优先
        //2. 只存在推荐信息，以其为主。
        if (user != null) {
            // With a user but no suggested info nothing is stored, so an earlier value under the
            // info key is kept; the user's fields are never saved on their own.
            if (suggestedInfo != null) {
                //用用户的非空字段覆盖推荐的数据
                if (!TextUtils.isEmpty(user.getScreen_name())) {
                    suggestedInfo.setScreen_name(user.getScreen_name());
                }
                if (!TextUtils.isEmpty(user.getAvatar())) {
                    suggestedInfo.setAvatar(user.getAvatar());
                }
                if (!TextUtils.isEmpty(user.getGender())) {
                    suggestedInfo.setGender(user.getGender());
                }
                if (!TextUtils.isEmpty(user.getBirthday())) {
                    suggestedInfo.setBirthday(user.getBirthday());
                }
                if (!TextUtils.isEmpty(user.getDescription())) {
                    suggestedInfo.setDescription(user.getDescription());
                }
                if (!TextUtils.isEmpty(user.getLocation())) {
                    suggestedInfo.setLocation(user.getLocation());
                }
                // Location ids treat 0 as unset; a nonzero user id copies both id and name, even
                // an empty name, so each id/name pair comes from one source.
                if (user.getCity() != 0) {
                    suggestedInfo.setCity(user.getCity());
                    suggestedInfo.setCity_name(user.getCity_name());
                }
                if (user.getProvince() != 0) {
                    suggestedInfo.setProvince(user.getProvince());
                    suggestedInfo.setProvince_name(user.getProvince_name());
                }
                if (user.getCountry() != 0) {
                    suggestedInfo.setCountry(user.getCountry());
                    suggestedInfo.setCountry_name(user.getCountry_name());
                }
                editor.putString(PREFERENCES_INFO_DEFAULT, GsonUtils.toJson(suggestedInfo));
            }
        } else {
            if (suggestedInfo != null) {
                editor.putString(PREFERENCES_INFO_DEFAULT, GsonUtils.toJson(suggestedInfo));
            }
        }
        // Reached on every path past the uid check; when neither branch put a value, apply leaves
        // storage unchanged.
        editor.apply();
    }

    /**
     * Returns the raw JSON written by saveUserInfo, or an empty string; parsing is left to the
     * caller.
     */
    public static String getSuggestedInfo(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_INFO_DEFAULT, "");
    }

    public static void setInfoFields(Context context, String infoFields) {
        if (context == null) {
            return;
        }
        if (infoFields == null) {
            infoFields = "";
        }
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_INFO_FIELDS, infoFields);
        edit.apply();
    }

    public static String getInfoFields(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        return preferences.getString(PREFERENCES_INFO_FIELDS, "");
    }

    /**
     * Returns null, not an empty list, when there is no context or no stored list; parse errors
     * are not caught here, so whatever GsonUtils throws reaches the caller.
     */
    public static List<MTOpenAccount.UserAccount> getUserAccounts(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        String target = settings.getString(PREFERENCES_KEY_UID_ID_LIST, "");
        if (TextUtils.isEmpty(target)) {
            return null;
        }
        return GsonUtils.fromJsonList(target, MTOpenAccount.UserAccount.class);
    }

    public static void saveUserAccount(Context context, String uid, String phone) {
        // Both uid and phone are needed to form an entry; if either is empty nothing is saved.
        if (context == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(phone)) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        String target = settings.getString(PREFERENCES_KEY_UID_ID_LIST, "");
        List<MTOpenAccount.UserAccount> dataList = null;
        if (!TextUtils.isEmpty(target)) {
            // A list that fails to parse is treated as empty, so the write below replaces it with
            // just the new account.
            try {
                dataList = GsonUtils.fromJsonList(target, MTOpenAccount.UserAccount.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        MTOpenAccount.UserAccount account = new MTOpenAccount.UserAccount();
        account.setPhone(phone);
        account.setUid(uid);
        boolean hasContain = false;
        for (MTOpenAccount.UserAccount userAccount : dataList) {
            if (uid.equals(userAccount.getUid())) {
                hasContain = true;
                //修改手机号
                userAccount.setPhone(phone);
                break;
            }
        }
        // The first entry with this uid is removed and a fresh entry goes to index 0, giving
        // most-recent-first order: [A, B] saving B gives [B, A], then saving C gives [C, B, A].
        if (hasContain) {
            //移除uid相同的数据,再将最新数据添加到顶部
            Iterator<MTOpenAccount.UserAccount> iterator = dataList.iterator();
            while (iterator.hasNext()) {
                MTOpenAccount.UserAccount userAccount = iterator.next();
                if (uid.equals(userAccount.getUid())) {
                    iterator.remove();
                    break;
                }
            }
            dataList.add(0, account);
        } else {
            dataList.add(0, account);
        }
        // The whole list is serialized again and written back under the list key.
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PREFERENCES_KEY_UID_ID_LIST, GsonUtils.toJson(dataList));
        edit.apply();
    }

    public static void updateUserPhone(Context context, String uid, String phone) {
        if (context == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(phone)) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        String target = settings.getString(PREFERENCES_KEY_UID_ID_LIST, "");
        List<MTOpenAccount.UserAccount> dataList = null;
        if (!TextUtils.isEmpty(target)) {
            try {
                dataList = GsonUtils.fromJsonList(target, MTOpenAccount.UserAccount.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Changes the phone of the first entry with this uid and keeps the order; the list is
        // rewritten even when no uid matches, and nothing is written if the stored list is empty
        // or unparsable.
        if (dataList != null) {
            for (MTOpenAccount.UserAccount userAccount : dataList) {
                if (uid.equals(userAccount.getUid())) {
                    //修改手机号
                    userAccount.setPhone(phone);
                    break;
                }
            }
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(PREFERENCES_KEY_UID_ID_LIST, GsonUtils.toJson(dataList));
            edit.apply();
        }

    }

    public static void removeUserAccount(Context context, String uid) {
        if (context == null || TextUtils.isEmpty(uid)) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences(OPEN_ACCOUNT_TABLE + OpenAccountManager.getHostClientId(context), Context.MODE_APPEND);
        String target = settings.getString(PREFERENCES_KEY_UID_ID_LIST, "");
        List<MTOpenAccount.UserAccount> dataList = null;
        if (!TextUtils.isEmpty(target)) {
            try {
                dataList = GsonUtils.fromJsonList(target, MTOpenAccount.UserAccount.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dataList != null) {
                Iterator<MTOpenAccount.UserAccount> iterator = dataList.iterator();
                while (iterator.hasNext()) {
                    MTOpenAccount.UserAccount userAccount = iterator.next();
                    // Unlike saveUserAccount there is no break, so every entry with this uid is
                    // removed.
                    if (uid.equals(userAccount.getUid())) {
                        iterator.remove();
                    }
                }
                SharedPreferences.Editor edit = settings.edit();
                // An emptied list is stored as an empty string, so getUserAccounts then returns
                // null.
                if (dataList.isEmpty()) {
                    edit.putString(PREFERENCES_KEY_UID_ID_LIST, "");
                    edit.apply();
                } else {
                    edit.putString(PREFERENCES_KEY_UID_ID_LIST, GsonUtils.toJson(dataList));
                    edit.apply();
                }
            }
        }
    }
}
