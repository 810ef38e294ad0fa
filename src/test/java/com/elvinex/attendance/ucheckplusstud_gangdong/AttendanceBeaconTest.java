/*
 * Robolectric tests for beacon attendance from the lecture list, run against a local stub
 * university server. setUp starts the server and stores a registered student. It then turns
 * Bluetooth on, builds AttendanceCheckActivity, completes text-to-speech initialisation by hand,
 * opens the home list and clicks attendance_check_all_tb. Each test clicks a row's attendance
 * button, then drives the main looper and the shadow BLE scanner. It checks the dialog's result
 * scene, the spoken text, the list row and the lecture database.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog.AttendanceCheckingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class AttendanceBeaconTest {
    private UniversityServer server;
    private BluetoothAdapter adapter;
    private AttendanceCheckActivity home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeRegisteredUser(server, UniversityServer.STUDENT1_ID, UniversityServer.STUDENT1_PASSWORD);
        adapter = TestSupport.bluetoothOn();
        home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calls the init listener with SUCCESS by hand so the activity treats speech as ready and
        // getLastSpokenText has something to return later.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        list = AttendanceHomeTest.openHome(home);
        home.findViewById(R.id.attendance_check_all_tb).performClick();
    }

    @After
    public void tearDown() {
        // Stopping the stub server here keeps each test's server apart from the next one's.
        server.stop();
    }

    /** Opens the lecture's attendance block and clicks one of its buttons; returns the dialog it shows. */
    private Dialog clickAttend(String lecture, int buttonId) {
        AttendanceHomeTest.tapRow(list, lecture, true).findViewById(buttonId).performClick();
        // Returns the most recent dialog from any source, so when a click shows no dialog (the
        // rest-period case) the result is stale and is ignored by the caller.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean resultShown(Dialog dialog) {
        // The result scene becoming visible is the signal, shared by all tests, that the dialog
        // has finished.
        return dialog.findViewById(R.id.attendance_check_dialog_result_ll).getVisibility() == View.VISIBLE;
    }

    /** An iBeacon advertisement (flags, then Apple's manufacturer data with uuid, major 1, minor 2). */
    private static byte[] beaconRecord() {
        // The record is passed to ScanRecord.parseFromBytes so the dialog's scan callback receives
        // a parsed record together with the room beacon's MAC.
        byte[] bytes = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, bytes, 0, head.length);
        for (int i = 0; i < 16; i++) bytes[9 + i] = (byte) (0xE2 + i);
        bytes[26] = 1;
        bytes[28] = 2;
        bytes[29] = (byte) -59;
        return bytes;
    }

    @Test
    public void startButtonWithTheRoomBeaconShowsSpeaksAndStoresTheResult() {
        Dialog dialog = clickAttend(UniversityServer.LECTURE_NOW_NAME, R.id.lecture_row_attend_start_btn);
        assertTrue(dialog instanceof AttendanceCheckingDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.attendance_check_dialog_process_ll).getVisibility());

        // Advances the main looper by one second so the dialog's scanning can begin; waitUntil
        // then polls until a scan callback is registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The same result goes to every registered callback, so the test does not depend on which
        // one the dialog uses.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(UniversityServer.LECTURE_NOW_BEACON_MAC),
                    ScanRecord.parseFromBytes(beaconRecord()), -60, SystemClock.elapsedRealtimeNanos()));
        }
        // The server reply arrives asynchronously, so the test waits for the result scene before
        // reading any text.
        TestSupport.waitUntil(() -> resultShown(dialog));

        assertEquals(UniversityServer.LECTURE_NOW_NAME, text(dialog, R.id.attendance_check_dialog_result_lecture_nm_tv));
        assertEquals("출석 (출석)", text(dialog, R.id.attendance_check_dialog_result_state_tv));
        assertEquals("\n출석 요청이 처리되었습니다.", text(dialog, R.id.attendance_check_dialog_result_message_tv));
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertEquals("자료구조출석 (출석)출석 요청이 처리되었습니다.", spoken);

        assertEquals("출석 : 출석", ((TextView) AttendanceHomeTest.row(list, UniversityServer.LECTURE_NOW_NAME)
                .findViewById(R.id.lecture_row_state_attend_tv)).getText().toString());
        // Reads the database file directly to show that the result was stored, not only displayed:
        // the attend state becomes "1" and the middle state stays "0".
        SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("lecture.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT state_cd_attend, state_cd_middle FROM lecture WHERE lecture_no = ?",
                new String[]{String.valueOf(UniversityServer.LECTURE_NOW)})) {
            assertTrue(c.moveToFirst());
            assertEquals("1", c.getString(0));
            assertEquals("0", c.getString(1));
        }
        db.close();
    }

    @Test
    public void attendanceIsRefusedOutOfTimeWithoutEndCheckAndInARestPeriod() {
        Dialog past = clickAttend(UniversityServer.LECTURE_PAST_NAME, R.id.lecture_row_attend_start_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resultShown(past));
        assertTrue(text(past, R.id.attendance_check_dialog_result_state_tv).startsWith("출석 가능 시간이 아닙니다."));
        assertEquals("\n수업의 출석 허용 시간 안에 다시 시도해 주세요.", text(past, R.id.attendance_check_dialog_result_message_tv));
        past.dismiss();

        Dialog end = clickAttend(UniversityServer.LECTURE_NOW_NAME, R.id.lecture_row_attend_end_btn);
        assertTrue(resultShown(end));
        assertEquals("퇴실 체크를 하지 않는 수업입니다.\n(퇴실)", text(end, R.id.attendance_check_dialog_result_state_tv));
        end.dismiss();

        clickAttend(UniversityServer.LECTURE_REST_NAME, R.id.lecture_row_attend_start_btn);
        assertEquals("쉬는 시간에는 출석할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void noBeaconWithinTheScanTimeGivesTheTimeoutResult() {
        Dialog dialog = clickAttend(UniversityServer.LECTURE_NOW_OUT_CHECK_NAME, R.id.lecture_row_attend_start_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitUntil(() -> resultShown(dialog));

        assertTrue(text(dialog, R.id.attendance_check_dialog_result_state_tv).startsWith("제한 시간 안에 강의실 비컨을 찾지 못했습니다."));
        assertEquals("\n수업 강의실 안에서 다시 시도해 주세요.", text(dialog, R.id.attendance_check_dialog_result_message_tv));
        assertEquals("출석 : 미출결", ((TextView) AttendanceHomeTest.row(list, UniversityServer.LECTURE_NOW_OUT_CHECK_NAME)
                .findViewById(R.id.lecture_row_state_attend_tv)).getText().toString());
    }
}
