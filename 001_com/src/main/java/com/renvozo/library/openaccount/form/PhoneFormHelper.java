/*
 * Drives a phone login form: the submit button is enabled only while both the phone and the SMS
 * code fields hold text, and the phone length limit follows the selected country code. On click, a
 * "+86" number must be 1 followed by ten digits; any other country code passes unchecked. A valid
 * entry goes to the inherited listener's onSubmit as an OpenAccountDataBean, an invalid one to
 * onError, and when countryCodeSource is null "+86" is used.
 */
package com.renvozo.library.openaccount.form;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机号输入表单的帮助类，通过{@link BasePresenter} 来和UI层通信.
 * 负责手机号输入框各种行为的处理
 */
public class PhoneFormHelper extends BasePresenter {

    /**
     * Used only to read the phone error string.
     */
    private OpenAccountBaseActivity activity;

    private EditText phoneInput;
    private EditText codeInput;

    /**
     * Optional source of the country code; when it is null, validation and the bean use "+86", and
     * the constructor applies no length filter.
     */
    private CountryCodeSelector countryCodeSource;
    private Button submitButton;


    /**
     * 构造函数
     *
     * @param activity          手机号输入的Activity
     * @param phoneInput        手机号输入框
     * @param codeInput         短信验证码输入框
     * @param submitButton      手机号提交按钮
     * @param countryCodeSource 国际区号来源
     */
    public PhoneFormHelper(@NonNull OpenAccountBaseActivity activity, @NonNull EditText phoneInput, @NonNull EditText codeInput,
                           @NonNull Button submitButton, CountryCodeSelector countryCodeSource) {

        this.activity = activity;

        this.countryCodeSource = countryCodeSource;

        this.submitButton = submitButton;
        // Starts disabled; only the two text watchers below enable it.
        this.submitButton.setEnabled(false);

        this.phoneInput = phoneInput;
        this.codeInput = codeInput;

        // Re-applies the length limit whenever the country code changes, so the limit follows the
        // selected region. Without a source the click handler's "+86" fallback applies.
        if (this.countryCodeSource != null) {
            this.countryCodeSource.setListener(new CountryCodeSelector.CountryCodeListener() {
                @Override
                public void onCountryCodeChanged(String countryCode) {
                    setPhoneLengthFilter(countryCode);
                }
            });

            // Applies the filter for the initial code right away, since the listener fires only on
            // later changes.
            setPhoneLengthFilter(this.countryCodeSource.getCountryCode());
        }

        this.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both watchers use the same rule, so whichever field changed last decides the
                // button state.
                if (s.length() > 0 && codeInput.getText().length() > 0) {
                    PhoneFormHelper.this.submitButton.setEnabled(true);
                } else {
                    PhoneFormHelper.this.submitButton.setEnabled(false);
                }
            }
        });

        this.codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() > 0 && PhoneFormHelper.this.phoneInput.getText().length() > 0) {
                    PhoneFormHelper.this.submitButton.setEnabled(true);
                } else {
                    PhoneFormHelper.this.submitButton.setEnabled(false);
                }
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Default code when no selector was given.
                String countryCode = "+86";
                if (PhoneFormHelper.this.countryCodeSource != null) {
                    countryCode = PhoneFormHelper.this.countryCodeSource.getCountryCode();
                }

                // Only a valid phone reaches onSubmit; an invalid one reports the phone error.
                // Without a listener the click does nothing. The SMS code is sent as typed,
                // unchecked.
                if (isPhoneValid(countryCode)) {
                    if (PhoneFormHelper.this.listener != null) {
                        OpenAccountDataBean dataBean = new OpenAccountDataBean();
                        // The SMS code is copied as typed; only the phone number is validated.
                        dataBean.setCountryCode(countryCode);
                        dataBean.setPhone(phoneInput.getText().toString());
                        dataBean.setCode(codeInput.getText().toString());
                        PhoneFormHelper.this.listener.onSubmit(dataBean);

                    }
                } else {
                    if (PhoneFormHelper.this.listener != null) {
                        PhoneFormHelper.this.listener.onError(PhoneFormHelper.this.activity.getString(R.string.account_common_tips_phone_error));
                    }
                }
            }
        });
    }

    //根据当前的国家区号设置手机号输入框的最大长度
    private void setPhoneLengthFilter(String countryCode) {
        // setFilters replaces every filter on phoneInput: "+86" allows 11 characters and any other
        // code 18.
        if ("+86".equals(countryCode)) {
            InputFilter[] filters = {new InputFilter.LengthFilter(11)};
            phoneInput.setFilters(filters);
        } else {
            InputFilter[] filters = {new InputFilter.LengthFilter(18)};
            phoneInput.setFilters(filters);
        }
    }


    /**
     * 获取手机号
     *
     * @return 手机号
     */
    public String getPhone() {
        return phoneInput.getText().toString();
    }

    /**
     * 设置手机
     *
     * @param mobile 手机号
     */
    public void setPhone(String mobile) {
        // setText fires the phone field's TextWatcher, so the submit button state updates as if
        // the user had typed.
        phoneInput.setText(mobile);
    }

    public boolean isPhoneValid(String countryCode) {
        if ("+86".equals(countryCode)) {//大陆手机号的验证
            // The whole text must be "1" followed by exactly ten digits, 11 characters in total,
            // so a 10-digit or letter-containing entry fails.
            Pattern p = Pattern.compile("^1\\d{10}$");
            Matcher m = p.matcher(phoneInput.getText().toString());
            return m.matches();
        } else {//其他区号不做校验
            // Any other code, null included, counts as valid, even for an empty field.
            return true;
        }
    }


}
