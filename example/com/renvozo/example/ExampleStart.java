package com.renvozo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.stub.payservice.PayServiceActivity;
import com.renvozo.stub.server.AccountServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Console;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Starts the example game under Robolectric, with the account server stand-in on 127.0.0.1, and prints what the screen
 * shows after each step. A step is a text to press ("登录"), "hint=text" to type into the field showing that hint, or
 * "返回" for the back key. Steps come from the arguments (default: the game's 登录, then the SDK's 登录), then, in a
 * terminal, from the console until an empty line. The pay service stand-in is installed when the SDK hands its APK on.
 */
public class ExampleStart {

    public static void main(String[] args) throws Exception {
        AccountServer.startAsProxy();
        System.setProperty("example.steps", String.join("\n", args.length > 0 ? args : new String[]{"登录", "登录"}));
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = GameApplication.class)
    public static class Session {
        private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
        private CharSequence toast;

        @Test
        public void run() throws Exception {
            activities.push(Robolectric.buildActivity(GameActivity.class).setup());
            settle();
            for (String step : System.getProperty("example.steps").split("\n")) {
                step(step);
            }
            Console console = System.console();
            String line;
            while (console != null && !activities.isEmpty() && (line = console.readLine("> ")) != null && !line.isEmpty()) {
                step(line);
            }
        }

        private void step(String step) throws Exception {
            System.out.println("> " + step);
            View root = topWindow();
            if (root == null) {
                return;
            }
            int split = step.indexOf('=');
            View field = split > 0 ? find(root, step.substring(0, split), true) : null;
            View button = find(root, step, false);
            if (step.equals("返回")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView() == root) {
                    dialog.onBackPressed();
                } else {
                    activities.peek().get().onBackPressed();
                }
            } else if (field != null) {
                ((EditText) field).setText(step.substring(split + 1));
            } else if (button != null) {
                button.performClick();
            } else {
                System.out.println("(not on the screen)");
            }
            settle();
        }

        /**
         * Runs the main looper for 5 s of simulated time while the SDK's threads answer, starting the activities it asks for
         * and dropping the finished ones, then prints the screen.
         */
        private void settle() throws InterruptedException {
            for (int i = 0; i < 50 && !activities.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    start(next);
                }
                for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
                    ActivityController<? extends Activity> controller = it.next();
                    if (controller.get().isFinishing()) {
                        boolean top = controller == activities.peek();
                        it.remove();
                        controller.pause().stop().destroy();
                        if (top && !activities.isEmpty()) {
                            activities.peek().restart().resume();
                        }
                    }
                }
                Thread.sleep(50);
            }
            show();
        }

        private void start(Intent intent) {
            if ("application/vnd.android.package-archive".equals(intent.getType())) {
                PayServiceActivity.install(RuntimeEnvironment.getApplication(), 10001); // the system installer
                return;
            }
            try {
                Class<? extends Activity> type = PayServiceActivity.PACKAGE.equals(intent.getPackage()) ? PayServiceActivity.class
                        : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                if (!activities.isEmpty()) {
                    activities.peek().pause().stop();
                }
                activities.push(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private View topWindow() {
            String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
            return names.length == 0 ? null : WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
        }

        private void show() {
            View root = topWindow();
            if (activities.isEmpty() || root == null) {
                System.out.println("==== (the game has ended) ====");
                return;
            }
            Activity activity = activities.peek().get();
            boolean dialog = root != activity.getWindow().getDecorView();
            System.out.println("==== " + activity.getClass().getSimpleName() + (dialog ? " + dialog" : "") + " ====");
            print(root);
            CharSequence latest = ShadowToast.getTextOfLatestToast();
            if (latest != null && latest != toast) {
                System.out.println("(toast) " + latest);
            }
            toast = latest;
        }

        private void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                System.out.println("  <" + (field.getText().length() > 0 ? field.getText() : field.getHint()) + ">");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                boolean button = view instanceof Button || view.isClickable();
                System.out.println("  " + (button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /**
         * The field showing this hint, or the clickable view (or clickable parent) of a text, in the window's order.
         */
        private View find(View root, String label, boolean field) {
            List<View> matches = new ArrayList<>();
            collect(root, label, matches);
            for (View view : matches) {
                for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                    if (field ? target instanceof EditText : target.isClickable()) {
                        return target;
                    }
                }
            }
            return null;
        }

        private void collect(View view, String label, List<View> matches) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                if (label.contentEquals(text.getText()) || text instanceof EditText && text.getHint() != null && label.contentEquals(text.getHint())) {
                    matches.add(view);
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), label, matches);
                }
            }
        }
    }
}
