/*
 * Drives the game from the command line. main passes the steps to Session through a system
 * property and runs Session as a single JUnit test; run sets up the device, launches GameActivity
 * and applies each step. Session keeps its own stack of activity controllers, top first, with a
 * map of how each was started. Only settle moves time: it starts requested activities, retires
 * finished ones, hands back results and prints the screen. step, field and press read the topmost
 * window, so a dialog over an activity is what steps act on.
 */
package com.renvozo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.library.openaccount.utils.ExecutorUtils;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the example game under Robolectric, with the account server stand-in on 127.0.0.1, and prints what the screen
 * shows after each step. A step is a text to press ("登录": a button, a text, a hint, an image's description, a link in a
 * text or a list's row), "hint=text" to type into the field showing that hint (or, without hint, named by its id),
 * "返回" for the back key, or "等待" to let 5 s pass. Steps come from the arguments (default: the game's 登录, then the
 * SDK's 登录), then, in a terminal, from the console until an empty line. The example plays the phone's parts: storage
 * and camera permissions granted, storage mounted, a gallery and a camera answering with a picture, results handed back
 * to the screen that asked; the pay service stand-in is installed when the SDK hands its APK on.
 */
public class ExampleStart {

    public static void main(String[] args) throws Exception {
        AccountServer.startAsProxy();
        // JUnit creates Session itself and passes it no arguments, so the steps travel as one
        // newline-joined property that run splits again.
        System.setProperty("example.steps", String.join("\n", args.length > 0 ? args : new String[]{"登录", "登录"}));
        // Request.method runs only Session.run, under the runner named on Session.
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 1 means the test threw. System.exit ends the JVM even with worker threads
        // still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The phone's camera app: a capture intent that the SDK starts only if needed reaches the example as a started activity.
     */
    @Implements(Activity.class)
    public static class Camera extends ShadowActivity {
        /**
         * Robolectric injects the Activity this shadow belongs to.
         */
        @RealObject
        private Activity activity;

        /**
         * Sending the intent through startActivityForResult records it where settle looks for
         * started activities. Returning true tells the caller an activity was started.
         */
        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
    }

    /**
     * Camera replaces the default Activity shadow, and zh-rCN loads the Simplified Chinese
     * resources that Chinese step labels such as 登录 must match.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = GameApplication.class, shadows = Camera.class, qualifiers = "zh-rCN")
    public static class Session {
        /**
         * The head is the top: push adds there and peek reads it, so iteration runs from top to
         * bottom.
         */
        private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
        /**
         * Maps each activity started by start to its request, so its result can be sent back when
         * it finishes.
         */
        private final Map<Activity, IntentForResult> starts = new HashMap<>();
        /**
         * The toast last printed, compared by identity so that each toast is printed once.
         */
        private CharSequence toast;

        /**
         * Prepares the device, launches the first activity, then plays the argument steps and the
         * console steps in order. Any exception fails the test, and main prints its trace.
         */
        @Test
        public void run() throws Exception {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            // Granted permissions and mounted storage let the SDK's storage and camera paths run
            // as on a phone.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // one card
            // StatFs queries on the card report 100000 blocks, 50000 of them free and available.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
            // setup takes the activity through create, start and resume to a visible state.
            activities.push(Robolectric.buildActivity(GameActivity.class).setup());
            // 1.5 s of simulated time lets the first screen come up before any step.
            settle(15);
            for (String step : System.getProperty("example.steps").split("\n")) {
                step(step);
            }
            Console console = System.console();
            String line;
            // Reading stops at end of input, on an empty line, or once the last activity is gone.
            // With no terminal it never starts, since System.console() is then null.
            while (console != null && !activities.isEmpty() && (line = console.readLine("> ")) != null && !line.isEmpty()) {
                step(line);
            }
        }

        /**
         * Echoes the step and does at most one thing, checked in this order: back, wait, type,
         * then press. Then it settles for 1.5 s.
         */
        private void step(String step) throws Exception {
            System.out.println("> " + step);
            // Steps act on the most recently added window, so an open dialog takes them rather
            // than the activity under it.
            View root = topWindow();
            if (root == null) {
                // With no window at all the step is only echoed, and time does not move.
                return;
            }
            int split = step.indexOf('=');
            // Only an '=' after at least one character marks typing. For "phone=123", the field
            // hinted phone gets 123, while "=x" is treated as a label. If no field matches, the
            // whole step is tried as a label.
            EditText field = split > 0 ? field(root, step.substring(0, split)) : null;
            Runnable press = press(root, step);
            if (step.equals("返回")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Back goes to the dialog only when it is the top window; otherwise the top
                // activity gets it and may finish, which settle then handles.
                if (dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView() == root) {
                    dialog.onBackPressed();
                } else {
                    activities.peek().get().onBackPressed();
                }
            } else if (step.equals("等待")) {
                // 等待 moves 5 s and prints the screen itself, so it returns before the closing 1.5
                // s settle.
                settle(50);
                return;
            } else if (field != null) {
                field.setText(step.substring(split + 1));
            } else if (press != null) {
                press.run();
            } else {
                // Nothing is done, but time still moves and the screen prints again.
                System.out.println("(not on the screen)");
            }
            settle(15);
        }

        /**
         * Runs the main looper for tenths of a second of simulated time letting the SDK's threads answer at each step, starting the
         * activities it asks for, dropping the finished ones and handing their results back, then prints the screen.
         */
        private void settle(int tenths) throws Exception {
            // Each turn is 100 ms of simulated time. The loop ends early once no activity is left,
            // for example after back finishes the only one.
            for (int i = 0; i < tenths && !activities.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Only the top activity's requests are read, one per turn; reading consumes the
                // request, so it is answered once.
                IntentForResult next = shadowOf(activities.peek().get()).getNextStartedActivityForResult();
                if (next != null) {
                    start(next);
                }
                for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
                    ActivityController<? extends Activity> controller = it.next();
                    if (controller.get().isFinishing()) {
                        // The walk runs top down. If the top and the one below it both finished,
                        // both are dropped in one turn, and each uncovered activity in turn gets
                        // the result of the one above it.
                        boolean top = controller == activities.peek();
                        it.remove();
                        // The finished activity is taken through pause, stop and destroy as the
                        // system would.
                        controller.pause().stop().destroy();
                        if (top && !activities.isEmpty()) {
                            IntentForResult start = starts.remove(controller.get());
                            // A plain startActivity carries a negative request code, and Android
                            // returns no result for one, so only starts for result are answered.
                            // The first activity has no entry.
                            if (start != null && start.requestCode >= 0) {
                                ShadowActivity done = shadowOf(controller.get());
                                shadowOf(activities.peek().get()).receiveResult(start.intent, done.getResultCode(), done.getResultIntent());
                            }
                            // The result arrives before restart and resume, matching the system's
                            // order of onActivityResult before onResume.
                            activities.peek().restart().resume();
                        }
                    }
                }
                // Each pool gets up to 250 × 20 ms, or 5 s of real time, to empty its queue and
                // finish active tasks, and after that the loop moves on regardless. Both executors
                // must be ThreadPoolExecutor instances or the cast throws.
                for (Executor executor : new Executor[]{ExecutorUtils.getExecutor(), AsyncTask.THREAD_POOL_EXECUTOR}) {
                    ThreadPoolExecutor pool = (ThreadPoolExecutor) executor; // the SDK's threads answer before time goes on
                    for (int wait = 0; wait < 250 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); wait++) {
                        Thread.sleep(20);
                    }
                }
                // A further 60 ms of real time per turn, so settle(15) costs at least 0.9 s of
                // wall time.
                Thread.sleep(60);
            }
            // Printed once, after the last turn.
            show();
        }

        /**
         * Answers one started intent as the phone would: the installer, the gallery or the camera,
         * or else it builds the named activity and puts it on top.
         */
        private void start(IntentForResult started) throws IOException {
            Intent intent = started.intent;
            // An APK is not started as an activity: PayServiceActivity.install runs instead, and
            // nothing is pushed.
            if ("application/vnd.android.package-archive".equals(intent.getType())) {
                PayServiceActivity.install(RuntimeEnvironment.getApplication(), 10001); // the system installer
                return;
            }
            // A gallery request gets a newly written gallery.jpg from the app's external files
            // dir. Its file Uri goes back as RESULT_OK to the top activity, which made the
            // request, because settle reads requests only from the top.
            if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) || Intent.ACTION_PICK.equals(intent.getAction())) {
                File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gallery.jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    picture(out);
                }
                System.out.println("(gallery) " + file.getName());
                shadowOf(activities.peek().get()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                return;
            }
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                // The picture goes into the Uri the caller put in EXTRA_OUTPUT, and the answer is
                // RESULT_OK with no data intent.
                try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                    picture(out);
                }
                System.out.println("(camera) " + output);
                shadowOf(activities.peek().get()).receiveResult(intent, Activity.RESULT_OK, null);
                return;
            }
            try {
                // Intents for the pay service's package start PayServiceActivity. Any other intent
                // needs an explicit component whose class can be loaded; if it can't, the run
                // fails with IllegalStateException.
                Class<? extends Activity> type = PayServiceActivity.PACKAGE.equals(intent.getPackage()) ? PayServiceActivity.class
                        : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                if (!activities.isEmpty()) {
                    // The covered activity is paused and stopped before the new one is set up.
                    activities.peek().pause().stop();
                }
                activities.push(Robolectric.buildActivity(type, intent).setup());
                // Keyed by the new activity, so settle finds the request when that activity
                // finishes.
                starts.put(activities.peek().get(), started);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A small picture, as the gallery or the camera would give. */
        private static void picture(OutputStream out) {
            // A 320 × 240 bitmap of one flat colour, written as JPEG at quality 90 into a stream
            // that the caller closes.
            Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(70, 130, 180));
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        private View topWindow() {
            String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
            // The last root name is taken as the topmost window: a dialog over its activity, or
            // the activity itself.
            return names.length == 0 ? null : WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
        }

        private void show() {
            View root = topWindow();
            if (activities.isEmpty() || root == null) {
                System.out.println("==== (the game has ended) ====");
                return;
            }
            Activity activity = activities.peek().get();
            // Any top window other than the activity's decor view is reported as a dialog over it.
            boolean dialog = root != activity.getWindow().getDecorView();
            System.out.println("==== " + activity.getClass().getSimpleName() + (dialog ? " + dialog" : "") + " ====");
            print(root);
            CharSequence latest = ShadowToast.getTextOfLatestToast();
            // ShadowToast keeps returning the latest toast, so the identity check prints it only
            // on its first screen.
            if (latest != null && latest != toast) {
                System.out.println("(toast) " + latest);
            }
            toast = latest;
        }

        /** What a view shows: a field its text, else its hint, else its id's name; a text its text, else its hint; an image its description. */
        private static String label(View view) {
            // The content description is the starting value, but any TextView replaces it with its
            // text or hint. For example, an empty EditText with no hint and the id phone_input is
            // labelled phone_input.
            CharSequence label = view.getContentDescription();
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                label = text.getText().length() > 0 ? text.getText() : text.getHint();
                // A positive id rules out NO_ID (-1), which has no resource name.
                if (view instanceof EditText && TextUtils.isEmpty(label) && view.getId() > 0) {
                    label = view.getResources().getResourceEntryName(view.getId());
                }
            }
            return TextUtils.isEmpty(label) ? null : label.toString();
        }

        /** A list's row as its adapter makes it, scrolled off or not. */
        private static View row(AbsListView list, int position) {
            // A null convertView makes the adapter build a fresh row, not attached to the list, so
            // rows scrolled out of sight are printed and pressed too.
            return list.getAdapter().getView(position, null, list);
        }

        /**
         * Collects labels depth-first in child order, into the caller's list.
         */
        private static void texts(View view, List<String> texts) {
            if (view.getVisibility() == View.VISIBLE && label(view) != null) {
                texts.add(label(view));
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }

        private static List<ClickableSpan> links(View view) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            // Any ClickableSpan counts, URLSpan included; text that is not Spanned has no links.
            return text instanceof Spanned ? Arrays.asList(((Spanned) text).getSpans(0, text.length(), ClickableSpan.class))
                    : Collections.<ClickableSpan>emptyList();
        }

        private static String linkText(View view, ClickableSpan link) {
            Spanned text = (Spanned) ((TextView) view).getText();
            // The link's text is the part of the TextView's text that the span covers.
            return text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
        }

        private void print(View view) {
            // A hidden view is skipped together with all its children.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // A list prints one bracketed line per adapter position, with the row's texts joined
            // by spaces, and its child views are not printed again.
            if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
                AbsListView list = (AbsListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    List<String> texts = new ArrayList<>();
                    texts(row(list, i), texts);
                    System.out.println("  [" + String.join(" ", texts) + "]");
                }
                return;
            }
            String label = label(view);
            if (view instanceof EditText) {
                // Fields print in angle brackets. With no text, hint or usable id, the label
                // prints as null.
                System.out.println("  <" + label + ">");
            } else if (label != null) {
                // Square brackets mark what a step can press, and any links in the text follow,
                // each in its own brackets.
                boolean button = view instanceof Button || view.isClickable();
                StringBuilder line = new StringBuilder("  " + (button ? "[" + label + "]" : label));
                for (ClickableSpan link : links(view)) {
                    line.append(" [").append(linkText(view, link)).append("]");
                }
                System.out.println(line);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }

        /** The field showing this hint, or without hint named by its id, in the window's order. */
        private static EditText field(View view, String name) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                // A field with a hint matches only its hint, never its id.
                boolean hinted = !TextUtils.isEmpty(field.getHint());
                String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
                return name.equals(hinted ? field.getHint().toString() : id) ? field : null;
            }
            // The first match in child order wins, so of two fields with the same hint, only the
            // earlier one is typed into.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                EditText field = field(((ViewGroup) view).getChildAt(i), name);
                if (field != null) {
                    return field;
                }
            }
            return null;
        }

        /**
         * How to press what shows this label, in the window's order: a list's row by one of its texts, a link in a text by
         * its own text, else the clickable view (or clickable parent) showing it.
         */
        private static Runnable press(View view, String label) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
                AbsListView list = (AbsListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = row(list, i);
                    List<String> texts = new ArrayList<>();
                    texts(row, texts);
                    // A row matches when any one of its texts equals the label exactly.
                    if (texts.contains(label)) {
                        int position = i;
                        // Passes the row, its position and the adapter's item id to
                        // performItemClick, which fires the list's item click listener.
                        return () -> list.performItemClick(row, position, list.getAdapter().getItemId(position));
                    }
                }
                // A list with an adapter ends the search in its subtree, even when nothing
                // matched.
                return null;
            }
            for (ClickableSpan link : links(view)) {
                // Links are checked before the view's own label, so "登录" inside a longer text
                // presses only that link.
                if (label.equals(linkText(view, link))) {
                    return () -> link.onClick(view);
                }
            }
            if (label.equals(label(view))) {
                // When the labelled view is not clickable, the nearest clickable parent is
                // pressed, such as a layout around a text. If none is clickable, the search goes
                // on into the children.
                for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                    if (target.isClickable()) {
                        return target::performClick;
                    }
                }
            }
            // Children are searched in order, and the first match anywhere below wins.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                Runnable press = press(((ViewGroup) view).getChildAt(i), label);
                if (press != null) {
                    return press;
                }
            }
            return null;
        }
    }
}
