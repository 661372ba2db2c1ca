/*
 * Drives a three-step place picker in which country, province and city list fragments are swapped
 * into one content frame, and returns the chosen place to the caller as an activity result. Each
 * fragment reports a pick through its listener callback. The activity stores the country and
 * province picks in fields, pushes the next level only when the picked item has children, and
 * otherwise finishes at once. Back presses walk the fragment back stack one level at a time before
 * the activity itself closes. Members suffixed with 2 repeat the same flow but look up layout and
 * view ids by name through ResourceUtils.
 */
package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.city.select.CityListFragment;
import com.renvozo.library.openaccount.city.select.CountryListFragment;
import com.renvozo.library.openaccount.city.select.ProvinceListFragment;
import com.renvozo.library.openaccount.city.util.OpenAccountPlace;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;

/**
 * 选择地区
 */

public class OpenAccountSdkChooseCityActivity extends OpenAccountBaseActivity
        implements CityListFragment.CityListener, CountryListFragment.CountryListener,
        ProvinceListFragment.ProvinceListener {
    /**
     * Held between callbacks so that a later province or city pick can be reported together with
     * the country chosen earlier.
     */
    private OpenAccountPlace.Country selectedCountry;
    private OpenAccountPlace.Province selectedProvince;

    /**
     * Result extra key under which finishWithPlace stores the serialized OpenAccountPlace; callers
     * read the result back with the same key.
     */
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

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The country list is the root level: it is put in with replace but never added to the
        // back stack, so popping cannot remove it.
        ft.replace(R.id.content_frame, CountryListFragment.newInstance(), CountryListFragment.TAG);
        ft.commit();
        currentFragmentTag = CountryListFragment.TAG;
    }

    @Override
    protected boolean canFinish() {
        // When the country list is the resumed fragment the picker is at its root and closes;
        // otherwise one pop steps back from city to province or from province to country.
        if (getSupportFragmentManager().findFragmentByTag(CountryListFragment.TAG).isResumed()) {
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

            // A country with an empty province list ends the flow here, producing a place with
            // only the country set and a null province and city.
            if (country.provinceArrayList.size() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, ProvinceListFragment.newInstance(country),
                        ProvinceListFragment.TAG);
                // Adding this transaction to the back stack is what lets canFinish pop back to the
                // country list.
                ft.addToBackStack(ProvinceListFragment.TAG);
                ft.commit();
                currentFragmentTag = ProvinceListFragment.TAG;
            } else {
                finishWithPlace(new OpenAccountPlace(selectedCountry, null, null));
            }
        }
    }

    @Override
    public void onProvinceSelected(OpenAccountPlace.Province province) {
        if (province != null) {
            this.selectedProvince = province;
            if (province.cityArrayList.size() > 0) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, CityListFragment.newInstance(province),
                        CityListFragment.TAG);
                ft.addToBackStack(CityListFragment.TAG);
                ft.commit();
                currentFragmentTag = CityListFragment.TAG;
            } else {
                // Example: a province whose city list has size 0 yields OpenAccountPlace(country,
                // province, null), and no city screen is shown.
                finishWithPlace(new OpenAccountPlace(selectedCountry, selectedProvince, null));

            }
        }
    }

    @Override
    public void onCitySelected(OpenAccountPlace.City city) {
        if (city != null) {
            finishWithPlace(new OpenAccountPlace(selectedCountry, selectedProvince, city));
        }
    }

    /**
     * A non-null place becomes RESULT_OK with the place in a Bundle under PLACE_EXTRA. A null
     * place yields RESULT_CANCELED with no data. Both paths then finish.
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

	public static String PLACE_EXTRA2 = "place";

	private OpenAccountPlace.Country selectedCountry2;
	private OpenAccountPlace.Province selectedProvince2;

	void initData2() {

	}

	void initLayout2() {
		// Same as initLayout, but resolves the layout by its resource name at runtime instead of
		// through the generated R constant.
		setContentView(ResourceUtils.getLayoutId(this, "openaccount_choose_city"));
	}

	void initViews2() {
		titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_city_back_layout"));
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(ResourceUtils.getViewId(this, "content_frame"),
				CountryListFragment.newInstance(), CountryListFragment.TAG);
		trans.commit();
		currentFragmentTag = CountryListFragment.TAG;
	}

	protected boolean canFinish2() {
		CountryListFragment countryListFragment =
				(CountryListFragment) getSupportFragmentManager().findFragmentByTag(CountryListFragment.TAG);
		// Casts the found fragment to CountryListFragment before testing isResumed; the back-step
		// rule is the same as in canFinish.
		if (countryListFragment.isResumed()) {
			this.finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}

		return false;
	}

	/**
	 * Returns early on null before touching any state, then follows the same branch as
	 * onCountrySelected.
	 */
	public void onCountrySelected2(final OpenAccountPlace.Country country) {
		if (country != null) {
			selectedCountry = country;
		} else {
			return;
		}
		if (country.provinceArrayList.size() > 0) {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace(ResourceUtils.getViewId(this, "content_frame"),
					ProvinceListFragment.newInstance(selectedCountry), ProvinceListFragment.TAG);
			trans.addToBackStack(ProvinceListFragment.TAG);
			trans.commit();
			currentFragmentTag = ProvinceListFragment.TAG;
		} else {
			finishWithPlace(new OpenAccountPlace(selectedCountry, null, null));
		}
	}

	String currentFragmentTag2 = null;

	public void onProvinceSelected2(final OpenAccountPlace.Province province) {
		if (province != null) {
			selectedProvince = province;
		} else {
			return;
		}
		if (province.cityArrayList.size() > 0) {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace(ResourceUtils.getViewId(this, "content_frame"),
					CityListFragment.newInstance(province), CityListFragment.TAG);
			trans.addToBackStack(CityListFragment.TAG);
			trans.commit();
			currentFragmentTag = CityListFragment.TAG;
		} else {
			finishWithPlace(new OpenAccountPlace(selectedCountry, selectedProvince, null));
		}
	}

	public void onCitySelected2(final OpenAccountPlace.City city) {
		if (city != null) {
			finishWithPlace(new OpenAccountPlace(selectedCountry, selectedProvince, city));
		}
	}

	public void finishWithPlace2(final OpenAccountPlace in) {
		if (null != in) {
			Intent result = new Intent();
			Bundle resultBundle = new Bundle();
			resultBundle.putSerializable(PLACE_EXTRA, in);
			result.putExtras(resultBundle);
			setResult(Activity.RESULT_OK, result);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}
}
