package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountUserResponse;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.form.InputLimitWatcher;
import com.renvozo.library.openaccount.form.PhoneInputController;
import com.renvozo.library.openaccount.net.HttpClient;
import com.renvozo.library.openaccount.net.HttpRequest;
import com.renvozo.library.openaccount.net.ServerUrls;
import com.renvozo.library.openaccount.utils.AccountPrefs;
import com.renvozo.library.openaccount.utils.AppInfo;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.ThreadUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.AlertDialogBuilder;
import com.renvozo.library.openaccount.widget.CustomDialog;
import com.renvozo.library.openaccount.widget.ExplainDialog;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.message.MessageBar;

/**
 * Sends a contact complaint with phone, country code and the appeal token received at start, then
 * returns to login.
 */
public class OpenAccountComplainActivity extends OpenAccountCodeBaseActivity implements AccountView
{
    private String appealToken;
    
    private OpenAccountDataBean dataBean;
    
    private InputLimitWatcher inputLimiter;
    
    private CustomDialog submitDialog;
    
    private CustomDialog explainDialog;
    
    public static void start(Activity activity, String appealToken, int requestCode)
    {
        Intent intent = new Intent(activity, OpenAccountComplainActivity.class);
        intent.putExtra("appeal_token", appealToken);
        // A negative requestCode starts the screen without expecting a result.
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
    void initData()
    {
        // May be null if the caller sent no token; it is still forwarded to the request.
        appealToken = getIntent().getStringExtra("appeal_token");
    }
    
    @Override
    void initLayout()
    {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_complaint_activity"));
    }
    
    @Override
    void initView()
    {
        titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_complaint_back_layout"));
        
        countryCodeSelector = new CountryCodeSelector(this, (TextView) findViewById(ResourceUtils.getViewId(this, "account_complaint_country_code_tv")));
        
        EditText complaintInput = (EditText) findViewById(ResourceUtils.getViewId(this, "account_complaint_et"));
        TextView countView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_complaint_num_tv"));
        // Complaint text is capped at 500 characters with a live count.
        inputLimiter = new InputLimitWatcher(complaintInput, countView, 500);
        AccountClearEditText phoneInput = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_complaint_phone_et"));
        
        Button button = (Button) findViewById(ResourceUtils.getViewId(this, "account_complaint_btn"));
        
        // The controller enables the button and passes phone, country code and complaint to
        // submit.
        phoneInputController = new PhoneInputController(this, phoneInput.getInputView(), button, countryCodeSelector, inputLimiter);
        phoneInputController.setupSubmitListener(this);
        
        callback = new ActivityCallback(this);
        
        findViewById(ResourceUtils.getViewId(this, "account_complaint_message_tv")).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same 500 ms guard as submit so a double tap cannot open the dialog twice.
                if (isFastClick(500L))
                {
                    return;
                }
                
                showExplainDialog();
            }
        });
    }
    
    @Override
    public void submit(OpenAccountDataBean dataBean)
    {
        if (isFastClick(500L))
        {
            return;
        }
        
        // A null bean shows "data lost" rather than sending a request with no phone or text.
        if (dataBean != null)
        {
            this.dataBean = dataBean;
            
            if (!NetworkUtils.isConnected(this))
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
    
    @Override
    public void showError(String msg)
    {
        showToast(msg);
    }
    
    @Override
    public void showToast(final String msg)
    {
        // Unlike the authentication screen, no empty check is made here; every message is posted
        // to the UI thread because callbacks arrive on the request thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageBar.show(OpenAccountComplainActivity.this, msg, ResourceUtils.getViewId(OpenAccountComplainActivity.this, "account_common_message_fl"));
            }
        });
    }
    
    @Override
    public void onComplaintResult(OpenAccountUserResponse response, int result)
    {
        // Only request type 2, the complaint sent by sendComplaint, leads to the success dialog;
        // other results are ignored.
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
    
    @Override
    public void onRetry()
    {
        // Retries may come from a background thread, so hiding the loader is posted to the UI
        // thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideLoading();
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        // Dialogs are dismissed before super.onDestroy so none stays attached to a destroyed
        // window.
        dismissSubmitDialog();
        dismissExplainDialog();
        MessageBar.release(this);
        super.onDestroy();
    }
    
    private void sendComplaint(@NonNull final OpenAccountDataBean dataBean, final String appealToken)
    {
        ThreadUtils.execute(new Runnable()
        {
            @Override
            public void run()
            {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).withContext(OpenAccountComplainActivity.this).setPhone(dataBean.getPhone()).setCountryCode(dataBean.getCountryCode()).setAppealToken(appealToken)
                        .setComplaint(dataBean.getComplaint());
                
                String url = ServerUrls.getHost(AppInfo.getEnvironment()) + "internal/users_safety/submit_contact.json";
                HttpRequest httpRequest = HttpClient.newRequest(url);
                // Tags the request so onComplaintResult can tell the complaint result apart; must
                // stay equal to the 2 checked there.
                callback.setRequestType(2);
                RequestParams headerParams = new RequestParams();
                // Only the access token is sent in the header, with an empty app token.
                new RequestBuilder(headerParams).setHeaders("", AccountPrefs.getAccessToken(OpenAccountComplainActivity.this));
                httpRequest.execute(url, params.build(), headerParams.build(), callback);
            }
        });
    }
    
    private void showSubmitSuccessDialog()
    {
        // Built once and reused, so repeated results show the same dialog and never stack copies.
        if (submitDialog == null)
        {
            submitDialog = new AlertDialogBuilder.Builder(this).setTitle(ResourceUtils.getStringId(this, "account_complaint_submit_success"))
                    .setMessage(ResourceUtils.getStringId(this, "account_complaint_submit_message"))
                    .setPositiveButton(ResourceUtils.getStringId(this, "account_common_ok"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Confirming opens the login screen with no request code and closes
                            // this screen; the dialog cannot be cancelled, so this is the only way
                            // out.
                            OpenAccountLoginActivity.start(OpenAccountComplainActivity.this, -1);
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
    
    private void showExplainDialog()
    {
        // Created lazily and reused; the OK button just closes it.
        if (explainDialog == null)
        {
            explainDialog = new ExplainDialog.ExplainDialogBuilder(this).setTitle(ResourceUtils.getStringId(this, "account_complaint_explain_title"))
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
    
    private void dismissExplainDialog()
    {
        if (explainDialog != null)
        {
            explainDialog.dismiss();
        }
    }
}
