package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.renvozo.library.openaccount.city.fragment.CityListFragment;
import com.renvozo.library.openaccount.city.fragment.CountryListFragment;
import com.renvozo.library.openaccount.city.fragment.ProvinceListFragment;
import com.renvozo.library.openaccount.city.util.OpenAccountPlace;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;

/**
 * 选择城市
 */
public class OpenAccountSdkChooseCityActivity extends OpenAccountBaseActivity
		implements CityListFragment.CityListener, ProvinceListFragment.ProvinceListener,
		CountryListFragment.CountryListener {
	/**
	 * Bundle key under which finishWithPlace stores the chosen OpenAccountPlace; callers read the
	 * result with this same key.
	 */
	public static String PLACE_EXTRA = "place";

	private OpenAccountPlace.Country selectedCountry;
	private OpenAccountPlace.Province selectedProvince;

	@Override
	void readIntentExtras() {

	}

	@Override
	void bindLayout() {
		setContentView(ResourceUtils.getLayoutId(this, "openaccount_choose_city"));
	}

	@Override
	void bindViews() {
		titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_city_back_layout"));
		// The country list is the root screen and is not added to the back stack, so popping the
		// stack always returns to it.
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(ResourceUtils.getViewId(this, "content_frame"),
				CountryListFragment.newInstance(), CountryListFragment.TAG);
		trans.commit();
		currentFragmentTag = CountryListFragment.TAG;
	}

	@Override
	protected boolean onBackRequested() {
		// Assumes the country fragment is still held by the manager; replace() with a back-stack
		// entry keeps it, so this lookup is not expected to return null.
		CountryListFragment countryListFragment =
				(CountryListFragment) getSupportFragmentManager().findFragmentByTag(CountryListFragment.TAG);
		// Back on the root list closes the screen; on a province or city list it steps back one
		// level.
		if (countryListFragment.isResumed()) {
			this.finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}

		// Returns false after handling back here in both branches.
		return false;
	}

	@Override
	public void onCountrySelected(final OpenAccountPlace.Country country) {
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

	String currentFragmentTag = null;

	@Override
	public void onProvinceSelected(final OpenAccountPlace.Province province) {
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

	@Override
	public void onCitySelected(final OpenAccountPlace.City city) {
		if (city != null) {
			finishWithPlace(new OpenAccountPlace(selectedCountry, selectedProvince, city));
		}
	}

	/**
	 * A null place gives RESULT_CANCELED with no data; the screen finishes either way.
	 */
	public void finishWithPlace(final OpenAccountPlace in) {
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
