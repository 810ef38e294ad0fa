/*
 * Tests PopQuizActivity, which lists a lecture's memo entries and sends a new one from the second
 * page of a ViewFlipper. Its intent carries lecture_no and class_no. rows turns the RecyclerView
 * into text lines of time and memo for comparison. setUp stores a registered student, and one test
 * starts a second HTTP server with an error answer, kept in other so tearDown can stop it. Tests
 * wait on the latest dialog or on the row count because the list loads over the network.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.PopQuizActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class PopQuizTest {
    private UniversityServer server;
    /**
     * Set only by the recreate test; it stays null otherwise, hence the check in tearDown.
     */
    private HttpServer other;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
        if (other != null) {
            other.stop(0);
        }
    }

    @Test
    public void listsByTimeRefusesEmptyMemoAndSendsMemo() {
        Intent intent = new Intent(TestSupport.context(), PopQuizActivity.class)
                .putExtra("lecture_no", UniversityServer.LECTURE_TOMORROW)
                .putExtra("class_no", UniversityServer.CLASS_NO);
        PopQuizActivity activity = Robolectric.buildActivity(PopQuizActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.popquiz_lv);
        ViewFlipper flipper = activity.findViewById(R.id.popquiz_viewflipper);

        // Two seeded entries for tomorrow's lecture are expected, in time order.
        TestSupport.waitUntil(() -> rows(list).size() == 2);
        String name = UniversityServer.LECTURE_TOMORROW_NAME;
        assertEquals("09:10:15 " + name + " 1번 문제 답: 3", rows(list).get(0));
        assertEquals("09:25:35 " + name + " 2번 문제 답: 스택", rows(list).get(1));

        // The add button flips to the input page, child 1.
        activity.findViewById(R.id.popquiz_add_btn_rl).performClick();
        assertEquals(1, flipper.getDisplayedChild());

        // An empty memo is refused with a toast, and the input page stays.
        activity.findViewById(R.id.popquiz_insert_btn).performClick();
        assertEquals("입력한 내용이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, flipper.getDisplayedChild());

        ((EditText) activity.findViewById(R.id.popquiz_insert_et)).setText("3번 답: 큐");
        activity.findViewById(R.id.popquiz_insert_btn).performClick();
        // ProgressDialog extends AlertDialog, so the wait skips past the progress dialog and stops
        // at the result alert.
        TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("성공적으로 처리되었습니다.", shadowOf(dialog).getMessage().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.popquiz_insert_et)).getText().toString());
        // Confirming the result flips back to the list page, which must then show three rows
        // including the new memo.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, flipper.getDisplayedChild());

        TestSupport.waitUntil(() -> rows(list).size() == 3);
        assertTrue(rows(list).stream().anyMatch(r -> r.endsWith(" 3번 답: 큐")));

        // Back leaves the list page only: from the input page it flips back first.
        activity.findViewById(R.id.popquiz_add_btn_rl).performClick();
        activity.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lectureWithoutQuizzesShowsEmptyView() {
        Intent intent = new Intent(TestSupport.context(), PopQuizActivity.class)
                .putExtra("lecture_no", 9999)
                .putExtra("class_no", UniversityServer.CLASS_NO);
        PopQuizActivity activity = Robolectric.buildActivity(PopQuizActivity.class, intent).setup().get();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.popquiz_no_lecture_rl).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.popquiz_lv).getVisibility());
    }

    @Test
    public void listKeepsItsLectureWhenRecreatedAndEmptiesOnAnErrorAnswer() throws Exception {
        // recreate simulates a configuration change; the rebuilt activity must load the same
        // lecture again from its intent and show two rows.
        ActivityController<PopQuizActivity> controller = Robolectric.buildActivity(PopQuizActivity.class, intent(UniversityServer.LECTURE_TOMORROW)).setup();
        TestSupport.waitUntil(() -> rows(controller.get().findViewById(R.id.popquiz_lv)).size() == 2);
        PopQuizActivity activity = controller.recreate().get();
        RecyclerView list = activity.findViewById(R.id.popquiz_lv);
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, rows(list).size());

        // A second server answers status 200 with result 0 and an error value; after the flip back
        // from the input page, the list must empty and show the no-lecture view.
        other = TestSupport.serve(200, "{\"result\":0,\"value\":\"error.api.unknown\"}", new CountDownLatch(0));
        activity.findViewById(R.id.popquiz_add_btn_rl).performClick();
        activity.onBackPressed();
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popquiz_no_lecture_rl).getVisibility());
        assertEquals(0, rows(list).size());
    }

    @Test
    public void sendWithoutALectureDoesNotLockTheScreen() {
        // Lecture number -1 stands for no lecture; sending must leave no dialog showing.
        PopQuizActivity activity = Robolectric.buildActivity(PopQuizActivity.class, intent(-1)).setup().get();
        activity.findViewById(R.id.popquiz_add_btn_rl).performClick();
        ((EditText) activity.findViewById(R.id.popquiz_insert_et)).setText("메모");
        activity.findViewById(R.id.popquiz_insert_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Intent intent(int lectureNo) {
        return new Intent(TestSupport.context(), PopQuizActivity.class)
                .putExtra("lecture_no", lectureNo).putExtra("class_no", UniversityServer.CLASS_NO);
    }

    /**
     * Measures and lays out the list at 1080x1920 so rows are bound, then joins each attached
     * child's time and memo text with a space. Only rows laid out within that area are returned.
     */
    private static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.popquiz_lecture_time_tv)).getText() + " "
                    + ((TextView) row.findViewById(R.id.popquiz_lecture_memo_tv)).getText());
        }
        return rows;
    }
}
