/*
 * Base for screens with a country calling-code selector. On each resume the selector shows the
 * code saved by DeviceUtils. A pick from the code picker is turned into a plus-prefixed string,
 * saved, and shown. Subclasses must assign countryCodeSelector for either step to take effect.
 */
package com.renvozo.library.openaccount.activity;

import android.content.Intent;

import com.renvozo.library.openaccount.city.util.OpenAccountMobileCodeBean;
import com.renvozo.library.openaccount.form.CountryCodeSelector;
import com.renvozo.library.openaccount.utils.DeviceUtils;

public abstract class OpenAccountCodeBaseActivity extends OpenAccountBaseActivity
{
    protected CountryCodeSelector countryCodeSelector;
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Subclasses create the selector in initViews; until then it is null and nothing is
        // refreshed.
        if (countryCodeSelector != null)
        {
            countryCodeSelector.setCountryCode(DeviceUtils.getCountry(this));
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 257: result of the country code picker
        if (requestCode == 257)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                // The picker returns the chosen entry as a Serializable extra; a missing extra
                // leaves the selection unchanged.
                OpenAccountMobileCodeBean mobileCodeBean = (OpenAccountMobileCodeBean) data.getSerializableExtra("MOBILE_CODE_BEAN");
                if (mobileCodeBean != null)
                {
                    StringBuilder sb = new StringBuilder();
                    // For example, a code of 86 becomes "+86", the same form onResume reads back.
                    sb.append("+").append(mobileCodeBean.getCode());
                    // Without a selector the choice is neither saved nor shown.
                    if (countryCodeSelector != null)
                    {
                        String countryCode = sb.toString();
                        DeviceUtils.setCountry(this, countryCode);
                        countryCodeSelector.setCountryCode(countryCode);
                    }
                }
            }
        }
    }
}
