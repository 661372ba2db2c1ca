package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.PasswordPresenter;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.CommonDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.message.MessageBar;

public class OpenAccountSetPassWordActivity extends OpenAccountBaseActivity implements AuthenticationView {
    private String phone;
    private String country;
    private String smsCode;
    private CommonDialog successDialog;

    /**
     * A negative requestCode starts the activity without asking for a result.
     */
    public static void start(Activity activity, String phone, String country, String smsCode, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountSetPassWordActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("country", country);
        intent.putExtra("sms", smsCode);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void initData() {
        phone = getIntent().getStringExtra("phone");
        country = getIntent().getStringExtra("country");
        smsCode = getIntent().getStringExtra("sms");
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_set_password_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_password_back_layout);
        // The callback is created before the presenter, so a submit can never run without
        // requestCallback.
        requestCallback = new ActivityCallback(this);
        AccountClearEditText passwordInputView = (AccountClearEditText) findViewById(R.id.account_password_password_et);
        Button nextBtn = (Button) findViewById(R.id.account_password_btn);
        Button pwdShowView = (Button) findViewById(R.id.account_password_password_see_btn);
        formHandler = new PasswordPresenter(this, passwordInputView.getInputView(), nextBtn, pwdShowView);
        formHandler.setView(this);

    }


    @Override
    public void onSubmit(OpenAccountDataBean dataBean) {
        // Submits within 500 ms of the previous one are dropped, so one password cannot be sent
        // twice.
        if (isWithinInterval(500L)) {
            return;
        }
        submitPassword(dataBean);
    }

    @Override
    public void onMessage(String oauth) {
        showToast(oauth);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed on destroy, so a dialog still showing does not leak the destroyed window.
        dismissSuccessDialog();
    }

    @Override
    public void showToast(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Posted to the UI thread because request callbacks may arrive on a background thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountSetPassWordActivity.this, text, R.id.account_common_message_fl);
            }
        });
    }

    @Override
    public void onErrorCode(int errorCode) {

    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int code) {
        // Success always shows the dialog. The response and code are not read.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSuccessDialog();
            }
        });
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

    // 发送提交密码的请求
    private void submitPassword(final OpenAccountDataBean dataBean) {
        // 检查网络
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }

        showLoading();

        // The request runs on a worker thread. Its result comes back through requestCallback, not
        // through this method.
        ExecutorUtils.execute2(new Runnable() {
            @Override
            public void run() {
                RequestParams entity = new RequestParams();
                // The builder writes phone, country, SMS code and password into entity. Its return
                // value is not needed.
                new RequestBuilder(entity)
                        .withContext(OpenAccountSetPassWordActivity.this)
                        .withPhone(phone)
                        .withCountry(country)
                        .withSmsCode(smsCode)
                        .withPassword(dataBean.getPassword());

                // The base host follows the current OpenAccountManager state, so one build can
                // call different hosts.
                String server = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/account/reset_password.json";
                RequestParams header = new RequestParams();
                new RequestBuilder(header).withHeaders("", DeviceUtils.getDeviceInfo(OpenAccountSetPassWordActivity.this));
                HttpRequesterFactory.create(server).post(server, entity.toMap(), header.toMap(), requestCallback);
            }
        });
    }


    private void showSuccessDialog() {
        // The dialog is built once and shown again on later successes.
        if (successDialog == null) {
            AlertDialog2.Builder alertBuilder = new AlertDialog2.Builder(this);
            successDialog = alertBuilder.setTitle(R.string.account_password_set_success)
                    .setMessage(R.string.account_password_set_message)
                    .setPositiveButton(R.string.account_common_back_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OpenAccountLoginActivity.startWithCode(OpenAccountSetPassWordActivity.this, 1, -1);
                            finish();
                        }
                    }).setCancelable(false).create();
        }
        successDialog.show();
    }

    private void dismissSuccessDialog() {
        if (successDialog != null) {
            successDialog.dismiss();
        }
    }
}
