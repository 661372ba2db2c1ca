/*
 * Drives a phone and password form. One watcher on both fields keeps the submit button enabled
 * only while both hold text. A click or a call to submit checks the phone and builds an
 * OpenAccountDataBean for the listener set through BasePresenter, and failures go to onError
 * instead. The see button toggles the password between masked and plain.
 */
package com.renvozo.library.openaccount.form;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.utils.ResourceUtils;

import java.util.regex.Pattern;

/**
 * 手机号 + 密码表单（登录页与注册页共用）：两项都有内容时按钮可用，点击时校验手机号后交给页面；
 * 另一个按钮切换密码明文显示。
 */
public class LoginController extends BasePresenter {

    private OpenAccountBaseActivity activity;
    private EditText phoneInput;
    private EditText passwordInput;
    private Button submitButton;
    /**
     * May be null; the country code is then taken as +86.
     */
    private CountryCodeSelector countryCodeSelector;

    /**
     * register: 注册页传 true；两页的表单规则相同
     */
    public LoginController(@NonNull OpenAccountBaseActivity activity, @NonNull EditText phoneInput,
                           @NonNull EditText passwordInput, @NonNull Button submitButton,
                           @NonNull final Button seePasswordButton, CountryCodeSelector countryCodeSelector,
                           boolean register) {
        this.activity = activity;
        this.phoneInput = phoneInput;
        this.passwordInput = passwordInput;
        this.submitButton = submitButton;
        this.countryCodeSelector = countryCodeSelector;

        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateButton();
            }
        };
        this.phoneInput.addTextChangedListener(watcher);
        this.passwordInput.addTextChangedListener(watcher);
        // Runs once now so fields that already hold text start with the right button state, since
        // the watcher fires only on later edits.
        updateButton();

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
        seePasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button's selected flag is the shown state: selected means plain text, so it
                // is flipped first and then read to pick the transformation.
                seePasswordButton.setSelected(!seePasswordButton.isSelected());
                LoginController.this.passwordInput.setTransformationMethod(seePasswordButton.isSelected()
                        ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                // Keeps the cursor after the last character once the transformation changes, so
                // typing continues at the end.
                LoginController.this.passwordInput.setSelection(LoginController.this.passwordInput.length());
            }
        });
    }

    private void updateButton() {
        submitButton.setEnabled(phoneInput.length() > 0 && passwordInput.length() > 0);
    }

    /**
     * 与点击按钮相同：按钮不可用时不提交；+86 的手机号须为 1 开头的 11 位数字
     */
    public void submit() {
        // Follows the button state, so a programmatic call with an empty field is ignored, as is
        // any call before setListener.
        if (!submitButton.isEnabled() || listener == null) {
            return;
        }
        String countryCode = countryCodeSelector != null ? countryCodeSelector.getCountryCode() : "+86";
        // Only +86 numbers are checked. For example, 13812345678 (a 1 then ten digits) passes,
        // while 1381234567 (ten digits) or 23812345678 goes to onError. Other codes accept any
        // non-empty text. The pattern is compiled on each call.
        if ("+86".equals(countryCode) && !Pattern.compile("^1\\d{10}$").matcher(getPhone()).matches()) {
            listener.onError(activity.getResources().getString(ResourceUtils.getStringId(activity, "account_common_tips_phone_error")));
            return;
        }
        // The bean takes the country code, the raw phone text and the password as typed, none
        // trimmed.
        OpenAccountDataBean data = new OpenAccountDataBean();
        data.setCountryCode(countryCode);
        data.setPhone(getPhone());
        data.setPassword(passwordInput.getText().toString());
        listener.onSubmit(data);
    }

    public String getPhone() {
        return phoneInput.getText().toString();
    }

    public void setPhone(String phone) {
        // setText fires the watcher, so the button state follows the new number.
        phoneInput.setText(phone);
    }

    /**
     * 清空手机号与密码
     */
    public void reset() {
        // Both calls fire the watcher, which leaves the submit button disabled.
        phoneInput.setText("");
        passwordInput.setText("");
    }
}
