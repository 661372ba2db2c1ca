/*
 * Drives the account switch screen, OpenAccountToggleActivity, and the agreement screen,
 * OpenAccountUserAgreementActivity, under Robolectric. login registers a new phone and stores the
 * reply, so the latest login is the current account and heads the list. openSwitch calls
 * loginWithCallback, which starts the switch screen when an account is stored, and builds that
 * screen from the started intent. The listener records each callback in events, so a test can
 * assert the exact sequence. In these tests the list has two rows more than there are accounts (4
 * for two accounts, then 3 and 2 after removals), and rows are reached by their text through texts
 * and click.
 */
package com.renvozo.library.openaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountHistoryBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.open.LoginStateListener;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.widget.AccountClearEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The account switch screen opened through MTOpenAccount.loginWithCallback over accounts logged in
 * against the stand-in, and the user-agreement web page.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchScreensTest {
    /**
     * A static counter added to a fixed base, so every register call in a run uses a phone number
     * not used before.
     */
    private static int phones;
    /**
     * Callback names in call order, compared through toString, for example "[success]".
     */
    private final List<String> events = new ArrayList<>();
    private Context context;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        context = AccountTestSupport.init();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A user registered and logged in: the login reply stored as the login screen stores it. */
    private OpenAccountUserResponse login() {
        // Storing the reply as the login screen does makes this user current and adds it to the
        // device's account list.
        OpenAccountUserResponse response = AccountTestSupport.register(String.valueOf(13400000000L + ++phones), "pass1234");
        AccountStorage.saveLoginResponse(context, response);
        return response;
    }

    private OpenAccountToggleActivity openSwitch() {
        MTOpenAccount.loginWithCallback(host, new LoginStateListener() {
            @Override public void onLoginSuccess() { events.add("success"); }
            @Override public void onStillLoggedIn() { events.add("still"); }
            @Override public void onLogout() { events.add("logout"); }
        });
        Intent intent = shadowOf(host).getNextStartedActivity();
        // With an account stored, loginWithCallback opens the switch screen rather than the login
        // screen.
        assertEquals(OpenAccountToggleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OpenAccountToggleActivity.class, intent).setup().get();
    }

    private static ViewGroup list(Activity activity) {
        return activity.findViewById(R.id.account_toggle_history_list);
    }

    /** The text views under root whose text is exactly text, in layout order. */
    private static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            found.add((TextView) root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException when there are fewer than nth+1 matches, which fails the
     * test.
     */
    private static void click(View root, String text, int nth) {
        texts(root, text).get(nth).performClick();
    }

    /**
     * Confirms the latest dialog through its "确定" button. A dialog that is not showing fails the
     * check first.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getWindow().getDecorView(), "确定", 0);
    }

    /**
     * A row's first child is the text view holding the screen name, two spaces and the phone.
     */
    private static String rowText(ViewGroup list, int row) {
        return ((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(0)).getText().toString();
    }

    @Test
    public void listsAccountsLatestFirstAndReportsStateOnBack() {
        OpenAccountUserResponse a = login();
        OpenAccountUserResponse b = login();
        OpenAccountToggleActivity toggle = openSwitch();
        ViewGroup list = list(toggle);
        // Two accounts plus the two fixed rows, with the newer account b as row 0.
        assertEquals(4, list.getChildCount());
        assertEquals(b.getUser().getScreen_name() + "  " + b.getUser().getPhone(), rowText(list, 0));
        assertEquals(a.getUser().getScreen_name() + "  " + a.getUser().getPhone(), rowText(list, 1));
        // Back while an account is still current reports onStillLoggedIn and finishes the screen.
        toggle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("[still]", events.toString());
        assertTrue(toggle.isFinishing());
    }

    @Test
    public void switchesToAnotherAccountAfterTheTokenCheck() {
        final OpenAccountUserResponse a = login();
        login();
        final OpenAccountToggleActivity toggle = openSwitch();
        // Row 1 is the older account a. The screen only finishes once the token check has passed,
        // which is why the test waits.
        list(toggle).getChildAt(1).performClick();
        AccountTestSupport.await(() -> toggle.isFinishing());
        assertEquals(a.getUid(), OpenAccountManager.getUserId(context));
        assertEquals("[success]", events.toString());
    }

    @Test
    public void switchToARejectedTokenDropsTheAccountAndOpensLogin() {
        login();
        // A's stored token becomes one the server never issued.
        AccountStorage.saveAccessToken(context, "revoked", 0, 0);
        OpenAccountUserResponse b = login();
        final OpenAccountToggleActivity toggle = openSwitch();
        // Row 1 is the account whose token was replaced. The server rejects it, so the screen
        // drops that row (3 children left), removes the account and opens the login screen, while
        // b stays current.
        list(toggle).getChildAt(1).performClick();
        AccountTestSupport.await(() -> list(toggle).getChildCount() == 3);
        assertEquals(1, DeviceUtils.getUserAccounts(context).size());
        assertEquals(b.getUid(), DeviceUtils.getUserAccounts(context).get(0).getUid());
        assertEquals(OpenAccountLoginActivity.class.getName(),
                shadowOf(toggle).getNextStartedActivity().getComponent().getClassName());
        assertEquals(b.getUid(), OpenAccountManager.getUserId(context));
    }

    @Test
    public void addsAnAccountThroughTheLoginScreen() throws Exception {
        login();
        // Registered but not stored, so b is not in the list yet and has to come in through the
        // login screen.
        OpenAccountUserResponse b = AccountTestSupport.register(String.valueOf(13400000000L + ++phones), "pass1234");
        final OpenAccountToggleActivity toggle = openSwitch();
        click(list(toggle), "添加账号", 0);
        Activity loginScreen = Robolectric.buildActivity(OpenAccountLoginActivity.class,
                shadowOf(toggle).getNextStartedActivity()).setup().get();
        ((AccountClearEditText) loginScreen.findViewById(R.id.account_login_phone_et)).setText(b.getUser().getPhone());
        ((AccountClearEditText) loginScreen.findViewById(R.id.account_login_password_et)).setText("pass1234");
        Thread.sleep(550);
        loginScreen.findViewById(R.id.account_login_btn).performClick();
        // A login finished on the login screen also finishes the switch screen and reports
        // success.
        AccountTestSupport.await(() -> toggle.isFinishing());
        assertEquals("[success]", events.toString());
        assertEquals(b.getUid(), OpenAccountManager.getUserId(context));
        assertEquals(2, DeviceUtils.getUserAccounts(context).size());
        assertTrue(loginScreen.isFinishing());
    }

    @Test
    public void removesOtherAccountAtOnceAndCurrentOneAfterConfirm() {
        login();
        OpenAccountUserResponse b = login();
        OpenAccountToggleActivity toggle = openSwitch();
        // The right label switches on delete mode, and its text reads "完成" while deleting.
        toggle.findViewById(R.id.account_bottom_bar_right_label).performClick();
        assertEquals("完成", ((TextView) toggle.findViewById(R.id.account_bottom_bar_right_label)).getText().toString());
        // Index 1 is the older, non-current account. It goes without a dialog, and b remains.
        click(list(toggle), "删除", 1);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(b.getUid(), DeviceUtils.getUserAccounts(context).get(0).getUid());
        assertEquals(1, DeviceUtils.getUserAccounts(context).size());
        // Removing the current account asks first. After confirming, nobody is logged in, only the
        // two fixed rows remain, and the stored account list becomes null rather than empty.
        click(list(toggle), "删除", 0);
        confirm();
        assertEquals("", OpenAccountManager.getUserId(context));
        assertEquals(2, list(toggle).getChildCount());
        assertNull(DeviceUtils.getUserAccounts(context));
    }

    @Test
    public void eachDeleteConfirmRemovesItsOwnAccount() {
        OpenAccountUserResponse a = login();
        OpenAccountUserResponse b = login();
        // With no current user, each remove request below is passed true as its second argument
        // and shows a confirm dialog. The test checks that the second confirm removes the second
        // account, not the first one again.
        OpenAccountManager.clearLoginInfo(context);
        OpenAccountToggleActivity toggle = openSwitch();
        OpenAccountHistoryBean first = AccountStorage.getHistoryBean(context, a.getUid());
        // The bean read from storage is given its uid explicitly before it is passed in.
        first.setUid(a.getUid());
        OpenAccountHistoryBean second = AccountStorage.getHistoryBean(context, b.getUid());
        second.setUid(b.getUid());
        toggle.onAccountRemoveRequest(first, true);
        confirm();
        toggle.onAccountRemoveRequest(second, true);
        confirm();
        assertNull(DeviceUtils.getUserAccounts(context));
    }

    @Test
    public void logsOutAfterConfirm() {
        login();
        OpenAccountToggleActivity toggle = openSwitch();
        // Logging out needs the same confirm. Afterwards no user is current, onLogout fires and
        // the screen finishes.
        click(list(toggle), "退出登录", 0);
        confirm();
        assertEquals("", OpenAccountManager.getUserId(context));
        assertEquals("[logout]", events.toString());
        assertTrue(toggle.isFinishing());
    }

    private Activity openAgreement(String url) {
        // start only fires the intent; building the activity from that intent is what runs the
        // screen.
        OpenAccountUserAgreementActivity.start(host, url, -1);
        return Robolectric.buildActivity(OpenAccountUserAgreementActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void agreementLoadsItsPageAndTakesItsTitle() {
        Activity page = openAgreement("about:blank");
        WebView web = page.findViewById(R.id.account_user_agreement_web);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        // ShadowWebView loads nothing, so the page and title callbacks are called by hand, in the
        // order a real load would give them.
        shadow.getWebViewClient().onPageStarted(web, "about:blank", null);
        shadow.getWebChromeClient().onReceivedTitle(web, "用户协议");
        shadow.getWebViewClient().onPageFinished(web, "about:blank");
        // The received title shows exactly once in the screen layout.
        assertEquals(1, texts(page.findViewById(R.id.account_user_agreement_layout), "用户协议").size());
    }

    @Test
    public void agreementShowsItsErrorViewUntilAReloadSucceeds() {
        String url = "http://127.0.0.1:9/agreement";
        Activity page = openAgreement(url);
        WebView web = page.findViewById(R.id.account_user_agreement_web);
        ShadowWebView shadow = shadowOf(web);
        View error = page.findViewById(R.id.account_webview_net_error_layout);
        // After a load error, the error view shows, while the title the error page reports is not
        // shown.
        shadow.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        shadow.getWebChromeClient().onReceivedTitle(web, "网页无法打开");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(0, texts(page.findViewById(R.id.account_user_agreement_layout), "网页无法打开").size());
        // Tapping the error view reloads the WebView once.
        error.performClick();
        assertEquals(1, shadow.getReloadInvocations());
        shadow.getWebViewClient().onPageStarted(web, url, null);
        // Records whether the retry's page start cleared the view. That record must not change
        // when the page finishes.
        boolean clearedForRetry = shadow.wasClearViewCalled();
        shadow.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, error.getVisibility());
        // the page that finished loading is not wiped
        assertEquals(clearedForRetry, shadow.wasClearViewCalled());
    }
}
