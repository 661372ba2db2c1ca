package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountFile;
import com.renvozo.library.openaccount.bean.OpenAccountMain;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountStorageResponce;
import com.renvozo.library.openaccount.bean.OpenAccountStorageRoot;
import com.renvozo.library.openaccount.bean.OpenAccountUser;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.city.util.OpenAccountPlace;
import com.renvozo.library.openaccount.form.AccountInfoPresenter;
import com.renvozo.library.openaccount.net.BaseResponseCallback;
import com.renvozo.library.openaccount.net.HttpClient;
import com.renvozo.library.openaccount.net.HttpRequest;
import com.renvozo.library.openaccount.net.ServerUrls;
import com.renvozo.library.openaccount.open.OpenAccountListener;
import com.renvozo.library.openaccount.photocrop.util.CropImageUtils;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.BitmapUtils;
import com.renvozo.library.openaccount.utils.JsonUtils;
import com.renvozo.library.openaccount.utils.LoginCallbackHolder;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ResponseHandler;
import com.renvozo.library.openaccount.utils.ThreadUtils;
import com.renvozo.library.openaccount.utils.UriUtils;
import com.renvozo.library.openaccount.widget.OpenAccountCircleImageView;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.message.MessageBar;

public class OpenAccountInformationActivity extends OpenAccountBaseActivity implements AccountView {
    /**
     * Static, so only one listener exists at a time, shared by all instances.
     */
    private static OpenAccountListener callback;
    private String accessToken;
    private String uid;
    private String phone;

    private OpenAccountInformationActivity.AvatarUploadCallback uploadCallback;

    private String addFieldsMustFill = "";
    private String userInfoString = "";
    private AccountInfoPresenter presenter;
    private boolean userInfoLoaded = false;
    private String birthday;
    private int age;
    /**
     * Request type tag for avatar uploads. Both onActivityResult and onAvatarUploaded depend on it
     * being 1.
     */
    private final int avatarUploadTag = 1; // 上传头像请求的类型
    private String avatarUrlSig;
    private String avatarUrl;

    /**
     * Starts without a listener. The mandatory fields and user info stay at "".
     */
    public static void startWithToken(Activity activity, String token, String uid, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountInformationActivity.class);
        intent.putExtra("access_token", token);
        intent.putExtra("uid", uid);
        intent.putExtra("phone", phone);
        // A negative requestCode starts the activity without expecting a result.
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * 跳转OpenAccountInformationActivity
     *
     * @param activity The Activity
     * @param token The access token
     * @param uid The user id
     * @param phone The phone
     * @param mustFill The must fill fields
     * @param userInfo The userinfo string,use it as the default user info value.
     * @param callback The callback
     */
    public static void startWithUserInfo(Activity activity, String token, String uid, String phone,
            String userInfo, String mustFill, OpenAccountListener callback) {
        // The listener is kept in a static field so it survives the Intent hop. A later launch
        // replaces it, and onDestroy clears it.
        OpenAccountInformationActivity.callback = callback;
        Intent intent = new Intent(activity, OpenAccountInformationActivity.class);
        intent.putExtra("access_token", token);
        intent.putExtra("uid", uid);
        intent.putExtra("phone", phone);
        intent.putExtra("USER_INFO_STRING", userInfo);
        intent.putExtra("ADD_FIELDS_MUST_FILL", mustFill);
        activity.startActivity(intent);
    }

    public String getAddFieldsMustFill() {
        return addFieldsMustFill;
    }

    public String getUserInfoString() {
        return userInfoString;
    }

    @Override
    void loadExtras() {
        accessToken = getIntent().getStringExtra("access_token");
        uid = getIntent().getStringExtra("uid");
        phone = getIntent().getStringExtra("phone");
        // The optional extras are read only when present, so the field defaults of "" stay in
        // place instead of being replaced by null.
        if (getIntent().hasExtra("ADD_FIELDS_MUST_FILL")) {
            addFieldsMustFill = getIntent().getStringExtra("ADD_FIELDS_MUST_FILL");
        }
        if (getIntent().hasExtra("USER_INFO_STRING")) {
            userInfoString = getIntent().getStringExtra("USER_INFO_STRING");
        }
    }

    @Override
    void initContentView() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_information_activity"));

    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_info_back_layout"));
        activityCallback = new ActivityCallback(this);
        uploadCallback = new AvatarUploadCallback(this);

        String uidText = String.format(getResources().getString(ResourceUtils.getStringId(this, "account_common_id")), uid);
        ((TextView) findViewById(ResourceUtils.getViewId(this, "account_info_uid_tv"))).setText(uidText);
        EditText signatureView = (EditText) findViewById(ResourceUtils.getViewId(this, "account_info_signature_et"));
        TextView countView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_info_signature_num_tv"));
        EditText nameView = (EditText) findViewById(ResourceUtils.getViewId(this, "account_info_name_et"));
        TextView sexView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_info_sex_select_tv"));
        TextView birthdayView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_info_date_select_tv"));
        TextView locationView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_info_location_select_tv"));
        Button saveButton = (Button) findViewById(ResourceUtils.getViewId(this, "account_info_btn"));
        ImageView headViewBackground = (ImageView) findViewById(ResourceUtils.getViewId(this, "account_info_head_tv"));
        OpenAccountCircleImageView headViewForeground = (OpenAccountCircleImageView) findViewById(
                ResourceUtils.getViewId(this, "account_info_head_cicle_iv"));
        presenter = new AccountInfoPresenter(this, signatureView, countView, nameView, sexView, birthdayView,
                locationView, saveButton, headViewBackground, headViewForeground);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageBar.dismiss(this);
        // Must run before callback is cleared below.
        reportStatistics();
        if (presenter != null) {
            presenter.dismissAvatarPicker();
            presenter.dismissGenderPicker();
            presenter.cancelTasks();
        }
        // The static listener is cleared only after reportStatistics has used it. Moving this
        // above reportStatistics would lose the final result.
        if (callback != null) {
            callback = null;
        }
    }

    @Override
    public void saveUserInfo(final OpenAccountDataBean bean) {
        // Taps within 500 ms of the last one are ignored, so that duplicate update requests are
        // not sent.
        if (isFastClick(500L)) {
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }

        showLoading();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params)
                        .addCommonParams(OpenAccountInformationActivity.this)
                        .name(bean.getUserName())
                        .birthday(bean.getUserBirthday())
                        .description(bean.getUserdescription())
                        .gender(bean.getUserSex())
                        .country(bean.getCountry())
                        .city(bean.getCity())
                        .province(bean.getProvince())
                        .avatar(avatarUrl)
                        .avatarSig(avatarUrlSig);
                // Runs on a worker thread. The result arrives through activityCallback, which is
                // expected to end the loading state.
                String url = ServerUrls.getBaseUrl(AppInfo.getEnvironment()) + "internal/users/update.json";
                RequestParams headerParams = new RequestParams();
                new RequestBuilder(headerParams).authHeader(accessToken, AccountPrefs.getClientId(OpenAccountInformationActivity.this));
                HttpClient.create(url).post(url, params.build(), headerParams.build(), activityCallback);
            }
        });
    }

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    public void showToast(final String message) {
        // Empty or null messages are dropped. The message bar is shown on the UI thread because
        // callers may run on worker threads.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountInformationActivity.this,
                        message,
                        ResourceUtils.getViewId(OpenAccountInformationActivity.this, "account_common_message_fl"));
            }
        });
    }

    @Override
    public void handleLoginError(int errCode) {
        // Only these three error codes send the user back to login. Any other code is ignored
        // here.
        if (errCode == 10109 || errCode == 10110 || errCode == 10111) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenAccountLoginActivity.startLoginForResult(OpenAccountInformationActivity.this, -1);
                }
            });
        }
    }

    @Override
    public void onAvatarUploaded(String jsonResult, String avatarUrl, int requestType) {
        // Only results tagged with avatarUploadTag are accepted. The signature and URL are kept
        // only when the JSON parses; the crop preview is reloaded either way.
        if (avatarUploadTag == requestType) {
            OpenAccountFile file = JsonUtils.fromJson(jsonResult, OpenAccountFile.class);
            if (file != null) {
                avatarUrlSig = file.getUrl_sig();
                this.avatarUrl = avatarUrl;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (presenter != null) {
                        presenter.loadAvatar(CropImageUtils.getCropImagePath(OpenAccountInformationActivity.this));
                    }
                }
            });
        }
    }

    @Override
    public void onUserInfoLoaded(OpenAccountUserResponse response, int errCode) {
        if (response != null) {
            ResponseHandler.saveUserResponse(this, response);
            AccountPrefs.savePhone(this, phone);
            OpenAccountUser user = response.getUser();
            if (user != null) {
                age = user.getAge();
                birthday = user.getBirthday();
            }
        }
        // Set even when the response is null, so a failed load still counts as ready and as loaded
        // for reportStatistics.
        dataReady = true;
        userInfoLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginCallbackHolder.onUpdateFinished();
            }
        });
    }

    private void reportStatistics() {
        if (!userInfoLoaded) {
            // Reports code 7 when user info never loaded, and code 6 once it has. Only in the
            // loaded case are the birthday and age published to AppInfo.
            AppInfo.notifyResult(callback, 0, 7);
        } else {
            AppInfo.setBirthday(birthday);
            AppInfo.setAge(age);
            AppInfo.notifyResult(callback, 0, 6);
        }
    }

    @Override
    public boolean isDataReady() {
        return dataReady;
    }

    @Override
    public void refreshView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The avatar URL and signature are saved both through the presenter and directly. This
        // lets a pending upload result survive recreation.
        if (presenter != null) {
            presenter.saveInfo(outState, avatarUrl);
        }
        outState.putString("AvatarUrl", avatarUrl);
        outState.putString("AvatarUrlSig", avatarUrlSig);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (presenter != null) {
            presenter.restoreInfo(savedInstanceState);
        }
        // Missing keys restore as "" rather than null. Because of that, an empty avatar URL and
        // signature may be sent with the next save.
        avatarUrl = savedInstanceState.getString("AvatarUrl", "");
        avatarUrlSig = savedInstanceState.getString("AvatarUrlSig", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 256 is the city picker, which returns an OpenAccountPlace under PLACE_EXTRA.
        if (requestCode == 256) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                OpenAccountPlace place =
                        (OpenAccountPlace) data.getSerializableExtra(OpenAccountSdkChooseCityActivity.PLACE_EXTRA);
                if (place != null && presenter != null) {
                    // Builds "country-province-city" from whichever parts are present, for example
                    // "A-B-C", or "A" alone. The ids are turned into strings for the presenter. If
                    // the country is missing, the text starts with '-'.
                    StringBuilder locationBuilder = new StringBuilder();
                    if (place.country != null) {
                        locationBuilder.append(place.country.name);
                        presenter.setCountry(place.country.id + "");
                    }
                    if (place.province != null) {
                        locationBuilder.append('-').append(place.province.name);
                        presenter.setProvince(place.province.id + "");
                    }
                    if (place.city != null) {
                        locationBuilder.append('-').append(place.city.name);
                        presenter.setCity(place.city.id + "");
                    }
                    presenter.setLocation(locationBuilder.toString());
                }
            }
        } else if (requestCode == 257) {
            // Request 257 only triggers cropping on success; no data from the intent is read.
            if (resultCode == Activity.RESULT_OK) {
                if (presenter != null) {
                    presenter.cropImage();
                }
            }
        } else if (requestCode == 258) {
            // Request 258 is a picked image. Its content URI is resolved to a file path before
            // cropping starts.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String picturePath = UriUtils.getPath(this, data.getData());
                if (presenter != null) {
                    presenter.startCropActivity(picturePath);
                }
            }
        } else if (requestCode == 259) {
            // Request 259 is the return from cropping. The network is checked before showLoading
            // so that no spinner is left showing when offline.
            if (resultCode == Activity.RESULT_OK) {
                if (!NetworkUtils.isConnected(this)) {
                    showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
                    return;
                }
                showLoading();
                // The token request runs off the UI thread. The upload itself then continues
                // inside AvatarUploadCallback.
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        RequestParams storageParams = new RequestParams();
                        new RequestBuilder(storageParams).addCommonParams(OpenAccountInformationActivity.this)
                                .avatarType().fileSuffix();
                        String storageUrl = ServerUrls.getBaseUrl(AppInfo.getEnvironment())
                                + "internal/storage/get_upload_token.json";
                        RequestParams headerStorageParams = new RequestParams();
                        new RequestBuilder(headerStorageParams).authHeader(accessToken,
                                AccountPrefs.getClientId(OpenAccountInformationActivity.this));
                        HttpRequest httpRequest = HttpClient.create(storageUrl);
                        // Must match avatarUploadTag (1). Otherwise onAvatarUploaded ignores the
                        // result and the new avatar is never stored.
                        uploadCallback.setRequestType(1);
                        httpRequest.get(storageUrl, storageParams.build(), headerStorageParams.build(), uploadCallback);
                    }
                });
            }
        }
    }

    /**
     * 获取上传图片Token的Callback类
     */
    protected static class AvatarUploadCallback extends BaseResponseCallback<OpenAccountStorageRoot> {

        public AvatarUploadCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResponse(int success, @NonNull OpenAccountStorageRoot root) {
            super.onResponse(success, root);
            OpenAccountMeta meta = root.getMeta();
            if (meta != null) {
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showToast(meta.getMsg());
                        activity.handleLoginError(meta.getCode());
                    }
                } else {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        OpenAccountStorageResponce response = root.getResponse();
                        if (response != null) {
                            OpenAccountMain main = response.getMain();
                            if (main != null) {
                                String token = main.getToken();
                                String key = main.getKey();

                                // 以Base64形式上传头像
                                String uploadUrl = main.getUpload_host() + "/putb64/-1/key/" + key;
                                HttpRequest request = HttpClient.create(uploadUrl);
                                RequestParams storageParams = new RequestParams();
                                new RequestBuilder(storageParams).uploadToken(token);

                                String base64String = BitmapUtils.toBase64(BitmapUtils.decodeFile(CropImageUtils
                                        .getCropImagePath(activity)));
                                // If the cropped file cannot be decoded or encoded, nothing is
                                // uploaded and no callback reaches the activity. The loading
                                // indicator shown before the token request is not hidden here.
                                if (!TextUtils.isEmpty(base64String)) {
                                    HttpRequest.HttpResponse resultResponse = request.postBytes(uploadUrl,
                                            storageParams.build(), base64String.getBytes());
                                    if (resultResponse != null && resultResponse.getCode() == 200) {
                                        try {
                                            // The body is decoded with the platform default
                                            // charset. Any exception while decoding or delivering
                                            // is printed and swallowed, so the avatar fields stay
                                            // at their previous values.
                                            String jsonResult = new String(resultResponse.getBody());
                                            // The activity is fetched again because the
                                            // synchronous upload can outlast the screen; if it has
                                            // gone by now, the result is dropped.
                                            activity = getActivity();
                                            if (activity != null) {
                                                activity.onAvatarUploaded(jsonResult, main.getUrl(), getRequestType());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
