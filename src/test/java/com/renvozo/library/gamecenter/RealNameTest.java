/*
 * Asks MTOnlineGameSDK.getUserAuthenticateState about accounts logged in on the AccountServer
 * proxy, and checks the code, message and data it answers. Each test registers its own phone
 * through AccountTestSupport and saves the reply as a login would. It then puts the account in one
 * state: an identity submitted over HTTP (code 0, age as data), an identity check started but
 * unfinished (code 2), or none. With none, the SDK shows a dialog leading to the real-name
 * screens, answering 0 after submitting and -41 when declined. The shared Answer holds the latest
 * reply, and expect waits on its code.
 */
package com.renvozo.library.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.activity.OpenAccountAuthenticationActivity;
import com.renvozo.library.openaccount.activity.OpenAccountAuthenticationResultActivity;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.stub.server.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.Period;

/**
 * MTOnlineGameSDK.getUserAuthenticateState against the stand-in: verified, under review, and an
 * unverified account through the dialog and the real-name screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    private Context context;
    private Activity game;
    private final Answer answer = new Answer();

    /**
     * Keeps only the latest reply. A null code means there is no reply yet, which is what expect
     * polls on.
     */
    private static class Answer implements ISDKResponse<Integer> {
        Integer code, data;
        String msg;

        @Override
        public void onResponse(int code, String msg, Integer data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = AccountTestSupport.init();
        MTOnlineGameSDKConfig config = new MTOnlineGameSDKConfig("test-client", "test-secret");
        config.setDebugMode(true);
        MTOnlineGameSDK.initApplication(context, config);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Registers through the server and stores the reply as the login screen would, so the SDK sees
     * a current user. Returns that user's access token.
     */
    private String logIn(String phone) {
        OpenAccountUserResponse response = AccountTestSupport.register(phone, "pass-" + phone);
        AccountStorage.saveLoginResponse(context, response);
        return response.getAccess_token();
    }

    private void ask() {
        MTOnlineGameSDK.getUserAuthenticateState(game, answer);
    }

    /**
     * Waits up to ten seconds for a reply, then checks all three parts. The message is compared
     * with the resolved string, and data is unboxed, so a null data fails with
     * NullPointerException.
     */
    private void expect(int code, int stringId, int data) {
        AccountTestSupport.await(() -> answer.code != null);
        assertEquals(code, (int) answer.code);
        assertEquals(context.getString(stringId), answer.msg);
        assertEquals(data, (int) answer.data);
    }

    private AlertDialog awaitDialog() {
        AccountTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Counts whole years from the fixed month and day of the given year up to today. The value
     * therefore rises by one each year on that day, and the expectation follows the current date.
     */
    private static int age(int year) {
        return Period.between(LocalDate.of(year, 3, 7), LocalDate.now()).getYears();
    }

    @Test
    public void verifiedAccountAnswersWithItsAge() {
        String token = logIn("13200010001");
        String url = ApiHosts.getBaseUrl(1) + "internal/users_safety/submit_low_level_auth";
        RequestParams params = new RequestParams();
        new RequestBuilder(params).addCommonParams(context).setAuthName("张三").setAuthId("110101199003071233");
        RequestParams headers = new RequestParams();
        new RequestBuilder(headers).addAuthHeaders(token, "");
        // Submits the identity straight to the server with the user's token. The reply is ignored
        // because the state is read through ask below.
        HttpRequesterFactory.create(url).post(url, params.toMap(), headers.toMap(), new HttpRequester.HttpCallback() {
            @Override public void onStart() { }
            @Override public void onConnected() { }
            @Override public void onSuccess(int code, String response, String u) { }
            @Override public void onError(int code, String error) { }
            @Override public void onFinish() { }
        });

        ask();
        expect(0, R.string.gamecenter_user_has_been_authenticated, age(1990));
    }

    @Test
    public void accountUnderReviewAnswersCode2() {
        logIn("13200010002");
        // Marks this phone's identity check as started but not finished on the server, which the
        // SDK reports as code 2 with data 0.
        AccountServer.startIdentityReview(AccountTestSupport.CC, "13200010002");

        ask();
        expect(2, R.string.gamecenter_user_not_authenticated, 0);
    }

    @Test
    public void unverifiedMinorCompletesRealNameScreens() throws Exception {
        logIn("13200010003");
        ask();
        // An unverified account makes the SDK show a dialog. Its begin button starts the real-name
        // form from the game activity.
        awaitDialog().findViewById(R.id.gamecenter_begin_user_authenticate_tv).performClick();

        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<OpenAccountAuthenticationActivity> form = Robolectric.buildActivity(OpenAccountAuthenticationActivity.class, intent).setup();
        ((AccountClearEditText) form.get().findViewById(R.id.account_auth_name_et)).getInputView().setText("李四");
        ((AccountClearEditText) form.get().findViewById(R.id.account_auth_id_et)).getInputView().setText("11010120150307123x");
        Thread.sleep(550);
        form.get().findViewById(R.id.account_antu_next_btn).performClick();
        // The next button submits in the background, so the result screen's intent only shows up
        // after a wait.
        AccountTestSupport.await(() -> shadowOf(form.get()).peekNextStartedActivity() != null);

        ActivityController<OpenAccountAuthenticationResultActivity> result = Robolectric.buildActivity(
                OpenAccountAuthenticationResultActivity.class, shadowOf(form.get()).getNextStartedActivity()).setup();
        assertEquals("李四", ((TextView) result.get().findViewById(R.id.account_auth_result_name_value_tv)).getText().toString());
        // The result screen upper-cases the final x of the entered ID.
        assertEquals("11010120150307123X", ((TextView) result.get().findViewById(R.id.account_auth_result_value_tv)).getText().toString());
        result.get().findViewById(R.id.account_auth_goon_btn).performClick();
        result.destroy();
        // The reply is only expected once both screens are destroyed, the result screen first.
        form.destroy();

        expect(0, R.string.gamecenter_user_has_been_authenticated, age(2015));
    }

    @Test
    public void declinedRealNameAnswersMinus41() {
        logIn("13200010004");
        ask();
        // Cancelling the dialog declines at once with -41.
        awaitDialog().cancel();
        expect(-41, R.string.gamecenter_user_not_authenticated, 0);

        // Reset so that expect waits for the second reply instead of returning on the first.
        answer.code = null;
        ask();
        awaitDialog().findViewById(R.id.gamecenter_begin_user_authenticate_tv).performClick();
        // Leaving the form without submitting also counts as declining.
        Robolectric.buildActivity(OpenAccountAuthenticationActivity.class, shadowOf(game).getNextStartedActivity()).setup().destroy();
        expect(-41, R.string.gamecenter_user_not_authenticated, 0);
    }
}
