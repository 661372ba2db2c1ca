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
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.message.MessageBar;

import java.util.List;

/**
 * Shown when the phone already has an account. The user can log in with the SMS code already
 * received, set a password, or go back to registration.
 */
public class OpenAccountRegisterMainActivity extends OpenAccountBaseActivity implements View.OnClickListener {
    private String countryCode;
    private String phone;
    private String phoneSms;
    private String avatarUrl;
    private String userName;

    /**
     * All values are passed as extras; a negative requestCode starts without expecting a result.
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

    @Override
    void initData() {
        phone = getIntent().getStringExtra("default_phone");
        countryCode = getIntent().getStringExtra("default_phone_cc");
        phoneSms = getIntent().getStringExtra("default_phone_sms");
        avatarUrl = getIntent().getStringExtra("default_user_avatar");
        userName = getIntent().getStringExtra("default_user_name");
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_register_main_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_register_main_back_layout);
        // The callback must exist before any click can start loginWithVerifyCode.
        requestCallback = new UserCallback(this);

        ImageView avatarIv = (ImageView) findViewById(R.id.account_register_main_avatar_iv);

        TextView nameTv = (TextView) findViewById(R.id.account_register_main_name_tv);
        if (!TextUtils.isEmpty(userName)) {
            nameTv.setText(userName);
        }

        // avatarUrl may be null when the extra is missing.
        BitmapCache.getInstance().loadImage(avatarIv, avatarUrl);

        findViewById(R.id.account_register_main_reload).setOnClickListener(this);
        findViewById(R.id.account_register_main_forget).setOnClickListener(this);
        findViewById(R.id.account_register_main_login).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MessageBar.dismiss(this);
    }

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

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_register_main_login) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showToast(getResources().getString(R.string.account_common_network_no));
                return;
            }
            loginWithVerifyCode();
        } else if (v.getId() == R.id.account_register_main_forget) {
            OpenAccountSetPassWordActivity.start(this, phone, countryCode, phoneSms, -1);
        } else if (v.getId() == R.id.account_register_main_reload) {
            // Tag 2 with CLEAR_TOP returns to the existing registration screen and resets its
            // form.
            OpenAccountRegisterActivity.startRegisterWithTag(this, phone, 2, -1);
        }
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int method) {
        handleLoginResponse(response);
    }

    @Override
    public boolean isDialogBlocking() {
        return backHandled;
    }

    private void loginWithVerifyCode() {
        // The request uses the SMS code received earlier as a one-step login grant; it runs on a
        // worker thread.
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                RequestParams requestParams = new RequestParams();
                new RequestBuilder(requestParams).addCommonParams(OpenAccountRegisterMainActivity.this)
                                                 .setPhone(phone)
                                                 .setPhoneCc(countryCode)
                                                 .setVerifyCode(phoneSms)
                                                 .setGrantType("phone_login_with_verify_code");

                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "/oauth/access_token.json?oauth_grant_type=sdk";

                HttpRequester requester = HttpRequesterFactory.create(url);
                RequestParams header = new RequestParams();
                new RequestBuilder(header).setHeader("", DeviceUtils.getHeaderValue(OpenAccountRegisterMainActivity.this));
                requester.post(url, requestParams.getParams(), header.getParams(), requestCallback);
            }
        });
    }

    /**
     * This may run off the UI thread, so screen changes are posted with runOnUiThread.
     */
    private void handleLoginResponse(@NonNull final OpenAccountUserResponse response) {
        if (response.getShow_user_info_form()) {
            // 采集完善信息页面需要的公共数据
            DeviceUtils.saveUserInfo(this, response);

            // The text pieces are joined with no separator; a null or empty list saves nothing.
            List<String> list = response.getString();
            if (list != null && !list.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (String item : list) {
                    builder.append(item);
                }
                DeviceUtils.saveUserInfoText(OpenAccountRegisterMainActivity.this, builder.toString());
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The information form gets the token and uid from this response; this screen
                    // then finishes.
                    OpenAccountInformationActivity.start(OpenAccountRegisterMainActivity.this, response.getAccess_token(), response.getUid(), phone, -1);
                    finish();
                }
            });
        } else {
            AccountStorage.saveLoginResponse(this, response);

            DeviceUtils.savePhone(OpenAccountRegisterMainActivity.this, phone);

            // Set before the success callback is posted, so back presses are already blocked when
            // listeners run.
            backHandled = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountCallbackHolder.notifyLoginSuccess();
                }
            });

        }
    }
}
