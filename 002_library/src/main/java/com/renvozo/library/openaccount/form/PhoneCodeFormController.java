/*
 * Checks a form made of a phone number and a verification code. The submit button is enabled only
 * while both fields are non-empty. The phone field's maximum length follows the selected country
 * code. A click either sends an OpenAccountDataBean with country code, phone and code to the
 * BasePresenter listener or reports a phone-format error. The form installs itself as the
 * CountryCodeSelector's only listener, replacing any earlier one, so the length filter follows
 * every setCountryCode call.
 */
package com.renvozo.library.openaccount.form;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.bean.OpenAccountDataBean;
import com.renvozo.library.openaccount.utils.ResourceUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneCodeFormController extends BasePresenter {

    private CountryCodeSelector countryCodeSelector;
    private EditText phoneInput;
    private EditText codeInput;
    private Button submitButton;

    private OpenAccountBaseActivity activity;

    public PhoneCodeFormController(@NonNull OpenAccountBaseActivity activity, @NonNull EditText phoneInput,
                                   @NonNull EditText codeInput, @NonNull Button submitButton,
                                   CountryCodeSelector countryCodeSelector) {
        this.activity = activity;
        this.countryCodeSelector = countryCodeSelector;

        this.submitButton = submitButton;
        // Starts disabled, and only the text watchers below turn it on.
        this.submitButton.setEnabled(false);
        this.phoneInput = phoneInput;
        this.codeInput = codeInput;

        // countryCodeSelector is used directly here and on the next call, so a non-null selector
        // must be passed.
        this.countryCodeSelector.setListener(new CountryCodeSelector.CountryCodeListener() {
            @Override public void onCountryCodeChanged(String code) {
                applyLengthFilter(code);
            }
        });

        // Applies the filter for the code shown at construction, because the listener fires only
        // on later changes.
        applyLengthFilter(this.countryCodeSelector.getCountryCode());

        this.phoneInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                // Each watcher checks both fields, so emptying either one disables the button, for
                // example deleting the last code digit while the phone number is still full.
                if (s.length() > 0 && codeInput.getText().length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        this.codeInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && phoneInput.getText().length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // This default is used only if the selector is null; otherwise the code currently
                // shown is used.
                String countryCode = "+86";
                if (countryCodeSelector != null) {
                    countryCode = countryCodeSelector.getCountryCode();
                }
                // For any code other than "+86", isPhoneValid returns true, so every non-empty
                // number is submitted.
                if (isPhoneValid(countryCode)) {
                    if (listener != null) {
                        OpenAccountDataBean dataBean = new OpenAccountDataBean();
                        dataBean.setCountryCode(countryCode);
                        dataBean.setPhone(phoneInput.getText().toString());
                        dataBean.setCode(codeInput.getText().toString());
                        listener.onSubmit(dataBean);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(PhoneCodeFormController.this.activity.getString(ResourceUtils.getStringId(PhoneCodeFormController.this.activity, "account_common_tips_phone_error")));
                    }
                }
            }
        });
    }

    /**
     * 中国大陆区域，手机号位数：11
     * 其他国家地区，手机号最多18位
     *
     * @param countryCode 国家区号
     */
    private void applyLengthFilter(String countryCode) {
        // setFilters replaces the whole filter array. LengthFilter blocks longer new input but
        // leaves longer existing text alone, so 15 digits typed under another code stay when the
        // code switches to "+86".
        if ("+86".equals(countryCode)) {
            InputFilter[] filters = {new InputFilter.LengthFilter(11)};
            phoneInput.setFilters(filters);
        } else {
            InputFilter[] filters = {new InputFilter.LengthFilter(18)};
            phoneInput.setFilters(filters);
        }
    }

    public String getPhone() {
        return phoneInput.getText().toString();
    }

    /**
     * setText fires the phone watcher, so the button state is updated along with the text.
     */
    public void setPhone(String phone) {
        phoneInput.setText(phone);
    }

    /**
     * 本方法只校验+86手机号码，大陆之外的手机号不做校验
     */
    public boolean isPhoneValid(String countryCode) {
        boolean valid = true;
        if ("+86".equals(countryCode)) {
            // The number must be exactly 11 digits starting with 1. For example, 13800000000
            // matches, while 23800000000 and any 10-digit number do not.
            Pattern pattern = Pattern.compile("^1\\d{10}$");
            Matcher matcher = pattern.matcher(phoneInput.getText().toString());
            valid = matcher.matches();
        }
        return valid;
    }

}
