/*
 * Collects a name and ID number, sends them as a low-level authentication request on a background
 * executor, and on success opens the result screen. AuthFormWatcher watches the two inputs and the
 * button, and reports back through this activity's AuthenticationView methods. AuthCallback parses
 * the reply and sends it either to onAuthResult or to a toast plus onErrorCode. The listener
 * passed to start is kept in a static field. On success it is handed on to the result screen;
 * otherwise it gets code 3 when this screen is destroyed. showToast may be called from any thread
 * because it posts its work to the UI thread.
 */
package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Button;

import com.renvozo.library.openaccount.bean.OpenAccountAuthBean;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.bean.OpenAccountMeta;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.form.AuthFormWatcher;
import com.renvozo.library.openaccount.network.ActivityHttpCallback;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.open.OpenAccountListener;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.AccountClearEditText;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

public class OpenAccountAuthenticationActivity extends OpenAccountBaseActivity implements AuthenticationView
{
    /**
     * Static so start can store it before the instance exists. A later start replaces it and
     * onDestroy clears it, so the field holds one pending flow's listener at a time.
     */
    private static OpenAccountListener listener;
    
    private AuthFormWatcher presenter;
    
    private OpenAccountDataBean authData;
    
    /**
     * Set to true only by a reply with a non-null response. While it is false, onDestroy reports
     * code 3 to the listener.
     */
    private boolean resultSubmitted = false;
    
    private AuthCallback callback;
    
    public static void start(Activity activity, OpenAccountListener openAccountListener)
    {
        listener = openAccountListener;
        activity.startActivity(new Intent(activity, OpenAccountAuthenticationActivity.class));
    }
    
    @Override
    void initData()
    {
        
    }
    
    @Override
    void initLayout()
    {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_authentication_activity"));
    }
    
    @Override
    void initViews()
    {
        titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_auth_back_layout"));
        
        AccountClearEditText nameEdit = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_auth_name_et"));
        AccountClearEditText idEdit = (AccountClearEditText) findViewById(ResourceUtils.getViewId(this, "account_auth_id_et"));
        Button button = (Button) findViewById(ResourceUtils.getViewId(this, "account_antu_next_btn"));
        
        // The watcher takes the ID input before the name input, in its constructor's order. It is
        // wired back to this activity so a filled-in form arrives at onSubmit.
        presenter = new AuthFormWatcher(this, idEdit.getInputView(), nameEdit.getInputView(), button);
        presenter.setListener(this);
        
        // One callback object is reused for every submit. Because the class is static, it reaches
        // this activity through ActivityHttpCallback rather than through an implicit outer
        // reference.
        callback = new AuthCallback(this);
    }
    
    @Override
    public void onSubmit(OpenAccountDataBean dataBean)
    {
        // Returns before doing anything, even before storing dataBean, when the base class's
        // isWithinInterval check with 500 passes.
        if (isWithinInterval(500L))
        {
            return;
        }
        
        // Kept in a field because the background Runnable reads it later; a newer submit
        // overwrites it.
        authData = dataBean;
        
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            showToast(getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
            return;
        }
        
        // The loading indicator is hidden again by onRequestFinished; success paths leave it to the next
        // screen or the base class.
        showLoading();
        
        // Network work runs off the UI thread. The reply is delivered to callback on a thread not
        // fixed here, which is why showToast posts to the UI thread.
        ExecutorUtils.execute(new Runnable()
        {
            @Override
            public void run()
            {
                RequestParams params = new RequestParams();
                new RequestBuilder(params).addCommonParams(OpenAccountAuthenticationActivity.this).setAccessToken(DeviceUtils.getUnloginToken(OpenAccountAuthenticationActivity.this))
                        .setAuthName(authData.getAuthName()).setAuthId(authData.getAuthId());
                
                String url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment()) + "internal/users_safety/submit_low_level_auth";
                
                RequestParams headerParams = new RequestParams();
                // Header carries the session token with an empty sid, the reverse of the
                // complaint request, which sends only the sid.
                new RequestBuilder(headerParams).addAuthHeaders(OpenAccountManager.getSessionToken(OpenAccountAuthenticationActivity.this), "");
                // The body carries the common params, the unlogged-in token, the name and the ID;
                // the requester is chosen by the factory for this url.
                HttpRequesterFactory.create(url).post(url, params.toMap(), headerParams.toMap(), callback);
            }
        });
    }
    
    @Override
    public void onError(String msg)
    {
        showToast(msg);
    }
    
    @Override
    public void showToast(final String msg)
    {
        // Null or empty messages are dropped, so a reply whose meta has no msg shows nothing.
        if (TextUtils.isEmpty(msg))
        {
            return;
        }
        
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageBar.show(OpenAccountAuthenticationActivity.this, msg, ResourceUtils.getViewId(OpenAccountAuthenticationActivity.this, "account_common_message_fl"));
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Runs while the static listener is still set. If no successful reply arrived, the
        // listener receives code 3 before the field is cleared below.
        reportAuthResult();
        MessageBar.clear(this);
        if (listener != null)
        {
            listener = null;
        }
    }
    
    private void reportAuthResult()
    {
        if (!resultSubmitted)
        {
            OpenAccountManager.notifyResult(listener, 0, 3);
        }
    }
    
    @Override
    public void onAuthResult(OpenAccountAuthBean.Response response, int status)
    {
        if (response != null)
        {
            resultSubmitted = true;
            // The listener is passed on before this screen's onDestroy nulls the static field, so
            // the result screen owns the final notification.
            OpenAccountAuthenticationResultActivity.start(this, response.getRealname(), response.getId_number(), response.getBirthday(), response.getAge(), listener);
        }
        else
        {
            // A success code with a null response counts as not submitted, so closing this screen
            // still reports code 3.
            resultSubmitted = false;
        }
    }
    
    /**
     * Holds no implicit reference to the activity. It reaches the activity only through
     * getActivity, which is null-checked before each use.
     */
    private static class AuthCallback extends ActivityHttpCallback<OpenAccountAuthBean>
    {
        private AuthCallback(OpenAccountBaseActivity activity)
        {
            super(activity);
        }
        
        @Override
        public void onResult(int statusCode, @NonNull OpenAccountAuthBean bean)
        {
            super.onResult(statusCode, bean);
            OpenAccountMeta meta = bean.getMeta();
            // A null meta ends handling after super.onResult, with no toast and no result.
            if (meta != null)
            {
                // A non-zero code shows the server's msg and passes the code to the activity's
                // onErrorCode.
                if (meta.getCode() != 0)
                {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null)
                    {
                        activity.showToast(meta.getMsg());
                        activity.onErrorCode(meta.getCode());
                    }
                }
                else
                {
                    OpenAccountBaseActivity activity = getActivity();
                    if (activity != null)
                    {
                        activity.onAuthResult(bean.getResponse(), getStatus());
                    }
                }
            }
        }
    }
    
    @Override
    public void onRequestFinished()
    {
        super.onRequestFinished();
        hideLoading();
    }
}
