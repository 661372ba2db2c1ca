package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.form.CodeRefresher;
import com.renvozo.library.openaccount.form.OtherLoginPresenter;
import com.renvozo.library.openaccount.form.CountryCodeHelper;
import com.renvozo.library.openaccount.form.LoginPresenter;
import com.renvozo.library.openaccount.form.TextClearBinder;
import com.renvozo.library.openaccount.network.ActivityHttpCallback;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.bean.OpenAccountClient;
import com.renvozo.library.openaccount.bean.OpenAccountClientResponce;
import com.renvozo.library.openaccount.bean.OpenAccountClientRoot;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.open.OpenAccountListener2;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.BitmapCache;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.message.MessageBar;

import java.util.List;

/**
 * Login screen. Its form presenter and captcha presenter call back into this class, and it
 * receives login results via a UserCallback and the client info via a ClientRootCallback.
 */
public class OpenAccountLoginActivity extends OpenAccountCodeBaseActivity implements View.OnClickListener, AuthenticationView {
    private static final String TAG_CODE = "TAG_CODE";
    private static final String TAG_AUTO_TOGGLE_UID = "TAG_AUTO_TOGGLE_UID";
    /**
     * The value comes from the TAG_CODE extra. A value of 1 makes onNewIntent resubmit the login
     * form. Any other value, including the default 0, only reloads the extras.
     */
    private int loginCode = 0;

    private TextView messageView;
    private RelativeLayout phoneCaptureLayout;
    private TextView phoneRefreshView;
    private CodeRefresher smsPresenter;
    private OtherLoginPresenter otherLoginPresenter;
    private ClientRootCallback clientCallback;
    private ClientShowTask clientTask;

    /**
     * The default is true when the extra is absent. When it is true, the last used phone is
     * prefilled and the bitmap cache is cleared in onDestroy.
     */
    private boolean autoToggleUid = true;


    private AlertDialog2 noPasswordDialog;
    private AlertDialog2 passwordErrorDialog;
    private OpenAccountDataBean loginData;
    private String defaultPhone;

    /**
     * The listener is stored statically before the screen starts. onDestroy releases it, so only
     * one login flow's listener is held at a time.
     */
    public static void start(final Activity activity, final OpenAccountListener2 listener) {
        AccountCallbackHolder.setListener(listener);
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * An empty or null phone is not put in the intent, so defaultPhone stays null and does not
     * override the remembered phone in initViews.
     */
    public static void startWithPhone(final Activity activity, boolean autoToggleUid, String phone, final OpenAccountListener2 listener) {
        AccountCallbackHolder.setListener(listener);
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        intent.putExtra(OpenAccountLoginActivity.TAG_AUTO_TOGGLE_UID, autoToggleUid);
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("default_phone", phone);
        }
        activity.startActivity(intent);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance back through onNewIntent instead of
     * stacking a second login screen. A negative requestCode starts it without expecting a result.
     */
    public static void startForResult(final Activity activity, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Same launch rules as startForResult. The code is read back by initData; a value of 1 makes a
     * reused instance resubmit the login.
     */
    public static void startWithCode(final Activity activity, int code, int requestCode) {
        Intent intent2 = new Intent(activity, OpenAccountLoginActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent2.putExtra(OpenAccountLoginActivity.TAG_CODE, code);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent2, requestCode);
        } else {
            activity.startActivity(intent2);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because initData reads getIntent(). Without it, the extras
        // from the first launch would be read again.
        setIntent(intent);
        initData();
        if (loginCode == 1) {
            resumeLogin();
        }
    }

    @Override
    void initData() {
        // All three values are re-read on every new intent. A missing extra resets them to 0, true
        // and null rather than keeping the previous values.
        loginCode = getIntent().getIntExtra(TAG_CODE, 0);
        autoToggleUid = getIntent().getBooleanExtra(TAG_AUTO_TOGGLE_UID, true);
        defaultPhone = getIntent().getStringExtra("default_phone");
    }


    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_login_activity);
    }

    @Override
    void initViews() {
        findViewById(R.id.account_login_to_register_tv).setOnClickListener(this);
        findViewById(R.id.account_login_to_forget_tv).setOnClickListener(this);
        messageView = (TextView) findViewById(R.id.account_login_message_tv);
        messageView.setOnClickListener(this);

        AccountClearEditText tvPhone = (AccountClearEditText) findViewById(R.id.account_login_phone_et);
        // The remembered phone is filled in first and defaultPhone second, so an explicitly passed
        // phone wins over the remembered one.
        if (autoToggleUid) {
            String phone = DeviceUtils.getLastPhone(this);
            if (!TextUtils.isEmpty(phone)) {
                tvPhone.setText(phone);
                DeviceUtils.setSelection(this, DeviceUtils.getSelection(this));
            }
        }
        if (!TextUtils.isEmpty(defaultPhone)) {
            tvPhone.setText(defaultPhone);
        }
        countryCodeSelector = new CountryCodeHelper(this, (TextView) findViewById(R.id.account_login_country_code_tv));

        AccountClearEditText tvPassword = (AccountClearEditText) findViewById(R.id.account_login_password_et);
        new TextClearBinder(tvPhone, tvPassword);
        Button mImageCode = (Button) findViewById(R.id.account_login_btn);
        Button btnSee = (Button) findViewById(R.id.account_login_password_see_btn);
        formHandler = new LoginPresenter(this,
                tvPhone.getInputView(), tvPassword.getInputView(), mImageCode, btnSee, countryCodeSelector, false);
        formHandler.setCallback(this);

        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_login_back_layout);
        phoneCaptureLayout = (RelativeLayout) findViewById(R.id.account_phone_capture_rl);
        phoneRefreshView = (TextView) findViewById(R.id.account_phone_refresh_tv);
        AccountClearEditText etCode = (AccountClearEditText) findViewById(R.id.account_phone_code_et);
        ImageView ivVerify = (ImageView) findViewById(R.id.account_phone_code_refresh_iv);
        smsPresenter = new CodeRefresher(this, ivVerify, phoneRefreshView, etCode.getInputView());
        smsPresenter.setCallback(this);

        ImageView ivThird = (ImageView) findViewById(R.id.account_other_icon_iv);
        TextView tvThird = (TextView) findViewById(R.id.account_other_icon_tv);
        otherLoginPresenter = new OtherLoginPresenter(this, tvThird, ivThird);
        // requestCallback is the field used by login(). It must be assigned before any login can
        // be submitted.
        clientCallback = new ClientRootCallback(this);
        requestCallback = new UserCallback(this);
        // Fetching the client info starts as soon as the views exist. Its result arrives through
        // onClientResponse and fills the other-login icon and name.
        submitClientTask();
    }

    private void alignMessageLeft() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) messageView.getLayoutParams();
        layoutParams.gravity = Gravity.LEFT;
        messageView.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_login_to_register_tv) {
            // The phone typed so far is carried to the next screen. 258 is the request code that
            // onActivityResult checks to read back EXTRA_PHONE.
            if (formHandler != null && formHandler instanceof LoginPresenter) {
                OpenAccountRegisterActivity.start(this, ((LoginPresenter) formHandler).getPhone(), 258);
            } else {
                OpenAccountRegisterActivity.start(this, "", 258);
            }
        } else if (v.getId() == R.id.account_login_to_forget_tv) {
            if (formHandler != null && formHandler instanceof LoginPresenter) {
                OpenAccountForgetActivity.start(this, ((LoginPresenter) formHandler).getPhone(), 258);
            } else {
                OpenAccountForgetActivity.start(this, "", 258);
            }
        } else if (v.getId() == R.id.account_login_message_tv) {
            if (formHandler != null && formHandler instanceof LoginPresenter) {
                OpenAccountSMSActivity.start(this, ((LoginPresenter) formHandler).getPhone(), 258);
            } else {
                OpenAccountSMSActivity.start(this, "", 258);
            }
        }
    }

    @Override
    public void login(final OpenAccountDataBean dataBean) {
        // Calls made within 500 ms of the previous one are dropped, which stops a double tap from
        // sending two login requests.
        if (isWithinInterval(500L)) {
            return;
        }
        // The bean is kept so the dialog buttons can open the SMS or set-password screens with the
        // same phone.
        loginData = dataBean;

        // Once the captcha row is shown, an empty captcha blocks the request. When the row is
        // hidden, the request goes out with whatever code the presenter holds, or "" if there is
        // no presenter.
        if (phoneCaptureLayout.getVisibility() == View.VISIBLE && (smsPresenter != null && TextUtils.isEmpty(smsPresenter.getCode()))) {
            showToast(getResources().getString(R.string.account_sms_hit));
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        showLoading();
        // The request runs off the UI thread. The callbacks it triggers therefore post their UI
        // work through runOnUiThread.
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                RequestParams requestParams = new RequestParams();

                new RequestBuilder(requestParams)
                        .setContext(OpenAccountLoginActivity.this)
                        .setPhone(dataBean.getPhone())
                        .setCountryCode(dataBean.getCountryCode())
                        .setPassword(dataBean.getPassword())
                        .addDefaults()
                        .setCaptcha(smsPresenter != null ? smsPresenter.getCode() : "");

                String baseUrl = ApiHosts.getBaseUrl(OpenAccountManager.getState());
                // This joins baseUrl directly to a path with a leading slash, while ClientShowTask
                // adds no slash. The two rely on different ends of baseUrl.
                String url1 = baseUrl+"/oauth/access_token.json" + "?oauth_grant_type=sdk";

                RequestParams requestParams2 = new RequestParams();
                RequestBuilder requestBuilder2 = new RequestBuilder(requestParams2);
                // Device info is sent as a header, separately from the form parameters built
                // above.
                requestBuilder2.setHeader("", DeviceUtils.getDeviceInfo(OpenAccountLoginActivity.this));

                HttpRequesterFactory.create(url1).post(url1, requestParams.toMap(), requestParams2.toMap(), requestCallback);
            }
        });
    }

    @Override
    public void showError(String msg) {
        showToast(msg);
    }


    @Override
    protected void onDestroy() {
        AccountCallbackHolder.release();
        if (smsPresenter != null) {
            smsPresenter.release();
        }
        if (noPasswordDialog != null) {
            noPasswordDialog.dismiss();
        }
        if (passwordErrorDialog != null) {
            passwordErrorDialog.dismiss();
        }
        // Cleared only when autoToggleUid is true. Screens started with it false leave the shared
        // bitmap cache intact.
        if (autoToggleUid) {
            BitmapCache.getInstance().clearCache();
        }
        super.onDestroy();
        // Messages queued for this activity are cleared after super.onDestroy.
        MessageBar.clear(this);
    }

    @Override
    public void showToast(final String toast) {
        // Null or empty messages are dropped, so server errors without a msg show nothing. This is
        // safe to call from any thread.
        if (TextUtils.isEmpty(toast)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountLoginActivity.this, toast, R.id.account_common_message_fl);
            }
        });
    }

    /**
     * The dialog is built once and reused. loginData is read when a button is pressed, so it uses
     * the latest attempt's phone.
     */
    private void showNoPasswordDialog() {
        if (noPasswordDialog == null) {
            AlertDialog2.Builder builder = new AlertDialog2.Builder(OpenAccountLoginActivity.this);
            builder.setMessage(R.string.account_login_phone_no_password);
            builder.setPositiveButton(R.string.account_login_phone_no_password_sms, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (loginData != null) {
                        OpenAccountSMSActivity.start(OpenAccountLoginActivity.this, loginData.getPhone(), 258);
                    }
                }
            });
            builder.setNegativeButton(R.string.account_login_phone_no_password_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (loginData != null) {
                        // The final argument 2 selects the set-password flow of the forget screen,
                        // as opposed to the default start.
                        OpenAccountForgetActivity.startWithType(OpenAccountLoginActivity.this, loginData.getPhone(), 258, 2);
                    }
                }
            });
            noPasswordDialog = builder.create();
        }
        noPasswordDialog.show();
    }

    private void showPasswordErrorDialog() {
        if (passwordErrorDialog == null) {
            AlertDialog2.Builder builder = new AlertDialog2.Builder(OpenAccountLoginActivity.this);
            builder.setMessage(R.string.account_login_phone_password_error);
            builder.setPositiveButton(R.string.account_login_phone_no_password_sms, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (loginData != null) {
                        OpenAccountSMSActivity.start(OpenAccountLoginActivity.this, loginData.getPhone(), 258);
                    }
                }
            });
            builder.setNegativeButton(R.string.account_common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            passwordErrorDialog = builder.create();
        }
        passwordErrorDialog.show();
    }

    @Override
    public void onErrorCode(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Code 21402 shows the password-error dialog only when errorRetryCount equals
                // exactly 2. Any other count falls through to the captcha handling below.
                if (code == 21402 && errorRetryCount == 2) {
                    showPasswordErrorDialog();
                    return;
                }
                // There is no return here, so a 21304 response also refreshes the captcha when the
                // captcha row is visible.
                if (code == 21304) {
                    showNoPasswordDialog();
                }
                // Code 10114 reveals the captcha row and fetches a captcha. Once visible, every
                // later error refreshes it, because a used captcha is not reused.
                if (code == 10114) {
                    phoneCaptureLayout.setVisibility(View.VISIBLE);
                    phoneRefreshView.setVisibility(View.VISIBLE);
                    alignMessageLeft();
                    refreshCaptcha();
                } else if (phoneCaptureLayout != null && phoneCaptureLayout.getVisibility() == View.VISIBLE) {
                    refreshCaptcha();
                }
            }
        });
    }

    @Override
    public void onUserResponse(final OpenAccountUserResponse response, int status) {
        if (response == null) {
            return;
        }
        // When the server asks for profile info, the response is stored but the user is not saved
        // and the last phone is not remembered here. The information screen takes over with the
        // token and uid.
        if (response.getShow_user_info_form()) {
            DeviceUtils.saveUserResponse(this, response);
            List<String> protocolTitles = response.getString();
            // Titles are concatenated with no separator. An empty or null list stores nothing and
            // leaves any earlier value.
            if (protocolTitles != null && !protocolTitles.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String protocolTitle : protocolTitles) {
                    stringBuilder.append(protocolTitle);
                }
                DeviceUtils.saveResponseStrings(this, stringBuilder.toString());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (formHandler != null && formHandler instanceof LoginPresenter) {
                        OpenAccountInformationActivity.start(
                                OpenAccountLoginActivity.this, response.getAccess_token(),
                                response.getUid(), ((LoginPresenter) formHandler).getPhone(), -1);
                    } else {
                        // backHandled is set before notifying success, so isDialogBlocking reports
                        // true from then on.
                        backHandled = true;
                        AccountCallbackHolder.notifyLoginSuccess();
                    }
                }
            });
        } else {
            // A normal login saves the user and, when the form is available, the phone used, which
            // the next launch prefills when autoToggleUid is true.
            AccountStorage.saveUser(this, response);
            if (formHandler != null && formHandler instanceof LoginPresenter) {
                DeviceUtils.saveLastPhone(this, ((LoginPresenter) formHandler).getPhone());
            }
            // This is set on the calling thread, before the success notification is posted to the
            // UI thread.
            backHandled = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountCallbackHolder.notifyLoginSuccess();
                }
            });
        }
    }

    @Override
    public void onClientResponse(OpenAccountClientResponce responce, int status) {
        if (responce != null) {
            final OpenAccountClient client = responce.getClient();
            if (client != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The client is shown even if its icon or name is null; that handling is
                        // left to the presenter.
                        otherLoginPresenter.showClient(client.getIcon(), client.getName());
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

    private void refreshCaptcha() {
        if (smsPresenter != null) {
            smsPresenter.refresh();
        }
    }

    /**
     * A static nested class holding only the context and callback it was given.
     */
    private static class ClientShowTask implements Runnable {
        private Context context;
        private ClientRootCallback callback;

        public ClientShowTask(Context context, ClientRootCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A null context skips the request, so the client info is simply never shown.
            if (context == null) {
                return;
            }

            RequestParams requestParams = new RequestParams();
            new RequestBuilder(requestParams)
                    .setClientId(OpenAccountManager.getEncryptedClientId(context));
            String baseUrl1 = ApiHosts.getBaseUrl(OpenAccountManager.getState());
            String url = baseUrl1+"internal/client/show";
            HttpRequesterFactory.create(url).get(url, requestParams.toMap(), null, callback);
        }
    }

    /**
     * Static, with the activity reached through getActivity(). Results that arrive after the
     * activity is gone are dropped.
     */
    private static class ClientRootCallback extends ActivityHttpCallback<OpenAccountClientRoot> {

        private ClientRootCallback(OpenAccountBaseActivity activity) {
            super(activity);
        }

        @Override
        public void onResult(int status, @NonNull OpenAccountClientRoot data) {
            super.onResult(status, data);
            OpenAccountMeta meta = data.getMeta();
            // A null meta drops the response silently. A nonzero code is shown as a message and
            // goes through onErrorCode. Only code 0 reads the response body.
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
                        OpenAccountClientResponce responce = data.getResponse();
                        activity.onClientResponse(responce, getStatus());
                    }
                }
            }
        }
    }


    private void submitClientTask() {
        clientTask = new ClientShowTask(this, clientCallback);
        ExecutorUtils.execute2(clientTask);
    }

    private void resumeLogin() {
        if (formHandler != null && formHandler instanceof LoginPresenter) {
            ((LoginPresenter) formHandler).submit();
        }
    }

    @Override
    protected boolean canFinish() {
        // The keyboard is hidden before leaving, and only when a focused view still has a window
        // token to hide it from.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            }
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
        // Back is reported to the listener before the base class decides whether finishing is
        // allowed, so the report is sent even if it is not.
        AccountCallbackHolder.notifyBack();
        return super.canFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always finishes here and bypasses canFinish, so the keyboard hiding and the
        // base class check are skipped on this path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AccountCallbackHolder.notifyBack();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the register, forget and SMS screens (request code 258) that return OK
        // with a phone overwrite the phone field.
        if (requestCode == 258 && resultCode == RESULT_OK && data != null) {
            String phone = data.getStringExtra("EXTRA_PHONE");
            if (phone != null && formHandler != null && formHandler instanceof LoginPresenter) {
                ((LoginPresenter) formHandler).setPhone(phone);
            }
        }
    }

}
