/*
 * Drives the register flow through real activities under Robolectric. The register screen's
 * confirm dialog starts the phone verification screen. That screen's code check then leads to the
 * profile form for a new phone, or to the register-main screen for a known one. Each step builds
 * the next activity from the intent the previous one started. SMS codes are read back from
 * AccountServer's in-memory record, and login is observed through the listener set in setUp, whose
 * flag the tests poll.
 */
package com.renvozo.library.openaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.open.OpenAccountListener2;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.stub.server.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Register, phone verification and register-main screens driven as a user would, against the
 * account-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterScreensTest {
    /**
     * Static, so it keeps counting across the tests of this class and gives each setUp a new MAC
     * suffix: the first gets 01 and the tenth gets 0a, from the %02x format.
     */
    private static int devices;
    private Context context;
    /**
     * Set only by the listener from setUp. The tests wait on it with await instead of reading it
     * once.
     */
    private boolean loginSuccess;

    /** Each test is a user on a device of their own, so no earlier SMS from this device asks for a captcha. */
    @Before
    public void setUp() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:13:70:00:00:" + String.format("%02x", ++devices));
        context = AccountTestSupport.init();
        // Blocks until DeviceUtils reports a non-empty unlogin token, so no screen is driven
        // before that token exists.
        AccountTestSupport.await(() -> !DeviceUtils.getUnloginToken(context).isEmpty());
        AccountCallbackHolder.setListener(new OpenAccountListener2() {
            @Override
            public void onLoginSuccess() {
                loginSuccess = true;
            }
        });
    }

    /** Phone and password on the register screen, "确定" in the confirm dialog; the verification screen it opens. */
    private OpenAccountVerifyPhoneActivity openVerifyScreen(String phone) {
        OpenAccountRegisterActivity register = Robolectric.buildActivity(OpenAccountRegisterActivity.class).setup().get();
        ((AccountClearEditText) register.findViewById(R.id.account_register_phone_et)).setText(phone);
        ((AccountClearEditText) register.findViewById(R.id.account_register_password_et)).setText("pass1234");
        register.findViewById(R.id.account_register_btn).performClick();
        // performClick returns true only when the view has a click listener, so this also fails if
        // the matching text sits on a view that does nothing. If findText finds no match it
        // returns null, and this line then throws.
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick());
        // The intent the register screen started. The test pins its EXTRA_FROM to 3, and the
        // verification screen is built from this same intent so it sees every extra.
        Intent next = awaitStarted(register);
        assertEquals(3, next.getIntExtra("EXTRA_FROM", 0));
        return Robolectric.buildActivity(OpenAccountVerifyPhoneActivity.class, next).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the one-element array keeps the
     * first non-null one the lambda sees. The lambda cannot assign a plain local.
     */
    private static Intent awaitStarted(android.app.Activity activity) {
        Intent[] next = new Intent[1];
        AccountTestSupport.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void submitCode(OpenAccountVerifyPhoneActivity verify, String code) {
        ((AccountClearEditText) verify.findViewById(R.id.account_phone_phone_et)).setText(code);
        verify.findViewById(R.id.account_phone_btn).performClick();
    }

    /**
     * Depth-first search, in child order, for the first TextView whose text equals the given
     * string; null when none matches. A view that is not a ViewGroup ends its branch, because the
     * loop condition fails at once.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void newPhoneRegistersAndIsLoggedIn() throws Exception {
        // Each test uses a phone of its own, since the server keeps users and SMS codes in static
        // maps.
        String phone = "13700000001";
        OpenAccountVerifyPhoneActivity verify = openVerifyScreen(phone);
        // Uses the code the server recorded for this phone, so the check on the verification
        // screen passes.
        submitCode(verify, AccountServer.lastSmsCode(AccountTestSupport.CC, phone));
        Intent next = awaitStarted(verify);
        assertEquals(OpenAccountInformationActivity.class.getName(), next.getComponent().getClassName());
        OpenAccountInformationActivity profile = Robolectric.buildActivity(OpenAccountInformationActivity.class, next).setup().get();
        ((EditText) profile.findViewById(R.id.account_info_name_et)).setText("新用户");
        Thread.sleep(550);
        profile.findViewById(R.id.account_info_btn).performClick();
        AccountTestSupport.await(() -> loginSuccess);
        assertTrue(OpenAccountManager.isLoggedIn(context));
        assertEquals(phone, DeviceUtils.getPhone(context));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void registeredPhoneLandsOnRegisterMainAndLogsIn() {
        String phone = "13700000002";
        String uid = AccountTestSupport.register(phone, "old-pass").getUid();
        // The server refuses a second SMS to the same phone within 60 seconds of the last one
        // (sendSms compares millis against 60 * 1000). Moving its clock 61 seconds means no SMS
        // sent while registering blocks the one the register screen asks for.
        AccountServer.passTime(61);
        OpenAccountVerifyPhoneActivity verify = openVerifyScreen(phone);
        submitCode(verify, AccountServer.lastSmsCode(AccountTestSupport.CC, phone));
        Intent next = awaitStarted(verify);
        assertEquals(OpenAccountRegisterMainActivity.class.getName(), next.getComponent().getClassName());
        OpenAccountRegisterMainActivity main = Robolectric.buildActivity(OpenAccountRegisterMainActivity.class, next).setup().get();
        // The server names a user 用户 followed by the uid when it creates one, for example 用户100001
        // for the first, and this screen is expected to show that name.
        assertEquals("用户" + uid, ((TextView) main.findViewById(R.id.account_register_main_name_tv)).getText().toString());
        main.findViewById(R.id.account_register_main_login).performClick();
        AccountTestSupport.await(() -> loginSuccess);
        assertEquals(uid, MTOpenAccount.getUserId(context));
    }

    @Test
    public void wrongCodeShowsItsMessage() {
        OpenAccountVerifyPhoneActivity verify = openVerifyScreen("13700000003");
        // Server codes are 100000 plus a random number below 900000, so they run from 100000 to
        // 999999 and 000000 never matches. checkSms then answers 20161 with 短信验证码错误.
        submitCode(verify, "000000");
        AccountTestSupport.await(() -> findText(verify.findViewById(R.id.account_common_message_fl), "短信验证码错误") != null);
        // No next activity may have started, and neither the listener nor the manager may report a
        // login.
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertFalse(loginSuccess || OpenAccountManager.isLoggedIn(context));
    }
}
