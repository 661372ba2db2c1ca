/*
 * Drives OpenAccountLoginActivity and OpenAccountSMSActivity under Robolectric as a user would,
 * against the AccountServer proxy. setUp sets a device token and runs AccountTestSupport.init.
 * Each test then registers a phone where needed and opens the login screen from a bare host
 * activity with that phone filled in. From there it submits a password or switches to SMS login.
 * Results are read from the listener flags in told, from stored account data, and from text found
 * in views and dialogs with find.
 */
package com.renvozo.library.openaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.open.OpenAccountListener2;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.stub.server.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login screen and the SMS login screen driven as a user does, against the account-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * told[0] is set by onLoginSuccess, and told[1] by onLoginClosed.
     */
    private final boolean[] told = new boolean[2];
    private final OpenAccountListener2 listener = new OpenAccountListener2() {
        @Override public void onLoginSuccess() { told[0] = true; }
        @Override public void onLoginClosed() { told[1] = true; }
    };
    private Activity host;

    @Before
    public void setUp() throws Exception {
        DeviceUtils.setUnloginToken(context, "login-screens-device");
        AccountTestSupport.init();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private OpenAccountLoginActivity openLogin(String phone) {
        // start fires the intent with the listener, and the screen runs once it is built from that
        // intent.
        OpenAccountLoginActivity.start(host, listener);
        OpenAccountLoginActivity login = Robolectric.buildActivity(OpenAccountLoginActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ((AccountClearEditText) login.findViewById(R.id.account_login_phone_et)).setText(phone);
        return login;
    }

    private static void submit(OpenAccountLoginActivity login, String password) throws InterruptedException {
        ((AccountClearEditText) login.findViewById(R.id.account_login_password_et)).setText(password);
        Thread.sleep(550);
        login.findViewById(R.id.account_login_btn).performClick();
    }

    /**
     * Searches depth first, parent before children. Returns the first text view whose text
     * contains the given text, or null when none does.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False when there is no latest dialog or it is not showing, so the await calls keep
        // polling.
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void passwordLoginTellsListenerAndShowsClient() throws Exception {
        AccountTestSupport.register("13900000001", "pass01");
        final OpenAccountLoginActivity login = openLogin("13900000001");
        // The label fills in with the client id passed to initSdk only after some asynchronous
        // step, so it is awaited.
        AccountTestSupport.await(() -> "test-client".equals(
                ((TextView) login.findViewById(R.id.account_other_icon_tv)).getText().toString()));

        submit(login, "pass01");

        AccountTestSupport.await(() -> told[0]);
        assertTrue(login.isFinishing());
        assertEquals("13900000001", DeviceUtils.getPhone(context));
        // A non-empty stored token shows that the login was saved.
        assertTrue(AccountStorage.getCurrentAccessToken(context).length() > 0);
    }

    @Test
    public void wrongPasswordShowsErrorThenDialogThenCaptcha() throws Exception {
        AccountTestSupport.register("13900000002", "pass02");
        final OpenAccountLoginActivity login = openLogin("13900000002");
        final View bar = login.findViewById(R.id.account_common_message_fl);

        submit(login, "wrong");
        // The first wrong password only shows a message in the bar.
        AccountTestSupport.await(() -> shows(bar, "手机号或密码错误"));
        submit(login, "wrong");
        // The second wrong password shows a dialog with the phone/password error string.
        AccountTestSupport.await(() -> dialogShows(login.getString(R.string.account_login_phone_password_error)));
        ShadowDialog.getLatestDialog().dismiss();
        // Even with the right password, the third attempt makes the screen load a captcha image,
        // show the captcha row and prompt for it.
        submit(login, "pass02");
        final ImageView captcha = (ImageView) login.findViewById(R.id.account_phone_code_refresh_iv);
        AccountTestSupport.await(() -> captcha.getDrawable() != null);

        assertEquals(View.VISIBLE, login.findViewById(R.id.account_phone_capture_rl).getVisibility());
        assertTrue(shows(bar, "请输入图形验证码"));
        ((OpenAccountTitleLayout) login.findViewById(R.id.account_login_back_layout)).getChildAt(0).performClick();
        assertTrue(told[1]);
        assertTrue(login.isFinishing());
    }

    @Test
    public void smsLoginSendsCodeAndGoesToVerification() throws Exception {
        // This phone is never registered, yet SMS login still sends it a code.
        OpenAccountLoginActivity login = openLogin("13900000003");
        login.findViewById(R.id.account_login_message_tv).performClick();
        Intent smsIntent = shadowOf(login).getNextStartedActivity();
        OpenAccountSMSActivity sms = Robolectric.buildActivity(OpenAccountSMSActivity.class, smsIntent).setup().get();

        Thread.sleep(550);
        sms.findViewById(R.id.account_sms_btn).performClick();
        // The confirm dialog shows the country code and phone before the code is sent.
        assertTrue(dialogShows("+86 13900000003"));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sms.getString(R.string.account_common_sure)).performClick();

        final Intent[] next = new Intent[1];
        // Assigning inside the condition keeps the intent, because getNextStartedActivity hands
        // each one out only once.
        AccountTestSupport.await(() -> (next[0] = shadowOf(sms).getNextStartedActivity()) != null);
        assertEquals(OpenAccountVerifyPhoneActivity.class.getName(), next[0].getComponent().getClassName());
        // EXTRA_FROM is 2 on the SMS login path.
        assertEquals(2, next[0].getIntExtra("EXTRA_FROM", 0));
        assertEquals("13900000003", next[0].getStringExtra("EXTRA_PHONE"));
        assertEquals("+86", next[0].getStringExtra("EXTRA_COUNTRY"));
        // The server recorded a code for this phone, so the send reached it.
        assertNotNull(AccountServer.lastSmsCode("+86", "13900000003"));
    }
}
