/*
 * Shows the verified name and ID number handed over by the authentication screen, and closes the
 * whole flow when the user goes on or goes back. start packs the values into intent extras and
 * stores the listener in a static field. initData reads the extras back, and initViews binds the
 * views and fills them. Both the back button and the continue button call
 * AccountCallbackHolder.finishAllActivities. On destroy, birthday and age are saved in
 * OpenAccountManager before the listener receives code 4.
 */
package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvozo.library.openaccount.open.OpenAccountListener;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

public class OpenAccountAuthenticationResultActivity extends OpenAccountBaseActivity implements View.OnClickListener
{
    /**
     * Static like the authentication screen's listener. onDestroy notifies it and clears it, and a
     * later start replaces it.
     */
    private static OpenAccountListener listener;
    
    private String realName;
    
    private String idNumber;
    
    private String birthday;
    
    private int age;
    
    private TextView typeView;
    
    private TextView nameView;
    
    private TextView idNumberView;
    
    private Button goOnButton;
    
    public static void start(Activity activity, String realName, String idNumber, String birthday, int age, OpenAccountListener openAccountListener)
    {
        listener = openAccountListener;
        Intent intent = new Intent(activity, OpenAccountAuthenticationResultActivity.class);
        Bundle bundle = new Bundle();
        // These keys must match the ones initData reads back. A null name or ID is stored as null
        // and later leaves its view unchanged.
        bundle.putString("realname", realName);
        bundle.putString("id_number", idNumber);
        bundle.putString("birthday", birthday);
        bundle.putInt("age", age);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
    
    @Override
    void initData()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // Each value is read only if its key is present. Missing keys leave realName, idNumber
            // and birthday null and age at 0.
            if (bundle.containsKey("realname"))
            {
                realName = bundle.getString("realname");
            }
            if (bundle.containsKey("id_number"))
            {
                idNumber = bundle.getString("id_number");
            }
            if (bundle.containsKey("birthday"))
            {
                birthday = bundle.getString("birthday");
            }
            if (bundle.containsKey("age"))
            {
                age = bundle.getInt("age");
            }
        }
    }
    
    @Override
    void initLayout()
    {
        setContentView(ResourceUtils.getLayoutId(this, "openaccount_authentication_result_activity"));
    }
    
    @Override
    void initViews()
    {
        titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_auth_back_layout"));
        
        typeView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_auth_result_type_value_tv"));
        nameView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_auth_result_name_value_tv"));
        idNumberView = (TextView) findViewById(ResourceUtils.getViewId(this, "account_auth_result_value_tv"));
        goOnButton = (Button) findViewById(ResourceUtils.getViewId(this, "account_auth_goon_btn"));
        goOnButton.setOnClickListener(this);
        
        fillViews();
    }
    
    private void fillViews()
    {
        // An empty value keeps whatever text the layout already gives the view instead of blanking
        // it.
        if (!TextUtils.isEmpty(realName))
        {
            nameView.setText(realName);
        }
        if (!TextUtils.isEmpty(idNumber))
        {
            idNumberView.setText(idNumber);
        }
    }
    
    @Override
    protected void bindBackListener()
    {
        // Replaces the base class's back handling: back closes every activity tracked by
        // AccountCallbackHolder instead of returning to the form.
        if (titleLayout != null)
        {
            titleLayout.setOnBackClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AccountCallbackHolder.finishAllActivities();
                }
            });
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // Compares against the id looked up by name at click time, since view ids come from
        // ResourceUtils rather than generated constants.
        if (v.getId() == ResourceUtils.getViewId(this, "account_auth_goon_btn"))
        {
            AccountCallbackHolder.finishAllActivities();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        MessageBar.clear(this);
        // The null check plus the clearing below make the report happen once per start. Birthday
        // and age are saved and code 4 is sent only while a listener is set.
        if (listener != null)
        {
            OpenAccountManager.setBirthday(birthday);
            OpenAccountManager.setAge(age);
            OpenAccountManager.notifyResult(listener, 0, 4);
            listener = null;
        }
    }
}
