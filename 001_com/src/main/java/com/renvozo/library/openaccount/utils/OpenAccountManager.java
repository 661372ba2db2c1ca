/*
 * Holds the SDK's client credentials, user id and login state in static fields and drives the
 * account network requests. init records the credentials in memory. It then works on a background
 * executor: it writes the credentials to device storage through MtSecret.encrypt, makes sure a
 * device token exists, posts an init request, and refreshes or validates the stored login. login
 * and checkLoginState inspect the stored session token and report through OpenAccountListener2,
 * while checkIdentity turns the identity-info response into codes that notifyResult delivers on
 * the main thread. Getters read device storage when their cached field is empty, so values written
 * by an earlier init can be recovered.
 */
package com.renvozo.library.openaccount.utils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.openaccount.activity.OpenAccountAuthenticationActivity;
import com.renvozo.library.openaccount.activity.OpenAccountInformationActivity;
import com.renvozo.library.openaccount.activity.OpenAccountLoginActivity;
import com.renvozo.library.openaccount.bean.OpenAccountAuthenticationRoot;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountRefreshTokenBean;
import com.renvozo.library.openaccount.bean.OpenAccountTokenRoot;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.network.HttpRequester.HttpCallback;
import com.renvozo.library.openaccount.open.OpenAccountListener;
import com.renvozo.library.openaccount.open.OpenAccountListener2;
import com.renvozo.secret.MtSecret;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class OpenAccountManager {
    private static String hostUserId;
    private static String userId;
    private static String clientId;
    private static String clientSecret;
    private static String channel;

    /**
     * init sets these to the same values as clientId and clientSecret. getHostClientId,
     * getClientSecret and saveUserId read them.
     */
    private static String hostClientId;
    private static String hostClientSecret;
    private static String sdkVersion;
    /**
     * Every request URL is built from ApiHosts.getBaseUrl(environment), so a change through
     * setEnvironment affects only requests built after it.
     */
    private static int environment = 0;

    /**
     * Held weakly so the SDK does not keep the activity alive. login sets it and the
     * fetchTokenInfo callbacks read it, so a second login replaces the activity that an earlier
     * request's callbacks will use.
     */
    static WeakReference<Activity> currentActivity;
    /**
     * Filled in by fetchIdentityInfo when the identity response carries a usable birthday.
     */
    private static String birthday;
    private static int age;

    public static void init(@NonNull final Context context, String clientId, String clientSecret, String channel) {
        // The fields are assigned on the caller thread before the background task starts, so
        // getters called right after init see them without reading storage.
        OpenAccountManager.clientId = clientId;
        OpenAccountManager.clientSecret = clientSecret;
        OpenAccountManager.hostClientId = clientId;
        OpenAccountManager.hostClientSecret = clientSecret;
        OpenAccountManager.channel = channel;
        sdkVersion = DeviceInfoUtils.getMetaData(context, "OPEN_ACCOUNT_VERSION");

        // Storage writes and both network requests run on the executor, off the caller's thread.
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The same two values go into both the client slots and the host slots. A later
                // getHostClientId or getClientId that has to read storage therefore recovers the
                // values passed to init.
                String encryptedClientId = MtSecret.encrypt(hostClientId, null);
                String encryptedClientSecret = MtSecret.encrypt(hostClientSecret, null);
                DeviceUtils.setClientId(context, encryptedClientId);
                DeviceUtils.setSecret(context, encryptedClientSecret);

                DeviceUtils.setHostClientId(context, encryptedClientId);
                DeviceUtils.setHostSecret(context, encryptedClientSecret);

                // A device token is created only once; if storage already holds one, it is kept.
                // The source is the device id, then the MAC address, then the current time in
                // milliseconds, and the chosen value is passed through Md5Utils.md5 before it is
                // stored.
                if (TextUtils.isEmpty(DeviceUtils.getUnloginToken(context))) {
                    String sid = DeviceInfoUtils.getDeviceId(context, "");
                    if (TextUtils.isEmpty(sid)) {
                        sid = DeviceInfoUtils.getMacAddress(context);

                        if (TextUtils.isEmpty(sid)) {
                            sid = System.currentTimeMillis() + "";
                        }
                    }
                    sid = Md5Utils.md5(sid);

                    DeviceUtils.setUnloginToken(context, sid);
                }

                RequestParams params = new RequestParams();
                RequestBuilder builder = new RequestBuilder(params);
                builder.addCommonParams(context);

                String url = ApiHosts.getBaseUrl(getEnvironment()) + "internal/init.json";
                RequestParams headers = new RequestParams();
                RequestBuilder builder1 = new RequestBuilder(headers);
                // The session token is "" when nobody is logged in; the device token is always
                // present because of the step above.
                builder1.addAuthHeaders(getSessionToken(context), DeviceUtils.getUnloginToken(context));

                // The init request has no callback, so its response is not read.
                HttpRequesterFactory.create(url).post(url, params.toMap(), headers.toMap(), null);
                // Validates or renews the stored login on the same background thread.
                refreshToken(context);
            }
        });
    }

    public static void setEnvironment(int environment) {
        OpenAccountManager.environment = environment;
    }

    /**
     * Lazily recovers the host client id through MtSecret.decrypt from storage while the field is
     * empty. A null result becomes "", so callers can call equals on the value; an empty value is
     * read from storage again on the next call.
     */
    public static String getHostClientId(Context context) {
        if (TextUtils.isEmpty(hostClientId)) {
            hostClientId = MtSecret.decrypt(DeviceUtils.getHostClientId(context), null);
        }
        if (hostClientId == null) {
            hostClientId = "";
        }
        return hostClientId;
    }

    /**
     * Same lazy recovery as getHostClientId, but from the client-id storage slot.
     */
    public static String getClientId(Context context) {
        if (TextUtils.isEmpty(clientId)) {
            clientId = MtSecret.decrypt(DeviceUtils.getClientId(context), null);
        }
        if (clientId == null) {
            clientId = "";
        }
        return clientId;
    }

    /**
     * Returns the host secret slot, using the same lazy recovery and null-to-"" rule as
     * getHostClientId.
     */
    public static String getClientSecret(Context context) {
        if (TextUtils.isEmpty(hostClientSecret)) {
            hostClientSecret = MtSecret.decrypt(DeviceUtils.getHostSecret(context), null);
        }
        if (hostClientSecret == null) {
            hostClientSecret = "";
        }
        return hostClientSecret;
    }

    public static String getSdkVersion(Context context) {
        // Retries the meta-data lookup on each call until it yields a non-empty value.
        if (TextUtils.isEmpty(sdkVersion)) {
            sdkVersion = DeviceInfoUtils.getMetaData(context, "OPEN_ACCOUNT_VERSION");
        }
        return sdkVersion;
    }

    public static String getChannel() {
        return channel;
    }

    public static int getEnvironment() {
        return environment;
    }


    /**
     * Only checks that a session token is stored; neither its validity nor its expiry is checked.
     */
    public static boolean isLoggedIn(Context context) {
        return !TextUtils.isEmpty(getSessionToken(context));
    }

    /**
     * Decrypts the stored token on every call. An empty stored value returns "" without calling
     * MtSecret.decrypt.
     */
    public static String getSessionToken(Context context) {
        String originAuth = AccountStorage.getCurrentAccessToken(context);
        if (TextUtils.isEmpty(originAuth)) {
            return "";
        } else {
            return MtSecret.decrypt(originAuth, null);
        }
    }

    /**
     * Returns the user JSON string that fetchUserInfo saved, unchanged.
     */
    public static String getAccountInfo(Context context) {
        String originUserInfo = AccountStorage.getCurrentUserJson(context);
        return originUserInfo;
    }

    /**
     * Synchronized together with saveUserId so that the cached uid and the stored uid are
     * read and written under one lock.
     */
    public static synchronized String getUserId(Context context) {
        // The first non-empty value read from storage is cached. While the value is empty, storage
        // is read again on each call.
        if (TextUtils.isEmpty(userId)) {
            userId = DeviceUtils.getUid(context);
        }
        return userId;
    }

    public static synchronized void saveUserId(Context context, String userId) {
        // A null uid is ignored, so the previous uid stays in effect.
        if (userId == null) {
            return;
        }
        OpenAccountManager.userId = userId;

        // the uid also belongs to the client configured at init
        if (getClientId(context).equals(OpenAccountManager.hostClientId)) {
            OpenAccountManager.hostUserId = OpenAccountManager.userId;
            DeviceUtils.setAltUid(context, userId);
        }
        // The uid is stored on every non-null call, whether or not the ids matched.
        DeviceUtils.setUid(context, userId);
    }


    public static void setBirthday(String birthday) {
        OpenAccountManager.birthday = birthday;
    }

    public static int getAge() {
        return age;
    }

    public static void setAge(int age) {
        OpenAccountManager.age = age;
    }

    public static void clearLoginInfo(Context context) {
        // Only the stored tokens are cleared. In-memory fields such as userId, birthday and age
        // keep their values.
        AccountStorage.clearTokens(context);
    }


    /**
     * Needs a context, a stored access token and a stored refresh token; without any one of them
     * it returns with no request.
     */
    private static void refreshToken(final Context context) {
        if (context == null) {
            return;
        }
        String accessToken = getSessionToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }

        String refreshToken = getRefreshToken(context);
        if (TextUtils.isEmpty(refreshToken)) {
            return;
        }

        // token still valid: only verify it and reload the user info
        if (!AccountStorage.isTokenExpired(context)) {
            TokenInfoRequester.validateAccessToken(context, accessToken, null);
            fetchUserInfo(context, accessToken);
            return;
        }

        RequestParams params = new RequestParams();
        RequestBuilder builder = new RequestBuilder(params);
        // Reads the refresh token from storage a second time and sends it with the common
        // parameters.
        builder.addCommonParams(context).setRefreshToken(getRefreshToken(context));

        String url = ApiHosts.getBaseUrl(getEnvironment()) + "internal/oauth/refresh_token.json";
        RequestParams headers = new RequestParams();
        RequestBuilder builder1 = new RequestBuilder(headers);
        // The header carries the current session token, which may already be expired, together
        // with the device token.
        builder1.addAuthHeaders(getSessionToken(context), DeviceUtils.getUnloginToken(context));

        HttpRequesterFactory.create(url).post(url, params.toMap(), headers.toMap(), new HttpCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onSuccess(int statusCode, String content, String extra) {
                // Only a 200 answer is examined. Other statuses, and onError, leave the stored
                // tokens as they are.
                if (statusCode == 200) {
                    try {
                        OpenAccountRefreshTokenBean refreshTokenBean = GsonUtils.fromJson(content, OpenAccountRefreshTokenBean.class);
                        if (refreshTokenBean != null) {
                            OpenAccountRefreshTokenBean.ResponseBean response = refreshTokenBean.getResponse();
                            OpenAccountRefreshTokenBean.MetaBean meta = refreshTokenBean.getMeta();

                            // A missing response, or meta with a non-empty error, counts as
                            // failure. Codes 10110 and 10112 keep the stored tokens; 10109, 10111
                            // and any other code clear them. For example, 10110 reaches the break
                            // and returns with both tokens intact.
                            if (response == null || (meta != null && !TextUtils.isEmpty(meta.getError()))) {
                                switch (meta.getCode()) {
                                    case 10109:
                                    case 10111:
                                        AccountStorage.clearTokens(context);
                                        break;
                                    case 10110:
                                    case 10112:
                                        break;
                                    default:
                                        AccountStorage.clearTokens(context);
                                        break;

                                }
                                return;
                            }

                            // The access token is saved with its expiry and refresh time, then the
                            // refresh token with its own expiry. The user info is then fetched
                            // with the new token taken directly from the response.
                            AccountStorage.saveAccessToken(context, response.getAccess_token(), response.getExpires_at(), response.getRefresh_time());
                            AccountStorage.saveRefreshToken(context, response.getRefresh_token(), response.getRefresh_expires_at());
                            fetchUserInfo(context, response.getAccess_token());
                        }
                    } catch (Exception e) {
                        // A parse failure is only printed, and the stored tokens are left
                        // unchanged.
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(int statusCode, String error) {

            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Mirrors getSessionToken for the refresh token: an empty stored value gives "" without
     * decryption.
     */
    private static String getRefreshToken(Context context) {
        String originRefreshToken = AccountStorage.getCurrentRefreshToken(context);
        if (TextUtils.isEmpty(originRefreshToken)) {
            return "";
        } else {
            return MtSecret.decrypt(originRefreshToken, null);
        }
    }

    public static void login(Activity activity, OpenAccountListener2 listener) {
        // A null activity fails at once on the caller's thread, not through the main handler.
        if (activity == null) {
            if (listener != null) {
                listener.onLoginFailure();
            }
            return;
        }

        final Context context = activity.getApplicationContext();
        // Must be set before the token check so that the fetchTokenInfo callbacks can reach the
        // activity.
        currentActivity = new WeakReference<>(activity);

        String accessToken = getSessionToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            //go to authorize
            OpenAccountLoginActivity.start(activity, listener);
        } else {
            // When a token is stored but the listener is null, no validation request is made and
            // nothing else happens.
            if (listener != null) {
                ExecutorUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        fetchTokenInfo(accessToken, listener);
                    }
                });
            }
        }
    }

    private static void fetchTokenInfo(final String token, final OpenAccountListener2 listener) {
        RequestParams params = new RequestParams();
        // The token is sent as an access_token query parameter, with no auth headers.
        params.put("access_token", token);

        String url = ApiHosts.getBaseUrl(getEnvironment()) + "open/token/info.json";
        HttpRequesterFactory.create(url).get(url, params.toMap(), null, new HttpCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onConnected() {
                // onLoginStart is posted to the main thread once the connection is made.
                if (listener != null) {
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoginStart();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(int statusCode, String content, String requestUrl) {
                OpenAccountSdkLog.debug(content);
                try {
                    final OpenAccountTokenRoot loginInfo = GsonUtils.fromJson(content, OpenAccountTokenRoot.class);
                    if (loginInfo != null) {
                        OpenAccountMeta metaBean = loginInfo.getMeta();

                        if (metaBean != null) {
                            // Meta code 0 means the token is accepted. onLoginSuccess reaches the
                            // listener only if the activity is still alive, and it runs on that
                            // activity's UI thread.
                            if (metaBean.getCode() == 0) {
                                if (listener != null && currentActivity != null) {
                                    final Activity activity = currentActivity.get();

                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onLoginSuccess();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Any non-zero code clears the stored tokens and relaunches the
                                // login screen with the same listener. If the activity has been
                                // collected, neither of those happens.
                                if (currentActivity != null) {
                                    final Activity activity = currentActivity.get();
                                    if (activity != null) {
                                        clearLoginInfo(activity);

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                OpenAccountLoginActivity.start(activity, listener);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse error, or a null body or meta, gives the listener no success or
                    // failure callback from this method.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String error) {
                if (listener != null) {
                    // currentActivity is set by login before this request is made, so it is
                    // non-null here. Its referent may already have been collected. Only a 4xx
                    // answer rejects the token; a network failure (codes 1 to 4) or a server
                    // error keeps the stored login.
                    Activity activity = currentActivity.get();
                    if (activity != null && statusCode >= 400 && statusCode < 500) {
                        clearLoginInfo(activity);
                    }
                    // onLoginFailure is posted for every error, whether or not the login was
                    // cleared.
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoginFailure();
                        }
                    });
                }
            }

            @Override
            public void onFinish() {
                // onFinish is forwarded to the listener on the main thread.
                if (listener != null) {
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish();
                        }
                    });
                }
            }
        });
    }

    public static void startAuthentication(final Activity activity, final OpenAccountListener listener) {
        // Nothing happens unless both the activity and the listener are non-null. The screen is
        // started on the activity's UI thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        OpenAccountAuthenticationActivity.start(activity, listener);
                    }
                }
            });
        }
    }

    public static void checkIdentity(final Activity activity, final OpenAccountListener listener) {
        // Both arguments are required. Only a weak reference goes to the background request, so
        // the request does not keep the activity alive.
        if (activity != null && listener != null) {
            final WeakReference<Activity> reference = new WeakReference<>(activity);

            ExecutorUtils.execute(new Runnable() {
                @Override
                public void run() {
                    fetchIdentityInfo(reference, listener);
                }
            });

        }
    }

    private static void fetchIdentityInfo(final WeakReference<Activity> reference, final OpenAccountListener listener) {
        String url = ApiHosts.getBaseUrl(getEnvironment()) + "internal/users_safety/get_identity_info";
        RequestParams params = new RequestParams();
        RequestBuilder builder = new RequestBuilder(params);
        // The activity is read from the reference here and again for the session token. Either
        // read can return null if the activity has been collected by the time the executor runs.
        builder.addCommonParams(reference.get());

        final String accessToken = getSessionToken(reference.get());
        RequestParams headers = new RequestParams();
        RequestBuilder headerBuilder = new RequestBuilder(headers);
        // The device token header is sent empty here, unlike in init and refreshToken.
        headerBuilder.addAuthHeaders(accessToken, "");

        HttpRequesterFactory.create(url).get(url, params.toMap(), headers.toMap(), new HttpCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onSuccess(int statusCode, String content, String requestUrl) {

                OpenAccountSdkLog.debug(content);
                try {
                    OpenAccountAuthenticationRoot root = GsonUtils.fromJson(content, OpenAccountAuthenticationRoot.class);
                    Activity activity = reference.get();
                    if (root != null) {
                        OpenAccountMeta meta = root.getMeta();
                        if (meta != null) {
                            if (meta.getCode() == 0) {
                                OpenAccountAuthenticationRoot.Response response = root.getResponse();
                                if (response != null) {
                                    // Success codes are chosen as follows. Audit info present
                                    // gives 1 even when a card exists. Card type "1" gives 0. Any
                                    // other card type gives 0 with a usable birthday and 5 without
                                    // one. No card gives 2.
                                    if (response.getAudit_info() != null) {
                                        // Birthday and age are left as they were in this case.
                                        notifyResult(listener, 0, 1);
                                    } else if (response.isHas_idcard()) {
                                        if ("1".equals(response.getIdcard_type())) {
                                            setBirthday(response.getBirthday());
                                            setAge(response.getAge());
                                            notifyResult(listener, 0, 0);
                                        } else {
                                            // Type 2 and any other card type: the server may send
                                            // the literal string "null" for a missing birthday, so
                                            // that case is treated as absent.
                                            if (response.getBirthday() != null && !TextUtils.isEmpty(response.getBirthday()) && !"null".equals(response.getBirthday())) {
                                                setBirthday(response.getBirthday());
                                                setAge(response.getAge());
                                                notifyResult(listener, 0, 0);
                                            } else {
                                                // The information screen opens only if the activity
                                                // is still alive, but code 5 is reported either way.
                                                if (activity != null) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            OpenAccountInformationActivity.startWithUserInfo(activity, accessToken,
                                                                    DeviceUtils.getUid(activity), DeviceUtils.getPhone(activity), getAccountInfo(activity),
                                                                    "birthday", listener);
                                                        }
                                                    });
                                                }
                                                notifyResult(listener, 0, 5);
                                            }
                                        }
                                    } else {
                                        notifyResult(listener, 0, 2);
                                    }
                                } else {
                                    // Code 0 with no response body reports convertErrorCode(-1),
                                    // which is 1002.
                                    notifyResult(listener, -1, convertErrorCode(-1));
                                }
                            } else {
                                // The server code is mapped, for example 10109 to 1001 and 500 to
                                // 1004. A null root or null meta reaches neither branch, so no
                                // result is sent.
                                notifyResult(listener, -1, convertErrorCode(meta.getCode()));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyResult(listener, -1, convertErrorCode(-1));
                }
            }

            @Override
            public void onError(int statusCode, String error) {
                // The transport status goes through the same mapping, so a 404 reports 1004.
                notifyResult(listener, -1, convertErrorCode(statusCode));
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Maps -1 to 1002, 2 to 1003, and the 10107 and 10109 to 10112 group to 1001. Every other
     * value, including 10108, becomes 1004.
     */
    private static int convertErrorCode(int i) {
        int code;

        switch (i) {
            case -1:
                code = 1002;
                break;
            case 2:
                code = 1003;
                break;
            case 10107:
            case 10109:
            case 10110:
            case 10111:
            case 10112:
                code = 1001;
                break;
            default:
                code = 1004;
                break;
        }
        return code;
    }

    /**
     * Posts to the main thread. resultCode -1 calls onFailed(status[0]) and 0 calls
     * onSuccess(status[0]). Any other resultCode, or an empty status array, delivers nothing, and
     * entries after the first are ignored.
     */
    public static void notifyResult(final OpenAccountListener listener, final int resultCode, final int... status) {
        if (listener == null) {
            return;
        }
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                switch (resultCode) {
                    case -1:
                        if (status.length > 0) {
                            listener.onFailed(status[0]);
                        }
                        break;
                    case 0:
                        if (status.length > 0) {
                            listener.onSuccess(status[0]);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Fetches the current user's information and stores it.
     */
    public static void fetchUserInfo(final Context context, String accessToken) {
        RequestParams params = new RequestParams();
        RequestBuilder builder = new RequestBuilder(params);
        // Only the host client id is sent as a parameter; the common parameters are not added
        // here.
        builder.setClientId(getHostClientId(context));

        RequestParams headers = new RequestParams();
        RequestBuilder builder1 = new RequestBuilder(headers);
        // The device token header is left empty; the access token passed in authorises the call.
        builder1.addAuthHeaders(accessToken, "");

        String url = ApiHosts.getBaseUrl(getEnvironment()) + "internal/users/show_current.json";
        HttpRequesterFactory.create(url).post(url, params.toMap(), headers.toMap(), new HttpCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onSuccess(int statusCode, String content, String extra) {
                // Only a 200 answer is stored; errors and other statuses leave the saved user JSON
                // unchanged.
                if (statusCode == 200) {
                    OpenAccountSdkLog.debug(content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // The body's "response" field is read as a string and parsed again as an
                        // object. If its "user" field is absent, optString returns "" and that
                        // empty string is saved.
                        String response = jsonObject.optString("response");
                        JSONObject jsonObject1 = new JSONObject(response);
                        String user = jsonObject1.optString("user");
                        AccountStorage.saveUserJson(context, user);
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onError(int statusCode, String error) {

            }

            @Override
            public void onFinish() {
            }
        });
    }

    public static void checkLoginState(final Context context, final OpenAccountListener2 listener) {
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The stored token is read on the executor. An empty token posts onLoginFailure to
                // the main thread; otherwise the listener is handed to
                // TokenInfoRequester.validateAccessToken.
                String accessToken = getSessionToken(context);
                if (TextUtils.isEmpty(accessToken)) {
                    if (listener != null) {
                        MainHandler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoginFailure();
                            }
                        });
                    }
                } else {
                    TokenInfoRequester.validateAccessToken(context, accessToken, listener);
                }
            }
        });
    }
}
