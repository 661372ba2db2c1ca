/*
 * Shows a profile page where a user fills in name, signature, gender, birthday, location and
 * avatar, then saves them to the account service. The launch helpers put the token, uid, phone and
 * optional JSON extras into the Intent, initData reads them back, and initViews hands the views to
 * a form object that calls back through onSubmit, onError and onUploadResult. Saving and the
 * upload-token request run on ExecutorUtils, and their UI work is posted with runOnUiThread. An
 * uploaded avatar's URL and signature are kept in fields, survive recreation through the Bundle,
 * and go out with the next profile update. When the page really closes, the outcome is reported to
 * a static listener, which is then cleared.
 */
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

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.form.AccountInfoForm;
import com.renvozo.library.openaccount.form.AccountInfoPresenter;
import com.renvozo.library.openaccount.network.ActivityHttpCallback;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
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
import com.renvozo.library.openaccount.open.OpenAccountListener;
import com.renvozo.library.openaccount.photocrop.util.CropFilePaths;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.BitmapUtils;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.GsonUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.UriPathUtils;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.widget.OpenAccountCircleImageView;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

/**
 * 补充用户信息页
 */
public class OpenAccountInformationActivity extends OpenAccountBaseActivity implements AuthenticationView {

    /**
     * Form object built in initViews from the page's views. Later handlers reach it through null
     * checks, so they do nothing if it was never built.
     */
    private AccountInfoForm informationPresenter; //提交信息控制层
    private String accessToken;
    private String uid;
    private String phone;

    /**
     * Stays "" unless the Intent carries ADD_FIELDS_MUST_FILL. It is exposed to the form through
     * the getters rather than parsed here.
     */
    private String mustFillFields = "";
    /**
     * Raw user-info JSON from USER_INFO_STRING, or "" when that extra is absent. Consumers read it
     * through getUserInfoString.
     */
    private String userInfoString = "";

    /**
     * Copied from the user object of a successful update response, and handed to
     * OpenAccountManager only when the page reports a submitted result.
     */
    private String birthday;
    private int age;

    /**
     * Set together with avatarUrlSig only when the upload reply parses. Both are sent with every
     * profile update, so a submit before any upload sends whatever these hold at that point.
     */
    private String avatarUrl;
    private String avatarUrlSig;

    /**
     * Tag that the upload callbacks carry through setStatus and getStatus. An upload result counts
     * as the avatar only when its status equals this value.
     */
    private final int avatarUploadType = 1;
    /**
     * Static so the listener set by startWithUserInfo reaches the instance Android creates, and
     * survives recreation of that instance. onDestroy clears it only when the page really closes.
     */
    private static OpenAccountListener openListener;

    /**
     * Becomes true once a user response arrives. It decides whether closing reports result 6 or
     * result 7.
     */
    private boolean infoLoaded = false;

    /**
     * Used only by the name-lookup path (initViews2 and onActivityResult2). The other path uses
     * storageCallback.
     */
    private OpenAccountInformationActivity.AvatarUploadCallback uploadCallback;

    /**
     * Counterpart of informationPresenter for the name-lookup path, built in initViews2.
     */
    private AccountInfoPresenter presenter;

    /**
     * 启动该界面
     *
     * @param activity
     * @param accessToken
     * @param uid
     * @param phone       当前用户的手机号码
     * @param requestCode 小于0时不等待返回结果
     */
    public static void start(Activity activity, String accessToken, String uid, String phone, int requestCode) {
        // The extra keys must match what initData reads: "access_token", "uid" and "phone".
        Intent intent = new Intent(activity, OpenAccountInformationActivity.class);
        intent.putExtra("access_token", accessToken);
        intent.putExtra("uid", uid);
        intent.putExtra("phone", phone);
        // Any negative code, for example -1, starts the page without waiting for a result. 0 or
        // above, for example 5, uses startActivityForResult so the caller's onActivityResult sees
        // code 5.
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Same extras and requestCode rule as start. It installs no listener, so openListener keeps
     * whatever value it already holds.
     */
    public static void startWithToken(Activity activity, String token, String uid, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountInformationActivity.class);
        intent.putExtra("access_token", token);
        intent.putExtra("uid", uid);
        intent.putExtra("phone", phone);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * 携带用户信息和必填字段配置启动该界面
     *
     * @param activity
     * @param accessToken
     * @param uid
     * @param phone
     * @param onlineUserInfoJson    用户信息
     * @param fieldsMustBePrompted  必填字段配置
     * @param callback
     */
    public static void startWithUserInfo(Activity activity, String accessToken, String uid, String phone,
                                         String onlineUserInfoJson, String fieldsMustBePrompted, OpenAccountListener callback) {
        // Stored before the Activity starts, so the new instance can report to it from onDestroy.
        // A later call replaces it for any page still open.
        openListener = callback;
        Intent intent = new Intent(activity, OpenAccountInformationActivity.class);
        intent.putExtra("access_token", accessToken);
        intent.putExtra("uid", uid);
        intent.putExtra("phone", phone);
        intent.putExtra("USER_INFO_STRING", onlineUserInfoJson);
        intent.putExtra("ADD_FIELDS_MUST_FILL", fieldsMustBePrompted);
        // Always uses startActivity, so the caller gets its outcome only through the listener and
        // never through onActivityResult.
        activity.startActivity(intent);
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
    public static void startWithUserInfo2(Activity activity, String token, String uid, String phone,
            String userInfo, String mustFill, OpenAccountListener callback) {
        // Same flow as startWithUserInfo: listener first, then the same five extras, then a plain
        // startActivity.
        openListener = callback;
        Intent intent = new Intent(activity, OpenAccountInformationActivity.class);
        intent.putExtra("access_token", token);
        intent.putExtra("uid", uid);
        intent.putExtra("phone", phone);
        intent.putExtra("USER_INFO_STRING", userInfo);
        intent.putExtra("ADD_FIELDS_MUST_FILL", mustFill);
        activity.startActivity(intent);
    }

    /**
     * 获取必填字段设置
     * @return
     */
    public String getMustFillFields() {
        // Returns the raw ADD_FIELDS_MUST_FILL string as passed in, with no parsing.
        return mustFillFields;
    }

    /**
     * Returns the same field as getMustFillFields.
     */
    public String getAddFieldsMustFill() {
        return mustFillFields;
    }

    /**
     * 获取传入的用户信息
     * @return
     */
    public String getUserInfoString() {
        // Returns the JSON text exactly as the caller passed it.
        return userInfoString;
    }

    /**
     * Returns the same field as getUserInfoString.
     */
    public String getUserInfoString2() {
        return userInfoString;
    }

    @Override
    void initData() {
        // getStringExtra returns null for a missing key, so a page opened without these extras
        // keeps null token, uid and phone.
        accessToken = getIntent().getStringExtra("access_token");
        uid = getIntent().getStringExtra("uid");
        phone = getIntent().getStringExtra("phone");
        // hasExtra keeps the "" default when the key is absent. If the key is present with a null
        // value, the field becomes null.
        if(getIntent().hasExtra("ADD_FIELDS_MUST_FILL")){
            mustFillFields = getIntent().getStringExtra("ADD_FIELDS_MUST_FILL");
        }
        if(getIntent().hasExtra("USER_INFO_STRING")){
            userInfoString = getIntent().getStringExtra("USER_INFO_STRING");
        }
    }

    /**
     * Repeats initData step for step.
     */
    void initData2() {
        accessToken = getIntent().getStringExtra("access_token");
        uid = getIntent().getStringExtra("uid");
        phone = getIntent().getStringExtra("phone");
        if (getIntent().hasExtra("ADD_FIELDS_MUST_FILL")) {
            mustFillFields = getIntent().getStringExtra("ADD_FIELDS_MUST_FILL");
        }
        if (getIntent().hasExtra("USER_INFO_STRING")) {
            userInfoString = getIntent().getStringExtra("USER_INFO_STRING");
        }
    }

    @Override
    void initLayout() {
        // Uses the compile-time layout id, whereas initLayout2 resolves the same layout name at
        // run time.
        setContentView(R.layout.openaccount_information_activity);
    }

    void initLayout2() {
        // Looks up "openaccount_information_activity" by name through ResourceUtils, so no
        // generated R constant is needed.
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_information_activity"));

    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_info_back_layout);
        // Both callbacks are created here. onSubmit posts with requestCallback, and the 259 branch
        // of onActivityResult uses storageCallback, so this must run before either.
        requestCallback = new UserCallback(this);
        storageCallback = new UploadTokenCallback(this);

        // Fills the uid into the account_common_id format string. For example, a format of "ID:%s"
        // and uid "42" display as "ID:42".
        String userId = String.format(getResources().getString(R.string.account_common_id), uid);
        ((TextView) findViewById(R.id.account_info_uid_tv)).setText(userId);
        EditText signature = (EditText) findViewById(R.id.account_info_signature_et);
        TextView currentCount = (TextView) findViewById(R.id.account_info_signature_num_tv);

        EditText userName = (EditText) findViewById(R.id.account_info_name_et);

        TextView male = (TextView) findViewById(R.id.account_info_sex_select_tv);
        TextView dataSelect = (TextView) findViewById(R.id.account_info_date_select_tv);
        TextView addressSelect = (TextView) findViewById(R.id.account_info_location_select_tv);
        Button submit = (Button) findViewById(R.id.account_info_btn);

        ImageView headBg = (ImageView) findViewById(R.id.account_info_head_tv);
        OpenAccountCircleImageView headCircleImage = (OpenAccountCircleImageView) findViewById(R.id.account_info_head_cicle_iv);

        // The form owns dialogs, signature counting and field state. setListener wires its
        // callbacks back to this Activity as the AuthenticationView.
        informationPresenter = new AccountInfoForm(this, signature, currentCount, userName, male, dataSelect, addressSelect, submit, headBg, headCircleImage);
        informationPresenter.setListener(this);
    }

    void initViews2() {
        // Same wiring as initViews, with every id resolved by name. It creates uploadCallback
        // instead of storageCallback.
        titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_info_back_layout"));
        requestCallback = new UserCallback(this);
        uploadCallback = new AvatarUploadCallback(this);

        // Builds the same "%s"-style uid label as initViews, using a string id found by name.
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
        // Same ten views in the same order as the AccountInfoForm constructor in initViews.
        presenter = new AccountInfoPresenter(this, signatureView, countView, nameView, sexView, birthdayView,
                locationView, saveButton, headViewBackground, headViewForeground);
        presenter.setListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any message bar still shown for this page before the result is reported.
        MessageBar.clear(this);

        // A page recreated for a configuration change keeps its listener and reports when it
        // really closes.
        boolean recreating = isChangingConfigurations();
        if (!recreating) {
            reportInfoResult();
        }

        // Closes the avatar and gender dialogs and cancels the form's tasks so nothing touches the
        // views after destruction. This runs on recreation too.
        if (informationPresenter != null) {
            informationPresenter.dismissAvatarDialog();
            informationPresenter.dismissSexDialog();
            informationPresenter.cancelTasks();
        }
        // On a configuration change the static listener is kept for the new instance. Otherwise it
        // is dropped after reportInfoResult has used it.
        if(openListener != null && !recreating){
            openListener = null;
        }
    }

    protected void onDestroy2() {
        super.onDestroy();
        MessageBar.clear(this);
        // Unlike onDestroy, this reports and clears the listener with no check for a configuration
        // change.
        reportStatistics();
        if (presenter != null) {
            presenter.dismissAvatarPicker();
            presenter.dismissGenderPicker();
            presenter.cancelTasks();
        }
        // Clears the static listener unconditionally.
        if (openListener != null) {
            openListener = null;
        }
    }

    @Override
    public void onSubmit(final OpenAccountDataBean data) {

        // Drops a second tap that the base class reports as coming within 500 ms of the previous
        // one.
        if (isWithinInterval(500L)) {
            return;
        }
        // Checked before showLoading, so an offline tap shows a message and never enters the
        // loading state.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        // Loading starts here on the UI thread, and onRequestFinished hides it through
        // runOnUiThread.
        showLoading();
        // The request is built and posted off the UI thread. Any UI work that follows goes through
        // runOnUiThread (showToast, onRequestFinished).
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Body holds the common parameters plus each profile field from the form bean.
                // Avatar URL and signature come from the fields set by onUploadResult, or restored
                // from the Bundle.
                RequestParams params = new RequestParams();
                new RequestBuilder(params)
                        .addCommonParams(OpenAccountInformationActivity.this)
                        .userName(data.getUserName())
                        .birthday(data.getUserBirthday())
                        .description(data.getUserdescription())
                        .gender(data.getUserSex())
                        .country(data.getCountry())
                        .city(data.getCity())
                        .province(data.getProvince())
                        .avatarUrl(avatarUrl)
                        .avatarUrlSig(avatarUrlSig);
                // The endpoint path is appended to the base URL chosen for the environment
                // OpenAccountManager reports.
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/users/update.json";
                RequestParams headers = new RequestParams();
                // Auth headers carry both the access token from the Intent and the device's
                // unlogin token.
                new RequestBuilder(headers)
                        .addAuthHeaders(accessToken, DeviceUtils.getUnloginToken(OpenAccountInformationActivity.this));
                // The factory picks the requester for this URL. The reply goes to requestCallback,
                // the UserCallback created in initViews.
                HttpRequesterFactory.create(url).post(url, params.toMap(), headers.toMap(), requestCallback);

            }
        });
    }

    public void saveUserInfo(final OpenAccountDataBean bean) {
        // Same steps as onSubmit, with the offline message resolved by name.
        if (isWithinInterval(500L)) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }

        // Loading is shown before the worker task starts, so a slow executor still shows progress.
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params)
                        .addCommonParams(OpenAccountInformationActivity.this)
                        .userName(bean.getUserName())
                        .birthday(bean.getUserBirthday())
                        .description(bean.getUserdescription())
                        .gender(bean.getUserSex())
                        .country(bean.getCountry())
                        .city(bean.getCity())
                        .province(bean.getProvince())
                        .avatarUrl(avatarUrl)
                        .avatarUrlSig(avatarUrlSig);
                // Runs on a worker thread. The result arrives through requestCallback, which is
                // expected to end the loading state.
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/users/update.json";
                RequestParams headerParams = new RequestParams();
                new RequestBuilder(headerParams).addAuthHeaders(accessToken, DeviceUtils.getUnloginToken(OpenAccountInformationActivity.this));
                HttpRequesterFactory.create(url).post(url, params.toMap(), headerParams.toMap(), requestCallback);
            }
        });
    }

    /**
     * Form validation errors arrive here and are shown like any other message. An empty message
     * shows nothing.
     */
    @Override
    public void onError(String message) {
        showToast(message);
    }

    /**
     * Same as onError.
     */
    public void showMessage(String message) {
        showToast(message);
    }

    /**
     * 在页面上显示提示消息
     *
     * @param str
     */
    @Override
    public void showToast(final String str) {
        // Null and "" are both ignored, so callers can pass a server message without checking it.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        // Posted to the UI thread because network callbacks call this from worker threads. On the
        // UI thread, runOnUiThread runs the task at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountInformationActivity.this, str, R.id.account_common_message_fl);
            }
        });
    }

    /**
     * Same as showToast, with the container id resolved by name.
     */
    public void showToast2(final String message) {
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
    public void onErrorCode(int errorCode) {
        // Only these three codes open the login page. Any other code does nothing here beyond the
        // message the caller has already shown.
        if (errorCode == 10109 || errorCode == 10110 || errorCode == 10111) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Started on the UI thread because this method is reached from network
                    // callbacks. The request code passed is -1.
                    OpenAccountLoginActivity.startForResult(OpenAccountInformationActivity.this, -1);
                }
            });
        }
    }

    public void handleLoginError(int errCode) {
        // Same three codes and same action as onErrorCode.
        if (errCode == 10109 || errCode == 10110 || errCode == 10111) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenAccountLoginActivity.startForResult(OpenAccountInformationActivity.this, -1);
                }
            });
        }
    }

    @Override
    public void onUploadResult(String resultJson, String url, int type) {
        // Results with another status are ignored entirely, including the preview reload.
        if (avatarUploadType == type) {
            // A reply that does not parse gives null and leaves the previous URL and signature in
            // place. The URL stored comes from the token response, not from this reply.
            OpenAccountFile file = GsonUtils.fromJson(resultJson, OpenAccountFile.class);
            if (file != null) {
                avatarUrlSig = file.getUrl_sig();
                avatarUrl = url;
            }
            // Reloads the preview from the cropped file on disk rather than from the server, so it
            // appears even when the reply did not parse.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != informationPresenter) {
                        informationPresenter.loadAvatar(CropFilePaths.getCropPath(OpenAccountInformationActivity.this));
                    }
                }
            });
        }
    }

    /**
     * Mirrors onUploadResult and reloads the preview through presenter.
     */
    public void onAvatarUploaded(String jsonResult, String avatarUrl, int requestType) {
        // Only results tagged with avatarUploadType are accepted. The signature and URL are kept
        // only when the JSON parses; the crop preview is reloaded either way.
        if (avatarUploadType == requestType) {
            OpenAccountFile file = GsonUtils.fromJson(jsonResult, OpenAccountFile.class);
            if (file != null) {
                avatarUrlSig = file.getUrl_sig();
                this.avatarUrl = avatarUrl;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (presenter != null) {
                        presenter.loadAvatar(CropFilePaths.getCropPath(OpenAccountInformationActivity.this));
                    }
                }
            });
        }
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int code) {
        //保存用户
        if (response != null) {
            // Runs for any non-null response. The phone saved is the one from the Intent, not one
            // from the response.
            AccountStorage.saveLoginResponse(OpenAccountInformationActivity.this, response);
            //保存手机号码信息
            DeviceUtils.setPhone(this, phone);
            OpenAccountUser user = response.getUser();
            if (user != null) {
                age = user.getAge();
                birthday = user.getBirthday();
            }
        }
        // Both flags are set even when the response is null, so a later close reports result 6
        // with birthday and age still at their earlier values (null and 0 if never set).
        loginReported = true;
        infoLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, after the response has been saved.
                AccountCallbackHolder.notifyLoginSuccess();
            }
        });
    }

    /**
     * Same steps as onUserResponse.
     */
    public void onUserInfoLoaded(OpenAccountUserResponse response, int errCode) {
        if (response != null) {
            AccountStorage.saveLoginResponse(this, response);
            DeviceUtils.setPhone(this, phone);
            OpenAccountUser user = response.getUser();
            if (user != null) {
                age = user.getAge();
                birthday = user.getBirthday();
            }
        }
        loginReported = true;
        infoLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountCallbackHolder.notifyLoginSuccess();
            }
        });
    }

    // 页面关闭时把结果通知回调：6 为已提交，7 为未提交
    private void reportInfoResult() {
        // Birthday and age reach OpenAccountManager only on the submitted path, and before the
        // listener is notified, so the listener can read them.
        if(infoLoaded){
            OpenAccountManager.setBirthday(birthday);
            OpenAccountManager.setAge(age);
            // A null openListener is passed straight through to notifyResult.
            OpenAccountManager.notifyResult(openListener, 0, 6);
        }else{
            OpenAccountManager.notifyResult(openListener, 0, 7);
        }
    }

    /**
     * Same decision as reportInfoResult, with the branches in the other order.
     */
    private void reportStatistics() {
        if (!infoLoaded) {
            OpenAccountManager.notifyResult(openListener, 0, 7);
        } else {
            OpenAccountManager.setBirthday(birthday);
            OpenAccountManager.setAge(age);
            OpenAccountManager.notifyResult(openListener, 0, 6);
        }
    }

    @Override
    public boolean isDialogBlocking() {
        // Reports the base-class loginReported flag, which becomes true once a user response has
        // arrived.
        return loginReported;
    }

    public boolean isDataReady() {
        // Same value as isDialogBlocking.
        return loginReported;
    }

    @Override
    public void onRequestFinished() {
        // May be called from the request thread, so hiding the loading state is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * Same as onRequestFinished.
     */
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

        // The form gets the current avatar URL so it can save it with its own state.
        if (null != informationPresenter) {
            informationPresenter.saveState(outState, avatarUrl);
        }
        // The keys "AvatarUrl" and "AvatarUrlSig" must match onRestoreInstanceState, or an
        // uploaded avatar would be lost on rotation.
        outState.putString("AvatarUrl", avatarUrl);
        outState.putString("AvatarUrlSig", avatarUrlSig);

        // The super call comes after the puts, so the system saves a Bundle that already holds
        // these values.
        super.onSaveInstanceState(outState);
    }

    /**
     * Same as onSaveInstanceState, through presenter.saveInfo.
     */
    protected void onSaveInstanceState2(Bundle outState) {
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

        if (null != informationPresenter) {
            informationPresenter.restoreState(savedInstanceState);
        }

        // Bundle.getString with a default returns "" for a missing or null value, so a page that
        // never uploaded restores "" instead of null for both fields.
        avatarUrl = savedInstanceState.getString("AvatarUrl", "");
        avatarUrlSig = savedInstanceState.getString("AvatarUrlSig", "");
    }

    /**
     * Same as onRestoreInstanceState, through presenter.restoreInfo.
     */
    protected void onRestoreInstanceState2(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (presenter != null) {
            presenter.restoreInfo(savedInstanceState);
        }
        avatarUrl = savedInstanceState.getString("AvatarUrl", "");
        avatarUrlSig = savedInstanceState.getString("AvatarUrlSig", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 256 to 259 are handled. Results with any other code are left to
        // super.
        if (requestCode == 256) {
            if (RESULT_OK == resultCode && data != null) {
                OpenAccountPlace place = (OpenAccountPlace) data.getSerializableExtra(OpenAccountSdkChooseCityActivity.PLACE_EXTRA);
                if (place != null) {
                    if (informationPresenter != null) {
                        // Joins the chosen names with '-' and skips absent parts. Country A,
                        // province B and city C give "A-B-C", country A with city C gives "A-C",
                        // and province B alone gives "-B".
                        StringBuilder builder = new StringBuilder();
                        if (place.country != null) {
                            builder.append(place.country.name);
                            // Ids are stored as strings. An id of 86 becomes "86".
                            informationPresenter.setCountry(place.country.id + "");
                        }
                        if (place.province != null) {
                            builder.append('-').append(place.province.name);
                            informationPresenter.setProvince(place.province.id + "");
                        }
                        if (place.city != null) {
                            builder.append('-').append(place.city.name);
                            informationPresenter.setCity(place.city.id + "");
                        }
                        // The display text is set after the ids, and only when the form exists and
                        // the place is present.
                        informationPresenter.setLocation(builder.toString());
                    }
                }
            }
        } else if (requestCode == 257) {
            // Requires only RESULT_OK, since no Intent data is read here.
            if (RESULT_OK == resultCode) {
                if (informationPresenter != null) {
                    informationPresenter.cropCurrentImage();
                }
            }
        } else if (requestCode == 258) {
            if (RESULT_OK == resultCode && data != null) {
                // Turns the returned content Uri into a file path that the form passes on to the
                // crop step.
                String pathFromUrl = UriPathUtils.getPathFromUri(this, data.getData());
                if (informationPresenter != null) {
                    informationPresenter.startCrop(pathFromUrl);
                }
            }
        } else if (requestCode == 259) {
            // By this point the cropped image must already be at CropFilePaths.getCropPath,
            // because the callback reads that file to upload it.
            if (RESULT_OK == resultCode) {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(R.string.account_common_network_no));
                    return;
                }

                // Hidden through onRequestFinished once the token request ends.
                showLoading();
                ExecutorUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        RequestParams params = new RequestParams();
                        // Asks the storage endpoint for an upload token. The parameters mark it as
                        // an avatar and add a file suffix.
                        new RequestBuilder(params)
                                .addCommonParams(OpenAccountInformationActivity.this)
                                .avatarType().fileSuffix();
                        String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/storage/get_upload_token.json";
                        RequestParams headers = new RequestParams();
                        new RequestBuilder(headers)
                                .addAuthHeaders(accessToken, DeviceUtils.getUnloginToken(OpenAccountInformationActivity.this));
                        HttpRequester requester = HttpRequesterFactory.create(url);
                        // Set on the worker thread before the GET, so the status the callback
                        // passes to onUploadResult equals avatarUploadType.
                        storageCallback.setStatus(avatarUploadType);
                        requester.get(url, params.toMap(), headers.toMap(), storageCallback);
                    }
                });


            }
        }
    }

    /**
     * Same four branches as onActivityResult, through presenter, uploadCallback and names looked
     * up through ResourceUtils.
     */
    protected void onActivityResult2(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 256) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                OpenAccountPlace place =
                        (OpenAccountPlace) data.getSerializableExtra(OpenAccountSdkChooseCityActivity.PLACE_EXTRA);
                // A null presenter skips the whole location update, including the display text.
                if (place != null && presenter != null) {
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
            if (resultCode == Activity.RESULT_OK) {
                if (presenter != null) {
                    // Same step as cropCurrentImage on the informationPresenter path.
                    presenter.cropImage();
                }
            }
        } else if (requestCode == 258) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String picturePath = UriPathUtils.getPathFromUri(this, data.getData());
                if (presenter != null) {
                    presenter.startCropActivity(picturePath);
                }
            }
        } else if (requestCode == 259) {
            // Same network check, loading and token request as the 259 branch of onActivityResult.
            if (resultCode == Activity.RESULT_OK) {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
                    return;
                }
                showLoading();
                ExecutorUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        RequestParams storageParams = new RequestParams();
                        new RequestBuilder(storageParams).addCommonParams(OpenAccountInformationActivity.this)
                                .avatarType().fileSuffix();
                        String storageUrl = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment())
                                + "internal/storage/get_upload_token.json";
                        RequestParams headerStorageParams = new RequestParams();
                        new RequestBuilder(headerStorageParams).addAuthHeaders(accessToken,
                                DeviceUtils.getUnloginToken(OpenAccountInformationActivity.this));
                        HttpRequester httpRequest = HttpRequesterFactory.create(storageUrl);
                        // Must match avatarUploadType (1). Otherwise onAvatarUploaded ignores the
                        // result and the new avatar is never stored.
                        uploadCallback.setStatus(1);
                        httpRequest.get(storageUrl, storageParams.toMap(), headerStorageParams.toMap(), uploadCallback);
                    }
                });
            }
        }
    }

    /**
     * Created in initViews and used only by the 259 branch of onActivityResult.
     */
    private UploadTokenCallback storageCallback;

    /**
     * Handles the upload-token reply, then uploads the cropped avatar itself and passes the
     * storage reply to onUploadResult.
     */
    protected static class UploadTokenCallback extends ActivityHttpCallback<OpenAccountStorageRoot> {
        public UploadTokenCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int statusCode, @NonNull OpenAccountStorageRoot responce) {
            super.onResult(statusCode, responce);
            // A null meta ends handling silently: no message, no upload and no result.
            OpenAccountMeta meta = responce.getMeta();
            if (meta != null) {
                if (meta.getCode() == 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        OpenAccountStorageResponce storageResponce = responce.getResponse();
                        if (storageResponce != null) {
                            OpenAccountMain main = storageResponce.getMain();
                            if (main != null) {
                                String token = main.getToken();
                                String key = main.getKey();
                                // The upload URL is the returned host, then "/putb64/-1/key/",
                                // then the returned key. Host H and key K give
                                // "H/putb64/-1/key/K".
                                String url = main.getUpload_host() + "/putb64/-1/key/" + key;
                                HttpRequester requester = HttpRequesterFactory.create(url);
                                RequestParams params = new RequestParams();
                                new RequestBuilder(params)
                                        .withUploadToken(token);
                                // Reads the cropped file from disk and sends it Base64-encoded.
                                String bitmapString = BitmapUtils.encodeBitmapToBase64(BitmapUtils.decodeBitmapFromPath(CropFilePaths.getCropPath(activity)));

                                // An empty encoding skips the upload, so onUploadResult is not
                                // called and the avatar fields keep their old values.
                                if (!TextUtils.isEmpty(bitmapString)) {
                                    HttpRequester.HttpResponse httpResponse = requester.postBytes(url, params.toMap(), bitmapString.getBytes());
                                    // Any status other than 200, or no response at all, drops the
                                    // result without a message.
                                    if (httpResponse != null && httpResponse.getStatusCode() == 200) {
                                        try {
                                            String str = new String(httpResponse.getBody());
                                            //上传图片成功后
                                            activity = getActivity();
                                            // The Activity is fetched again after the upload
                                            // returns, so if it is null by then the result is
                                            // skipped.
                                            if(activity != null) {
                                                // The upload result goes to onUploadResult, which
                                                // OpenAccountInformationActivity treats as the
                                                // avatar upload result when the status matches its
                                                // upload type.
                                                activity.onUploadResult(str, main.getUrl(), getStatus());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //error
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showToast(meta.getMsg());
                        activity.onErrorCode(meta.getCode());
                    }
                }
            }
        }
    }

    /**
     * 获取上传图片Token的Callback类
     */
    protected static class AvatarUploadCallback extends ActivityHttpCallback<OpenAccountStorageRoot> {

        /**
         * Same token-then-upload flow as UploadTokenCallback, with the error branch checked first.
         */
        public AvatarUploadCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int success, @NonNull OpenAccountStorageRoot root) {
            super.onResult(success, root);
            OpenAccountMeta meta = root.getMeta();
            if (meta != null) {
                // A non-zero code shows the server message and passes the code to onErrorCode,
                // which may open the login page.
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showToast(meta.getMsg());
                        activity.onErrorCode(meta.getCode());
                    }
                } else {
                    // Each object in the chain must be present before the upload starts. Any null
                    // stops the flow with no message.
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
                                // Built as in UploadTokenCallback: upload host, "/putb64/-1/key/",
                                // then the key.
                                HttpRequester request = HttpRequesterFactory.create(uploadUrl);
                                RequestParams storageParams = new RequestParams();
                                new RequestBuilder(storageParams).withUploadToken(token);

                                // Encodes the current cropped file, so whatever image sits at that
                                // path when the token arrives is what gets uploaded.
                                String base64String = BitmapUtils.encodeBitmapToBase64(BitmapUtils.decodeBitmapFromPath(CropFilePaths
                                        .getCropPath(activity)));
                                if (!TextUtils.isEmpty(base64String)) {
                                    HttpRequester.HttpResponse resultResponse = request.postBytes(uploadUrl,
                                            storageParams.toMap(), base64String.getBytes());
                                    // Only an HTTP 200 reply is passed on. Its body becomes the
                                    // JSON that onUploadResult parses.
                                    if (resultResponse != null && resultResponse.getStatusCode() == 200) {
                                        try {
                                            String jsonResult = new String(resultResponse.getBody());
                                            // Fetched again after the upload so a null Activity at
                                            // that moment skips the result.
                                            activity = getActivity();
                                            if (activity != null) {
                                                activity.onUploadResult(jsonResult, main.getUrl(), getStatus());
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
