/*
 * Tests the beacon check screen, which starts with a lecture item holding beacon addresses and
 * local names and shows a running panel until it reports a result. Scans are simulated by waiting
 * for the app to register a BLE scan callback and feeding it a fabricated advertisement from a
 * device with a chosen address and name. deliver then idles the main looper, so the result reaches
 * the views. The cases cover the lecture's own beacon, a school test beacon stored in preferences,
 * the twelve-second timeout, Bluetooth off or unsupported, recreation, missing names, and a report
 * still queued when the screen is destroyed. assertResult checks that the ready panel is back, the
 * running panel is hidden, and the message and icon match.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.TestBeaconActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_AttendViewingList.AttendLectureViewingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.Set;

import stubs.UniversityServer;

@RunWith(RobolectricTestRunner.class)
public class TestBeaconTest {
    /**
     * Address and name of the stub server's current-lecture beacon.
     */
    private static final String MAC = UniversityServer.LECTURE_NOW_BEACON_MAC;
    private static final String NAME = UniversityServer.LECTURE_NOW_BEACON_NAME;

    @Test
    public void findsTheLecturesBeacon() {
        BluetoothAdapter adapter = TestSupport.bluetoothOn();
        TestBeaconActivity activity = start(MAC, NAME);
        // The running panel is shown before any advertisement arrives.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.test_beacon_running_ll).getVisibility());

        deliver(adapter, MAC, NAME);

        assertResult(activity, "강의실 비컨을 찾았습니다.", R.drawable.check_green);
    }

    @Test
    public void schoolTestBeaconIsSearchedEvenForALectureWithoutBeacons() {
        // commit writes the school test beacon list synchronously, before the activity starts.
        TestSupport.context().getSharedPreferences("UniversityInformation", Context.MODE_PRIVATE).edit()
                .putString("test_beacon_arr", "[{\"mac_address\":\"11:22:33:44:55:66\",\"local_address\":\"SCHOOLTEST\"}]").commit();
        BluetoothAdapter adapter = TestSupport.bluetoothOn();
        // The lecture itself has no addresses or names, yet a beacon from the stored list is
        // found, and the message gains a second line.
        TestBeaconActivity activity = start("", "");

        deliver(adapter, "11:22:33:44:55:66", "SCHOOLTEST");

        assertResult(activity, "강의실 비컨을 찾았습니다.\n학교 테스트 비컨입니다.", R.drawable.check_green);
    }

    @Test
    public void otherBeaconsOnlyLeadToNotFoundAfterTwelveSeconds() {
        BluetoothAdapter adapter = TestSupport.bluetoothOn();
        TestBeaconActivity activity = start(MAC, NAME);
        // A beacon from the past lecture does not match, so scanning continues.
        deliver(adapter, UniversityServer.LECTURE_PAST_BEACON_MAC, UniversityServer.LECTURE_PAST_BEACON_NAME);

        // Still running at 11 seconds; one more second reaches the 12-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.test_beacon_running_ll).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertResult(activity, "제한 시간 안에 강의실 비컨을 찾지 못했습니다.", R.drawable.x_red);
    }

    @Test
    public void bluetoothOffOrMissingAndLectureWithoutBeacons() {
        TestBeaconActivity off = start(MAC, NAME);
        // With the adapter never turned on, the off result appears asynchronously and is polled
        // for.
        TestSupport.waitUntil(() -> ((TextView) off.findViewById(R.id.test_beacon_result_tv)).length() > 0);
        assertResult(off, "블루투스가 꺼져 있어 비컨을 찾지 못했습니다.", R.drawable.x_red);

        TestSupport.bluetoothOn();
        // With no beacon addresses, the result is reported at once, without any scan delivery.
        assertResult(start("", ""), "이 강의실은 비컨 출석을 지원하지 않습니다.", R.drawable.x_red);

        // A phone without Bluetooth at all.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TestBeaconActivity none = start(MAC, NAME);
        TestSupport.waitUntil(() -> ((TextView) none.findViewById(R.id.test_beacon_result_tv)).length() > 0);
        assertResult(none, "블루투스가 꺼져 있어 비컨을 찾지 못했습니다.", R.drawable.x_red);
    }

    @Test
    public void searchesWhenRecreatedAndWithoutLocalNames() {
        BluetoothAdapter adapter = TestSupport.bluetoothOn();
        // The recreated instance must register its own scan callback to find the beacon.
        TestBeaconActivity recreated = launch(MAC, NAME).recreate().get();
        deliver(adapter, MAC, NAME);
        assertResult(recreated, "강의실 비컨을 찾았습니다.", R.drawable.check_green);

        // With null names, a match on the address alone is enough.
        TestBeaconActivity noNames = start(MAC, null);
        deliver(adapter, MAC, NAME);
        assertResult(noNames, "강의실 비컨을 찾았습니다.", R.drawable.check_green);
    }

    @Test
    public void reportStillQueuedWhenLeavingIsDropped() {
        BluetoothAdapter adapter = TestSupport.bluetoothOn();
        ActivityController<TestBeaconActivity> controller = launch(MAC, NAME);
        // The scan is delivered without idling, so its report is still queued when the screen is
        // destroyed. The test passes if running that report afterwards causes no failure.
        scan(adapter, MAC, NAME);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TestBeaconActivity start(String macs, String names) {
        return launch(macs, names).get();
    }

    private static ActivityController<TestBeaconActivity> launch(String macs, String names) {
        AttendLectureViewingItem item = new AttendLectureViewingItem();
        item.b_maddr = macs;
        item.local_name_arr = names;
        // Only the address list and name list are set on the lecture item.
        Intent intent = new Intent(TestSupport.context(), TestBeaconActivity.class).putExtra("ATTEND_LECTURE_VIEWING_ITEM", item);
        return Robolectric.buildActivity(TestBeaconActivity.class, intent).setup();
    }

    private static void deliver(BluetoothAdapter adapter, String mac, String name) {
        scan(adapter, mac, name);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An iBeacon advertisement from the device, delivered to the scan callback the app registered. */
    private static void scan(BluetoothAdapter adapter, String mac, String name) {
        // Waits because the app's scan callback may be registered after setup returns.
        TestSupport.waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // The name is set on the shadow device so the scan result carries it.
        shadowOf(device).setName(name);
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        record[26] = 1;
        record[28] = 2;
        // Every registered callback receives the same result, at a signal strength of -60 and the
        // current elapsed time.
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos()));
        }
    }

    private static void assertResult(TestBeaconActivity activity, String text, int iconRes) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.test_beacon_ready_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.test_beacon_running_ll).getVisibility());
        assertEquals(text, ((TextView) activity.findViewById(R.id.test_beacon_result_tv)).getText().toString());
        ImageView icon = activity.findViewById(R.id.test_beacon_result_icon_iv);
        // getCreatedFromResId tells which drawable resource the icon was set from.
        assertEquals(iconRes, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
