/*
 * Tests NoticeActivity and NoticeDetailActivity against the stub server's three seeded notices.
 * The list test walks one flow: the unread count in the title, row order and badges, opening one
 * notice, the count dropping after the list resumes, and finally an empty list. The list is paused
 * while the detail screen runs and resumed afterwards, the way one screen covers another. Two more
 * tests cover a failing answer that arrives after the list is destroyed and an expired token on
 * the detail screen.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.NoticeActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.NoticeDetailActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_NoticeList.NoticeRowItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    /**
     * Seeded with a registered student before each test and stopped after it; one test clears its
     * notices.
     */
    private UniversityServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsNoticesNewestFirstAndReadingOneLowersTheUnreadCount() {
        ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class).setup();
        NoticeActivity list = controller.get();
        TextView title = list.findViewById(R.id.base_blue_title_tv);
        // The title carries the unread count; the wait ends once two unread notices are counted.
        TestSupport.waitUntil(() -> title.getText().toString().equals("공지사항 (안 읽음 2건)"));

        RecyclerView rv = list.findViewById(R.id.qna_article_recycler_list);
        // RecyclerView binds rows only during layout, so the list is measured and laid out before
        // view holders are looked up.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        assertEquals(3, rv.getAdapter().getItemCount());
        String[] titles = {"중간고사 일정 안내", "전자출결 시스템 점검 안내", "2학기 수강신청 안내"};
        // Expected by position: the first two notices are unread, and only the first has a file.
        boolean[] unread = {true, true, false};
        boolean[] file = {true, false, false};
        for (int i = 0; i < 3; i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.notice_row_title_tv)).getText().toString());
            assertEquals(unread[i], row.findViewById(R.id.notice_row_unread_tv).getVisibility() == View.VISIBLE);
            assertEquals(file[i], row.findViewById(R.id.notice_row_file_tv).getVisibility() == View.VISIBLE);
        }

        // Opening the second row must pass its NoticeRowItem to the detail screen as a
        // serializable extra.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UniversityServer.NOTICE_UNREAD_NO, ((NoticeRowItem) next.getSerializableExtra("NOTICE_ROW_ITEM")).notify_no);

        controller.pause();
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, next).setup().get();
        TextView contents = detail.findViewById(R.id.notice_detail_contents_tv);
        assertEquals("전자출결 시스템 점검 안내", ((TextView) detail.findViewById(R.id.notice_detail_title_tv)).getText().toString());
        TestSupport.waitUntil(() -> contents.getText().toString().contains("전자출결 시스템을 점검합니다"));
        detail.finish();

        controller.resume();
        TestSupport.waitUntil(() -> title.getText().toString().equals("공지사항 (안 읽음 1건)"));

        // With the stub's notices cleared, a pause and resume must switch the list to the
        // no-notices view and hide the recycler.
        server.clearNotices();
        controller.pause().resume();
        View empty = list.findViewById(R.id.qna_article_no_notices_rl);
        TestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rv.getVisibility());
    }

    @Test
    public void networkErrorArrivingAfterLeavingIsDropped() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer failing = TestSupport.serve(500, "", gate);
        // The activity goes all the way to destroy before the latch given to serve is counted
        // down; the test passes once the latest dialog is no longer showing.
        Robolectric.buildActivity(NoticeActivity.class).setup().pause().stop().destroy();
        gate.countDown();
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        failing.stop(0);
    }

    @Test
    public void detailWithAnExpiredTokenGoesBackToRegistration() {
        // Replacing the token before the detail loads should make its request fail, which is
        // expected to lead back to registration with the token cleared.
        UserInformation.getInstance(TestSupport.context()).setToken("expired");
        NoticeRowItem item = new NoticeRowItem();
        item.notify_no = UniversityServer.NOTICE_UNREAD_NO;
        Intent intent = new Intent(TestSupport.context(), NoticeDetailActivity.class).putExtra("NOTICE_ROW_ITEM", item);
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();

        TestSupport.waitUntil(detail::isFinishing);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(UserInformation.getInstance(TestSupport.context()).getToken().isEmpty());
    }
}
