/*
 * Tests the question writing screen against the stub university server, with a registered student
 * and a fresh activity built in setUp. One test checks that a missing title only raises a toast.
 * It then confirms a full article and reads it back by posting straight to the server's content
 * endpoint with the stored user's token. The other test checks that back with unsaved text asks
 * before closing, and that destroying the screen stops its request threads. The main looper is
 * idled after dialog buttons, so posted work runs before isFinishing is checked.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.QnaBoardWriteActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class QnaWriteTest {
    private UniversityServer server;
    private ActivityController<QnaBoardWriteActivity> controller;
    private QnaBoardWriteActivity activity;
    private EditText titleEt;
    private EditText contentsEt;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
        // setup runs the activity through create, start and resume, so its views exist for the
        // field lookups below.
        controller = Robolectric.buildActivity(QnaBoardWriteActivity.class).setup();
        activity = controller.get();
        titleEt = activity.findViewById(R.id.qna_board_write_title_form_et);
        contentsEt = activity.findViewById(R.id.qna_board_write_contents_form_et);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void emptyTitleWarnsAndAConfirmedArticleIsSavedAndCloses() throws Exception {
        contentsEt.setText("결석 처리 이의는 어디에 하나요?");
        activity.findViewById(R.id.qna_board_write_save_btn).performClick();
        assertEquals("제목과 내용을 모두 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        // No confirm dialog is opened at all, so nothing is sent while a field is empty.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        titleEt.setText("이의신청 문의");
        activity.findViewById(R.id.qna_board_write_save_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("질문을 등록하시겠습니까?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The save answer arrives asynchronously, so the test polls for the success message.
        TestSupport.waitUntil(() -> "질문을 등록했습니다.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Reads article number 2 back as the stored user. The title and contents checks confirm it
        // is the article just saved.
        JSONObject saved = new JSONObject(post(server.universityUrl() + "/sacApp2/qnaContents.do",
                "token=" + UserInformation.getInstance(TestSupport.context()).getToken() + "&bbsType=qna&bbsNo=2&locale=ko"));
        assertEquals(1, saved.getInt("result"));
        assertEquals("이의신청 문의", saved.getJSONObject("value").getString("bbs_title"));
        assertEquals("결석 처리 이의는 어디에 하나요?", saved.getJSONObject("value").getString("bbs_contents"));

        // The screen stays open until the success dialog is confirmed.
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing runs through the main looper, which is idled before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithUnsavedTextAsksBeforeClosing() {
        titleEt.setText("작성 중");
        activity.onBackPressed();
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("작성 중인 내용이 사라집니다. 닫으시겠습니까?", shadowOf(warn).getMessage().toString());
        // The negative button keeps both the screen and the typed title.
        warn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("작성 중", titleEt.getText().toString());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // The closed screen's fragment stops its request queue.
        long running = TestSupport.volleyThreads();
        // The thread count is taken before destroy, and the wait then polls until fewer Volley
        // threads are running.
        controller.destroy();
        TestSupport.waitUntil(() -> TestSupport.volleyThreads() < running);
    }

    /**
     * Sends a form body with HttpURLConnection; enabling output makes the request a POST. The
     * whole response is returned as UTF-8 text.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
