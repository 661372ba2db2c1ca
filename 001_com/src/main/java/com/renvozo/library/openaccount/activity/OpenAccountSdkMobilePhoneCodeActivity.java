package com.renvozo.library.openaccount.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.city.util.CountryCodeProvider;
import com.renvozo.library.openaccount.city.util.OpenAccountMobileCodeBean;
import com.renvozo.library.openaccount.city.util.PinyinComparator;
import com.renvozo.library.openaccount.city.util.PinyinHelper;
import com.renvozo.library.openaccount.city.widget.OpenAccountIndexableExpandListView;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Lists phone country codes grouped by the first pinyin letter of the name, with a keyword search
 * shown in a second list. A picked code is returned under "MOBILE_CODE_BEAN".
 */
public class OpenAccountSdkMobilePhoneCodeActivity extends OpenAccountBaseActivity implements AbsListView.OnScrollListener {
    private static final String TAG = OpenAccountSdkMobilePhoneCodeActivity.class.getSimpleName();
    private ArrayList<String> searchGroupNames = new ArrayList<>();
    private ArrayList<String> groupNames = new ArrayList<>();
    private LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> searchGroupedCodes = new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> groupedCodes = new LinkedHashMap<>();
    private PinyinComparator pinyinComparator;
    private PinyinHelper pinyinHelper;
    private EditText searchEditText;
    private TextView searchHintView;
    private OpenAccountIndexableExpandListView codeListView;
    private OpenAccountIndexableExpandListView searchListView;
    private RelativeLayout emptySearchView;
    private MobileCodeAdapter codeAdapter;
    private MobileCodeAdapter searchAdapter;
    private InputMethodManager inputMethodManager2;
    private Handler handler = new Handler();

    /**
     * A flat list of every loaded code. filterByKeyword scans it, so search does not depend on the
     * grouping.
     */
    ArrayList<OpenAccountMobileCodeBean> allCodeBeans = new ArrayList<>();

    @Override
    void initData() {
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_mobile_phone_code_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_city_back_layout);

        initViews2();
        initData2();
    }

    @Override
    protected boolean canFinish() {
        hideKeyboardAndFinish();
        return false;
    }

    private void initViews2() {
        emptySearchView = (RelativeLayout) findViewById(R.id.rl_empty_search_result_view);
        searchEditText = (EditText) findViewById(R.id.edt_search_mobile_code);
        searchHintView = (TextView) findViewById(R.id.tv_search_hint);
        codeListView = (OpenAccountIndexableExpandListView) findViewById(R.id.mobile_code_expandlistview);
        codeListView.setFastScrollEnabled(true);
        codeListView.setGroupIndicator(null);
        // Returning true consumes group clicks, so the always-expanded groups cannot be collapsed
        // by tapping a header.
        codeListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        codeListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A repeated tap is consumed and ignored, so the result cannot be set twice.
                if (isRepeatedClick()) {
                    return true;
                }
                if (null == codeAdapter){
                    return false;
                }
                OpenAccountMobileCodeBean mobileCode = (OpenAccountMobileCodeBean) codeAdapter.getChild(groupPosition,childPosition);
                if (null == mobileCode) {
                    return false;
                }
                returnResult(mobileCode);
                return true;
            }
        });

        // 查询列表
        searchListView = (OpenAccountIndexableExpandListView) findViewById(R.id.search_mobile_code_expandlistview);
        searchListView.setFastScrollEnabled(true);
        searchListView.setGroupIndicator(null);
        // Search results are few and already filtered, so the index bar is turned off for this
        // list only.
        searchListView.disableIndexBar();
        searchListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        searchListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (isRepeatedClick()) {
                    return true;
                }
                if (null == codeAdapter){
                    return false;
                }
                // The child is read from searchAdapter, because positions here refer to the search
                // result list and not to the full list.
                OpenAccountMobileCodeBean mobileCode = (OpenAccountMobileCodeBean) searchAdapter.getChild(groupPosition, childPosition);
                if (null == mobileCode) {
                    return false;
                }
                returnResult(mobileCode);
                return true;
            }
        });

        // 增加搜索框内容改变监听器
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text brings back the full list and hides both the search list and
                // the empty-result view.
                if (TextUtils.isEmpty(s)) {
                    searchHintView.setVisibility(View.VISIBLE);
                    codeListView.setVisibility(View.VISIBLE);
                    searchListView.setVisibility(View.GONE);
                    emptySearchView.setVisibility(View.GONE);
                } else {
                    searchHintView.setVisibility(View.GONE);
                    codeListView.setVisibility(View.GONE);
                    searchListView.setVisibility(View.VISIBLE);
                    filterByKeyword(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    private void initData2() {

        pinyinComparator = new PinyinComparator();
        inputMethodManager2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        pinyinHelper = PinyinHelper.getInstance();

        // Codes must be loaded before the adapter is built, so that its first getGroupCount sees
        // the groups.
        loadMobileCodes();

        codeAdapter = new MobileCodeAdapter(codeListView, groupNames, groupedCodes);
        codeListView.setAdapter(codeAdapter);

        codeListView.setOnScrollListener(this);
        // Every group is expanded up front. Together with the consumed group clicks, the list
        // always shows every code.
        for (int i = 0; i < codeAdapter.getGroupCount(); i++) {
            codeListView.expandGroup(i);
        }

        // The search adapter shares its list and map objects with filterByKeyword, which refills
        // them in place instead of replacing them.
        searchAdapter = new MobileCodeAdapter(searchListView, searchGroupNames, searchGroupedCodes);
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnScrollListener(this);
    }

    /**
     * Group order comes from groupNames, and each group's children come from codeMap under the
     * same key. Sections for the fast-scroll index are the group names, in the same order.
     */
    private class MobileCodeAdapter extends BaseExpandableListAdapter implements SectionIndexer {
        OpenAccountIndexableExpandListView listView;
        ArrayList<String> groupNames;
        LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> codeMap;

        public MobileCodeAdapter(OpenAccountIndexableExpandListView listView, ArrayList<String> groupNames, LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> codeMap) {
            this.listView = listView;
            this.groupNames = groupNames;
            this.codeMap = codeMap;
        }

        @Override
        public int getGroupCount() {
            // The count comes from the map, so it matches groupNames only while every name in
            // groupNames has a map entry.
            return null == codeMap ? 0 : codeMap.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (null == codeMap) {
                return 0;
            }
            int size = 0;
            String key = groupNames.get(groupPosition);
            if (null != key && codeMap.containsKey(key)) {
                ArrayList<OpenAccountMobileCodeBean> childs = codeMap.get(key);
                if (null != childs) {
                    size = childs.size();
                }
            }
            return size;
        }

        @Override
        public Object getGroup(int groupPosition) {
            String key = groupNames.get(groupPosition);
            if (null == key) {
                return null;
            }
            if (!codeMap.containsKey(key)) {
                return null;
            }
            return codeMap.get(key);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String key = groupNames.get(groupPosition);
            if (null == key) {
                return null;
            }
            if (codeMap.containsKey(key)) {
                ArrayList<OpenAccountMobileCodeBean> code = codeMap.get(key);
                // An out-of-range child position returns null instead of throwing.
                if (null != code && childPosition < code.size()) {
                    return code.get(childPosition);
                }
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder groupHolder = null;
            View contentView = convertView;
            if (null == convertView) {
                groupHolder = new GroupViewHolder();
                contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.openaccount_mobile_code_group_item, parent, false);
                groupHolder.groupNameView = (TextView) contentView.findViewById(R.id.tv_mobile_code_group_name);
                contentView.setTag(groupHolder);
            } else {
                groupHolder = (GroupViewHolder) convertView.getTag();
            }
            String groupName = groupNames.get(groupPosition);
            if (null != groupName) {
                groupHolder.groupNameView.setText(groupName);
            }
            return contentView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            OpenAccountMobileCodeBean child = null;
            ChildViewHolder childHolder = null;
            View contentView = convertView;
            if (null == convertView) {
                childHolder = new ChildViewHolder();
                contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.openaccount_mobile_code_child_item, parent, false);
                childHolder.nameView = (TextView) contentView.findViewById(R.id.tv_mobile_name);
                childHolder.codeView = (TextView) contentView.findViewById(R.id.tv_mobile_code);
                childHolder.dividerView = contentView.findViewById(R.id.view_divide);
                contentView.setTag(childHolder);
            } else {
                childHolder = (ChildViewHolder) convertView.getTag();
            }

            Object ch = getChild(groupPosition, childPosition);
            if (null == ch) {
                // With no data for this position, the recycled view is returned as it is and keeps
                // its old texts.
                return contentView;
            }
            child = null;
            if (ch instanceof OpenAccountMobileCodeBean) {
                child = (OpenAccountMobileCodeBean) ch;
                if (null == child || null == childHolder) {

                } else {
                    childHolder.nameView.setText(child.getName());
                    // The stored code has no plus sign, so one is added here; a code of 86 shows
                    // as "+86".
                    childHolder.codeView.setText("+" + child.getCode());
                }
            }

            // The divider is hidden under the last child, so no line runs into the next group
            // header.
            if (isLastChild) {
                childHolder.dividerView.setVisibility(View.GONE);
            } else {
                childHolder.dividerView.setVisibility(View.VISIBLE);
            }

            return contentView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getChildTypeCount() {
            return 1;
        }

        @Override
        public int getGroupTypeCount() {
            return 1;
        }

        private class ChildViewHolder {
            TextView nameView;
            TextView codeView;
            View dividerView;
        }

        private class GroupViewHolder {
            TextView groupNameView;
        }

        @Override
        public Object[] getSections() {
            int size = groupNames.size();
            String[] sections = new String[size];
            for (int i = 0; i < size; i++) {
                sections[i] = groupNames.get(i);
            }
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            if (null == listView) {
                return 0;
            }
            // A section index is treated as a group index. Its packed position is turned into a
            // flat list position so the list can jump to that header.
            return listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(sectionIndex));
        }

        @Override
        public int getSectionForPosition(int position) {
            return ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(position));
        }
    }

    private void hideKeyboardAndFinish() {
        // The keyboard is hidden first, and finish runs 100 ms later. Earlier pending posts are
        // dropped, so several taps leave only one delayed finish.
        inputMethodManager2.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    /**
     * Reads a JSON array of objects in which each key is a name and each value is its code, for
     * example {"China":"86"}. Each pair becomes one bean.
     */
    private void loadMobileCodes() {
        CountryCodeProvider provider = new CountryCodeProvider();
        String jsonData = provider.getCountryCodes();
        JsonReader reader = new JsonReader(new StringReader(jsonData));
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                while (reader.hasNext()) {
                    OpenAccountMobileCodeBean code = new OpenAccountMobileCodeBean();
                    String key = reader.nextName();
                    code.setName(key);
                    code.setCode(reader.nextString());
                    // The group key is the first pinyin letter in upper case. A name whose pinyin
                    // is empty would throw here.
                    String firstLetter = pinyinHelper.toPinyin(key).substring(0, 1).toUpperCase();
                    // Only A–Z letters become group names. Other first characters get the sort
                    // letter "#" but are not added to groupNames.
                    if (firstLetter.matches("[A-Z]")) {
                        code.setSortLetters(firstLetter.toUpperCase());
                        if (!groupNames.contains(firstLetter.toUpperCase())) {
                            groupNames.add(firstLetter.toUpperCase());
                        }
                    } else {
                        code.setSortLetters("#");
                    }

                    // The map is keyed by firstLetter itself, not by "#". So non-letter entries
                    // are stored under their own character and have no matching name in
                    // groupNames.
                    ArrayList<OpenAccountMobileCodeBean> codeList = groupedCodes.get(firstLetter);
                    if (null == codeList) {
                        codeList = new ArrayList<>();
                        codeList.add(code);
                        groupedCodes.put(firstLetter, codeList);
                    } else {
                        codeList.add(code);
                    }

                    allCodeBeans.add(code);
                }
                reader.endObject();
            }
            reader.endArray();
        } catch (IOException ignore) {
            ignore.printStackTrace();
        }
        // Names are added in the order first seen, so they are sorted at the end to order the
        // sections.
        Collections.sort(groupNames,pinyinComparator);
    }

    private void filterByKeyword(String value) {
        searchGroupedCodes.clear();
        searchGroupNames.clear();
        for (OpenAccountMobileCodeBean mobileCode : allCodeBeans) {
            String name = mobileCode.getName();
            // A code matches if its name contains the keyword, its pinyin starts with it, or its
            // numeric code contains it. For example "8" matches "86".
            if (name.indexOf(value) != -1 || pinyinHelper.toPinyin(name).startsWith(value) || mobileCode.getCode().contains(value)) {
                // Search results are grouped by sort letter, so non-letter names fall under "#"
                // here.
                ArrayList<OpenAccountMobileCodeBean> search = searchGroupedCodes.get(mobileCode.getSortLetters());
                if (null == search) {
                    search = new ArrayList<>();
                    search.add(mobileCode);
                    searchGroupedCodes.put(mobileCode.getSortLetters(), search);
                } else {
                    search.add(mobileCode);
                }

                if (!searchGroupNames.contains(mobileCode.getSortLetters())) {
                    searchGroupNames.add(mobileCode.getSortLetters());
                }
            }
        }
        Collections.sort(searchGroupNames,pinyinComparator);
        // Groups are expanded after every filter, because the group count changes with each
        // keyword.
        for (int i = 0; i < searchAdapter.getGroupCount(); i++) {
            searchListView.expandGroup(i);
        }
        searchAdapter.notifyDataSetChanged();
        if (searchGroupedCodes.size() > 0) {
            emptySearchView.setVisibility(View.GONE);
        } else {
            emptySearchView.setVisibility(View.VISIBLE);
        }
        // smoothScrollBy(0, 0) stops any fling still running, so setSelection(0) can jump the new
        // results to the top.
        searchListView.smoothScrollBy(0, 0);
        searchListView.setSelection(0);
    }


    private void returnResult(OpenAccountMobileCodeBean code) {
        Intent intent = new Intent();
        intent.putExtra("MOBILE_CODE_BEAN", code);
        setResult(RESULT_OK, intent);
        hideKeyboardAndFinish();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int s) {
        // Any scroll of either list hides the keyboard so the results are not covered.
        inputMethodManager2.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
