/*
 * Shows the cities of one province in a list and reports a tapped city to the host activity.
 * newInstance puts the province into the arguments bundle, and onCreate reads its city list back
 * before onCreateView attaches the adapter. The host activity must implement CityListener, or
 * onAttach throws. The inner adapter reads the fragment's cities field directly. The tapped
 * position is kept in currentChoice and saved with shownChoice when state is saved.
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
import android.widget.ListView;
import android.widget.TextView;

import com.renvozo.library.openaccount.city.util.OpenAccountPlace;
import com.renvozo.library.openaccount.utils.ResourceUtils;

import java.util.ArrayList;

public class CityListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static String TAG = CityListFragment.class.getName();

    /**
     * Stores the province under ARG_PROVINCE; onCreate reads it back and keeps only its
     * cityArrayList.
     */
    public static CityListFragment newInstance(OpenAccountPlace.Province province) {
        CityListFragment fragment = new CityListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROVINCE, province);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this empty constructor, which is why the province
     * travels in the arguments bundle instead of a constructor parameter.
     */
    public CityListFragment() {
    }

    private static String ARG_PROVINCE = "PROVINCE";

    private CityListener listener;
    ArrayList<OpenAccountPlace.City> cities;
    /**
     * Index of the last tapped row; 0 by default and restored from saved state in onCreateView.
     */
    int currentChoice = 0;
    /**
     * Starts at -1; within this class it is only saved and restored, never set otherwise.
     */
    int shownChoice = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement CityListener fails here at attach time, with the activity
        // named in the exception message.
        try {
            listener = (CityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemClick");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and list ids are looked up by name through ResourceUtils; the same layout and
        // list id serve the country and province lists.
        View rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "openaccount_city_select"), container, false);
        ListView listView = (ListView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "city_select_lv"));
        listView.setAdapter(new CityAdapter());
        listView.setOnItemClickListener(this);
        // Only a re-created fragment restores the two indexes; the fallbacks 0 and -1 equal the
        // field defaults.
        if (savedInstanceState != null) {
            this.currentChoice = savedInstanceState.getInt("curChoice", 0);
            this.shownChoice = savedInstanceState.getInt("shownChoice", -1);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // onCreate runs before onCreateView, so cities is set by the time the adapter is attached
        // and first asks for a count.
        this.cities = ((OpenAccountPlace.Province) getArguments().getSerializable(ARG_PROVINCE)).cityArrayList;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        currentChoice = position;
        // Positions at or beyond the city count are recorded in currentChoice but not reported to
        // the listener.
        if (position < cities.size()) {
            OpenAccountPlace.City city = cities.get(position);
            if (listener != null) {
                listener.onCitySelected(city);
            }
        }
    }

    public interface CityListener {
        void onCitySelected(OpenAccountPlace.City city);
    }

    /**
     * Reads the enclosing fragment's cities on every call, so a null list shows as empty with a
     * count of 0.
     */
    class CityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (cities != null) {
                return cities.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (cities != null) {
                return cities.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Falls back to 0 for an out-of-range position or a null entry.
            if (cities != null && cities.size() > position) {
                OpenAccountPlace.City city = cities.get(position);
                if (city != null) {
                    return city.id;
                } else {
                    return 0;
                }
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflates a row only when there is none to recycle, caching its title view in a
            // ViewHolder stored as the view's tag; recycled rows fetch the holder back instead of
            // searching the row again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(ResourceUtils.getLayoutId(getActivity(), "openaccount_city_select_city_item"), null);
                holder.titleView = (TextView) convertView.findViewById(ResourceUtils.getViewId(getActivity(), "tvw_item_title"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OpenAccountPlace.City city = (OpenAccountPlace.City) getItem(position);
            if (city != null) {
                holder.titleView.setText(city.name);
            } else {
                holder.titleView.setText("");
            }

            return convertView;
        }

        class ViewHolder {
            TextView titleView;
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
