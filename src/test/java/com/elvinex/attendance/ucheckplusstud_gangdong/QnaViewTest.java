/*
 * Exercises the Q&A article screen, which is opened with an article number in its intent, loads
 * the article and its replies, and draws each reply as an indented row in a LinearLayout. Most
 * tests use the stub university server with a registered student. One test serves its own article
 * from a JDK HttpServer and points the stored university address at it, and another hands a latch
 * to a test server and opens it only after the screen is destroyed. rows() reads the rows back as
 * "depth contents", turning each row's left padding into a depth with a 20dp step. After each
 * write, edit or delete, confirmAndReload waits for the result dialog, confirms it and waits for
 * the reload.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.QnaBoardViewActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_QnaBoard.QnaArticleRowItem;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class QnaViewTest {
    private UniversityServer server;
    /**
     * Kept so a test can recreate or destroy the screen that launch built.
     */
    private ActivityController<QnaBoardViewActivity> controller;
    private QnaBoardViewActivity activity;
    /**
     * Reply container of the current activity; launch looks it up again for every new screen.
     */
    private LinearLayout replies;
    /**
     * Set only by tests that run their own article server; tearDown stops it when present.
     */
    private HttpServer article;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
        if (article != null) {
            article.stop(0);
        }
    }

    @Test
    public void showsTheReplyTreeAndWritesRepliesModifiesAndDeletesOwnReply() {
        open(UniversityServer.QNA_BBS_NO);
        // The stub article's replies in tree order: a top reply, its child, that child's child,
        // then a second top reply.
        assertEquals(List.of("0 수업 시작 후 10분까지 출석으로 인정됩니다.", "1 10분이 지나면 지각입니다.",
                "2 결석은 수업 종료 후 처리됩니다.", "0 답변 감사합니다."), rows());
        assertEquals("댓글 (4)", text(activity, R.id.qna_article_reply_count_label_tv));
        assertEquals(UniversityServer.STUDENT2_NAME, text(replies.getChildAt(0), R.id.qna_reply_write_user_nm_tv));
        // The write date is shown in yyyy-MM-dd HH:mm:ss form.
        assertEquals(true, text(replies.getChildAt(0), R.id.qna_reply_write_date_tv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The first reply belongs to the second stub student, so the logged-in first student gets
        // no modify button on it.
        assertEquals(View.GONE, replies.getChildAt(0).findViewById(R.id.qna_reply_modify_btn).getVisibility());

        ((EditText) activity.findViewById(R.id.qna_article_reply_root_et)).setText("새 댓글입니다.");
        activity.findViewById(R.id.qna_article_reply_root_send_btn).performClick();
        // Sending a root reply first asks for confirmation; the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirmAndReload("댓글을 등록했습니다.");
        // A new top reply is added after the existing ones, as row 4 at depth 0.
        assertEquals("0 새 댓글입니다.", rows().get(4));

        // Row 3 is the logged-in student's own reply; its re-reply button opens an inline input on
        // that row.
        View own = replies.getChildAt(3);
        own.findViewById(R.id.qna_reply_re_reply_btn).performClick();
        own.findViewById(R.id.qna_reply_input_send_btn).performClick();
        // An empty inline reply only shows a toast; no confirm dialog is opened.
        assertEquals("내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        ((EditText) own.findViewById(R.id.qna_reply_input_et)).setText("답글입니다.");
        own.findViewById(R.id.qna_reply_input_send_btn).performClick();
        confirmAndReload("댓글을 등록했습니다.");
        // The new child sits directly under its parent at depth 1, which pushes the new top reply
        // down to row 5.
        assertEquals(List.of("0 답변 감사합니다.", "1 답글입니다.", "0 새 댓글입니다."), rows().subList(3, 6));

        // Rows are rebuilt on reload, so the row is looked up again instead of reusing the view
        // from before.
        own = replies.getChildAt(3);
        own.findViewById(R.id.qna_reply_modify_btn).performClick();
        // Modify fills the inline input with the reply's current text.
        assertEquals("답변 감사합니다.", ((EditText) own.findViewById(R.id.qna_reply_input_et)).getText().toString());
        ((EditText) own.findViewById(R.id.qna_reply_input_et)).setText("고친 답변입니다.");
        own.findViewById(R.id.qna_reply_input_send_btn).performClick();
        confirmAndReload("댓글을 수정했습니다.");
        assertEquals("0 고친 답변입니다.", rows().get(3));

        // Row 5 is the top reply this student wrote earlier in the test.
        replies.getChildAt(5).findViewById(R.id.qna_reply_delete_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("댓글을 삭제하시겠습니까?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirmAndReload("댓글을 삭제했습니다.");
        // A deleted reply keeps its place and shows placeholder text instead of its contents.
        assertEquals("0 삭제된 댓글입니다.", rows().get(5));
        // The count is 6 (4 original plus 2 new) and still includes the deleted reply.
        assertEquals("댓글 (6)", text(activity, R.id.qna_article_reply_count_label_tv));
    }

    @Test
    public void ordersRepliesAsATreeWithSiblingsAndTopsByWriteDate() throws Exception {
        // reply_no, parent_reply_no (-1: top), write time (hhmm of one day), contents, delete_yn;
        // given newest first; 7's parent does not exist
        Object[][] data = {
                {7, 99, "0908", "orphan", "N"}, {6, 4, "0907", "A1a", "N"}, {5, 1, "0906", "A2", "N"},
                {4, 1, "0905", "A1", "Y"}, {3, 2, "0902", "B1", "N"}, {2, -1, "0901", "B", "N"}, {1, -1, "0900", "A", "N"}};
        // Replaces the stub's article with one that holds these replies.
        serveArticle(data);
        open(1);
        // Tops A (0900) and B (0901) come oldest first even though the data is newest first. Under
        // A, A1 (0905) comes before A2 (0906), and A1, being deleted, shows the placeholder. A1a
        // sits at depth 2 under A1 and B1 sits under B. Orphan 7, whose parent 99 does not exist,
        // is not shown.
        assertEquals(List.of("0 A", "1 삭제된 댓글입니다.", "2 A1a", "1 A2", "0 B", "1 B1"), rows());
        // The count covers all seven replies, including the orphan and the deleted one.
        assertEquals("댓글 (7)", text(activity, R.id.qna_article_reply_count_label_tv));
    }

    @Test
    public void recreatedScreenLoadsTheArticleAgain() {
        open(UniversityServer.QNA_BBS_NO);
        // recreate destroys the screen and builds a new instance, which must load the article
        // again on its own.
        activity = controller.recreate().get();
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("출석 인정 기준 문의", text(activity, R.id.qna_article_bbs_title_view_tv));
    }

    @Test
    public void answerOrErrorArrivingAfterLeavingIsDropped() throws Exception {
        // One pass with a successful answer and one with a server error.
        for (int status : new int[] {200, 500}) {
            CountDownLatch gate = new CountDownLatch(1);
            // The latch is counted down only after the activity is destroyed. The test passes if
            // the late answer or error causes no failure and the loading dialog ends up closed.
            article = TestSupport.serve(status, "{\"result\":1,\"value\":{\"bbs_no\":1}}", gate);
            launch(1);
            controller.pause().stop().destroy();
            gate.countDown();
            TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Stopped before the next pass binds a new server.
            article.stop(0);
        }
    }

    /** Answers qnaContents.do with one article holding the given replies. */
    private void serveArticle(Object[][] data) throws Exception {
        JSONArray replyData = new JSONArray();
        for (Object[] r : data) {
            // Each data row becomes one reply object. The write date is a fixed day prefix
            // followed by the hhmm and "00" seconds, giving a 14-digit timestamp.
            replyData.put(new JSONObject().put("reply_no", r[0]).put("parent_reply_no", r[1])
                    .put("reply_write_date", "20250301" + r[2] + "00").put("reply_contents", r[3])
                    .put("reply_write_user_nm", "작성자").put("user_no", "x").put("delete_yn", r[4]));
        }
        byte[] body = new JSONObject().put("result", 1).put("value", new JSONObject().put("bbs_no", 1)
                .put("bbs_title", "제목").put("reply_data", replyData)).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is read back when the address is
        // stored.
        article = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body, so whatever endpoint the screen calls receives this
        // article.
        article.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        article.start();
        // Stores a university base address on this server, so the screen's requests go here.
        TestSupport.storeUniversity("http://127.0.0.1:" + article.getAddress().getPort() + "/app");
    }

    private void open(int bbsNo) {
        launch(bbsNo);
        // Returns only once the loading dialog has closed, so the article and replies are drawn.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void launch(int bbsNo) {
        QnaArticleRowItem item = new QnaArticleRowItem();
        item.bbs_no = bbsNo;
        // Only bbs_no is set on the row item passed in the intent.
        Intent intent = new Intent(TestSupport.context(), QnaBoardViewActivity.class).putExtra("QNA_ARTICLE_ROW_ITEM", item);
        controller = Robolectric.buildActivity(QnaBoardViewActivity.class, intent).setup();
        activity = controller.get();
        replies = (LinearLayout) activity.findViewById(R.id.qna_article_reply_container_view_ll);
    }

    /** Waits for the success dialog, presses its confirm and waits for the reload. */
    private void confirmAndReload(String message) {
        // String.valueOf lets the poll compare against "null" instead of throwing while the latest
        // dialog has no message.
        TestSupport.waitUntil(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reload shows a loading dialog again, so waiting for it to close ensures the rows are
        // rebuilt.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Each reply row as "depth contents", the depth read from the row's indent. */
    private List<String> rows() {
        // 20dp in pixels is one indent level; at density 1.0, a left padding of 40 pixels reads as
        // depth 2.
        int indent = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < replies.getChildCount(); i++) {
            View row = replies.getChildAt(i);
            rows.add(row.getPaddingLeft() / indent + " " + text(row, R.id.qna_reply_contents_tv));
        }
        return rows;
    }

    private static String text(Object parent, int id) {
        // Accepts either a row view or the activity and looks the view up in it.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
