/*
 * Drives MTOnlineGameSDK.pay from a bare Activity under Robolectric. Each test installs
 * PayServiceActivity at a version first: version 10000 gets the install dialog, the APK copy and a
 * resume once an accepted version arrives, while 10001 is called directly. Malformed parameters
 * end in a toast only. The shared response callback folds each answer into the answer string, and
 * every pay that reaches the service is paired with one payThroughService call, which consumes its
 * started intent.
 */
package com.renvozo.library.gamecenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.renvozo.library.gamecenter.callback.ISDKResponse;
import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.stub.payservice.PayServiceActivity;
import com.renvozo.stub.server.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * MTOnlineGameSDK.pay as a game calls it: invalid parameters, the pay service missing (install dialog, bundled
 * APK handed to the installer, package-added goes on to pay) and installed (the stand-in's answer through the binder).
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * A well-formed order. payThroughService checks that it reaches the service unchanged as the
     * pay_params extra, whereas "{}" is refused with a toast.
     */
    private static final String PARAMS = "{\"order_id\":\"t14-0001\",\"amount\":\"6.00\"}";

    private Application app;
    private Activity game;
    /**
     * Null until the callback fires, then the code and the message joined by one space. For
     * example, code -30 gives "-30 未支付".
     */
    private String answer;
    private final ISDKResponse<Void> response = (code, message, data) -> answer = code + " " + message;

    @Before
    public void setUp() throws Exception {
        AccountServer.startAsProxy();
        app = RuntimeEnvironment.getApplication();
        MTOnlineGameSDKConfig config = new MTOnlineGameSDKConfig("t14-client", "t14-secret");
        config.setDebugMode(true);
        MTOnlineGameSDK.initApplication(app, config);
        // Lets the SDK executor drain, so work queued by init has finished before any test pays.
        AccountTestSupport.awaitBackgroundWork();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void invalidParamsToastOnly() {
        MTOnlineGameSDK.pay(game, "{}", response);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.gamecenter_pay_payparams_error_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingServiceInstallsThenPays() throws Exception {
        // Version 10000 is not usable, so pay shows the install dialog instead of starting the
        // service.
        PayServiceActivity.install(app, 10000);
        MTOnlineGameSDK.pay(game, PARAMS, response);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gamecenter_pay_install_message),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        // The positive button starts copying the bundled APK. The install intent only turns up
        // later, hence the wait.
        AccountTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Compared with equals, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        assertEquals("content://" + app.getPackageName() + ".gamecenter.provider/pay/pay.apk", install.getDataString());
        byte[] bundled;
        try (InputStream in = app.getAssets().open("pay.apk")) {
            bundled = in.readAllBytes();
        }
        // The cached pay.apk must match the asset byte for byte.
        assertArrayEquals(bundled, Files.readAllBytes(new File(app.getCacheDir(), "pay.apk").toPath()));

        // A package-added broadcast for some other package must not resume the pay, so nothing is
        // started.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Installing the accepted version and idling lets the pending pay go on to start the
        // service intent that payThroughService takes.
        PayServiceActivity.install(app, 10001);
        shadowOf(Looper.getMainLooper()).idle();
        payThroughService();
        assertEquals("-30 未支付", answer);
    }

    @Test
    public void installedServiceAnswersGame() {
        PayServiceActivity.install(app, 10001);
        MTOnlineGameSDK.pay(game, PARAMS, response);
        payThroughService();
        assertEquals("-30 未支付", answer);
        assertNull(ShadowDialog.getLatestDialog());

        PayServiceActivity.answerPaid();
        MTOnlineGameSDK.pay(game, PARAMS, response);
        payThroughService();
        assertEquals("0 支付成功", answer);
    }

    @Test
    public void failedCopyLetsTheInstallDialogShowAgain() {
        PayServiceActivity.install(app, 10000);
        // A directory now sits where the APK copy must be written, so the copy fails. mkdirs
        // returns true only if it created the directory, which also shows nothing was there
        // before.
        assertTrue(new File(app.getCacheDir(), "pay.apk").mkdirs());
        MTOnlineGameSDK.pay(game, PARAMS, response);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        AccountTestSupport.await(() -> app.getString(R.string.gamecenter_pay_install_failure).equals(ShadowToast.getTextOfLatestToast()));
        // Clears the latest-dialog record so that the check below sees a dialog shown by the
        // second pay, not by the first one.
        ShadowDialog.reset();
        MTOnlineGameSDK.pay(game, PARAMS, response);
        shadowOf(Looper.getMainLooper()).idle();
        // After a failed copy, the SDK still offers the install dialog rather than treating the
        // install as under way.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative_btn).performClick();
    }

    /** Hands the pay intent the game started to the pay-service stand-in and waits for its answer. */
    private void payThroughService() {
        // Consumes the intent the SDK started. A second call without a new pay returns null.
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(PayServiceActivity.PACKAGE, pay.getPackage());
        assertEquals(PARAMS, pay.getStringExtra("pay_params"));
        assertNotNull(pay.getParcelableExtra("config"));
        assertNotNull(pay.getParcelableExtra("response_callback"));
        assertTrue(pay.hasExtra("cp_version_name"));
        // Cleared so that the wait below ends on this pay's answer, not the previous one.
        answer = null;
        // Running the service activity with this intent makes it answer through the
        // response_callback extra, which sets answer.
        Robolectric.buildActivity(PayServiceActivity.class, pay).setup();
        AccountTestSupport.await(() -> answer != null);
    }
}
