/*
 * Runs the registration screen and requests a register verification code for the entered phone.
 * initData reads the default phone and tag code from the intent, and initViews builds the form
 * around a LoginController that has this activity as its listener. onSubmit stores the data and
 * shows a confirmation dialog whose positive button posts the request on an executor with
 * requestCallback. onErrorCode opens, reloads or closes a picture-code dialog that resends with
 * the typed captcha, and onUserResponse passes the stored phone, country code and password to the
 * verify step. Methods ending in 2 repeat this with resources found by name.
 */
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
import com.renvozo.library.openaccount.form.AgreementLinker;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.InputLinker;
import com.renvozo.library.openaccount.form.LoginController;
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
 * formHandler, titleLayout, countryCodeSelector and requestCallback are inherited fields that
 * initViews assigns. Every network post here passes requestCallback, so initViews must have run
 * before any request.
 */
public class OpenAccountRegisterActivity extends OpenAccountCodeBaseActivity implements AuthenticationView {
    /**
     * Phone from the "default_phone" extra. It may be null, and then the phone field keeps its
     * layout text.
     */
    private String defaultPhone;
    /**
     * Form data from the latest onSubmit, null before the first one. The confirm button, the
     * picture-code dialog and onUserResponse all read this field when they run, not a value
     * captured when a dialog opened.
     */
    private OpenAccountDataBean dataBean;
    /**
     * Confirmation dialog of the last submit. Each showConfirmDialog call replaces the reference,
     * and onDestroy dismisses the one held here.
     */
    private CommonDialog dialog;
    /**
     * Picture-code dialog. It is created on the first 10114 code and then reused, with the same
     * listener, for the life of the activity.
     */
    private VerifyCodeDialog verifyCodeDialog;
    /**
     * Value of the "TAG_CODE" extra, 0 when the extra is absent. Only 2 has an effect: it makes
     * onNewIntent reset the form.
     */
    private int tagCode = 0;
    /**
     * phone, userData, confirmDialog and codeDialog play the roles of defaultPhone, dataBean,
     * dialog and verifyCodeDialog for the methods ending in 2.
     */
    private String phone;
    private OpenAccountDataBean userData;

    private CommonDialog confirmDialog;
    private VerifyCodeDialog codeDialog;

    /**
     * A requestCode of 0 or more starts for a result, so the caller receives EXTRA_PHONE when this
     * screen closes. Any negative value, such as -1, starts without one. The phone goes out under
     * "default_phone", which initData reads.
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
     * 供外部调用的使用默认手机号打开账号注册页面
     */
    public static void start(Activity activity, String phone, int requestCode) {
        // Same intent and start rule as startRegister.
        Intent intent = new Intent(activity, OpenAccountRegisterActivity.class);
        intent.putExtra("default_phone", phone);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP means that when this screen already exists in the task, the
     * activities above it are closed. The existing instance then gets the intent in onNewIntent
     * instead of a new instance being created. The register-main screen passes tag 2 here so the
     * reused form is reset.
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

    /**
     * 带Tag的打开注册页面
     */
    public static void startWithTag(Activity activity, String phone, int loginTag, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountRegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("default_phone", phone);
        intent.putExtra("TAG_CODE", loginTag);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Reads whatever getIntent() returns at call time. A start without "TAG_CODE", such as
     * startRegister, puts tagCode back to 0.
     */
    @Override
    void initData() {
        defaultPhone = getIntent().getStringExtra("default_phone");
        tagCode = getIntent().getIntExtra("TAG_CODE", 0);
    }

    /**
     * Fills phone rather than defaultPhone from the same extras, for initViews2.
     */
    void initData2() {
        phone = getIntent().getStringExtra("default_phone");
        tagCode = getIntent().getIntExtra("TAG_CODE", 0);
    }

    /**
     * Runs when a CLEAR_TOP and SINGLE_TOP start reaches the existing instance. Only defaultPhone
     * and tagCode are refreshed. initViews does not run again, so the phone field keeps what is on
     * screen and the new default phone is not written into it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
        // Tag 2, as sent from the register-main screen, clears the LoginController. Any other tag
        // keeps the user's typing.
        if (tagCode == 2) {
            if (formHandler != null && formHandler instanceof LoginController) {
                ((LoginController) formHandler).reset();
            }
        }
    }

    /**
     * Same steps as onNewIntent, with the checks joined into one condition.
     */
    protected void onNewIntent2(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before initData, or initData would read the extras of the
        // first launch intent.
        setIntent(intent);
        initData();
        if (tagCode == 2 && (formHandler != null) && (formHandler instanceof LoginController)) {
            ((LoginController) formHandler).reset();
        }
    }

    @Override
    void initLayout() {
        // Must run before initViews, since findViewById returns null until a content view is set.
        setContentView(R.layout.openaccount_register_activity);
    }

    /**
     * Resolves the same layout by its name at runtime instead of through R.
     */
    void initLayout2() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_register_activity"));
    }

    /**
     * Expects initData to have set defaultPhone. With null or empty text the phone field is left
     * alone.
     */
    @Override
    void initViews() {
        TextView messageTv = (TextView) findViewById(R.id.account_register_message_tv);
        AgreementLinker licenseBinder = new AgreementLinker(this, messageTv);

        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_register_back_layout);

        // Kept in the inherited field and also handed to the LoginController, so both work with
        // the same selector.
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(R.id.account_register_country_code_tv));

        AccountClearEditText phoneEditText = (AccountClearEditText) findViewById(R.id.account_register_phone_et);

        if (!TextUtils.isEmpty(defaultPhone)) {
            phoneEditText.setText(defaultPhone);
        }

        final TextView passwordMessage = (TextView) findViewById(R.id.account_register_password_message_tv);

        AccountClearEditText passwordEt = (AccountClearEditText) findViewById(R.id.account_register_password_et);

        // The password hint is visible only while the password field has focus. INVISIBLE rather
        // than GONE keeps its space, so the layout does not move as focus changes.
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

        InputLinker binder = new InputLinker(phoneEditText, passwordEt);

        Button registerBtn = (Button) findViewById(R.id.account_register_btn);

        Button seePasswordBtn = (Button) findViewById(R.id.account_register_password_see_btn);

        // The trailing true is passed into LoginController by this screen; SMS login builds a
        // PhoneInputPresenter instead.
        formHandler = new LoginController(this,
                                         phoneEditText.getInputView(),
                                         passwordEt.getInputView(),
                                         registerBtn,
                                         seePasswordBtn,
                                         countryCodeSelector, true);

        // Makes this activity the receiver of the form's onSubmit and onError calls.
        formHandler.setListener(this);

        // Every request in this class posts with this callback; the same instance serves the first
        // send and each captcha retry.
        requestCallback = new UserCallback(this);
    }

    /**
     * Builds the same views as initViews, resolving every id by name and prefilling from phone.
     */
    void initViews2() {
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
        passwordEt.setListener(new AccountClearEditText.FocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    passwordMessageTv.setVisibility(View.VISIBLE);
                } else {
                    passwordMessageTv.setVisibility(View.INVISIBLE);
                }
            }
        });
        new InputLinker(phoneEt, passwordEt);

        Button registerBtn = findViewById(ResourceUtils.getViewId(this, "account_register_btn"));
        Button passwordBtn = findViewById(ResourceUtils.getViewId(this, "account_register_password_see_btn"));
        formHandler = new LoginController(this, phoneEt.getInputView(), passwordEt.getInputView(), registerBtn, passwordBtn,
                countryCodeSelector, true);
        formHandler.setListener(this);

        requestCallback = new UserCallback(this);
    }

    /**
     * The data is stored before the network check, so an offline submit still leaves dataBean set.
     * Unlike the SMS screen, this method has no debounce.
     */
    @Override
    public void onSubmit(OpenAccountDataBean dataBean) {
        this.dataBean = dataBean;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // When offline, a toast is shown and no dialog opens; the user has to submit again.
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        showConfirmDialog(dataBean);
    }

    /**
     * Stores into userData and opens the confirmation dialog, as onSubmit does.
     */
    public void onSubmit2(OpenAccountDataBean userData) {
        this.userData = userData;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }
        showConfirmDialog(userData);
    }

    /**
     * showToast drops null or empty messages, so an empty error shows nothing.
     */
    @Override
    public void onError(String msg) {
        showToast(msg);
    }

    public void onError2(final String message) {
        showToast(message);
    }

    /**
     * Dismissing the dialogs here keeps them from staying attached to a destroyed window. Both
     * helpers do nothing for a dialog that was never created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        MessageBar.clear(this);

        dismissConfirmDialog();
        dismissVerifyCodeDialog();
    }

    /**
     * Same teardown, closing codeDialog in place of verifyCodeDialog.
     */
    protected void onDestroy2() {
        super.onDestroy();
        MessageBar.clear(this);

        dismissConfirmDialog();
        dismissCodeDialog();
    }

    /**
     * Always answers false, after finishWithPhone has already set the result and called finish.
     */
    @Override
    protected boolean canFinish() {
        finishWithPhone();
        return false;
    }

    protected boolean canFinish2() {
        // canFinish2 and onKeyDown2 both finish through finishWithResult, so the typed phone goes
        // back to the caller either way.
        finishWithResult();
        return false;
    }

    /**
     * Can be called from any thread because the message is posted to the UI thread and shown in
     * the account_common_message_fl container. Null or empty text is ignored before posting.
     */
    @Override
    public void showToast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountRegisterActivity.this, msg, R.id.account_common_message_fl);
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
                    MessageBar.show(OpenAccountRegisterActivity.this, message,
                            ResourceUtils.getViewId(OpenAccountRegisterActivity.this, "account_common_message_fl"));
                }
            });
        }
    }

    /**
     * Handled on the UI thread. 10114 shows the picture-code dialog, creating it on first use.
     * 24001 reloads the picture only while that dialog is showing. Any other code closes the
     * dialog if it exists, even when it is not showing.
     */
    @Override
    public void onErrorCode(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 10114) {
                    showVerifyCodeDialog();
                } else if (code == 24001) {
                    // A 24001 that arrives with no dialog on screen changes nothing.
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
     * Neither response nor method is read; any user response moves on to the verify screen.
     */
    @Override
    public void onUserResponse(OpenAccountUserResponse response, int method) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dataBean is set only in onSubmit; if it is null the flow cannot continue, so a
                // data-lost message is shown.
                if (dataBean != null) {
                    // The picture-code dialog is closed before the verify screen is started.
                    dismissVerifyCodeDialog();

                    // startVerifyPhone gets 3 and the stored password. The SMS screen passes 2 and
                    // an empty password.
                    startVerifyPhone(3, dataBean.getPhone(), dataBean.getCountryCode(), dataBean.getPassword(), -1);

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
                // userData is null only if onSubmit never ran. Mode 3 opens the verify screen
                // with the password, and -1 asks for no result.
                if (userData != null) {
                    dismissCodeDialog();
                    startVerifyPhone(3,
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

    /**
     * Hides the loading shown by requestVerifyCode. The work is posted to the UI thread, so this
     * can be called from any thread.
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
     * Shows loading on the caller's thread, then builds and posts the request on the executor. The
     * body holds the common params, phone, country code, purpose "register", register flag 1 and
     * the captcha. The captcha is empty from the confirm button and is the typed code from the
     * picture-code dialog. dataBean must be non-null, because its getters run on the worker
     * thread. Results reach requestCallback, and onRequestFinished hides the loading.
     */
    private void requestVerifyCode(final OpenAccountDataBean dataBean, final String verify_code) {
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountRegisterActivity.this)
                                          .setPhone(dataBean.getPhone())
                                          .setCountryCode(dataBean.getCountryCode())
                                          .setPurpose("register")
                                          .setRegisterFlag(1)
                                          .setCaptcha(verify_code);
                // The base URL is looked up per request for the current environment, so a change
                // of environment applies to the next send.
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/text_verify_code.json";
                RequestParams headerParams = new RequestParams();
                // Headers are built in their own RequestParams, separate from the body: an empty
                // first argument and the device's unlogin token.
                new RequestBuilder(headerParams).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountRegisterActivity.this));
                HttpRequester requester = HttpRequesterFactory.create(url);
                requester.post(url, params.toMap(), headerParams.toMap(), requestCallback);
            }
        });
    }

    /**
     * Sends a "register" request of type 1 in the background. An empty verifyCode means the first
     * try with no picture code. The loading shown here is hidden in onRequestFinished.
     */
    private void sendVerifyCode(final OpenAccountDataBean userData, final String verifyCode) {
        // Loading is shown before the work is queued, so it appears before the request starts.
        showLoading();

        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountRegisterActivity.this)
                        .setPhone(userData.getPhone())
                        .setCountryCode(userData.getCountryCode())
                        .setPurpose("register")
                        .setRegisterFlag(1)
                        .setCaptcha(verifyCode);
                String api = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/text_verify_code.json";
                RequestParams headers = new RequestParams();
                // The access token header is left empty; the unlogin token goes in the Sid
                // header.
                new RequestBuilder(headers).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountRegisterActivity.this));
                HttpRequesterFactory.create(api).post(api, params.toMap(), headers.toMap(), requestCallback);
            }
        });
    }

    private void showConfirmDialog(@NonNull OpenAccountDataBean data) {
        // account_sms_tips receives the country code first and the phone second, in that format
        // order.
        String content = String.format(getResources().getString(R.string.account_sms_tips), data.getCountryCode(), data.getPhone());
        // setCancelable(false) means back or an outside tap cannot close this dialog; only its two
        // buttons can. The negative listener is empty.
        dialog = new AlertDialog2.Builder(this)
                .setTitle(R.string.account_phone_dialog_title)
                .setMessage(content)
                .setPositiveButton(R.string.account_common_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This reads the field dataBean, not the data parameter, so it uses the
                        // latest input if onSubmit ran again.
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

    private void showConfirmDialog2(@NonNull OpenAccountDataBean exist) {
        // Same dialog as showConfirmDialog, with every resource found by name and the result kept
        // in confirmDialog.
        String msg = String.format(getResources().getString(ResourceUtils.getStringId(this, "account_sms_tips")),
                exist.getCountryCode(),
                exist.getPhone());
        confirmDialog = new AlertDialog2.Builder(this)
                .setTitle(ResourceUtils.getStringId(this, "account_phone_dialog_title"))
                .setMessage(msg)
                .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This uses the field userData, not the dialog argument, so the
                                // send goes with whatever onSubmit stored most recently.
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
        // dialog is null until the first submit.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void dismissConfirmDialog2() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    private void showVerifyCodeDialog() {
        // Built once: the listener is attached only on creation, and later calls just clear focus
        // and show the same dialog again.
        if (verifyCodeDialog == null) {
            verifyCodeDialog = new VerifyCodeDialog(this);
            verifyCodeDialog.setOnCodeListener(new VerifyCodeDialog.OnCodeListener() {
                @Override
                public void onCodeSubmitted(String code) {
                    // A submit for which isWithinInterval(500) is true is dropped without any
                    // request.
                    if (isWithinInterval(500)) {
                        return;
                    }
                    // The network check comes after the debounce, so an offline tap inside the
                    // interval shows no toast.
                    if (!NetworkUtils.isNetworkAvailable(OpenAccountRegisterActivity.this)) {
                        // 网络不可用
                        showToast(getResources().getString(R.string.account_common_network_no));
                        return;
                    }
                    // Reads the dataBean field when the code is typed, so the captcha goes with
                    // the latest submitted phone.
                    requestVerifyCode(dataBean, code);
                }

                @Override
                public void onEmptyInput() {
                    // Empty input sends nothing and shows the account_forget_code_hit hint.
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

    private void showCodeDialog() {
        // Same lazy build as showVerifyCodeDialog, kept in codeDialog and sending through
        // sendVerifyCode with userData.
        if (codeDialog == null) {
            codeDialog = new VerifyCodeDialog(this);
            codeDialog.setOnCodeListener(new VerifyCodeDialog.OnCodeListener() {
                @Override
                public void onCodeSubmitted(String code) {
                    if (isWithinInterval(500L)) {
                        return;
                    }

                    if (!NetworkUtils.isNetworkAvailable(OpenAccountRegisterActivity.this)) {
                        showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountRegisterActivity.this, "account_common_network_no")));
                        return;
                    }

                    sendVerifyCode(userData, code);
                }

                @Override
                public void onEmptyInput() {
                    showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountRegisterActivity.this, "account_forget_code_hit")));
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

    private void dismissVerifyCodeDialog() {
        // verifyCodeDialog stays null until a 10114 code arrives.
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
     * The typed phone is returned only when the handler is a LoginController; finish() always runs.
     */
    private void finishWithPhone() {
        // getPhone gives the field's current text, not defaultPhone, so edits made on this screen
        // go back to the caller.
        if (formHandler != null && formHandler instanceof LoginController) {
            String phone = ((LoginController) formHandler).getPhone();
            Intent data = new Intent();
            data.putExtra("EXTRA_PHONE", phone);
            // RESULT_OK is set even when the typed phone is empty.
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private void finishWithResult() {
        // Same as finishWithPhone, written with Activity.RESULT_OK.
        if ((formHandler != null) && (formHandler instanceof LoginController)) {
            String phone = ((LoginController) formHandler).getPhone();
            Intent data = new Intent();
            data.putExtra("EXTRA_PHONE", phone);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    /**
     * Back is consumed here, so the default back handling does not finish the screen without the
     * result. Other keys go to the superclass.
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
     * Back handling as in onKeyDown, finishing through finishWithResult.
     */
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
