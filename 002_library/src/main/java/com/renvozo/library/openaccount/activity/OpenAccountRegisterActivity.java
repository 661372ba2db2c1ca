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

import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.network.HttpClient;
import com.renvozo.library.openaccount.network.ServerUrls;
import com.renvozo.library.openaccount.form.AgreementLinker;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.InputLinker;
import com.renvozo.library.openaccount.form.LoginController;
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
 * Phone registration screen: the user enters phone and password, confirms the SMS target in a
 * dialog, and may be asked for a picture code before the verify-code screen opens.
 */
public class OpenAccountRegisterActivity extends OpenAccountCodeBaseActivity implements AccountView {
    private String phone;
    private OpenAccountDataBean userData;

    private CustomDialog confirmDialog;
    private CodeInputDialog codeDialog;

    /**
     * Login tag read from the "TAG_CODE" extra; 0 when it is absent. Value 2 makes onNewIntent
     * reset the form.
     */
    private int tagCode = 0;

    /**
     * 供外部调用的使用默认手机号打开账号注册页面
     */
    public static void start(Activity activity, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountRegisterActivity.class);
        intent.putExtra("default_phone", phone);
        // A negative requestCode means the caller wants no result, so a plain startActivity is
        // used.
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * 带Tag的打开注册页面
     */
    public static void startWithTag(Activity activity, String phone, int loginTag, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountRegisterActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of this screen and delivers the
        // intent to onNewIntent, so no second copy is stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("default_phone", phone);
        intent.putExtra("TAG_CODE", loginTag);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void loadArguments() {
        phone = getIntent().getStringExtra("default_phone");
        tagCode = getIntent().getIntExtra("TAG_CODE", 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before loadArguments, or loadArguments would read the extras of the
        // first launch intent.
        setIntent(intent);
        loadArguments();
        // Only tag 2, the value sent by the register main screen's reload button, clears the form
        // that was already filled in.
        if (tagCode == 2 && (presenter != null) && (presenter instanceof LoginController)) {
            ((LoginController) presenter).reset();
        }
    }

    @Override
    void inflateLayout() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_register_activity"));
    }

    @Override
    void initViews() {
        new AgreementLinker(this, (TextView) findViewById(ResourceUtils.getViewId(this,
                "account_register_message_tv")));

        titleLayout = findViewById(ResourceUtils.getViewId(this, "account_register_back_layout"));
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(ResourceUtils.getViewId(this,
                "account_register_country_code_tv")));

        AccountClearEditText phoneEt = findViewById(ResourceUtils.getViewId(this, "account_register_phone_et"));
        if (!TextUtils.isEmpty(phone)) {
            phoneEt.setText(phone);
        }

        final TextView passwordMessageTv = findViewById(ResourceUtils.getViewId(this, "account_register_password_message_tv"));
        AccountClearEditText passwordEt = findViewById(ResourceUtils.getViewId(this, "account_register_password_et"));
        passwordEt.setListener(new AccountClearEditText.TextFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    passwordMessageTv.setVisibility(View.VISIBLE);
                } else {
                    passwordMessageTv.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The InputLinker is created for its effect on the two fields; no reference to it is kept.
        new InputLinker(phoneEt, passwordEt);

        Button registerBtn = findViewById(ResourceUtils.getViewId(this, "account_register_btn"));
        Button passwordBtn = findViewById(ResourceUtils.getViewId(this, "account_register_password_see_btn"));
        // The final true argument is passed to LoginController for this register screen; no other
        // shown caller passes it.
        presenter = new LoginController(this, phoneEt.getInputView(), passwordEt.getInputView(), registerBtn, passwordBtn,
                countryCodeSelector, true);
        presenter.setView(this);

        callback = new ActivityCallback(this);
    }

    @Override
    public void onDataReady(OpenAccountDataBean userData) {
        // userData is stored before the network check, so later callbacks still see the latest
        // form data even if this attempt stops here.
        this.userData = userData;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }
        showConfirmDialog(userData);
    }

    @Override
    public void onError(final String message) {
        showToast(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageBar.hide(this);

        // Dialogs are dismissed on destroy so they do not outlive the window they are attached to.
        dismissConfirmDialog();
        dismissCodeDialog();
    }

    @Override
    protected boolean handleBack() {
        // handleBack and onKeyDown both finish through finishWithResult, so the typed phone goes
        // back to the caller either way.
        finishWithResult();
        return false;
    }

    @Override
    public void showToast(final String message) {
        // Empty or null messages are dropped. Otherwise the bar is shown on the UI thread, because
        // background request callbacks also call this.
        if (TextUtils.isEmpty(message)) {
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageBar.show(OpenAccountRegisterActivity.this, message,
                            ResourceUtils.getViewId(OpenAccountRegisterActivity.this, "account_common_message_fl"));
                }
            });
        }
    }

    @Override
    public void onErrorCode(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 10114: the server wants a picture code, so the code dialog opens. 24001: the
                // code was wrong, so only its input is cleared. Any other code closes the dialog.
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
                // userData is null only if onDataReady never ran. Mode 3 opens the verify screen
                // with the password, and -1 asks for no result.
                if (userData != null) {
                    dismissCodeDialog();
                    startVerifyCodeActivity(3,
                            userData.getPhone(),
                            userData.getCountryCode(),
                            userData.getPassword(),
                            -1);
                } else {
                    showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountRegisterActivity.this, "account_common_data_lost")));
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
     * Sends a "register" request of type 1 in the background. An empty verifyCode means the first
     * try with no picture code. The loading shown here is hidden in onRequestDone.
     */
    private void sendVerifyCode(final OpenAccountDataBean userData, final String verifyCode) {
        showLoading();

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).setContext(OpenAccountRegisterActivity.this)
                        .setPhone(userData.getPhone())
                        .setCountryCode(userData.getCountryCode())
                        .setAction("register")
                        .setType(1)
                        .setVerifyCode(verifyCode);
                String api = ServerUrls.getBaseUrl(AppInfo.getAppKey()) + "internal/common/text_verify_code.json";
                RequestParams headers = new RequestParams();
                // The device id goes under an empty header name; the RequestBuilder decides how
                // that is sent.
                new RequestBuilder(headers).addHeader("", AccountPrefs.getDeviceId(OpenAccountRegisterActivity.this));
                HttpClient.newRequest(api).post(api, params.toMap(), headers.toMap(), callback);
            }
        });
    }

    private void showConfirmDialog(@NonNull OpenAccountDataBean exist) {
        // The string resource is expected to take two format args, the country code first and the
        // phone second.
        String msg = String.format(getResources().getString(ResourceUtils.getStringId(this, "account_sms_tips")),
                exist.getCountryCode(),
                exist.getPhone());
        confirmDialog = new AlertDialogBuilder.Builder(this)
                .setTitle(ResourceUtils.getStringId(this, "account_phone_dialog_title"))
                .setMessage(msg)
                .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This uses the field userData, not the dialog argument, so the
                                // send goes with whatever onDataReady stored most recently.
                                sendVerifyCode(userData, "");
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
        confirmDialog.show();
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    private void showCodeDialog() {
        // The code dialog is created once and reused, so the listener below is attached a single
        // time.
        if (codeDialog == null) {
            codeDialog = new CodeInputDialog(this);
            codeDialog.setOnCodeListener(new CodeInputDialog.OnCodeListener() {
                @Override
                public void onCodeSubmitted(String code) {
                    // Submits within 500 ms of the last click are ignored, so the same code is not
                    // sent twice.
                    if (isRapidClick(500L)) {
                        return;
                    }

                    if (!NetworkUtils.isNetworkAvailable(OpenAccountRegisterActivity.this)) {
                        showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountRegisterActivity.this, "account_common_network_no")));
                        return;
                    }

                    sendVerifyCode(userData, code);
                }

                @Override
                public void onForgetCodeClicked() {
                    showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountRegisterActivity.this, "account_forget_code_hit")));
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
        // The result is set only when the presenter is a LoginController. Otherwise the screen
        // finishes with no result data.
        if ((presenter != null) && (presenter instanceof LoginController)) {
            String phone = ((LoginController) presenter).getPhone();
            Intent data = new Intent();
            data.putExtra("EXTRA_PHONE", phone);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it always goes through finishWithResult and never the default
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
