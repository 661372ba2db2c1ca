/*
 * Runs the phone-number screen that requests a login verify code. A PhoneInputPresenter takes the
 * phone and country code and reports to this activity. onSubmit, after a debounce and a network
 * check, shows a confirmation dialog before the request is sent. The request runs on an executor
 * and answers through requestCallback. onErrorCode drives a picture-code dialog that resends with
 * the typed captcha, and onUserResponse opens the verify step with an empty password. The back key
 * and canFinish return the typed phone to the caller. Methods ending in 2 repeat this with
 * resources found by name.
 */
package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.AgreementLinker;
import com.renvozo.library.openaccount.form.PhoneInputPresenter;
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
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.CommonDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.VerifyCodeDialog;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

/**
 * titleLayout, countryCodeSelector, formHandler and requestCallback are inherited fields assigned
 * in initViews.
 */
public class OpenAccountSMSActivity extends OpenAccountCodeBaseActivity implements AuthenticationView {
    /**
     * Phone from the "default_phone" extra, prefilled into the field when it is non-empty.
     */
    private String defaultPhone;
    /**
     * Last submitted data, null until onSubmit runs past its debounce. The confirm button, the
     * picture-code dialog and onUserResponse read it when they run.
     */
    private OpenAccountDataBean dataBean;
    private CommonDialog dialog;
    private VerifyCodeDialog verifyCodeDialog;
    /**
     * phone, userData, tipsDialog and codeDialog play the roles of defaultPhone, dataBean, dialog
     * and verifyCodeDialog in the methods ending in 2.
     */
    private String phone;
    private OpenAccountDataBean userData;
    private CommonDialog tipsDialog;
    private VerifyCodeDialog codeDialog;

    /**
     * A negative requestCode starts without a result, so no EXTRA_PHONE comes back.
     */
    public static void startSms(Activity activity, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountSMSActivity.class);
        intent.putExtra("default_phone", phone);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Same intent and start rule as startSms. This screen takes no tag extra.
     */
    public static void start(Activity activity, String phone, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountSMSActivity.class);
        intent.putExtra("default_phone", phone);

        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Only the phone is read from the intent.
     */
    @Override
    void initData() {
        defaultPhone = getIntent().getStringExtra("default_phone");
    }

    void initData2() {
        phone = getIntent().getStringExtra("default_phone");
    }

    @Override
    void initLayout() {
        // Must run before initViews, since findViewById returns null until a content view is set.
        setContentView(R.layout.openaccount_sms_activity);
    }

    void initLayout2() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_sms_activity"));
    }

    /**
     * Expects initData's defaultPhone. The presenter is created before the default phone is
     * written, and the selector's current country code is given to updateInputLength after both
     * steps.
     */
    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_sms_back_layout);

        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(R.id.account_sms_country_code_tv));

        AccountClearEditText editText = (AccountClearEditText) findViewById(R.id.account_sms_phone_et);

        Button smsBtn = (Button) findViewById(R.id.account_sms_btn);

        formHandler = new PhoneInputPresenter(this, editText.getInputView(), smsBtn, countryCodeSelector);
        // A null or empty defaultPhone leaves the field as laid out.
        if (!TextUtils.isEmpty(defaultPhone)) {
            editText.setText(defaultPhone);
        }

        ((PhoneInputPresenter) formHandler).updateInputLength(countryCodeSelector.getCountryCode());

        // Makes this activity the receiver of the presenter's onSubmit and onError calls.
        formHandler.setListener(this);

        // Every request in this class posts with this callback, both the first send and each
        // captcha retry.
        requestCallback = new UserCallback(this);

        TextView messageTv = (TextView) findViewById(R.id.account_sms_verify_tips_tv);
        AgreementLinker licenseBinder = new AgreementLinker(this, messageTv);
    }

    /**
     * Same setup as initViews, with ids found by name and the prefill taken from phone.
     */
    void initViews2() {
        titleLayout = findViewById(ResourceUtils.getViewId(this, "account_sms_back_layout"));
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(ResourceUtils.getViewId(this,
                "account_sms_country_code_tv")));

        AccountClearEditText phoneEt = findViewById(ResourceUtils.getViewId(this, "account_sms_phone_et"));
        Button submitBtn = findViewById(ResourceUtils.getViewId(this, "account_sms_btn"));
        formHandler = new PhoneInputPresenter(this, phoneEt.getInputView(), submitBtn, countryCodeSelector);

        if (!TextUtils.isEmpty(phone)) {
            phoneEt.setText(phone);
        }

        ((PhoneInputPresenter) formHandler).updateInputLength(countryCodeSelector.getCountryCode());
        formHandler.setListener(this);

        requestCallback = new UserCallback(this);

        new AgreementLinker(this, (TextView) findViewById(ResourceUtils.getViewId(this,
                "account_sms_verify_tips_tv")));
    }

    /**
     * If isWithinInterval(500) is true, the method returns before dataBean is touched, so the
     * earlier data stays. A null dataBean is stored but opens no dialog.
     */
    @Override
    public void onSubmit(OpenAccountDataBean dataBean) {
        if (isWithinInterval(500)) {
            return;
        }
        this.dataBean = dataBean;
        // When offline, a toast is shown and no dialog opens, with dataBean already replaced.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        if (dataBean != null) {
            showConfirmDialog(dataBean.getCountryCode(), dataBean.getPhone());
        }
    }

    /**
     * Same checks as onSubmit, storing into userData.
     */
    public void onSubmit2(OpenAccountDataBean userData) {
        if (isWithinInterval(500L)) {
            return;
        }

        this.userData = userData;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }

        if (userData != null) {
            showConfirmDialog(userData.getCountryCode(), userData.getPhone());
        }
    }

    /**
     * Empty messages are dropped by showToast.
     */
    @Override
    public void onError(String msg) {
        showToast(msg);
    }

    public void onError2(String message) {
        showToast(message);
    }

    /**
     * Both dialogs are dismissed before the message bar is cleared. Each helper does nothing for a
     * dialog that was never built.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissConfirmDialog();
        dismissVerifyCodeDialog();

        MessageBar.clear(this);
    }

    /**
     * Closes codeDialog in place of verifyCodeDialog.
     */
    protected void onDestroy2() {
        super.onDestroy();
        dismissConfirmDialog();
        dismissCodeDialog();
        MessageBar.clear(this);
    }

    /**
     * Always answers false, having already finished through finishWithPhone.
     */
    @Override
    protected boolean canFinish() {
        finishWithPhone();
        return false;
    }

    protected boolean canFinish2() {
        finishWithResult();
        return false;
    }

    /**
     * Posted to the UI thread; null or empty text is ignored. Messages appear in
     * account_common_message_fl.
     */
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

    public void showToast2(final String message) {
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

    /**
     * Runs on the UI thread. 10114 shows the picture-code dialog, building it on first use. 24001
     * reloads its picture only while it is showing. Every other code closes the dialog when it
     * exists.
     */
    @Override
    public void onErrorCode(final int code) {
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

    public void onErrorCode2(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same code handling as the register screen: 10114 opens the picture-code dialog,
                // 24001 reloads it, and anything else closes it.
                if (errorCode == 10114) {
                    /* 需要验证码 */
                    showCodeDialog();
                } else if (errorCode == 24001) {
                    /* 验证码错误 */
                    if (codeDialog != null && codeDialog.isShowing()) {
                        codeDialog.refreshCode();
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

    /**
     * Unlike the register screen, loading is hidden here as well as in onRequestFinished. Neither
     * argument is read.
     */
    @Override
    public void onUserResponse(OpenAccountUserResponse response, int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (dataBean != null) {
                    dismissVerifyCodeDialog();

                    // startVerifyPhone gets 2 and an empty password, where the register screen
                    // passes 3 and the typed one; -1 asks for no result.
                    startVerifyPhone(2, dataBean.getPhone(), dataBean.getCountryCode(), "", -1);
                } else {
                    showToast(getResources().getString(R.string.account_common_data_lost));
                }
            }
        });
    }

    public void onUserResponse2(OpenAccountUserResponse response, int flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (userData != null) {
                    dismissCodeDialog();
                    startVerifyPhone(2, userData.getPhone(), userData.getCountryCode(), "", -1);
                } else {
                    showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountSMSActivity.this, "account_common_data_lost")));
                }
            }
        });
    }

    /**
     * Hides the loading shown before each request, on the UI thread.
     */
    @Override
    public void onRequestFinished() {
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

    /**
     * Shows loading, then posts on the executor to login_verify_code.json with the common params,
     * phone, country code and captcha. Unlike the register request, it sends no purpose or
     * register flag. code is empty from the confirm button and is the typed captcha from the
     * dialog. Results go to requestCallback.
     */
    private void requestLoginVerifyCode(final String countryCode, final String phone, final String code) {
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountSMSActivity.this)
                                          .setPhone(phone)
                                          .setCountryCode(countryCode)
                                          .setCaptcha(code);
                // The base URL is chosen per request from the current environment.
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/login_verify_code.json";
                RequestParams headParams = new RequestParams();
                // The headers are built apart from the body, with an empty first value and the
                // unlogin token.
                new RequestBuilder(headParams).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountSMSActivity.this));
                HttpRequester requester = HttpRequesterFactory.create(url);
                requester.post(url, params.toMap(), headParams.toMap(), requestCallback);
            }
        });
    }

    /**
     * Same request as requestLoginVerifyCode, with the loading and executor steps in the same
     * order.
     */
    private void sendVerifyCode(final String countryCode, final String phone, final String verifyCode) {
        showLoading();

        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountSMSActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .setCaptcha(verifyCode);
                String api = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/login_verify_code.json";
                RequestParams headers = new RequestParams();
                new RequestBuilder(headers).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountSMSActivity.this));
                HttpRequesterFactory.create(api).post(api, params.toMap(), headers.toMap(), requestCallback);
            }
        });
    }

    /**
     * The message shows the values passed in, but the positive button re-reads dataBean when
     * tapped and sends nothing if it is null. Back or an outside tap cannot close the dialog, and
     * the negative listener is empty.
     */
    private void showConfirmDialog(String country_code, String phone) {
        // account_sms_tips takes the country code first, then the phone.
        String content = String.format(getResources().getString(R.string.account_sms_tips), country_code, phone);
        dialog = new AlertDialog2.Builder(this)
                .setTitle(R.string.account_phone_dialog_title)
                .setMessage(content)
                .setPositiveButton(R.string.account_common_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Same dialog as showConfirmDialog, with resources found by name, held in tipsDialog and
     * sending from userData.
     */
    private void showConfirmDialog2(String countryCode, String phone) {
        String msg = String.format(getResources().getString(ResourceUtils.getStringId(this, "account_sms_tips")),
                countryCode,
                phone);
        tipsDialog = new AlertDialog2.Builder(this)
                .setTitle(ResourceUtils.getStringId(this, "account_phone_dialog_title"))
                .setMessage(msg)
                .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

    /**
     * dialog stays null until the first confirmation is shown.
     */
    private void dismissConfirmDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void dismissConfirmDialog2() {
        if (tipsDialog != null) {
            tipsDialog.dismiss();
        }
    }

    /**
     * Built and given its listener once; later calls clear focus and show the same instance.
     */
    private void showVerifyCodeDialog() {
        if (verifyCodeDialog == null) {
            verifyCodeDialog = new VerifyCodeDialog(this);
            verifyCodeDialog.setOnCodeListener(new VerifyCodeDialog.OnCodeListener() {
                @Override
                public void onCodeSubmitted(String code) {
                    // A tap for which isWithinInterval(500) is true sends nothing; the network
                    // check runs only after it.
                    if (isWithinInterval(500)) {
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(OpenAccountSMSActivity.this)) {
                        // 网络不可用
                        showToast(getResources().getString(R.string.account_common_network_no));
                        return;
                    }
                    // Unlike the confirm button, this path does not check dataBean for null; it
                    // relies on onSubmit having set it before 10114 can arrive.
                    requestLoginVerifyCode(dataBean.getCountryCode(), dataBean.getPhone(), code);
                }

                @Override
                public void onEmptyInput() {
                    // Empty input sends no request and shows the account_forget_code_hit hint.
                    showToast(getResources().getString(R.string.account_forget_code_hit));
                }

                @Override
                public void onCodeError(String msg) {
                    showToast(msg);
                }
            });
        }
        clearFocus();
        verifyCodeDialog.show();
    }

    /**
     * Same lazy build as showVerifyCodeDialog, held in codeDialog and sending through
     * sendVerifyCode.
     */
    private void showCodeDialog() {
        if (codeDialog == null) {
            codeDialog = new VerifyCodeDialog(this);
            codeDialog.setOnCodeListener(new VerifyCodeDialog.OnCodeListener() {
                @Override
                public void onCodeSubmitted(String code) {
                    if (isWithinInterval(500L)) {
                        return;
                    }

                    if (!NetworkUtils.isNetworkAvailable(OpenAccountSMSActivity.this)) {
                        showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountSMSActivity.this, "account_common_network_no")));
                        return;
                    }

                    // Reads userData at submit time, so the captcha goes with the latest stored
                    // phone.
                    sendVerifyCode(userData.getCountryCode(), userData.getPhone(), code);
                }

                @Override
                public void onEmptyInput() {
                    showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountSMSActivity.this, "account_forget_code_hit")));
                }

                @Override
                public void onCodeError(String message) {
                    showToast(message);
                }
            });
        }
        clearFocus();
        codeDialog.show();
    }

    /**
     * verifyCodeDialog stays null until a 10114 code arrives.
     */
    private void dismissVerifyCodeDialog() {
        if (verifyCodeDialog != null) {
            verifyCodeDialog.dismiss();
        }
    }

    private void dismissCodeDialog() {
        if (codeDialog != null) {
            codeDialog.dismiss();
        }
    }

    /**
     * The typed phone is returned only for a PhoneInputPresenter; finish() always runs.
     */
    private void finishWithPhone() {
        if (formHandler != null && formHandler instanceof PhoneInputPresenter) {
            // getPhone reads the field as it is now, so a phone edited here is what the caller
            // gets. RESULT_OK is set even when it is empty.
            String phone = ((PhoneInputPresenter) formHandler).getPhone();
            Intent data = new Intent();
            data.putExtra("EXTRA_PHONE", phone);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Same as finishWithPhone, written with Activity.RESULT_OK.
     */
    private void finishWithResult() {
        if ((formHandler != null) && (formHandler instanceof PhoneInputPresenter)) {
            String phone = ((PhoneInputPresenter) formHandler).getPhone();
            Intent data = new Intent();
            data.putExtra("EXTRA_PHONE", phone);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    /**
     * Back is consumed, so the screen finishes with the phone result instead of the default
     * handling. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithPhone();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back handling as in onKeyDown, through finishWithResult.
     */
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
