/*
 * Runs the SMS-code step of an account flow chosen by the launch value from: flow 1 checks the
 * code and then opens the set-password screen, flow 2 asks for an access token with the code, and
 * any other value, 3 by default, first asks whether the phone is registered. initData reads the
 * launch extras and initViews wires the code form, the resend countdown and the request callbacks,
 * so both must run before any request is made. Most requests are built with RequestBuilder inside
 * a task handed to ExecutorUtils.execute and posted through an HttpRequester. Each posts with a
 * callback whose request type is set just before posting, and the answer comes back through
 * onUserResponse, onAuthResponse, onApplyResponse or onErrorCode. Work that touches views is
 * posted with runOnUiThread, and leaving the screen always goes through a confirmation dialog.
 */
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
import com.renvozo.library.openaccount.form.CountdownController;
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
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.VerifyCodeDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

import java.util.List;

/**
 * Acts as its own click listener, resend listener and AuthenticationView, so the form handler, the
 * countdown controllers and the request callbacks all call back into this one instance.
 */
public class OpenAccountVerifyPhoneActivity extends OpenAccountBaseActivity implements
        View.OnClickListener, CountdownController.ResendListener, AuthenticationView {
    /**
     * Built on first use by showExitDialog or showExitDialog2 and then reused; onDestroy and
     * onDestroy2 dismiss it.
     */
    private AlertDialog2 exitDialog;
    /**
     * Countdown on the resend text, created in initViews and used by onErrorCode and
     * onUserResponse; onDestroy cancels its timers.
     */
    private CountdownController timeCounter;
    /**
     * Code-entry dialog opened when a request fails with code 10114; showCodeDialog creates it
     * once and later failures reuse it.
     */
    private VerifyCodeDialog codeDialog;
    /**
     * Reused for every appeal check; checkApply and checkAppeal set its request type to 3 just
     * before posting.
     */
    private ApplyCallback applyCallback;

    // 1: reset password, 2: login by message code, 3: register
    private int from = 3;

    /**
     * When an intent is present, a missing extra becomes an empty string, so this is not null when
     * the tip is formatted or a request is built.
     */
    private String phone;
    /**
     * Country calling code sent with every request; a missing extra falls back to +86.
     */
    private String country;

    /**
     * Only requestAccessToken sends it. No default is applied, so it stays null when the extra is
     * absent.
     */
    private String password;
    /**
     * Last submitted form. onSubmit stores it before any network check, and later answers read the
     * SMS code from here, so it must be set before a type 1 or type 3 answer arrives.
     */
    private OpenAccountDataBean dataBean;
    /**
     * A new instance replaces it on every registration check.
     */
    private RegisterCallback registerCallback;
    /**
     * Counterpart of timeCounter for the methods ending in 2: initViews2 creates it, and
     * onErrorCode2, onUserResponse2 and onDestroy2 use it.
     */
    private CountdownController countdownTimer;
    /**
     * Dialog that showCaptchaDialog builds once and that the methods ending in 2 refresh or
     * dismiss.
     */
    private VerifyCodeDialog captchaDialog;

    /**
     * Packs the flow type, phone, country code and password under the EXTRA_ keys that initData
     * reads. A requestCode of 0 or more starts the screen for a result; a negative one, such as
     * -1, starts it plainly and no result comes back.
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

    /**
     * 启动验证手机界面，requestCode >= 0 时以startActivityForResult启动
     */
    public static void start2(Activity activity, int from, String phone, String country, String password, int requestCode) {
        // Uses the same extra keys as start, so initData and initData2 read either launch the same
        // way.
        Intent intent = new Intent(activity, OpenAccountVerifyPhoneActivity.class);
        intent.putExtra("EXTRA_FROM", from);
        intent.putExtra("EXTRA_PHONE", phone);
        intent.putExtra("EXTRA_COUNTRY", country);
        intent.putExtra("EXTRA_PASSWORD", password);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing EXTRA_FROM falls back to 3, so onSubmit sends such a launch through the
            // registration check.
            this.from = intent.getIntExtra("EXTRA_FROM", 3);
            this.phone = intent.getStringExtra("EXTRA_PHONE");
            this.country = intent.getStringExtra("EXTRA_COUNTRY");
            this.password = intent.getStringExtra("EXTRA_PASSWORD");
            // These defaults keep String.format and the request builders from getting null for
            // phone or country when the intent lacks them.
            if (this.phone == null) {
                this.phone = "";
            }
            if (this.country == null) {
                this.country = "+86";
            }
        }
    }

    /**
     * Reads the same extras with the same defaults as initData.
     */
    void initData2() {
        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getIntExtra("EXTRA_FROM", 3);
            phone = intent.getStringExtra("EXTRA_PHONE");
            country = intent.getStringExtra("EXTRA_COUNTRY");
            password = intent.getStringExtra("EXTRA_PASSWORD");
            if (phone == null) {
                phone = "";
            }
            if (country == null) {
                country = "+86";
            }
        }
    }

    @Override
    void initLayout() {
        // Takes the layout from the generated R class; initLayout2 looks the same layout up by
        // name instead.
        setContentView(R.layout.openaccount_verify_phone_activity);
    }

    void initLayout2() {
        // Resolves the layout id at run time from its resource name through ResourceUtils rather
        // than from R.
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_verify_phone_activity"));
    }

    @Override
    void initViews() {
        // titleLayout is inherited and is assigned here from the back-layout view.
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_phone_back_layout);
        // The tip resource takes two format arguments, filled with country and then phone, and is
        // parsed as HTML so any markup in the string is rendered; with country +86 and phone 555
        // both values appear in that order.
        Spanned spanned = Html.fromHtml(String.format(getResources().getString(R.string.account_phone_tips), country, phone));
        TextView mHeadTipsTV = (TextView) findViewById(R.id.account_phone_tips_tv);
        mHeadTipsTV.setText(spanned);
        // Tapping the message text starts the appeal check in onClick.
        findViewById(R.id.account_phone_message_tv).setOnClickListener(this);

        AccountClearEditText input = (AccountClearEditText) findViewById(R.id.account_phone_phone_et);
        Button submit = (Button) findViewById(R.id.account_phone_btn);
        // The form handler owns the code field and the submit button; setListener makes this
        // activity receive its callbacks, such as onSubmit.
        formHandler = new SmsInputHandler(this, input.getInputView(), submit);
        formHandler.setListener(this);

        TextView textView = (TextView) findViewById(R.id.account_phone_time_tv);
        // The countdown drives the resend text view, and setResendListener routes taps on it to
        // onResendClick.
        timeCounter = new CountdownController(this, textView);
        timeCounter.setResendListener(this);
        // Both callbacks must exist before any request is made, because the request methods call
        // setStatus on them without a null check.
        requestCallback = new UserCallback(this);
        applyCallback = new ApplyCallback(this);
    }

    void initViews2() {
        // Looks every view and string up by resource name through ResourceUtils, and stores the
        // countdown in countdownTimer instead of timeCounter.
        titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_phone_back_layout"));
        Spanned tip = Html.fromHtml(String.format(getResources().getString(ResourceUtils.getStringId(this, "account_phone_tips")), country, phone));
        ((TextView) findViewById(ResourceUtils.getViewId(this, "account_phone_tips_tv"))).setText(tip);
        findViewById(ResourceUtils.getViewId(this, "account_phone_message_tv")).setOnClickListener(this);

        AccountClearEditText phoneEditText = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_phone_phone_et"));
        Button actionButton = (Button) findViewById(ResourceUtils.getViewId(this, "account_phone_btn"));
        // SmsInputHandler reports the submitted form back through onSubmit.
        formHandler = new SmsInputHandler(this, phoneEditText.getInputView(), actionButton);
        formHandler.setListener(this);

        TextView resendTextView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_phone_time_tv"));
        countdownTimer = new CountdownController(this, resendTextView);
        countdownTimer.setResendListener(this);
        requestCallback = new UserCallback(this);
        applyCallback = new ApplyCallback(this);
    }

    @Override
    public void onClick(View v) {
        // Only the message text is handled; any other view passed here is ignored.
        if (v.getId() == R.id.account_phone_message_tv) {
            // A tap for which isWithinInterval(500) reports true is dropped, the same check every
            // other request trigger in this class uses.
            if (isWithinInterval(500)) {
                return;
            }
            // An offline tap shows the shared no-network message and sends nothing, so no loading
            // indicator is left showing.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showToast(getResources().getString(R.string.account_common_network_no));
                return;
            }
            // Passes the phone and country read at launch; the answer comes back through
            // applyCallback to onApplyResponse.
            checkApply(country, phone);
        }
    }

    public void onClick2(View view) {
        // Compares against the id resolved by name, then takes the same steps as onClick but calls
        // checkAppeal.
        if (view.getId() == ResourceUtils.getViewId(this, "account_phone_message_tv")) {
            if (isWithinInterval(500L)) {
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
                return;
            }

            //验证该手机号的申诉流程
            checkAppeal(country, phone);
        }
    }

    @Override
    protected boolean canFinish() {
        // Returning false keeps the base class from finishing the screen; only the leave button of
        // the exit dialog calls finish.
        showExitDialog();
        return false;
    }

    /**
     * Gives the same result as canFinish.
     */
    protected boolean canFinish2() {
        showExitDialog();
        return false;
    }

    @Override
    public void onSubmit(OpenAccountDataBean dataBean) {
        // The form is stored before the network check, so an offline submit still replaces the
        // kept form.
        this.dataBean = dataBean;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        // The loading indicator stays up until onRequestFinished hides it.
        showLoading();
        // Flow 1 checks the code alone. Flow 2 requests an access token with grant type
        // phone_login_by_login_verify_code. Any other flow goes to dispatchRequest with the flow
        // value as its status, so only flow 3 runs the registration check. For example, from = 3
        // leads to checkPhoneRegistered, then RegisterCallback with type 3, then onAuthResponse.
        if (from == 1) {
            verifySmsCode(this.dataBean);
        } else if (from == 2) {
            dispatchRequest(this.dataBean, "phone_login_by_login_verify_code", from);
        } else {
            dispatchRequest(dataBean, "phone", from);
        }
    }

    /**
     * Follows the same branches as onSubmit, routing flows 2 and 3 through requestWithType.
     */
    public void onSubmit2(OpenAccountDataBean bean) {
        dataBean = bean;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }
        showLoading();

        if (from == 1) {
            verifySmsCode(dataBean);
        } else if (from == 2) {
            requestWithType(dataBean, "phone_login_by_login_verify_code", from); //手机验证码登录
        } else {
            requestWithType(dataBean, "phone", from);//手机号注册
        }
    }

    @Override
    public void onError(String errorMessage) {
        // Shows the message in the message bar; showToast ignores empty text.
        showToast(errorMessage);
    }

    public void onError2(String error) {
        showToast(error);
    }

    @Override
    protected void onDestroy() {
        // Dismisses both dialogs so neither stays attached to the destroyed activity, and calls
        // cancelTimers on the countdown when initViews has created it.
        super.onDestroy();
        dismissExitDialog();
        dismissCodeDialog();
        if (timeCounter != null) {
            timeCounter.cancelTimers();
        }
        // MessageBar.clear is given this activity, the same one that showToast passes to
        // MessageBar.show.
        MessageBar.clear(this);
    }

    /**
     * Tears down the exit dialog, the captcha dialog and the countdown used by the methods ending
     * in 2.
     */
    protected void onDestroy2() {
        super.onDestroy();
        dismissExitDialog();
        dismissCaptchaDialog();
        if (countdownTimer != null) {
            countdownTimer.cancelTimers();
        }
        MessageBar.clear(this);
    }

    @Override
    public void onResendClick() {
        if (isWithinInterval(500)) {
            return;
        }
        // A plain resend sends an empty captcha; a code typed into the code dialog goes through
        // requestVerifyCode(code) instead.
        requestVerifyCode("");
    }

    /**
     * Does the same as onResendClick but goes through requestSmsCode.
     */
    public void onResendClick2() {
        if (isWithinInterval(500L)) {
            return;
        }
        requestSmsCode("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so super never handles it and the exit dialog asks
        // first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showToast(final String message) {
        // Null or empty text shows nothing. The message is posted with runOnUiThread because
        // callers include network callbacks and executor tasks.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown inside the account_common_message_fl container of the current layout.
                MessageBar.show(OpenAccountVerifyPhoneActivity.this, message, R.id.account_common_message_fl);
            }
        });
    }

    public void showToast2(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the message the same way, with the container id looked up by name.
                MessageBar.show(OpenAccountVerifyPhoneActivity.this, message, ResourceUtils.getViewId(OpenAccountVerifyPhoneActivity.this, "account_common_message_fl"));
            }
        });
    }

    @Override
    public void onErrorCode(final int code) {
        // Runs on the UI thread because it touches dialogs and the countdown. Code 10114 only
        // opens the code dialog. For any other code, 20162 also resets the countdown to resend,
        // and 24001 refreshes the dialog if it is showing and keeps it open; every code except
        // 24001 dismisses it. For example, 20162 resets the countdown and then closes the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 10114) {
                    showCodeDialog();
                } else {
                    if (code == 20162 && timeCounter != null) {
                        timeCounter.resetToResend();
                    }
                    if (code == 24001) {
                        if (codeDialog != null && codeDialog.isShowing()) {
                            codeDialog.refreshCode();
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

    /**
     * Applies the same rules as onErrorCode to countdownTimer and captchaDialog.
     */
    public void onErrorCode2(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 10114) {//验证码
                    showCaptchaDialog();
                } else {
                    if (code == 20162 && countdownTimer != null) {
                        countdownTimer.resetToResend();
                    }
                    if (code == 24001) {
                        if (captchaDialog != null && captchaDialog.isShowing()) {
                            captchaDialog.refreshCode();
                        }
                    } else  {// 其他错误
                        if (captchaDialog != null) {
                            captchaDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse userResponse, int status) {
        // The code dialog closes on every answer that reaches this method, whatever its type.
        dismissCodeDialog();
        // status 2: verification code sent, status 1: login or sms code verified
        if (status == 2) {
            // Type 2 comes from requestVerifyCode: a code was sent, so the countdown starts again.
            if (timeCounter != null) {
                timeCounter.restartCountdown();
            }
        } else if (status == 1) {
            if (from == 2) {
                if (userResponse != null) {
                    handleUserLogin(userResponse);
                }
            } else if (from == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Request code -1 starts the screen without waiting for a result; this
                        // screen is not finished, so it stays underneath.
                        OpenAccountSetPassWordActivity.start(OpenAccountVerifyPhoneActivity.this, phone, country,
                                dataBean.getSms(), -1);
                    }
                });
            } else if (userResponse != null) {
                handleUserLogin(userResponse);
            }
        }
    }

    /**
     * Follows onUserResponse, using captchaDialog and countdownTimer and handing logins to
     * handleUserSuccess.
     */
    public void onUserResponse2(OpenAccountUserResponse response, final int type) {
        dismissCaptchaDialog();
        // Type 2 is the request type set in requestSmsCode and type 1 the one set by verifySmsCode
        // and requestAccessToken. Both share requestCallback, so the type set last decides which
        // branch runs.
        if (type == 2) {
            // 发送验证码成功，开始倒计时
            if (countdownTimer != null) {
                countdownTimer.restartCountdown();
            }
        } else if (type == 1) {
            if (from == 2) {
                if (response != null) {
                    handleUserSuccess(response);
                }
            } else if (from == 1) {
                // 找回密码，验证码校验成功后设置新密码
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // dataBean is set in onSubmit before verifySmsCode runs, so it holds the
                        // SMS code that was just checked.
                        OpenAccountSetPassWordActivity.start(OpenAccountVerifyPhoneActivity.this, phone, country,
                                dataBean.getSms(), -1);
                    }
                });
            } else {
                if (response != null) {
                    handleUserSuccess(response);
                }
            }
        }
    }

    @Override
    public void onApplyResponse(final OpenAccountApplyResponse response, final int status) {
        // A null response is ignored. Only type 3, the type set by checkApply and checkAppeal,
        // opens the complaint screen with the appeal token from the answer; -1 means no result is
        // awaited.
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

    /**
     * Behaves like onApplyResponse.
     */
    public void onApplyResponse2(final OpenAccountApplyResponse response, final int type) {
        if (response != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == 3) {
                        OpenAccountComplainActivity.launch(OpenAccountVerifyPhoneActivity.this,
                                response.getAppeal_token(), -1);
                    }
                }
            });
        }
    }

    @Override
    public void onAuthResponse(final OpenAccountRegisterBean.Response response, final int status) {
        if (response != null) {
            // is_registered is compared with 1, and any other value counts as not registered.
            boolean registered = response.getIs_registered() == 1;
            if (!registered) {
                // Not registered: requests an access token with grant type phone at once, on
                // whatever thread delivered this answer, using the form kept from onSubmit.
                requestAccessToken(dataBean, "phone");
            } else {
                // Registered: on the UI thread, and only for type 3 with a kept form, opens the
                // register main screen with the phone, country, SMS code and the returned user's
                // avatar and screen name.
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

    /**
     * Takes the same branches as onAuthResponse, ending in OpenAccountRegisterMainActivity.start.
     */
    public void onAuthResponse2(final OpenAccountRegisterBean.Response response, final int type) {
        if (response == null) {
            return;
        }
        boolean isRegistered = (response.getIs_registered() == 1);
        if (!isRegistered) {
            requestAccessToken(dataBean, "phone"); //手机号注册
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == 3 && dataBean != null) {
                        // 手机号码已经注册
                        OpenAccountRegisterBean.User user = response.getUser();
                        OpenAccountRegisterMainActivity.start(OpenAccountVerifyPhoneActivity.this,
                                phone,
                                country,
                                dataBean.getSms(),
                                user.getAvatar(),
                                user.getScreen_name(),
                                -1);
                    }
                }
            });
        }
    }

    @Override
    public boolean isDialogBlocking() {
        // Reports loginReported, which becomes true only after handleUserLogin or
        // handleUserSuccess has saved a login.
        return loginReported;
    }

    public boolean isDialogBlocking2() {
        return loginReported;
    }

    @Override
    public void onRequestFinished() {
        // Hides the loading shown by onSubmit, requestVerifyCode, requestSmsCode, checkApply or
        // checkAppeal; it is posted to the UI thread so any thread can call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * Does the same as onRequestFinished.
     */
    public void onRequestFinished2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * Chooses between completing the profile and finishing the login, based on the
     * show_user_info_form flag of the answer.
     */
    private void handleUserLogin(@NonNull final OpenAccountUserResponse userResponse) {
        if (userResponse.getShow_user_info_form()) {
            // User info is saved first. The string list is then joined in order with no separator,
            // so ["a", "b"] becomes "ab"; a null or empty list leaves setInfoFields uncalled.
            DeviceUtils.saveUserInfo(this, userResponse);
            List<String> userInfoList = userResponse.getString();
            if (userInfoList != null && !userInfoList.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String p : userInfoList) {
                    sb.append(p);
                }

                DeviceUtils.setInfoFields(this, sb.toString());
            }
            // Opens the profile screen with the token, uid and phone, then finishes this screen so
            // back does not return to it.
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
            // Without the form, stores the login answer and the phone, sets loginReported, then
            // notifies AccountCallbackHolder on the UI thread; this screen is not finished here.
            AccountStorage.saveLoginResponse(this, userResponse);
            DeviceUtils.setPhone(this, phone);//保存phone
            loginReported = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountCallbackHolder.notifyLoginSuccess();
                }
            });
        }
    }

    /**
     * 登录成功
     *
     */
    private void handleUserSuccess(@NonNull final OpenAccountUserResponse response) {
        // When the answer asks for the profile form, user info and the joined info fields are
        // saved, then the profile screen replaces this one.
        if (response.getShow_user_info_form()) {
            // 保存userBean
            DeviceUtils.saveUserInfo(this, response);
            // Strings are joined in order with no separator; a null or empty list skips
            // setInfoFields.
            List<String> string = response.getString();
            if (string != null && !string.isEmpty()){
                StringBuilder builder = new StringBuilder();
                for (String s: string){
                    builder.append(s);
                }
                DeviceUtils.setInfoFields(this, builder.toString());
            }
            //登录成功并且show_user_info_form = true，跳转完善资料界面
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenAccountInformationActivity.start(OpenAccountVerifyPhoneActivity.this,
                            response.getAccess_token(), response.getUid(), phone, -1);
                    finish();
                }
            });
        } else {
            // Success is stored and marked before the caller is notified, so isDialogBlocking already
            // returns true when notifyLoginSuccess runs.
            AccountStorage.saveLoginResponse(this, response);
            DeviceUtils.setPhone(this, phone);
            loginReported = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //登录成功，通知授权调用方
                    AccountCallbackHolder.notifyLoginSuccess();
                }
            });
        }
    }

    /**
     * Runs off the UI thread through ExecutorUtils.execute, and only statuses 2 and 3 send a
     * request.
     */
    private void dispatchRequest(final OpenAccountDataBean dataBean, final String source, final int status) {
        // The task reads status and source from final parameters, so the branch is fixed when the
        // call is made. For example, status 2 with source phone_login_by_login_verify_code posts
        // to the access-token endpoint.
        ExecutorUtils.execute(new Runnable() {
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
     * type picks the request: 2 logs in with the SMS code and 3 checks first whether the phone is
     * registered. Any other value sends nothing, and the loading shown by onSubmit stays up.
     */
    private void requestWithType(final OpenAccountDataBean bean, final String token, final int type) {
        // For example, type 3 ignores token and posts the registration check.
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (type == 2) {
                    //手机验证码登录
                    requestAccessToken(bean, token);
                } else if (type == 3) {
                    //手机号第一步检测是否已注册
                    checkPhoneRegistered(bean);
                }
            }
        });
    }

    private void checkPhoneRegistered(final OpenAccountDataBean dataBean) {
        // Body params are the common params, the phone, the country code and the SMS code from the
        // form.
        RequestParams params = new RequestParams();
        RequestBuilder builder = new RequestBuilder(params);
        builder.addCommonParams(this).setPhone(phone).setCountryCode(country)
                .setSmsCode(dataBean.getSms());
        // The base URL depends on OpenAccountManager.getEnvironment(), so the same path goes to
        // whichever host that environment maps to.
        String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/is_phone_registered.json";
        HttpRequester requester = HttpRequesterFactory.create(url);
        RequestParams header = new RequestParams();
        RequestBuilder headerBuilder = new RequestBuilder(header);
        // Auth headers get an empty first value and the token from DeviceUtils.getUnloginToken, as
        // in every request in this class.
        headerBuilder.addAuthHeaders("", DeviceUtils.getUnloginToken(this));
        // A fresh callback is made for each check, with type 3, so a successful answer reaches the
        // registered or not-registered branch of onAuthResponse.
        registerCallback = new RegisterCallback(this);
        registerCallback.setStatus(3);
        // Posts params and headers as maps; the answer arrives in RegisterCallback.onResult.
        requester.post(url, params.toMap(), header.toMap(), registerCallback);
    }

    /**
     * 第一步，手机号第一步检测是否已注册
     *
     */
    private void checkPhoneRegistered2(final OpenAccountDataBean bean) {
        // Builds the same request as checkPhoneRegistered.
        final RequestParams params = new RequestParams();
        new RequestBuilder(params).addCommonParams(this).setPhone(phone).setCountryCode(country).setSmsCode(bean.getSms());
        String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/is_phone_registered.json";
        HttpRequester request = HttpRequesterFactory.create(url);
        final RequestParams header = new RequestParams();
        new RequestBuilder(header).addAuthHeaders("", DeviceUtils.getUnloginToken(this));
        // A new RegisterCallback is built for each check, while requestCallback and applyCallback
        // are reused. Their request type is overwritten before each request.
        registerCallback = new RegisterCallback(this);
        registerCallback.setStatus(3);
        request.post(url, params.toMap(), header.toMap(), registerCallback);
    }

    /**
     * Runs on the calling thread. dispatchRequest calls it from an executor task, while
     * onAuthResponse calls it straight from the callback.
     */
    private void requestAccessToken(final OpenAccountDataBean dataBean, final String source) {
        RequestParams params = new RequestParams();
        RequestBuilder builder = new RequestBuilder(params);
        // Also sends the password from the launch extras and the grant type passed in as source,
        // which is phone or phone_login_by_login_verify_code.
        builder.addCommonParams(this).setPhone(phone).setCountryCode(country)
                .setPassword(password).setSmsCode(dataBean.getSms()).setGrantType(source);
        // The sdk grant type is part of the URL query, while the grant type for this request
        // travels as a body param.
        String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "oauth/access_token.json?oauth_grant_type=sdk";
        HttpRequester requester = HttpRequesterFactory.create(url);
        RequestParams header = new RequestParams();
        RequestBuilder headerBuilder = new RequestBuilder(header);
        headerBuilder.addAuthHeaders("", DeviceUtils.getUnloginToken(this));
        // Type 1 is set on the shared callback just before posting, so the answer reaches the
        // login branches of onUserResponse.
        requestCallback.setStatus(1);
        requester.post(url, params.toMap(), header.toMap(), requestCallback);
    }

    /**
     * Sends the same request as requestAccessToken, with the grant type passed as token.
     */
    private void requestAccessToken2(final OpenAccountDataBean bean, final String token) {
        RequestParams params = new RequestParams();
        new RequestBuilder(params).addCommonParams(this).setPhone(phone).setCountryCode(country).setPassword(password).setSmsCode(bean.getSms()).setGrantType(token);
        String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "oauth/access_token.json?oauth_grant_type=sdk";

        HttpRequester request = HttpRequesterFactory.create(url);
        final RequestParams header = new RequestParams();
        new RequestBuilder(header).addAuthHeaders("", DeviceUtils.getUnloginToken(this));
        requestCallback.setStatus(1);
        request.post(url, params.toMap(), header.toMap(), requestCallback);
    }

    private void verifySmsCode(final OpenAccountDataBean dataBean) {
        // Posts only the phone, the country code and the SMS code to the code-check endpoint, from
        // an executor task.
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                RequestBuilder builder = new RequestBuilder(params);
                builder.addCommonParams(OpenAccountVerifyPhoneActivity.this)
                        .setPhone(phone).setCountryCode(country).setSmsCode(dataBean.getSms());
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/verify_sms_code.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                RequestParams header = new RequestParams();
                RequestBuilder headerBuilder = new RequestBuilder(header);
                headerBuilder.addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountVerifyPhoneActivity
                        .this));
                // Type 1 together with flow 1 makes onUserResponse open the set-password screen.
                requestCallback.setStatus(1);
                requester.post(url, params.toMap(), header.toMap(), requestCallback);
            }
        });
    }

    /**
     * 第一步，验证验证码
     *
     */
    private void verifySmsCode2(final OpenAccountDataBean bean) {
        // Sends the same request as verifySmsCode.
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountVerifyPhoneActivity.this)
                        .setPhone(phone).setCountryCode(country).setSmsCode(bean.getSms());
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment())
                        + "internal/common/verify_sms_code.json";
                HttpRequester request = HttpRequesterFactory.create(url);
                RequestParams params1 = new RequestParams();
                new RequestBuilder(params1).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountVerifyPhoneActivity.this));
                requestCallback.setStatus(1);
                request.post(url, params.toMap(), params1.toMap(), requestCallback);
            }
        });
    }

    private void requestVerifyCode(final String code) {
        // Loading is shown on the calling thread before the task is queued.
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Purpose by flow: 1 gives reset_password, 2 gives an empty purpose and any other
                // value gives register. For example, from = 3 with code "" sends purpose register,
                // register flag 1 and an empty captcha to text_verify_code.json.
                String type = "register";
                if (from == 1) {
                    type = "reset_password";
                } else if (from == 2) {
                    type = "";
                }
                RequestParams params = new RequestParams();
                RequestBuilder builder = new RequestBuilder(params);
                // Only the register purpose adds setRegisterFlag(1).
                if ("register".equals(type)) {
                    builder.addCommonParams(OpenAccountVerifyPhoneActivity.this)
                            .setPhone(phone).setCountryCode(country).setPurpose(type).setRegisterFlag(1).setCaptcha(code);
                } else {
                    builder.addCommonParams(OpenAccountVerifyPhoneActivity.this)
                            .setPhone(phone).setCountryCode(country).setPurpose(type).setCaptcha(code);
                }

                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment())
                        + "internal/common/text_verify_code.json";
                // Flow 2 switches the endpoint to login_verify_code.json; every other flow keeps
                // text_verify_code.json.
                if (from == 2) {
                    url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/common/login_verify_code.json";
                }
                RequestParams header = new RequestParams();
                RequestBuilder headerBuilder = new RequestBuilder(header);
                headerBuilder.addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountVerifyPhoneActivity
                        .this));
                HttpRequester requester = HttpRequesterFactory.create(url);
                // Type 2 makes a successful answer restart the countdown in onUserResponse.
                requestCallback.setStatus(2);
                requester.post(url, params.toMap(), header.toMap(), requestCallback);
            }
        });
    }

    /**
     * 点击发送验证码获取短信code
     *
     * @param verifyCode 验证码弹框中输入的code。第一次请求不需要传值
     */
    private void requestSmsCode(final String verifyCode) {
        // Uses the same purpose and endpoint rules as requestVerifyCode and posts with
        // requestCallback set to type 2.
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                String purpose = "register";
                if (from == 1) {
                    purpose = "reset_password";
                } else if (from == 2) {
                    purpose = "";
                }

                RequestParams params1 = new RequestParams();
                if ("register".equals(purpose)) {
                    // 注册需要多传一个参数
                    new RequestBuilder(params1).addCommonParams(OpenAccountVerifyPhoneActivity.this)
                            .setPhone(phone).setCountryCode(country).setPurpose(purpose).setRegisterFlag(1).setCaptcha(verifyCode);
                } else {
                    new RequestBuilder(params1).addCommonParams(OpenAccountVerifyPhoneActivity.this)
                            .setPhone(phone).setCountryCode(country).setPurpose(purpose).setCaptcha(verifyCode);
                }

                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) +
                        "internal/common/text_verify_code.json";
                if (from == 2) {
                    url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) +
                            "internal/common/login_verify_code.json";
                }

                RequestParams params2 = new RequestParams();
                new RequestBuilder(params2).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountVerifyPhoneActivity.this));

                HttpRequester request = HttpRequesterFactory.create(url);
                requestCallback.setStatus(2);
                request.post(url, params1.toMap(), params2.toMap(), requestCallback);
            }
        });
    }

    private void showExitDialog() {
        // Built once; later calls show the same dialog.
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

    /**
     * 显示退出手机验证提示框
     */
    private void showExitDialog2() {
        // Built once. Here the negative button finishes the screen and the positive button keeps
        // the user on it, the reverse of showExitDialog.
        if (exitDialog == null) {
            AlertDialog2.Builder exitDialogBuilder = new AlertDialog2.Builder(this);
            exitDialog = exitDialogBuilder.setMessage(getResources().getString(ResourceUtils.getStringId(this, "account_phone_dialog_message")))
                    .setNegativeButton(ResourceUtils.getStringId(this, "account_phone_dialog_btn_back"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OpenAccountVerifyPhoneActivity.this.finish();
                        }
                    }).setPositiveButton(ResourceUtils.getStringId(this, "account_phone_dialog_btn_wait"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //dismiss
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
        exitDialog.show();
    }

    /**
     * Does nothing before the dialog has been built.
     */
    private void dismissExitDialog() {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    /**
     * 隐藏退出手机验证提示框
     */
    private void dismissExitDialog2() {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    /**
     * The dialog and its listener are created on the first 10114 error and reused after that.
     */
    private void showCodeDialog() {
        if (codeDialog == null) {
            codeDialog = new VerifyCodeDialog(this);
            codeDialog.setOnCodeListener(new VerifyCodeDialog.OnCodeListener() {
                @Override
                public void onCodeSubmitted(String code) {
                    // A submitted code passes the same tap and network checks as the other
                    // triggers, then asks for the SMS code again with that code as captcha.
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
                public void onEmptyInput() {
                    showToast(getResources().getString(R.string.account_forget_code_hit));
                }

                @Override
                public void onCodeError(String error) {
                    showToast(error);
                }
            });
        }

        // Focus is cleared through the inherited clearFocus before the dialog appears.
        clearFocus();
        codeDialog.show();
    }

    /**
     * 显示验证码弹框
     */
    private void showCaptchaDialog() {
        // Works like showCodeDialog but sends the entered code through requestSmsCode.
        if (captchaDialog == null) {
            captchaDialog = new VerifyCodeDialog(this);
            captchaDialog.setOnCodeListener(new VerifyCodeDialog.OnCodeListener() {
                @Override
                public void onCodeSubmitted(String data) {
                    if (OpenAccountBaseActivity.isWithinInterval(500L)) {
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(OpenAccountVerifyPhoneActivity.this)) {
                        showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountVerifyPhoneActivity.this, "account_common_network_no")));
                        return;
                    }
                    requestSmsCode(data);
                }

                @Override
                public void onEmptyInput() {
                    showToast(getResources().getString(ResourceUtils.getStringId(OpenAccountVerifyPhoneActivity.this, "account_forget_code_hit")));
                }

                @Override
                public void onCodeError(String errorMessage) {
                    showToast(errorMessage);
                }
            });
        }
        clearFocus();
        captchaDialog.show();
    }


    /**
     * Called at the start of every onUserResponse, so a code dialog left open after a resend
     * closes once an answer arrives.
     */
    private void dismissCodeDialog() {
        if (codeDialog != null) {
            codeDialog.dismiss();
        }
    }

    private void dismissCaptchaDialog() {
        if (captchaDialog != null) {
            captchaDialog.dismiss();
        }
    }

    /**
     * The parameters shadow the fields of the same name; onClick passes the fields themselves.
     */
    private void checkApply(final String country, final String phone) {
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                RequestBuilder builder = new RequestBuilder(params);
                // Sends appeal type 2 along with the common params, the phone and the country
                // code.
                builder.addCommonParams(OpenAccountVerifyPhoneActivity.this)
                        .setPhone(phone).setCountryCode(country)
                        .appealType(2);
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/users_safety/check_apply.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                // Type 3 is set before posting so that a success makes onApplyResponse open the
                // complaint screen.
                applyCallback.setStatus(3);

                RequestParams header = new RequestParams();
                RequestBuilder headerBuilder = new RequestBuilder(header);
                headerBuilder.addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountVerifyPhoneActivity.this));
                requester.post(url, params.toMap(), header.toMap(), applyCallback);
            }
        });
    }

    /**
     * 点击帮助联系我们，验证该手机号的申诉流程
     */
    private void checkAppeal(final String country, final String phone) {
        // Sends the same request as checkApply.
        showLoading();
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountVerifyPhoneActivity.this).setPhone(phone).setCountryCode(country).appealType(2);
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/users_safety/check_apply.json";
                HttpRequester request = HttpRequesterFactory.create(url);
                applyCallback.setStatus(3);

                RequestParams header = new RequestParams();
                new RequestBuilder(header).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountVerifyPhoneActivity.this));
                request.post(url, params.toMap(), header.toMap(), applyCallback);
            }
        });
    }

    /**
     * Being static, it holds no implicit reference to the activity; it reaches the activity only
     * through getActivity, whose result is checked for null each time.
     */
    private static class ApplyCallback extends ActivityHttpCallback<OpenAccountApplyRoot> {

        private ApplyCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int responseCode, @NonNull OpenAccountApplyRoot data) {
            super.onResult(responseCode, data);
            OpenAccountMeta meta = data.getMeta();
            if (meta != null) {
                // For example, meta code 10114 shows its message and then onErrorCode opens the
                // code dialog, while code 0 sends the response on with type 3 from checkApply.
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
     * Handles answers the same way as ApplyCallback.
     */
    private static class ApplyCallback2 extends ActivityHttpCallback<OpenAccountApplyRoot> {
        private ApplyCallback2(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int statusCode, @NonNull OpenAccountApplyRoot bean) {
            super.onResult(statusCode, bean);
            OpenAccountMeta meta = bean.getMeta();
            // A response without meta is ignored. A non-zero code shows the server message and
            // goes through onErrorCode; zero passes on the response with the stored request
            // type.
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
                        activity.onApplyResponse(bean.getResponse(),  getStatus());
                    }
                }
            }
        }
    }

    /**
     * Parses OpenAccountRegisterBean answers for checkPhoneRegistered and routes them like
     * ApplyCallback, except that a success goes to onAuthResponse.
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
                // For example, code 0 with is_registered 1 and type 3 leads to the register main
                // screen, while a non-zero code first shows meta.getMsg().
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

    /**
     * Same rules as ApplyCallback, but a success goes to onAuthResponse.
     */
    private static class RegisterCallback2 extends ActivityHttpCallback<OpenAccountRegisterBean> {
        private RegisterCallback2(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int statusCode, @NonNull OpenAccountRegisterBean bean) {
            super.onResult(statusCode, bean);
            OpenAccountMeta meta = bean.getMeta();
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
                        activity.onAuthResponse(bean.getResponse(), getStatus());
                    }
                }
            }
        }
    }
}
