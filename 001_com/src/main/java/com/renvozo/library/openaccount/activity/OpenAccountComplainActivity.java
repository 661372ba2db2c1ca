package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.CountryCodeHelper;
import com.renvozo.library.openaccount.form.PhoneSubmitHelper;
import com.renvozo.library.openaccount.form.TextCounter;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.CommonDialog;
import com.renvozo.library.openaccount.widget.ConfirmDialogBuilder;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.tips.MessageBar;

/**
 * Screen where a user submits an appeal with a phone number and complaint text; the request
 * carries the appeal token this screen was started with.
 */
public class OpenAccountComplainActivity extends OpenAccountCodeBaseActivity implements AuthenticationView {

    private TextCounter wordCounter;
    /**
     * appeal_token
     */
    private String appealToken;

    private OpenAccountDataBean dataBean;

    private CommonDialog submitDialog;
    private CommonDialog explainDialog;

    /**
     * A negative requestCode starts the screen without expecting a result; zero or above uses
     * startActivityForResult.
     */
    public static void launch(Activity activity, String appealToken, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountComplainActivity.class);
        intent.putExtra("appeal_token", appealToken);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    void initData() {
        // Null when the launcher passed no token; it is still sent with the request as is.
        appealToken = getIntent().getStringExtra("appeal_token");
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_complaint_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_complaint_back_layout);
        countryCodeSelector = new CountryCodeHelper(this, (TextView) findViewById(R.id.account_complaint_country_code_tv));
        EditText et = (EditText) findViewById(R.id.account_complaint_et);
        TextView numberTv = (TextView) findViewById(R.id.account_complaint_num_tv);
        // The counter caps the complaint text at 500 characters and feeds the count view; the same
        // counter is handed to the form helper below.
        wordCounter = new TextCounter(et, numberTv, 500);
        AccountClearEditText cet = (AccountClearEditText) findViewById(R.id.account_complaint_phone_et);
        Button btn = (Button) findViewById(R.id.account_complaint_btn);
        formHandler = new PhoneSubmitHelper(this, cet.getInputView(), btn, countryCodeSelector, wordCounter);
        formHandler.setListener(this);
        requestCallback = new OpenAccountBaseActivity.UserCallback(this);
        View tvExplain = findViewById(R.id.account_complaint_message_tv);
        tvExplain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 500 ms of the previous one are ignored so the dialog is not opened
                // twice.
                if (OpenAccountBaseActivity.isWithinInterval(500L)) {
                    return;
                }
                showExplainDialog();
            }
        });
    }

    @Override
    public void onDataLoaded(OpenAccountDataBean data) {
        // Shares the 500 ms guard, so a quick second submit is dropped before any request starts.
        if (isWithinInterval(500L)) {
            return;
        }
        if (data != null) {
            this.dataBean = data;
            // The data bean is kept even when offline, but no loading indicator or request starts.
            if (!NetworkUtils.isConnected(this)) {
                showToast(getResources().getString(R.string.account_common_network_no));
                return;
            }
            showLoading();
            // Runs on a worker thread; the reply comes back through requestCallback.
            submitComplaint(this.dataBean, appealToken);
        } else {
            showToast(getResources().getString(R.string.account_common_data_lost));
        }
    }

    @Override
    public void onErrorMessage(String msg) {
        showToast(msg);
    }

    @Override
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountComplainActivity.this, msg, R.id.account_common_message_fl);
            }
        });
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int type) {
        // Type 2 is the status set just before the submit request, so only that reply opens the
        // success dialog.
        if (type == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSuccessDialog();
                }
            });
        }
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

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before super.onDestroy so they are not left attached to a
        // finishing window.
        dismissSuccessDialog();
        dismissExplainDialog();
        MessageBar.dismiss(this);
        super.onDestroy();
    }

    private void submitComplaint(@NonNull final OpenAccountDataBean dataBean, final String appeal_token) {
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                // Builds the body from the bean's phone, country code and complaint text plus the
                // appeal token.
                new RequestBuilder(params).addCommonParams(OpenAccountComplainActivity.this)
                        .setPhone(dataBean.getPhone())
                        .setCountryCode(dataBean.getCountryCode())
                        .setAppealToken(appeal_token)
                        .setComplaint(dataBean.getComplaint());
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getState()) + "internal/users_safety/submit_contact.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                // The status must be set before post, because the callback reports it back as the
                // response type checked in onUserResponse.
                requestCallback.setStatus(2);
                RequestParams head = new RequestParams();
                // Client info goes in as a header with an empty name.
                new RequestBuilder(head).putHeader("", DeviceUtils.getClientInfo(OpenAccountComplainActivity.this));
                requester.post(url, params.build(), head.build(), requestCallback);
            }
        });
    }

    private void showSuccessDialog() {
        // Built once and reused, so repeated successes show the same dialog.
        if (submitDialog == null) {
            submitDialog = new AlertDialog2.Builder(this)
                    .setTitle(R.string.account_complaint_submit_success)
                    .setMessage(R.string.account_complaint_submit_message)
                    .setButton(R.string.account_common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Not cancelable, so this button is the only way out: it opens login
                            // with no result expected and closes this screen.
                            OpenAccountLoginActivity.startForResult(OpenAccountComplainActivity.this, -1);
                            finish();
                        }
                    }).setCancelable(false).create();
        }
        submitDialog.show();
    }

    private void dismissSuccessDialog() {
        if (submitDialog != null) {
            submitDialog.dismiss();
        }
    }

    private void showExplainDialog() {
        if (explainDialog == null) {
            // Informational only; the button just closes the dialog.
            explainDialog = new ConfirmDialogBuilder.Builder(this)
                    .setTitle(R.string.account_complaint_explain_title)
                    .setMessage(R.string.account_complaint_explain_message)
                    .setButton(R.string.account_common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false).create();
        }
        explainDialog.show();
    }

    private void dismissExplainDialog() {
        if (explainDialog != null) {
            explainDialog.dismiss();
        }
    }

}
