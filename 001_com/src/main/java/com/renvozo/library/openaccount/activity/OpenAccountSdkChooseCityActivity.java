package com.renvozo.library.openaccount.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.city.fragment.CityListFragment;
import com.renvozo.library.openaccount.city.fragment.CountryListFragment;
import com.renvozo.library.openaccount.city.fragment.ProvinceListFragment;
import com.renvozo.library.openaccount.city.util.OpenAccountPlace;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;

/**
 * 选择地区
 */

public class OpenAccountSdkChooseCityActivity extends OpenAccountBaseActivity
        implements CityListFragment.OnCitySelectedListener, CountryListFragment.OnCountrySelectedListener,
        ProvinceListFragment.OnProvinceSelectedListener {
    private OpenAccountPlace.Country selectedCountry;
    private OpenAccountPlace.Province selectedProvince;

    public static String PLACE_EXTRA = "place";

    String currentFragmentTag = null;

    @Override
    void initData() {

    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_choose_city);

    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_city_back_layout);

        // The country list is the root and is not added to the back stack, so popping can never
        // empty the content frame.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, CountryListFragment.newInstance(), CountryListFragment.COUNTRY_LIST_TAG);
        ft.commit();
        currentFragmentTag = CountryListFragment.COUNTRY_LIST_TAG;
    }

    @Override
    protected boolean canFinish() {
        // Back goes through the fragment stack: on the country list the activity finishes,
        // otherwise one level (city to province, province to country) is popped. Returning false
        // keeps the base class from finishing on its own.
        if (getSupportFragmentManager().findFragmentByTag(CountryListFragment.COUNTRY_LIST_TAG).isResumed()) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
        return false;
    }

    @Override
    public void onCountrySelected(OpenAccountPlace.Country country) {
        if (country != null) {
            this.selectedCountry = country;

            // A country with no provinces ends the flow at once, with a place holding only the
            // country.
            if (country.provinceArrayList.size() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, ProvinceListFragment.newInstance(country),
                        ProvinceListFragment.PROVINCE_LIST_TAG);
                // Added to the back stack so that back from the province list returns to the
                // country list.
                ft.addToBackStack(ProvinceListFragment.PROVINCE_LIST_TAG);
                ft.commit();
                currentFragmentTag = ProvinceListFragment.PROVINCE_LIST_TAG;
            } else {
                finishWithPlace(new OpenAccountPlace(selectedCountry, null, null));
            }
        }
    }

    @Override
    public void onProvinceSelected(OpenAccountPlace.Province province) {
        if (province != null) {
            this.selectedProvince = province;
            // A province with no cities ends the flow with country and province only; otherwise
            // the city list is pushed above it.
            if (province.cityArrayList.size() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, CityListFragment.newInstance(province),
                        CityListFragment.CITY_LIST_TAG);
                ft.addToBackStack(CityListFragment.CITY_LIST_TAG);
                ft.commit();
                currentFragmentTag = CityListFragment.CITY_LIST_TAG;
            } else {
                finishWithPlace(new OpenAccountPlace(selectedCountry, selectedProvince, null));

            }
        }
    }

    @Override
    public void onCitySelected(OpenAccountPlace.City city) {
        if (city != null) {
            // The country and province kept from earlier steps are combined with the city into the
            // full place.
            finishWithPlace(new OpenAccountPlace(selectedCountry, selectedProvince, city));
        }
    }

    /**
     * A null place reports RESULT_CANCELED. Otherwise the place is sent back under PLACE_EXTRA
     * with RESULT_OK. Either way the activity finishes.
     */
    public void finishWithPlace(OpenAccountPlace place) {
        if (place != null) {
            final Intent data = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putSerializable(PLACE_EXTRA, place);
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
