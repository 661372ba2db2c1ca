/*
 * Fills in the profile screen under Robolectric for an account that each test registers on
 * AccountServer, then saves it and checks what was stored. open builds the screen from the token,
 * uid and phone extras, and tap clicks a view and drains the main looper. tapRow picks a row in
 * the latest dialog, and saveAndReadBack types a name, saves, waits for the login callback
 * registered in setUp and parses the stored user JSON. Region and avatar go through child screens
 * started for results, whose outcomes are handed back with receiveResult. The loggedIn flag links
 * the listener and the tests, and it starts false for each test.
 */
package com.renvozo.library.openaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountUser;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.open.OpenAccountListener;
import com.renvozo.library.openaccount.open.OpenAccountListener2;
import com.renvozo.library.openaccount.photocrop.OpenAccountPhotoCropActivity;
import com.renvozo.library.openaccount.photocrop.util.CropFilePaths;
import com.renvozo.library.openaccount.photocrop.widget.OpenAccountPhotoCropView;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.GsonUtils;
import com.renvozo.library.openaccount.widget.date.wheel.OpenAccountWheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The profile screen as a user fills it: name, description, gender, region from the region picker,
 * birthday on the date wheels, and an avatar from the gallery through the crop screen and upload.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    private Context context;
    /**
     * Set by the login callback registered in setUp; read by saveAndReadBack and by the not-saved
     * test.
     */
    private final boolean[] loggedIn = new boolean[1];

    @Before
    public void setUp() throws Exception {
        context = AccountTestSupport.init();
        // A completed save ends in onLoginSuccess on this listener, and saveAndReadBack waits for
        // it.
        AccountCallbackHolder.setListener(new OpenAccountListener2() {
            @Override
            public void onLoginSuccess() {
                loggedIn[0] = true;
            }
        });
    }

    private OpenAccountInformationActivity open(String phone) {
        // Registration supplies the access token and uid that the screen needs to save to the
        // server.
        OpenAccountUserResponse user = AccountTestSupport.register(phone, "pass1234");
        Intent intent = new Intent(context, OpenAccountInformationActivity.class).putExtra("access_token",
                user.getAccess_token()).putExtra("uid", user.getUid()).putExtra("phone", phone);
        return Robolectric.buildActivity(OpenAccountInformationActivity.class, intent).setup().get();
    }

    private static void tap(Activity activity, int id) throws InterruptedException {
        Thread.sleep(550);
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rows are the children of the first child under the dialog's content view, so row 1 is the
     * second option, for example gender f or the gallery.
     */
    private static void tapRow(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(row).performClick();
    }

    private OpenAccountUser saveAndReadBack(OpenAccountInformationActivity activity, String name) throws Exception {
        ((EditText) activity.findViewById(R.id.account_info_name_et)).setText(name);
        tap(activity, R.id.account_info_btn);
        // Saving is asynchronous; the screen has closed by the time the login callback fires.
        AccountTestSupport.await(() -> loggedIn[0]);
        assertTrue(activity.isFinishing());
        // The check reads back the user JSON stored on save, not the screen's fields.
        return GsonUtils.fromJson(AccountStorage.getCurrentUserJson(context), OpenAccountUser.class);
    }

    @Test
    public void profileIsFilledAndSaved() throws Exception {
        OpenAccountInformationActivity activity = open("13300000001");
        ((EditText) activity.findViewById(R.id.account_info_signature_et)).setText("爱好：围棋");
        tap(activity, R.id.account_info_sex_select_tv);
        // Row 1 of the gender dialog is stored as gender f, as asserted below.
        tapRow(1);

        tap(activity, R.id.account_info_location_select_tv);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The region picker is started for a result with request code 256.
        assertEquals(256, pick.requestCode);
        OpenAccountSdkChooseCityActivity picker = Robolectric.buildActivity(OpenAccountSdkChooseCityActivity.class,
                pick.intent).setup().get();
        // Rows 0, 1 and 1 at the picker's three levels give the text 中国-广东-深圳 and the ids 1, 44
        // and 4403 asserted below. The looper is idled before each click so that the next level's
        // list is in place.
        for (int row : new int[] {0, 1, 1}) {
            shadowOf(Looper.getMainLooper()).idle();
            ((ListView) picker.findViewById(R.id.city_select_lv)).performItemClick(null, row, 0);
        }
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are handed back to the profile screen.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("中国-广东-深圳", ((TextView) activity.findViewById(R.id.account_info_location_select_tv)).getText().toString());

        OpenAccountUser user = saveAndReadBack(activity, "小明");
        assertEquals("小明", user.getScreen_name());
        assertEquals("爱好：围棋", user.getDescription());
        assertEquals("f", user.getGender());
        assertEquals(1, user.getCountry());
        assertEquals(44, user.getProvince());
        assertEquals(4403, user.getCity());
        assertEquals("13300000001", DeviceUtils.getPhone(context));
    }

    @Test
    public void requiredFieldsBlockSaveAndCallerHearsNotSaved() throws Exception {
        OpenAccountUserResponse user = AccountTestSupport.register("13300000004", "pass1234");
        // -1 marks that the listener has not been called yet.
        final int[] status = {-1};
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // startWithUserInfo passes the prefilled user JSON and the listener; the host only records
        // the started intent, which then builds the screen.
        OpenAccountInformationActivity.startWithUserInfo(host, user.getAccess_token(), user.getUid(), "13300000004",
                "{\"screen_name\":\"老王\",\"birthday\":\"1980-01-01\"}", "birthday", new OpenAccountListener() {
                    @Override
                    public void onSuccess(int code) {
                        status[0] = code;
                    }

                    @Override
                    public void onFailed(int code) {
                    }
                });
        ActivityController<OpenAccountInformationActivity> controller = Robolectric.buildActivity(
                OpenAccountInformationActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        OpenAccountInformationActivity activity = controller.get();
        EditText name = (EditText) activity.findViewById(R.id.account_info_name_et);
        assertEquals("老王", name.getText().toString());
        // Although the JSON carries a birthday, the date field starts empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.account_info_date_select_tv)).getText().toString());

        // A name containing a space is rejected first; once the name is fixed, the missing
        // birthday blocks the save, so the checks run in this order.
        name.setText("老 王");
        tap(activity, R.id.account_info_btn);
        assertEquals(activity.getString(R.string.account_info_name_warm), message(activity));
        name.setText("老王");
        tap(activity, R.id.account_info_btn);
        assertEquals(activity.getString(R.string.account_info_date_hit), message(activity));

        // Recreating the screen does not report to the listener; only destroying it without a save
        // reports code 7 through onSuccess, with no login.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, status[0]);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loggedIn[0]);
        assertEquals(7, status[0]);
    }

    @Test
    public void recreatedPageKeepsTypedNameOverSuggestion() {
        OpenAccountUserResponse user = AccountTestSupport.register("13300000005", "pass1234");
        // Stored user info with a suggested screen name fills the name field once the background
        // work has finished.
        DeviceUtils.saveUserInfo(context, GsonUtils.fromJson("{\"uid\":\"" + user.getUid()
                + "\",\"suggested_info\":{\"screen_name\":\"推荐名\"}}", OpenAccountUserResponse.class));
        Intent intent = new Intent(context, OpenAccountInformationActivity.class).putExtra("access_token",
                user.getAccess_token()).putExtra("uid", user.getUid()).putExtra("phone", "13300000005");
        ActivityController<OpenAccountInformationActivity> controller = Robolectric.buildActivity(
                OpenAccountInformationActivity.class, intent).setup();
        AccountTestSupport.awaitBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("推荐名", ((EditText) controller.get().findViewById(R.id.account_info_name_et)).getText().toString());
        ((EditText) controller.get().findViewById(R.id.account_info_name_et)).setText("小明");
        // After recreation the typed name must survive and not be replaced by the suggestion
        // again.
        controller.recreate();
        AccountTestSupport.awaitBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小明", ((EditText) controller.get().findViewById(R.id.account_info_name_et)).getText().toString());
    }

    /**
     * Reads the newest message, which is the last child of the message bar, and assumes that child
     * is a TextView.
     */
    private static String message(Activity activity) {
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.account_common_message_fl);
        return ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void birthdayIsPickedOnTheWheels() throws Exception {
        OpenAccountInformationActivity activity = open("13300000002");
        tap(activity, R.id.account_info_date_select_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((OpenAccountWheelView) dialog.findViewById(R.id.year)).setCurrentItem(90, true);
        ((OpenAccountWheelView) dialog.findViewById(R.id.month)).setCurrentItem(1, true);
        OpenAccountWheelView day = (OpenAccountWheelView) dialog.findViewById(R.id.day);
        // The final assertion shows that year index 90 is 1990 and month index 1 is February;
        // asking for day index 30 in a 28-day month leaves the wheel on index 27, so the date
        // reads 1990-02-28.
        day.setCurrentItem(30, true);
        // One second of looper time lets the animated wheel scrolls settle before the day is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(27, day.getCurrentItem());
        dialog.findViewById(R.id.btn_Select_Date_Submit).performClick();
        assertEquals("1990-02-28", ((TextView) activity.findViewById(R.id.account_info_date_select_tv)).getText().toString());
    }

    @Test
    public void galleryPictureIsCroppedAndUploaded() throws Exception {
        // Storage must be mounted and the write permission granted before the picture is written
        // and picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(context.getExternalFilesDir(null), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The 300×200 picture is wider than tall, so the square crop has to cut it.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        OpenAccountInformationActivity activity = open("13300000003");
        tap(activity, R.id.account_info_head_tv);
        // Row 1 of the avatar dialog opens the gallery with ACTION_GET_CONTENT and request code
        // 258.
        tapRow(1);
        IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals(258, gallery.requestCode);
        // The gallery result points at the written file, and the screen then starts the crop
        // screen with request code 259.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(259, crop.requestCode);
        OpenAccountPhotoCropActivity cropper = Robolectric.buildActivity(OpenAccountPhotoCropActivity.class, crop.intent).setup().get();
        OpenAccountPhotoCropView cropView = (OpenAccountPhotoCropView) cropper.findViewById(R.id.pcv_crop_photo);
        // a tap on a crop view whose picture has not come yet is ignored
        OpenAccountPhotoCropView empty = new OpenAccountPhotoCropView(cropper);
        empty.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        empty.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
        // The crop view's matrix stays at identity until the picture has loaded and been fitted,
        // so this waits for the load.
        AccountTestSupport.await(() -> !cropView.getBitmapMatrix().isIdentity());
        float[] fit = new float[9];
        cropView.getBitmapMatrix().getValues(fit);
        // Down at x=100, then move and up at x=300, drags the picture 200 px to the right at a
        // constant y of 200.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            cropView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 100 : 300, 200, 0));
        }
        float[] dragged = new float[9];
        cropView.getBitmapMatrix().getValues(dragged);
        // The drag is clamped: the picture's left edge stops at the crop rectangle's left edge
        // instead of moving the full 200 px, and the vertical offset stays as fitted.
        assertEquals(cropView.getCropRect().left, dragged[Matrix.MTRANS_X], 0.01f);
        assertEquals(fit[Matrix.MTRANS_Y], dragged[Matrix.MTRANS_Y], 0.01f);
        cropper.findViewById(R.id.account_crop_sure).performClick();
        AccountTestSupport.await(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Bitmap cropped = BitmapFactory.decodeFile(CropFilePaths.getCropPath(context));
        // The saved crop is square even though the source is 300×200.
        assertEquals(cropped.getWidth(), cropped.getHeight());

        // A null result intent is enough for the screen to go on and show the avatar.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        AccountTestSupport.await(() -> activity.findViewById(R.id.account_info_head_cicle_iv).getVisibility() == View.VISIBLE);
        // After the upload, the saved user's avatar is a URL under the asserted prefix.
        assertTrue(saveAndReadBack(activity, "头像用户").getAvatar().startsWith("http://static.account.example/avatar/"));
    }
}
