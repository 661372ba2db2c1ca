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

import com.renvozo.library.openaccount.city.util.LetterComparator;
import com.renvozo.library.openaccount.city.util.MobileCodeProvider;
import com.renvozo.library.openaccount.city.util.OpenAccountMobileCodeBean;
import com.renvozo.library.openaccount.city.util.PinyinHelper;
import com.renvozo.library.openaccount.city.widget.OpenAccountIndexableExpandListView;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Lists calling codes grouped under the first pinyin letter of the region name, with a second list
 * that shows search results grouped the same way.
 */
public class OpenAccountSdkMobilePhoneCodeActivity extends OpenAccountBaseActivity implements
		AbsListView.OnScrollListener {
	/**
	 * Group keys for the search list, rebuilt on every change of the search text.
	 */
	private ArrayList<String> searchLetters = new ArrayList<>();
	private ArrayList<String> letters = new ArrayList<>();
	private LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> searchGroups = new LinkedHashMap<>();
	private LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> groups = new LinkedHashMap<>();
	/**
	 * Flat list of every parsed entry; filterCodes scans it rather than the groups.
	 */
	ArrayList<OpenAccountMobileCodeBean> allBeans = new ArrayList<>();
	private PinyinHelper pinyinHelper;
	private LetterComparator letterComparator;
	private EditText searchEdit;
	private TextView emptyHint;
	private OpenAccountIndexableExpandListView codeList;
	private OpenAccountIndexableExpandListView searchCodeList;
	private RelativeLayout emptyResultView;
	private MobileCodeAdapter codeAdapter;
	private MobileCodeAdapter searchAdapter;
	private InputMethodManager inputMethodManager;
	private Handler handler = new Handler();

	@Override
	void readIntentExtras() {

	}

	@Override
	void bindLayout() {
		setContentView(ResourceUtils.getLayoutId(this, "openaccount_mobile_phone_code_activity"));
	}

	@Override
	void bindViews() {
		titleLayout = (OpenAccountTitleLayout) findViewById(ResourceUtils.getViewId(this, "account_city_back_layout"));
		initViews();
		initAdapters();
	}

	@Override
	protected boolean onBackRequested() {
		hideKeyboardAndFinish();
		return false;
	}

	private void initViews() {
		emptyResultView = (RelativeLayout) findViewById(ResourceUtils.getViewId(this,
				"rl_empty_search_result_view"));
		searchEdit = (EditText) findViewById(ResourceUtils.getViewId(this,
				"edt_search_mobile_code"));
		emptyHint = (TextView) findViewById(ResourceUtils.getViewId(this, "tv_search_hint"));
		codeList = (OpenAccountIndexableExpandListView) findViewById(ResourceUtils.getViewId(this,
				"mobile_code_expandlistview"));
		// The fast-scroll index uses the adapter's SectionIndexer methods.
		codeList.setFastScrollEnabled(true);
		codeList.setGroupIndicator(null);
		codeList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// Consuming the group click keeps groups expanded; headers act only as letter labels.
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
				return true;
			}
		});
		codeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition,
										int childPosition, long l) {
				// Rapid repeat taps are swallowed so one selection is not returned twice.
				if (isQuickClick()) {
					return true;
				}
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
		searchCodeList.hideIndexBar();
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
				if (isQuickClick()) {
					return true;
				}
				// Guards on codeAdapter, while the item is read from searchAdapter.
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
				// Empty text brings back the full list; any text switches to the search list and
				// refilters.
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

	private void initAdapters() {
		letterComparator = new LetterComparator();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		pinyinHelper = PinyinHelper.getInstance();
		// Codes must be loaded before the adapter is built, so that the group count used by the
		// expand loop below is final.
		loadMobileCodes();
		codeAdapter = new MobileCodeAdapter(codeList, letters, groups);
		codeList.setAdapter(codeAdapter);
		codeList.setOnScrollListener(this);
		//默认全部展开
		for (int position = 0; position < codeAdapter.getGroupCount(); position++) {
			codeList.expandGroup(position);
		}
		// Shares searchLetters and searchGroups by reference; filterCodes refills them in place
		// and then notifies this adapter.
		searchAdapter = new MobileCodeAdapter(searchCodeList, searchLetters, searchGroups);
		searchCodeList.setAdapter(searchAdapter);
		searchCodeList.setOnScrollListener(this);
	}

	private void hideKeyboardAndFinish() {
		inputMethodManager
				.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Clears any pending finish so repeated calls schedule only one.
		handler.removeCallbacksAndMessages(null);
		// The short delay lets the keyboard hide before the activity closes.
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
	private void loadMobileCodes() {
		String json = (new MobileCodeProvider()).getMobileCodesJson();
		// Expected shape: an array of objects, each holding name-to-code pairs; each pair becomes
		// one entry.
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
					// Groups by the upper-cased first pinyin character. For example, a name whose
					// pinyin starts with "z" goes under "Z". This throws if toPinyin returns an
					// empty string.
					String code = pinyin.substring(0, 1).toUpperCase();
					if (code.matches("[A-Z]")) {
						bean.setSortLetters(code.toUpperCase());
						//如果letters中不包含该字母则添加进去
						if (!letters.contains(code.toUpperCase())) {
							letters.add(code.toUpperCase());
						}
					} else {
						bean.setSortLetters("#");
					}
					ArrayList<OpenAccountMobileCodeBean> beans = groups.get(code);
					if (beans == null) {
						beans = new ArrayList<>();
						beans.add(bean);
						groups.put(code, beans);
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

		// Matches a substring of the name, a pinyin prefix or a substring of the code. For
		// example, "86" matches any code containing 86.
		for (OpenAccountMobileCodeBean bean : allBeans) {
			String name = bean.getName();
			if (name.indexOf(str) != -1 || pinyinHelper.toPinyin(name).startsWith(str)
					|| bean.getCode().contains(str)) {
				// Search results are keyed by sort letter, so non-letter names gather under "#"
				// here.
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
		// Expands only the groups the adapter reported before notifyDataSetChanged runs, so the
		// count may lag behind the new results.
		for (int position = 0; position < searchAdapter.getGroupCount(); position++) {
			searchCodeList.expandGroup(position);
		}
		searchAdapter.notifyDataSetChanged();

		if (searchGroups.size() > 0) {
			emptyResultView.setVisibility(View.GONE);
		} else {
			emptyResultView.setVisibility(View.VISIBLE);
		}
		// A zero scroll stops any fling in progress before jumping to the top.
		searchCodeList.smoothScrollBy(0, 0);
		searchCodeList.setSelection(0);
	}

	private static final String TAG = OpenAccountSdkMobilePhoneCodeActivity.class.getSimpleName();


	private void onCodeSelected(final OpenAccountMobileCodeBean item) {
		Intent intent = new Intent();
		// Callers read the chosen entry under this extra key.
		intent.putExtra("MOBILE_CODE_BEAN", item);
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
	public void onScrollStateChanged(final AbsListView absListView, final int i) {
		// Any scroll of either list hides the soft keyboard.
		inputMethodManager
				.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onScroll(final AbsListView absListView, final int i, final int i1, final int i2) {

	}

	/**
	 * Group position i maps to letters.get(i), and its children come from groups under that key.
	 * The group count is groups.size(), so letters and groups are expected to have the same size.
	 */
	private class MobileCodeAdapter extends BaseExpandableListAdapter implements SectionIndexer {
		ArrayList<String> letters;
		LinkedHashMap<String, ArrayList<OpenAccountMobileCodeBean>> groups;
		OpenAccountIndexableExpandListView listView;

		public MobileCodeAdapter(OpenAccountIndexableExpandListView listView, ArrayList<String> letters,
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
			// Throws if i is out of range for letters.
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

			// Out-of-range child positions return null instead of throwing.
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
			// IDs are positions only; hasStableIds is false, so the list does not rely on them.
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

			// The divider is hidden under the last row of a group; a recycled view must reset its
			// visibility both ways.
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

		/**
		 * Section labels match group order, so section n is group n.
		 */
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
			// Converts a group index into a flat list row, which accounts for expanded children.
			return listView.getFlatListPosition(ExpandableListView
					.getPackedPositionForGroup(section));
		}

		@Override
		public int getSectionForPosition(final int i) {

			return ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(i));
		}
	}
}
