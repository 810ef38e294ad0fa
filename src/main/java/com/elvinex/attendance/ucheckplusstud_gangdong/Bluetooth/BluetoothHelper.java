/*
 * Wraps the default BluetoothAdapter as a singleton for switching Bluetooth on and off, choosing a
 * scan method and searching for an attendance beacon. A caller builds a BluetoothScanCallback over
 * the map from getCurrentlyConnected, for the type that getBluetoothDeviceType returns. The caller
 * then registers or passes that callback and calls the matching scanBluetoothDevice from a
 * background thread. scan clears the map, starts the search and polls the map until a device
 * matches a wanted MAC or name, Bluetooth goes off or ten seconds pass. No return path stops the
 * search, so the caller ends it with the cancelDiscovery overload for the same callback.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Pair;

import com.elvinex.attendance.ucheckplusstud_gangdong.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 블루투스 어댑터 제어와 출석용 비컨 검색
 */
public class BluetoothHelper {
    /**
     * scanBluetoothDevice 결과: 0 발견, 1 블루투스 꺼짐, 2 검색 시작 실패, 3 제한 시간 초과
     */
    public static final int SCAN_FOUND = 0;
    public static final int SCAN_BLUETOOTH_OFF = 1;
    public static final int SCAN_FAILED = 2;
    public static final int SCAN_TIMEOUT = 3;

    /**
     * Ten seconds; with a 100 ms pause between checks, the map is examined roughly 100 times
     * before SCAN_TIMEOUT.
     */
    private static final long SCAN_TIME_OUT_MS = 10 * 1000;
    private static final long SCAN_POLL_MS = 100;
    /**
     * Service data found under this UUID supplies batteryLife in the NEW_BLE callback.
     */
    private static final ParcelUuid BATTERY_SERVICE_UUID = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    private static BluetoothHelper mInstance;

    /**
     * 검색 중 발견된 장비, 키는 MAC 주소
     */
    private final Map<String, FoundBluetoothDevices> mCurrentlyConnected = Collections.synchronizedMap(new HashMap<String, FoundBluetoothDevices>());

    public enum BluetoothType {
        NORMAL, BLE, NEW_BLE
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance and one
     * device map.
     */
    public static synchronized BluetoothHelper getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothHelper();
        }
        return mInstance;
    }

    private BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean bluetoothIsEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Returns true at once when Bluetooth is already on. Otherwise it returns what
     * adapter.enable() reports, and that call only starts switching the radio on, so the adapter
     * may still be off right after a true result.
     */
    public boolean enableBluetoothAdapter() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && (adapter.isEnabled() || adapter.enable());
    }

    public boolean disableBluetoothAdapter() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.disable();
    }

    /**
     * BLE 미지원 단말은 NORMAL, 5.0 이상은 NEW_BLE, 그 아래는 BLE
     */
    public BluetoothType getBluetoothDeviceType(Context context) {
        // A null context also yields NORMAL. Example: a device with the BLE feature gets NEW_BLE
        // on API 21 or later and BLE on earlier levels.
        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? BluetoothType.NEW_BLE : BluetoothType.BLE;
        }
        return BluetoothType.NORMAL;
    }

    /**
     * Returns the live synchronized map itself; callbacks built over it write the results that
     * scan reads.
     */
    public Map<String, FoundBluetoothDevices> getCurrentlyConnected() {
        return mCurrentlyConnected;
    }

    /**
     * 클래식 검색 (ACTION_FOUND 브로드캐스트는 호출하는 쪽에서 등록)
     */
    public Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> localNames, List<String> macAddresses) {
        // Each overload only picks the start call that scan uses: no callback gives classic
        // discovery, a LeScanCallback gives startLeScan and a ScanCallback gives the
        // BluetoothLeScanner.
        return scan(localNames, macAddresses, null, null);
    }

    public Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> localNames, List<String> macAddresses, BluetoothAdapter.LeScanCallback callback) {
        return scan(localNames, macAddresses, callback, null);
    }

    public Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> localNames, List<String> macAddresses, ScanCallback callback) {
        return scan(localNames, macAddresses, null, callback);
    }

    /**
     * 검색을 시작하고, 이름이나 MAC이 대상과 같은 장비가 나타날 때까지 기다린다 (백그라운드 스레드에서 호출).
     */
    @SuppressLint("NewApi")
    private Pair<Integer, FoundBluetoothDevices> scan(List<String> localNames, List<String> macAddresses,
                                                      BluetoothAdapter.LeScanCallback leScanCallback, ScanCallback scanCallback) {
        // An absent or disabled adapter reports SCAN_BLUETOOTH_OFF before anything is cleared or
        // started.
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return new Pair<>(SCAN_BLUETOOTH_OFF, null);
        }
        // Clearing before the start keeps devices from an earlier search from matching this one.
        mCurrentlyConnected.clear();

        boolean started;
        // The ScanCallback path is taken first when one is given. The scanner is null while
        // Bluetooth is off, and that counts as a failed start. The scan runs with an empty filter
        // list, no report delay and low-latency mode, so every advertisement is delivered at once.
        if (scanCallback != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            started = scanner != null;
            if (started) {
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
                scanner.startScan(new ArrayList<ScanFilter>(), settings, scanCallback);
            }
        } else if (leScanCallback != null) {
            started = adapter.startLeScan(leScanCallback);
        } else {
            started = adapter.startDiscovery();
        }
        // SCAN_FAILED when the chosen start call reported failure or no scanner was available.
        if (!started) {
            return new Pair<>(SCAN_FAILED, null);
        }

        long deadline = System.currentTimeMillis() + SCAN_TIME_OUT_MS;
        while (System.currentTimeMillis() < deadline) {
            // Turning Bluetooth off during the search ends the wait early with SCAN_BLUETOOTH_OFF.
            if (!adapter.isEnabled()) {
                return new Pair<>(SCAN_BLUETOOTH_OFF, null);
            }
            FoundBluetoothDevices found = findTarget(localNames, macAddresses);
            if (found != null) {
                ULog.i("출석 대상 비컨 발견 : " + found.localName + " / " + found.bluetoothMac);
                return new Pair<>(SCAN_FOUND, found);
            }
            try {
                Thread.sleep(SCAN_POLL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and falls through to SCAN_TIMEOUT.
                break;
            }
        }
        return new Pair<>(SCAN_TIMEOUT, null);
    }

    /**
     * MACs are checked before names for each device, but devices are visited in map order, so when
     * several devices match, which one is returned is not fixed. Both lists must be non-null and
     * free of null entries.
     */
    private FoundBluetoothDevices findTarget(List<String> localNames, List<String> macAddresses) {
        // Iterating the view of a synchronized map needs the map's own lock, so that callbacks
        // cannot put entries during the loop.
        synchronized (mCurrentlyConnected) {
            for (FoundBluetoothDevices device : mCurrentlyConnected.values()) {
                for (String mac : macAddresses) {
                    // Device MACs are stored upper-case; the case-insensitive compare lets
                    // lower-case targets match too.
                    if (mac.equalsIgnoreCase(device.bluetoothMac)) {
                        return device;
                    }
                }
                for (String name : localNames) {
                    // The wanted name passes through the same
                    // CommonUtil.getStringOfLettersOrDigitsOnly call that toFoundDevice applies to
                    // device names, so both sides are compared in one form. Devices without a name
                    // never match by name.
                    if (!TextUtils.isEmpty(device.localName) && CommonUtil.getStringOfLettersOrDigitsOnly(name).equalsIgnoreCase(device.localName)) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each cancelDiscovery overload does nothing while the adapter is missing or off; the scan
     * overloads need the same callback object that started the scan.
     */
    public void cancelDiscovery() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.cancelDiscovery();
        }
    }

    public void cancelDiscovery(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.stopLeScan(callback);
        }
    }

    @SuppressLint("NewApi")
    public void cancelDiscovery(ScanCallback callback) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(callback);
        }
    }

    /**
     * 페어링된 장비 목록 ("이름 (MAC)")
     */
    public List<String> getBondedBluetoothInfo() {
        // Empty when the adapter is missing or off.
        List<String> list = new ArrayList<>();
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                list.add(device.getName() + " (" + device.getAddress() + ")");
            }
        }
        return list;
    }

    /**
     * Builds the record used by all three callback types. scanRecord is null for classic
     * discovery, and batteryLife stays "-1" unless the NEW_BLE path finds service data.
     */
    private static FoundBluetoothDevices toFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        FoundBluetoothDevices found = new FoundBluetoothDevices();
        found.localName = CommonUtil.getStringOfLettersOrDigitsOnly(device.getName());
        // Upper-casing with Locale.US keeps the stored MAC in one case whatever the device locale.
        found.bluetoothMac = device.getAddress() == null ? null : device.getAddress().toUpperCase(Locale.US);
        found.rssi = String.valueOf(rssi);
        found.distance = CommonUtil.getDistance(rssi);
        found.uuid = CommonUtil.parseBTUUIDFromScanRecord(scanRecord);
        found.major = CommonUtil.parseBTMajorFromScanRecord(scanRecord);
        found.minor = CommonUtil.parseBTMinorFromScanRecord(scanRecord);
        found.batteryLife = "-1";
        return found;
    }

    /**
     * 검색 종류별 콜백: 발견한 장비를 map에 MAC 주소 키로 넣는다.
     */
    public static class BluetoothScanCallback {
        /**
         * Only the field for this type is set; the other two getters return null.
         */
        private final BluetoothType type;
        private BroadcastReceiver broadcastReceiver;
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private ScanCallback scanCallback;

        /**
         * Each result is stored under its raw address, so a device seen again replaces its earlier
         * entry with the latest RSSI and data.
         */
        @SuppressLint("NewApi")
        public BluetoothScanCallback(BluetoothType type, final Map<String, FoundBluetoothDevices> map, Context context) {
            this.type = type;
            switch (type) {
                case NORMAL:
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                if (device != null && device.getAddress() != null) {
                                    // Short.MIN_VALUE marks an absent RSSI extra, and such a
                                    // reading is stored as -1.
                                    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                                    map.put(device.getAddress(), toFoundDevice(device, rssi == Short.MIN_VALUE ? -1 : rssi, null));
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device != null && device.getAddress() != null) {
                                map.put(device.getAddress(), toFoundDevice(device, rssi, scanRecord));
                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            // Results without a device or an address are dropped, as in the other
                            // two callbacks.
                            if (result == null || result.getDevice() == null || result.getDevice().getAddress() == null) {
                                return;
                            }
                            // When record is null, the parsers receive null and txPowerLv keeps
                            // its default.
                            ScanRecord record = result.getScanRecord();
                            FoundBluetoothDevices found = toFoundDevice(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
                            if (record != null) {
                                found.txPowerLv = record.getTxPowerLevel();
                                byte[] serviceData = record.getServiceData(BATTERY_SERVICE_UUID);
                                if (serviceData != null && serviceData.length > 0) {
                                    // Only the first byte of that service data is kept, as its
                                    // signed value, so bytes above 127 read as negative numbers.
                                    found.batteryLife = String.valueOf(serviceData[0]);
                                }
                            }
                            map.put(result.getDevice().getAddress(), found);
                        }
                    };
                    break;
            }
        }

        public BluetoothType getType() {
            return type;
        }

        public BroadcastReceiver getBroadcastReceiver() {
            return broadcastReceiver;
        }

        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return leScanCallback;
        }

        public ScanCallback getScanCallback() {
            return scanCallback;
        }
    }
}
