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

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountApplyResponse;
import com.renvozo.library.openaccount.bean.OpenAccountApplyRoot;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.CodeRefresher;
import com.renvozo.library.openaccount.form.CountryCodeHelper;
import com.renvozo.library.openaccount.form.PhoneFormHelper;
import com.renvozo.library.openaccount.network.ActivityHttpCallback;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.CommonDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.tips.MessageBar;

/**
 * Reset-password screen: it checks the phone and captcha, then either sends an SMS code or, if the
 * phone is unusable, starts an appeal.
 */
public class OpenAccountForgetActivity extends OpenAccountCodeBaseActivity implements View.OnClickListener, AuthenticationView {
    private CodeRefresher codeRefresher;
    private String defaultPhone;
    private CommonDialog smsDialog;
    private OpenAccountDataBean userData;
    private ApplyCallback applyCallback;
    /**
     * 用户密码状态，默认 1；2 表示手机号未设置密码
     */
    private int passwordType = 1;

    public static void launch(Activity activity, String defaultPhone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountForgetActivity.class);
        intent.putExtra("default_phone", defaultPhone);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * @param passwordType 用户密码状态，2 表示手机号未设置密码
     */
    public static void launchForPasswordType(Activity activity, String defaultPhone, int requestCode, int passwordType) {
        Intent intent = new Intent(activity, OpenAccountForgetActivity.class);
        intent.putExtra("default_phone", defaultPhone);
        intent.putExtra("type_password", passwordType);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void initData() {
        defaultPhone = getIntent().getStringExtra("default_phone");
        // Without the extra, the screen falls back to 1, the normal forgot-password flow.
        passwordType = getIntent().getIntExtra("type_password", 1);
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_forget_activity);
    }

    @Override
    void initViews() {
        TextView forgetIcBack = (TextView) findViewById(R.id.account_forget_message_tv);
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_forget_back_layout);
        // Type 2 shows the no-password title, and its link opens SMS login instead of going back.
        if (passwordType == 2) {
            titleLayout.setTitle(getResources().getString(R.string.account_login_phone_no_password_set));
            forgetIcBack.setText(Html.fromHtml(getResources().getString(R.string.account_forget_back_sms)));
            forgetIcBack.setOnClickListener(this);
        } else {
            forgetIcBack.setText(Html.fromHtml(getResources().getString(R.string.account_forget_back)));
            forgetIcBack.setOnClickListener(this);
        }
        countryCodeSelector = new CountryCodeHelper(this, (TextView) findViewById(R.id.account_forget_country_code_tv));
        Button btn = (Button) findViewById(R.id.account_forget_btn);
        AccountClearEditText cet = (AccountClearEditText) findViewById(R.id.account_forget_phone_et);
        // Pre-fills the phone field only when the launcher passed a non-empty number.
        if (!TextUtils.isEmpty(defaultPhone)) {
            cet.setText(defaultPhone);
        }
        AccountClearEditText captureEt = (AccountClearEditText) findViewById(R.id.account_forget_capture_et);
        formHandler = new PhoneFormHelper(this, cet.getInputView(), captureEt.getInputView(), btn, countryCodeSelector);
        formHandler.setListener(this);
        requestCallback = new OpenAccountBaseActivity.UserCallback(this);
        applyCallback = new ApplyCallback(this);
        ImageView disableCaptureIv = (ImageView) findViewById(R.id.account_forget_code_refresh_iv);
        TextView disableCaptureTv = (TextView) findViewById(R.id.account_forget_refresh_tv);
        disableCaptureTv.setOnClickListener(this);
        codeRefresher = new CodeRefresher(this, disableCaptureIv, disableCaptureTv, captureEt.getInputView());
        codeRefresher.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh captcha is loaded on every resume, including the return from SMS login or the
        // appeal screen.
        codeRefresher.refresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.account_forget_message_tv) {
            if (passwordType == 2) {
                if (formHandler != null && formHandler instanceof PhoneFormHelper) {
                    // 258 is the request code that onActivityResult watches to copy back the phone
                    // from SMS login.
                    OpenAccountSMSActivity.startSms(this, ((PhoneFormHelper) formHandler).getPhone(), 258);
                }
            } else {
                finishWithPhone();
            }
        }
    }

    @Override
    public void onDataLoaded(OpenAccountDataBean data) {
        // A second submit within 500 ms is dropped, before userData is replaced.
        if (isWithinInterval(500L)) {
            return;
        }
        // Saved before the network check, so the dialog buttons always read the latest form data.
        this.userData = data;
        if (!NetworkUtils.isConnected(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        if (data != null) {
            showSmsConfirmDialog(data.getCountryCode(), data.getPhone(), data.getCode());
        } else {
            showToast(getResources().getString(R.string.account_common_data_lost));
        }
    }

    @Override
    public void onErrorMessage(String msg) {
        showToast(msg);
    }

    @Override
    protected void onDestroy() {
        if (codeRefresher != null) {
            codeRefresher.release();
        }
        // Dialog and message bar are dismissed after super.onDestroy, unlike the appeal screen.
        super.onDestroy();
        dismissSmsDialog();
        MessageBar.dismiss(this);
    }

    @Override
    protected boolean canFinish() {
        // Returning false hands control to finishWithPhone, which finishes the screen itself and
        // returns the entered phone.
        finishWithPhone();
        return false;
    }


    @Override
    public void showToast(final String msg) {
        // Empty messages are skipped so no blank bar is shown.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountForgetActivity.this, msg, R.id.account_common_message_fl);
            }
        });
    }

    /**
     * Any server error code loads a new captcha, since the old one may already be used.
     */
    @Override
    public void onErrorCode(int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (codeRefresher != null) {
                    codeRefresher.refresh();
                }
            }
        });
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int type) {
        // Type 2 is the status set for the text-verify-code request; success moves on to phone
        // verification with the saved phone and country code.
        if (type == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (userData != null) {
                        startVerifyPhone(1, userData.getPhone(), userData.getCountryCode(), "", -1);
                    } else {
                        showToast(getResources().getString(R.string.account_common_data_lost));
                    }
                }
            });
        }
    }

    @Override
    public void onApplyResponse(final OpenAccountApplyResponse response, final int type) {
        if (response != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Type 3 is the status set in checkApply; the appeal token from the reply
                    // starts the appeal screen with no result expected.
                    if (type == 3) {
                        OpenAccountComplainActivity.launch(OpenAccountForgetActivity.this, response.getAppeal_token(), -1);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    private void sendTextVerifyCode(final String countryCode, final String phone, final String code) {
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountForgetActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .setCode(code)
                        .setType("reset_password");
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/common/text_verify_code.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                // Sets the reply type to 2 before posting, for the check in onUserResponse.
                requestCallback.setStatus(2);
                RequestParams head = new RequestParams();
                new RequestBuilder(head).putHeader("", DeviceUtils.getClientInfo(OpenAccountForgetActivity.this));
                requester.post(url, params.build(), head.build(), requestCallback);
            }
        });
    }

    private void showSmsConfirmDialog(String countryCode, String phone, String code) {
        String text = String.format(getResources().getString(R.string.account_sms_tips), countryCode, phone);
        // A new dialog is built on every call and replaces the reference, so dismissSmsDialog only
        // reaches the latest one.
        smsDialog = new AlertDialog2.Builder(this).setTitle(R.string.account_phone_dialog_title)
                .setMessage(text)
                .setLeftButton(R.string.account_common_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (userData != null) {
                            sendTextVerifyCode(userData.getCountryCode(), userData.getPhone(), userData.getCode());
                        }
                    }
                }).setRightButton(R.string.account_forget_phone_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (userData != null) {
                            checkApply(userData.getCountryCode(), userData.getPhone());
                        }
                    }
                }).setCancelable(false).create();
        smsDialog.show();
    }

    private void dismissSmsDialog() {
        if (smsDialog != null) {
            smsDialog.dismiss();
        }
    }

    private void finishWithPhone() {
        // The phone is returned with RESULT_OK only when the form helper is a PhoneFormHelper;
        // otherwise the screen just finishes.
        if (formHandler != null && formHandler instanceof PhoneFormHelper) {
            String phone = ((PhoneFormHelper) formHandler).getPhone();
            Intent intent = new Intent();
            intent.putExtra("EXTRA_PHONE", phone);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the current phone to the caller instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithPhone();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fills in the phone field only when SMS login returns RESULT_OK with a non-null phone.
        if (requestCode == 258) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String phoneGet = data.getStringExtra("EXTRA_PHONE");
                    if (phoneGet != null) {
                        if (formHandler != null && formHandler instanceof PhoneFormHelper) {
                            ((PhoneFormHelper) formHandler).setPhone(phoneGet);
                        }
                    }
                }
            }
        }
    }

    private void checkApply(final String countryCode, final String phone) {
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountForgetActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .setVerifyType(2);
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/users_safety/check_apply.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                // Status 3 is passed through ApplyCallback as the type in onApplyResponse.
                applyCallback.setStatus(3);
                RequestParams head = new RequestParams();
                new RequestBuilder(head).putHeader("", DeviceUtils.getClientInfo(OpenAccountForgetActivity.this));
                requester.post(url, params.build(), head.build(), applyCallback);
            }
        });
    }

    /**
     * Static, so it holds no implicit reference to the activity; it reaches the screen through
     * getActivity and skips work when that is null.
     */
    private static class ApplyCallback extends ActivityHttpCallback<OpenAccountApplyRoot> {
        private ApplyCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int code, @NonNull OpenAccountApplyRoot response) {
            super.onResult(code, response);
            OpenAccountMeta meta = response.getMeta();
            if (meta != null) {
                // A non-zero meta code shows the server message and refreshes the captcha. A
                // missing meta makes no callback at all.
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showToast(meta.getMsg());
                        activity.onErrorCode(meta.getCode());
                    }
                } else {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.onApplyResponse(response.getResponse(), getStatus());
                    }
                }
            }
        }
    }
}
