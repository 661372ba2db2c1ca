/*
 * Lists the provinces of one country and reports a tapped province to the host activity through
 * ProvinceListener. newInstance puts the country into the arguments bundle; onCreate pulls its
 * provinceArrayList before onCreateView attaches the adapter, which reads the provinces field on
 * each call. Rows whose province has cities show an arrow. Unlike the other two lists, onItemClick
 * here leaves currentChoice unchanged, so the saved value stays at 0 or the restored value.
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
import com.renvozo.library.openaccount.utils.ResourceUtils;

import java.util.ArrayList;

public class ProvinceListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static String TAG = ProvinceListFragment.class.getName();

    /**
     * Set in onAttach to the host activity, which must implement ProvinceListener.
     */
    private ProvinceListener listener;
    ArrayList<OpenAccountPlace.Province> provinces;
    /**
     * Within this class only onCreateView writes it, from saved state.
     */
    int currentChoice = 0;
    /**
     * Starts at -1; within this class it is only saved and restored.
     */
    int shownChoice = -1;

    private static String ARG_COUNTRY = "COUNTRY";

    /**
     * Stores the country under ARG_COUNTRY; onCreate reads it back and keeps only its
     * provinceArrayList.
     */
    public static ProvinceListFragment newInstance(OpenAccountPlace.Country country) {
        ProvinceListFragment fragment = new ProvinceListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COUNTRY, country);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this empty constructor, so the country travels in
     * the arguments bundle.
     */
    public ProvinceListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ProvinceListener) activity;
        } catch (ClassCastException e) {
            // A host that does not implement ProvinceListener fails here at attach time, with the
            // activity named in the message.
            throw new ClassCastException(activity.toString() + " must implement OnItemClick");
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // onCreate runs before onCreateView, so provinces is set before the adapter first asks for
        // a count.
        this.provinces = ((OpenAccountPlace.Country) getArguments().getSerializable(ARG_COUNTRY)).provinceArrayList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the layout and list id used by the city and country lists.
        View rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "openaccount_city_select"), container, false);
        ListView listView = (ListView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "city_select_lv"));
        listView.setAdapter(new ProvinceAdapter());
        listView.setOnItemClickListener(this);
        // Only a re-created fragment restores the two indexes; the fallbacks match the field
        // defaults.
        if (savedInstanceState != null) {
            this.currentChoice = savedInstanceState.getInt("curChoice", 0);
            this.shownChoice = savedInstanceState.getInt("shownChoice", -1);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions at or beyond the province count are not reported to the listener.
        if (position < provinces.size()) {
            OpenAccountPlace.Province province = provinces.get(position);
            if (listener != null) {
                listener.onProvinceSelected(province);
            }
        }
    }

    public interface ProvinceListener {
        void onProvinceSelected(OpenAccountPlace.Province province);
    }

    /**
     * Reads the enclosing fragment's provinces on every call, so a null list shows as empty with a
     * count of 0.
     */
    class ProvinceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (provinces != null) {
                return provinces.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (provinces != null) {
                return provinces.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Falls back to 0 for an out-of-range position or a null entry.
            if (provinces != null && provinces.size() > position) {
                OpenAccountPlace.Province province = provinces.get(position);
                if (province != null) {
                    return province.id;
                } else {
                    return 0;
                }
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflates a row only when there is none to recycle; the holder caches title and arrow
            // views so recycled rows skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(ResourceUtils.getLayoutId(getActivity(), "openaccount_city_select_city_item"), null);
                holder.titleView = (TextView) convertView.findViewById(ResourceUtils.getViewId(getActivity(), "tvw_item_title"));
                holder.arrowView = (ImageView) convertView.findViewById(ResourceUtils.getViewId(getActivity(), "ivw_arrow"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OpenAccountPlace.Province province = (OpenAccountPlace.Province) getItem(position);
            if (province != null) {
                holder.titleView.setText(province.name);
            } else {
                holder.titleView.setText("");
            }
            // The arrow shows only for a province with at least one city; INVISIBLE keeps the row
            // layout steady, and the else branch resets a recycled row that had shown it.
            if (province != null && province.cityArrayList != null) {
                holder.arrowView.setVisibility(province.cityArrayList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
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
