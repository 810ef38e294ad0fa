/*
 * Exercises two adapters apart from any screen. One is the clicker pager adapter, which spreads
 * count toggles over pages with left and right arrows, and the other is the objection reason
 * spinner adapter. Pages are built straight into a FrameLayout and read through the small helpers
 * at the bottom, and the clicker listener's calls are recorded as strings in events so that both
 * their order and their content can be checked.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvinex.attendance.ucheckplusstud_gangdong.Adapter.ClickerViewPagerAdapter;
import com.elvinex.attendance.ucheckplusstud_gangdong.Adapter.ObjectionReasonSpinnerAdapter;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_Clicker.ClickerCountItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClickerAndObjectionAdapterTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own activity,
     * container and events.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout container = new FrameLayout(activity);
    /**
     * Listener calls in the order they happened, compared to the expected list in one assertion.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void tenCountsMakeThreePagesWithArrowsAndAbsoluteClicks() {
        ArrayList<ClickerCountItem> counts = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            ClickerCountItem item = new ClickerCountItem();
            item.count = i;
            // Count 6 starts selected; it falls on page 1 in slot 1.
            item.isSelected = i == 6;
            counts.add(item);
        }
        ClickerViewPagerAdapter adapter = new ClickerViewPagerAdapter(activity, counts);
        adapter.setOnCountEventListener(new ClickerViewPagerAdapter.OnCountEventListener() {
            @Override public void onLeftArrowClicked() { events.add("left"); }
            @Override public void onRightArrowClicked() { events.add("right"); }
            @Override public void onCountClicked(ClickerCountItem item, int page, int index) {
                events.add(item.count + "차 " + page + " " + index);
            }
        });
        // Ten counts at four per page give pages of 4, 4 and 2.
        assertEquals(3, adapter.getCount());

        View first = page(adapter, 0), middle = page(adapter, 1), last = page(adapter, 2);
        assertEquals(4, toggles(first).getChildCount());
        assertEquals(4, toggles(middle).getChildCount());
        assertEquals(2, toggles(last).getChildCount());
        // The last page starts with the ninth count.
        assertEquals("9차", toggle(last, 0).getText().toString());
        // Slot 1 of page 1 is count 6 (4 counts before the page, plus slot 1, plus one), the
        // selected one.
        assertTrue(toggle(middle, 1).isChecked());
        assertFalse(toggle(middle, 0).isChecked());

        // The left arrow is hidden on the first page and the right arrow on the last.
        assertArrows(first, View.INVISIBLE, View.VISIBLE);
        assertArrows(middle, View.VISIBLE, View.VISIBLE);
        assertArrows(last, View.VISIBLE, View.INVISIBLE);

        // Arrows report only towards an existing page; a count reports its index in the whole list.
        first.findViewById(R.id.clicker_count_left_arrow_tv).performClick();
        first.findViewById(R.id.clicker_count_right_arrow_tv).performClick();
        last.findViewById(R.id.clicker_count_right_arrow_tv).performClick();
        last.findViewById(R.id.clicker_count_left_arrow_tv).performClick();
        toggle(middle, 1).performClick();
        // The first page's left arrow and the last page's right arrow add no event; count 6
        // reports page 1 and index 5 in the whole list (1 × 4 + 1).
        assertEquals(List.of("right", "left", "6차 1 5"), events);

        // After this call, a newly built middle page has both arrows hidden.
        adapter.showNavigationItem(false);
        assertArrows(page(adapter, 1), View.INVISIBLE, View.INVISIBLE);
    }

    @Test
    public void spinnerShowsTheObjectionReasons() {
        ArrayList<ObjectionReasonSpinnerItem> reasons = new ArrayList<>();
        for (String text : new String[]{"병결", "공결", "단말 오류"}) {
            ObjectionReasonSpinnerItem item = new ObjectionReasonSpinnerItem();
            item.objectionReasonString = text;
            reasons.add(item);
        }
        Spinner spinner = new Spinner(activity);
        // Each item's objectionReasonString is the text shown for it.
        spinner.setAdapter(new ObjectionReasonSpinnerAdapter(activity, android.R.layout.simple_spinner_item, reasons));
        activity.setContentView(spinner);
        // Runs the pending layout so the spinner has a selected view to read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("병결", ((TextView) spinner.getSelectedView()).getText().toString());

        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("단말 오류", ((TextView) spinner.getSelectedView()).getText().toString());
        // The drop-down view is built apart from the selected view but shows the same item's text.
        assertEquals("공결", ((TextView) spinner.getAdapter().getDropDownView(1, null, spinner)).getText().toString());
    }

    private View page(ClickerViewPagerAdapter adapter, int position) {
        return (View) adapter.instantiateItem(container, position);
    }

    private static ViewGroup toggles(View page) {
        return (LinearLayout) page.findViewById(R.id.clicker_count_container_ll);
    }

    private static ToggleButton toggle(View page, int slot) {
        // Each child of the count container holds its toggle under clicker_item_tb.
        return (ToggleButton) toggles(page).getChildAt(slot).findViewById(R.id.clicker_item_tb);
    }

    private static void assertArrows(View page, int left, int right) {
        assertEquals(left, page.findViewById(R.id.clicker_count_left_arrow_tv).getVisibility());
        assertEquals(right, page.findViewById(R.id.clicker_count_right_arrow_tv).getVisibility());
    }
}
