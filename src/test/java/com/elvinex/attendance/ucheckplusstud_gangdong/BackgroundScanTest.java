/*
 * Follows the background attendance service from the home screen that starts it to the two
 * repeating alarms it schedules. One alarm fires a receiver that runs a Bluetooth LE scan and
 * reports the found beacons in a toast, and the other starts the service again. The test creates
 * the service itself from the intent Robolectric recorded, feeds a fake scan result into the
 * registered callback and advances the main looper's clock to end the scan. Later start commands,
 * from the restart alarm and from a second home screen, must leave the same two alarms in place.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Service.BackgroundAttendService;
import com.elvinex.attendance.ucheckplusstud_gangdong.Service.RestartReceiver;
import com.elvinex.attendance.ucheckplusstud_gangdong.Service.ScanBeaconReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.UniversityServer;

/** J14: the background service's alarms, the 10 s beacon scan they fire, and the restart. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundScanTest {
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

    /**
     * Picks the alarm by the receiver class its pending intent targets, so the order of scheduled
     * alarms does not matter.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(List<ShadowAlarmManager.ScheduledAlarm> alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        // Throws AssertionError so a missing alarm fails the test like a failed assert.
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    @Test
    public void serviceAlarmsScanForBeaconsAndRestartTheService() throws Exception {
        // Bluetooth is on before anything starts the service.
        BluetoothAdapter adapter = TestSupport.bluetoothOn();
        Application app = (Application) TestSupport.context();
        // Opening the home screen starts the service.
        Robolectric.buildActivity(AttendanceCheckActivity.class).setup();
        // Robolectric only records the start; the service is created below from that intent.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundAttendService.class.getName(), serviceIntent.getComponent().getClassName());
        // Flags 0 and start id 1; the later starts use ids 2 and 3.
        ServiceController<BackgroundAttendService> service = Robolectric.buildService(BackgroundAttendService.class, serviceIntent)
                .create().startCommand(0, 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm scan = alarmFor(scheduled, ScanBeaconReceiver.class);
        ShadowAlarmManager.ScheduledAlarm restart = alarmFor(scheduled, RestartReceiver.class);
        // The scan repeats every 30 s and the restart every 10 s.
        assertEquals(30 * 1000, scan.interval);
        assertEquals(10 * 1000, restart.interval);

        // The scan alarm: its receiver starts an LE scan from a background task, a beacon answers.
        scan.operation.send();
        // Delivers the broadcast to the receiver by running the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The scan starts from a background task, so the test polls until a callback is
        // registered.
        TestSupport.waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice beacon = adapter.getRemoteDevice(UniversityServer.LECTURE_NOW_BEACON_MAC);
        shadowOf(beacon).setName(UniversityServer.LECTURE_NOW_BEACON_NAME);
        // The result carries the device whose address and name were set just above.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(beacon, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -60,
                SystemClock.elapsedRealtimeNanos()));

        // Advancing the main looper by 10 s ends the scan, after which the found names appear in a
        // toast and the callback is unregistered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        String shown = ShadowToast.getTextOfLatestToast();
        assertTrue(shown, shown.contains("서버로 전송되는 비컨들 : " + UniversityServer.LECTURE_NOW_BEACON_NAME));
        assertTrue(shown, shown.contains(UniversityServer.UNIVERSITY_CODE));
        // The toast includes the university code but not the stored token.
        assertFalse(shown, shown.contains(UserInformation.getInstance(app).getToken()));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // The restart alarm starts the service again.
        shadowOf(app).clearStartedServices();
        restart.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(BackgroundAttendService.class.getName(), started.getComponent().getClassName());

        // That start, and then a second home screen's, reach the running service; both alarms stay.
        service.withIntent(started).startCommand(0, 2);
        // A repeated start does not add alarms: there are still two.
        assertEquals(2, alarms.getScheduledAlarms().size());
        Robolectric.buildActivity(AttendanceCheckActivity.class).setup();
        // The second home screen's start also reaches the running service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        alarmFor(scheduled, RestartReceiver.class);
        // After all the restarts, the scan alarm still triggers a scan.
        alarmFor(scheduled, ScanBeaconReceiver.class).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
