package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.network.HttpClient;
import com.renvozo.library.openaccount.network.ServerUrls;
import com.renvozo.library.openaccount.form.AgreementLinker;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.PhoneInputPresenter;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ThreadUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialogBuilder;
import com.renvozo.library.openaccount.widget.CodeInputDialog;
import com.renvozo.library.openaccount.widget.CustomDialog;
import com.renvozo.library.openaccount.widget.tips.MessageBar;

/**
 * SMS login screen: the user enters a phone, confirms the number in a dialog, and may be asked for
 * a picture code before the verify-code screen opens.
 */
public class OpenAccountSMSActivity extends OpenAccountCodeBaseActivity implements AccountView {

    private String phone;
    private OpenAccountDataBean userData;

    private CustomDialog tipsDialog;
    private CodeInputDialog codeDialog;


    public static void start(Activity activity, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountSMSActivity.class);
        intent.putExtra("default_phone", phone);

        // A negative requestCode starts this screen without a result.
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void loadArguments() {
        phone = getIntent().getStringExtra("default_phone");
    }

    @Override
    void inflateLayout() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_sms_activity"));
    }

    @Override
    void initViews() {
        titleLayout = findViewById(ResourceUtils.getViewId(this, "account_sms_back_layout"));
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(ResourceUtils.getViewId(this,
                "account_sms_country_code_tv")));

        AccountClearEditText phoneEt = findViewById(ResourceUtils.getViewId(this, "account_sms_phone_et"));
        Button submitBtn = findViewById(ResourceUtils.getViewId(this, "account_sms_btn"));
        presenter = new PhoneInputPresenter(this, phoneEt.getInputView(), submitBtn, countryCodeSelector);

        // The default phone is filled in after the presenter exists, so its input handling sees
        // the text.
        if (!TextUtils.isEmpty(phone)) {
            phoneEt.setText(phone);
        }

        ((PhoneInputPresenter) presenter).updateInputLength(countryCodeSelector.getCountryCode());
        presenter.setView(this);

        callback = new ActivityCallback(this);

        new AgreementLinker(this, (TextView) findViewById(ResourceUtils.getViewId(this,
                "account_sms_verify_tips_tv")));
    }

    @Override
    public void onDataReady(OpenAccountDataBean userData) {
        // Calls within 500 ms of the last one are ignored. userData is updated only after this
        // check.
        if (isRapidClick(500L)) {
            return;
        }

        this.userData = userData;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }

        // The dialog is shown only when data is present; a null userData is still stored above.
        if (userData != null) {
            showConfirmDialog(userData.getCountryCode(), userData.getPhone());
        }
    }

    @Override
    public void onError(String message) {
        showToast(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissConfirmDialog();
        dismissCodeDialog();
        MessageBar.hide(this);
    }

    @Override
    protected boolean handleBack() {
        finishWithResult();
        return false;
    }

    @Override
    public void showToast(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageBar.show(OpenAccountSMSActivity.this, message,
                            ResourceUtils.getViewId(OpenAccountSMSActivity.this, "account_common_message_fl"));
                }
            });
        }
    }

    @Override
    public void onErrorCode(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same code handling as the register screen: 10114 opens the picture-code dialog,
                // 24001 clears its input, and anything else closes it.
                if (errorCode == 10114) {
                    /* 需要验证码 */
                    showCodeDialog();
                } else if (errorCode == 24001) {
                    /* 验证码错误 */
                    if (codeDialog != null && codeDialog.isShowing()) {
                        codeDialog.clearInput();
                    }
                } else {
                    /* 需要验证码时，出现验证码之外的错误，直接取消验证码对话框 */
                    if (codeDialog != null) {
                        codeDialog.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onLoginSuccess(OpenAccountUserResponse response, int flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (userData != null) {
                    dismissCodeDialog();
                    // Mode 2 passes an empty password, unlike register mode 3. -1 asks for no
                    // result.
                    startVerifyCodeActivity(2, userData.getPhone(), userData.getCountryCode(), "", -1);
                } else {
                    showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountSMSActivity.this, "account_common_data_lost")));
                }
            }
        });
    }

    @Override
    public void onRequestDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * The argument order is country code, then phone, the reverse of the RequestBuilder calls. The
     * request has no action or type, unlike the register send.
     */
    private void sendVerifyCode(final String countryCode, final String phone, final String verifyCode) {
        showLoading();

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).setContext(OpenAccountSMSActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .setVerifyCode(verifyCode);
                String api = ServerUrls.getBaseUrl(AppInfo.getAppKey()) + "internal/common/login_verify_code.json";
                RequestParams headers = new RequestParams();
                new RequestBuilder(headers).addHeader("", AccountPrefs.getDeviceId(OpenAccountSMSActivity.this));
                HttpClient.newRequest(api).post(api, params.toMap(), headers.toMap(), callback);
            }
        });
    }

    private void showConfirmDialog(String countryCode, String phone) {
        String msg = String.format(getResources().getString(ResourceUtils.getStringId(this, "account_sms_tips")),
                countryCode,
                phone);
        tipsDialog = new AlertDialogBuilder.Builder(this)
                .setTitle(ResourceUtils.getStringId(this, "account_phone_dialog_title"))
                .setMessage(msg)
                .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This reads the field userData, not the numbers shown in the
                                // message, so it sends whatever was stored last.
                                if (userData != null) {
                                    sendVerifyCode(userData.getCountryCode(), userData.getPhone(), "");
                                }
                            }
                        }
                )
                .setNegativeButton(ResourceUtils.getStringId(this, "account_common_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                )
                .setCancelable(false)
                .create();
        tipsDialog.show();
    }

    private void dismissConfirmDialog() {
        if (tipsDialog != null) {
            tipsDialog.dismiss();
        }
    }

    private void showCodeDialog() {
        if (codeDialog == null) {
            codeDialog = new CodeInputDialog(this);
            codeDialog.setOnCodeListener(new CodeInputDialog.OnCodeListener() {
                @Override
                public void onCodeSubmitted(String code) {
                    if (isRapidClick(500L)) {
                        return;
                    }

                    if (!NetworkUtils.isNetworkAvailable(OpenAccountSMSActivity.this)) {
                        showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountSMSActivity.this, "account_common_network_no")));
                        return;
                    }

                    // This assumes userData was set, since the dialog opens only after a send that
                    // was started from userData.
                    sendVerifyCode(userData.getCountryCode(), userData.getPhone(), code);
                }

                @Override
                public void onForgetCodeClicked() {
                    showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountSMSActivity.this, "account_forget_code_hit")));
                }

                @Override
                public void onCodeError(String message) {
                    showToast(message);
                }
            });
        }
        hideKeyboard();
        codeDialog.show();
    }

    private void dismissCodeDialog() {
        if (codeDialog != null) {
            codeDialog.dismiss();
        }
    }

    private void finishWithResult() {
        // The phone is returned only when the presenter is a PhoneInputPresenter.
        if ((presenter != null) && (presenter instanceof PhoneInputPresenter)) {
            String phone = ((PhoneInputPresenter) presenter).getPhone();
            Intent data = new Intent();
            data.putExtra("EXTRA_PHONE", phone);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the typed phone always goes back to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
