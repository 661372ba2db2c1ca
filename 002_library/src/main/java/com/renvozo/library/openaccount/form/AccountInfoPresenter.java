/*
 * Drives the account-information form. The constructor wires each view's click and text handling,
 * then pre-fills the form either from a JSON string the hosting activity supplies or from a
 * background load. Submit checks the name and the required fields before handing an
 * OpenAccountDataBean to the listener. The birthday, gender and location pickers set both the
 * field values and the displayed text. The avatar choice starts camera or gallery activities, and
 * the public cropImage, startCropActivity and loadAvatar methods carry that flow on once their
 * results are handled. saveInfo and restoreInfo carry the same fields across activity recreation
 * under matching keys.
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
import com.renvozo.library.openaccount.utils.FileUtils;
import com.renvozo.library.openaccount.utils.GsonUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.widget.OpenAccountCircleImageView;
import com.renvozo.library.openaccount.widget.ListDialog;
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
 * 完善账户信息页面Presenter
 */
public class AccountInfoPresenter extends BasePresenter {

    /**
     * Hosting activity, used to start child activities with request codes and to resolve
     * resources. When it is an OpenAccountInformationActivity, it also supplies user info and
     * extra must-fill fields.
     */
    private OpenAccountBaseActivity activity;
    /**
     * Caps the description at 140 characters and drives the counter label; the listener set in the
     * constructor hides the label while the description is empty.
     */
    private TextCounter descriptionLimiter;
    private EditText nameInput;
    private EditText descriptionInput;
    private TextView descriptionCounterLabel;
    private TextView genderView;
    private ImageView avatarPlaceholder;
    private TextView birthdayView;
    private TextView locationView;
    private Button submitButton;
    /**
     * Birthday as yyyy-MM-dd text, set by the picker, by suggested info or by restore; submit
     * checks it when birthday is required.
     */
    private String birthday;
    /**
     * Gender code: the picker stores "m" for its first entry and "f" for its second. When
     * displaying it, "f" maps to the woman label and any other value to the man label.
     */
    private String gender;
    /**
     * Location display text. Submit accepts a required "country" field only when this is
     * non-empty, while country, province and city are what go into the submitted bean.
     */
    private String location;
    private String country;
    private String province;
    private String city;

    private OpenAccountCircleImageView avatarView;

    private ListDialog avatarDialog;
    private ListDialog genderDialog;

    /**
     * Concatenated text of required field names. Every check is a substring test, so a field name
     * counts as required wherever it appears in this text.
     */
    private String requiredFields;
    /**
     * Target file of the last camera capture. It is kept so cropImage can crop the photo after the
     * camera returns, and saveInfo stores it so it survives recreation.
     */
    private String imagePath = null;


    /**
     * Holds only the most recently started avatar load, so cancelTasks can cancel just that one.
     */
    private AvatarLoadTask avatarLoadTask;
    private SuggestedInfoLoadTask suggestedInfoTask;

    /**
     * 构造
     */
    public AccountInfoPresenter(@NonNull OpenAccountBaseActivity activity,
                                @NonNull EditText descriptionInput,
                                @NonNull TextView descriptionCounterView,
                                @NonNull EditText nameInputView,
                                @NonNull TextView genderView,
                                @NonNull TextView birthdayView,
                                @NonNull TextView locationView,
                                @NonNull Button submitButton,
                                @NonNull ImageView avatarPlaceholderView,
                                @NonNull OpenAccountCircleImageView avatarView) {

        this.activity = activity;

        this.avatarPlaceholder = avatarPlaceholderView;
        this.avatarView = avatarView;

        this.descriptionInput = descriptionInput;
        this.descriptionCounterLabel = descriptionCounterView;
        this.nameInput = nameInputView;
        // Limits the name to 20 characters at entry time; submit additionally rejects empty or
        // invalid names.
        InputFilter[] inputFilters = {new InputFilter.LengthFilter(20)};
        this.nameInput.setFilters(inputFilters);

        this.genderView = genderView;

        this.birthdayView = birthdayView;
        this.locationView = locationView;
        this.submitButton = submitButton;

        requiredFields = DeviceUtils.getInfoFields(activity);

        descriptionLimiter = new TextCounter(this.descriptionInput,
                this.descriptionCounterLabel, 140);
        descriptionLimiter.setListener(new TextCounter.CounterListener() {
            @Override
            public void onCounterChanged(Editable edit) {
                if (edit.length() > 0) {
                    AccountInfoPresenter.this.descriptionCounterLabel.setVisibility(View.VISIBLE);
                } else {
                    AccountInfoPresenter.this.descriptionCounterLabel.setVisibility(View.GONE);
                }
            }
        });

        this.birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns without opening the picker when isWithinInterval(500L) reports true; the
                // location view uses the same guard.
                if (OpenAccountBaseActivity.isWithinInterval(500L)) {
                    return;
                }
                showDatePicker(AccountInfoPresenter.this.birthdayView.getText().toString());
            }
        });
        this.locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OpenAccountBaseActivity.isWithinInterval(500L)) {
                    return;
                }
                chooseCity();
            }
        });

        this.genderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderPicker();
            }
        });
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPicker();
            }
        });
        this.avatarPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPicker();
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // When the host is an OpenAccountInformationActivity with a non-empty user info string,
        // the form is filled right away from that JSON. Otherwise SuggestedInfoLoadTask loads
        // suggestions off the UI thread and fills them in its onPostExecute.
        if (this.activity instanceof OpenAccountInformationActivity &&
                !TextUtils.isEmpty(((OpenAccountInformationActivity) this.activity).
                        getUserInfoString())) {
            OpenAccountSuggestedInfo info = GsonUtils.fromJson(
                    ((OpenAccountInformationActivity) this.activity).getUserInfoString(),
                    OpenAccountSuggestedInfo.class);
            // If the caller makes birthday mandatory, the suggested birthday is blanked so the
            // user has to pick one. fillSuggestedInfo skips empty values, so the birthday view is
            // left untouched.
            if (((OpenAccountInformationActivity) this.activity).
                    getAddFieldsMustFill().contains("birthday")) {
                info.setBirthday("");
            }
            fillSuggestedInfo(info);
        } else {
            suggestedInfoTask = new SuggestedInfoLoadTask();
            suggestedInfoTask.executeOnExecutor(ExecutorUtils.getExecutor());
        }
        // Runs after the pre-fill decision. The extra fields only affect submit-time checks, so an
        // asynchronous suggestion load still running does not matter here.
        appendMustFillFields();
    }

    /**
     * Appends the activity's extra must-fill list directly to requiredFields with no separator.
     * This works because every later check is a substring test.
     */
    private void appendMustFillFields() {
        if (activity instanceof OpenAccountInformationActivity) {
            requiredFields += ((OpenAccountInformationActivity) activity).getAddFieldsMustFill();
        }
    }

    /**
     * 提交账户信息
     */
    private void submit() {
        // With no listener there is nowhere to report errors or send the result, so submitting
        // does nothing.
        if (null == listener) {
            return;
        }

        // Name checks run first and each failure returns at once, so only one error is reported
        // per tap. The required-field checks follow in the order avatar, gender, birthday,
        // location, description.
        if (nameInput.getText().length() == 0) {
            listener.onError(activity.getResources().getString(ResourceUtils.getStringId(activity, "account_info_name_empty")));
            return;
        } else if (isInvalidName(nameInput.getText().toString())) {
            listener.onError(activity.getResources().getString(ResourceUtils.getStringId(activity, "account_info_name_warm")));
            return;
        }


        // The avatar counts as present only once avatarView is visible. That happens in
        // AvatarLoadTask.onPostExecute after a usable bitmap loads; the bean itself carries no
        // avatar.
        if (requiredFields.contains("avatar")) {
            if (avatarView.getVisibility() == View.GONE) {
                listener.onError(activity.getResources().getString(
                        ResourceUtils.getStringId(activity, "account_info_avatar_hit")));
                return;
            }
        }
        if (requiredFields.contains("gender") && TextUtils.isEmpty(gender)) {
            listener.onError(activity.getResources().getString(
                    ResourceUtils.getStringId(activity, "account_info_sex_hit")));
            return;
        }

        if (requiredFields.contains("birthday") && TextUtils.isEmpty(birthday)) {
            listener.onError(activity.getResources().getString(
                    ResourceUtils.getStringId(activity, "account_info_date_hit")));
            return;
        }

        // The "country" requirement is tested against the location text, not the country field.
        if (requiredFields.contains("country") && TextUtils.isEmpty(location)) {
            listener.onError(activity.getResources().getString(
                    ResourceUtils.getStringId(activity, "account_info_location_hit")));
            return;
        }

        if (requiredFields.contains("description") && descriptionInput.getText().length() == 0) {
            listener.onError(activity.getResources().getString(
                    ResourceUtils.getStringId(activity, "account_info_signature_tips")));
            return;
        }

        // All checks passed, so the bean is built from the current values. Gender, birthday,
        // country, city and province may still be null when they were not required and never
        // chosen.
        OpenAccountDataBean bean = new OpenAccountDataBean();
        bean.setUserName(nameInput.getText().toString());
        bean.setUserSex(gender);
        bean.setUserBirthday(birthday);
        bean.setUserdescription(descriptionInput.getText().toString());
        bean.setCountry(country);
        bean.setCity(city);
        bean.setProvince(province);

        listener.onSubmit(bean);
    }

    /**
     * 展示生日选择器
     */
    private void showDatePicker(String birthday) {
        // Defaults to today. A stored birthday overrides it and is split at fixed offsets:
        // characters 0-3 are the year, 5-6 the month and 8 onward the day.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        try {
            if (birthday != null && !birthday.equalsIgnoreCase("")) {
                year = Integer.parseInt(birthday.substring(0, 4));
                // Subtracts 1 because Calendar months are zero-based; for example, month text "05"
                // becomes 4.
                month = Integer.parseInt(birthday.substring(5, 7)) - 1;
                day = Integer.parseInt(birthday.substring(8));
            }
        } catch (Exception e) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
        }
        DateDialog.show(activity, year, month, day, new DateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                // The picker's month is passed straight into formatDate. The stored birthday is
                // therefore only correct if DateDialog reports a 1-based month. Today's date
                // adds 1 to Calendar's zero-based month for the same format.
                String selectedDate = year + "-" + formatDate(month, dayOfMonth, "-");
                String nowDate = calendar.get(Calendar.YEAR) + "-" + formatDate(
                        calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), "-");
                // Both strings are zero-padded to the same yyyy-MM-dd width, so for four-digit
                // years plain string comparison orders them by date. A future date is rejected
                // with an error and leaves birthday unchanged.
                if (selectedDate.compareTo(nowDate) > 0) {
                    if (listener != null) {
                        listener.onError(activity.getResources().getString(
                                ResourceUtils.getStringId(activity, "account_please_set_legal_date")));
                    }
                } else {
                    // The dark text color marks the field as filled; every other picker and
                    // pre-fill path sets the same color.
                    birthdayView.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_color_333333")));
                    AccountInfoPresenter.this.birthday = selectedDate;
                    birthdayView.setText(selectedDate);
                }
            }
        });
    }

    /**
     * 格式化日期
     */
    private String formatDate(int month, int day, String separator) {
        // Zero-pads month and day to two digits. For example, (3, 7, "-") gives "03-07" and (12,
        // 25, "-") gives "12-25"; values above 99 are not trimmed.
        String monthText = month + "";
        String dayText = day + "";
        if (month < 10) {
            monthText = "0" + month;
        }
        if (day < 10) {
            dayText = "0" + day;
        }
        return monthText + separator + dayText;
    }

    /**
     * 选择城市
     */
    private void chooseCity() {
        Intent intent = new Intent(activity, OpenAccountSdkChooseCityActivity.class);
        // Request code 256 marks city selection. The camera, album and crop launches use 257, 258
        // and 259, so each result can be told apart by its code.
        activity.startActivityForResult(intent, 256);
    }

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
     * 设置所选择的地址
     *
     * @param location 地址
     */
    public void setLocation(String location) {
        // Updates only location and its display text. Country, province and city must be set
        // separately through their setters, which is what the bean uses.
        if (locationView != null) {
            this.location = location;
            locationView.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_color_333333")));
            locationView.setText(location);
        }
    }

    private void showAvatarPicker() {
        // The dialog is built once and reused. The item order fixes the meaning of the index: 0 is
        // the camera and 1 is the album.
        if (avatarDialog == null) {
            String cameraHint = activity.getResources().getString(
                    ResourceUtils.getStringId(activity, "account_info_head_camera"));
            String albumHint = activity.getResources().getString(
                    ResourceUtils.getStringId(activity, "account_info_head_album"));
            List<String> avatarChooseData = new ArrayList<String>();
            avatarChooseData.add(cameraHint);
            avatarChooseData.add(albumHint);
            avatarDialog = new ListDialog.ListDialogBuilder(activity).
                    setItems(avatarChooseData,
                            new ListDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(int index,
                                                                     String item) {
                                    // 打开相机
                                    if (index == 0) {
                                        openCamera();

                                    } else if (index == 1) {
                                        // 打开相册
                                        openAlbum();
                                    }
                                    // The dialog is dismissed after either choice, including when
                                    // the camera or album launch failed.
                                    dismissAvatarPicker();
                                }
                            }).create();
        }
        avatarDialog.show();
    }

    public void dismissAvatarPicker() {
        if (avatarDialog != null) {
            avatarDialog.dismiss();
        }
    }

    private void showGenderPicker() {
        if (genderDialog == null) {
            String manString = activity.getResources().getString(
                    ResourceUtils.getStringId(activity, "account_info_sex_man"));
            String womanString = activity.getResources().getString(
                    ResourceUtils.getStringId(activity, "account_info_sex_woman"));
            List<String> genderChooseData = new ArrayList<String>();
            genderChooseData.add(manString);
            genderChooseData.add(womanString);
            // Built once and reused. Position 0 is the man label and maps to "m"; any other
            // position maps to "f".
            genderDialog = new ListDialog.ListDialogBuilder(activity).setItems(genderChooseData,
                    new ListDialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position, String item) {
                            genderView.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_color_333333")));
                            genderView.setText(item);
                            if (position == 0) {
                                gender = "m";
                            } else {
                                gender = "f";
                            }
                            dismissGenderPicker();
                        }
                    }).create();
        }
        genderDialog.show();
    }

    public void dismissGenderPicker() {
        if (genderDialog != null) {
            genderDialog.dismiss();
        }
    }

    /**
     * 判断昵称是否不合法
     */
    private boolean isInvalidName(String name) {
        // matches() needs the whole name to consist only of '@', '#', ':' or full-width '：', so
        // "@#" is rejected but "a@b" passes. An empty name also matches, but submit catches that
        // earlier. Any name containing a space is rejected too.
        Pattern p = Pattern.compile("[@#:：]*");
        Matcher m = p.matcher(name);
        if (m.matches() || name.contains(" ")) {
            return true;
        }
        return false;
    }

    /**
     * 调用摄像头拍摄照片
     */
    private void openCamera() {
        // Storage permission is required before any camera attempt; without it the listener gets
        // an error and nothing launches.
        boolean storageGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (storageGranted == false) {
            if (listener != null) {
                listener.onError(activity.getResources().getString(ResourceUtils.getStringId(activity, "account_tip_permission_sd")));
            }
            return;
        }
        try {
            // The capture path is stored before launch so that cropImage can find the photo once
            // the result arrives.
            imagePath = CameraPathUtils.generateCameraFilePath();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri fileUri;
            // From Android N a FileProvider content URI with a read grant is passed, since file
            // URIs cannot be handed to other apps there. Earlier versions pass the file URI
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(activity, ProviderAuthority.getAuthority(activity), new File(imagePath));
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                fileUri = Uri.fromFile(new File(imagePath));
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                activity.startActivityForResult(cameraIntent, 257);
            } else {
                // A false return means no new activity was started. The user sees an error only
                // when camera permission is missing.
                if (!activity.startActivityIfNeeded(cameraIntent, 257)) {
                    boolean cameraGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED;
                    if (cameraGranted == false && listener != null) {
                        listener.onError(activity.getResources().getString(ResourceUtils.getStringId(activity, "account_tip_permission_camera")));
                    }
                }
            }

        } catch (Exception e) {
            // Any thrown failure, for example from path generation or the provider lookup, reports
            // the camera-permission message only if that permission is not granted. Otherwise it
            // stays silent.
            e.printStackTrace();
            boolean cameraGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
            if (cameraGranted == false && listener != null) {
                listener.onError(activity.getResources().getString(ResourceUtils.getStringId(activity, "account_tip_permission_camera")));
            }
        }
    }


    /**
     * 启动相册
     */
    private void openAlbum() {
        boolean storageGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (storageGranted == false) {
            if (listener != null) {
                listener.onError(activity.getResources().getString(ResourceUtils.getStringId(activity, "account_tip_permission_sd")));
            }
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(intent, 258);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(activity.getResources().getString(
                        ResourceUtils.getStringId(activity, "account_common_picture_error")));
            }
        }
    }

    /**
     * 裁剪图片
     *
     */
    public void cropImage() {
        // Crops the last camera capture. imagePath is null before any capture and "" after a
        // restore without a saved path, so this relies on startCropActivity's existence check.
        startCropActivity(imagePath);
    }

    /**
     * 进入裁切页面
     */
    public void startCropActivity(String filePath) {
        // The crop screen opens only for an existing file; request code 259 identifies its result.
        boolean fileExists = FileUtils.pathExists(filePath);
        if (fileExists == false) {
            if (listener != null) {
                listener.onError(activity.getResources().getString(
                        ResourceUtils.getStringId(activity, "account_common_picture_error")));
            }
            return;
        }
        OpenAccountPhotoCropActivity.start(activity, filePath, 259);
    }

    // 加载头像
    public void loadAvatar(String url) {
        // Empty or null values are ignored. Otherwise a new AvatarLoadTask replaces the reference
        // to any earlier one without cancelling it.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        avatarLoadTask = new AvatarLoadTask(url);
        avatarLoadTask.executeOnExecutor(ExecutorUtils.getExecutor());
    }

    // 取消任务
    public void cancelTasks() {
        // cancel(true) may interrupt a running doInBackground. A cancelled AsyncTask does not get
        // onPostExecute, so the views are left as they were. Clearing the references makes a
        // second call do nothing.
        if (avatarLoadTask != null) {
            avatarLoadTask.cancel(true);
            avatarLoadTask = null;
        }
        if (suggestedInfoTask != null) {
            suggestedInfoTask.cancel(true);
            suggestedInfoTask = null;
        }
    }

    // 加载头像
    private class AvatarLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String imageUrl;

        public AvatarLoadTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The string is first tried as a local file path. If the path does not exist or the
            // check throws, it is treated as a URL.
            boolean fileExists = false;
            Bitmap bitmap = null;
            try {
                fileExists = FileUtils.pathExists(imageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fileExists == false) {
                InputStream is = null;
                try {
                    // Reads the stream into a Drawable and draws it into a new bitmap of its
                    // intrinsic size. It uses ARGB_8888 when the image is not opaque and the
                    // smaller RGB_565 when it is.
                    URL url = new URL(imageUrl);
                    is = url.openStream();
                    Drawable drawable = Drawable.createFromStream(is, "image.jpg");
                    if (drawable != null) {
                        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(),
                                drawable.getOpacity() != PixelFormat.OPAQUE
                                        ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight());
                        drawable.draw(canvas);
                    }
                } catch (Exception e) {
                    // Any error leaves bitmap null. This covers a malformed URL, a network
                    // failure, or a drawable without intrinsic size that makes createBitmap throw.
                    e.printStackTrace();
                } finally {
                    // The stream is closed whether or not decoding succeeded.
                    IoUtils.closeQuietly(is);
                }

            } else {
                bitmap = BitmapUtils.decodeBitmapFromPath(imageUrl);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The placeholder is swapped for the circle view only for a usable bitmap. This
            // visibility switch is what submit checks when the avatar is required.
            if (BitmapUtils.isBitmapAlive(bitmap)) {
                avatarPlaceholder.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
                avatarView.setImageBitmap(bitmap);
            }
        }

    }

    // 预加载推荐资料
    private class SuggestedInfoLoadTask
            extends AsyncTask<Void, Void, OpenAccountSuggestedInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected OpenAccountSuggestedInfo doInBackground(Void... params) {

            OpenAccountSuggestedInfo info = null;
            // Reads the stored suggestion JSON off the UI thread. An empty string or a parse
            // failure yields null, which fillSuggestedInfo ignores.
            String accountInfoString = DeviceUtils.getSuggestedInfo(activity);
            if (!TextUtils.isEmpty(accountInfoString)) {
                try {
                    info = GsonUtils.fromJson(accountInfoString, OpenAccountSuggestedInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return info;
        }

        @Override
        protected void onPostExecute(OpenAccountSuggestedInfo info) {
            super.onPostExecute(info);
            // Runs on the UI thread, so the views can be written directly.
            fillSuggestedInfo(info);
        }
    }

    /**
     * 填写预加载信息
     */
    private void fillSuggestedInfo(OpenAccountSuggestedInfo info) {
        if (null == info) {
            return;
        }
        // Name and description are always overwritten, even with empty values. Birthday, gender,
        // location and avatar are applied only when non-empty.
        nameInput.setText(info.getScreen_name());
        descriptionInput.setText(info.getDescription());

        if (!TextUtils.isEmpty(info.getBirthday())) {
            birthday = info.getBirthday();
            birthdayView.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_color_333333")));
            birthdayView.setText(info.getBirthday());
        }

        if (!TextUtils.isEmpty(info.getGender())) {
            gender = info.getGender();
            String sex;
            if ("f".equals(info.getGender())) {
                sex = activity.getResources().getString(
                        ResourceUtils.getStringId(activity, "account_info_sex_woman"));
            } else {
                sex = activity.getResources().getString(
                        ResourceUtils.getStringId(activity, "account_info_sex_man"));
            }
            genderView.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_color_333333")));
            genderView.setText(sex);
        }

        if (!TextUtils.isEmpty(info.getLocation())) {
            // Country, province and city are taken only together with a non-empty location, so
            // they stay in step with the displayed text.
            setCountry(info.getCountry() + "");
            setProvince(info.getProvince() + "");
            setCity(info.getCity() + "");
            location = info.getLocation();
            locationView.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_color_333333")));
            locationView.setText(info.getLocation());
        }

        // 根据url下载bitmap
        if (!TextUtils.isEmpty(info.getAvatar())) {
            // Starts a background avatar load from the suggested URL or path.
            avatarLoadTask = new AvatarLoadTask(info.getAvatar());
            avatarLoadTask.executeOnExecutor(ExecutorUtils.getExecutor());
        }
    }

    /**
     * 保存状态
     */
    public void saveInfo(Bundle outState, String avatarPath) {
        // Only non-empty values are written, and restoreInfo reads any missing key as "".
        if (outState == null || nameInput == null) {
            return;
        }
        String name = nameInput.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            outState.putString("screen_name", name);
        }

        // The caller supplies the avatar path, because this class keeps no record of the chosen
        // image.
        if (!TextUtils.isEmpty(avatarPath)) {
            outState.putString("avatar", avatarPath);
        }

        if (!TextUtils.isEmpty(gender)) {
            outState.putString("gender", gender);
        }

        if (!TextUtils.isEmpty(birthday)) {
            outState.putString("birthday", birthday);
        }

        // City, country and province are saved only together with a location, matching how
        // restoreInfo reads them back.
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
        String description = descriptionInput.getText().toString();
        if (!TextUtils.isEmpty(description)) {
            outState.putString("description", description);
        }
        // imagePath is written even when null, so a pending camera capture can still be cropped
        // after recreation.
        outState.putString("ImagePath", imagePath);
    }

    public void restoreInfo(Bundle savedInstanceState) {
        if (savedInstanceState == null || nameInput == null) {
            return;
        }
        // Name and description are always reset, to "" when they were not saved.
        nameInput.setText(savedInstanceState.getString("screen_name", ""));
        descriptionInput.setText(savedInstanceState.getString("description", ""));
        String birthday = savedInstanceState.getString("birthday", "");
        if (!TextUtils.isEmpty(birthday)) {
            this.birthday = birthday;
            birthdayView.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_color_333333")));
            birthdayView.setText(birthday);
        }

        String gender = savedInstanceState.getString("gender", "");
        if (!TextUtils.isEmpty(gender)) {
            this.gender = gender;

            String sex;
            if ("f".equals(gender)) {
                sex = activity.getResources().getString(
                        ResourceUtils.getStringId(activity, "account_info_sex_woman"));
            } else {
                sex = activity.getResources().getString(
                        ResourceUtils.getStringId(activity, "account_info_sex_man"));
            }
            genderView.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_color_333333")));
            genderView.setText(sex);
        }

        String location = savedInstanceState.getString("location", "");
        if (!TextUtils.isEmpty(location)) {
            setCountry(savedInstanceState.getString("country", ""));
            setProvince(savedInstanceState.getString("province", ""));
            setCity(savedInstanceState.getString("city", ""));
            this.location = location;
            locationView.setTextColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "account_color_333333")));
            locationView.setText(location);
        }

        // 加载头像
        String avatar = savedInstanceState.getString("avatar", "");
        if (!TextUtils.isEmpty(avatar)) {
            avatarLoadTask = new AvatarLoadTask(avatar);
            avatarLoadTask.executeOnExecutor(ExecutorUtils.getExecutor());
        }
        // A missing ImagePath is read as "" rather than null.
        imagePath = savedInstanceState.getString("ImagePath", "");
    }
}
