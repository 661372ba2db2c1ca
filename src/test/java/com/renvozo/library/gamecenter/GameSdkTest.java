/*
 * Plays the example game as a player would: each test presses GameActivity buttons by their labels
 * and reads the line that shows results. AccountServer is started once as the HTTP proxy for the
 * whole class. logIn registers a player and stores that login the way an earlier run would have
 * left it. Before each test, background work left from the previous test is awaited. Main-looper
 * time is advanced explicitly with idle and idleFor, so delayed dialogs and callbacks run at known
 * points. The tests cover login, the login check, reading the stored user ID and token, destroy
 * handling, the exit dialog, and statistics sent when the game comes to the foreground.
 */
package com.renvozo.library.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.example.GameActivity;
import com.renvozo.example.GameApplication;
import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.activity.OpenAccountLoginActivity;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.BitmapCache;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.stub.server.AccountServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;

/**
 * The game SDK driven through the example game's buttons, as a player and the game use it, against the account-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class GameSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @BeforeClass
    public static void startServer() throws Exception {
        // The login-check test later points http.proxyPort at port 1 to cut the server off, then
        // calls this again to restore it.
        AccountServer.startAsProxy();
    }

    @Before
    public void setUp() {
        // Waits for background work left by the previous test so it cannot change this test's
        // results.
        AccountTestSupport.awaitBackgroundWork();
    }

    private void startGame() {
        // setup() runs through resume, so any work the SDK starts when the game comes to the
        // foreground begins here.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
    }

    /** A returning player: the login the SDK stored on an earlier run. */
    private OpenAccountUserResponse logIn(String phone) {
        OpenAccountUserResponse user = AccountTestSupport.register(phone, "pass-" + phone);
        // Only stored on the device; the SDK then finds it as an earlier login.
        AccountStorage.saveLoginResponse(context, user);
        return user;
    }

    private ViewGroup buttons() {
        // Child 0 of the content frame is the LinearLayout that GameActivity set as its content.
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void press(String text) {
        // Starts at 1 to skip the result view at index 0; the label must match exactly or the test
        // fails with that label.
        for (int i = 1; i < buttons().getChildCount(); i++) {
            TextView button = (TextView) buttons().getChildAt(i);
            if (button.getText().toString().equals(text)) {
                button.performClick();
                // Runs what the click posted to the main looper before the caller checks anything.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(text);
    }

    private String result() {
        return ((TextView) buttons().getChildAt(0)).getText().toString();
    }

    private static void idleFor(long ms) {
        // Moves the looper clock forward by ms and runs messages that fall due; for example,
        // idleFor(3000) lets the welcome dialog end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loginAnsweredWithSuccessAfterPasswordLoginAndWelcome() throws Exception {
        OpenAccountUserResponse user = AccountTestSupport.register("13100000001", "game01");
        startGame();
        press("登录");
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt's login button starts the login screen; Robolectric only records that start,
        // so the screen is built below from the recorded intent.
        prompt.findViewById(R.id.gamecent_account_login_btn).performClick();
        assertFalse(prompt.isShowing());

        OpenAccountLoginActivity login = Robolectric.buildActivity(OpenAccountLoginActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        ((AccountClearEditText) login.findViewById(R.id.account_login_phone_et)).setText("13100000001");
        ((AccountClearEditText) login.findViewById(R.id.account_login_password_et)).setText("game01");
        // A real-time pause before the login button is clicked.
        Thread.sleep(550);
        login.findViewById(R.id.account_login_btn).performClick();
        // Login goes through the server off the main thread, so this polls until the welcome
        // dialog with its title is showing.
        AccountTestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.gamecent_account_title) != null);
        Dialog welcome = ShadowDialog.getLatestDialog();
        TextView title = welcome.findViewById(R.id.gamecent_account_title);
        assertEquals(user.getUser().getScreen_name() + "，欢迎回来", title.getText().toString());
        // The login callback has not fired yet while the welcome dialog shows.
        assertEquals("", result());

        // After 3000 ms of looper time the welcome dialog ends and the callback arrives with code
        // 0 and no message or data.
        idleFor(3000);
        assertEquals("登录：0", result());
        assertFalse(welcome.isShowing());
        // the welcome's end also sends the day's statistics for the new player; let it land
        AccountTestSupport.await(() -> !StatisticsUploader.getInstance().shouldUpload(context));
    }

    @Test
    public void isLoginnedAnswersFailureWithoutLoginAndSuccessWithStoredLogin() throws Exception {
        startGame();
        press("是否已登录");
        AccountTestSupport.await(() -> !result().isEmpty());
        // With no stored login the check answers code -20 with a message.
        assertEquals("是否已登录：-20 登录失败", result());

        logIn("13100000002");
        press("是否已登录");
        // Waits until the failure text from the first press is replaced.
        AccountTestSupport.await(() -> !result().startsWith("是否已登录：-20"));
        assertEquals("是否已登录：0 登录成功", result());

        // the server out of reach fails the check but keeps the stored login
        System.setProperty("http.proxyPort", "1");
        press("是否已登录");
        AccountTestSupport.await(() -> result().startsWith("是否已登录：-20"));
        // Points the proxy back at the server; the check then succeeds again with the same stored
        // login.
        AccountServer.startAsProxy();
        press("是否已登录");
        AccountTestSupport.await(() -> !result().startsWith("是否已登录：-20"));
        assertEquals("是否已登录：0 登录成功", result());
    }

    @Test
    public void uidAndTokenReadBackFromStoredLogin() {
        startGame();
        OpenAccountUserResponse user = logIn("13100000003");
        press("用户ID");
        // Both values are read synchronously, so there is nothing to await.
        assertEquals("用户ID：" + user.getUid(), result());
        press("令牌");
        assertEquals("令牌：" + user.getAccess_token(), result());
    }

    @Test
    public void onDestroyTellsObserversAndEndsTheLoginCheck() {
        startGame();
        logIn("13100000004");
        final Activity[] told = new Activity[1];
        // Records the activity that the SDK reports to its observers.
        AccountManager.LifecycleObserver observer = activity -> told[0] = activity;
        AccountManager.getInstance().addObserver(observer);
        press("登录");
        Dialog checking = ShadowDialog.getLatestDialog();
        // With a stored login, pressing login shows a checking dialog instead of the login prompt.
        assertTrue(checking.isShowing());

        // Destroying the game runs MTOnlineGameSDK.onDestroy; the observer is removed right after
        // because AccountManager is a shared singleton.
        controller.pause().stop().destroy();
        AccountManager.getInstance().removeObserver(observer);
        assertSame(game, told[0]);
        assertFalse(checking.isShowing());
        AccountTestSupport.awaitBackgroundWork();
        idleFor(5000);
        // After background work and 5 s of looper time, no new dialog has appeared and no answer
        // was written, so the check has ended.
        assertSame(checking, ShadowDialog.getLatestDialog());
        assertEquals("", result());
    }

    @Test
    public void exitDialogCancelResumesAndQuitClearsCacheAndExits() {
        startGame();
        press("退出游戏");
        Dialog exit = ShadowDialog.getLatestDialog();
        // Resume runs onExitGameCancel, which writes 继续游戏.
        exit.findViewById(R.id.gamecenter_exit_dialog_quit_resume).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("继续游戏", result());
        assertFalse(exit.isShowing());

        // Puts a bitmap in the cache so the test can see whether quitting clears it.
        BitmapCache.getInstance().putBitmap("avatar", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        press("退出游戏");
        Dialog quit = ShadowDialog.getLatestDialog();
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException that carries the
        // status, so the JVM keeps running and the status can be checked.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            quit.findViewById(R.id.gamecenter_exit_dialog_quit_btn).performClick();
            fail("System.exit not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests can exit normally.
            System.setSecurityManager(previous);
        }
        assertTrue(game.isFinishing());
        assertNull(BitmapCache.getInstance().getBitmap("avatar"));
        assertFalse(quit.isShowing());
    }

    @Test
    public void statisticsAreSentWhenTheGameComesToTheForeground() throws Exception {
        logIn("13100000005");
        // The server's report count adds up across tests, so only the change from this snapshot is
        // checked.
        final int before = AccountServer.statisticsReports();
        startGame();
        // The first time the game comes to the foreground, exactly one report is sent.
        AccountTestSupport.await(() -> AccountServer.statisticsReports() == before + 1);
        AccountTestSupport.await(() -> !StatisticsUploader.getInstance().shouldUpload(context));

        // another player is due, but a second screen of the running game sends nothing
        logIn("13100000006");
        // A second game screen is created and stopped while the first one is running; the check
        // below expects it to send nothing.
        Robolectric.buildActivity(GameActivity.class).setup().pause().stop();
        // A real-time pause that gives any stray upload time to reach the server before the count
        // is checked.
        Thread.sleep(300);
        assertEquals(before + 1, AccountServer.statisticsReports());
        // Bringing the first screen back through restart and resume sends the report that the
        // newly stored player is due.
        controller.pause().stop().restart().resume();
        AccountTestSupport.await(() -> AccountServer.statisticsReports() == before + 2);
    }
}
