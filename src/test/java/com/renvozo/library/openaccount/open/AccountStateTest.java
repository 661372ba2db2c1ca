package com.renvozo.library.openaccount.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Login state kept by the account SDK: a login reply stored and read back through MtSecret, the token
 * check against the stand-in, and the token refresh at init.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStateTest {
    private Context context;

    private static class Recorder extends OpenAccountListener2 {
        String event = "";

        @Override
        public void onLoginSuccess() {
            event = "success";
        }

        @Override
        public void onLoginFailure() {
            event = "failure";
        }
    }

    @Before
    public void setUp() throws Exception {
        context = AccountTestSupport.init();
    }

    private OpenAccountUserResponse logIn(String phone) {
        OpenAccountUserResponse response = AccountTestSupport.register(phone, "pass-" + phone);
        AccountStorage.saveLoginResponse(context, response);
        return response;
    }

    @Test
    public void loginReplyIsStoredEncryptedAndReadBack() {
        OpenAccountUserResponse response = logIn("13200000001");

        assertTrue(MTOpenAccount.isLoggedIn(context));
        assertEquals(response.getUid(), MTOpenAccount.getUserId(context));
        assertEquals(response.getAccess_token(), MTOpenAccount.getSessionToken(context));
        assertNotEquals(response.getAccess_token(), AccountStorage.getCurrentAccessToken(context));
        assertTrue(MTOpenAccount.getAccountInfo(context).contains("13200000001"));
        List<MTOpenAccount.UserAccount> history = DeviceUtils.getUidIdList(context);
        assertEquals(response.getUid(), history.get(0).getUid());
        assertEquals("13200000001", history.get(0).getPhone());
        assertEquals(response.getUser().getScreen_name(),
                AccountStorage.getHistoryBean(context, response.getUid()).getName());
    }

    @Test
    public void tokenCheckKeepsValidLoginAndClearsRejectedOne() {
        OpenAccountUserResponse response = logIn("13200000002");
        final Recorder valid = new Recorder();
        MTOpenAccount.loginInBackground(context, valid);
        AccountTestSupport.await(() -> !valid.event.isEmpty());
        assertEquals("success", valid.event);
        assertTrue(MTOpenAccount.isLoggedIn(context));

        AccountStorage.saveAccessToken(context, response.getAccess_token() + "x", response.getExpires_at(), 0);
        final Recorder rejected = new Recorder();
        MTOpenAccount.loginInBackground(context, rejected);
        AccountTestSupport.await(() -> !rejected.event.isEmpty());
        assertEquals("failure", rejected.event);
        assertFalse(MTOpenAccount.isLoggedIn(context));
    }

    @Test
    public void expiringTokenIsRefreshedAtInit() {
        OpenAccountUserResponse response = logIn("13200000003");
        AccountStorage.saveAccessToken(context, response.getAccess_token(), System.currentTimeMillis() / 1000 + 60, 0);

        MTOpenAccount.initSdk(context, "test-client", "test-secret", "test");

        AccountTestSupport.await(() -> !response.getAccess_token().equals(MTOpenAccount.getSessionToken(context)));
        assertTrue(MTOpenAccount.isLoggedIn(context));
        assertEquals(response.getUid(), MTOpenAccount.getUserId(context));
    }
}
