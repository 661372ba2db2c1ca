package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.form.CountryCodeHelper;
import com.renvozo.library.openaccount.form.LicenseTextBinder;
import com.renvozo.library.openaccount.form.LoginPresenter;
import com.renvozo.library.openaccount.form.TextClearBinder;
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
 * Phone-number registration screen. The user enters phone and password, confirms the number in a
 * dialog, then a "register" text verify code is requested; on success the flow moves on to phone
 * verification with the entered data.
 */
public class OpenAccountRegisterActivity extends OpenAccountCodeBaseActivity implements AuthenticationView {
    private String defaultPhone;
    private OpenAccountDataBean dataBean;
    private CommonDialog dialog;
    private VerifyCodeDialog verifyCodeDialog;
    private int tagCode = 0;

    /**
     * A negative requestCode starts the screen without expecting a result; zero or above starts it
     * for a result, which finishWithPhone fills with the typed phone.
     */
    public static void startRegister(Activity activity, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountRegisterActivity.class);
        intent.putExtra("default_phone", phone);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * CLEAR_TOP plus SINGLE_TOP brings back an existing instance through onNewIntent instead of
     * stacking a new one. A tagCode of 2 makes that instance reset its form.
     */
    public static void startRegisterWithTag(Activity activity, String phone, int tagCode, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountRegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("default_phone", phone);
        intent.putExtra("TAG_CODE", tagCode);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void initData() {
        // A missing "TAG_CODE" extra yields 0, which never triggers the reset in onNewIntent.
        defaultPhone = getIntent().getStringExtra("default_phone");
        tagCode = getIntent().getIntExtra("TAG_CODE", 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before initData, because initData reads getIntent(); without it the
        // old extras would be read again.
        setIntent(intent);
        initData();
        // Only tag 2 clears the form; other tags keep what the user already typed.
        if (tagCode == 2) {
            if (formHandler != null && formHandler instanceof LoginPresenter) {
                ((LoginPresenter) formHandler).reset();
            }
        }
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_register_activity);
    }

    @Override
    void initViews() {
        TextView messageTv = (TextView) findViewById(R.id.account_register_message_tv);
        LicenseTextBinder licenseBinder = new LicenseTextBinder(this, messageTv);

        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_register_back_layout);

        countryCodeSelector = new CountryCodeHelper(this, (TextView) findViewById(R.id.account_register_country_code_tv));

        AccountClearEditText phoneEditText = (AccountClearEditText) findViewById(R.id.account_register_phone_et);

        // The phone field is prefilled only for a non-empty phone, so a null or empty extra leaves
        // the field as it is.
        if (!TextUtils.isEmpty(defaultPhone)) {
            phoneEditText.setText(defaultPhone);
        }

        final TextView passwordMessage = (TextView) findViewById(R.id.account_register_password_message_tv);

        AccountClearEditText passwordEt = (AccountClearEditText) findViewById(R.id.account_register_password_et);

        // The password hint is INVISIBLE rather than GONE when focus leaves, so it keeps its space
        // and the layout does not shift.
        passwordEt.setListener(new AccountClearEditText.FocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    passwordMessage.setVisibility(View.VISIBLE);
                } else {
                    passwordMessage.setVisibility(View.INVISIBLE);
                }
            }
        });

        TextClearBinder binder = new TextClearBinder(phoneEditText, passwordEt);

        Button registerBtn = (Button) findViewById(R.id.account_register_btn);

        Button seePasswordBtn = (Button) findViewById(R.id.account_register_password_see_btn);

        // The trailing true is passed into LoginPresenter by this screen; SMS login builds a
        // PhoneInputHandler instead.
        formHandler = new LoginPresenter(this,
                                         phoneEditText.getInputView(),
                                         passwordEt.getInputView(),
                                         registerBtn,
                                         seePasswordBtn,
                                         countryCodeSelector, true);

        formHandler.attachView(this);

        // The callback is created after the form handler, so responses always find formHandler
        // set.
        requestCallback = new UserCallback(this);
    }

    @Override
    public void onUserData(OpenAccountDataBean dataBean) {
        // The bean is stored before the network check, so a later confirm or captcha submit still
        // uses the latest input even if this attempt stops on no network.
        this.dataBean = dataBean;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        showConfirmDialog(dataBean);
    }

    @Override
    public void onToast(String msg) {
        showToast(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MessageBar.dismiss(this);

        dismissConfirmDialog();
        dismissVerifyCodeDialog();
    }

    /**
     * Returns false so the base class does not finish on its own; finishWithPhone already finished
     * with a result.
     */
    @Override
    protected boolean canFinish() {
        finishWithPhone();
        return false;
    }

    @Override
    public void showToast(final String msg) {
        // Empty or null messages are dropped so no blank bar is shown.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // Callers include network callbacks off the main thread, so the bar is always shown on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountRegisterActivity.this, msg, R.id.account_common_message_fl);
            }
        });
    }

    @Override
    public void onErrorCode(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 10114 asks for an image captcha, 24001 refreshes the captcha in an open dialog,
                // and any other code closes the captcha dialog.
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
    public void onUserResponse(OpenAccountUserResponse response, int method) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dataBean is set only in onUserData; if it is null the flow cannot continue, so a
                // data-lost message is shown.
                if (dataBean != null) {
                    dismissVerifyCodeDialog();

                    // Flow type 3 passes the password on; -1 starts verification without expecting
                    // a result.
                    startVerifyPhone(3, dataBean.getPhone(), dataBean.getCountryCode(), dataBean.getPassword(), -1);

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
     * An empty verify_code sends the first request with no captcha. A captcha is added only after
     * the server answers with 10114.
     */
    private void requestVerifyCode(final OpenAccountDataBean dataBean, final String verify_code) {
        showLoading();
        // The request runs on a worker thread, and its answer arrives through requestCallback.
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountRegisterActivity.this)
                                          .setPhone(dataBean.getPhone())
                                          .setPhoneCc(dataBean.getCountryCode())
                                          .setType("register")
                                          .setMode(1)
                                          .setCaptcha(verify_code);
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/common/text_verify_code.json";
                RequestParams headerParams = new RequestParams();
                new RequestBuilder(headerParams).setHeader("", DeviceUtils.getHeaderValue(OpenAccountRegisterActivity.this));
                HttpRequester requester = HttpRequesterFactory.create(url);
                requester.post(url, params.getParams(), headerParams.getParams(), requestCallback);
            }
        });
    }

    private void showConfirmDialog(@NonNull OpenAccountDataBean data) {
        String content = String.format(getResources().getString(R.string.account_sms_tips), data.getCountryCode(), data.getPhone());
        dialog = new AlertDialog2.Builder(this)
                .setTitle(R.string.account_phone_dialog_title)
                .setMessage(content)
                .setPositiveButton(R.string.account_common_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This reads the field dataBean, not the data parameter, so it uses the
                        // latest input if onUserData ran again.
                        requestVerifyCode(dataBean, "");
                    }
                })
                .setNegativeButton(R.string.account_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    private void dismissConfirmDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showVerifyCodeDialog() {
        // The dialog and its listener are made once and reused, so later 10114 codes only show it
        // again.
        if (verifyCodeDialog == null) {
            verifyCodeDialog = new VerifyCodeDialog(this);
            verifyCodeDialog.setCodeListener(new VerifyCodeDialog.CodeListener() {
                @Override
                public void onSubmit(String code) {
                    // A 500 ms guard drops repeated submits from quick taps.
                    if (isWithinInterval(500)) {
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(OpenAccountRegisterActivity.this)) {
                        // 网络不可用
                        showToast(getResources().getString(R.string.account_common_network_no));
                        return;
                    }
                    requestVerifyCode(dataBean, code);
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
     * The typed phone is returned only when the handler is a LoginPresenter; finish() always runs.
     */
    private void finishWithPhone() {
        if (formHandler != null && formHandler instanceof LoginPresenter) {
            String phone = ((LoginPresenter) formHandler).getPhoneText();
            Intent data = new Intent();
            data.putExtra("EXTRA_PHONE", phone);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so the typed phone is returned instead of a plain cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithPhone();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
