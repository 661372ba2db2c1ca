package com.renvozo.library.openaccount.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvozo.library.openaccount.bean.OpenAccountTokenRoot;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.OpenAccountUserRoot;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.utils.GsonUtils;
import com.renvozo.stub.server.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Account requests built by RequestBuilder, sent through HttpRequesterFactory in debug mode (env 1)
 * to the account-server stand-in, and read back into beans.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestTest {
    private static final String CC = "+86";
    private final Context context = RuntimeEnvironment.getApplication();
    private final String base = ApiHosts.getBaseUrl(1);

    @Before
    public void setUp() throws Exception {
        AccountServer.startAsProxy();
    }

    private static class Reply implements HttpRequester.HttpCallback {
        String body;
        int error;

        @Override public void onStart() { }
        @Override public void onConnected() { }
        @Override public void onSuccess(int code, String response, String url) { body = response; }
        @Override public void onError(int code, String error) { this.error = code; }
        @Override public void onFinish() { }
    }

    private String post(String url, RequestParams params, String sid) {
        RequestParams headers = new RequestParams();
        new RequestBuilder(headers).addAuthHeaders("", sid);
        Reply reply = new Reply();
        HttpRequesterFactory.create(url).post(url, params.toMap(), headers.toMap(), reply);
        assertEquals(0, reply.error);
        return reply.body;
    }

    private OpenAccountUserRoot sendSmsCode(String path, String phone, String purpose, String sid) {
        RequestParams params = new RequestParams();
        new RequestBuilder(params).addCommonParams(context).setPhone(phone).setCountryCode(CC)
                .setPurpose(purpose).setCaptcha("");
        return GsonUtils.fromJson(post(base + path, params, sid), OpenAccountUserRoot.class);
    }

    /** Registers through the server's own endpoints: register SMS code, then the "phone" grant. */
    private OpenAccountUserResponse register(String phone, String password) {
        assertEquals(0, sendSmsCode("internal/common/text_verify_code.json", phone, "register", phone).getMeta().getCode());
        RequestParams params = new RequestParams();
        new RequestBuilder(params).addCommonParams(context).setPhone(phone).setCountryCode(CC).setPassword(password)
                .setSmsCode(AccountServer.lastSmsCode(CC, phone)).setGrantType("phone");
        return GsonUtils.fromJson(post(base + "/oauth/access_token.json?oauth_grant_type=sdk", params, phone),
                OpenAccountUserRoot.class).getResponse();
    }

    @Test
    public void passwordLoginAnswersTokensAndUser() {
        register("13800000001", "secret1");
        RequestParams params = new RequestParams();
        new RequestBuilder(params).addCommonParams(context).setPhone("13800000001").setCountryCode(CC)
                .setPassword("secret1").setCaptcha("");

        OpenAccountUserRoot root = GsonUtils.fromJson(
                post(base + "/oauth/access_token.json?oauth_grant_type=sdk", params, "device"), OpenAccountUserRoot.class);

        assertEquals(0, root.getMeta().getCode());
        OpenAccountUserResponse response = root.getResponse();
        assertNotNull(response.getUid());
        assertNotNull(response.getAccess_token());
        assertTrue(response.getRefresh_time() > System.currentTimeMillis() / 1000);
        assertEquals("13800000001", response.getUser().getPhone());
    }

    @Test
    public void smsCodeIsSentThenCaptchaIsAskedFor() {
        OpenAccountUserRoot first = sendSmsCode("internal/common/login_verify_code.json", "13800000002", "", "sms-device");
        OpenAccountUserRoot second = sendSmsCode("internal/common/login_verify_code.json", "13800000003", "", "sms-device");

        assertEquals(0, first.getMeta().getCode());
        assertNotNull(AccountServer.lastSmsCode(CC, "13800000002"));
        assertEquals(10114, second.getMeta().getCode());
        assertTrue(second.getMeta().getMsg().length() > 0);
    }

    @Test
    public void tokenCheckAcceptsIssuedTokenOnly() {
        String token = register("13800000004", "secret4").getAccess_token();

        assertEquals(0, checkToken(token).getMeta().getCode());
        assertEquals(1001, checkToken(token + "0").getMeta().getCode());
    }

    private OpenAccountTokenRoot checkToken(String token) {
        RequestParams params = new RequestParams();
        params.put("access_token", token);
        String url = base + "open/token/info.json";
        Reply reply = new Reply();
        HttpRequesterFactory.create(url).get(url, params.toMap(), null, reply);
        return GsonUtils.fromJson(reply.body, OpenAccountTokenRoot.class);
    }
}
