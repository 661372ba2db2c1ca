package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.bean.OpenAccountApplyResponse;
import com.renvozo.library.openaccount.bean.OpenAccountApplyRoot;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.CaptchaController;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.PhoneCodeFormController;
import com.renvozo.library.openaccount.net.BaseResponseCallback;
import com.renvozo.library.openaccount.net.HttpClient;
import com.renvozo.library.openaccount.net.HttpRequest;
import com.renvozo.library.openaccount.net.ServerUrls;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ThreadUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialogBuilder;
import com.renvozo.library.openaccount.widget.CustomDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.message.MessageBar;

/**
 * Screen for recovering a forgotten password by phone and verification code. Depending on
 * passwordType it either sends the user back to the caller or on to SMS login, and it can branch
 * to an appeal when the phone is no longer usable.
 */
public class OpenAccountForgetActivity extends OpenAccountCodeBaseActivity implements View.OnClickListener, AccountView {

    private static final String EXTRA_DEF_PHONE = "default_phone";

    private static final String EXTRA_PHONE = "EXTRA_PHONE";
    private static final String EXTRA_PASSWORD_TYPE = "type_password";

    private String phone;
    /**
     * 1 is the default mode, used when no type extra was passed; 2 switches the title and the
     * message link to the SMS-login variant.
     */
    private int passwordType = 1;
    private CustomDialog dialog;
    private CaptchaController codeRefresher;
    private ApplyCallback applyCallback;
    private OpenAccountDataBean accountData;

    /**
     * A negative requestCode starts the screen without expecting a result, so the phone returned
     * by finishWithPhone is never delivered.
     */
    public static void start(Activity activity, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountForgetActivity.class);
        intent.putExtra(EXTRA_DEF_PHONE, phone);

        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void startForPasswordType(Activity activity, String phone, int requestCode, int passwordType) {
        Intent intent = new Intent(activity, OpenAccountForgetActivity.class);
        intent.putExtra(EXTRA_DEF_PHONE, phone);
        intent.putExtra(EXTRA_PASSWORD_TYPE, passwordType);

        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void readIntentExtras() {
        phone = getIntent().getStringExtra(EXTRA_DEF_PHONE);
        // Falls back to 1 when the extra is absent, which is always the case for screens opened
        // through start().
        passwordType = getIntent().getIntExtra(EXTRA_PASSWORD_TYPE, 1);
    }

    @Override
    void inflateLayout() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_forget_activity"));
    }

    @Override
    void initViews() {
        //将回退变成链接
        TextView textView = findViewById(ResourceUtils.getViewId(this, "account_forget_message_tv"));
        titleLayout = findViewById(ResourceUtils.getViewId(this, "account_forget_back_layout"));
        // In mode 2 the message link opens SMS login (see onClick); in every other mode the same
        // link finishes the screen and returns the phone.
        if (passwordType == 2) {
            titleLayout.setTitle(getResources().getString(ResourceUtils.getStringId(this, "account_login_phone_no_password_set")));
            textView.setText(Html.fromHtml(getResources().getString(ResourceUtils.getStringId(this, "account_forget_back_sms"))));
            textView.setOnClickListener(this);
        } else {
            textView.setText(Html.fromHtml(getResources().getString(ResourceUtils.getStringId(this, "account_forget_back"))));
            textView.setOnClickListener(this);
        }
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(ResourceUtils.getViewId(this, "account_forget_country_code_tv")));
        // 初始化表单
        final Button btn = findViewById(ResourceUtils.getViewId(this, "account_forget_btn"));
        AccountClearEditText phoneFatherView =  findViewById(ResourceUtils.getViewId(this, "account_forget_phone_et"));
        if (!TextUtils.isEmpty(phone)) {
            phoneFatherView.setText(phone);
        }
        AccountClearEditText codeFatherView =  findViewById(ResourceUtils.getViewId(this, "account_forget_capture_et"));
        // The form is stored in the inherited phoneForm field, which is why later code checks its
        // type with instanceof before calling getPhone or setPhone.
        phoneForm = new PhoneCodeFormController(this, phoneFatherView.getInputView(),
                codeFatherView.getInputView(), btn, countryCodeSelector);
        phoneForm.setListener(this);

        //设置callback
        activityCallback = new ActivityCallback(this);
        applyCallback = new ApplyCallback(this);
        // 验证码初始化
        ImageView codeView = findViewById(ResourceUtils.getViewId(this, "account_forget_code_refresh_iv"));
        TextView refreshView = findViewById(ResourceUtils.getViewId(this, "account_forget_refresh_tv"));
        refreshView.setOnClickListener(this);
        // The captcha reads into the same code input that the form controller reads from, so one
        // text field serves both.
        codeRefresher = new CaptchaController(this, codeView, refreshView, codeFatherView.getInputView());
        codeRefresher.setRefreshClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads a fresh captcha on every resume, including the return from SMS login or the appeal
        // screen, so a captcha shown earlier is never reused.
        codeRefresher.loadCaptcha();
    }

    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getViewId(this, "account_forget_message_tv")) {
            if (passwordType == 2) {
                if (phoneForm != null && phoneForm instanceof PhoneCodeFormController) {
                    // 258 must match the request code checked in onActivityResult, or the phone
                    // returned by the SMS screen will not be copied back into the form.
                    OpenAccountSMSActivity.start(this, ((PhoneCodeFormController) phoneForm).getPhone(), 258);
                }
            } else {
                finishWithPhone();
            }
        }
    }

    @Override
    public void handleAccountData(OpenAccountDataBean accountData) {
        // Ignores a second submit within 500 ms, so a double tap cannot open two confirm dialogs.
        if (isRepeatClick(500L)) {
            return;
        }

        // Kept here because the dialog buttons and handleUserResponse read accountData later
        // instead of taking parameters.
        this.accountData = accountData;
        if (NetworkUtils.isNetworkAvailable(OpenAccountForgetActivity.this)) {
            if (accountData != null) {
                showPhoneConfirmDialog(accountData.getCountryCode(), accountData.getPhone(), accountData.getCode());
            } else {
                showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_data_lost")));
            }
        } else {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
        }

    }

    @Override
    public void showError(String error) {
        showToast(error);
    }

    @Override
    protected void onDestroy() {
        // Cancels a captcha load that may still be running so it does not finish after the views
        // are gone.
        if (codeRefresher != null) {
            codeRefresher.cancelLoad();
        }
        super.onDestroy();
        // Dismisses the confirm dialog so it is not left attached to a destroyed window.
        dismissDialog();
        MessageBar.dismiss(this);
    }

    @Override
    protected boolean handleBackPressed() {
        finishWithPhone();
        // Returns false after finishing. Back is also caught in onKeyDown, so either route returns
        // the phone to the caller.
        return false;
    }

    @Override
    public void showToast(final String message) {
        // Null or empty messages are dropped, so a server error without a message shows nothing.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Callers include network callbacks on worker threads, so the message bar is always shown
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountForgetActivity.this, message, ResourceUtils.getViewId(OpenAccountForgetActivity.this, "account_common_message_fl"));
            }
        });

    }

    @Override
    public void refreshCode(int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (codeRefresher != null) {
                    codeRefresher.loadCaptcha();
                }
            }
        });
    }

    @Override
    public void handleUserResponse(OpenAccountUserResponse response, int requestCode) {
        // Only request code 2, the text-verify call, is handled; on success it continues the flow
        // using the data the user confirmed in the dialog.
        if (requestCode == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( accountData != null) {
                        // The empty string and -1 are passed as they stand; the first argument 1
                        // selects the flow kind inside startFlow.
                        startFlow(1, accountData.getPhone(), accountData.getCountryCode(), "", -1);
                    } else {
                        showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountForgetActivity.this, "account_common_data_lost")));
                    }
                }
            });
        }
    }

    @Override
    public void handleApplyResponse(final OpenAccountApplyResponse response, final int requestCode) {
        if (response != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Request code 3 marks the appeal check; its token is handed on to the
                    // complaint screen.
                    if (requestCode == 3) {
                        OpenAccountComplainActivity.start(OpenAccountForgetActivity.this, response.getAppeal_token(), -1);
                    }
                }
            });
        }
    }

    @Override
    public void retryFlow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                performRetry();
            }
        });
    }

    /**
     * Runs on a background thread. Setting the request code to 2 before sending is what
     * handleUserResponse uses to tell this reply apart.
     */
    private void requestTextVerifyCode(final String countryCode, final String phone, final String code) {
        showLoading();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams textVerifyParams = new RequestParams();
                new RequestBuilder(textVerifyParams)
                        .addCommonParams(OpenAccountForgetActivity.this)
                        .phone(phone)
                        .countryCode(countryCode)
                        .verifyCode(code)
                        .scene("reset_password");
                // The URL is built from the current API environment, so switching environments
                // changes the host but keeps the path.
                String url = ServerUrls.getBaseUrl(AppInfo.getApiEnvironment()) + "internal/common/text_verify_code.json";
                final HttpRequest request = HttpClient.newRequest(url);
                activityCallback.setRequestCode(2);
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addHeader("", AccountPrefs.getAccessToken(OpenAccountForgetActivity.this));
                request.send(url, textVerifyParams.toMap(),
                        params.toMap(), activityCallback);
            }
        });
    }

    private void showPhoneConfirmDialog(final String mcc, String phone, String code) {

        // The format string expects the country code first and then the phone, matching the order
        // of the arguments.
        String sureMessage = String.format(getResources().getString(ResourceUtils.getStringId(this, "account_sms_tips")), mcc, phone);
        dialog = new AlertDialogBuilder.Builder(this)
                .setTitle(ResourceUtils.getStringId(this, "account_phone_dialog_title"))
                .setMessage(sureMessage)
                .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The buttons read accountData at the moment of the click rather than the
                        // values captured when the dialog was built, so the latest submission is
                        // used.
                        if (accountData != null) {
                            requestTextVerifyCode(accountData.getCountryCode(), accountData.getPhone(), accountData.getCode());
                        }
                    }
                })
                .setNegativeButton(ResourceUtils.getStringId(this, "account_forget_phone_enable"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //申诉
                        if (accountData != null) {
                            requestAppealCheck(accountData.getCountryCode(), accountData.getPhone());
                        }
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // Returns the entered phone to the caller before finishing
    private void finishWithPhone() {
        // When the form is missing or of another type, the screen finishes without setting a
        // result, and the caller gets RESULT_CANCELED.
        if (phoneForm != null && phoneForm instanceof PhoneCodeFormController) {
            String phone = ((PhoneCodeFormController)phoneForm).getPhone();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PHONE, phone);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == event.KEYCODE_BACK) {
            finishWithPhone();
            // Consumes the key so the default back handling does not run a second time.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 258
                && resultCode == RESULT_OK
                && data != null) {
            // 跳转回来获取数据更新界面
           String phone = data.getStringExtra(EXTRA_PHONE);
            // A null phone is ignored, so the form keeps whatever the user typed before.
            if (phone != null
                    && phoneForm != null
                    && phoneForm instanceof PhoneCodeFormController) {

                ((PhoneCodeFormController) phoneForm).setPhone(phone);
            }
        }
    }

    /**
     * Asks the server whether an appeal of type 2 is allowed for this phone; the response comes
     * back through applyCallback with request code 3.
     */
    private void requestAppealCheck(final String countryCode, final String phone) {
        showLoading();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams textVerifyParams = new RequestParams();
                new RequestBuilder(textVerifyParams)
                        .addCommonParams(OpenAccountForgetActivity.this)
                        .phone(phone)
                        .countryCode(countryCode)
                        .appealType(2);
                String url = ServerUrls.getBaseUrl(AppInfo.getApiEnvironment()) + "internal/users_safety/check_apply.json";
                final HttpRequest request = HttpClient.newRequest(url);
                applyCallback.setRequestCode(3);

                RequestParams params = new RequestParams();
                new RequestBuilder(params).addHeader("", AccountPrefs.getAccessToken(OpenAccountForgetActivity.this));
                request.send(url, textVerifyParams.toMap(),
                        params.toMap(), applyCallback);
            }
        });
    }

    /**
     * Static and holding the activity only through the base class, so the request itself does not
     * keep a strong reference to this screen.
     */
    private static class ApplyCallback extends BaseResponseCallback<OpenAccountApplyRoot> {
        private ApplyCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        /**
         * 服务端请求有响应，不一定成功
         *
         * @param requestCode 请求code
         * @param responseObj 响应数据
         */
        @Override
        public void onResponse(int requestCode, @NonNull OpenAccountApplyRoot responseObj) {
            super.onResponse(requestCode, responseObj);
            OpenAccountMeta meta = responseObj.getMeta();
            if (meta != null) {
                // A non-zero meta code counts as failure: it shows the server message and
                // refreshes the captcha. A reply with a null meta is ignored entirely.
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showToast(meta.getMsg());
                        activity.refreshCode(meta.getCode());
                    }
                } else {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.handleApplyResponse(responseObj.getResponse(), getRequestCode());
                    }
                }
            }
        }
    }

}
