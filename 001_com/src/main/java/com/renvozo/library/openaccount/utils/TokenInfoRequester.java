/*
 * Checks an access token against the server's token info endpoint and, if a listener is given,
 * reports the outcome to an OpenAccountListener2 on the main thread through MainHandler.
 * requestTokenInfo builds the GET request, and its callback decides the result. Meta code 0 means
 * valid, while any other parsed code, a parse failure or an HTTP error means failure. When
 * logOutOnError is set, certain meta codes, 4xx HTTP errors and parse failures can clear the
 * stored login through OpenAccountManager.clearLoginInfo. validateAccessToken always sets that
 * flag and passes no TokenCheckCallback.
 */
package com.renvozo.library.openaccount.utils;

import android.content.Context;

import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountTokenRoot;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.network.HttpRequester.HttpCallback;
import com.renvozo.library.openaccount.open.OpenAccountListener2;

/**
 * token的验证需要通过接口检查
 */
public class TokenInfoRequester {

    /**
     * Invoked on the HTTP callback's thread before listener.onLoginSuccess is posted to the main
     * thread.
     */
    public interface TokenCheckCallback {
        /**
         * Called only when the meta code is 0 and a listener was passed; with a null listener, a
         * valid token triggers nothing.
         */
        void onValid();
    }

    /**
     * Validation logs out when the token is rejected or the server refuses the request with a 4xx
     * status, provided a listener is given; a network failure keeps the login.
     */
    public static void validateAccessToken(Context ctx, String accessToken, OpenAccountListener2 listener) {
        requestTokenInfo(ctx, accessToken, true, listener, null);
    }

    public static void requestTokenInfo(final Context ctx, String accessToken, final boolean logOutOnError,
                                        final OpenAccountListener2 listener, final TokenCheckCallback callback) {
        // The token is sent as the access_token parameter, through params.toMap().
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);

        // The host depends on OpenAccountManager.getEnvironment(), so the same call can hit different
        // environments.
        final String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "open/token/info.json";

        // Every listener call below is posted through MainHandler rather than called directly, so
        // the listener runs on the main thread whatever thread the requester uses for these
        // callbacks.
        HttpRequesterFactory.create(url).get(url, params.toMap(), null, new HttpCallback() {
            // Connection setup is not reported to the listener.
            @Override
            public void onConnected() {

            }

            @Override
            public void onSuccess(int code, String msg, String success) {
                OpenAccountSdkLog.debug(msg);
                try {
                    // Any parsing error lands in the catch below and is treated as a failed check.
                    OpenAccountTokenRoot tokenRoot = GsonUtils.fromJson(msg, OpenAccountTokenRoot.class);
                    // A null root or meta ends the call silently, and neither onLoginSuccess nor
                    // onLoginFailure is posted.
                    if(null != tokenRoot) {
                        OpenAccountMeta meta = tokenRoot.getMeta();
                        if(null != meta) {

                            // Code 0 is the only value treated as a valid token.
                            if(0 == meta.getCode()) {
                                if(null != listener) {
                                    if(null != callback) {
                                        callback.onValid();
                                    }
                                    MainHandler.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onLoginSuccess();
                                        }
                                    });
                                }
                            } else {
                                // 清除登录状态
                                if(logOutOnError && (1001 == meta.getCode() ||
                                        1002 == meta.getCode() || 4001 == meta.getCode()) && null != ctx) {
                                    // Only these three codes, with logOutOnError and a context,
                                    // clear the login; any other non-zero code just reports
                                    // failure. Unlike the catch and onError paths, this clearing
                                    // does not depend on a listener.
                                    OpenAccountManager.clearLoginInfo(ctx);
                                }

                                if(null != listener) {
                                    MainHandler.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onLoginFailure();
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Also reached if callback.onValid throws, so an exception from the caller's
                    // callback is reported as a failure and, with logOutOnError, logs the user
                    // out.
                    e.printStackTrace();
                    if(null != listener) {
                        // 清除登录状态
                        if(logOutOnError && null != ctx) {
                            OpenAccountManager.clearLoginInfo(ctx);
                        }
                        MainHandler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoginFailure();
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                if(null != listener) {
                    // 清除登录状态; codes 1 to 4 are network failures, 5xx a server fault
                    if(logOutOnError && null != ctx && code >= 400 && code < 500) {
                        // For example, code 401 clears the login, while 503 or network failure
                        // code 2 keeps it and only posts onLoginFailure.
                        OpenAccountManager.clearLoginInfo(ctx);
                    }
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoginFailure();
                        }
                    });
                }
            }

            @Override
            public void onStart() {
                // onStart and onFinish are forwarded through the same handler, so the listener
                // receives them in the order the requester invokes them, relative to the result
                // callbacks.
                if(null != listener) {
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoginStart();
                        }
                    });
                }
            }

            @Override
            public void onFinish() {
                if(null != listener) {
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
}
