/*
 * Runs as a plain program that runs one Robolectric test method through JUnitCore, prints any
 * failure traces, and exits with 0 or 1. The Session method first fakes a mounted card with free
 * space, then goes through the library one area at a time and prints what each call returns. Two
 * PhotoActivity screens are opened from intents that carry an open type. The second one is reused
 * at the end to try the click lock, so that section depends on the first one. Order also matters
 * elsewhere: MTToast is initialised before show, the note file is written before it is read, and
 * the rotated bitmap is saved before its size is read back from disk.
 */
package com.renvozo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.io.StorageUtils;
import com.renvozo.library.util.io.StreamUtils;
import com.renvozo.library.util.io.thirdparty.AssetInputStreamOpener;
import com.renvozo.library.util.io.thirdparty.FileInputStreamOpener;
import com.renvozo.library.util.ui.OpenType;
import com.renvozo.library.util.ui.activity.TypeOpenFragmentActivity;
import com.renvozo.library.util.ui.widgets.MTToast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Uses the util library as an app would, under Robolectric, and prints what its calls answer: screens on
 * TypeOpenFragmentActivity with open types, MTToast, StreamUtils and the stream openers, BitmapUtils on a picture made
 * here, StorageUtils' paths, and the click lock of the base activity.
 */
public class UtilExample {

    // the intent extra that TypeOpenFragmentActivity reads its open type from, and that its startActivity writes
    static final String OPEN_TYPE_EXTRA = "default_open_type";

    public static void main(String[] args) {
        // Request.method limits the run to Session.run, and its RunWith gives it the Robolectric
        // Android environment that a plain main would lack.
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status reflects the JUnit result, so a failing call anywhere in the session
        // makes the process exit with 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * 示例界面：按类型打开，收到关闭广播时自动关闭；按钮在连点锁之后保存
     */
    public static class PhotoActivity extends TypeOpenFragmentActivity {
        /**
         * Package-visible so Session can click the button directly after the screen is built.
         */
        Button save;

        @Override
        public boolean isAutoCloseActivity() {
            // Overrides the base default so this screen takes part in auto closing, which the
            // session checks through isFinishing and isAutoCloseByType.
            return true;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            save = new Button(this);
            save.setText("保存");
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A false result means the lock is already held, so this click is only
                    // reported and not handled.
                    if (!beginIgnoreNextClick()) {
                        System.out.println("  click: ignored (click lock)");
                        return;
                    }
                    System.out.println("  click: handled");
                    // Releases the lock taken above; the session clicks twice in a row and once
                    // more after a pause, and prints which clicks get through.
                    endIgnoreNextClick();
                }
            });
            setContentView(save);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        /**
         * The Robolectric application, used as the Context for every library call.
         */
        private final Application app = RuntimeEnvironment.getApplication();

        @Test
        public void run() throws Exception {
            // the device: a mounted card with room on it
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Registers block counts for the external directory so the StorageUtils space query
            // has stats to read instead of none.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);

            System.out.println("== screens (TypeOpenFragmentActivity) ==");
            // The open type travels in the launch intent under OPEN_TYPE_EXTRA; see open().
            PhotoActivity camera = open(OpenType.OPEN_TYPE_CAMERA);
            camera.startActivity(new Intent(camera, PhotoActivity.class));
            // Robolectric records started activities instead of launching them, so the intent is
            // read back to see which open type the base startActivity wrote into it; the default 0
            // shows up if none was carried.
            Intent carried = shadowOf(app).getNextStartedActivity();
            System.out.println("  first open type " + camera.getOpenType() + ", a screen it opens carries " + carried.getIntExtra(OPEN_TYPE_EXTRA, 0));
            PhotoActivity inside = open(OpenType.OPEN_TYPE_INSIDE);
            System.out.println("  second open type " + inside.getOpenType());
            // Asks the screens to close unless their open type is OPEN_TYPE_INSIDE, so the camera
            // screen is the one expected to finish.
            inside.autoCloseActivityExceptOpenType(OpenType.OPEN_TYPE_INSIDE);
            // Runs the work posted to the main looper, so the finishing state printed next
            // reflects the close request.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  autoCloseActivityExceptOpenType(" + OpenType.OPEN_TYPE_INSIDE + "): first finishing " + camera.isFinishing()
                    + " (auto closed " + camera.isAutoCloseByType() + "), second finishing " + inside.isFinishing());

            System.out.println("== MTToast ==");
            // Must come before show, which needs the application context given here.
            MTToast.init(app);
            MTToast.show("你好，工具库");
            // ShadowToast captures the toast text, since nothing is drawn under Robolectric.
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());

            System.out.println("== StorageUtils ==");
            System.out.println("  external readable " + StorageUtils.isExternalStorageReadable() + ", writeable " + StorageUtils.isExternalStorageWriteable()
                    + ", available " + StorageUtils.getAvailableSpace() + " KB");
            System.out.println("  getCacheDir " + StorageUtils.getCacheDir(app));
            System.out.println("  getCachePath " + StorageUtils.getCachePath(app) + ", getDatabasePath " + StorageUtils.getDatabasePath(app));
            System.out.println("  getExternalFilesDir(photos) " + StorageUtils.getExternalFilesDir(app, "photos"));
            System.out.println("  getDiskCacheDir(images) " + StorageUtils.getDiskCacheDir(app, "images"));

            System.out.println("== StreamUtils and the openers ==");
            File note = new File(app.getFilesDir(), "note.txt");
            // The try block closes the stream, so the bytes are on disk before the two readers
            // below open the file.
            try (FileOutputStream out = new FileOutputStream(note)) {
                out.write("示例写入的笔记".getBytes(StandardCharsets.UTF_8));
            }
            // text() reads the stream as UTF-8 and closes it.
            System.out.println("  getInputStreamFromFile: " + text(StreamUtils.getInputStreamFromFile(note.getPath())));
            System.out.println("  FileInputStreamOpener: " + text(new FileInputStreamOpener(note.getPath()).open(app)));
            try (InputStream apk = StreamUtils.getInputStreamFromAsset(app, "pay.apk")) {
                System.out.println("  getInputStreamFromAsset(pay.apk): " + apk.readAllBytes().length + " bytes");
            }
            // Whitespace runs are collapsed to single spaces before the first 40 characters are
            // taken; substring throws if fewer than 40 remain.
            System.out.println("  AssetInputStreamOpener(openaccount_places.json): "
                    + text(new AssetInputStreamOpener("openaccount_places.json").open(app)).replaceAll("\\s+", " ").substring(0, 40) + "...");

            System.out.println("== BitmapUtils ==");
            // A solid red 120x80 source that every BitmapUtils call below works on.
            Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            Bitmap crop = BitmapUtils.cropBitmap(picture, 80, 0, 60, 80);
            Bitmap flipped = BitmapUtils.flipHorizontal(picture);
            Bitmap scaled = BitmapUtils.scaleBitmap(picture, 0.5f, false);
            // Rotates the scaled copy, not the original, so the printed size reflects both steps.
            Bitmap rotated = BitmapUtils.rotateBitmapByDegree(scaled, 90);
            System.out.println("  made " + size(picture) + ", crop(80, 0, 60, 80) " + size(crop) + ", flipHorizontal " + size(flipped)
                    + ", scale 0.5 " + size(scaled) + ", rotate 90 " + size(rotated));
            String path = new File(StorageUtils.getCacheDir(app), "rotated.png").getPath();
            // Saved under the cache directory so the next lines can read the size and pixels back
            // from the file.
            System.out.println("  saveBitmap2SD " + path + ": " + BitmapUtils.saveBitmap2SD(rotated, path, Bitmap.CompressFormat.PNG));
            // wh[0] is printed as the width and wh[1] as the height.
            int[] wh = BitmapUtils.getBitmapWidthAndHeightByPath(path);
            System.out.println("  size on disk " + wh[0] + "x" + wh[1] + ", loadBitmapFromStream(file opener) "
                    + size(BitmapUtils.loadBitmapFromStream(app, new FileInputStreamOpener(path))) + ", getBitmapSize "
                    + BitmapUtils.getBitmapSize(rotated) + " bytes");

            System.out.println("== click lock (BaseFragmentActivity) ==");
            // Two clicks in a row, so the second one arrives while the first click's handling has
            // just run.
            inside.save.performClick();
            inside.save.performClick();
            // A real wall-clock pause, not a looper advance, before the third click.
            Thread.sleep(650);
            System.out.println("  (0.65 s later)");
            inside.save.performClick();
        }

        private PhotoActivity open(int openType) {
            Intent intent = new Intent(app, PhotoActivity.class).putExtra(OPEN_TYPE_EXTRA, openType);
            // setup() drives the activity through create, start and resume, so the returned screen
            // has run onCreate and holds its save button.
            return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        }

        private static String text(InputStream in) throws Exception {
            // try (in) closes the stream passed in, whether the read succeeds or throws.
            try (in) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        private static String size(Bitmap bitmap) {
            // Prints "null" instead of throwing when a BitmapUtils call returns no bitmap.
            return bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight();
        }
    }
}
