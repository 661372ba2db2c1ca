/*
 * Drives the forgotten-password flow through real activities under Robolectric against
 * AccountServer, as a user would. Each test opens the forget screen with a prefilled phone and
 * reads the captcha the server last issued for the device's unlogin token. It then submits the
 * form, answers the dialog that follows and builds the next screen from the intent that was
 * started. Private helpers share the steps: openForget and captcha set up the form, submitForget
 * fills and clicks, awaitNext and awaitMessage poll until a screen reacts, and click and find
 * locate dialog buttons by their visible text. setUp must run first, because the captcha lookup is
 * keyed on the unlogin token it waits for.
 */
package com.renvozo.library.openaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.stub.server.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Forgotten password (captcha, SMS code, new password), its form errors, and the complaint (appeal)
 * reached from it, driven as a user against the account-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetScreensTest {
    private static final String RESET_PHONE = "13600000001";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = AccountTestSupport.init();
        // The captcha helper looks up the code by the unlogin token, so each test waits here until
        // the device has one.
        AccountTestSupport.await(() -> !DeviceUtils.getUnloginToken(context).isEmpty());
    }

    @Test
    public void complaintIsSubmittedAndConfirmed() throws Exception {
        AccountTestSupport.register("13600000002", "pass2");
        OpenAccountForgetActivity forget = openForget("13600000002");
        submitForget(forget, captcha(forget));
        // Picking this dialog option after the submit leads to the complaint screen instead of SMS
        // verification, as the assertion below checks.
        click(ShadowDialog.getLatestDialog(), "手机号已停用");
        Intent next = awaitNext(forget);
        assertEquals(OpenAccountComplainActivity.class.getName(), next.getComponent().getClassName());

        OpenAccountComplainActivity complain = Robolectric.buildActivity(OpenAccountComplainActivity.class, next).setup().get();
        input(complain, R.id.account_complaint_phone_et).setText("13600000002");
        EditText text = complain.findViewById(R.id.account_complaint_et);
        // 600 copies of one character are typed, but the field keeps only 500 and the counter
        // reads 500/500, so longer input is cut rather than rejected.
        text.setText(new String(new char[600]).replace('\0', '号'));
        assertEquals(500, text.length());
        assertEquals("500/500", ((TextView) complain.findViewById(R.id.account_complaint_num_tv)).getText().toString());
        Thread.sleep(550);
        complain.findViewById(R.id.account_complaint_btn).performClick();

        // find returns null while there is no dialog or no matching label, so this polls until the
        // confirmation dialog appears.
        AccountTestSupport.await(() -> find(ShadowDialog.getLatestDialog(), "申诉已提交") != null);
        Dialog done = ShadowDialog.getLatestDialog();
        // The confirmation cannot be cancelled; only its button leads on to the login screen,
        // which also closes the complaint screen.
        assertFalse(shadowOf(done).isCancelable());
        click(done, "知道了");
        assertEquals(OpenAccountLoginActivity.class.getName(), awaitNext(complain).getComponent().getClassName());
        assertTrue(complain.isFinishing());
    }

    @Test
    public void emptyOrWrongFieldShowsItsMessage() throws Exception {
        // A five-digit default phone fails the phone check even though the correct captcha is
        // typed.
        OpenAccountForgetActivity forget = openForget("12345");
        String code = captcha(forget);
        input(forget, R.id.account_forget_capture_et).setText(code);
        Thread.sleep(550);
        forget.findViewById(R.id.account_forget_btn).performClick();
        // With null as the earlier text, any message ends the wait.
        assertEquals("请输入正确的手机号", awaitMessage(forget, null));

        input(forget, R.id.account_forget_phone_et).setText("13600000003");
        // The phone is now valid, and appending a digit makes the captcha wrong.
        submitForget(forget, code + "1");
        click(ShadowDialog.getLatestDialog(), "确定");
        // The phone message is passed as the earlier text, so the wait ends only when a different
        // message replaces it.
        assertEquals("图形验证码错误", awaitMessage(forget, "请输入正确的手机号"));
        // A wrong captcha empties the captcha field and starts no next screen.
        assertEquals("", input(forget, R.id.account_forget_capture_et).getText().toString());
        assertNull(shadowOf(forget).getNextStartedActivity());

        // When the set-password screen is opened directly with only a phone extra and no password
        // typed, its button starts disabled.
        Intent intent = new Intent(context, OpenAccountSetPassWordActivity.class).putExtra("phone", "13600000003");
        OpenAccountSetPassWordActivity setPassword = Robolectric.buildActivity(OpenAccountSetPassWordActivity.class, intent).setup().get();
        assertFalse(setPassword.findViewById(R.id.account_password_btn).isEnabled());
    }

    @Test
    public void passwordIsResetAndNewOneLogsIn() throws Exception {
        AccountTestSupport.register(RESET_PHONE, "old-pass1");
        // The server sends one SMS a minute per phone: let that minute pass.
        AccountServer.passTime(61);
        OpenAccountForgetActivity forget = openForget(RESET_PHONE);
        submitForget(forget, captcha(forget));
        click(ShadowDialog.getLatestDialog(), "确定");
        Intent next = awaitNext(forget);
        assertEquals(OpenAccountVerifyPhoneActivity.class.getName(), next.getComponent().getClassName());

        Activity verify = Robolectric.buildActivity(OpenAccountVerifyPhoneActivity.class, next).setup().get();
        // The code typed is the one AccountServer last recorded as sent to this country code and
        // phone.
        input(verify, R.id.account_phone_phone_et).setText(AccountServer.lastSmsCode(AccountTestSupport.CC, RESET_PHONE));
        verify.findViewById(R.id.account_phone_btn).performClick();
        next = awaitNext(verify);
        assertEquals(OpenAccountSetPassWordActivity.class.getName(), next.getComponent().getClassName());

        OpenAccountSetPassWordActivity setPassword = Robolectric.buildActivity(OpenAccountSetPassWordActivity.class, next).setup().get();
        input(setPassword, R.id.account_password_password_et).setText("new-pass1");
        Thread.sleep(550);
        setPassword.findViewById(R.id.account_password_btn).performClick();
        // Saving the new password is asynchronous, so the test polls for the success dialog before
        // pressing its button.
        AccountTestSupport.await(() -> find(ShadowDialog.getLatestDialog(), "设置成功") != null);
        click(ShadowDialog.getLatestDialog(), "返回登录");
        next = awaitNext(setPassword);
        // Going back to login closes the set-password screen.
        assertTrue(setPassword.isFinishing());

        OpenAccountLoginActivity login = Robolectric.buildActivity(OpenAccountLoginActivity.class, next).setup().get();
        input(login, R.id.account_login_phone_et).setText(RESET_PHONE);
        input(login, R.id.account_login_password_et).setText("new-pass1");
        Thread.sleep(550);
        login.findViewById(R.id.account_login_btn).performClick();
        // A successful login finishes the login screen and leaves a non-empty access token in
        // storage.
        AccountTestSupport.await(login::isFinishing);
        assertFalse(AccountStorage.getCurrentAccessToken(context).isEmpty());
    }

    /**
     * The default_phone extra prefills the phone field, so the tests type only the captcha unless
     * they change the phone.
     */
    private OpenAccountForgetActivity openForget(String phone) {
        Intent intent = new Intent(context, OpenAccountForgetActivity.class).putExtra("default_phone", phone);
        return Robolectric.buildActivity(OpenAccountForgetActivity.class, intent).setup().get();
    }

    /** Waits for the captcha image and reads it, as the user does. */
    private String captcha(Activity activity) {
        // The refresh image gets a drawable only after the captcha has been fetched, so once it is
        // there the server has issued a captcha for this token.
        ImageView image = activity.findViewById(R.id.account_forget_code_refresh_iv);
        AccountTestSupport.await(() -> image.getDrawable() != null);
        return AccountServer.lastCaptcha(DeviceUtils.getUnloginToken(context));
    }

    private static void submitForget(Activity forget, String captcha) throws InterruptedException {
        input(forget, R.id.account_forget_capture_et).setText(captcha);
        Thread.sleep(550);
        forget.findViewById(R.id.account_forget_btn).performClick();
    }

    /**
     * Form fields are AccountClearEditText wrappers, and text must go into their inner input view.
     */
    private static EditText input(Activity activity, int id) {
        return ((AccountClearEditText) activity.findViewById(id)).getInputView();
    }

    private static Intent awaitNext(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so the first non-null
        // read is kept in the one-element array that the lambda can write to.
        AccountTestSupport.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The text of the message bar once it differs from the one shown before. */
    private static String awaitMessage(Activity activity, String before) {
        ViewGroup bar = activity.findViewById(R.id.account_common_message_fl);
        String[] text = new String[1];
        AccountTestSupport.await(() -> {
            // The newest message is the last child of the bar; a non-text child or an empty bar
            // gives null and the wait goes on.
            View last = bar.getChildAt(bar.getChildCount() - 1);
            text[0] = last instanceof TextView ? ((TextView) last).getText().toString() : null;
            return text[0] != null && !text[0].equals(before);
        });
        return text[0];
    }

    private static void click(Dialog dialog, String label) {
        find(dialog, label).performClick();
    }

    private static View find(Dialog dialog, String label) {
        // A null dialog gives null, so callers polling through await can run before any dialog
        // exists; click, in contrast, needs the label to be present.
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), label);
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the label exactly; the
     * first match in child order wins, and null means no view matched.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
