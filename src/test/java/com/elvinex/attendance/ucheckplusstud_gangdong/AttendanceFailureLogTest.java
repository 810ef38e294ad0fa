/*
 * Runs a beacon attendance whose server address points at a local port that refuses connections,
 * and checks the failure path end to end. It checks the dialog showing the lecture name and a
 * timestamp, and the saved-log state after confirming. It also checks that log.sqlite holds
 * exactly one row, which decrypts and deserialises back into the attempt.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_AttendLog.AttendanceLog;
import com.google.common.io.BaseEncoding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.UniversityServer;

/**
 * J6: a beacon attendance that cannot reach the university server leaves an encrypted log row.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceFailureLogTest {
    private static final String NOW = UniversityServer.LECTURE_NOW_NAME;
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
    public void unreachableServerShowsTheServerTimeAndConfirmWritesTheEncryptedTry() throws Exception {
        BluetoothAdapter adapter = TestSupport.bluetoothOn();
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        ListView list = AttendanceHomeTest.openHome(home);
        // The address is replaced only after openHome has loaded the list from the stub, so only
        // the attendance request fails.
        TestSupport.storeUniversity("http://127.0.0.1:1/app");

        View row = AttendanceHomeTest.row(list, NOW);
        // Clicks the row through performItemClick and waits until its attendance block is shown
        // before pressing the start button inside it.
        list.performItemClick(row, list.getPositionForView(row), 0);
        TestSupport.waitUntil(() -> AttendanceHomeTest.row(list, NOW).findViewById(R.id.lecture_row_attend_block_ll).isShown());
        AttendanceHomeTest.row(list, NOW).findViewById(R.id.lecture_row_attend_start_btn).performClick();
        Dialog attendDialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        TestSupport.waitUntil(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        // Only the first registered callback gets the result.
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        byte[] name = UniversityServer.LECTURE_NOW_BEACON_NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + name.length];
        // This record carries the stub's beacon name after a flags field; the length byte is name
        // length + 1 to cover the type byte that follows it.
        record[0] = 2; record[1] = 0x01; record[2] = 0x06; record[3] = (byte) (name.length + 1); record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(UniversityServer.LECTURE_NOW_BEACON_MAC),
                ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos()));

        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog timeDialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(timeDialog).getMessage().toString();
        assertTrue(message, message.contains(NOW + "\n"));
        // The timestamp is the text after the last newline, checked against the yyyy-MM-dd
        // HH:mm:ss shape.
        String shown = message.substring(message.lastIndexOf('\n') + 1);
        assertTrue(shown, shown.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Confirming triggers the log write, and idling the looper lets it finish before the state
        // text and database are read.
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) attendDialog.findViewById(R.id.attendance_check_dialog_result_state_tv)).getText().toString()
                .startsWith(home.getString(R.string.attendance_log_saved)));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("log.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        String stored;
        try (Cursor c = db.rawQuery("SELECT log FROM attend_failed_log", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            stored = c.getString(0);
        } finally {
            db.close();
        }
        IntroInformation keys = IntroInformation.getInstance();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The stored column is base64 text; it is decrypted with a key from makeHashKey over a
        // different IntroInformation value than the memo key, and decrypt's boolean result must be
        // true.
        assertTrue(AESHelper.decrypt(AESHelper.makeHashKey(new String(keys.getIntroImage(), StandardCharsets.UTF_8)),
                new String(keys.getIntroImageName(), StandardCharsets.UTF_8), BaseEncoding.base64().decode(stored), plain));
        // The decrypted bytes are a Java-serialised AttendanceLog.
        AttendanceLog log = (AttendanceLog) new ObjectInputStream(new ByteArrayInputStream(plain.toByteArray())).readObject();

        assertEquals(UniversityServer.LECTURE_NOW, log.lecture_no);
        // The start button produces request type 1.
        assertEquals(1, log.attend_request_type);
        assertEquals(NOW, log.curriculum_nm);
        assertEquals(UniversityServer.LECTURE_NOW_BEACON_MAC, log.bc_maddr40);
        // The log date is the shown timestamp with its separators removed, so yyyy-MM-dd HH:mm:ss
        // becomes a 14-digit yyyyMMddHHmmss.
        assertEquals(shown.replaceAll("[- :]", ""), log.date);
    }
}
