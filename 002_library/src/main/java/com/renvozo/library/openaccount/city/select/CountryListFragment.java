/*
 * Lists the countries returned by PlaceLoader and reports a tapped country to the host activity
 * through CountryListener. Unlike the city and province lists it takes no arguments; onAttach
 * loads the countries, so the list is filled before onCreateView attaches the adapter. The adapter
 * reads the fragment's countries field and marks with an arrow each row whose country has
 * provinces. The tapped position is kept in currentChoice and saved with shownChoice when state is
 * saved.
 */
package com.renvozo.library.openaccount.city.select;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvozo.library.openaccount.city.util.OpenAccountPlace;
import com.renvozo.library.openaccount.city.util.PlaceLoader;
import com.renvozo.library.openaccount.utils.ResourceUtils;

import java.util.List;

public class CountryListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static String TAG = CountryListFragment.class.getName();

    /**
     * No arguments are set; the data comes from PlaceLoader when the fragment attaches.
     */
    public static CountryListFragment newInstance() {
        CountryListFragment fragment = new CountryListFragment();
        return fragment;
    }

    public CountryListFragment() {
    }

    /**
     * Set in onAttach to the host activity, which must implement CountryListener.
     */
    private CountryListener listener;
    List<OpenAccountPlace.Country> countries;

    /**
     * Index of the last tapped row; 0 by default and restored in onCreateView.
     */
    int currentChoice = 0;
    /**
     * Starts at -1; within this class it is only saved and restored, never set otherwise.
     */
    int shownChoice = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs on every attach, before the view is built, so the adapter sees the loaded list as
        // soon as the ListView asks for a count.
        countries = PlaceLoader.getCountries(getActivity());
        try {
            listener = (CountryListener) activity;
        } catch (ClassCastException e) {
            // A host that does not implement CountryListener fails here at attach time, with the
            // activity named in the message.
            throw new ClassCastException(activity.toString() + " must implement OnItemClick");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the city list's layout and list id; only the adapter differs.
        View rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "openaccount_city_select"), container, false);
        ListView listView = (ListView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "city_select_lv"));
        listView.setAdapter(new CountryAdapter());
        listView.setOnItemClickListener(this);
        // Only a re-created fragment restores the two indexes; the fallbacks match the field
        // defaults.
        if (savedInstanceState != null) {
            this.currentChoice = savedInstanceState.getInt("curChoice", 0);
            this.shownChoice = savedInstanceState.getInt("shownChoice", -1);
        }
        return rootView;
    }

    /**
     * Only calls super; no extra setup happens here.
     */
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        currentChoice = position;
        // Positions at or beyond the country count are stored in currentChoice but not reported to
        // the listener.
        if (position < countries.size()) {
            OpenAccountPlace.Country country = countries.get(position);
            if (listener != null) {
                listener.onCountrySelected(country);
            }
        }
    }

    public interface CountryListener {
        void onCountrySelected(OpenAccountPlace.Country country);
    }

    /**
     * Reads the enclosing fragment's countries on every call, so a null list shows as empty with a
     * count of 0.
     */
    class CountryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (countries != null) {
                return countries.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (countries != null) {
                return countries.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Falls back to 0 for an out-of-range position or a null entry.
            if (countries != null && countries.size() > position) {
                OpenAccountPlace.Country country = countries.get(position);
                if (country != null) {
                    return country.id;
                } else {
                    return 0;
                }
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row only when there is none to recycle; the holder caches both the title
            // and the arrow view so recycled rows skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(ResourceUtils.getLayoutId(getActivity(), "openaccount_city_select_city_item"), null);
                holder.titleView = (TextView) convertView.findViewById(ResourceUtils.getViewId(getActivity(), "tvw_item_title"));
                holder.arrowView = (ImageView) convertView.findViewById(ResourceUtils.getViewId(getActivity(), "ivw_arrow"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            OpenAccountPlace.Country country = (OpenAccountPlace.Country) getItem(position);
            if (country != null) {
                holder.titleView.setText(country.name);
            } else {
                holder.titleView.setText("");
            }
            // The arrow shows only when a country has provinces to drill into. INVISIBLE rather
            // than GONE keeps every row's title aligned. A recycled row without provinces hides
            // it.
            if (country != null && country.provinceArrayList != null) {
                holder.arrowView.setVisibility(country.provinceArrayList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            } else {
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView titleView;
            ImageView arrowView;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        outState.putInt("curChoice", this.currentChoice);
        outState.putInt("shownChoice", this.shownChoice);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
