package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvozo.library.openaccount.bean.OpenAccountApplyResponse;
import com.renvozo.library.openaccount.bean.OpenAccountApplyRoot;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountRegisterBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.CountdownController;
import com.renvozo.library.openaccount.form.FormController;
import com.renvozo.library.openaccount.net.BaseResponseCallback;
import com.renvozo.library.openaccount.net.HttpClient;
import com.renvozo.library.openaccount.net.HttpRequest;
import com.renvozo.library.openaccount.net.ServerUrls;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.LoginCallbackHolder;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ResponseHandler;
import com.renvozo.library.openaccount.utils.ThreadUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialogBuilder;
import com.renvozo.library.openaccount.widget.CodeInputDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.message.MessageBar;

import java.util.List;

/**
 * 手机验证
 *
 */
public class OpenAccountVerifyPhoneActivity extends OpenAccountBaseActivity
        implements View.OnClickListener, CountdownController.ResendListener, AccountView {

    /**
     * 1 means password reset, 2 means SMS-code login, and anything else, including this default of
     * 3, is treated as phone registration.
     */
    private int from = 3;//手机验证的类型
    private String phone;
    private String country; //区号
    private String password;
    private CountdownController countdownTimer;
    private OpenAccountDataBean dataBean;

    private CodeInputDialog captchaDialog;
    private AlertDialogBuilder exitDialog;//退出弹窗

    private RegisterCallback registerCallback;
    private ApplyCallback applyCallback;

    /**
     * 启动验证手机界面，requestCode >= 0 时以startActivityForResult启动
     */
    public static void start(Activity activity, int from, String phone, String country, String password, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountVerifyPhoneActivity.class);
        intent.putExtra("EXTRA_FROM", from);
        intent.putExtra("EXTRA_PHONE", phone);
        intent.putExtra("EXTRA_COUNTRY", country);
        intent.putExtra("EXTRA_PASSWORD", password);
        // A negative requestCode starts the screen without a result callback. The callers shown
        // here pass -1.
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to 3, the registration flow.
            from = intent.getIntExtra("EXTRA_FROM", 3);
            phone = intent.getStringExtra("EXTRA_PHONE");
            country = intent.getStringExtra("EXTRA_COUNTRY");
            password = intent.getStringExtra("EXTRA_PASSWORD");
            // Blank defaults keep the tip text and the request parameters free of null. The
            // country code defaults to "+86".
            if (phone == null) {
                phone = "";
            }
            if (country == null) {
                country = "+86";
            }
        }
    }

    @Override
    void setLayout() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_verify_phone_activity"));
    }

    @Override
    void bindViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_phone_back_layout"));
        // The tip string is used as a format with two arguments in this order: country code, then
        // phone. It is read as HTML, so markup in the resource is rendered.
        Spanned tip = Html.fromHtml(String.format(getResources().getString(ResourceUtils.getStringId(this, "account_phone_tips")), country, phone));
        ((TextView) findViewById(ResourceUtils.getViewId(this, "account_phone_tips_tv"))).setText(tip);
        findViewById(ResourceUtils.getViewId(this, "account_phone_message_tv")).setOnClickListener(this);

        AccountClearEditText phoneEditText = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_phone_phone_et"));
        Button actionButton = (Button) findViewById(ResourceUtils.getViewId(this, "account_phone_btn"));
        // FormController reports the submitted form back through onDataBean.
        formController = new FormController(this, phoneEditText.getInputView(), actionButton);
        formController.setCallback(this);

        TextView resendTextView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_phone_time_tv"));
        countdownTimer = new CountdownController(this, resendTextView);
        countdownTimer.setResendListener(this);
        activityCallback = new ActivityCallback(this);
        applyCallback = new ApplyCallback(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getViewId(this, "account_phone_message_tv")) {
            // Taps within 500 ms of the previous one are ignored, so no duplicate appeal request
            // is sent.
            if (isFastClick(500L)) {
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showMessage(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
                return;
            }

            //验证该手机号的申诉流程
            checkAppeal(country, phone);
        }
    }

    @Override
    protected boolean handleBack() {
        showExitDialog();
        return false;
    }

    @Override
    public void onDataBean(OpenAccountDataBean bean) {
        dataBean = bean;
        // dataBean is stored before the network check, so a later success still has the SMS code
        // even if this attempt stopped offline.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessage(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }
        showLoading();

        if (from == 1) {
            verifySmsCode(dataBean);
        } else if (from == 2) {
            requestWithType(dataBean, "phone_login_by_login_verify_code", from); //手机验证码登录
        } else {
            requestWithType(dataBean, "phone", from);//手机号注册
        }
    }

    @Override
    public void showError(String error) {
        showMessage(error);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissExitDialog();
        dismissCaptchaDialog();
        // Stopping the timers keeps the countdown from updating views after the activity is gone.
        if (countdownTimer != null) {
            countdownTimer.cancelTimers();
        }
        MessageBar.dismiss(this);
    }

    @Override
    public void onResendClick() {
        if (isFastClick(500L)) {
            return;
        }
        // The first send passes an empty verify code. A real value is passed only when the captcha
        // dialog is submitted.
        requestSmsCode("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showMessage(final String message) {
        // An empty or null message is dropped so no blank bar is shown. Posting to the UI thread
        // lets network callbacks call this from any thread.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountVerifyPhoneActivity.this, message, ResourceUtils.getViewId(OpenAccountVerifyPhoneActivity.this, "account_common_message_fl"));
            }
        });
    }

    @Override
    public void handleErrorCode(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Code 10114 opens the captcha dialog; submitting it calls requestSmsCode again
                // with the typed code, so the send-code request is retried with the extra value.
                if (code == 10114) {//验证码
                    showCaptchaDialog();
                } else {
                    // Code 20162 puts the countdown back into its resend state, so the user can
                    // ask for a new SMS without waiting. This is checked before the 24001 branch
                    // and does not replace it, so 20162 also dismisses the captcha dialog.
                    if (code == 20162 && countdownTimer != null) {
                        countdownTimer.resetToResend();
                    }
                    // On 24001 the captcha dialog stays open and only its input is reset. Every
                    // other code, including 20162, closes the dialog.
                    if (code == 24001) {
                        if (captchaDialog != null && captchaDialog.isShowing()) {
                            captchaDialog.resetCode();
                        }
                    } else  {// 其他错误
                        if (captchaDialog != null) {
                            captchaDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void handleUserResponse(OpenAccountUserResponse response, final int type) {
        dismissCaptchaDialog();
        // Type 2 is the request type set in requestSmsCode and type 1 the one set by verifySmsCode
        // and requestAccessToken. Both share activityCallback, so the type set last decides which
        // branch runs.
        if (type == 2) {
            // 发送验证码成功，开始倒计时
            if (countdownTimer != null) {
                countdownTimer.restartCountdown();
            }
        } else if (type == 1) {
            // from == 2 and the register path (any other value) both finish with the login result.
            // from == 1 hands the verified SMS code to the set-password screen instead.
            if (from == 2) {
                if (response != null) {
                    handleUserSuccess(response);
                }
            } else if (from == 1) {
                // 找回密码，验证码校验成功后设置新密码
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // dataBean is set in onDataBean before verifySmsCode runs, so it holds the
                        // SMS code that was just checked.
                        OpenAccountSetPassWordActivity.start(OpenAccountVerifyPhoneActivity.this, phone, country,
                                dataBean.getSms(), -1);
                    }
                });
            } else {
                if (response != null) {
                    handleUserSuccess(response);
                }
            }
        }
    }

    @Override
    public void handleApplyResponse(final OpenAccountApplyResponse response, final int type) {
        // Only the appeal check (type 3) leads anywhere. It opens the complaint screen with the
        // returned appeal token.
        if (response != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == 3) {
                        OpenAccountComplainActivity.start(OpenAccountVerifyPhoneActivity.this,
                                response.getAppeal_token(), -1);
                    }
                }
            });
        }
    }

    @Override
    public void handleRegisterResponse(final OpenAccountRegisterBean.Response response, final int type) {
        if (response == null) {
            return;
        }
        // Only a value of exactly 1 counts as registered. A phone that is not registered goes
        // straight on to the access-token request with login type "phone" on the current thread.
        boolean isRegistered = (response.getIs_registered() == 1);
        if (!isRegistered) {
            requestAccessToken(dataBean, "phone"); //手机号注册
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The already-registered screen opens only for the register check (type 3),
                    // and only if a form result has arrived in dataBean.
                    if (type == 3 && dataBean != null) {
                        // 手机号码已经注册
                        OpenAccountRegisterBean.User user = response.getUser();
                        OpenAccountRegisterMainActivity.start(OpenAccountVerifyPhoneActivity.this,
                                phone,
                                country,
                                dataBean.getSms(),
                                user.getAvatar(),
                                user.getScreen_name(),
                                -1);
                    }
                }
            });
        }
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void onTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * 登录成功
     *
     */
    private void handleUserSuccess(@NonNull final OpenAccountUserResponse response) {
        // When the server asks for the user-info form, the user and the joined form strings are
        // saved first and the login is not yet reported to the caller. The information screen
        // takes over and this activity finishes.
        if (response.getShow_user_info_form()) {
            // 保存userBean
            AccountPrefs.saveUser(this, response);
            List<String> string = response.getString();
            // The list is joined with no separator. Nothing is saved when it is null or empty.
            if (string != null && !string.isEmpty()){
                StringBuilder builder = new StringBuilder();
                for (String s: string){
                    builder.append(s);
                }
                AccountPrefs.saveFormStrings(this, builder.toString());
            }
            //登录成功并且show_user_info_form = true，跳转完善资料界面
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenAccountInformationActivity.startWithToken(OpenAccountVerifyPhoneActivity.this,
                            response.getAccess_token(), response.getUid(), phone, -1);
                    finish();
                }
            });
        } else {
            // Success is stored and marked before the caller is notified, so isSuccess already
            // returns true when notifyLoginSuccess runs.
            ResponseHandler.onLoginSuccess(this, response);
            AccountPrefs.saveLastPhone(this, phone);
            success = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //登录成功，通知授权调用方
                    LoginCallbackHolder.notifyLoginSuccess();
                }
            });
        }
    }

    /**
     * type picks the request: 2 logs in with the SMS code and 3 checks first whether the phone is
     * registered. Any other value sends nothing, and the loading shown by onDataBean stays up.
     */
    private void requestWithType(final OpenAccountDataBean bean, final String token, final int type) {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                if (type == 2) {
                    //手机验证码登录
                    requestAccessToken(bean, token);
                } else if (type == 3) {
                    //手机号第一步检测是否已注册
                    checkPhoneRegistered(bean);
                }
            }
        });
    }

    /**
     * 第一步，手机号第一步检测是否已注册
     *
     */
    private void checkPhoneRegistered(final OpenAccountDataBean bean) {
        // This runs on the background thread started by requestWithType.
        final RequestParams params = new RequestParams();
        // The SMS code is sent along with the registration check, so bean must not be null here.
        new RequestBuilder(params).addCommonParams(this).setPhone(phone).setCountry(country).setSmsCode(bean.getSms());
        String url = ServerUrls.getBaseUrl(AppInfo.getEnvironment()) + "internal/common/is_phone_registered.json";
        HttpRequest request = HttpClient.create(url);
        final RequestParams header = new RequestParams();
        new RequestBuilder(header).addToken("", AccountPrefs.getAccessToken(this));
        // A new RegisterCallback is built for each check, while activityCallback and applyCallback
        // are reused. Their request type is overwritten before each request.
        registerCallback = new RegisterCallback(this);
        registerCallback.setRequestType(3);
        request.execute(url, params.toMap(), header.toMap(), registerCallback);
    }

    /**
     * password is sent as well; in the SMS-login flow it may be null from the intent. token is
     * passed as the login type.
     */
    private void requestAccessToken(final OpenAccountDataBean bean, final String token) {
        RequestParams params = new RequestParams();
        new RequestBuilder(params).addCommonParams(this).setPhone(phone).setCountry(country).setPassword(password).setSmsCode(bean.getSms()).setLoginType(token);
        // This path starts with a slash, unlike the "internal/..." paths, so the two join to the
        // base URL differently.
        String url = ServerUrls.getBaseUrl(AppInfo.getEnvironment()) + "/oauth/access_token.json?oauth_grant_type=sdk";

        HttpRequest request = HttpClient.create(url);
        final RequestParams header = new RequestParams();
        new RequestBuilder(header).addToken("", AccountPrefs.getAccessToken(this));
        activityCallback.setRequestType(1);
        request.execute(url, params.toMap(), header.toMap(), activityCallback);
    }

    /**
     * 第一步，验证验证码
     *
     */
    private void verifySmsCode(final OpenAccountDataBean bean) {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountVerifyPhoneActivity.this)
                        .setPhone(phone).setCountry(country).setSmsCode(bean.getSms());
                String url = ServerUrls.getBaseUrl(AppInfo.getEnvironment())
                        + "internal/common/verify_sms_code.json";
                HttpRequest request = HttpClient.create(url);
                RequestParams params1 = new RequestParams();
                new RequestBuilder(params1).addToken("", AccountPrefs.getAccessToken(OpenAccountVerifyPhoneActivity.this));
                activityCallback.setRequestType(1);
                request.execute(url, params.toMap(), params1.toMap(), activityCallback);
            }
        });
    }

    /**
     * 点击发送验证码获取短信code
     *
     * @param verifyCode 验证码弹框中输入的code。第一次请求不需要传值
     */
    private void requestSmsCode(final String verifyCode) {
        showLoading();
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // from == 1 sends purpose "reset_password" and from == 2 sends an empty purpose.
                // Any other value, including the default 3, counts as registration and sends the
                // extra register flag set to 1.
                String purpose = "register";
                if (from == 1) {
                    purpose = "reset_password";
                } else if (from == 2) {
                    purpose = "";
                }

                RequestParams params1 = new RequestParams();
                if ("register".equals(purpose)) {
                    // 注册需要多传一个参数
                    new RequestBuilder(params1).addCommonParams(OpenAccountVerifyPhoneActivity.this)
                            .setPhone(phone).setCountry(country).setPurpose(purpose).setRegisterFlag(1).setVerifyCode(verifyCode);
                } else {
                    new RequestBuilder(params1).addCommonParams(OpenAccountVerifyPhoneActivity.this)
                            .setPhone(phone).setCountry(country).setPurpose(purpose).setVerifyCode(verifyCode);
                }

                String url = ServerUrls.getBaseUrl(AppInfo.getEnvironment()) +
                        "internal/common/text_verify_code.json";
                // SMS-code login (from == 2) uses its own endpoint. All other flows share
                // text_verify_code.json.
                if (from == 2) {
                    url = ServerUrls.getBaseUrl(AppInfo.getEnvironment()) +
                            "internal/common/login_verify_code.json";
                }

                RequestParams params2 = new RequestParams();
                new RequestBuilder(params2).addToken("", AccountPrefs.getAccessToken(OpenAccountVerifyPhoneActivity.this));

                HttpRequest request = HttpClient.create(url);
                activityCallback.setRequestType(2);
                request.execute(url, params1.toMap(), params2.toMap(), activityCallback);
            }
        });
    }

    /**
     * 显示退出手机验证提示框
     */
    private void showExitDialog() {
        // The dialog is built once and reused. It cannot be cancelled, so one of its two buttons
        // has to be pressed.
        if (exitDialog == null) {
            AlertDialogBuilder.Builder exitDialogBuilder = new AlertDialogBuilder.Builder(this);
            exitDialog = exitDialogBuilder.setMessage(getResources().getString(ResourceUtils.getStringId(this, "account_phone_dialog_message")))
                    .setNegativeButton(ResourceUtils.getStringId(this, "account_phone_dialog_btn_back"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OpenAccountVerifyPhoneActivity.this.finish();
                        }
                    }).setPositiveButton(ResourceUtils.getStringId(this, "account_phone_dialog_btn_wait"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //dismiss
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
        exitDialog.show();
    }

    /**
     * 隐藏退出手机验证提示框
     */
    private void dismissExitDialog() {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    /**
     * 显示验证码弹框
     */
    private void showCaptchaDialog() {
        // Built once. Later calls only hide the keyboard and show the same dialog again.
        if (captchaDialog == null) {
            captchaDialog = new CodeInputDialog(this);
            captchaDialog.setOnCodeListener(new CodeInputDialog.OnCodeListener() {
                @Override
                public void onSubmit(String data) {
                    // A submit within 500 ms of the last one is ignored, so no duplicate SMS
                    // request goes out.
                    if (OpenAccountBaseActivity.isFastClick(500L)) {
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(OpenAccountVerifyPhoneActivity.this)) {
                        showMessage(getResources().getString(ResourceUtils.getStringId(OpenAccountVerifyPhoneActivity.this, "account_common_network_no")));
                        return;
                    }
                    requestSmsCode(data);
                }

                @Override
                public void onEmptyInput() {
                    showMessage(getResources().getString(ResourceUtils.getStringId(OpenAccountVerifyPhoneActivity.this, "account_forget_code_hit")));
                }

                @Override
                public void onError(String errorMessage) {
                    showMessage(errorMessage);
                }
            });
        }
        hideKeyboard();
        captchaDialog.show();
    }

    private void dismissCaptchaDialog() {
        if (captchaDialog != null) {
            captchaDialog.dismiss();
        }
    }

    /**
     * 点击帮助联系我们，验证该手机号的申诉流程
     */
    private void checkAppeal(final String country, final String phone) {
        // Loading is shown here on the calling thread; the request itself runs in the background.
        showLoading();
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                // Type 2 is passed to the apply check as it stands.
                new RequestBuilder(params).addCommonParams(OpenAccountVerifyPhoneActivity.this).setPhone(phone).setCountry(country).setType(2);
                String url = ServerUrls.getBaseUrl(AppInfo.getEnvironment()) + "internal/users_safety/check_apply.json";
                HttpRequest request = HttpClient.create(url);
                applyCallback.setRequestType(3);

                RequestParams header = new RequestParams();
                new RequestBuilder(header).addToken("", AccountPrefs.getAccessToken(OpenAccountVerifyPhoneActivity.this));
                request.execute(url, params.toMap(), header.toMap(), applyCallback);
            }
        });
    }

    /**
     * Static so the callback does not hold the activity directly; getActivity() may return null
     * once the activity is gone, and then the result is dropped.
     */
    private static class ApplyCallback extends BaseResponseCallback<OpenAccountApplyRoot> {
        private ApplyCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int statusCode, @NonNull OpenAccountApplyRoot bean) {
            super.onResult(statusCode, bean);
            OpenAccountMeta meta = bean.getMeta();
            // A response without meta is ignored. A non-zero code shows the server message and
            // goes through handleErrorCode; zero passes on the response with the stored request
            // type.
            if (meta != null) {
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showMessage(meta.getMsg());
                        activity.handleErrorCode(meta.getCode());
                    }
                } else {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.handleApplyResponse(bean.getResponse(),  getRequestType());
                    }
                }
            }
        }
    }

    /**
     * Same rules as ApplyCallback, but a success goes to handleRegisterResponse.
     */
    private static class RegisterCallback extends BaseResponseCallback<OpenAccountRegisterBean> {
        private RegisterCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int statusCode, @NonNull OpenAccountRegisterBean bean) {
            super.onResult(statusCode, bean);
            OpenAccountMeta meta = bean.getMeta();
            if (meta != null) {
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showMessage(meta.getMsg());
                        activity.handleErrorCode(meta.getCode());
                    }
                } else {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.handleRegisterResponse(bean.getResponse(), getRequestType());
                    }
                }
            }
        }
    }
}
