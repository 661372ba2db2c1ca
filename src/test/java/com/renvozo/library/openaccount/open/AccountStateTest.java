package com.renvozo.library.openaccount.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.utils.AccountStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login state kept by the account SDK: a login reply stored encrypted through MtSecret, the token
 * check against the stand-in clearing a rejected login, and the token refresh at init (reading a
 * stored login back and a valid token check are driven through the game SDK in GameSdkTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStateTest {
    private Context context;

    /**
     * Keeps the last login callback. event starts empty, so a test can wait until either callback
     * has run.
     */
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
        // The password is pass- plus the phone, and the reply is saved as if the user had just
        // logged in.
        OpenAccountUserResponse response = AccountTestSupport.register(phone, "pass-" + phone);
        AccountStorage.saveLoginResponse(context, response);
        return response;
    }

    @Test
    public void loginIsStoredEncryptedAndARejectedTokenClearsIt() {
        OpenAccountUserResponse response = logIn("13200000002");
        // The stored token must differ from the plain one in the reply.
        assertNotEquals(response.getAccess_token(), AccountStorage.getCurrentAccessToken(context));
        assertTrue(MTOpenAccount.getAccountInfo(context).contains("13200000002"));

        // Appending x makes a token the server holds no session for, so its token check answers
        // 1001. Locally the account still counts as logged in until that check runs.
        AccountStorage.saveAccessToken(context, response.getAccess_token() + "x", response.getExpires_at(), 0);
        assertTrue(MTOpenAccount.isLoggedIn(context));
        final Recorder rejected = new Recorder();
        MTOpenAccount.loginInBackground(context, rejected);
        AccountTestSupport.await(() -> !rejected.event.isEmpty());
        assertEquals("failure", rejected.event);
        assertFalse(MTOpenAccount.isLoggedIn(context));
    }

    @Test
    public void expiringTokenIsRefreshedAtInit() {
        OpenAccountUserResponse response = logIn("13200000003");
        // Sets the expiry to 60 seconds from now, in seconds, against the seven days the server
        // grants, so init finds a token near its end.
        AccountStorage.saveAccessToken(context, response.getAccess_token(), System.currentTimeMillis() / 1000 + 60, 0);

        MTOpenAccount.initSdk(context, "test-client", "test-secret", "test");

        // A refresh issues a new session, so the test waits until the session token differs from
        // the one registered.
        AccountTestSupport.await(() -> !response.getAccess_token().equals(MTOpenAccount.getSessionToken(context)));
        assertTrue(MTOpenAccount.isLoggedIn(context));
        assertEquals(response.getUid(), MTOpenAccount.getUserId(context));
    }
}
