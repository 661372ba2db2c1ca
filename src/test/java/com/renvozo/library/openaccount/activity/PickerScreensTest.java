/*
 * Drives two picker screens under Robolectric with a Chinese locale. pickCode opens the SMS login
 * screen and taps the country code, then builds the picker from the intent started for a result.
 * It can type a search first, clicks the child row with the given name and hands the picker's
 * result back to the SMS screen. assertOpenerHolds then checks both the shown code and the stored
 * preference. The region-picker test uses clickRow to go down one level and checks that back first
 * returns to the top list and only then closes the screen.
 */
package com.renvozo.library.openaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvozo.library.openaccount.AccountTestSupport;
import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.city.util.OpenAccountMobileCodeBean;
import com.renvozo.library.openaccount.city.util.OpenAccountPlace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The country-code picker opened from the SMS login screen (list and search, pinyin groups) and the
 * region picker's back step (a pick through its three levels is driven by ProfileScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PickerScreensTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = AccountTestSupport.init();
    }

    /** Taps the code on the SMS screen, picks the named entry in the picker and hands the result back. */
    private OpenAccountSMSActivity pickCode(String search, String group, String name) throws Exception {
        OpenAccountSMSActivity sms = Robolectric.buildActivity(OpenAccountSMSActivity.class).setup().get();
        Thread.sleep(550);
        sms.findViewById(R.id.account_sms_country_code_tv).performClick();
        // The tap starts the picker for a result with request code 257; the same intent builds the
        // picker and later carries its result back.
        ShadowActivity.IntentForResult started = shadowOf(sms).getNextStartedActivityForResult();
        assertEquals(257, started.requestCode);
        Activity picker = Robolectric.buildActivity(OpenAccountSdkMobilePhoneCodeActivity.class, started.intent).setup().get();
        ExpandableListView list = picker.findViewById(R.id.mobile_code_expandlistview);
        // Without a search, the full list already shows rows.
        assertTrue(list.getChildCount() > 0);
        if (search != null) {
            ((TextView) picker.findViewById(R.id.edt_search_mobile_code)).setText(search);
            // Typing a search hides the full list and fills a separate search list, which is
            // expected to hold a single letter group.
            assertEquals(View.GONE, list.getVisibility());
            list = picker.findViewById(R.id.search_mobile_code_expandlistview);
            assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        }
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                OpenAccountMobileCodeBean bean = (OpenAccountMobileCodeBean) adapter.getChild(g, c);
                if (bean.getName().equals(name)) {
                    // A matching entry must also sit under the expected pinyin initial, for
                    // example group G for the search gangguo.
                    assertEquals(group, bean.getSortLetters());
                    Thread.sleep(550);
                    // The flat position turns the packed group and child pair into the row index
                    // that performItemClick expects.
                    list.performItemClick(new View(picker),
                            list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                }
            }
        }
        // Advancing the main looper by 200 ms lets the work posted after the click run before the
        // picker's state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is delivered to the SMS screen as if the picker had returned
        // to it.
        shadowOf(sms).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return sms;
    }

    /**
     * A pick counts only if it is both shown on the SMS screen and saved under
     * PREFERENCES_KEY_COUNTRY in OPEN_ACCOUNT_TABLE.
     */
    private static void assertOpenerHolds(OpenAccountSMSActivity sms, String code, Context context) {
        assertEquals(code, ((TextView) sms.findViewById(R.id.account_sms_country_code_tv)).getText().toString());
        assertEquals(code, context.getSharedPreferences("OPEN_ACCOUNT_TABLE", Context.MODE_PRIVATE)
                .getString("PREFERENCES_KEY_COUNTRY", null));
    }

    @Test
    public void codePickedFromPinyinGroupReachesSmsScreen() throws Exception {
        // The entry is found under pinyin group R without searching and yields +81.
        assertOpenerHolds(pickCode(null, "R", "日本"), "+81", context);
    }

    @Test
    public void codePickedFromPinyinSearchReachesSmsScreen() throws Exception {
        // The search gangguo narrows the list to group G, whose named entry yields +243.
        assertOpenerHolds(pickCode("gangguo", "G", "刚果民主共和国"), "+243", context);
    }

    private static void clickRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.city_select_lv);
        // Each row's view is built from the adapter so that the click carries a real view;
        // position is also used as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void backStepsUpOneLevelThenCloses() {
        Activity city = Robolectric.buildActivity(OpenAccountSdkChooseCityActivity.class).setup().get();
        // Row 0 on the top level opens the next level instead of finishing.
        clickRow(city, 0);
        View back = ((ViewGroup) city.findViewById(R.id.account_city_back_layout)).getChildAt(0);
        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first back press steps up to the country list, whose first item is checked by name.
        assertFalse(city.isFinishing());
        ListView list = city.findViewById(R.id.city_select_lv);
        assertEquals("中国", ((OpenAccountPlace.Country) list.getAdapter().getItem(0)).name);
        back.performClick();
        // A second back press on the top level closes the screen.
        assertTrue(city.isFinishing());
    }
}
