/*
 * Runs a profile form for a name, a description, an avatar, a gender, a birthday and a location,
 * and reports either a filled OpenAccountDataBean or an error text through the listener inherited
 * from BasePresenter. The constructor wires the views and click handlers. It prefills the form
 * from the host activity's user-info JSON or from a background suggested-info fetch, then merges
 * the must-fill fields into fieldFlags. Camera, gallery, crop and city pickers are started with
 * request codes 257, 258, 259 and 256, and the host activity feeds their results back through
 * startCrop, cropCurrentImage, loadAvatar, setLocation and the country, province and city setters.
 * saveState and restoreState carry the entered values across activity recreation, and cancelTasks
 * stops background work.
 */
package com.renvozo.library.openaccount.form;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.activity.OpenAccountInformationActivity;
import com.renvozo.library.openaccount.activity.OpenAccountSdkChooseCityActivity;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountSuggestedInfo;
import com.renvozo.library.openaccount.photocrop.OpenAccountPhotoCropActivity;
import com.renvozo.library.openaccount.provider.ProviderAuthority;
import com.renvozo.library.openaccount.utils.BitmapUtils;
import com.renvozo.library.openaccount.utils.IoUtils;
import com.renvozo.library.openaccount.utils.CameraPathUtils;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.FileUtils;
import com.renvozo.library.openaccount.utils.GsonUtils;
import com.renvozo.library.openaccount.widget.ListDialog;
import com.renvozo.library.openaccount.widget.OpenAccountCircleImageView;
import com.renvozo.library.openaccount.widget.date.DateDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {accountInfo} form.
 * The {accountInfo} group includes 6 items <nick name>,<description>,<avatar image>,<sex>,<city>,<birthday>
 */
public class AccountInfoForm extends BasePresenter {

    /**
     * Host activity, used for resources, for building dialogs and for starting every picker, so
     * all picker results arrive in its onActivityResult.
     */
    private OpenAccountBaseActivity activity;

    // fields the SDK requires.
    private String fieldFlags;

    /**
     * Placeholder avatar view; it is hidden as soon as AvatarLoadTask delivers a bitmap.
     */
    private ImageView avatarView;

    /**
     * Shows the loaded avatar; submit treats this view being GONE as no avatar chosen, and it only
     * becomes VISIBLE in AvatarLoadTask.onPostExecute.
     */
    private OpenAccountCircleImageView avatarImage;

    private EditText descriptionInput;

    /**
     * Capped at 20 characters by the filter set in the constructor.
     */
    private EditText nameInput;
    private TextView descriptionCounterLabel;
    /**
     * Owns the description's 140-character limit and keeps descriptionCounterLabel in sync.
     */
    private TextCounter descriptionCounter;

    private TextView sexView;
    // attributes of sex dialog.
    private ListDialog sexDialog;
    /**
     * Holds "m" or "f" from the sex dialog, or whatever suggested or restored info supplied; null
     * or empty means unset, which submit rejects when "gender" is required.
     */
    private String gender;

    private TextView birthdayView;
    /**
     * Birthday as year-month-day joined with '-' and zero-padded month and day, the same layout
     * showBirthdayPicker parses back.
     */
    private String birthday;

    private TextView locationView;
    /**
     * Country, province and city hold region values as text; they are sent in the bean but only
     * location is checked by submit.
     */
    private String country;
    private String province;
    private String city;
    /**
     * Display text of the chosen region; submit checks this, not the ids, when "country" is
     * required, and saveState stores the ids only while this is non-empty.
     */
    private String location;

    private Button submitButton;

    // to hold the image path of taken photo.
    private String imagePath = null;

    // attributes of avatar dialog.
    private ListDialog avatarDialog;

    /**
     * Most recently started avatar task, kept so cancelTasks can stop it.
     */
    private AvatarLoadTask avatarLoadTask;
    /**
     * Set only while a suggested-info fetch may still be running; restoreState and cancelTasks
     * cancel it and clear it.
     */
    private SuggestedInfoTask suggestedInfoTask;

    /**
     * All views are required. The constructor attaches listeners to them, prefills data from one
     * of two sources, and must run fully before submit is used, because fieldFlags is built here.
     */
    public AccountInfoForm(@NonNull OpenAccountBaseActivity activity, @NonNull EditText descriptionInput,
                           @NonNull TextView counterLabel, @NonNull EditText nameInput,
                           @NonNull TextView sexView, @NonNull TextView dateView,
                           @NonNull TextView regionView, @NonNull Button submitButton,
                           @NonNull ImageView avatarView, @NonNull OpenAccountCircleImageView avatarImage) {

        this.activity = activity;

        this.avatarView = avatarView;
        this.avatarImage = avatarImage;

        this.descriptionInput = descriptionInput;

        this.descriptionCounterLabel = counterLabel;
        this.nameInput = nameInput;

        // setFilters replaces any filters set in the layout, leaving only this 20-character limit.
        InputFilter[] filters = {new InputFilter.LengthFilter(20)};
        this.nameInput.setFilters(filters);

        this.sexView = sexView;

        this.birthdayView = dateView;

        this.locationView = regionView;

        this.submitButton = submitButton;

        // fieldFlags is plain text; submit tests it with contains, so a required field only needs
        // to appear as a substring.
        fieldFlags = DeviceUtils.getInfoFields(activity);

        // The counter is attached to the description field: it caps the description at 140
        // characters and writes "n/140" into descriptionCounterLabel. The label is shown only while the
        // description holds text.
        descriptionCounter = new TextCounter(this.descriptionInput, this.descriptionCounterLabel, 140);
        descriptionCounter.setListener(new TextCounter.CounterListener() {
            @Override
            public void onCounterChanged(Editable s) {
                // Runs after every edit, so clearing the description hides the label again.
                if (s.length() > 0) {
                    descriptionCounterLabel.setVisibility(View.VISIBLE);
                } else {
                    descriptionCounterLabel.setVisibility(View.GONE);
                }
            }
        });

        this.birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click for which OpenAccountBaseActivity.isWithinInterval(500L) returns true is
                // dropped, which keeps a fast double tap from opening two pickers.
                if (OpenAccountBaseActivity.isWithinInterval(500L)) {
                    return;
                }

                // The view's current text becomes the picker's start date; text that does not
                // parse as a date falls back to today inside showBirthdayPicker.
                showBirthdayPicker(AccountInfoForm.this.birthdayView.getText().toString());
            }
        });

        this.locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OpenAccountBaseActivity.isWithinInterval(500L)) {
                    return;
                }
                // The chosen region comes back later through the activity under request code 256.
                openCityPicker();
            }
        });

        this.sexView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // gender is changed only by the dialog's item callback.
                showSexDialog();
            }
        });

        this.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both avatar views open the same camera or gallery dialog.
                showAvatarDialog();
            }
        });

        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Prefill source: when the host is an OpenAccountInformationActivity with non-empty
        // user-info JSON, the form fills synchronously; otherwise suggested info is fetched in the
        // background and applied when it arrives.
        if (activity instanceof OpenAccountInformationActivity
                && !TextUtils.isEmpty(((OpenAccountInformationActivity) activity).getUserInfoString())) {

            OpenAccountSuggestedInfo info = GsonUtils.fromJson(
                    ((OpenAccountInformationActivity) activity).getUserInfoString(),
                    OpenAccountSuggestedInfo.class);

            // If birthday is a must-fill field, the suggested birthday is blanked so
            // applySuggestedInfo leaves it unset and the user has to pick one.
            if (((OpenAccountInformationActivity) activity).getMustFillFields().contains("birthday")) {
                info.setBirthday("");
            }

            applySuggestedInfo(info);
        } else {
            // The result is applied in onPostExecute on the UI thread, so views are only touched
            // there.
            suggestedInfoTask = new SuggestedInfoTask();
            suggestedInfoTask.executeOnExecutor(ExecutorUtils.getExecutor());
        }

        // Called after the prefill so that fieldFlags carries both the device fields and the
        // activity's must-fill fields before any submit.
        appendFieldFlags();

    }

    /**
     * Concatenates the must-fill fields onto fieldFlags without a separator; for "avatar" plus
     * "birthday" the result is "avatarbirthday", which still contains both words for submit's
     * contains checks.
     */
    private void appendFieldFlags() {
        if (activity instanceof OpenAccountInformationActivity) {
            fieldFlags += ((OpenAccountInformationActivity) activity).getMustFillFields();
        }
    }

    /**
     * 点击提交按钮时的处理方法.
     * 检查用户所输入的sdk需要的信息是否正确.
     */
    private void submit() {
        // Without a listener nothing is checked or submitted. Checks run in this order and only
        // the first failure is reported.
        if (listener != null) {
            // An empty name is rejected before any other check, whether or not the name field is
            // listed in fieldFlags.
            if(nameInput.getText().length()==0){
                listener.onError(activity.getResources().getString(R.string.account_info_name_empty));
                return;
            }
            // isInvalidName returns true for a name that must be rejected; see that method.
            if (isInvalidName(nameInput.getText().toString())) {
                listener.onError(activity.getResources().getString(R.string.account_info_name_warm));
                return;
            }

            // If SDK needs 'avatar' as a field, check that it should not be null.
            if (fieldFlags.contains("avatar")) {
                // An avatar counts as set only after AvatarLoadTask showed a bitmap; a photo that
                // is chosen but not yet loaded still fails here.
                if (avatarImage.getVisibility()== View.GONE) {
                    listener.onError(activity.getResources().getString(R.string.account_info_avatar_hit));
                    return;
                }
            }

            // If SDK needs 'gender' as a field, check that it should not be null.
            if (fieldFlags.contains("gender")) {
                // Gender is only set by the sex dialog, suggested info or restored state, so an
                // untouched form fails here when it is required.
                if (TextUtils.isEmpty(gender)) {
                    listener.onError(activity.getResources().getString(R.string.account_info_sex_hit));
                    return;
                }
            }

            // If SDK needs 'birthday' as a field, check that it should not be null.
            if (fieldFlags.contains("birthday")) {
                if (TextUtils.isEmpty(birthday)) {
                    listener.onError(activity.getResources().getString(R.string.account_info_date_hit));
                    return;
                }
            }

            // If SDK needs 'country' as a field, check that the location should not be null.
            if (fieldFlags.contains("country")) {
                // The "country" flag is checked through the location text, which setLocation,
                // applySuggestedInfo and restoreState set together with the ids.
                if (TextUtils.isEmpty(location)) {
                    listener.onError(activity.getResources().getString(R.string.account_info_location_hit));
                    return;
                }
            }

            // If SDK needs 'description' as a field, check that it should not be null.
            if (fieldFlags.contains("description")) {
                // Only emptiness is tested; the 140-character cap is already enforced by the
                // counter's filter.
                if (descriptionInput.getText().length() == 0) {
                    listener.onError(activity.getResources().getString(R.string.account_info_signature_tips));
                    return;
                }
            }

            // The bean carries no avatar; unset gender, birthday and region values are passed as
            // they are, possibly null.
            OpenAccountDataBean dataBean = new OpenAccountDataBean();
            dataBean.setUserName(nameInput.getText().toString());
            dataBean.setUserSex(gender);
            dataBean.setUserBirthday(birthday);
            dataBean.setUserdescription(descriptionInput.getText().toString());
            dataBean.setCountry(country);
            dataBean.setCity(city);
            dataBean.setProvince(province);
            listener.onSubmit(dataBean);
        }
    }

    /**
     * 创建并且显示生日的时间选择器.
     */
    private void showBirthdayPicker(String defaultDate) {
        // calendar holds the current date; it sets the picker default and is the upper bound for
        // the chosen birthday.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        try {
            if (defaultDate != null && !defaultDate.equalsIgnoreCase("")) {
                // Parses year-month-day by position: for "1990-03-15" this gives year 1990, month
                // 2 (Calendar months start at 0) and day 15.
                year = Integer.parseInt(defaultDate.substring(0, 4));
                month = Integer.parseInt(defaultDate.substring(5, 7)) - 1;
                day = Integer.parseInt(defaultDate.substring(8));
            }
        } catch (Exception ex) {
            // Day needs no reset because it is assigned last and only when every parse succeeded,
            // so after a failure it still holds today's day.
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
        }

        DateDialog.show(activity, year, month, day, new DateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                // The callback month is formatted without adjustment, while today's month below
                // gets +1, so the two strings match only if the dialog reports months starting at
                // 1.
                String result = year + "-" + formatDate(month, day, "-");
                // Today in the same zero-padded layout, so a plain string comparison orders the
                // two dates.
                String now = calendar.get(Calendar.YEAR)
                        + "-" + formatDate(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), "-");

                // Only dates after today are rejected; today itself is accepted. A rejected date
                // leaves the previous birthday untouched.
                if (result.compareTo(now) > 0) {
                    if (listener != null) {
                        listener.onError(activity.getResources().getString(R.string.account_please_set_legal_date));
                    }
                } else {
                    // The darker text color marks the field as filled, replacing the placeholder
                    // look.
                    birthdayView.setTextColor(activity.getResources().getColor(R.color.account_color_333333));
                    birthday = result;
                    birthdayView.setText(result);
                }
            }
        });
    }


    /**
     * Formats month and day as two digits joined by the divider, e.g. 02-05 for 2 and 5.
     */
    private String formatDate(int month, int day, String divider) {
        // No width limit applies: a value of 10 or more is used as is, and one below 10 gets a
        // single leading zero, so 7 becomes "07".
        String monthStr = "" + month;
        String dayStr = "" + day;
        if (month < 10) {
            monthStr = "0" + month;
        }
        if (day < 10) {
            dayStr = "0" + day;
        }
        return monthStr + divider + dayStr;
    }


    /**
     * Opens the city chooser page.
     */
    private void openCityPicker() {
        Intent intent = new Intent(activity, OpenAccountSdkChooseCityActivity.class);
        // Request code 256; the activity handles the result and is expected to call setLocation
        // and the region setters.
        activity.startActivityForResult(intent, 256);
    }

    /**
     * The region setters only store values; the shown text and location change only through
     * setLocation.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * sdk call this method to notify user info UI when select city completed.
     *
     * @param locationStr location text to show;
     */
    public void setLocation(String locationStr) {
        // Stores location and updates the view together, keeping submit's location check and the
        // display in step.
        if (locationView != null) {
            this.location = locationStr;
            locationView.setTextColor(activity.getResources().getColor(R.color.account_color_333333));
            locationView.setText(locationStr);
        }
    }

    /**
     * 显示头像选择对话框，可以选择相机、相册.
     */
    private void showAvatarDialog() {
        // The dialog is built once and reused on later taps.
        if (avatarDialog == null) {
            String first = activity.getResources().getString(R.string.account_info_head_camera);
            String second = activity.getResources().getString(R.string.account_info_head_album);

            List<String> data = new ArrayList<String>();
            data.add(first);
            data.add(second);

            avatarDialog = new ListDialog.ListDialogBuilder(activity).setItems(data, new ListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(int position, String itemData) {
                    // Item 0 is the camera and item 1 the gallery, matching the order the strings
                    // were added; the dialog closes after either choice.
                    if (position == 0) {
                        openCamera();
                    } else if (position == 1) {
                        openGallery();
                    }
                    dismissAvatarDialog();
                }
            }).create();
        }

        avatarDialog.show();
    }

    /**
     * dismiss the avatar dialog.
     */
    public void dismissAvatarDialog() {
        if (avatarDialog != null) {
            avatarDialog.dismiss();
        }
    }

    /**
     * show the gender select list dialog
     */
    private void showSexDialog() {
        // Built once and reused, like the avatar dialog.
        if (sexDialog == null) {
            String first = activity.getResources().getString(R.string.account_info_sex_man);
            String second = activity.getResources().getString(R.string.account_info_sex_woman);

            List<String> data = new ArrayList<String>();
            data.add(first);
            data.add(second);

            sexDialog = new ListDialog.ListDialogBuilder(activity).setItems(data, new ListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(int position, String itemData) {
                    sexView.setTextColor(activity.getResources().getColor(R.color.account_color_333333));
                    sexView.setText(itemData);

                    // The first item, the male label, maps to "m"; any other position maps to "f".
                    if (position == 0) {
                        gender = "m";
                    } else {
                        gender = "f";
                    }
                    dismissSexDialog();
                }
            }).create();
        }
        sexDialog.show();
    }

    public void dismissSexDialog() {
        if (sexDialog != null) {
            sexDialog.dismiss();
        }
    }

    /**
     * Returns true when the name must be rejected. matches() needs the whole name to consist only
     * of '@', '#', ':' or the full-width colon, so "@#" is rejected while "a@b" passes; any name
     * containing a space is also rejected.
     */
    private boolean isInvalidName(String screenName) {
        Pattern pattern = Pattern.compile("[@#:：]*");
        Matcher m = pattern.matcher(screenName);
        return m.matches() || screenName.contains(" ");
    }

    /**
     * To open the camera.
     */
    private void openCamera() {
        // Without the external storage write permission the camera is not started and only the
        // storage error is reported.
        boolean sdcardPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!sdcardPermission) {
            if (listener != null) {
                listener.onError(activity.getResources().getString(R.string.account_tip_permission_sd));
            }
            return;
        }

        try {
            // The capture path is kept in imagePath so that cropCurrentImage can open the photo
            // after the camera returns under request code 257.
            imagePath = CameraPathUtils.generateCameraFilePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Uri imgUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // grant the camera app read access to the content uri.
                imgUri = FileProvider.getUriForFile(activity,
                        ProviderAuthority.getAuthority(activity), new File(imagePath));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                imgUri = Uri.fromFile(new File(imagePath));
            }
            // The camera writes the full-size photo to this URI instead of returning a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // startActivityIfNeeded returns false when no activity was started; the camera
                // permission message is shown only if that permission is missing, otherwise the
                // failure is silent.
                if (!activity.startActivityIfNeeded(intent, 257)) {//无法启动相机时提示相机权限
                    boolean cameraPermission = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if (!cameraPermission && listener != null) {
                        listener.onError(activity.getResources().getString(R.string.account_tip_permission_camera));
                    }
                }
            } else {
                // Below Lollipop the intent is started directly with the same request code 257.
                activity.startActivityForResult(intent, 257);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure above, for example in building the path or URI, is reported only as a
            // missing camera permission and only when that permission is in fact not granted.
            boolean cameraPermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!cameraPermission && listener != null) {
                listener.onError(activity.getResources().getString(R.string.account_tip_permission_camera));
            }
        }
    }

    /**
     * open the gallery to choose a image.
     */
    private void openGallery() {
        // The gallery also requires the external storage write permission before it is opened.
        boolean sdcardPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!sdcardPermission) {
            if (listener != null) {
                listener.onError(activity.getResources().getString(R.string.account_tip_permission_sd));
            }
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 258; the activity receives the picked image and is expected to pass its
            // path to startCrop.
            activity.startActivityForResult(intent, 258);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError(activity.getResources().getString(R.string.account_common_picture_error));
            }
        }
    }

    /**
     * Crops the photo from the last openCamera call or from restoreState; after a restore with no
     * saved path, imagePath is "" and startCrop applies its path check to that.
     */
    public void cropCurrentImage() {
        startCrop(imagePath);
    }

    /**
     * start crop page.
     */
    public void startCrop(String path) {
        // Cropping starts only when FileUtils.pathExists accepts the path; otherwise the picture
        // error is reported.
        if (!FileUtils.pathExists(path)) {
            if (listener != null) {
                listener.onError(activity.getResources().getString(R.string.account_common_picture_error));
            }
            return;
        }

        // Request code 259; the cropped result comes back through the activity.
        OpenAccountPhotoCropActivity.start(activity, path, 259);

    }

    //loads the avatar from a local path or an url.
    public void loadAvatar(String avatarUrl) {
        // Null or empty sources are ignored, so the current avatar stays.
        if(TextUtils.isEmpty(avatarUrl)){
            return;
        }
        // The source may be a local path or a URL; AvatarLoadTask decides which.
        avatarLoadTask = new AvatarLoadTask(avatarUrl);
        avatarLoadTask.executeOnExecutor(ExecutorUtils.getExecutor());
    }

    /**
     * to cancel all the tasks of this form.
     * Like that:
     * - Loading Image
     * - Loading Info
     */
    public void cancelTasks() {
        // cancel(true) also interrupts the worker thread; a cancelled AsyncTask skips
        // onPostExecute, so it cannot change the avatar views afterwards.
        if (avatarLoadTask != null) {
            avatarLoadTask.cancel(true);
            avatarLoadTask = null;
        }

        if (suggestedInfoTask != null) {
            suggestedInfoTask.cancel(true);
            suggestedInfoTask = null;
        }
    }


    /**
     * 用于获取并显示头像的异步任务
     */
    private class AvatarLoadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Local file path or URL string of the avatar to show.
         */
        private String imageSource;

        public AvatarLoadTask(String imageSource) {
            this.imageSource = imageSource;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            Bitmap bitmap = null;

            // A source is treated as local only when FileUtils.pathExists accepts it. An
            // exception there counts as not local, so the source is then tried as a URL.
            boolean isLocalPath = false;
            try {
                isLocalPath = FileUtils.pathExists(imageSource);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (isLocalPath) {
                // The local branch decodes through BitmapUtils; its result, possibly null, is
                // returned unchanged.
                bitmap = BitmapUtils.decodeBitmapFromPath(imageSource);
            } else {
                InputStream in = null;
                try {
                    in = new URL(imageSource).openStream();
                    Drawable drawable = Drawable.createFromStream(in, "image.jpg");

                    if (drawable != null) {
                        // Images with transparency use ARGB_8888 to keep alpha, and opaque ones
                        // use RGB_565, which takes 2 bytes per pixel instead of 4. A drawable with
                        // no intrinsic size reports -1, createBitmap then throws, and the catch
                        // turns that into a null result.
                        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                        //convert the drawable to bitmap
                        Canvas canvas = new Canvas(bitmap);
                        // A drawable draws within its bounds, so without this call nothing would
                        // be painted onto the canvas.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        drawable.draw(canvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed on success and on every failure path.
                    IoUtils.closeQuietly(in);
                }
            }
            // Null when the source could not be opened or decoded; onPostExecute then leaves the
            // views as they are.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Only a bitmap that BitmapUtils.isBitmapAlive accepts is shown, so a failed load
            // leaves the placeholder visible.
            if (BitmapUtils.isBitmapAlive(bitmap)) {
                // Swapping the views is what marks the avatar as chosen for submit's avatar check.
                avatarView.setVisibility(View.GONE);
                avatarImage.setVisibility(View.VISIBLE);
                avatarImage.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * 获取并显示推荐信息
     */
    private class SuggestedInfoTask extends AsyncTask<Void, Void, OpenAccountSuggestedInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected OpenAccountSuggestedInfo doInBackground(Void... params) {
            OpenAccountSuggestedInfo info = null;

            // Runs on the background thread; an empty result or a JSON parse failure both lead to
            // a null info.
            String suggestedInfoStr = DeviceUtils.getSuggestedInfo(activity);
            if (!TextUtils.isEmpty(suggestedInfoStr)) {
                try {
                    info = GsonUtils.fromJson(suggestedInfoStr, OpenAccountSuggestedInfo.class);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return info;
        }

        @Override
        protected void onPostExecute(OpenAccountSuggestedInfo info) {
            super.onPostExecute(info);

            // applySuggestedInfo ignores null, so a failed fetch leaves the form unchanged.
            applySuggestedInfo(info);


        }
    }

    // fills the form with the suggested info.
    private void applySuggestedInfo(OpenAccountSuggestedInfo info) {
        // Name and description are always replaced by the info's values, while birthday, gender,
        // location and avatar change only when the info provides non-empty values.
        if (info != null) {
            nameInput.setText(info.getScreen_name());
            descriptionInput.setText(info.getDescription());

            if (!TextUtils.isEmpty(info.getBirthday())) {
                birthday = info.getBirthday();
                birthdayView.setTextColor(activity.getResources().getColor(R.color.account_color_333333));
                birthdayView.setText(info.getBirthday());
            }

            if (!TextUtils.isEmpty(info.getGender())) {
                gender = info.getGender();
                String genderStr;
                // Only "f" shows the female label; any other non-empty value shows the male label
                // but is stored in gender unchanged.
                if ("f".equals(info.getGender())) {
                    genderStr = activity.getResources().getString(R.string.account_info_sex_woman);
                } else {
                    genderStr = activity.getResources().getString(R.string.account_info_sex_man);
                }

                sexView.setTextColor(activity.getResources().getColor(R.color.account_color_333333));
                sexView.setText(genderStr);
            }

            if (!TextUtils.isEmpty(info.getLocation())) {
                // The numeric ids are turned into text, so an unset id becomes "0".
                setCountry(info.getCountry() + "");
                setProvince(info.getProvince() + "");
                setCity(info.getCity() + "");

                location = info.getLocation();
                locationView.setTextColor(activity.getResources().getColor(R.color.account_color_333333));
                locationView.setText(info.getLocation());
            }

            // The avatar loads asynchronously, so submit's avatar check passes only after the task
            // finishes.
            if (!TextUtils.isEmpty(info.getAvatar())) {
                avatarLoadTask = new AvatarLoadTask(info.getAvatar());
                avatarLoadTask.executeOnExecutor(ExecutorUtils.getExecutor());
            }
        }
    }

    /**
     * Writes only non-empty values, under the keys restoreState reads. The avatar source comes
     * from the caller because the form does not keep it.
     */
    public void saveState(Bundle outState, String avatar) {
        if (outState != null && nameInput != null) {
            String screenNameStr = nameInput.getText().toString();
            if (!TextUtils.isEmpty(screenNameStr)) {
                outState.putString("screen_name", screenNameStr);
            }

            if (!TextUtils.isEmpty(avatar)) {
                outState.putString("avatar", avatar);
            }

            if (!TextUtils.isEmpty(gender)) {
                outState.putString("gender", gender);
            }

            if (!TextUtils.isEmpty(birthday)) {
                outState.putString("birthday", birthday);
            }

            // The region values are saved only together with the location text, matching
            // restoreState, which reads them only when location is present.
            if (!TextUtils.isEmpty(location)) {
                outState.putString("location", location);

                if (!TextUtils.isEmpty(city)) {
                    outState.putString("city", city);
                }

                if (!TextUtils.isEmpty(country)) {
                    outState.putString("country", country);
                }

                if (!TextUtils.isEmpty(province)) {
                    outState.putString("province", province);
                }
            }

            String descriptionStr = descriptionInput.getText().toString();
            if (!TextUtils.isEmpty(descriptionStr)) {
                outState.putString("description", descriptionStr);
            }
            // Always written, even when null, so a restore can crop a camera photo taken before
            // the activity was recreated.
            outState.putString("ImagePath", imagePath);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && nameInput != null) {
            // The restored fields win over suggestions still being fetched.
            if (suggestedInfoTask != null) {
                suggestedInfoTask.cancel(true);
                suggestedInfoTask = null;
            }
            // Name and description are always overwritten, with "" when their keys are missing,
            // while other fields keep their current values when their keys are missing.
            String screenName = savedInstanceState.getString("screen_name", "");

            nameInput.setText(screenName);

            descriptionInput.setText(savedInstanceState.getString("description", ""));

            String birthday = savedInstanceState.getString("birthday", "");
            if (!TextUtils.isEmpty(birthday)) {
                this.birthday = birthday;
                birthdayView.setTextColor(activity.getResources().getColor(R.color.account_color_333333));
                birthdayView.setText(birthday);
            }

            String gender = savedInstanceState.getString("gender", "");
            if (!TextUtils.isEmpty(gender)) {
                this.gender = gender;

                String genderStr;
                // Gender is mapped to a label the same way as in applySuggestedInfo.
                if ("f".equals(gender)) {
                    genderStr = activity.getResources().getString(R.string.account_info_sex_woman);
                } else {
                    genderStr = activity.getResources().getString(R.string.account_info_sex_man);
                }

                sexView.setTextColor(activity.getResources().getColor(R.color.account_color_333333));
                sexView.setText(genderStr);
            }

            String location = savedInstanceState.getString("location", "");
            if (!TextUtils.isEmpty(location)) {
                setCountry(savedInstanceState.getString("country", ""));
                setProvince(savedInstanceState.getString("province", ""));
                setCity(savedInstanceState.getString("city", ""));

                this.location = location;

                locationView.setTextColor(activity.getResources().getColor(R.color.account_color_333333));
                locationView.setText(location);
            }

            String avatar = savedInstanceState.getString("avatar", "");
            if (!TextUtils.isEmpty(avatar)) {
                // The saved avatar is reloaded in the background; until it finishes, the
                // placeholder stays and submit's avatar check fails.
                avatarLoadTask = new AvatarLoadTask(avatar);
                avatarLoadTask.executeOnExecutor(ExecutorUtils.getExecutor());
            }

            // Missing keys give "" here rather than null.
            imagePath = savedInstanceState.getString("ImagePath", "");

        }
    }
}
