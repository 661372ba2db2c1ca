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

import com.renvozo.library.openaccount.form.CaptchaController;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.InputLinker;
import com.renvozo.library.openaccount.form.LoginController;
import com.renvozo.library.openaccount.form.UserInfoBinder;
import com.renvozo.library.openaccount.net.BaseResponseCallback;
import com.renvozo.library.openaccount.net.HttpClient;
import com.renvozo.library.openaccount.net.ServerUrls;
import com.renvozo.library.openaccount.bean.OpenAccountClient;
import com.renvozo.library.openaccount.bean.OpenAccountClientResponce;
import com.renvozo.library.openaccount.bean.OpenAccountClientRoot;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.open.LoginListener;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AccountSession;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.LoginCallbackHolder;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ResponseHandler;
import com.renvozo.library.openaccount.utils.ThreadUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialogBuilder;
import com.renvozo.library.openaccount.widget.message.MessageBar;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;

import java.util.List;

/**
 * 用户名登录Activity
 */
public class OpenAccountLoginActivity extends OpenAccountCodeBaseActivity implements View.OnClickListener, AccountView {
    public static final String TAG_CODE = "TAG_CODE";
    public static final String TAG_AUTO_TOGGLE_UID = "TAG_AUTO_TOGGLE_UID";
    private static final String TAG_DEFAULT_PHONE = "default_phone";
    public static final int CODE_NORMAL = 0;
    public static final int CODE_QUICK = 1;
    private int loginCode = CODE_NORMAL;

    private CaptchaController phoneCodeController;

    private RelativeLayout phoneCaptureLayout;
    private TextView phoneRefreshView;

    private UserInfoBinder otherLoginController;

    private OpenAccountDataBean pendingLoginData;

    private ClientFetchTask clientFetchTask;
    private ClientRootCallback clientCallback;

    private AlertDialogBuilder noPasswordDialog;
    private TextView messageView;
    private boolean autoToggleUid = true;
    private String defaultPhone;

    private AlertDialogBuilder passwordErrorDialog;

    /**
     * Registers the listener in LoginCallbackHolder before starting, so the callback is in place
     * before the activity can report; onDestroy clears it again.
     */
    public static void startLogin(Activity activity, LoginListener listener) {
        LoginCallbackHolder.setListener(listener);
        activity.startActivity(new Intent(activity, OpenAccountLoginActivity.class));
    }

    /**
     * When autoToggleUid is false, bindViews skips the saved phone and onDestroy leaves
     * AccountSession alone. A non-empty phone is prefilled and overrides any saved phone.
     */
    public static void startLoginWithPhone(Activity activity, boolean autoToggleUid, String phone, LoginListener listener) {
        LoginCallbackHolder.setListener(listener);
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
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * code is CODE_NORMAL or CODE_QUICK; with CODE_QUICK, a reused instance restores the login
     * controller's state in onNewIntent.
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
        // setIntent must come before readIntentExtras, because readIntentExtras reads getIntent();
        // without it the extras of the first launch would be read again.
        setIntent(intent);
        readIntentExtras();
        if (loginCode == CODE_QUICK) {
            resumeLogin();
        }
    }

    @Override
    void readIntentExtras() {
        // Missing extras fall back to CODE_NORMAL, auto toggle on, and a null default phone.
        loginCode = getIntent().getIntExtra(TAG_CODE, CODE_NORMAL);
        autoToggleUid = getIntent().getBooleanExtra(TAG_AUTO_TOGGLE_UID, true);
        defaultPhone = getIntent().getStringExtra(TAG_DEFAULT_PHONE);
    }

    @Override
    void bindLayout() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_login_activity"));
    }

    @Override
    void bindViews() {
        findViewById(ResourceUtils.getViewId(this, "account_login_to_register_tv")).setOnClickListener(this);
        findViewById(ResourceUtils.getViewId(this, "account_login_to_forget_tv")).setOnClickListener(this);
        messageView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_login_message_tv"));
        messageView.setOnClickListener(this);
        AccountClearEditText phoneEdit = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_login_phone_et"));
        // With auto toggle on, the phone saved by an earlier login is prefilled and its saved
        // country code is written back.
        if (autoToggleUid) {
            String phone = AccountPrefs.getSavedPhone(this);
            if (!TextUtils.isEmpty(phone)) {
                phoneEdit.setText(phone);
                AccountPrefs.saveCountryCode(this, AccountPrefs.getSavedCountryCode(this));
            }
        }
        // Runs after the saved phone, so an explicit default phone always wins over the saved one.
        if (!TextUtils.isEmpty(defaultPhone)) {
            phoneEdit.setText(defaultPhone);
        }
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(ResourceUtils.getViewId(this, "account_login_country_code_tv")));
        AccountClearEditText passwordEdit = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_login_password_et"));
        // Created only for its side effects on the two inputs; the instance itself is not kept.
        new InputLinker(phoneEdit, passwordEdit);
        Button loginBtn = (Button) findViewById(ResourceUtils.getViewId(this, "account_login_btn"));
        Button passwordSeeBtn = (Button) findViewById(ResourceUtils.getViewId(this, "account_login_password_see_btn"));
        accountView = new LoginController(this, phoneEdit.getInputView(), passwordEdit.getInputView(), loginBtn, passwordSeeBtn, countryCodeSelector, false);
        accountView.setListener(this);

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

        // Both callbacks must exist before fetchClientInfo, which hands clientCallback to the
        // background task.
        clientCallback = new ClientRootCallback(this);
        activityCallback = new ActivityCallback(this);
        fetchClientInfo();
    }

    private void alignMessageLeft() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) messageView.getLayoutParams();
        lp.gravity = Gravity.LEFT;
        messageView.setLayoutParams(lp);
    }

    @Override
    public void onClick(View view) {
        // The register, forget and SMS screens all receive the current phone and request code 258,
        // so a phone they return is written back in onActivityResult.
        if (view.getId() == ResourceUtils.getViewId(this, "account_login_to_register_tv")) {
            if (accountView != null && accountView instanceof LoginController) {
                OpenAccountRegisterActivity.start(this, ((LoginController) accountView).getPhone(), 258);
            } else {
                OpenAccountRegisterActivity.start(this, "", 258);
            }
        } else if (view.getId() == ResourceUtils.getViewId(this, "account_login_to_forget_tv")) {
            if (accountView != null && accountView instanceof LoginController) {
                OpenAccountForgetActivity.start(this, ((LoginController) accountView).getPhone(), 258);
            } else {
                OpenAccountForgetActivity.start(this, "", 258);
            }
        } else if (view.getId() == ResourceUtils.getViewId(this, "account_login_message_tv")) {
            if (accountView != null && accountView instanceof LoginController) {
                OpenAccountSMSActivity.start(this, ((LoginController) accountView).getPhone(), 258);
            } else {
                OpenAccountSMSActivity.start(this, "", 258);
            }
        }
    }

    @Override
    public void login(final OpenAccountDataBean dataBean) {
        // Clicks within 500 ms of the previous one are dropped, so a double tap does not send two
        // token requests.
        if (isRepeatClick(500L)) {
            return;
        }
        // Stored before the checks below, so the no-password and password-error dialogs can use
        // this phone even when the request is stopped early.
        pendingLoginData = dataBean;
        // The captcha field only counts once a 10114 error has made it visible; while it is
        // visible an empty code blocks the request.
        if (phoneCaptureLayout.getVisibility() == View.VISIBLE && phoneCodeController != null && TextUtils.isEmpty(phoneCodeController.getCode())) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_sms_hit")));
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }

        showLoading();
        // The network call runs off the UI thread; the result comes back through activityCallback,
        // so UI work in the handlers uses runOnUiThread.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                RequestBuilder paramsBuilder = new RequestBuilder(params);
                paramsBuilder.setContext(OpenAccountLoginActivity.this)
                        .setPhone(dataBean.getPhone())
                        .setCountryCode(dataBean.getCountryCode())
                        .setPassword(dataBean.getPassword())
                        .addCommonParams()
                        .setCaptcha(phoneCodeController != null ? phoneCodeController.getCode() : "");
                String url = ServerUrls.getBaseUrl(AppInfo.getAppKey()) + "/oauth/access_token.json?oauth_grant_type=sdk";
                RequestParams headers = new RequestParams();
                RequestBuilder headers_builder = new RequestBuilder(headers);
                // Sends the previously saved token in the request headers, with an empty first
                // argument.
                headers_builder.setTokenData("", AccountPrefs.getSavedToken(OpenAccountLoginActivity.this));
                HttpClient.with(url).post(url, params.toMap(), headers.toMap(), activityCallback);
            }
        });
    }

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    protected void onDestroy() {
        // Drops the listener so the caller is not held once this screen is gone.
        LoginCallbackHolder.clear();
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
        // bindViews.
        if (autoToggleUid) {
            AccountSession.getInstance().clear();
        }
        super.onDestroy();
        MessageBar.dismiss(this);
    }

    @Override
    public void showToast(final String message) {
        // Empty or null messages are ignored, so server errors without text show no empty bar.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountLoginActivity.this, message, ResourceUtils.getViewId(OpenAccountLoginActivity.this, "account_common_message_fl"));
            }
        });
    }

    /**
     * Built once and reused on later errors; the buttons read pendingLoginData at click time, so
     * they always use the latest attempt's phone.
     */
    private void showNoPasswordDialog() {
        if (noPasswordDialog == null) {
            noPasswordDialog = new AlertDialogBuilder.Builder(this)
                    .setMessage(ResourceUtils.getStringId(this, "account_login_phone_no_password"))
                    .setPositiveButton(ResourceUtils.getStringId(this, "account_login_phone_no_password_sms"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Leads to SMS login with the phone of the failed attempt.
                            if (pendingLoginData != null) {
                                OpenAccountSMSActivity.start(OpenAccountLoginActivity.this, pendingLoginData.getPhone(), 258);
                            }
                        }
                    })
                    .setNegativeButton(ResourceUtils.getStringId(this, "account_login_phone_no_password_set"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (pendingLoginData != null) {
                                // Opens the forget-password flow with password type 2 to set a
                                // password for this phone.
                                OpenAccountForgetActivity.startForPasswordType(OpenAccountLoginActivity.this, pendingLoginData.getPhone(), 258, 2);
                            }
                        }
                    })
                    .create();
        }
        noPasswordDialog.show();
    }

    private void showPasswordErrorDialog() {
        // Same reuse rule as the no-password dialog; the cancel button only closes it.
        if (passwordErrorDialog == null) {
            passwordErrorDialog = new AlertDialogBuilder.Builder(this)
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

    /**
     * May be called from a network thread, so the whole check runs on the UI thread.
     */
    @Override
    public void handleErrorCode(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 密码错误
                if (code == 21402 && loginType == 2) {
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
                    refreshPhoneCode();
                } else if (phoneCaptureLayout != null && phoneCaptureLayout.getVisibility() == View.VISIBLE) {
                    refreshPhoneCode();
                }
            }
        });
    }

    @Override
    public void onLoginResponse(final OpenAccountUserResponse userResponse, int requestCode) {
        if (userResponse != null) {
            // When the server asks for the profile form, the response and its joined strings are
            // saved first and the login is reported only once that form is done. loginFinished is
            // set only when no LoginController exists.
            if (userResponse.getShow_user_info_form()) {
                AccountPrefs.saveUserResponse(this, userResponse);
                List<String> strings = userResponse.getString();
                // A null or empty list leaves the saved user-info string unchanged.
                if (strings != null && !strings.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (String str : strings) {
                        builder.append(str);
                    }
                    AccountPrefs.saveUserInfoString(this, builder.toString());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (accountView != null && accountView instanceof LoginController) {
                            // Request code -1 starts the information screen without waiting for a
                            // result.
                            OpenAccountInformationActivity.startWithToken(OpenAccountLoginActivity.this, userResponse.getAccess_token(), userResponse.getUid(), ((LoginController) accountView).getPhone(), -1);
                        } else {
                            loginFinished = true;
                            LoginCallbackHolder.notifyLoginSuccess();
                        }
                    }
                });
            } else {
                // The response is handled and the phone saved before success is reported, so a
                // listener sees the stored login.
                ResponseHandler.handleResponse(this, userResponse);
                if (accountView != null && accountView instanceof LoginController) {
                    AccountPrefs.saveLoginPhone(this, ((LoginController) accountView).getPhone());
                }
                // Set on the calling thread before the UI post, so isLoginFinished is true as soon
                // as success is queued.
                loginFinished = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginCallbackHolder.notifyLoginSuccess();
                    }
                });
            }
        }
    }

    @Override
    public void onClientResponse(OpenAccountClientResponce clientResponce, int requestCode) {
        if (clientResponce != null) {
            final OpenAccountClient client = clientResponce.getClient();
            if (client != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the client's icon and name in the other-login area.
                        OpenAccountLoginActivity.this.otherLoginController.bindInfo(client.getIcon(), client.getName());
                    }
                });
            }
        }
    }

    @Override
    public boolean isLoginFinished() {
        return loginFinished;
    }

    @Override
    public void onRefreshRequested() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshPage();
            }
        });
    }

    private void refreshPhoneCode() {
        if (phoneCodeController != null) {
            phoneCodeController.loadCaptcha();
        }
    }

    private void fetchClientInfo() {
        clientFetchTask = new ClientFetchTask(this, clientCallback);
        ThreadUtils.execute(clientFetchTask);
    }

    private void resumeLogin() {
        if (accountView != null && accountView instanceof LoginController) {
            ((LoginController) accountView).restoreState();
        }
    }

    /**
     * Static so the task does not hold the activity implicitly. It keeps the context it is given
     * until it runs; a null context skips the request.
     */
    private static class ClientFetchTask implements Runnable {
        private Context context;
        private ClientRootCallback callback;

        public ClientFetchTask(Context context, ClientRootCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (context == null) {
                return;
            }
            RequestParams params = new RequestParams();
            RequestBuilder requestBuilder = new RequestBuilder(params);
            requestBuilder.setClientId(AppInfo.getClientId(context));
            // Unlike the token URL in login, this path has no leading slash.
            String url = ServerUrls.getBaseUrl(AppInfo.getAppKey()) + "internal/client/show";
            HttpClient.with(url).get(url, params.toMap(), null, callback);
        }
    }

    /**
     * Static for the same reason as ClientFetchTask. The activity is read through getActivity(),
     * so a result that arrives after the screen is gone is ignored.
     */
    private static class ClientRootCallback extends BaseResponseCallback<OpenAccountClientRoot> {

        private ClientRootCallback(OpenAccountBaseActivity loadActivity) {
            super(loadActivity);
        }

        @Override
        public void onClientRootResult(int requestCode, @NonNull OpenAccountClientRoot clientRoot) {
            super.onClientRootResult(requestCode, clientRoot);
            OpenAccountMeta meta = clientRoot.getMeta();
            if (meta != null) {
                // A non-zero meta code is an error: its message is shown and its code goes through
                // handleErrorCode, the same as a login error. A null meta is ignored.
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showToast(meta.getMsg());
                        activity.handleErrorCode(meta.getCode());
                    }
                } else {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.onClientResponse(clientRoot.getResponse(), getRequestCode());
                    }
                }
            }
        }
    }

    @Override
    protected boolean hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            // The input method manager is looked up once and kept for later calls.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        LoginCallbackHolder.notifyCancel();
        return super.hideKeyboard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports a cancel before finishing and consumes the key, so the default back
        // handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LoginCallbackHolder.notifyCancel();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the screens started with 258 and RESULT_OK carry a phone to put back
        // into the form; a missing EXTRA_PHONE changes nothing.
        if (requestCode == 258 && resultCode == RESULT_OK && data != null) {
            String phone = data.getStringExtra("EXTRA_PHONE");
            if (phone != null && accountView != null && accountView instanceof LoginController) {
                ((LoginController) accountView).setPhone(phone);
            }
        }
    }
}
