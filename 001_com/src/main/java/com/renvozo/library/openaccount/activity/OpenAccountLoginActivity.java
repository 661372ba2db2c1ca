/*
 * Runs a phone-and-password login screen that reports results to a listener kept in
 * AccountCallbackHolder. The static start methods register that listener and launch the activity
 * with optional extras for the login mode, the auto toggle flag and a default phone. initData
 * reads those extras before initViews wires the form, captcha and client-info views and starts a
 * client-info request on ExecutorUtils. A submit posts the credentials on a background thread. The
 * callbacks then come back through onUserResponse, onErrorCode and onClientResponse, which move
 * view work onto the UI thread. Most methods have a counterpart ending in 2 that looks up
 * resources by name through ResourceUtils and uses its own fields.
 */
package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.form.CaptchaController;
import com.renvozo.library.openaccount.form.UserInfoBinder;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.LoginController;
import com.renvozo.library.openaccount.form.InputLinker;
import com.renvozo.library.openaccount.network.ActivityHttpCallback;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.bean.OpenAccountClient;
import com.renvozo.library.openaccount.bean.OpenAccountClientResponce;
import com.renvozo.library.openaccount.bean.OpenAccountClientRoot;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.open.OpenAccountListener2;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.BitmapCache;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

import java.util.List;

/**
 * 用户名登录Activity
 * Login screen. Its form presenter and captcha presenter call back into this class, and it
 * receives login results via a UserCallback and the client info via a ClientRootCallback.
 */
public class OpenAccountLoginActivity extends OpenAccountCodeBaseActivity implements View.OnClickListener, AuthenticationView {
    /**
     * Intent extra key for the login mode. initData reads it into loginCode, and an absent extra
     * gives 0, the same value as CODE_NORMAL.
     */
    private static final String TAG_CODE = "TAG_CODE";
    /**
     * Intent extra key for the boolean autoToggleUid. An absent extra reads as true in both
     * initData methods.
     */
    private static final String TAG_AUTO_TOGGLE_UID = "TAG_AUTO_TOGGLE_UID";
    /**
     * Login mode taken from the launching intent. onNewIntent resubmits the form only when it
     * equals 1.
     */
    private int loginCode = 0;

    /**
     * The SMS-login link. onClick opens the SMS screen from it, and alignMessageLeft moves it to
     * the left edge when the captcha row appears.
     */
    private TextView messageView;
    /**
     * Captcha row, hidden until onErrorCode sees 10114. While it is visible, onSubmit refuses an
     * empty captcha, and every later error code reloads the image.
     */
    private RelativeLayout phoneCaptureLayout;
    private TextView phoneRefreshView;
    /**
     * Captcha presenter built in initViews. onSubmit, onDestroy and refreshCaptcha check it for
     * null, so they skip captcha work when it is unset.
     */
    private CaptchaController captchaController;
    /**
     * Shows the host client's icon and name once onClientResponse delivers the client record.
     */
    private UserInfoBinder otherLoginPresenter;
    /**
     * Callback for the client-info request. initViews creates it just before submitClientTask, so
     * the task never starts with a null callback.
     */
    private ClientRootCallback clientCallback;
    private ClientShowTask clientTask;

    /**
     * When true, initViews prefills the phone saved by DeviceUtils and onDestroy clears
     * BitmapCache. Both initData methods overwrite this default from the intent.
     */
    private boolean autoToggleUid = true;


    private AlertDialog2 noPasswordDialog;
    private AlertDialog2 passwordErrorDialog;
    /**
     * Form data from the last accepted submit. The buttons of both dialogs read its phone when
     * they are clicked, so they follow the newest submit rather than the one current when the
     * dialog was built.
     */
    private OpenAccountDataBean loginData;
    private String defaultPhone;
    /**
     * Holds the same text as the literal used by startWithPhone and initData, so intents from
     * either launcher are read by either initData method.
     */
    private static final String TAG_DEFAULT_PHONE = "default_phone";
    /**
     * Values stored under TAG_CODE. Only CODE_QUICK (1) changes behaviour: it makes a re-delivered
     * intent submit the form again.
     */
    public static final int CODE_NORMAL = 0;
    public static final int CODE_QUICK = 1;
    /**
     * Captcha presenter for the name-resolved path (initViews2, onSubmit2, onErrorCode2,
     * onDestroy2). It is a separate object from captchaController.
     */
    private CaptchaController phoneCodeController;
    private UserInfoBinder otherLoginController;
    /**
     * Counterpart of loginData that onSubmit2 and the second pair of dialog builders read.
     */
    private OpenAccountDataBean pendingLoginData;
    /**
     * Holds the runnable started by fetchClientInfo, as clientTask does for submitClientTask.
     */
    private ClientFetchTask clientFetchTask;

    /**
     * Registers the listener before launching and adds no extras. The activity therefore starts
     * with loginCode 0, autoToggleUid true and no default phone.
     */
    public static void start(final Activity activity, final OpenAccountListener2 listener) {
        AccountCallbackHolder.setListener(listener);
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Same behaviour as startLoginWithPhone. A null or empty phone adds no extra, so initData
     * reads null and nothing overrides the saved phone.
     */
    public static void startWithPhone(final Activity activity, boolean autoToggleUid, String phone, final OpenAccountListener2 listener) {
        AccountCallbackHolder.setListener(listener);
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        intent.putExtra(OpenAccountLoginActivity.TAG_AUTO_TOGGLE_UID, autoToggleUid);
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("default_phone", phone);
        }
        activity.startActivity(intent);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP makes an instance already in the task come to the front, finishing
     * those above it, and take the intent through onNewIntent. This method sets no listener. A
     * negative requestCode, for example -1, falls back to a plain startActivity.
     */
    public static void startForResult(final Activity activity, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Adds the login mode. With code 1 and an instance already in the task, onNewIntent reads the
     * new extra and calls resumeLogin, which submits whatever the form currently holds.
     */
    public static void startWithCode(final Activity activity, int code, int requestCode) {
        Intent intent2 = new Intent(activity, OpenAccountLoginActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent2.putExtra(OpenAccountLoginActivity.TAG_CODE, code);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent2, requestCode);
        } else {
            activity.startActivity(intent2);
        }
    }

    /**
     * Registers the listener in AccountCallbackHolder before starting, so the callback is in place
     * before the activity can report; onDestroy clears it again.
     */
    public static void startLogin(Activity activity, OpenAccountListener2 listener) {
        AccountCallbackHolder.setListener(listener);
        activity.startActivity(new Intent(activity, OpenAccountLoginActivity.class));
    }

    /**
     * When autoToggleUid is false, initViews skips the saved phone and onDestroy leaves
     * BitmapCache alone. A non-empty phone is prefilled and overrides any saved phone.
     */
    public static void startLoginWithPhone(Activity activity, boolean autoToggleUid, String phone, OpenAccountListener2 listener) {
        AccountCallbackHolder.setListener(listener);
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        intent.putExtra(TAG_AUTO_TOGGLE_UID, autoToggleUid);
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(TAG_DEFAULT_PHONE, phone);
        }
        activity.startActivity(intent);
    }

    /**
     * 启动登录页面；requestCode小于0时不等待结果
     */
    public static void startLoginForResult(Activity activity, int requestCode) {
        // Uses the same flags as startForResult, so a live login screen receives the intent
        // instead of a second one being created.
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Same as startWithCode. For example, code CODE_QUICK with requestCode 5 resubmits the
     * existing form and returns a result for request 5.
     */
    public static void startLoginWithCodeForResult(Activity activity, int code, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(TAG_CODE, code);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // initData reads getIntent(), so the new intent has to be installed first or the first
        // launch's extras would be read again.
        setIntent(intent);
        initData();
        // Compares against the literal 1, the value of CODE_QUICK. It asks the LoginController to
        // submit the form already on screen.
        if (loginCode == 1) {
            resumeLogin();
        }
    }

    protected void onNewIntent2(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before initData2, because initData2 reads getIntent();
        // without it the extras of the first launch would be read again.
        setIntent(intent);
        initData2();
        if (loginCode == CODE_QUICK) {
            resumeLogin();
        }
    }

    @Override
    void initData() {
        // Missing extras fall back to code 0, flag true and a null phone. initViews depends on
        // these fields, so this has to run before it.
        loginCode = getIntent().getIntExtra(TAG_CODE, 0);
        autoToggleUid = getIntent().getBooleanExtra(TAG_AUTO_TOGGLE_UID, true);
        defaultPhone = getIntent().getStringExtra("default_phone");
    }

    void initData2() {
        // Same reads as initData, written with the named constants.
        loginCode = getIntent().getIntExtra(TAG_CODE, CODE_NORMAL);
        autoToggleUid = getIntent().getBooleanExtra(TAG_AUTO_TOGGLE_UID, true);
        defaultPhone = getIntent().getStringExtra(TAG_DEFAULT_PHONE);
    }


    @Override
    void initLayout() {
        // initViews finds every view by id in this layout, so the content view must be set before
        // it runs.
        setContentView(R.layout.openaccount_login_activity);
    }

    void initLayout2() {
        // Looks the layout up by its resource name at runtime instead of through the generated R
        // class.
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_login_activity"));
    }

    @Override
    void initViews() {
        // The register, forget and SMS links all route to onClick in this activity.
        findViewById(R.id.account_login_to_register_tv).setOnClickListener(this);
        findViewById(R.id.account_login_to_forget_tv).setOnClickListener(this);
        messageView = (TextView) findViewById(R.id.account_login_message_tv);
        messageView.setOnClickListener(this);

        AccountClearEditText tvPhone = (AccountClearEditText) findViewById(R.id.account_login_phone_et);
        // The saved country is restored only together with a saved phone. If the saved phone is
        // empty, the country stays as it was.
        if (autoToggleUid) {
            String phone = DeviceUtils.getPhone(this);
            if (!TextUtils.isEmpty(phone)) {
                tvPhone.setText(phone);
                DeviceUtils.setCountry(this, DeviceUtils.getLoginCountry(this));
            }
        }
        // Runs after the saved-phone prefill, so it wins. Saved "A" and extra "B" leave "B" in the
        // field, but the country still comes from the saved login.
        if (!TextUtils.isEmpty(defaultPhone)) {
            tvPhone.setText(defaultPhone);
        }
        // The selector is created before the LoginController because the controller takes it as an
        // argument.
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(R.id.account_login_country_code_tv));

        AccountClearEditText tvPassword = (AccountClearEditText) findViewById(R.id.account_login_password_et);
        new InputLinker(tvPhone, tvPassword);
        Button loginBtn = (Button) findViewById(R.id.account_login_btn);
        Button btnSee = (Button) findViewById(R.id.account_login_password_see_btn);
        // The controller gets the inner input views of the two clear-edit fields together with the
        // login and show-password buttons. It reports back to this activity through setListener.
        formHandler = new LoginController(this,
                tvPhone.getInputView(), tvPassword.getInputView(), loginBtn, btnSee, countryCodeSelector, false);
        formHandler.setListener(this);

        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_login_back_layout);
        phoneCaptureLayout = (RelativeLayout) findViewById(R.id.account_phone_capture_rl);
        phoneRefreshView = (TextView) findViewById(R.id.account_phone_refresh_tv);
        AccountClearEditText etCode = (AccountClearEditText) findViewById(R.id.account_phone_code_et);
        ImageView ivVerify = (ImageView) findViewById(R.id.account_phone_code_refresh_iv);
        // The captcha presenter owns the image, the refresh text and the code input, and reports
        // back to this activity through setListener.
        captchaController = new CaptchaController(this, ivVerify, phoneRefreshView, etCode.getInputView());
        captchaController.setListener(this);

        ImageView ivThird = (ImageView) findViewById(R.id.account_other_icon_iv);
        TextView tvThird = (TextView) findViewById(R.id.account_other_icon_tv);
        otherLoginPresenter = new UserInfoBinder(this, tvThird, ivThird);
        // requestCallback is the field used by onSubmit(). It must be assigned before any login can
        // be submitted.
        clientCallback = new ClientRootCallback(this);
        requestCallback = new UserCallback(this);
        // Starts the client-info fetch as soon as the views exist. Its result binds into
        // otherLoginPresenter, which has just been created.
        submitClientTask();
    }

    void initViews2() {
        // Mirrors initViews, but every id is resolved by name. Its captcha and client views go
        // into phoneCodeController and otherLoginController.
        findViewById(ResourceUtils.getViewId(this, "account_login_to_register_tv")).setOnClickListener(this);
        findViewById(ResourceUtils.getViewId(this, "account_login_to_forget_tv")).setOnClickListener(this);
        messageView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_login_message_tv"));
        messageView.setOnClickListener(this);
        AccountClearEditText phoneEdit = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_login_phone_et"));
        if (autoToggleUid) {
            String phone = DeviceUtils.getPhone(this);
            if (!TextUtils.isEmpty(phone)) {
                phoneEdit.setText(phone);
                DeviceUtils.setCountry(this, DeviceUtils.getLoginCountry(this));
            }
        }
        if (!TextUtils.isEmpty(defaultPhone)) {
            phoneEdit.setText(defaultPhone);
        }
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(ResourceUtils.getViewId(this, "account_login_country_code_tv")));
        AccountClearEditText passwordEdit = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_login_password_et"));
        new InputLinker(phoneEdit, passwordEdit);
        Button loginBtn = (Button) findViewById(ResourceUtils.getViewId(this, "account_login_btn"));
        Button passwordSeeBtn = (Button) findViewById(ResourceUtils.getViewId(this, "account_login_password_see_btn"));
        formHandler = new LoginController(this, phoneEdit.getInputView(), passwordEdit.getInputView(), loginBtn, passwordSeeBtn, countryCodeSelector, false);
        formHandler.setListener(this);

        titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_login_back_layout"));
        phoneCaptureLayout = (RelativeLayout) findViewById(ResourceUtils.getViewId(this, "account_phone_capture_rl"));
        phoneRefreshView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_phone_refresh_tv"));
        AccountClearEditText phoneCodeTil = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_phone_code_et"));
        ImageView codeIv = (ImageView) findViewById(ResourceUtils.getViewId(this, "account_phone_code_refresh_iv"));
        phoneCodeController = new CaptchaController(this, codeIv, phoneRefreshView, phoneCodeTil.getInputView());
        phoneCodeController.setListener(this);
        ImageView otherIconIv = (ImageView) findViewById(ResourceUtils.getViewId(this, "account_other_icon_iv"));
        TextView otherNameTv = (TextView) findViewById(ResourceUtils.getViewId(this, "account_other_icon_tv"));
        otherLoginController = new UserInfoBinder(this, otherNameTv, otherIconIv);

        clientCallback = new ClientRootCallback(this);
        requestCallback = new UserCallback(this);
        fetchClientInfo();
    }

    private void alignMessageLeft() {
        // The cast requires the message view's parent to be a FrameLayout; any other parent throws
        // ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) messageView.getLayoutParams();
        layoutParams.gravity = Gravity.LEFT;
        messageView.setLayoutParams(layoutParams);
    }

    private void alignMessageLeft2() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) messageView.getLayoutParams();
        lp.gravity = Gravity.LEFT;
        messageView.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        // Each target screen is given the phone currently in the form, or "" when formHandler is
        // not a LoginController. All use request code 258, which onActivityResult matches.
        if (v.getId() == R.id.account_login_to_register_tv) {
            if (formHandler != null && formHandler instanceof LoginController) {
                OpenAccountRegisterActivity.startRegister(this, ((LoginController) formHandler).getPhone(), 258);
            } else {
                OpenAccountRegisterActivity.startRegister(this, "", 258);
            }
        } else if (v.getId() == R.id.account_login_to_forget_tv) {
            if (formHandler != null && formHandler instanceof LoginController) {
                OpenAccountForgetActivity.launch(this, ((LoginController) formHandler).getPhone(), 258);
            } else {
                OpenAccountForgetActivity.launch(this, "", 258);
            }
        } else if (v.getId() == R.id.account_login_message_tv) {
            if (formHandler != null && formHandler instanceof LoginController) {
                OpenAccountSMSActivity.startSms(this, ((LoginController) formHandler).getPhone(), 258);
            } else {
                OpenAccountSMSActivity.startSms(this, "", 258);
            }
        }
    }

    public void onClick2(View view) {
        // Ids are resolved by name on every click. The SMS branch calls
        // OpenAccountSMSActivity.start instead of startSms.
        if (view.getId() == ResourceUtils.getViewId(this, "account_login_to_register_tv")) {
            if (formHandler != null && formHandler instanceof LoginController) {
                OpenAccountRegisterActivity.startRegister(this, ((LoginController) formHandler).getPhone(), 258);
            } else {
                OpenAccountRegisterActivity.startRegister(this, "", 258);
            }
        } else if (view.getId() == ResourceUtils.getViewId(this, "account_login_to_forget_tv")) {
            if (formHandler != null && formHandler instanceof LoginController) {
                OpenAccountForgetActivity.launch(this, ((LoginController) formHandler).getPhone(), 258);
            } else {
                OpenAccountForgetActivity.launch(this, "", 258);
            }
        } else if (view.getId() == ResourceUtils.getViewId(this, "account_login_message_tv")) {
            if (formHandler != null && formHandler instanceof LoginController) {
                OpenAccountSMSActivity.start(this, ((LoginController) formHandler).getPhone(), 258);
            } else {
                OpenAccountSMSActivity.start(this, "", 258);
            }
        }
    }

    @Override
    public void onSubmit(final OpenAccountDataBean dataBean) {
        // The interval check runs before loginData is overwritten, so a rejected tap leaves the
        // previous submit's data for the dialogs.
        if (isWithinInterval(500L)) {
            return;
        }
        loginData = dataBean;

        // A captcha is required only while its row is visible. With a null captchaController this
        // check passes.
        if (phoneCaptureLayout.getVisibility() == View.VISIBLE && (captchaController != null && TextUtils.isEmpty(captchaController.getCode()))) {
            showToast(getResources().getString(R.string.account_sms_hit));
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        // The loading state is cleared in onRequestFinished, which moves back onto the UI thread.
        showLoading();
        // The request is built and sent off the UI thread. Its result reaches requestCallback,
        // assigned in initViews.
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams requestParams = new RequestParams();

                // The body carries the common parameters, phone, country code, password and
                // captcha. The captcha is "" when there is no presenter.
                new RequestBuilder(requestParams)
                        .addCommonParams(OpenAccountLoginActivity.this)
                        .setPhone(dataBean.getPhone())
                        .setCountryCode(dataBean.getCountryCode())
                        .setPassword(dataBean.getPassword())
                        .setCaptcha(captchaController != null ? captchaController.getCode() : "");

                String baseUrl = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment());
                // The final URL is the base URL followed by
                // "/oauth/access_token.json?oauth_grant_type=sdk", so the grant type travels in
                // the query string, not in the body.
                String url1 = baseUrl+"/oauth/access_token.json" + "?oauth_grant_type=sdk";

                // This second parameter set carries only the auth headers: an empty first value
                // plus the token DeviceUtils keeps for a user who is not logged in.
                RequestParams requestParams2 = new RequestParams();
                RequestBuilder requestBuilder2 = new RequestBuilder(requestParams2);
                requestBuilder2.addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountLoginActivity.this));

                // The request is posted with the body map, the header map and requestCallback,
                // whose handlers route to onUserResponse, onErrorCode and onRequestFinished.
                HttpRequesterFactory.create(url1).post(url1, requestParams.toMap(), requestParams2.toMap(), requestCallback);
            }
        });
    }

    public void onSubmit2(final OpenAccountDataBean dataBean) {
        if (isWithinInterval(500L)) {
            return;
        }
        // Stored before the captcha and network checks, so even a submit refused for a missing
        // network updates the phone the dialogs use.
        pendingLoginData = dataBean;
        if (phoneCaptureLayout.getVisibility() == View.VISIBLE && phoneCodeController != null && TextUtils.isEmpty(phoneCodeController.getCode())) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_sms_hit")));
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }

        showLoading();
        // The network call runs off the UI thread; the result comes back through requestCallback,
        // so UI work in the handlers uses runOnUiThread.
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                RequestBuilder paramsBuilder = new RequestBuilder(params);
                paramsBuilder.addCommonParams(OpenAccountLoginActivity.this)
                        .setPhone(dataBean.getPhone())
                        .setCountryCode(dataBean.getCountryCode())
                        .setPassword(dataBean.getPassword())
                        .setCaptcha(phoneCodeController != null ? phoneCodeController.getCode() : "");
                // The URL is built from the base URL with
                // "oauth/access_token.json?oauth_grant_type=sdk" appended directly.
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "oauth/access_token.json?oauth_grant_type=sdk";
                RequestParams headers = new RequestParams();
                RequestBuilder headers_builder = new RequestBuilder(headers);
                headers_builder.addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountLoginActivity.this));
                HttpRequesterFactory.create(url).post(url, params.toMap(), headers.toMap(), requestCallback);
            }
        });
    }

    @Override
    public void onError(String msg) {
        // Passes the message to showToast, which drops null or empty messages.
        showToast(msg);
    }

    public void onError2(String message) {
        showToast(message);
    }


    @Override
    protected void onDestroy() {
        // The held listener is released first, before the remaining cleanup.
        AccountCallbackHolder.release();
        if (captchaController != null) {
            // Stops any captcha image load still in progress for this screen.
            captchaController.cancelLoad();
        }
        // Both dialogs are dismissed so no dialog window stays attached after the activity goes.
        if (noPasswordDialog != null) {
            noPasswordDialog.dismiss();
        }
        if (passwordErrorDialog != null) {
            passwordErrorDialog.dismiss();
        }
        // The bitmap cache is cleared only in auto toggle mode, the same mode in which initViews
        // prefilled the saved phone.
        if (autoToggleUid) {
            BitmapCache.getInstance().clearCache();
        }
        super.onDestroy();
        // Message bars are cleared after super.onDestroy.
        MessageBar.clear(this);
    }

    protected void onDestroy2() {
        AccountCallbackHolder.release();
        if (phoneCodeController != null) {
            phoneCodeController.cancelLoad();
        }
        if (noPasswordDialog != null) {
            noPasswordDialog.dismiss();
        }

        if (passwordErrorDialog != null) {
            passwordErrorDialog.dismiss();
        }
        // The session is cleared only in auto toggle mode, matching the saved-phone prefill in
        // initViews2.
        if (autoToggleUid) {
            BitmapCache.getInstance().clearCache();
        }
        super.onDestroy();
        MessageBar.clear(this);
    }

    @Override
    public void showToast(final String toast) {
        // Null or empty text is ignored. Callers include network callbacks off the UI thread, so
        // the bar is posted with runOnUiThread.
        if (TextUtils.isEmpty(toast)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the text in the account_common_message_fl container.
                MessageBar.show(OpenAccountLoginActivity.this, toast, R.id.account_common_message_fl);
            }
        });
    }

    public void showToast2(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same as showToast, with the container id resolved by name.
                MessageBar.show(OpenAccountLoginActivity.this, message, ResourceUtils.getViewId(OpenAccountLoginActivity.this, "account_common_message_fl"));
            }
        });
    }

    private void showNoPasswordDialog() {
        // The dialog is built once and reused. Later calls only show it again.
        if (noPasswordDialog == null) {
            AlertDialog2.Builder builder = new AlertDialog2.Builder(OpenAccountLoginActivity.this);
            builder.setMessage(R.string.account_login_phone_no_password);
            builder.setPositiveButton(R.string.account_login_phone_no_password_sms, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (loginData != null) {
                        // Opens SMS login with the phone of the last submit, using request code
                        // 258 so the phone can come back.
                        OpenAccountSMSActivity.startSms(OpenAccountLoginActivity.this, loginData.getPhone(), 258);
                    }
                }
            });
            builder.setNegativeButton(R.string.account_login_phone_no_password_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (loginData != null) {
                        // Opens the forget-password screen with type 2 and request code 258.
                        OpenAccountForgetActivity.launchForPasswordType(OpenAccountLoginActivity.this, loginData.getPhone(), 258, 2);
                    }
                }
            });
            noPasswordDialog = builder.create();
        }
        noPasswordDialog.show();
    }

    private void showNoPasswordDialog2() {
        if (noPasswordDialog == null) {
            // Lazily built chain for the name-resolved path. Its buttons read pendingLoginData at
            // click time.
            noPasswordDialog = new AlertDialog2.Builder(this)
                    .setMessage(ResourceUtils.getStringId(this, "account_login_phone_no_password"))
                    .setPositiveButton(ResourceUtils.getStringId(this, "account_login_phone_no_password_sms"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (pendingLoginData != null) {
                                OpenAccountSMSActivity.start(OpenAccountLoginActivity.this, pendingLoginData.getPhone(), 258);
                            }
                        }
                    })
                    .setNegativeButton(ResourceUtils.getStringId(this, "account_login_phone_no_password_set"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (pendingLoginData != null) {
                                OpenAccountForgetActivity.launchForPasswordType(OpenAccountLoginActivity.this, pendingLoginData.getPhone(), 258, 2);
                            }
                        }
                    })
                    .create();
        }
        noPasswordDialog.show();
    }

    private void showPasswordErrorDialog() {
        // Built once and reused. Only the positive button leads anywhere, to SMS login with the
        // last submitted phone.
        if (passwordErrorDialog == null) {
            AlertDialog2.Builder builder = new AlertDialog2.Builder(OpenAccountLoginActivity.this);
            builder.setMessage(R.string.account_login_phone_password_error);
            builder.setPositiveButton(R.string.account_login_phone_no_password_sms, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (loginData != null) {
                        OpenAccountSMSActivity.startSms(OpenAccountLoginActivity.this, loginData.getPhone(), 258);
                    }
                }
            });
            // The cancel button has an empty listener and starts no screen.
            builder.setNegativeButton(R.string.account_common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            passwordErrorDialog = builder.create();
        }
        passwordErrorDialog.show();
    }

    private void showPasswordErrorDialog2() {
        if (passwordErrorDialog == null) {
            // Same dialog, with string ids resolved by name and the phone taken from
            // pendingLoginData.
            passwordErrorDialog = new AlertDialog2.Builder(this)
                    .setMessage(ResourceUtils.getStringId(this, "account_login_phone_password_error"))
                    .setPositiveButton(ResourceUtils.getStringId(this, "account_login_phone_no_password_sms"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (pendingLoginData != null) {
                                OpenAccountSMSActivity.start(OpenAccountLoginActivity.this, pendingLoginData.getPhone(), 258);
                            }
                        }
                    })
                    .setNegativeButton(ResourceUtils.getStringId(this, "account_common_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .create();
        }
        passwordErrorDialog.show();
    }

    @Override
    public void onErrorCode(final int code) {
        // Every branch touches views, and network callbacks call this from other threads, so the
        // work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each 21402 is counted; the second one shows the password-error dialog. Any other
                // count falls through to the captcha handling below.
                if (code == 21402 && ++errorRetryCount == 2) {
                    showPasswordErrorDialog();
                    return;
                }
                // Not followed by a return. A 21304 arriving while the captcha row is visible
                // shows the dialog and also reloads the image below.
                if (code == 21304) {
                    showNoPasswordDialog();
                }
                // Shows the captcha row and its refresh text, moves the SMS link left and loads
                // the first image.
                if (code == 10114) {
                    phoneCaptureLayout.setVisibility(View.VISIBLE);
                    phoneRefreshView.setVisibility(View.VISIBLE);
                    alignMessageLeft();
                    refreshCaptcha();
                } else if (phoneCaptureLayout != null && phoneCaptureLayout.getVisibility() == View.VISIBLE) {
                    refreshCaptcha();
                }
            }
        });
    }

    public void onErrorCode2(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 密码错误
                if (code == 21402 && errorRetryCount == 2) {
                    showPasswordErrorDialog();
                    return;
                }
                // 未设置密码
                if (code == 21304) {
                    showNoPasswordDialog();
                }
                // 需要图片验证码
                if (code == 10114) {
                    phoneCaptureLayout.setVisibility(View.VISIBLE);
                    phoneRefreshView.setVisibility(View.VISIBLE);
                    alignMessageLeft();
                    // This variant reloads through phoneCodeController instead of
                    // captchaController.
                    refreshPhoneCode();
                } else if (phoneCaptureLayout != null && phoneCaptureLayout.getVisibility() == View.VISIBLE) {
                    refreshPhoneCode();
                }
            }
        });
    }

    @Override
    public void onUserResponse(final OpenAccountUserResponse response, int status) {
        // A null response returns without reporting anything to the listener.
        if (response == null) {
            return;
        }
        if (response.getShow_user_info_form()) {
            // The profile-form path saves the user info but not the login response. Login success
            // is reported later, or directly when there is no LoginController.
            DeviceUtils.saveUserInfo(this, response);
            List<String> infoFields = response.getString();
            // The fields are concatenated with no separator. An empty or null list stores nothing and
            // leaves any earlier value.
            if (infoFields != null && !infoFields.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String infoField : infoFields) {
                    stringBuilder.append(infoField);
                }
                // For example, ["a", "b"] is stored as "ab".
                DeviceUtils.setInfoFields(this, stringBuilder.toString());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (formHandler != null && formHandler instanceof LoginController) {
                        // Opens the profile screen with the token, uid and form phone. Success is
                        // not reported at this point.
                        OpenAccountInformationActivity.start(
                                OpenAccountLoginActivity.this, response.getAccess_token(),
                                response.getUid(), ((LoginController) formHandler).getPhone(), -1);
                    } else {
                        // loginReported is set before notifying success, so isDialogBlocking reports
                        // true from then on.
                        loginReported = true;
                        AccountCallbackHolder.notifyLoginSuccess();
                    }
                }
            });
        } else {
            // Without the form, the login response is saved and the phone typed in the form is
            // stored through DeviceUtils.
            AccountStorage.saveLoginResponse(this, response);
            if (formHandler != null && formHandler instanceof LoginController) {
                DeviceUtils.setPhone(this, ((LoginController) formHandler).getPhone());
            }
            // Set before posting the success callback, on whatever thread delivered the response.
            loginReported = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountCallbackHolder.notifyLoginSuccess();
                }
            });
        }
    }

    public void onUserResponse2(final OpenAccountUserResponse userResponse, int requestCode) {
        if (userResponse != null) {
            // When the server asks for the profile form, the response and its joined strings are
            // saved first and the login is reported only once that form is done. loginReported is
            // set only when no LoginController exists.
            if (userResponse.getShow_user_info_form()) {
                DeviceUtils.saveUserInfo(this, userResponse);
                List<String> strings = userResponse.getString();
                if (strings != null && !strings.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (String str : strings) {
                        builder.append(str);
                    }
                    DeviceUtils.setInfoFields(this, builder.toString());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (formHandler != null && formHandler instanceof LoginController) {
                            OpenAccountInformationActivity.start(OpenAccountLoginActivity.this, userResponse.getAccess_token(), userResponse.getUid(), ((LoginController) formHandler).getPhone(), -1);
                        } else {
                            loginReported = true;
                            AccountCallbackHolder.notifyLoginSuccess();
                        }
                    }
                });
            } else {
                AccountStorage.saveLoginResponse(this, userResponse);
                if (formHandler != null && formHandler instanceof LoginController) {
                    DeviceUtils.setPhone(this, ((LoginController) formHandler).getPhone());
                }
                // Set on the calling thread before the UI post, so isDialogBlocking is true as soon
                // as success is queued.
                loginReported = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccountCallbackHolder.notifyLoginSuccess();
                    }
                });
            }
        }
    }

    @Override
    public void onClientResponse(OpenAccountClientResponce responce, int status) {
        if (responce != null) {
            final OpenAccountClient client = responce.getClient();
            if (client != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses otherLoginPresenter, which only initViews creates.
                        otherLoginPresenter.bindInfo(client.getIcon(), client.getName());
                    }
                });
            }
        }
    }

    public void onClientResponse2(OpenAccountClientResponce clientResponce, int requestCode) {
        if (clientResponce != null) {
            final OpenAccountClient client = clientResponce.getClient();
            if (client != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Binds into otherLoginController, which only initViews2 creates.
                        OpenAccountLoginActivity.this.otherLoginController.bindInfo(client.getIcon(), client.getName());
                    }
                });
            }
        }
    }

    @Override
    public boolean isDialogBlocking() {
        // loginReported only ever becomes true in this class, after a success is reported, and
        // nothing here resets it.
        return loginReported;
    }

    public boolean isDialogBlocking2() {
        return loginReported;
    }

    @Override
    public void onRequestFinished() {
        // Ends the loading state started in onSubmit on the UI thread, whatever thread the request
        // finished on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    public void onRequestFinished2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    private void refreshCaptcha() {
        // Does nothing if the captcha presenter was never created.
        if (captchaController != null) {
            captchaController.loadCaptcha();
        }
    }

    private void refreshPhoneCode() {
        if (phoneCodeController != null) {
            phoneCodeController.loadCaptcha();
        }
    }

    /**
     * A static nested class keeps no reference to the enclosing activity. It needs only a context
     * for the client id and the callback.
     */
    private static class ClientShowTask implements Runnable {
        private Context context;
        private ClientRootCallback callback;

        public ClientShowTask(Context context, ClientRootCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Skips the request only when the given context is null.
            if (context == null) {
                return;
            }

            // The only parameter is the host client id from OpenAccountManager.
            RequestParams requestParams = new RequestParams();
            new RequestBuilder(requestParams)
                    .setClientId(OpenAccountManager.getHostClientId(context));
            String baseUrl1 = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment());
            String url = baseUrl1+"internal/client/show";
            // A GET to the base URL plus "internal/client/show" with no headers. The result goes
            // to ClientRootCallback.
            HttpRequesterFactory.create(url).get(url, requestParams.toMap(), null, callback);
        }
    }

    private static class ClientFetchTask implements Runnable {
        private Context context;
        private ClientRootCallback callback;

        public ClientFetchTask(Context context, ClientRootCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Same request as ClientShowTask, built with a named builder.
            if (context == null) {
                return;
            }
            RequestParams params = new RequestParams();
            RequestBuilder requestBuilder = new RequestBuilder(params);
            requestBuilder.setClientId(OpenAccountManager.getHostClientId(context));
            String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/client/show";
            HttpRequesterFactory.create(url).get(url, params.toMap(), null, callback);
        }
    }

    /**
     * Parses the client-info reply and hands it to the activity that getActivity returns, if there
     * is one.
     */
    private static class ClientRootCallback extends ActivityHttpCallback<OpenAccountClientRoot> {

        private ClientRootCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int status, @NonNull OpenAccountClientRoot data) {
            // The base handling runs first. A null meta afterwards means nothing is forwarded.
            super.onResult(status, data);
            OpenAccountMeta meta = data.getMeta();
            if (meta != null) {
                // A non-zero code shows the server message and goes through onErrorCode. On this
                // screen that can reload a visible captcha, just as a login error does.
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showToast(meta.getMsg());
                        activity.onErrorCode(meta.getCode());
                    }
                } else {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        OpenAccountClientResponce responce = data.getResponse();
                        // Forwards getStatus() rather than the status parameter, together with the
                        // response, which may be null.
                        activity.onClientResponse(responce, getStatus());
                    }
                }
            }
        }
    }

    private static class ClientRootCallback2 extends ActivityHttpCallback<OpenAccountClientRoot> {

        private ClientRootCallback2(OpenAccountBaseActivity loadActivity) {
            super(loadActivity);
        }

        @Override
        public void onResult(int requestCode, @NonNull OpenAccountClientRoot clientRoot) {
            super.onResult(requestCode, clientRoot);
            OpenAccountMeta meta = clientRoot.getMeta();
            if (meta != null) {
                // A non-zero meta code is an error: its message is shown and its code goes through
                // onErrorCode, the same as a login error. A null meta is ignored.
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showToast(meta.getMsg());
                        activity.onErrorCode(meta.getCode());
                    }
                } else {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        // Passes the response straight through with getStatus(). onClientResponse
                        // handles a null response.
                        activity.onClientResponse(clientRoot.getResponse(), getStatus());
                    }
                }
            }
        }
    }


    private void submitClientTask() {
        // Keeps the runnable in clientTask and queues it on ExecutorUtils, so the request runs off
        // the UI thread.
        clientTask = new ClientShowTask(this, clientCallback);
        ExecutorUtils.execute(clientTask);
    }

    private void fetchClientInfo() {
        // Counterpart used by initViews2, storing the task in clientFetchTask.
        clientFetchTask = new ClientFetchTask(this, clientCallback);
        ExecutorUtils.execute(clientFetchTask);
    }

    private void resumeLogin() {
        // Does nothing unless the form handler is a LoginController. Submission then follows the
        // same path as a user tap on the login button.
        if (formHandler != null && formHandler instanceof LoginController) {
            ((LoginController) formHandler).submit();
        }
    }

    private void resumeLogin2() {
        if (formHandler != null && formHandler instanceof LoginController) {
            ((LoginController) formHandler).submit();
        }
    }

    @Override
    protected boolean canFinish() {
        // Hides the keyboard only when a focused view still has a window token. The
        // InputMethodManager is fetched once and cached.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            }
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
        // The listener hears about the back action before the base class decides whether the
        // screen may close.
        AccountCallbackHolder.notifyBack();
        return super.canFinish();
    }

    protected boolean canFinish2() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        AccountCallbackHolder.notifyBack();
        return super.canFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here. The listener is told and the activity finishes directly,
        // so super.onKeyDown and canFinish are not reached for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AccountCallbackHolder.notifyBack();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AccountCallbackHolder.notifyBack();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the register, forget and SMS screens launched with 258 feed back. A successful
        // result's EXTRA_PHONE replaces the form's phone. A missing extra or a non-LoginController
        // handler changes nothing.
        if (requestCode == 258 && resultCode == RESULT_OK && data != null) {
            String phone = data.getStringExtra("EXTRA_PHONE");
            if (phone != null && formHandler != null && formHandler instanceof LoginController) {
                ((LoginController) formHandler).setPhone(phone);
            }
        }
    }

    protected void onActivityResult2(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Same handling as onActivityResult.
        if (requestCode == 258 && resultCode == RESULT_OK && data != null) {
            String phone = data.getStringExtra("EXTRA_PHONE");
            if (phone != null && formHandler != null && formHandler instanceof LoginController) {
                ((LoginController) formHandler).setPhone(phone);
            }
        }
    }

}
