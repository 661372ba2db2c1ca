/*
 * Shows a country calling code in a TextView, starting with the value from DeviceUtils.getCountry.
 * A tap opens OpenAccountSdkMobilePhoneCodeActivity for a result with request code 257. The
 * hosting activity then pushes the chosen code back through setCountryCode, which updates the text
 * and notifies a single CountryCodeListener.
 */
package com.renvozo.library.openaccount.form;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.activity.OpenAccountSdkMobilePhoneCodeActivity;
import com.renvozo.library.openaccount.utils.DeviceUtils;

public class CountryCodeSelector extends BasePresenter {

    private TextView codeText;
    private OpenAccountBaseActivity activity;

    private CountryCodeListener countryCodeListener;

    public CountryCodeSelector(@NonNull OpenAccountBaseActivity activity, @NonNull TextView codeText) {
        this.activity = activity;
        this.codeText = codeText;
        this.codeText.setText(DeviceUtils.getCountry(activity));

        this.codeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (OpenAccountBaseActivity.isWithinInterval(500)) {
                    return;
                }

                Intent intent = new Intent(CountryCodeSelector.this.activity, OpenAccountSdkMobilePhoneCodeActivity.class);
                // The result goes to the hosting activity, which must handle request 257 and call
                // setCountryCode, because this class never receives it directly.
                CountryCodeSelector.this.activity.startActivityForResult(intent, 257);
            }
        });
    }

    public void setCountryCode(String countryCode) {
        if (codeText != null) {
            codeText.setText(countryCode);
        }

        if (countryCodeListener != null) {
            // Fires on every call, even when the code is unchanged. Only one listener is kept, so
            // setListener replaces any earlier one.
            countryCodeListener.onCountryCodeChanged(countryCode);
        }
    }

    public String getCountryCode() {
        if (codeText != null) {
            return codeText.getText().toString();
        }

        // This fallback is used only when codeText is null; otherwise the displayed text is
        // returned as it is.
        return "+86";
    }

    public void setListener(CountryCodeListener countryCodeListener) {
        this.countryCodeListener = countryCodeListener;
    }

    public interface CountryCodeListener {
        void onCountryCodeChanged(String countryCode);
    }

}
