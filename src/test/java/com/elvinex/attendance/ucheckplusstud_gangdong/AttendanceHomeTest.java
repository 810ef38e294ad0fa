/*
 * Drives the home lecture screen under Robolectric against a stub university server that each test
 * starts, with a registered student stored, and stops afterwards. The static helpers read rows
 * through the list's adapter and poll until views are laid out, and AuthCodeAttendanceTest reuses
 * them. The tests check the day's list and the all-lectures toggle with its sort order and row
 * buttons. They also check that downloads happen once per day, as kept in Setting's last update
 * date, and that a refused token clears the user and opens registration.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.PopQuizActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.TestBeaconActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.AttendanceLectureItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class AttendanceHomeTest {
    /**
     * Started in setUp and stopped in tearDown around every test.
     */
    private UniversityServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Every activity below is built after this, so each test starts with this student
        // registered.
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static AttendanceLectureItem item(ListView list, int position) {
        // The adapter's items are lecture objects, not views; the cast fails if it ever holds
        // another type.
        return (AttendanceLectureItem) list.getAdapter().getItem(position);
    }

    /** The lecture names of the list's rows, in order. */
    static List<String> shownNames(ListView list) {
        List<String> names = new ArrayList<>();
        // Counts through the adapter, not the child views, so rows scrolled out of sight are
        // included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(item(list, i).curriculum_nm);
        }
        return names;
    }

    /** The shown row of the lecture, scrolled to when needed. */
    static View row(ListView list, String name) {
        // indexOf gives the first match, so with duplicate names the first row wins; -1 fails the
        // assertion with every shown name in the message.
        int position = shownNames(list).indexOf(name);
        assertTrue(name + " not in " + shownNames(list), position >= 0);
        // getChildAt is relative to the first visible position, so an off-screen row has no child
        // view until the list scrolls to it.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
        // Waits for both a child in that slot and a matching name, since right after setSelection
        // the children can still show the old rows.
        TestSupport.waitUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null
                && name.equals(((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.lecture_row_name_tv)).getText().toString()));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the lecture's row and waits until its attendance block is open (or closed). */
    static View tapRow(ListView list, String name, boolean open) {
        View row = row(list, name);
        // Sends the row's own adapter position through the list's item-click path, as a tap would.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Looks the row up again on every poll because the list may have rebuilt its children by
        // then.
        TestSupport.waitUntil(() -> row(list, name).findViewById(R.id.lecture_row_attend_block_ll).isShown() == open);
        return row(list, name);
    }

    /** Opens the home screen and waits until the downloaded lectures are shown. */
    static ListView openHome(AttendanceCheckActivity home) {
        ListView list = home.findViewById(R.id.attendance_check_list);
        // Done when a row is laid out or the empty view shows, so it serves both a full and an
        // empty download.
        TestSupport.waitUntil(() -> list.getChildCount() > 0 || home.findViewById(R.id.attendance_no_lecture_rl).getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void homeListsTodaysLecturesAndAllWithTheToggle() {
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        ListView list = openHome(home);

        // Today's list has four lectures; tomorrow's appears only after the all toggle.
        assertEquals(4, list.getAdapter().getCount());
        List<String> names = shownNames(list);
        assertTrue(names.contains(UniversityServer.LECTURE_PAST_NAME));
        assertTrue(names.contains(UniversityServer.LECTURE_NOW_NAME));
        assertTrue(names.contains(UniversityServer.LECTURE_REST_NAME));
        View now = row(list, UniversityServer.LECTURE_NOW_NAME);
        assertEquals("공학관 101호", ((TextView) now.findViewById(R.id.lecture_row_room_tv)).getText().toString());
        assertEquals("출석 : 미출결", ((TextView) now.findViewById(R.id.lecture_row_state_attend_tv)).getText().toString());
        assertEquals("출결 확인", ((TextView) home.findViewById(R.id.base_blue_title_tv)).getText().toString());
        // A successful download records the date that later openings check.
        assertNotNull(Setting.getInstance(home).getLastUpdateDate());

        home.findViewById(R.id.attendance_check_all_tb).performClick();
        // Polls because the list is refilled after the toggle, not during the click.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 5);
        // by date, then start time: tomorrow's lecture comes last
        assertEquals(UniversityServer.LECTURE_TOMORROW_NAME, shownNames(list).get(4));
        // For i = 1..3 it compares rows 0-1, 1-2 and 2-3; the fifth row is left out because a
        // later date may start earlier in the day.
        for (int i = 1; i < 4; i++) {
            assertTrue(item(list, i - 1).start_time.compareTo(item(list, i).start_time) <= 0);
        }

        // a tapped row opens its block, whose buttons open the pop quiz and the beacon test of the lecture
        tapRow(list, UniversityServer.LECTURE_NOW_NAME, true);
        // Fetches the row again, since tapRow's wait may leave a different child view in that
        // slot.
        row(list, UniversityServer.LECTURE_NOW_NAME).findViewById(R.id.lecture_row_popquiz_btn).performClick();
        // getNextStartedActivity removes the intent it returns, so each button's intent is read
        // right after its click.
        Intent quiz = shadowOf(home).getNextStartedActivity();
        assertEquals(PopQuizActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals(UniversityServer.LECTURE_NOW, quiz.getIntExtra("lecture_no", -1));
        assertEquals(UniversityServer.CLASS_NO, quiz.getIntExtra("class_no", -1));
        row(list, UniversityServer.LECTURE_NOW_NAME).findViewById(R.id.lecture_row_test_beacon_btn).performClick();
        Intent test = shadowOf(home).getNextStartedActivity();
        assertEquals(TestBeaconActivity.class.getName(), test.getComponent().getClassName());
        // The beacon screen receives the whole viewing item as a serializable extra.
        AttendLectureViewingItem beacons = (AttendLectureViewingItem) test.getSerializableExtra("ATTEND_LECTURE_VIEWING_ITEM");
        assertEquals(UniversityServer.LECTURE_NOW_BEACON_MAC, beacons.b_maddr);
        assertEquals(UniversityServer.LECTURE_NOW_BEACON_NAME, beacons.local_name_arr);
        // Tapping the open row again closes its block.
        tapRow(list, UniversityServer.LECTURE_NOW_NAME, false);
    }

    @Test
    public void listIsDownloadedOncePerDayAndEmptyViewShowsWhenServerHasNone() {
        Robolectric.buildActivity(AttendanceCheckActivity.class).setup();
        // Waiting on the date makes sure the first download completed before the server is
        // emptied.
        TestSupport.waitUntil(() -> Setting.getInstance(TestSupport.context()).getLastUpdateDate() != null);
        server.clearLectures();

        // downloaded today already: the stored lectures are shown
        AttendanceCheckActivity cached = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        // Four rows although the server now has none, so they come from the lectures stored on the
        // device.
        assertEquals(4, openHome(cached).getAdapter().getCount());

        // Clearing the date makes the next opening download again, which now returns nothing.
        Setting.getInstance(TestSupport.context()).setLastUpdateDate(null);
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        TestSupport.waitUntil(() -> home.findViewById(R.id.attendance_no_lecture_rl).getVisibility() == View.VISIBLE);
        // When the empty view shows, the list itself is hidden rather than just empty.
        assertEquals(View.GONE, home.findViewById(R.id.attendance_check_list).getVisibility());
    }

    @Test
    public void invalidTokenClearsTheUserAndOpensRegistration() {
        // A token the stub server does not accept.
        UserInformation.getInstance(TestSupport.context()).setToken("expired");
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();

        // The home screen finishes itself after starting registration.
        TestSupport.waitUntil(home::isFinishing);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), next.getComponent().getClassName());
        // New-task plus clear-task empties the back stack, so Back cannot return to the home
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // Both the token and the last download date are reset, so the next registered user
        // downloads afresh.
        assertEquals("", UserInformation.getInstance(home).getToken());
        assertNull(Setting.getInstance(home).getLastUpdateDate());
    }
}
