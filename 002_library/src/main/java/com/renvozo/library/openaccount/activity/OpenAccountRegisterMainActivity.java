package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.network.HttpClient;
import com.renvozo.library.openaccount.network.HttpRequest;
import com.renvozo.library.openaccount.network.ServerUrls;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AccountSession;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.LoginCallbackHolder;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ResponseHandler;
import com.renvozo.library.openaccount.utils.ThreadUtils;
import com.renvozo.library.openaccount.widget.tips.MessageBar;

import java.util.List;

/**
 * Screen for a phone number that already has an account. The user can log in with the SMS code,
 * set a new password, or go back to registering.
 */
public class OpenAccountRegisterMainActivity extends OpenAccountBaseActivity implements View.OnClickListener {
    private String phone;
    private String countryCode;
    private String smsCode;
    private String defaultAvatarUrl;
    private String defaultUserName;

    public static void start(Activity activity,
                             String phone,
                             String countryCode,
                             String smsCode,
                             String iconUrl,
                             String userName,
                             int requestCode) {
        Intent intent = new Intent(activity, OpenAccountRegisterMainActivity.class);
        intent.putExtra("default_phone", phone);
        intent.putExtra("default_phone_cc", countryCode);
        intent.putExtra("default_phone_sms", smsCode);
        intent.putExtra("default_user_avatar", iconUrl);
        intent.putExtra("default_user_name", userName);
        // A negative requestCode starts the screen without waiting for a result.
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void loadArguments() {
        phone = getIntent().getStringExtra("default_phone");
        countryCode = getIntent().getStringExtra("default_phone_cc");
        smsCode = getIntent().getStringExtra("default_phone_sms");
        defaultAvatarUrl = getIntent().getStringExtra("default_user_avatar");
        defaultUserName = getIntent().getStringExtra("default_user_name");
    }

    @Override
    void inflateLayout() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_register_main_activity"));
    }

    @Override
    void initViews() {
        titleLayout = findViewById(ResourceUtils.getViewId(this, "account_register_main_back_layout"));
        // callback is created before any click can start submitLogin, which posts its request with
        // it.
        callback = new ActivityCallback(this);

        ImageView defaultAvatar = findViewById(ResourceUtils.getViewId(this, "account_register_main_avatar_iv"));
        TextView defaultName = findViewById(ResourceUtils.getViewId(this, "account_register_main_name_tv"));
        if (!TextUtils.isEmpty(defaultUserName)) {
            defaultName.setText(defaultUserName);
        }
        // The avatar URL may be null; AccountSession decides what to show then.
        AccountSession.getInstance().loadAvatar(defaultAvatar, defaultAvatarUrl);

        findViewById(ResourceUtils.getViewId(this, "account_register_main_reload")).setOnClickListener(this);
        findViewById(ResourceUtils.getViewId(this, "account_register_main_forget")).setOnClickListener(this);
        findViewById(ResourceUtils.getViewId(this, "account_register_main_login")).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageBar.hide(this);
    }

    @Override
    public void showToast(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageBar.show(OpenAccountRegisterMainActivity.this, message,
                            ResourceUtils.getViewId(OpenAccountRegisterMainActivity.this, "account_common_message_fl"));
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getViewId(this, "account_register_main_login")) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
                return;
            }

            submitLogin();
        } else if (v.getId() == ResourceUtils.getViewId(this, "account_register_main_forget")) {
            // Forget passes on the SMS code received earlier, so the password screen can reuse it.
            OpenAccountSetPassWordActivity.start(OpenAccountRegisterMainActivity.this, phone, countryCode, smsCode, -1);
        } else if (v.getId() == ResourceUtils.getViewId(this, "account_register_main_reload")) {
            // Tag 2 brings back the running register screen and resets its form, through
            // CLEAR_TOP, SINGLE_TOP and onNewIntent.
            OpenAccountRegisterActivity.startWithTag(OpenAccountRegisterMainActivity.this,
                    phone,
                    2,
                    -1);
        }
    }

    @Override
    public void onLoginSuccess(OpenAccountUserResponse response, int flag) {
        handleLoginResponse(response);
    }

    @Override
    public boolean isLoginFinished() {
        return loginFinished;
    }

    private void submitLogin() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).setContext(OpenAccountRegisterMainActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .setSmsCode(smsCode)
                        .setLoginType("phone_login_with_verify_code");
                // This path starts with "/", unlike the verify-code paths, which have none.
                String api = ServerUrls.getBaseUrl(AppInfo.getAppKey()) + "/oauth/access_token.json?oauth_grant_type=sdk";
                HttpRequest request = HttpClient.newRequest(api);
                RequestParams headers = new RequestParams();
                new RequestBuilder(headers).addHeader("", AccountPrefs.getDeviceId(OpenAccountRegisterMainActivity.this));
                request.post(api, params.toMap(), headers.toMap(), callback);
            }
        });
    }

    private void handleLoginResponse(@NonNull final OpenAccountUserResponse response) {
        // When the server asks for the profile form, the account is saved first and the
        // information screen opens with the token. Otherwise the login is finished in place.
        if (response.getShow_user_info_form()) {
            AccountPrefs.saveAccount(this, response);
            List<String> string = response.getString();
            // The string parts are joined with no separator. For example, ["ab","cd"] is saved as
            // "abcd".
            if (string != null && !string.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (String text : string) {
                    builder.append(text);
                }
                AccountPrefs.saveUserInfoString(this, builder.toString());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenAccountInformationActivity.startWithToken(OpenAccountRegisterMainActivity.this,
                            response.getAccess_token(),
                            response.getUid(),
                            phone,
                            -1);
                    // This screen finishes after the information screen starts, so Back does not
                    // return to it.
                    OpenAccountRegisterMainActivity.this.finish();
                }
            });
        } else {
            ResponseHandler.handleResponse(this, response);
            AccountPrefs.savePhone(this, phone);
            // loginFinished is set before the success callback is posted, so isLoginFinished
            // already reports true when listeners run.
            loginFinished = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginCallbackHolder.notifyLoginSuccess();
                }
            });
        }
    }
}
