/*
 * Runs a password-reset screen where the user enters a phone number and an image captcha.
 * CaptchaController reloads the captcha on every resume and after each server error code. On
 * submit, a confirm dialog offers two choices. The first posts a reset_password verification code
 * request, tagged status 2, which leads to startVerifyPhone. The second posts an appeal check,
 * tagged status 3, whose success opens the complaint screen with the returned appeal token. A
 * passwordType of 2 changes the title and turns the message link into a jump to the SMS screen
 * (request code 258), whose returned phone refills the form. Back, the title back action and the
 * default link all return the entered phone as a result. Methods ending in 2 repeat this with
 * resource ids looked up by name.
 */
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
import com.renvozo.library.openaccount.form.CaptchaController;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.PhoneFormHelper;
import com.renvozo.library.openaccount.network.ActivityHttpCallback;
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
import com.renvozo.library.openaccount.widget.toast.MessageBar;

/**
 * Acts as the click listener for the message link and as the AuthenticationView that the form, the
 * captcha controller and both HTTP callbacks report to.
 */
public class OpenAccountForgetActivity extends OpenAccountCodeBaseActivity implements View.OnClickListener, AuthenticationView {
    /**
     * Loads the captcha into the image view; onResume reloads it, onErrorCode reloads it, and
     * onDestroy cancels any load still running.
     */
    private CaptchaController codeRefresher;
    /**
     * Prefills the phone field in initViews when it is not empty.
     */
    private String defaultPhone;
    private CommonDialog smsDialog;
    /**
     * Set on every onSubmit, even to null and even when there is no network; the dialog buttons
     * and onUserResponse read it at click time or reply time.
     */
    private OpenAccountDataBean userData;
    /**
     * Receives replies from the appeal check, separately from the inherited requestCallback used
     * for the verification code request.
     */
    private ApplyCallback applyCallback;
    /**
     * 用户密码状态，默认 1；2 表示手机号未设置密码
     */
    private int passwordType = 1;

    /**
     * The first flow uses the literal strings "default_phone", "type_password" and "EXTRA_PHONE",
     * which equal these constants, so a change here must be matched in both places.
     */
    private static final String EXTRA_DEF_PHONE = "default_phone";

    private static final String EXTRA_PHONE = "EXTRA_PHONE";
    private static final String EXTRA_PASSWORD_TYPE = "type_password";

    /**
     * Filled only by initData2 and used by initViews2 to prefill the phone field.
     */
    private String phone;
    private CommonDialog dialog;
    /**
     * The form data for the second flow, read by showPhoneConfirmDialog's buttons and by
     * onUserResponse2.
     */
    private OpenAccountDataBean accountData;

    /**
     * A negative requestCode starts the screen plainly; 0 or more starts it for a result.
     */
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
    void initData() {
        defaultPhone = getIntent().getStringExtra("default_phone");
        // Defaults to 1 when the extra is missing.
        passwordType = getIntent().getIntExtra("type_password", 1);
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_forget_activity);
    }

    @Override
    void initViews() {
        TextView messageTv = (TextView) findViewById(R.id.account_forget_message_tv);
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_forget_back_layout);
        // For type 2 the title shows the "no password set" text, and the link points to the SMS
        // flow.
        if (passwordType == 2) {
            titleLayout.setTitle(getResources().getString(R.string.account_login_phone_no_password_set));
            messageTv.setText(Html.fromHtml(getResources().getString(R.string.account_forget_back_sms)));
            messageTv.setOnClickListener(this);
        } else {
            messageTv.setText(Html.fromHtml(getResources().getString(R.string.account_forget_back)));
            messageTv.setOnClickListener(this);
        }
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(R.id.account_forget_country_code_tv));
        Button btn = (Button) findViewById(R.id.account_forget_btn);
        AccountClearEditText cet = (AccountClearEditText) findViewById(R.id.account_forget_phone_et);
        // An empty or null defaultPhone leaves the field as the layout defines it.
        if (!TextUtils.isEmpty(defaultPhone)) {
            cet.setText(defaultPhone);
        }
        AccountClearEditText captureEt = (AccountClearEditText) findViewById(R.id.account_forget_capture_et);
        // The helper watches the phone input and the captcha input together with the button, and
        // calls onSubmit on this listener.
        formHandler = new PhoneFormHelper(this, cet.getInputView(), captureEt.getInputView(), btn, countryCodeSelector);
        formHandler.setListener(this);
        requestCallback = new OpenAccountBaseActivity.UserCallback(this);
        applyCallback = new ApplyCallback(this);
        ImageView disableCaptureIv = (ImageView) findViewById(R.id.account_forget_code_refresh_iv);
        TextView disableCaptureTv = (TextView) findViewById(R.id.account_forget_refresh_tv);
        disableCaptureTv.setOnClickListener(this);
        // The captcha controller gets the captcha input as well, so it can work alongside what the
        // user types.
        codeRefresher = new CaptchaController(this, disableCaptureIv, disableCaptureTv, captureEt.getInputView());
        codeRefresher.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, which includes coming back from the SMS or complaint screens,
        // so the captcha is fresh each time.
        codeRefresher.loadCaptcha();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.account_forget_message_tv) {
            if (passwordType == 2) {
                if (formHandler != null && formHandler instanceof PhoneFormHelper) {
                    // 258 is the request code that onActivityResult checks for to read the phone
                    // sent back.
                    OpenAccountSMSActivity.startSms(this, ((PhoneFormHelper) formHandler).getPhone(), 258);
                }
            } else {
                finishWithPhone();
            }
        }
    }

    /**
     * Order: debounce, store the data, check the network, then check for null. With no network a
     * null bean produces the network message, not the data-lost one.
     */
    @Override
    public void onSubmit(OpenAccountDataBean data) {
        if (isWithinInterval(500L)) {
            return;
        }
        this.userData = data;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        if (data != null) {
            // Nothing is sent yet; the request is only made after the user picks a button in the
            // dialog.
            showSmsConfirmDialog(data.getCountryCode(), data.getPhone(), data.getCode());
        } else {
            showToast(getResources().getString(R.string.account_common_data_lost));
        }
    }

    @Override
    public void onError(String msg) {
        showToast(msg);
    }

    @Override
    protected void onDestroy() {
        // Cancels a captcha load that may still be running before the activity is torn down.
        if (codeRefresher != null) {
            codeRefresher.cancelLoad();
        }
        super.onDestroy();
        dismissSmsDialog();
        MessageBar.clear(this);
    }

    @Override
    protected boolean canFinish() {
        finishWithPhone();
        return false;
    }


    @Override
    public void showToast(final String msg) {
        // Null or empty messages, such as a blank server message, show nothing.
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
     * Every non-zero error code reloads the captcha on the UI thread; the apply callbacks call
     * this right after showing the server message.
     */
    @Override
    public void onErrorCode(int code) {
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
    public void onUserResponse(OpenAccountUserResponse response, int type) {
        // 2 is the status set in sendTextVerifyCode; the verify step reads the phone and country
        // code saved by onSubmit.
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
        // A null response does nothing; status 3 comes from checkApply, and -1 opens the complaint
        // screen without waiting for a result.
        if (response != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == 3) {
                        OpenAccountComplainActivity.launch(OpenAccountForgetActivity.this, response.getAppeal_token(), -1);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * showLoading runs on the calling thread before the request is handed to the executor;
     * onRequestFinished hides it.
     */
    private void sendTextVerifyCode(final String countryCode, final String phone, final String code) {
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountForgetActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .setCaptcha(code)
                        .setPurpose("reset_password");
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/text_verify_code.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                // Tags the reply so that onUserResponse receives type 2.
                requestCallback.setStatus(2);
                RequestParams head = new RequestParams();
                new RequestBuilder(head).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountForgetActivity.this));
                requester.post(url, params.toMap(), head.toMap(), requestCallback);
            }
        });
    }

    /**
     * The message is account_sms_tips formatted with the country code and the phone. The buttons
     * read userData when tapped rather than these parameters. Each call builds a new dialog and
     * replaces smsDialog with it.
     */
    private void showSmsConfirmDialog(String countryCode, String phone, String code) {
        String text = String.format(getResources().getString(R.string.account_sms_tips), countryCode, phone);
        smsDialog = new AlertDialog2.Builder(this).setTitle(R.string.account_phone_dialog_title)
                .setMessage(text)
                .setPositiveButton(R.string.account_common_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (userData != null) {
                            sendTextVerifyCode(userData.getCountryCode(), userData.getPhone(), userData.getCode());
                        }
                    }
                }).setNegativeButton(R.string.account_forget_phone_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (userData != null) {
                            // Starts the appeal check instead of sending a code, which leads to
                            // the complaint screen on success.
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

    /**
     * The phone is only put in the result when the form is a PhoneFormHelper; otherwise the screen
     * finishes with no result set.
     */
    private void finishWithPhone() {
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
        // Back is consumed so the phone is always returned; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithPhone();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request code 258 with a non-null phone updates the form.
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

    /**
     * Sends phone, country code and appeal type 2 to check_apply, with the device token in the
     * headers and an empty access token.
     */
    private void checkApply(final String countryCode, final String phone) {
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountForgetActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .appealType(2);
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/users_safety/check_apply.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                // Status 3 is what onApplyResponse checks before opening the complaint screen.
                applyCallback.setStatus(3);
                RequestParams head = new RequestParams();
                new RequestBuilder(head).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountForgetActivity.this));
                requester.post(url, params.toMap(), head.toMap(), applyCallback);
            }
        });
    }

    /**
     * Static, so it reaches the screen through getActivity, which can be null and is checked. A
     * null meta does nothing. A meta code of 0 passes the response and the status on to
     * onApplyResponse; any other code shows the server message and then reports the code.
     */
    private static class ApplyCallback extends ActivityHttpCallback<OpenAccountApplyRoot> {
        private ApplyCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int code, @NonNull OpenAccountApplyRoot response) {
            // The base handling runs first, before the meta is inspected.
            super.onResult(code, response);
            OpenAccountMeta meta = response.getMeta();
            if (meta != null) {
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

    void initData2() {
        // Reads the same extras as initData through the constants.
        phone = getIntent().getStringExtra(EXTRA_DEF_PHONE);
        passwordType = getIntent().getIntExtra(EXTRA_PASSWORD_TYPE, 1);
    }

    void initLayout2() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_forget_activity"));
    }

    /**
     * Same wiring as initViews, but with ids resolved by name and the phone taken from the phone
     * field.
     */
    void initViews2() {
        //将回退变成链接
        TextView textView = findViewById(ResourceUtils.getViewId(this, "account_forget_message_tv"));
        titleLayout = findViewById(ResourceUtils.getViewId(this, "account_forget_back_layout"));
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
        // The form is stored in the inherited formHandler field, which is why later code checks its
        // type with instanceof before calling getPhone or setPhone.
        formHandler = new PhoneFormHelper(this, phoneFatherView.getInputView(),
                codeFatherView.getInputView(), btn, countryCodeSelector);
        formHandler.setListener(this);

        //设置callback
        requestCallback = new UserCallback(this);
        // Built from ApplyCallback, so appeal replies use the same meta handling in both flows.
        applyCallback = new ApplyCallback(this);
        // 验证码初始化
        ImageView codeView = findViewById(ResourceUtils.getViewId(this, "account_forget_code_refresh_iv"));
        TextView refreshView = findViewById(ResourceUtils.getViewId(this, "account_forget_refresh_tv"));
        refreshView.setOnClickListener(this);
        codeRefresher = new CaptchaController(this, codeView, refreshView, codeFatherView.getInputView());
        codeRefresher.setListener(this);

    }

    protected void onResume2() {
        // Same as onResume: every resume reloads the captcha.
        super.onResume();
        codeRefresher.loadCaptcha();
    }

    public void onClick2(View v) {
        // Compares against the id looked up by name, which should equal the R id used in onClick.
        if (v.getId() == ResourceUtils.getViewId(this, "account_forget_message_tv")) {
            if (passwordType == 2) {
                if (formHandler != null && formHandler instanceof PhoneFormHelper) {
                    OpenAccountSMSActivity.startSms(this, ((PhoneFormHelper) formHandler).getPhone(), 258);
                }
            } else {
                finishWithPhone();
            }
        }
    }

    /**
     * Same checks as onSubmit, in the same order: debounce, store, network check, then null check.
     */
    public void onSubmit2(OpenAccountDataBean accountData) {
        if (isWithinInterval(500L)) {
            return;
        }

        // Kept here because the dialog buttons and onUserResponse2 read accountData later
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

    public void onError2(String error) {
        showToast(error);
    }

    /**
     * Dismisses the dialog field used by the second flow rather than smsDialog.
     */
    protected void onDestroy2() {
        if (codeRefresher != null) {
            codeRefresher.cancelLoad();
        }
        super.onDestroy();
        dismissDialog();
        MessageBar.clear(this);
    }

    protected boolean canFinish2() {
        finishWithPhone();
        return false;
    }

    /**
     * Ignores null or empty messages, the same as showToast.
     */
    public void showToast2(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountForgetActivity.this, message, ResourceUtils.getViewId(OpenAccountForgetActivity.this, "account_common_message_fl"));
            }
        });

    }

    public void onErrorCode2(int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (codeRefresher != null) {
                    codeRefresher.loadCaptcha();
                }
            }
        });
    }

    public void onUserResponse2(OpenAccountUserResponse response, int requestCode) {
        // Matches the status 2 set in requestTextVerifyCode.
        if (requestCode == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( accountData != null) {
                        // The empty string and -1 are passed as they stand; the first argument 1
                        // selects the flow kind inside startVerifyPhone.
                        startVerifyPhone(1, accountData.getPhone(), accountData.getCountryCode(), "", -1);
                    } else {
                        showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountForgetActivity.this, "account_common_data_lost")));
                    }
                }
            });
        }
    }

    /**
     * Uses start rather than launch; both put the token under "appeal_token" and start plainly for
     * -1.
     */
    public void onApplyResponse2(final OpenAccountApplyResponse response, final int requestCode) {
        if (response != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (requestCode == 3) {
                        OpenAccountComplainActivity.start(OpenAccountForgetActivity.this, response.getAppeal_token(), -1);
                    }
                }
            });
        }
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
     * Runs on a background thread. Setting the request code to 2 before sending is what
     * onUserResponse2 uses to tell this reply apart.
     */
    private void requestTextVerifyCode(final String countryCode, final String phone, final String code) {
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams textVerifyParams = new RequestParams();
                new RequestBuilder(textVerifyParams)
                        .addCommonParams(OpenAccountForgetActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .setCaptcha(code)
                        .setPurpose("reset_password");
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/text_verify_code.json";
                final HttpRequester request = HttpRequesterFactory.create(url);
                requestCallback.setStatus(2);
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountForgetActivity.this));
                request.post(url, textVerifyParams.toMap(),
                        params.toMap(), requestCallback);
            }
        });
    }

    /**
     * mcc is the country code shown in the message; the buttons read accountData when tapped.
     */
    private void showPhoneConfirmDialog(final String mcc, String phone, String code) {

        String sureMessage = String.format(getResources().getString(ResourceUtils.getStringId(this, "account_sms_tips")), mcc, phone);
        dialog = new AlertDialog2.Builder(this)
                .setTitle(ResourceUtils.getStringId(this, "account_phone_dialog_title"))
                .setMessage(sureMessage)
                .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Only the dialog field is dismissed; smsDialog belongs to the first flow.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // Returns the entered phone to the caller before finishing
    private void finishWithPhone2() {
        // Uses the EXTRA_PHONE constant, whose value equals the literal used in finishWithPhone.
        if (formHandler != null && formHandler instanceof PhoneFormHelper) {
            String phone = ((PhoneFormHelper)formHandler).getPhone();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PHONE, phone);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        // Calls finishWithPhone, which returns the phone the same way finishWithPhone2 does.
        if (keyCode == event.KEYCODE_BACK) {
            finishWithPhone();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onActivityResult2(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three checks are combined into one condition, with the same effect as the nested
        // checks in onActivityResult.
        if (requestCode == 258
                && resultCode == RESULT_OK
                && data != null) {
            // 跳转回来获取数据更新界面
           String phone = data.getStringExtra(EXTRA_PHONE);
            if (phone != null
                    && formHandler != null
                    && formHandler instanceof PhoneFormHelper) {

                ((PhoneFormHelper) formHandler).setPhone(phone);
            }
        }
    }

    /**
     * Builds the same request as checkApply and posts it through applyCallback.
     */
    private void requestAppealCheck(final String countryCode, final String phone) {
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams textVerifyParams = new RequestParams();
                new RequestBuilder(textVerifyParams)
                        .addCommonParams(OpenAccountForgetActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .appealType(2);
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/users_safety/check_apply.json";
                final HttpRequester request = HttpRequesterFactory.create(url);
                // Status 3 is what onApplyResponse2 checks before opening the complaint screen.
                applyCallback.setStatus(3);

                RequestParams params = new RequestParams();
                new RequestBuilder(params).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountForgetActivity.this));
                request.post(url, textVerifyParams.toMap(),
                        params.toMap(), applyCallback);
            }
        });
    }

    /**
     * Has the same meta handling as ApplyCallback: code 0 forwards the response and status, while
     * any other code shows the message and reports the code.
     */
    private static class ApplyCallback2 extends ActivityHttpCallback<OpenAccountApplyRoot> {
        private ApplyCallback2(OpenAccountBaseActivity activity) {
            super(activity);
        }

        /**
         * 服务端请求有响应，不一定成功
         *
         * @param requestCode 请求code
         * @param responseObj 响应数据
         */
        @Override
        public void onResult(int requestCode, @NonNull OpenAccountApplyRoot responseObj) {
            super.onResult(requestCode, responseObj);
            OpenAccountMeta meta = responseObj.getMeta();
            if (meta != null) {
                if (meta.getCode() != 0) {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.showToast(meta.getMsg());
                        activity.onErrorCode(meta.getCode());
                    }
                } else {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null) {
                        activity.onApplyResponse(responseObj.getResponse(), getStatus());
                    }
                }
            }
        }
    }

}
