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

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountApplyResponse;
import com.renvozo.library.openaccount.bean.OpenAccountApplyRoot;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountRegisterBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.SmsInputHandler;
import com.renvozo.library.openaccount.form.TimeCounter;
import com.renvozo.library.openaccount.network.ActivityHttpCallback;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.CodeDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.message.MessageBar;

import java.util.List;

public class OpenAccountVerifyPhoneActivity extends OpenAccountBaseActivity implements
        View.OnClickListener, TimeCounter.Listener, AuthenticationView {
    private AlertDialog2 exitDialog;
    private TimeCounter timeCounter;
    private CodeDialog codeDialog;
    private ApplyCallback applyCallback;

    // 1: reset password, 2: login by message code, 3: register
    private int from = 3;

    private String phone;
    private String country;

    private String password;
    private OpenAccountDataBean dataBean;
    private RegisterCallback registerCallback;

    /**
     * A negative requestCode starts the screen without waiting for a result.
     */
    public static void start(Activity from, int type, String phone, String country, String
            password, int requestCode) {
        Intent intent = new Intent(from, OpenAccountVerifyPhoneActivity.class);
        intent.putExtra("EXTRA_FROM", type);
        intent.putExtra("EXTRA_PHONE", phone);
        intent.putExtra("EXTRA_COUNTRY", country);
        intent.putExtra("EXTRA_PASSWORD", password);
        if (requestCode >= 0) {
            from.startActivityForResult(intent, requestCode);
        } else {
            from.startActivity(intent);
        }

    }

    @Override
    void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            this.from = intent.getIntExtra("EXTRA_FROM", 3);
            this.phone = intent.getStringExtra("EXTRA_PHONE");
            this.country = intent.getStringExtra("EXTRA_COUNTRY");
            this.password = intent.getStringExtra("EXTRA_PASSWORD");
            if (this.phone == null) {
                this.phone = "";
            }
            if (this.country == null) {
                this.country = "+86";
            }
        }
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_verify_phone_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_phone_back_layout);
        // The tips string is formatted with country then phone and read as HTML, so both values
        // land inside the markup.
        Spanned spanned = Html.fromHtml(String.format(getResources().getString(R.string.account_phone_tips), country, phone));
        TextView mHeadTipsTV = (TextView) findViewById(R.id.account_phone_tips_tv);
        mHeadTipsTV.setText(spanned);
        findViewById(R.id.account_phone_message_tv).setOnClickListener(this);

        AccountClearEditText input = (AccountClearEditText) findViewById(R.id.account_phone_phone_et);
        Button submit = (Button) findViewById(R.id.account_phone_btn);
        formHandler = new SmsInputHandler(this, input.getInputView(), submit);
        formHandler.setListener(this);

        TextView textView = (TextView) findViewById(R.id.account_phone_time_tv);
        timeCounter = new TimeCounter(this, textView);
        timeCounter.setListener(this);
        requestCallback = new ActivityCallback(this);
        applyCallback = new ApplyCallback(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_phone_message_tv) {
            // Taps less than 500 ms apart are ignored, so a double tap does not send two requests.
            if (isWithinInterval(500)) {
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showToast(getResources().getString(R.string.account_common_network_no));
                return;
            }
            // The message link checks for a pending apply with action 2; only a successful reply
            // with status 3 opens the complaint screen.
            checkApply(country, phone);
        }
    }

    @Override
    protected boolean canFinish() {
        showExitDialog();
        return false;
    }

    @Override
    public void onDataSubmit(OpenAccountDataBean dataBean) {
        // Kept so later callbacks can read the sms code after the request finishes.
        this.dataBean = dataBean;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        showLoading();
        // The flow picks the request: 1 checks the sms code before setting a password, 2 logs in
        // with the code, and anything else checks registration first.
        if (from == 1) {
            verifySmsCode(this.dataBean);
        } else if (from == 2) {
            // Passing from as the status means dispatchRequest fetches the token for 2 and checks
            // registration for 3; any other value sends nothing after showLoading.
            dispatchRequest(this.dataBean, "phone_login_by_login_verify_code", from);
        } else {
            dispatchRequest(dataBean, "phone", from);
        }
    }

    @Override
    public void onErrorMessage(String errorMessage) {
        showToast(errorMessage);
    }

    @Override
    protected void onDestroy() {
        // Dialogs, the countdown and the message bar are released here so none of them outlive the
        // activity.
        super.onDestroy();
        dismissExitDialog();
        dismissCodeDialog();
        if (timeCounter != null) {
            timeCounter.release();
        }
        MessageBar.dismiss(this);
    }

    @Override
    public void onResend() {
        if (isWithinInterval(500)) {
            return;
        }
        requestVerifyCode("");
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
    public void showToast(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountVerifyPhoneActivity.this, message, R.id.account_common_message_fl);
            }
        });
    }

    @Override
    public void onErrorCode(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 10114) {
                    showCodeDialog();
                } else {
                    if (code == 20162 && timeCounter != null) {
                        timeCounter.reset();
                    }
                    if (code == 24001) {
                        if (codeDialog != null && codeDialog.isShowing()) {
                            codeDialog.showErrorState();
                        }
                    } else {
                        if (codeDialog != null) {
                            codeDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse userResponse, int status) {
        dismissCodeDialog();
        // status 2: verification code sent, status 1: login or sms code verified
        if (status == 2) {
            if (timeCounter != null) {
                timeCounter.start();
            }
        } else if (status == 1) {
            // Reset password (1) moves to the set-password screen with the verified sms code;
            // login (2) and register log the user in when a response is present.
            if (from == 2) {
                if (userResponse != null) {
                    handleUserLogin(userResponse);
                }
            } else if (from == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OpenAccountSetPassWordActivity.start(OpenAccountVerifyPhoneActivity.this, phone, country,
                                dataBean.getSms(), -1);
                    }
                });
            } else if (userResponse != null) {
                handleUserLogin(userResponse);
            }
        }
    }

    @Override
    public void onApplyResponse(final OpenAccountApplyResponse response, final int status) {
        if (response != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == 3) {
                        OpenAccountComplainActivity.launch(OpenAccountVerifyPhoneActivity.this,
                                response.getAppeal_token(),
                                -1);
                    }
                }
            });
        }
    }

    @Override
    public void onAuthResponse(final OpenAccountRegisterBean.Response response, final int status) {
        // An unregistered phone goes straight to the token request with source "phone"; a
        // registered one opens the register-main screen only when the callback was tagged with
        // status 3 and a data bean exists.
        if (response != null) {
            boolean registered = response.getIs_registered() == 1;
            if (!registered) {
                requestAccessToken(dataBean, "phone");
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 3 && dataBean != null) {
                            OpenAccountRegisterBean.User user = response.getUser();
                            OpenAccountRegisterMainActivity.startRegisterMain(OpenAccountVerifyPhoneActivity.this, phone
                                    , country, dataBean.getSms(), user.getAvatar(), user.getScreen_name(), -1);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean isDialogBlocking() {
        return backHandled;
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

    private void handleUserLogin(@NonNull final OpenAccountUserResponse userResponse) {
        // When the server asks for the user info form, the response and the joined info strings
        // are saved and the information screen opens in place of this one.
        if (userResponse.getShow_user_info_form()) {
            DeviceUtils.saveUserResponse(this, userResponse);
            List<String> userInfoList = userResponse.getString();
            if (userInfoList != null && !userInfoList.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // The list items are joined with no separator.
                for (String p : userInfoList) {
                    sb.append(p);
                }

                DeviceUtils.saveUserInfoJson(this, sb.toString());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenAccountInformationActivity.start(OpenAccountVerifyPhoneActivity.this, userResponse
                                    .getAccess_token
                                            (),
                            userResponse.getUid(), phone, -1);
                    finish();
                }
            });
        } else {
            // Without the form, the login is stored, the phone is remembered and the success
            // callback runs on the UI thread.
            AccountStorage.saveLoginResponse(this, userResponse);
            DeviceUtils.saveLastPhone(this, phone);//保存phone
            backHandled = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountCallbackHolder.notifySuccess();
                }
            });
        }
    }

    /**
     * Runs off the UI thread through ExecutorUtils.execute2, and only statuses 2 and 3 send a
     * request.
     */
    private void dispatchRequest(final OpenAccountDataBean dataBean, final String source, final int status) {
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                if (status == 2) {
                    requestAccessToken(dataBean, source);
                } else if (status == 3) {
                    checkPhoneRegistered(dataBean);
                }
            }
        });
    }

    /**
     * Called from a worker thread; the reply arrives in RegisterCallback with status 3 and goes on
     * to onAuthResponse.
     */
    private void checkPhoneRegistered(final OpenAccountDataBean dataBean) {
        RequestParams params = new RequestParams();
        RequestBuilder builder = new RequestBuilder(params);
        builder.withContext(this).withPhone(phone).withCountry(country)
                .withSms(dataBean.getSms());
        String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/common/is_phone_registered.json";
        HttpRequester requester = HttpRequesterFactory.create(url);
        RequestParams header = new RequestParams();
        RequestBuilder headerBuilder = new RequestBuilder(header);
        headerBuilder.withDevice("", DeviceUtils.getDeviceId(this));
        registerCallback = new RegisterCallback(this);
        // Status 3 is what lets onAuthResponse open the register-main screen.
        registerCallback.setStatus(3);
        requester.post(url, params.toHashMap(), header.toHashMap(), registerCallback);
    }

    /**
     * Sends the password from the intent together with the sms code; source names the login kind
     * for the server.
     */
    private void requestAccessToken(final OpenAccountDataBean dataBean, final String source) {
        RequestParams params = new RequestParams();
        RequestBuilder builder = new RequestBuilder(params);
        builder.withContext(this).withPhone(phone).withCountry(country)
                .withPassword(password).withSms(dataBean.getSms()).withSource(source);
        String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "/oauth/access_token.json?oauth_grant_type=sdk";
        HttpRequester requester = HttpRequesterFactory.create(url);
        RequestParams header = new RequestParams();
        RequestBuilder headerBuilder = new RequestBuilder(header);
        headerBuilder.withDevice("", DeviceUtils.getDeviceId(this));
        // Status 1 makes onUserResponse treat the reply as a finished login or verification.
        requestCallback.setStatus(1);
        requester.post(url, params.toHashMap(), header.toHashMap(), requestCallback);
    }

    private void verifySmsCode(final OpenAccountDataBean dataBean) {
        // Verifying the sms code uses the shared callback with status 1, so success leads to the
        // set-password screen.
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                RequestBuilder builder = new RequestBuilder(params);
                builder.withContext(OpenAccountVerifyPhoneActivity.this)
                        .withPhone(phone).withCountry(country).withSms(dataBean.getSms());
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/common/verify_sms_code.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                RequestParams header = new RequestParams();
                RequestBuilder headerBuilder = new RequestBuilder(header);
                headerBuilder.withDevice("", DeviceUtils.getDeviceId(OpenAccountVerifyPhoneActivity
                        .this));
                requestCallback.setStatus(1);
                requester.post(url, params.toHashMap(), header.toHashMap(), requestCallback);
            }
        });
    }

    /**
     * An empty code asks for a plain resend; a non-empty code is the one typed into the code
     * dialog after the server replied with 10114.
     */
    private void requestVerifyCode(final String code) {
        showLoading();
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                // The type follows from: 1 gives "reset_password", 2 gives an empty type, and all
                // other values give "register", the only type also sent with mode 1.
                String type = "register";
                if (from == 1) {
                    type = "reset_password";
                } else if (from == 2) {
                    type = "";
                }
                RequestParams params = new RequestParams();
                RequestBuilder builder = new RequestBuilder(params);
                if ("register".equals(type)) {
                    builder.withContext(OpenAccountVerifyPhoneActivity.this)
                            .withPhone(phone).withCountry(country).withType(type).withMode(1).withCode(code);
                } else {
                    builder.withContext(OpenAccountVerifyPhoneActivity.this)
                            .withPhone(phone).withCountry(country).withType(type).withCode(code);
                }

                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState())
                        + "internal/common/text_verify_code.json";
                // Login by message code uses its own endpoint; the other flows share
                // text_verify_code.json.
                if (from == 2) {
                    url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/common/login_verify_code.json";
                }
                RequestParams header = new RequestParams();
                RequestBuilder headerBuilder = new RequestBuilder(header);
                headerBuilder.withDevice("", DeviceUtils.getDeviceId(OpenAccountVerifyPhoneActivity
                        .this));
                HttpRequester requester = HttpRequesterFactory.create(url);
                // Status 2 makes onUserResponse start the countdown once the code has been sent.
                requestCallback.setStatus(2);
                requester.post(url, params.toHashMap(), header.toHashMap(), requestCallback);
            }
        });
    }

    private void showExitDialog() {
        // Built once and reused; it cannot be cancelled, and the wait button only closes it.
        if (exitDialog == null) {
            exitDialog = new AlertDialog2.Builder(this)
                    .setMessage(getResources().getString(R.string.account_phone_dialog_message))
                    .setPositiveButton(R.string.account_phone_dialog_btn_back, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(R.string.account_phone_dialog_btn_wait, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false).create();
        }
        exitDialog.show();
    }

    private void dismissExitDialog() {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    private void showCodeDialog() {
        // The listener is set once when the dialog is made; each submit is throttled and needs a
        // network before it asks for a new code.
        if (codeDialog == null) {
            codeDialog = new CodeDialog(this);
            codeDialog.setListener(new CodeDialog.Listener() {
                @Override
                public void onSubmit(String code) {
                    if (isWithinInterval(500)) {
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(OpenAccountVerifyPhoneActivity.this)) {
                        showToast(getResources().getString(R.string.account_common_network_no));
                        return;
                    }
                    requestVerifyCode(code);
                }

                @Override
                public void onForgetCode() {
                    showToast(getResources().getString(R.string.account_forget_code_hit));
                }

                @Override
                public void onError(String error) {
                    showToast(error);
                }
            });
        }

        // Focus is cleared before the dialog shows.
        clearFocus2();
        codeDialog.show();
    }


    private void dismissCodeDialog() {
        if (codeDialog != null) {
            codeDialog.dismiss();
        }
    }

    private void checkApply(final String country, final String phone) {
        // Loading shows on the calling thread; the request itself runs on a worker.
        showLoading();
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                RequestBuilder builder = new RequestBuilder(params);
                builder.withContext(OpenAccountVerifyPhoneActivity.this)
                        .withPhone(phone).withCountry(country)
                        .withAction(2);
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/users_safety/check_apply.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                applyCallback.setStatus(3);

                RequestParams header = new RequestParams();
                RequestBuilder headerBuilder = new RequestBuilder(header);
                headerBuilder.withDevice("", DeviceUtils.getDeviceId(OpenAccountVerifyPhoneActivity.this));
                requester.post(url, params.toHashMap(), header.toHashMap(), applyCallback);
            }
        });
    }

    /**
     * A non-zero meta code shows the server message and goes through onErrorCode; code 0 hands the
     * response to onApplyResponse. A missing meta is ignored.
     */
    private static class ApplyCallback extends ActivityHttpCallback<OpenAccountApplyRoot> {

        private ApplyCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int responseCode, @NonNull OpenAccountApplyRoot data) {
            super.onResult(responseCode, data);
            // Nothing happens once the activity is gone, because getActivity returns null then.
            OpenAccountMeta meta = data.getMeta();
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
                        activity.onApplyResponse(data.getResponse(), getStatus());
                    }
                }
            }
        }
    }

    /**
     * Handles the registration check like ApplyCallback, but success goes to onAuthResponse.
     */
    private static class RegisterCallback extends ActivityHttpCallback<OpenAccountRegisterBean> {

        private RegisterCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int responseCode, @NonNull OpenAccountRegisterBean data) {
            super.onResult(responseCode, data);
            OpenAccountMeta meta = data.getMeta();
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
                        activity.onAuthResponse(data.getResponse(), getStatus());
                    }
                }
            }
        }
    }
}
