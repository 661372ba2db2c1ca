/*
 * Checks a form made of a phone number and a complaint text held by a TextCounter. The submit
 * button is enabled only while both are non-empty. The phone field's maximum length follows the
 * selected country code. A click sends an OpenAccountDataBean with country code, phone and
 * complaint to the BasePresenter listener, or reports a phone-format error. Like the
 * phone-and-code form, it takes the CountryCodeSelector's single listener slot.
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

public class PhoneInputController extends BasePresenter {

    private CountryCodeSelector countryCodeSelector;
    private EditText phoneInput;
    /**
     * Only its text, its length and its listener are used here.
     */
    private TextCounter complaintHelper;
    private Button submitButton;

    private OpenAccountBaseActivity activity;

    public PhoneInputController(@NonNull OpenAccountBaseActivity activity, @NonNull EditText phoneInput,
                                @NonNull Button submitButton, CountryCodeSelector countryCodeSelector,
                                @NonNull TextCounter complaintHelper) {
        this.activity = activity;
        this.countryCodeSelector = countryCodeSelector;

        this.submitButton = submitButton;
        // Starts disabled, and only the phone watcher and the counter listener turn it on.
        this.submitButton.setEnabled(false);
        this.phoneInput = phoneInput;

        this.countryCodeSelector.setListener(new CountryCodeSelector.CountryCodeListener() {
            @Override public void onCountryCodeChanged(String code) {
                applyLengthFilter(code);
            }
        });

        // Applies the filter for the code shown at construction, because the listener fires only
        // on later changes.
        applyLengthFilter(this.countryCodeSelector.getCountryCode());

        this.complaintHelper = complaintHelper;
        // Complaint edits arrive through the counter's listener and phone edits through the
        // watcher below. Each path checks the other field, so the button tracks both.
        this.complaintHelper.setListener(new TextCounter.CounterListener() {
            @Override public void onCounterChanged(Editable editable) {
                if (editable.length() > 0 && phoneInput.getText().length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        this.phoneInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                // The complaint side is read through the counter's getLength, so a 5-digit phone
                // with an empty complaint keeps the button disabled.
                if (s.length() > 0 && complaintHelper.getLength() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String countryCode = "+86";
                if (countryCodeSelector != null) {
                    countryCode = countryCodeSelector.getCountryCode();
                }
                // For any code other than "+86", isPhoneValid returns true, so the number is not
                // checked.
                if (isPhoneValid(countryCode)) {
                    if (listener != null) {
                        OpenAccountDataBean dataBean = new OpenAccountDataBean();
                        dataBean.setCountryCode(countryCode);
                        dataBean.setPhone(phoneInput.getText().toString());
                        // The complaint is read from the counter at click time, so it is the
                        // current text rather than a copy saved from earlier callbacks.
                        dataBean.setComplaint(PhoneInputController.this.complaintHelper.getText());
                        listener.onSubmit(dataBean);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(PhoneInputController.this.activity.getString(ResourceUtils.getStringId(PhoneInputController.this.activity, "account_common_tips_phone_error")));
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
        // setFilters replaces the whole filter array. Text already longer than the new limit is
        // not trimmed, since LengthFilter acts only on new input.
        if ("+86".equals(countryCode)) {
            InputFilter[] filters = {new InputFilter.LengthFilter(11)};
            phoneInput.setFilters(filters);
        } else {
            InputFilter[] filters = {new InputFilter.LengthFilter(18)};
            phoneInput.setFilters(filters);
        }
    }

    /**
     * 本方法只校验+86手机号码，大陆之外的手机号不做校验
     */
    public boolean isPhoneValid(String countryCode) {
        boolean valid = true;
        if ("+86".equals(countryCode)) {
            // The number must be exactly 11 digits starting with 1. For example, 13800000000
            // matches and a 12-digit number does not.
            Pattern pattern = Pattern.compile("^1\\d{10}$");
            Matcher matcher = pattern.matcher(phoneInput.getText().toString());
            valid = matcher.matches();
        }
        return valid;
    }

}
