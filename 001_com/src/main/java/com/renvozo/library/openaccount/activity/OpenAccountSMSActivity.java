package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.form.CountryCodeHelper;
import com.renvozo.library.openaccount.form.LicenseTextBinder;
import com.renvozo.library.openaccount.form.PhoneInputHandler;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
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
import com.renvozo.library.openaccount.widget.VerifyCodeDialog;
import com.renvozo.library.openaccount.widget.message.MessageBar;

/**
 * SMS login screen. The phone is confirmed in a dialog, a login verify code is requested, and on
 * success the flow moves to code entry with flow type 2.
 */
public class OpenAccountSMSActivity extends OpenAccountCodeBaseActivity implements AuthenticationView {
    private String defaultPhone;
    private OpenAccountDataBean dataBean;
    private CommonDialog dialog;
    private VerifyCodeDialog verifyCodeDialog;

    public static void startSms(Activity activity, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountSMSActivity.class);
        intent.putExtra("default_phone", phone);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void initData() {
        defaultPhone = getIntent().getStringExtra("default_phone");
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_sms_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_sms_back_layout);

        countryCodeSelector = new CountryCodeHelper(this, (TextView) findViewById(R.id.account_sms_country_code_tv));

        AccountClearEditText editText = (AccountClearEditText) findViewById(R.id.account_sms_phone_et);

        Button smsBtn = (Button) findViewById(R.id.account_sms_btn);

        // The handler is built before the default phone is set, so it sees the prefilled text.
        formHandler = new PhoneInputHandler(this, editText.getInputView(), smsBtn, countryCodeSelector);
        if (!TextUtils.isEmpty(defaultPhone)) {
            editText.setText(defaultPhone);
        }

        ((PhoneInputHandler) formHandler).applyLengthFilter(countryCodeSelector.getCountryCode());

        formHandler.attachView(this);

        requestCallback = new UserCallback(this);

        TextView messageTv = (TextView) findViewById(R.id.account_sms_verify_tips_tv);
        LicenseTextBinder licenseBinder = new LicenseTextBinder(this, messageTv);
    }

    @Override
    public void onUserData(OpenAccountDataBean dataBean) {
        // A 500 ms guard drops quick repeat taps before the stored bean is replaced.
        if (isWithinInterval(500)) {
            return;
        }
        this.dataBean = dataBean;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        // The confirm dialog opens only for a non-null bean.
        if (dataBean != null) {
            showConfirmDialog(dataBean.getCountryCode(), dataBean.getPhone());
        }
    }

    @Override
    public void onToast(String msg) {
        showToast(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed on destroy so they do not outlive the activity window.
        dismissConfirmDialog();
        dismissVerifyCodeDialog();

        MessageBar.dismiss(this);
    }

    @Override
    protected boolean canFinish() {
        finishWithPhone();
        return false;
    }

    @Override
    public void showToast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountSMSActivity.this, msg, R.id.account_common_message_fl);
            }
        });
    }

    @Override
    public void onErrorCode(final int code) {
        // 10114 opens the captcha dialog, 24001 refreshes it while it is showing, and any other
        // code dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 10114) {
                    showVerifyCodeDialog();
                } else if (code == 24001) {
                    if(verifyCodeDialog != null && verifyCodeDialog.isShowing()){
                        verifyCodeDialog.refreshCode();
                    }
                } else {
                    if (verifyCodeDialog != null) {
                        verifyCodeDialog.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading is hidden here before the next screen opens.
                hideLoading();
                if (dataBean != null) {
                    dismissVerifyCodeDialog();

                    // Type 2 is SMS login, so the password is empty.
                    startVerifyPhone(2, dataBean.getPhone(), dataBean.getCountryCode(), "", -1);
                } else {
                    showToast(getResources().getString(R.string.account_common_data_lost));
                }
            }
        });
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

    /**
     * An empty code means no captcha yet; the real captcha is sent only after a 10114 answer.
     */
    private void requestLoginVerifyCode(final String countryCode, final String phone, final String code) {
        showLoading();
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountSMSActivity.this)
                                          .setPhone(phone)
                                          .setPhoneCc(countryCode)
                                          .setCaptcha(code);
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/common/login_verify_code.json";
                RequestParams headParams = new RequestParams();
                new RequestBuilder(headParams).setHeader("", DeviceUtils.getHeaderValue(OpenAccountSMSActivity.this));
                HttpRequester requester = HttpRequesterFactory.create(url);
                requester.post(url, params.getParams(), headParams.getParams(), requestCallback);
            }
        });
    }

    private void showConfirmDialog(String country_code, String phone) {
        String content = String.format(getResources().getString(R.string.account_sms_tips), country_code, phone);
        dialog = new AlertDialog2.Builder(this)
                .setTitle(R.string.account_phone_dialog_title)
                .setMessage(content)
                .setPositiveButton(R.string.account_common_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is read at click time, so a null bean sends no request.
                        if (dataBean != null) {
                            requestLoginVerifyCode(dataBean.getCountryCode(), dataBean.getPhone(), "");
                        }
                    }
                })
                .setNegativeButton(R.string.account_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false)
                .create();
        dialog.show();
    }

    private void dismissConfirmDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showVerifyCodeDialog() {
        if (verifyCodeDialog == null) {
            verifyCodeDialog = new VerifyCodeDialog(this);
            verifyCodeDialog.setCodeListener(new VerifyCodeDialog.CodeListener() {
                @Override
                public void onSubmit(String code) {
                    if (isWithinInterval(500)) {
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(OpenAccountSMSActivity.this)) {
                        // 网络不可用
                        showToast(getResources().getString(R.string.account_common_network_no));
                        return;
                    }
                    // Unlike the confirm button, this path does not check dataBean for null; it
                    // relies on onUserData having set it before 10114 can arrive.
                    requestLoginVerifyCode(dataBean.getCountryCode(), dataBean.getPhone(), code);
                }

                @Override
                public void onResend() {
                    showToast(getResources().getString(R.string.account_forget_code_hit));
                }

                @Override
                public void onError(String msg) {
                    showToast(msg);
                }
            });
        }
        clearFocus2();
        verifyCodeDialog.show();
    }

    private void dismissVerifyCodeDialog() {
        if (verifyCodeDialog != null) {
            verifyCodeDialog.dismiss();
        }
    }

    /**
     * The typed phone is returned only for a PhoneInputHandler; finish() always runs.
     */
    private void finishWithPhone() {
        if (formHandler != null && formHandler instanceof PhoneInputHandler) {
            String phone = ((PhoneInputHandler) formHandler).getPhoneText();
            Intent data = new Intent();
            data.putExtra("EXTRA_PHONE", phone);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the typed phone as the result instead of a plain cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithPhone();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
