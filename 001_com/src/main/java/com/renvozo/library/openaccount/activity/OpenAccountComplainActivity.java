/*
 * Lets a user submit a complaint tied to an appeal token, sending their phone number, country code
 * and complaint text to the server. The appeal token comes from the launching Intent, and the form
 * controller passes the filled-in data back through onSubmit. The request then runs on a
 * background executor through the inherited requestCallback, which is tagged with status 2 so that
 * onUserResponse can recognise the reply and show a success dialog. Pressing OK in that dialog
 * opens the login screen and closes this one. The methods ending in 2 repeat the same flow but
 * look up layout, view and string ids by name through ResourceUtils instead of through R.
 */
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
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.PhoneInputController;
import com.renvozo.library.openaccount.form.TextCounter;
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
 * Registered with the form controller through setListener and handed to UserCallback, so replies
 * reach it through the AuthenticationView callbacks below.
 */
public class OpenAccountComplainActivity extends OpenAccountCodeBaseActivity implements AuthenticationView {

    /**
     * Counts the complaint field for the flow built in initViews.
     */
    private TextCounter wordCounter;
    /**
     * Counts the complaint field for the flow built in initViews2.
     */
    private TextCounter inputLimiter;
    /**
     * appeal_token
     */
    private String appealToken;

    /**
     * The last non-null form data given to onSubmit or onSubmit2; it is kept so the background
     * request and later callbacks can read it.
     */
    private OpenAccountDataBean dataBean;

    /**
     * Built lazily the first time it is shown and reused after that; onDestroy and onDestroy2
     * dismiss it.
     */
    private CommonDialog submitDialog;
    /**
     * Also built lazily and reused; the explain dialogs of both flows share this one field.
     */
    private CommonDialog explainDialog;

    /**
     * A requestCode of 0 or more starts the screen for a result; a negative code, such as the -1
     * the forget screen passes, starts it plainly.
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

    /**
     * Behaves the same as launch, with the same extra key and the same requestCode rule; the
     * forget screen's second flow calls this one.
     */
    public static void start(Activity activity, String appealToken, int requestCode)
    {
        Intent intent = new Intent(activity, OpenAccountComplainActivity.class);
        intent.putExtra("appeal_token", appealToken);
        if (requestCode >= 0)
        {
            activity.startActivityForResult(intent, requestCode);
        }
        else
        {
            activity.startActivity(intent);
        }
    }

    @Override
    void initData() {
        // Stays null if the launcher set no "appeal_token" extra, and in that case it is sent as
        // it stands.
        appealToken = getIntent().getStringExtra("appeal_token");
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_complaint_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_complaint_back_layout);
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(R.id.account_complaint_country_code_tv));
        EditText et = (EditText) findViewById(R.id.account_complaint_et);
        TextView numberTv = (TextView) findViewById(R.id.account_complaint_num_tv);
        // The controller below receives this counter, so the complaint text takes part in the form
        // handling along with the phone input.
        wordCounter = new TextCounter(et, numberTv, 500);
        AccountClearEditText cet = (AccountClearEditText) findViewById(R.id.account_complaint_phone_et);
        Button btn = (Button) findViewById(R.id.account_complaint_btn);
        // The controller collects the phone input, the selected country code and the counted
        // complaint field, and calls onSubmit on this listener when the button is used.
        formHandler = new PhoneInputController(this, cet.getInputView(), btn, countryCodeSelector, wordCounter);
        formHandler.setListener(this);
        // Stored in the inherited field; submitComplaint tags it with a status before each post.
        requestCallback = new OpenAccountBaseActivity.UserCallback(this);
        View tvExplain = findViewById(R.id.account_complaint_message_tv);
        tvExplain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from isWithinInterval(500L) drops the tap, so a quick second tap
                // does not open the explanation again.
                if (OpenAccountBaseActivity.isWithinInterval(500L)) {
                    return;
                }
                showExplainDialog();
            }
        });
    }

    /**
     * Checks run in this order: debounce, then a null check, then a network check. The data is
     * stored before the network check, so it is kept even when the send is refused. The loading
     * indicator shown here is hidden later by onRequestFinished.
     */
    @Override
    public void onSubmit(OpenAccountDataBean data) {
        if (isWithinInterval(500L)) {
            return;
        }
        if (data != null) {
            this.dataBean = data;
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showToast(getResources().getString(R.string.account_common_network_no));
                return;
            }
            showLoading();
            submitComplaint(this.dataBean, appealToken);
        } else {
            showToast(getResources().getString(R.string.account_common_data_lost));
        }
    }

    @Override
    public void onError(String msg) {
        showToast(msg);
    }

    /**
     * Posted to the UI thread because it is also reached from request callbacks, and the requests
     * themselves run on the executor thread.
     */
    @Override
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is placed inside the account_common_message_fl container of this
                // layout.
                MessageBar.show(OpenAccountComplainActivity.this, msg, R.id.account_common_message_fl);
            }
        });
    }

    @Override
    public void onUserResponse(OpenAccountUserResponse response, int type) {
        // The 2 here must match the status set in submitComplaint; any other type is ignored.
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
    public void onRequestFinished() {
        // Hides the loading indicator that onSubmit showed, whatever the outcome of the request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The dialogs are dismissed before super.onDestroy so their windows do not outlive the
        // activity.
        dismissSuccessDialog();
        dismissExplainDialog();
        MessageBar.clear(this);
        super.onDestroy();
    }

    /**
     * Builds the request body from the common parameters plus phone, country code, appeal token
     * and complaint text, then posts it to the environment's base URL followed by the
     * submit_contact path. All of this runs off the UI thread.
     */
    private void submitComplaint(@NonNull final OpenAccountDataBean dataBean, final String appeal_token) {
        ExecutorUtils.execute(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountComplainActivity.this)
                        .setPhone(dataBean.getPhone())
                        .setCountryCode(dataBean.getCountryCode())
                        .setAppealToken(appeal_token)
                        .setComplaint(dataBean.getComplaint());
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/users_safety/submit_contact.json";
                HttpRequester requester = HttpRequesterFactory.create(url);
                // Setting the status before the post lets onUserResponse receive type 2 for this
                // reply.
                requestCallback.setStatus(2);
                RequestParams head = new RequestParams();
                // The device sid goes in as a header, with an empty access token.
                new RequestBuilder(head).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountComplainActivity.this));
                // The body map and the header map go out as separate maps, and the result comes
                // back through requestCallback.
                requester.post(url, params.toMap(), head.toMap(), requestCallback);
            }
        });
    }

    /**
     * Built as non-cancelable, so only OK closes it; OK opens the login screen with -1 and then
     * finishes this activity.
     */
    private void showSuccessDialog() {
        if (submitDialog == null) {
            submitDialog = new AlertDialog2.Builder(this)
                    .setTitle(R.string.account_complaint_submit_success)
                    .setMessage(R.string.account_complaint_submit_message)
                    .setPositiveButton(R.string.account_common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Its OK listener does nothing extra; the dialog only shows the explanation text.
     */
    private void showExplainDialog() {
        if (explainDialog == null) {
            explainDialog = new AlertDialog2.Builder(this)
                    .setTitle(R.string.account_complaint_explain_title)
                    .setMessage(R.string.account_complaint_explain_message)
                    .setPositiveButton(R.string.account_common_ok, new DialogInterface.OnClickListener() {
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
    
    void initData2()
    {
        appealToken = getIntent().getStringExtra("appeal_token");
    }
    
    void initLayout2()
    {
        // The layout is looked up by its resource name at runtime rather than through R.
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_complaint_activity"));
    }
    
    void initViews2()
    {
        titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_complaint_back_layout"));
        
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(ResourceUtils.getViewId(this, "account_complaint_country_code_tv")));
        
        EditText complaintInput = (EditText) findViewById(ResourceUtils.getViewId(this, "account_complaint_et"));
        TextView countView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_complaint_num_tv"));
        // Same counter setup as in initViews, stored in the separate inputLimiter field.
        inputLimiter = new TextCounter(complaintInput, countView, 500);
        AccountClearEditText phoneInput = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_complaint_phone_et"));
        
        Button button = (Button) findViewById(ResourceUtils.getViewId(this, "account_complaint_btn"));
        
        formHandler = new PhoneInputController(this, phoneInput.getInputView(), button, countryCodeSelector, inputLimiter);
        formHandler.setListener(this);
        
        // Uses the inherited UserCallback, the same as initViews.
        requestCallback = new UserCallback(this);
        
        findViewById(ResourceUtils.getViewId(this, "account_complaint_message_tv")).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isWithinInterval(500L))
                {
                    return;
                }
                
                showExplainDialog();
            }
        });
    }
    
    /**
     * Same order as onSubmit: debounce, then null check, then network check, with the data stored
     * before the network check. Only the string lookup differs, using names.
     */
    public void onSubmit2(OpenAccountDataBean dataBean)
    {
        if (isWithinInterval(500L))
        {
            return;
        }
        
        if (dataBean != null)
        {
            this.dataBean = dataBean;
            
            if (!NetworkUtils.isNetworkAvailable(this))
            {
                showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
                return;
            }
            
            showLoading();
            
            sendComplaint(this.dataBean, appealToken);
        }
        else
        {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_data_lost")));
        }
    }
    
    public void onError2(String msg)
    {
        showToast(msg);
    }
    
    public void showToast2(final String msg)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageBar.show(OpenAccountComplainActivity.this, msg, ResourceUtils.getViewId(OpenAccountComplainActivity.this, "account_common_message_fl"));
            }
        });
    }
    
    public void onUserResponse2(OpenAccountUserResponse response, int result)
    {
        // Matches the status 2 set in sendComplaint.
        if (result == 2)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showSubmitSuccessDialog();
                }
            });
        }
    }
    
    public void onRequestFinished2()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideLoading();
            }
        });
    }
    
    /**
     * Dismisses the submit dialog and the explain dialog before calling super.onDestroy, as
     * onDestroy does.
     */
    protected void onDestroy2()
    {
        dismissSubmitDialog();
        dismissExplainDialog();
        MessageBar.clear(this);
        super.onDestroy();
    }
    
    /**
     * Builds the same request and posts it to the same endpoint as submitComplaint; only the local
     * names differ.
     */
    private void sendComplaint(@NonNull final OpenAccountDataBean dataBean, final String appealToken)
    {
        ExecutorUtils.execute(new Runnable()
        {
            @Override
            public void run()
            {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountComplainActivity.this).setPhone(dataBean.getPhone()).setCountryCode(dataBean.getCountryCode()).setAppealToken(appealToken)
                        .setComplaint(dataBean.getComplaint());
                
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/users_safety/submit_contact.json";
                HttpRequester httpRequest = HttpRequesterFactory.create(url);
                // Tags the request so onUserResponse2 can tell the complaint result apart; must
                // stay equal to the 2 checked there.
                requestCallback.setStatus(2);
                RequestParams headerParams = new RequestParams();
                // Only the device sid is sent in the header, with an empty access token.
                new RequestBuilder(headerParams).addAuthHeaders("", DeviceUtils.getUnloginToken(OpenAccountComplainActivity.this));
                httpRequest.post(url, params.toMap(), headerParams.toMap(), requestCallback);
            }
        });
    }
    
    /**
     * Shares the submitDialog field with showSuccessDialog, so whichever runs first builds the
     * dialog that both then reuse.
     */
    private void showSubmitSuccessDialog()
    {
        if (submitDialog == null)
        {
            submitDialog = new AlertDialog2.Builder(this).setTitle(ResourceUtils.getStringId(this, "account_complaint_submit_success"))
                    .setMessage(ResourceUtils.getStringId(this, "account_complaint_submit_message"))
                    .setPositiveButton(ResourceUtils.getStringId(this, "account_common_ok"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The -1 is passed through to startForResult unchanged, and the screen
                            // finishes right after.
                            OpenAccountLoginActivity.startForResult(OpenAccountComplainActivity.this, -1);
                            finish();
                        }
                    }).setCancelable(false).create();
        }
        submitDialog.show();
    }
    
    private void dismissSubmitDialog()
    {
        if (submitDialog != null)
        {
            submitDialog.dismiss();
        }
    }
    
    /**
     * Shares the explainDialog field with showExplainDialog, so the dialog is built only once
     * across both flows.
     */
    private void showExplainDialog2()
    {
        if (explainDialog == null)
        {
            explainDialog = new AlertDialog2.Builder(this).setTitle(ResourceUtils.getStringId(this, "account_complaint_explain_title"))
                    .setMessage(ResourceUtils.getStringId(this, "account_complaint_explain_message"))
                    .setPositiveButton(ResourceUtils.getStringId(this, "account_common_ok"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    }).setCancelable(false).create();
        }
        explainDialog.show();
    }
    
    private void dismissExplainDialog2()
    {
        if (explainDialog != null)
        {
            explainDialog.dismiss();
        }
    }
}
