/*
 * Shows an avatar and name handed over by the caller and offers three actions. The user can log in
 * with the phone and SMS code passed in, open the set-password screen, or return to the register
 * screen with tag 2. All data comes from intent extras read in initData. The login posts a
 * phone_login_with_verify_code grant to the access-token endpoint on an executor.
 * handleLoginResponse then either saves user info and opens the information screen, or stores the
 * login, sets loginReported and posts the success notice. Methods ending in 2 repeat this with
 * resources found by name.
 */
package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.BitmapCache;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

import java.util.List;

/**
 * Acts as the click listener for its own three buttons. titleLayout, requestCallback and
 * loginReported are inherited fields.
 */
public class OpenAccountRegisterMainActivity extends OpenAccountBaseActivity implements View.OnClickListener {
    /**
     * countryCode and phone serve both paths. phoneSms, avatarUrl and userName are read by the
     * plain methods; smsCode, defaultAvatarUrl and defaultUserName are read by those ending in 2.
     */
    private String countryCode;
    private String phone;
    /**
     * SMS code given by the caller. It is sent as the sms code in the login request and passed on
     * to the set-password screen.
     */
    private String phoneSms;
    private String avatarUrl;
    private String userName;
    private String smsCode;
    private String defaultAvatarUrl;
    private String defaultUserName;

    /**
     * Each argument goes into its own extra. A negative requestCode starts without a result.
     */
    public static void startRegisterMain(Activity activity, String phone, String cc, String phone_sms, String user_avatar, String user_name, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountRegisterMainActivity.class);
        intent.putExtra("default_phone", phone);
        intent.putExtra("default_phone_cc", cc);
        intent.putExtra("default_phone_sms", phone_sms);
        intent.putExtra("default_user_avatar", user_avatar);
        intent.putExtra("default_user_name", user_name);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Same extras and start rule as startRegisterMain.
     */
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
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * No extra is checked here. A missing one stays null and is passed as it is to the request
     * builder or the next screen.
     */
    @Override
    void initData() {
        phone = getIntent().getStringExtra("default_phone");
        countryCode = getIntent().getStringExtra("default_phone_cc");
        phoneSms = getIntent().getStringExtra("default_phone_sms");
        avatarUrl = getIntent().getStringExtra("default_user_avatar");
        userName = getIntent().getStringExtra("default_user_name");
    }

    void initData2() {
        phone = getIntent().getStringExtra("default_phone");
        countryCode = getIntent().getStringExtra("default_phone_cc");
        smsCode = getIntent().getStringExtra("default_phone_sms");
        defaultAvatarUrl = getIntent().getStringExtra("default_user_avatar");
        defaultUserName = getIntent().getStringExtra("default_user_name");
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_register_main_activity);
    }

    void initLayout2() {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_register_main_activity"));
    }

    /**
     * Relies on initLayout having set the content view and on initData for the name and avatar
     * URL.
     */
    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_register_main_back_layout);
        // Must be set before the login button can be tapped, because loginWithVerifyCode posts
        // with this callback.
        requestCallback = new UserCallback(this);

        ImageView avatarIv = (ImageView) findViewById(R.id.account_register_main_avatar_iv);

        TextView nameTv = (TextView) findViewById(R.id.account_register_main_name_tv);
        // A null or empty name leaves the layout's text in place.
        if (!TextUtils.isEmpty(userName)) {
            nameTv.setText(userName);
        }

        BitmapCache.getInstance().loadImage(avatarIv, avatarUrl);

        // All three buttons share this listener and are told apart by id in onClick.
        findViewById(R.id.account_register_main_reload).setOnClickListener(this);
        findViewById(R.id.account_register_main_forget).setOnClickListener(this);
        findViewById(R.id.account_register_main_login).setOnClickListener(this);
    }

    void initViews2() {
        titleLayout = findViewById(ResourceUtils.getViewId(this, "account_register_main_back_layout"));
        requestCallback = new UserCallback(this);

        ImageView defaultAvatar = findViewById(ResourceUtils.getViewId(this, "account_register_main_avatar_iv"));
        TextView defaultName = findViewById(ResourceUtils.getViewId(this, "account_register_main_name_tv"));
        if (!TextUtils.isEmpty(defaultUserName)) {
            defaultName.setText(defaultUserName);
        }
        // The avatar URL may be null; BitmapCache decides what to show then.
        BitmapCache.getInstance().loadImage(defaultAvatar, defaultAvatarUrl);

        findViewById(ResourceUtils.getViewId(this, "account_register_main_reload")).setOnClickListener(this);
        findViewById(ResourceUtils.getViewId(this, "account_register_main_forget")).setOnClickListener(this);
        findViewById(ResourceUtils.getViewId(this, "account_register_main_login")).setOnClickListener(this);
    }

    /**
     * Only the message bar needs clearing; this screen holds no dialogs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        MessageBar.clear(this);
    }

    protected void onDestroy2() {
        super.onDestroy();
        MessageBar.clear(this);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. Null or empty text shows
     * nothing.
     */
    @Override
    public void showToast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountRegisterMainActivity.this, msg, R.id.account_common_message_fl);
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
                    MessageBar.show(OpenAccountRegisterMainActivity.this, message,
                            ResourceUtils.getViewId(OpenAccountRegisterMainActivity.this, "account_common_message_fl"));
                }
            });
        }
    }

    /**
     * Only the login action checks the network first. The other two open screens with -1, so no
     * result comes back here.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_register_main_login) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showToast(getResources().getString(R.string.account_common_network_no));
                return;
            }
            // No loading indicator is shown for this request.
            loginWithVerifyCode();
        } else if (v.getId() == R.id.account_register_main_forget) {
            // The set-password screen gets the phone, country code and SMS code taken from this
            // screen's extras.
            OpenAccountSetPassWordActivity.start(this, phone, countryCode, phoneSms, -1);
        } else if (v.getId() == R.id.account_register_main_reload) {
            // Tag 2, together with the CLEAR_TOP and SINGLE_TOP flags set in startRegisterWithTag,
            // lets an existing register screen be brought back and have its LoginController reset
            // in onNewIntent.
            OpenAccountRegisterActivity.startRegisterWithTag(this, phone, 2, -1);
        }
    }

    public void onClick2(View v) {
        // Each id is resolved by name on every click and compared with the clicked view.
        if (v.getId() == ResourceUtils.getViewId(this, "account_register_main_login")) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
                return;
            }

            submitLogin();
        } else if (v.getId() == ResourceUtils.getViewId(this, "account_register_main_forget")) {
            OpenAccountSetPassWordActivity.start(OpenAccountRegisterMainActivity.this, phone, countryCode, smsCode, -1);
        } else if (v.getId() == ResourceUtils.getViewId(this, "account_register_main_reload")) {
            OpenAccountRegisterActivity.startWithTag(OpenAccountRegisterMainActivity.this,
                    phone,
                    2,
                    -1);
        }
    }

    /**
     * The method argument is not read. Every user response goes to handleLoginResponse, which
     * posts its own UI work to the UI thread.
     */
    @Override
    public void onUserResponse(OpenAccountUserResponse response, int method) {
        handleLoginResponse(response);
    }

    public void onUserResponse2(OpenAccountUserResponse response, int flag) {
        handleLoginResponse(response);
    }

    /**
     * Reports loginReported, which handleLoginResponse sets to true once a login is stored.
     */
    @Override
    public boolean isDialogBlocking() {
        return loginReported;
    }

    public boolean isDialogBlocking2() {
        return loginReported;
    }

    private void loginWithVerifyCode() {
        // The body carries the common params, phone, country code, SMS code and grant type
        // phone_login_with_verify_code. The URL adds oauth_grant_type=sdk as a query string on the
        // access-token path.
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams requestParams = new RequestParams();
                new RequestBuilder(requestParams).addCommonParams(OpenAccountRegisterMainActivity.this)
                                                 .setPhone(phone)
                                                 .setCountryCode(countryCode)
                                                 .setSmsCode(phoneSms)
                                                 .setGrantType("phone_login_with_verify_code");

                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "oauth/access_token.json?oauth_grant_type=sdk";

                HttpRequester requester = HttpRequesterFactory.create(url);
                RequestParams header = new RequestParams();
                // The auth headers use an empty first value and the unlogin token, as the
                // code-send requests do.
                new RequestBuilder(header).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountRegisterMainActivity.this));
                requester.post(url, requestParams.toMap(), header.toMap(), requestCallback);
            }
        });
    }

    private void submitLogin() {
        // Same request as loginWithVerifyCode, sending smsCode.
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountRegisterMainActivity.this)
                        .setPhone(phone)
                        .setCountryCode(countryCode)
                        .setSmsCode(smsCode)
                        .setGrantType("phone_login_with_verify_code");
                String api = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "oauth/access_token.json?oauth_grant_type=sdk";
                HttpRequester request = HttpRequesterFactory.create(api);
                RequestParams headers = new RequestParams();
                new RequestBuilder(headers).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountRegisterMainActivity.this));
                request.post(api, params.toMap(), headers.toMap(), requestCallback);
            }
        });
    }

    private void handleLoginResponse(@NonNull final OpenAccountUserResponse response) {
        // When the response asks for the user-info form, the user is sent to the information
        // screen instead of being logged in here.
        if (response.getShow_user_info_form()) {
            // 采集完善信息页面需要的公共数据
            DeviceUtils.saveUserInfo(this, response);

            // The list items are joined with no separator, so ["a", "b"] becomes "ab". A null or
            // empty list skips setInfoFields.
            List<String> list = response.getString();
            if (list != null && !list.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (String item : list) {
                    builder.append(item);
                }
                DeviceUtils.setInfoFields(OpenAccountRegisterMainActivity.this, builder.toString());
            }

            // Starting the next screen and finishing both run on the UI thread. The access token,
            // uid and this screen's phone go along, and -1 asks for no result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenAccountInformationActivity.start(OpenAccountRegisterMainActivity.this, response.getAccess_token(), response.getUid(), phone, -1);
                    // finish follows the start, so this screen does not remain under the
                    // information screen.
                    finish();
                }
            });
        } else {
            // The login and the phone are stored on the calling thread before the success notice
            // is posted.
            AccountStorage.saveLoginResponse(this, response);

            DeviceUtils.setPhone(OpenAccountRegisterMainActivity.this, phone);

            // Set before the success callback is posted, so isDialogBlocking already reports true when
            // listeners run.
            loginReported = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the form branch, this branch does not call finish.
                    AccountCallbackHolder.notifyLoginSuccess();
                }
            });

        }
    }

    private void handleLoginResponse2(@NonNull final OpenAccountUserResponse response) {
        // Same branching as handleLoginResponse.
        if (response.getShow_user_info_form()) {
            DeviceUtils.saveUserInfo(this, response);
            List<String> string = response.getString();
            if (string != null && !string.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (String text : string) {
                    builder.append(text);
                }
                DeviceUtils.setInfoFields(this, builder.toString());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpenAccountInformationActivity.start(OpenAccountRegisterMainActivity.this,
                            response.getAccess_token(),
                            response.getUid(),
                            phone,
                            -1);
                    OpenAccountRegisterMainActivity.this.finish();
                }
            });
        } else {
            AccountStorage.saveLoginResponse(this, response);
            DeviceUtils.setPhone(this, phone);
            // loginReported is set before the success callback is posted, so isDialogBlocking
            // already reports true when listeners run.
            loginReported = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountCallbackHolder.notifyLoginSuccess();
                }
            });
        }
    }
}
