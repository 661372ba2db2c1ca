/*
 * Shows a searchable, letter-grouped list of country calling codes and returns the tapped entry to
 * the caller as an activity result. loadMobileCodes parses the JSON from CountryCodeProvider into
 * beans and tags each with the uppercase first letter of its pinyin, or "#". It fills an ordered
 * list of group names plus a map from group name to beans. Two MobileCodeAdapter instances present
 * the full data and a search result set that filterByKeyword builds from the same beans. Typing
 * switches which list is visible and refilters on every change. A tap on a child row puts the bean
 * in the result Intent and finishes after hiding the keyboard. Members suffixed with 2 or 3 repeat
 * this flow with separate fields and names looked up through ResourceUtils.
 */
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
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class OpenAccountSdkMobilePhoneCodeActivity extends OpenAccountBaseActivity implements AbsListView.OnScrollListener {
    private static final String TAG = OpenAccountSdkMobilePhoneCodeActivity.class.getSimpleName();
    /**
     * Group names of the current search result, kept sorted by pinyinComparator. searchAdapter
     * reads this same list instance, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<String> searchGroupNames = new ArrayList<>();
    private ArrayList<String> groupNames = new ArrayList<>();
    /**
     * Search results keyed by sort letter. Like searchGroupNames, it is shared by reference with
     * searchAdapter and refilled on every keystroke.
     */
    private LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> searchGroupedCodes = new LinkedHashMap<>();
    /**
     * Full data keyed by sort letter. Each key also appears once in groupNames, and it is that
     * sorted list, not this map's insertion order, that fixes the display order.
     */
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
    /**
     * Created while the activity is constructed, so it posts to that thread's looper, the main
     * thread for an activity; hideKeyboardAndFinish schedules its delayed finish here.
     */
    private Handler handler = new Handler();

    /**
     * Flat list of every loaded bean in JSON order; filterByKeyword scans this list rather than
     * the grouped map.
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

        // Views must be bound before initData2, which attaches adapters to the list views found
        // here.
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
        // Returning true consumes every group click, so a letter group can never collapse and all
        // groups stay as initData2 expanded them.
        codeListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        codeListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // When isWithinInterval(500L) is true the click is consumed but nothing is
                // selected or returned.
                if (isWithinInterval(500L)) {
                    return true;
                }
                if (null == codeAdapter){
                    return false;
                }
                // Positions come from the full list's adapter. getChild returns null for an
                // unknown group key or a child index past the group's end, and the next check
                // turns that into an unhandled click.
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
        // The search list keeps fast scroll but hides the letter index bar, since its groups
        // change with every query.
        searchListView.setFastScrollEnabled(true);
        searchListView.setGroupIndicator(null);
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
                if (isWithinInterval(500L)) {
                    return true;
                }
                if (null == codeAdapter){
                    return false;
                }
                // Child lookup for this list goes through searchAdapter, whose data reflects the
                // latest filterByKeyword run.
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
                // Clearing the text restores the full list and hides both the search list and the
                // no-result view. The last search data stays in memory until the next non-empty
                // query refills it.
                if (TextUtils.isEmpty(s)) {
                    searchHintView.setVisibility(View.VISIBLE);
                    codeListView.setVisibility(View.VISIBLE);
                    searchListView.setVisibility(View.GONE);
                    emptySearchView.setVisibility(View.GONE);
                } else {
                    searchHintView.setVisibility(View.GONE);
                    codeListView.setVisibility(View.GONE);
                    searchListView.setVisibility(View.VISIBLE);
                    // Filtering runs synchronously on every text change and scans all beans each
                    // time.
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

        // Must run before the adapters are built: MobileCodeAdapter takes the list and map by
        // reference, and the expand loop below needs the final group count.
        loadMobileCodes();

        codeAdapter = new MobileCodeAdapter(codeListView, groupNames, groupedCodes);
        codeListView.setAdapter(codeAdapter);

        codeListView.setOnScrollListener(this);
        // ExpandableListView starts with its groups collapsed. Expanding each one here, together
        // with the consuming group click listener, keeps every code visible.
        for (int i = 0; i < codeAdapter.getGroupCount(); i++) {
            codeListView.expandGroup(i);
        }

        searchAdapter = new MobileCodeAdapter(searchListView, searchGroupNames, searchGroupedCodes);
        searchListView.setAdapter(searchAdapter);
        // Both lists share this activity as scroll listener, so scrolling either one hides the
        // keyboard.
        searchListView.setOnScrollListener(this);
    }

    /**
     * Turns an ordered list of group names plus a map from name to beans into an expandable list
     * with a section index for fast scroll. Group position i maps to groupNames.get(i), which is
     * then used as a key into the map. The two must hold the same set of names, because
     * getGroupCount uses the map size while every lookup goes through the list.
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
            // Relies on codeMap.size() equalling groupNames.size(); loadMobileCodes and
            // filterByKeyword add each key to both.
            return null == codeMap ? 0 : codeMap.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (null == codeMap) {
                return 0;
            }
            int size = 0;
            // Example: with groupNames ["A", "B", "#"], position 1 looks up key "B" and returns
            // the size of that group's bean list, or 0 if the key is absent.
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
                if (null != code && childPosition < code.size()) {
                    return code.get(childPosition);
                }
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions double as ids. hasStableIds returns false, so ids are not expected to
            // survive a data change.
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
            // Usual view-holder reuse: a new row is inflated and its TextView cached in the view
            // tag, while a recycled row reuses the cached holder.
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

            // A null child (bad key or index) returns the row unchanged, so a recycled view keeps
            // the text it showed before.
            Object ch = getChild(groupPosition, childPosition);
            if (null == ch) {
                return contentView;
            }
            child = null;
            if (ch instanceof OpenAccountMobileCodeBean) {
                child = (OpenAccountMobileCodeBean) ch;
                if (null == child || null == childHolder) {

                } else {
                    childHolder.nameView.setText(child.getName());
                    // Example: a bean whose code is "86" is shown as "+86".
                    childHolder.codeView.setText("+" + child.getCode());
                }
            }

            // The divider is hidden under the last child of each group, so no line sits between a
            // group's final row and the next group header.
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
            // Section labels are the group names in display order, so section index i equals group
            // position i.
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
            // Converts a section index to the flat row of that group's header, which fast scroll
            // uses to jump to a letter. getPackedPositionForGroup packs the group index, and
            // getFlatListPosition resolves it against the list's current expansion.
            return listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(sectionIndex));
        }

        @Override
        public int getSectionForPosition(int position) {
            // Reverse mapping: it unpacks the group index from the expandable position of a flat
            // row, so a child row reports the section of its group.
            return ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(position));
        }
    }

    private void hideKeyboardAndFinish() {
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        inputMethodManager2.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Clearing pending callbacks first leaves at most one scheduled finish, even when a tap
        // and a back press both call this.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    private void loadMobileCodes() {
        CountryCodeProvider provider = new CountryCodeProvider();
        // The JSON must be an array of objects in which every member maps a country name to its
        // calling code string. An object may hold several pairs, and each pair becomes its own
        // bean.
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
                    // Requires toPinyin to return a non-empty string, because substring(0, 1)
                    // throws on an empty one. Example: a result starting with 'b' gives the letter
                    // "B".
                    String firstLetter = pinyinHelper.toPinyin(key).substring(0, 1).toUpperCase();
                    // Only A–Z letters become group names; other first characters go under "#".
                    if (firstLetter.matches("[A-Z]")) {
                        code.setSortLetters(firstLetter.toUpperCase());
                        // The contains check keeps each letter once in groupNames, even though
                        // many beans share it.
                        if (!groupNames.contains(firstLetter.toUpperCase())) {
                            groupNames.add(firstLetter.toUpperCase());
                        }
                    } else {
                        code.setSortLetters("#");
                        if (!groupNames.contains("#")) {
                            groupNames.add("#");
                        }
                    }

                    // Beans are appended in JSON order, so each group keeps the provider's order;
                    // only the group names are sorted.
                    ArrayList<OpenAccountMobileCodeBean> codeList = groupedCodes.get(code.getSortLetters());
                    if (null == codeList) {
                        codeList = new ArrayList<>();
                        codeList.add(code);
                        groupedCodes.put(code.getSortLetters(), codeList);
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
        // Sorting happens once, after all beans are read. groupedCodes keeps insertion order, but
        // the adapter follows groupNames, so the sorted order is what appears on screen.
        Collections.sort(groupNames,pinyinComparator);
    }

    private void filterByKeyword(String value) {
        // Both result containers are cleared in place because searchAdapter holds references to
        // these exact objects.
        searchGroupedCodes.clear();
        searchGroupNames.clear();
        for (OpenAccountMobileCodeBean mobileCode : allCodeBeans) {
            String name = mobileCode.getName();
            // A bean matches if its name contains the query as typed, its pinyin starts with the
            // lowercased query, or its code contains the query. Example: "86" matches codes such
            // as "86" or "886". "A" is tested as "a" against the pinyin but as typed against the
            // name.
            if (name.indexOf(value) != -1 || pinyinHelper.toPinyin(name).startsWith(value.toLowerCase()) || mobileCode.getCode().contains(value)) {
                // Matches reuse the bean's stored sort letter, so a result sits in the same letter
                // group it has in the full list.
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
        // The loop uses the new group count, which already reflects the refilled map before
        // notifyDataSetChanged redraws the list.
        for (int i = 0; i < searchAdapter.getGroupCount(); i++) {
            searchListView.expandGroup(i);
        }
        searchAdapter.notifyDataSetChanged();
        if (searchGroupedCodes.size() > 0) {
            emptySearchView.setVisibility(View.GONE);
        } else {
            emptySearchView.setVisibility(View.VISIBLE);
        }
        // smoothScrollBy(0, 0) halts any scroll still in motion, so setSelection(0) can put the
        // list back at its first row.
        searchListView.smoothScrollBy(0, 0);
        searchListView.setSelection(0);
    }


    private void returnResult(OpenAccountMobileCodeBean code) {
        Intent intent = new Intent();
        // The caller reads the chosen bean from the "MOBILE_CODE_BEAN" extra. Storing it through
        // putExtra requires the bean type to be Parcelable or Serializable.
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
        // Every scroll state change on either list, including the start of a drag, hides the
        // keyboard.
        inputMethodManager2.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

	/**
	 * A second set of state mirroring the fields above, filled by bindViews, initViews3 and
	 * initAdapters.
	 */
	private ArrayList<String> searchLetters = new ArrayList<>();
	private ArrayList<String> letters = new ArrayList<>();
	private LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> searchGroups = new LinkedHashMap<>();
	private LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> groups = new LinkedHashMap<>();
	ArrayList<OpenAccountMobileCodeBean> allBeans = new ArrayList<>();
	private PinyinHelper pinyinHelper2;
	private PinyinComparator letterComparator;
	private EditText searchEdit;
	private TextView emptyHint;
	private OpenAccountIndexableExpandListView codeList;
	private OpenAccountIndexableExpandListView searchCodeList;
	private RelativeLayout emptyResultView;
	private MobileCodeAdapter codeAdapter2;
	private MobileCodeAdapter searchAdapter2;
	private InputMethodManager inputMethodManager;
	private Handler handler2 = new Handler();

	void readIntentExtras() {

	}

	void initLayout2() {
		setContentView(ResourceUtils.getLayoutId(this, "openaccount_mobile_phone_code_activity"));
	}

	/**
	 * Binds views first and adapters second, the same order initViews uses.
	 */
	void bindViews() {
		titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_city_back_layout"));
		initViews3();
		initAdapters();
	}

	protected boolean canFinish2() {
		hideKeyboardAndFinish();
		return false;
	}

	private void initViews3() {
		emptyResultView = (RelativeLayout) findViewById(ResourceUtils.getViewId(this,
				"rl_empty_search_result_view"));
		searchEdit = (EditText) findViewById(ResourceUtils.getViewId(this,
				"edt_search_mobile_code"));
		emptyHint = (TextView) findViewById(ResourceUtils.getViewId(this, "tv_search_hint"));
		codeList = (OpenAccountIndexableExpandListView) findViewById(ResourceUtils.getViewId(this,
				"mobile_code_expandlistview"));
		codeList.setFastScrollEnabled(true);
		codeList.setGroupIndicator(null);
		codeList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
				return true;
			}
		});
		codeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition,
										int childPosition, long l) {
				if (isWithinInterval(500L)) {
					return true;
				}
				// Debounce and null checks follow the same rules as the full-list click handler in
				// initViews2.
				if (null == codeAdapter) {
					return false;
				}

				Object selectItem = codeAdapter.getChild(groupPosition, childPosition);
				if (null == selectItem) {
					return false;
				}

				onCodeSelected((OpenAccountMobileCodeBean) selectItem);

				return true;
			}
		});

		searchCodeList = (OpenAccountIndexableExpandListView) findViewById(ResourceUtils.getViewId(this,
				"search_mobile_code_expandlistview"));
		searchCodeList.setFastScrollEnabled(true);
		searchCodeList.setGroupIndicator(null);
		searchCodeList.disableIndexBar();
		searchCodeList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
				return true;
			}
		});
		searchCodeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView exListView, View view, int groupPosition,
										int childPosition, long l) {
				if (isWithinInterval(500L)) {
					return true;
				}
				// Lookup goes through searchAdapter, so the position refers to the current search
				// result rather than the full list.
				if (null == codeAdapter) {
					return false;
				}

				Object selectItem = searchAdapter.getChild(groupPosition, childPosition);
				if (null == selectItem) {
					return false;
				}

				onCodeSelected((OpenAccountMobileCodeBean) selectItem);

				return true;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

			}

			@Override
			public void onTextChanged(final CharSequence str, final int i, final int i1, final int i2) {
				// Same visibility switch as the first text watcher: empty text shows the full
				// list, anything else shows the search list and refilters.
				if (TextUtils.isEmpty(str)) {
					emptyHint.setVisibility(View.VISIBLE);
					codeList.setVisibility(View.VISIBLE);
					searchCodeList.setVisibility(View.GONE);
					emptyResultView.setVisibility(View.GONE);

				} else {
					emptyHint.setVisibility(View.GONE);
					codeList.setVisibility(View.GONE);
					searchCodeList.setVisibility(View.VISIBLE);
					filterCodes(str.toString());

				}
			}

			@Override
			public void afterTextChanged(final Editable editable) {

			}
		});
	}

	/**
	 * Fills letters and groups through loadMobileCodes2 before building the adapters that keep
	 * references to them, then expands every group of the full list. It assigns the same
	 * codeAdapter, searchAdapter and pinyinHelper fields that initData2 assigns.
	 */
	private void initAdapters() {
		letterComparator = new PinyinComparator();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		pinyinHelper = PinyinHelper.getInstance();
		loadMobileCodes2();
		codeAdapter = new MobileCodeAdapter(codeList, letters, groups);
		codeList.setAdapter(codeAdapter);
		codeList.setOnScrollListener(this);
		//默认全部展开
		for (int position = 0; position < codeAdapter.getGroupCount(); position++) {
			codeList.expandGroup(position);
		}
		searchAdapter = new MobileCodeAdapter(searchCodeList, searchLetters, searchGroups);
		searchCodeList.setAdapter(searchAdapter);
		searchCodeList.setOnScrollListener(this);
	}

	private void hideKeyboardAndFinish2() {
		inputMethodManager
				.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Shares the handler with hideKeyboardAndFinish, so clearing callbacks here also removes a
		// finish that method scheduled.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 100);
	}

	/**
	 * 加载手机号码区号
	 */
	private void loadMobileCodes2() {
		// Same parsing and grouping as loadMobileCodes, writing into letters, groups and allBeans.
		String json = (new CountryCodeProvider()).getCountryCodes();
		JsonReader reader = new JsonReader(new StringReader(json));
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				while (reader.hasNext()) {
					OpenAccountMobileCodeBean bean = new OpenAccountMobileCodeBean();
					String name = reader.nextName();
					bean.setName(name);
					bean.setCode(reader.nextString());
					String pinyin = pinyinHelper.toPinyin(name);
					String code = pinyin.substring(0, 1).toUpperCase();
					if (code.matches("[A-Z]")) {
						bean.setSortLetters(code.toUpperCase());
						//如果letters中不包含该字母则添加进去
						if (!letters.contains(code.toUpperCase())) {
							letters.add(code.toUpperCase());
						}
					} else {
						bean.setSortLetters("#");
						if (!letters.contains("#")) {
							letters.add("#");
						}
					}
					ArrayList<OpenAccountMobileCodeBean> beans = groups.get(bean.getSortLetters());
					if (beans == null) {
						beans = new ArrayList<>();
						beans.add(bean);
						groups.put(bean.getSortLetters(), beans);
					} else {
						beans.add(bean);
					}
					allBeans.add(bean);

				}
				reader.endObject();
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//进行排序
		Collections.sort(letters, letterComparator);

	}

	/**
	 * 过滤
	 */
	private void filterCodes(String str) {
		//按名称、拼音前缀或区号进行匹配

		searchGroups.clear();
		searchLetters.clear();

		for (OpenAccountMobileCodeBean bean : allBeans) {
			String name = bean.getName();
			// Same three-way match as filterByKeyword, applied to allBeans and written into
			// searchGroups and searchLetters.
			if (name.indexOf(str) != -1 || pinyinHelper.toPinyin(name).startsWith(str.toLowerCase())
					|| bean.getCode().contains(str)) {
				ArrayList<OpenAccountMobileCodeBean> beansIndex = searchGroups.get(bean.getSortLetters());
				if (beansIndex == null) {
					beansIndex = new ArrayList<>();
					beansIndex.add(bean);
					searchGroups.put(bean.getSortLetters(), beansIndex);
				} else {
					beansIndex.add(bean);
				}
				if (!searchLetters.contains(bean.getSortLetters())) {
					searchLetters.add(bean.getSortLetters());
				}
			}

		}
		Collections.sort(searchLetters, letterComparator);
		for (int position = 0; position < searchAdapter.getGroupCount(); position++) {
			searchCodeList.expandGroup(position);
		}
		searchAdapter.notifyDataSetChanged();

		// An empty result map shows the no-result view over the now empty search list.
		if (searchGroups.size() > 0) {
			emptyResultView.setVisibility(View.GONE);
		} else {
			emptyResultView.setVisibility(View.VISIBLE);
		}
		searchCodeList.smoothScrollBy(0, 0);
		searchCodeList.setSelection(0);
	}

	private static final String TAG2 = OpenAccountSdkMobilePhoneCodeActivity.class.getSimpleName();


	/**
	 * Stores the bean under "MOBILE_CODE_BEAN" with RESULT_OK, then closes through the delayed
	 * hideKeyboardAndFinish.
	 */
	private void onCodeSelected(final OpenAccountMobileCodeBean item) {
		Intent intent = new Intent();
		intent.putExtra("MOBILE_CODE_BEAN", item);
		setResult(RESULT_OK, intent);
		hideKeyboardAndFinish();
	}

	protected void onResume2() {
		super.onResume();
	}

	protected void onPause2() {
		super.onPause();
	}

	protected void onDestroy2() {
		super.onDestroy();
	}

	public void onScrollStateChanged2(final AbsListView absListView, final int i) {
		inputMethodManager
				.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void onScroll2(final AbsListView absListView, final int i, final int i1, final int i2) {

	}

	/**
	 * Same adapter contract as MobileCodeAdapter, with layouts and view ids resolved by name
	 * through ResourceUtils; position i maps to letters.get(i), which keys into groups.
	 */
	private class MobileCodeAdapter2 extends BaseExpandableListAdapter implements SectionIndexer {
		ArrayList<String> letters;
		LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> groups;
		OpenAccountIndexableExpandListView listView;

		public MobileCodeAdapter2(OpenAccountIndexableExpandListView listView, ArrayList<String> letters,
								 LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> groups) {
			this.listView = listView;
			this.letters = letters;
			this.groups = groups;
		}

		@Override
		public int getGroupCount() {
			return null == groups ? 0 : groups.size();
		}

		@Override
		public int getChildrenCount(final int i) {

			if (null == groups) {
				return 0;
			}

			int childCount = 0;
			String groupNameKey = letters.get(i);

			if (null != groupNameKey && groups.containsKey(groupNameKey)) {

				ArrayList<OpenAccountMobileCodeBean> childList = groups.get(groupNameKey);
				if (null != childList) {
					childCount = childList.size();
				}
			}
			return childCount;
		}

		@Override
		public Object getGroup(final int i) {
			String groupNameKey = letters.get(i);
			if (null == groupNameKey) {
				return null;
			}
			if (!groups.containsKey(groupNameKey)) {
				return null;
			}
			return groups.get(groupNameKey);
		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			String groupNameKey = letters.get(groupPosition);
			if (null == groupNameKey) {
				return null;
			}
			if (!groups.containsKey(groupNameKey)) {
				return null;
			}
			ArrayList<OpenAccountMobileCodeBean> array = groups.get(groupNameKey);

			// An index at or past the group's size returns null instead of throwing, as in
			// MobileCodeAdapter.
			if (null == array || childPosition >= array.size()) {
				return null;
			}
			return array.get(childPosition);
		}

		@Override
		public long getGroupId(final int i) {
			return i;
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Group ViewHolder
		 *
		 */
		private class GroupViewHolder {

			TextView groupName;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
								 final ViewGroup viewGroup) {
			GroupViewHolder holder = null;
			if (null == convertView) {
				holder = new GroupViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(
						ResourceUtils.getLayoutId(getApplicationContext(), "openaccount_mobile_code_group_item"), viewGroup,
						false);
				holder.groupName = (TextView) convertView.findViewById(ResourceUtils.getViewId(getApplicationContext(),
						"tv_mobile_code_group_name"));
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			// The group header label is the letter itself, for example "A" or "#".
			String groupName = (String) letters.get(groupPosition);

			if (null != groupName) {
				holder.groupName.setText(groupName);
			}

			return convertView;
		}

		private class ChildViewHolder {

			TextView nameView;
			TextView codeView;
			View dividerView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
								 View convertView, final ViewGroup viewGroup) {

			ChildViewHolder holder = null;
			if (null == convertView) {
				holder = new ChildViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(
						ResourceUtils.getLayoutId(getApplicationContext(), "openaccount_mobile_code_child_item"), viewGroup,
						false);
				holder.nameView = (TextView) convertView.findViewById(ResourceUtils.getViewId(getApplicationContext(),
						"tv_mobile_name"));
				holder.codeView = ((TextView) convertView.findViewById(ResourceUtils.getViewId(getApplicationContext(),
						"tv_mobile_code")));
				holder.dividerView = convertView.findViewById(ResourceUtils.getViewId(getApplicationContext(), "view_divide"));
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}

			Object friendInfo = getChild(groupPosition, childPosition);
			if (null == friendInfo) {
				return convertView;
			}

			OpenAccountMobileCodeBean info = null;
			if (friendInfo instanceof OpenAccountMobileCodeBean) {
				info = (OpenAccountMobileCodeBean) friendInfo;
				if (null != info && null != holder) {
					holder.nameView.setText(info.getName());
					holder.codeView.setText("+" + info.getCode());
				}
			}

			// Hides the divider under a group's last row so that no line appears before the next
			// header.
			if (isLastChild) {
				holder.dividerView.setVisibility(View.GONE);
			} else {
				holder.dividerView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(final int i, final int i1) {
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

		@Override
		public Object[] getSections() {

			int size = letters.size();
			String[] result = new String[size];

			for (int i = 0; i < size; i++) {
				result[i] = letters.get(i);
			}

			return result;
		}

		@Override
		public int getPositionForSection(final int section) {

			if (null == listView) {
				return 0;
			}
			// Packs the group index and resolves it against the current expansion, giving the flat
			// row of that letter's header for fast scroll.
			return listView.getFlatListPosition(ExpandableListView
					.getPackedPositionForGroup(section));
		}

		@Override
		public int getSectionForPosition(final int i) {

			return ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(i));
		}
	}
}
