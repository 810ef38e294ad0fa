/*
 * Tests attending a lecture by typing its auth code in the dialog opened from the current
 * lecture's row, against the stub server. openHomeAndPressAuthCode builds the home screen, opens
 * the row's block with AttendanceHomeTest's helpers and presses the auth code button. The send
 * helpers fill the input, press send and poll a condition, and rowState and storedState then read
 * the outcome from the list row and from the app's SQLite lecture table. The tests cover a correct
 * code, the empty, wrong, cancelled and refused-token cases, and the extra choice that appears
 * when the pro_native_yn preference is Y.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog.AuthCodeCheckingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.function.BooleanSupplier;

import stubs.UniversityServer;

/**
 * J7: auth-code attendance from a lecture row of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthCodeAttendanceTest {
    /**
     * Every test works on the lecture the stub server treats as running now.
     */
    private static final String NOW = UniversityServer.LECTURE_NOW_NAME;
    private UniversityServer server;
    /**
     * home and list are set by openHomeAndPressAuthCode, which each test calls first; rowState and
     * storedState fail before that.
     */
    private AttendanceCheckActivity home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openHomeAndPressAuthCode() {
        home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        list = AttendanceHomeTest.openHome(home);
        View row = AttendanceHomeTest.row(list, NOW);
        // The same tap as AttendanceHomeTest.tapRow, done inline here.
        list.performItemClick(row, list.getPositionForView(row), 0);
        TestSupport.waitUntil(() -> AttendanceHomeTest.row(list, NOW).findViewById(R.id.lecture_row_attend_block_ll).isShown());
        // Looks the row up again since the open block may be drawn in another child view.
        AttendanceHomeTest.row(list, NOW).findViewById(R.id.lecture_row_attend_authcode_btn).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Types the code, presses send and waits for the result scene. */
    private static void send(Dialog dialog, String code) {
        // The default wait is for the dialog's result part, which shows for both accepted and
        // refused codes.
        send(dialog, code, () -> dialog.findViewById(R.id.auth_code_dialog_result_ll).isShown());
    }

    private static void send(Dialog dialog, String code, BooleanSupplier done) {
        ((EditText) dialog.findViewById(R.id.auth_code_dialog_input_et)).setText(code);
        dialog.findViewById(R.id.auth_code_dialog_send_btn).performClick();
        // Callers pass their own condition when the send ends somewhere else, such as the activity
        // finishing.
        TestSupport.waitUntil(done);
    }

    private String rowState(int id) {
        return ((TextView) AttendanceHomeTest.row(list, NOW).findViewById(id)).getText().toString();
    }

    private String storedState(String column) {
        // Opens the app's database file read-only, apart from the app's own connection, and closes
        // it in finally even when the assertion fails.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("lecture.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The column name is joined into the SQL because placeholders only bind values; the
        // lecture number is bound.
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM lecture WHERE lecture_no = ?", new String[]{String.valueOf(UniversityServer.LECTURE_NOW)})) {
            // Fails if the lecture has no row in the table.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void lecturesCodeRecordsTheAttendanceInTheRowAndTheDatabase() {
        openHomeAndPressAuthCode();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AuthCodeCheckingDialog);
        assertEquals(NOW, text(dialog, R.id.auth_code_dialog_lecture_nm_tv));

        // The stub server hands out the code it accepts for this lecture.
        send(dialog, server.lectureAuthCode(UniversityServer.LECTURE_NOW));

        assertEquals("출석 (인증코드 출석)", text(dialog, R.id.auth_code_dialog_result_state_tv));
        // The result message starts with a line break ahead of the string resource.
        assertEquals("\n" + home.getString(R.string.success_attend), text(dialog, R.id.auth_code_dialog_result_message_tv));
        // The row is updated after the dialog shows its result, so the test polls instead of
        // asserting at once.
        TestSupport.waitUntil(() -> rowState(R.id.lecture_row_state_attend_tv).equals("출석 : 출석"));
        // The accepted code stores 1, against the 0 the other test finds after no attendance.
        assertEquals("1", storedState("state_cd_attend"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports the speech engine ready by hand, after which the spoken text can be read back.
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // The spoken text joins lecture name, state and message with no separators and without the
        // message's leading line break.
        assertEquals(NOW + "출석 (인증코드 출석)" + home.getString(R.string.success_attend), tts.getLastSpokenText());
    }

    @Test
    public void emptyCodeIsRefusedWrongCodeShowsTheServersErrorCancelKeepsTheStateInvalidTokenRegisters() {
        openHomeAndPressAuthCode();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Send with an empty input: an alert refuses it and the dialog stays on its input part.
        dialog.findViewById(R.id.auth_code_dialog_send_btn).performClick();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.fingerprint_request_authcode_is_empty), shadowOf(refusal).getMessage().toString());
        assertTrue(dialog.findViewById(R.id.auth_code_dialog_input_ll).isShown());

        // A code the server refuses still reaches the result part, which shows the server's error
        // message.
        send(dialog, "wrong");
        assertEquals("\n" + home.getString(R.string.error_api_auth_code_incorrect), text(dialog, R.id.auth_code_dialog_result_message_tv));
        dialog.findViewById(R.id.auth_code_dialog_close_btn).performClick();

        // The same row's button opens a second dialog, which is cancelled this time.
        AttendanceHomeTest.row(list, NOW).findViewById(R.id.lecture_row_attend_authcode_btn).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.auth_code_dialog_cancel_btn).performClick();
        // Runs the main-thread work posted by the cancel so the dismissal takes effect before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals(home.getString(R.string.ok), tts.getLastSpokenText());
        // Neither the row nor the stored state changed after the wrong code and the cancel.
        assertEquals("출석 : 미출결", rowState(R.id.lecture_row_state_attend_tv));
        assertEquals("0", storedState("state_cd_attend"));

        // The token is replaced only after the home screen has loaded, so the refusal comes from
        // the send itself.
        UserInformation.getInstance(home).setToken("expired");
        AttendanceHomeTest.row(list, NOW).findViewById(R.id.lecture_row_attend_authcode_btn).performClick();
        // Waits on the activity finishing rather than on the result part.
        send(ShadowDialog.getLatestDialog(), server.lectureAuthCode(UniversityServer.LECTURE_NOW), home::isFinishing);
        assertEquals(RegistStudActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", UserInformation.getInstance(home).getToken());
    }

    @Test
    public void withProNativeTheChoicesMiddleButtonSendsTypeTwo() {
        // Written with commit before the home screen is built, so the choice alert appears when
        // the auth code button is pressed.
        TestSupport.context().getSharedPreferences("UniversityInformation", 0).edit().putString("pro_native_yn", "Y").commit();
        openHomeAndPressAuthCode();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.msg_select_auth_type), shadowOf(choice).getMessage().toString());

        // The negative button is the middle choice; the auth code dialog follows it.
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Polls until the newest dialog is the auth code one.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AuthCodeCheckingDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        send(dialog, server.lectureAuthCode(UniversityServer.LECTURE_NOW));

        // The middle choice changes only the middle state: its label and state_cd_middle read
        // attended while the attend state stays unchanged.
        TestSupport.waitUntil(() -> rowState(R.id.lecture_row_state_middle_tv).equals("중간출석 : 출석"));
        assertEquals("출석 : 미출결", rowState(R.id.lecture_row_state_attend_tv));
        assertEquals("1", storedState("state_cd_middle"));
    }
}
