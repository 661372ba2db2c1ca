/*
 * Manages phone-number entry. The submit button is enabled only while the input is non-empty, and
 * the input's maximum length follows the selected country code. A tap validates the number, then
 * either passes the country code and phone to the listener in an OpenAccountDataBean or reports an
 * error.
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

import java.util.regex.Pattern;

public class PhoneInputPresenter extends BasePresenter {

    private EditText phoneInput;
    private Button submitButton;
    private OpenAccountBaseActivity activity;
    private CountryCodeSelector countryCodeSelector;

    public PhoneInputPresenter(@NonNull OpenAccountBaseActivity activity,
                               @NonNull EditText phoneInput, @NonNull Button submitButton,
                               CountryCodeSelector countryCodeSelector) {
        this.activity = activity;
        this.countryCodeSelector = countryCodeSelector;
        this.submitButton = submitButton;
        this.submitButton.setEnabled(false);
        this.phoneInput = phoneInput;
        // Every country-code change resets the length limit. The selector must be non-null here,
        // since setListener is called on it.
        this.countryCodeSelector.setListener(new CountryCodeSelector.CountryCodeListener() {
            @Override
            public void onCountryCodeChanged(String selectedCode) {
                updateInputLength(selectedCode);
            }
        });
        // The initially selected code gets its limit before any change.
        updateInputLength(this.countryCodeSelector.getCountryCode());
        this.phoneInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // Enabled exactly while there is text, so an empty number cannot be submitted.
                if (editable.length() > 0) {
                    PhoneInputPresenter.this.submitButton.setEnabled(true);
                } else {
                    PhoneInputPresenter.this.submitButton.setEnabled(false);
                }
            }

        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Falls back to "+86" when no selector exists, which applies the stricter +86
                // validation.
                String selectedCode = "+86";

                if (PhoneInputPresenter.this.countryCodeSelector != null) {
                    selectedCode = PhoneInputPresenter.this.countryCodeSelector.getCountryCode();
                }

                if (isPhoneValid(selectedCode)) {
                    if (listener != null) {
                        OpenAccountDataBean data = new OpenAccountDataBean();
                        data.setCountryCode(selectedCode);
                        data.setPhone(PhoneInputPresenter.this.phoneInput.getText().toString());
                        listener.onSubmit(data);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(PhoneInputPresenter.this.activity.getResources().
                                getString(ResourceUtils.getStringId(PhoneInputPresenter.this.activity,
                                        "account_common_tips_phone_error")));
                    }
                }
            }
        });
    }

    /**
     * 更新手机号输入框的输入长度，对于中国可输入的长度较短，对于非中国可输入的长度较长。
     */
    public void updateInputLength(String countryCode) {
        // Replaces all input filters: 11 characters for "+86" and 18 for any other code, including
        // null.
        if ("+86".equals(countryCode)) {
            InputFilter[] inputFilters = {new InputFilter.LengthFilter(11)};
            phoneInput.setFilters(inputFilters);
        } else {
            InputFilter[] inputFilters = {new InputFilter.LengthFilter(18)};
            phoneInput.setFilters(inputFilters);
        }
    }

    /**
     * 获取手机号
     */
    public String getPhone() {
        return phoneInput.getText().toString();
    }

    /**
     * 判断手机号是否合法
     */
    public boolean isPhoneValid(String selectedCode) {
        // Only "+86" numbers are checked: they must be exactly 11 digits starting with 1. So
        // "12345678901" passes and "2234567890" fails, while numbers for any other code are always
        // accepted.
        if ("+86".equals(selectedCode) &&
                !Pattern.compile("^1\\d{10}$").matcher(phoneInput.getText().toString()).matches())
            return false;

        return true;
    }
}
