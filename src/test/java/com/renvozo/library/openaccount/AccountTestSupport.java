/*
 * Collects the steps the account tests share. These are bringing up the AccountServer proxy and
 * the open-account SDK, registering users by calling the server's HTTP endpoints directly, and
 * waiting until background work and main-looper posts are done. register expects init to have run,
 * because it posts to the base URL of environment 1, which init selects, and reads the SMS code
 * the started server recorded. await is the one waiting primitive: it idles the main looper on
 * every pass, so callbacks posted there run while the test polls.
 */
package com.renvozo.library.openaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.OpenAccountUserRoot;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.GsonUtils;
import com.renvozo.stub.server.AccountServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the account tests: the stand-in server, the SDK in debug mode, users made through
 * the server's own endpoints, and waiting for background requests.
 */
public final class AccountTestSupport {
    public static final String CC = "+86";
    /**
     * Bumped on every register call and put into that call's device id, so each registration is
     * sent with a different sid.
     */
    private static int devices;

    private AccountTestSupport() {
    }

    /** Starts the stand-in (http proxy) and inits the SDK in debug mode, as a host game does. */
    public static Context init() throws java.io.IOException {
        AccountServer.startAsProxy();
        Context context = RuntimeEnvironment.getApplication();
        DeviceUtils.setCountry(context, CC);
        // Environment 1 is the one register builds its URLs from, through ApiHosts.getBaseUrl(1).
        MTOpenAccount.setEnvironment(1);
        MTOpenAccount.initSdk(context, "test-client", "test-secret", "test");
        awaitBackgroundWork();
        return context;
    }

    /** Waits until the SDK's background executor has run all it was given (init, refresh, requests). */
    public static void awaitBackgroundWork() {
        // Assumes the SDK executor is a ThreadPoolExecutor; the cast throws otherwise.
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) ExecutorUtils.getExecutor();
        // Both checks are needed, because an empty queue alone still allows a task that is
        // running.
        await(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
    }

    /** Registers a user through the stand-in's SMS code and "phone" grant, and saves its profile once. */
    public static OpenAccountUserResponse register(String phone, String password) {
        Context context = RuntimeEnvironment.getApplication();
        // The same sid goes with all three requests of this registration.
        String sid = "device-" + (++devices) + "-" + phone;
        String base = ApiHosts.getBaseUrl(1);
        RequestParams params = new RequestParams();
        new RequestBuilder(params).addCommonParams(context).setPhone(phone).setCountryCode(CC)
                .setPurpose("register").setCaptcha("");
        // Asks the server for a register SMS code. The reply is not read, since the code is taken
        // from AccountServer below.
        post(base + "internal/common/text_verify_code.json", params, "", sid);
        params = new RequestParams();
        new RequestBuilder(params).addCommonParams(context).setPhone(phone).setCountryCode(CC).setPassword(password)
                .setSmsCode(AccountServer.lastSmsCode(CC, phone)).setGrantType("phone");
        // Exchanges phone, password and SMS code for a token through the phone grant. A meta code
        // of 0 means success.
        OpenAccountUserRoot root = GsonUtils.fromJson(post(base + "/oauth/access_token.json?oauth_grant_type=sdk",
                params, "", sid), OpenAccountUserRoot.class);
        assertEquals(0, root.getMeta().getCode());
        params = new RequestParams();
        new RequestBuilder(params).addCommonParams(context);
        // Profile update sent with the new token. Its reply replaces the grant's and is what
        // callers get, user fields and token included.
        root = GsonUtils.fromJson(post(base + "internal/users/update.json", params, root.getResponse().getAccess_token(), sid),
                OpenAccountUserRoot.class);
        assertEquals(0, root.getMeta().getCode());
        return root.getResponse();
    }

    /**
     * Sends the auth headers built from token and sid, and returns the body that onSuccess stored,
     * or null if only onError ran. It reads the result right after post returns, so it depends on
     * the callback running inside post.
     */
    private static String post(String url, RequestParams params, String token, String sid) {
        RequestParams headers = new RequestParams();
        new RequestBuilder(headers).addAuthHeaders(token, sid);
        final String[] body = new String[1];
        HttpRequesterFactory.create(url).post(url, params.toMap(), headers.toMap(), new HttpRequester.HttpCallback() {
            @Override public void onStart() { }
            @Override public void onConnected() { }
            @Override public void onSuccess(int code, String response, String u) { body[0] = response; }
            @Override public void onError(int code, String error) { }
            @Override public void onFinish() { }
        });
        return body[0];
    }

    /** Runs the main looper until the condition holds (background requests post back to it). */
    public static void await(Callable<Boolean> condition) {
        // A ten-second deadline, measured in wall-clock milliseconds.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // A short pause between polls lets background threads make progress.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition or an interrupted sleep fails the test at once
            // instead of retrying.
            throw new AssertionError(e);
        }
        fail("condition not reached in time");
    }
}
