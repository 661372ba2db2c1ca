/*
 * Exercises the util library under Robolectric. It covers bitmap saving, decoding and transforms
 * with native graphics, and cache paths as the external mount state changes. It also covers asset
 * and file stream openers, how the open type travels on started intents and closes other
 * activities, and the timing of the click lock. The two nested activities only open protected
 * behaviour to the tests, and each test sets the mount state it needs through ShadowEnvironment.
 */
package com.renvozo.library.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.io.StorageUtils;
import com.renvozo.library.util.io.thirdparty.AssetInputStreamOpener;
import com.renvozo.library.util.io.thirdparty.FileInputStreamOpener;
import com.renvozo.library.util.ui.OpenType;
import com.renvozo.library.util.ui.activity.BaseFragmentActivity;
import com.renvozo.library.util.ui.activity.TypeOpenActivity;
import com.renvozo.library.util.ui.fragment.TypeOpenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {

    /**
     * Opts into auto-close, so autoCloseActivityExceptOpenType can finish it in the open-type
     * test.
     */
    public static class TypedActivity extends TypeOpenActivity {
        @Override
        public boolean isAutoCloseActivity() {
            return true;
        }
    }

    /**
     * Makes the protected click-lock methods callable from the test.
     */
    public static class LockActivity extends BaseFragmentActivity {
        boolean begin() {
            return beginIgnoreNextClick();
        }

        void end() {
            endIgnoreNextClick();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapIsSavedDecodedScaledAndRotated() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        String path = new File(app.getCacheDir(), "made.png").getPath();

        assertTrue(BitmapUtils.saveBitmap2SD(source, path, Bitmap.CompressFormat.PNG));
        Bitmap decoded = BitmapUtils.loadBitmapFromSDcard(path);
        assertEquals(200, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(10, 10));
        Bitmap small = BitmapUtils.loadBitmapFromSDcard(path, 50, 50);
        // Asking for 50x50 from a 200x100 file must cut the pixel count to at most 5000, a
        // quarter; a sample size of 2, for example, gives 100x50.
        assertTrue(small.getWidth() * small.getHeight() <= 200 * 100 / 4);

        Bitmap half = BitmapUtils.scaleBitmap(decoded, 0.5f, false);
        assertEquals(100, half.getWidth());
        Bitmap turned = BitmapUtils.rotateBitmapByDegree(half, 90);
        // A 90-degree turn swaps the sides of the 100x50 half-size bitmap.
        assertEquals(50, turned.getWidth());
        assertEquals(100, turned.getHeight());

        // EXIF transpose mirrors across the main diagonal: the top-right corner goes bottom-left
        Bitmap corner = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        corner.eraseColor(Color.BLUE);
        // Paints x 20 to 29, y 0 to 9 red: the top-right 10x10 block of the 30x20 bitmap.
        for (int x = 20; x < 30; x++) {
            for (int y = 0; y < 10; y++) {
                corner.setPixel(x, y, Color.RED);
            }
        }
        Bitmap transposed = BitmapUtils.getBitmapByOrientation(corner, ExifInterface.ORIENTATION_TRANSPOSE, false);
        // Transposing maps (x, y) to (y, x). The result is 20 wide and 30 tall, and the red block
        // lands at x 0 to 9, y 20 to 29, which holds (5, 25).
        assertEquals(20, transposed.getWidth());
        assertEquals(Color.RED, transposed.getPixel(5, 25));
    }

    @Test
    public void storagePathsFollowTheMountState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StorageUtils.isExternalStorageReadable());
        assertEquals(app.getExternalCacheDir().getPath(), StorageUtils.getCacheDir(app));
        // a mounted card without 10 MB free is not writeable: no directory, and no exception
        assertFalse(StorageUtils.ensureDirectoriesExistOnExternalStorage(app, "no-room"));
        String external = Environment.getExternalStorageDirectory().getPath();
        // With the card mounted, the disk cache lies under the external storage root.
        assertTrue(StorageUtils.getDiskCacheDir(app, "images").getPath().startsWith(external));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(StorageUtils.isExternalStorageReadable());
        assertFalse(StorageUtils.isExternalStorageWriteable());
        // Once the card is removed, both the cache dir and the disk cache fall back to the app's
        // internal cache directory.
        assertEquals(app.getCacheDir().getPath(), StorageUtils.getCacheDir(app));
        assertEquals(new File(app.getCacheDir(), "images"), StorageUtils.getDiskCacheDir(app, "images"));
    }

    @Test
    public void streamOpenersReadAssetsAndFiles() throws Exception {
        try (InputStream in = new AssetInputStreamOpener("pay.apk").open(app)) {
            // The relative path resolves against the working directory, so this compares the asset
            // with its source file only when the test runs from the module root.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/pay.apk")), in.readAllBytes());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap source = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        String path = new File(app.getCacheDir(), "opener.png").getPath();
        BitmapUtils.saveBitmap2SD(source, path, Bitmap.CompressFormat.PNG);
        // The 8x4 PNG just saved is read back through the file opener, and a width of 8 shows the
        // saved image was decoded.
        Bitmap read = BitmapUtils.loadBitmapFromStream(app, new FileInputStreamOpener(path));
        assertNotNull(read);
        assertEquals(8, read.getWidth());
    }

    @Test
    public void openTypeTravelsWithTheIntentAndClosesOtherTypes() {
        Intent start = new Intent(app, TypedActivity.class).putExtra("default_open_type", OpenType.OPEN_TYPE_CAMERA);
        ActivityController<TypedActivity> controller = Robolectric.buildActivity(TypedActivity.class, start).setup();
        TypedActivity activity = controller.get();
        assertEquals(OpenType.OPEN_TYPE_CAMERA, activity.getOpenType());

        activity.startActivity(new Intent(app, TypedActivity.class));
        // The new intent had no open type, yet the started one carries camera from the running
        // activity. The -5 default shows whether the extra is there at all.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenType.OPEN_TYPE_CAMERA, next.getIntExtra("default_open_type", -5));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TypeOpenFragment fragment = new TypeOpenFragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
        host.getSupportFragmentManager().executePendingTransactions();
        fragment.startActivity(new Intent(app, TypedActivity.class));
        // From a fragment the extra is present but set to OPEN_TYPE_INVALID; an absent extra would
        // give -5.
        assertEquals(OpenType.OPEN_TYPE_INVALID, shadowOf(app).getNextStartedActivity().getIntExtra("default_open_type", -5));

        TypedActivity inside = Robolectric.buildActivity(TypedActivity.class,
                new Intent(app, TypedActivity.class).putExtra("default_open_type", OpenType.OPEN_TYPE_INSIDE)).setup().get();
        activity.autoCloseActivityExceptOpenType(OpenType.OPEN_TYPE_INSIDE);
        // Runs anything queued on the main looper before the finishing state is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isAutoCloseByType());
        assertTrue(activity.isFinishing());
        // Only the activity whose open type differs from OPEN_TYPE_INSIDE is expected to finish.
        assertFalse(inside.isFinishing());
    }

    @Test
    public void clickLockIgnoresClicksUntilReleased() throws Exception {
        ActivityController<LockActivity> controller = Robolectric.buildActivity(LockActivity.class).setup();
        LockActivity activity = controller.get();
        assertTrue(activity.begin());
        // The lock is held, so a second begin fails.
        assertFalse(activity.begin());
        activity.end();
        // end does not free the lock at once: begin still fails right after it.
        assertFalse(activity.begin());
        Thread.sleep(650);
        // After 650 ms the lock has lapsed, and begin succeeds and takes it again.
        assertTrue(activity.begin());
        controller.pause().resume();
        // The lock was just taken, yet begin succeeds after a pause and resume, so that lifecycle
        // pass clears it.
        assertTrue(activity.begin());
    }
}
