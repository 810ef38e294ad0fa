/*
 * Runs one beacon scan each time the ACTION_SCAN_BEACON broadcast arrives, but only if a user
 * token and university code are stored. A handler message sets up the scan, and an AsyncTask
 * starts it with one of three Bluetooth APIs, chosen by BluetoothHelper's device type. A second
 * message, posted 10 seconds later, stops the scan. While the shared isScanning flag is true, scan
 * callbacks fill a synchronized map keyed by cleaned device name. After the stop, the names are
 * joined with ';' and logged and toasted with the university code and a masked token.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_gangdong.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 알람등록 되어있어서 백그라운드 상태에서도 깨어남
 */

public class ScanBeaconReceiver extends BroadcastReceiver {
    /**
     * Must equal the action BackgroundAttendService puts on its alarm intent; onReceive does
     * nothing for any other action.
     */
    public static final String ACTION_SCAN_BEACON = "ScanBeaconReceiver.scan";

    /**
     * Set up in scanBluetoothBeacon and read later by the handler and the AsyncTask, so these live
     * on the receiver object for the whole 10-second scan.
     */
    private BluetoothHelper.BluetoothType mBluetoothType;
    private BluetoothScanCallback mBluetoothCallBack;
    private Context mContext;

    /**
     * How long a scan runs before Message_CANCEL_DISCOVERY stops it; the same delay is used for
     * Message_MAKE_RESULT.
     */
    private final long SCAN_BEACON_TIME_OUT_MS = 10 * 1000;

    /**
     * Maps each device name, after CommonUtil.getStringOfLettersOrDigitsOnly, to the device and
     * its RSSI. A name seen twice keeps only the latest pair, so each name appears once in the
     * result.
     */
    private Map<String, Pair<BluetoothDevice, Integer>> mCurrentlyConnected;
    private ArrayList<FoundBluetoothDevices> mResultArr = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept because the handler and the task use the context after onReceive has returned.
        mContext = context;
        String action = intent.getAction();
        // With no stored token or university code, the scan is skipped and the skip is only
        // logged.
        if (action.equals(ACTION_SCAN_BEACON)) {
            // 가장 기본적인 권한(백드라운드 체크)
            if (checkBackgroundCheckAvailable()) {
                Toast.makeText(context, "비컨을 검색합니다.", Toast.LENGTH_SHORT).show();
                scanBluetoothBeacon();
            } else {
                ULog.e("비컨 검색이 불가능한 상태입니다.");
            }
        }
    }

    /**
     * Starts one scan round. It drops any pending Message_MAKE_RESULT and schedules a fresh one 10
     * seconds out. It then empties the result list and the name map, so names from an earlier
     * round are not reported, and launches the task. doInBackground never reads the three execute
     * arguments.
     */
    private void procSearchBeaconForTest() {
        mFoundBeaconHandler.removeMessages(Message_MAKE_RESULT);
        mResultArr.clear();

        mFoundBeaconHandler.sendEmptyMessageDelayed(Message_MAKE_RESULT, SCAN_BEACON_TIME_OUT_MS);

        mCurrentlyConnected.clear();
        new BeaconDiscoveryTask(mBluetoothCallBack).execute(0, 0, 0);
    }

    // Handler
    private final int Message_SEARCH_BEACON = 0;
    private final int Message_CANCEL_DISCOVERY = 3;

    private final int Message_MAKE_RESULT = 2;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this receiver. Every message here runs on that thread, not on the AsyncTask
     * thread.
     */
    private Handler mFoundBeaconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Message_SEARCH_BEACON: // 비컨 검색
                    procSearchBeaconForTest();
                    break;
                case Message_CANCEL_DISCOVERY: // 블루투스 스캔 중지
                    cancelAllDiscovery();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    // Handler.

    private boolean checkBackgroundCheckAvailable() {
        // Both values must be non-empty; TextUtils.isEmpty treats null and an empty string alike.
        UserInformation userInformation = UserInformation.getInstance(mContext);
        UniversityInformation universityInformation = UniversityInformation.getInstance(mContext);

        if (!TextUtils.isEmpty(userInformation.getToken())
                && !TextUtils.isEmpty(universityInformation.getUniversityCode())) {
            return true;
        }
        return false;
    }

    private void scanBluetoothBeacon() {
        ULog.e("비컨 검색 개시 from BroadcastReceiver");
        // 블루투스 켜져있는지 여부 검사하고 꺼져있으면 켜야됨.
        if (!BluetoothHelper.getInstance().bluetoothIsEnabled()) {
            BluetoothHelper.getInstance().enableBluetoothAdapter();
        }

        // A fresh map is made for each accepted broadcast. The scan callbacks write to it from
        // their own threads, which is why it is wrapped as synchronized.
        mCurrentlyConnected = Collections.synchronizedMap( // 스캔한 동일 아이템 중복제거용
                new HashMap<String, Pair<BluetoothDevice, Integer>>());
        mBluetoothType = BluetoothHelper.getInstance().getBluetoothDeviceType(mContext);
        // The callback must exist before the search message is handled, because
        // procSearchBeaconForTest and the task both use mBluetoothCallBack.
        mBluetoothCallBack = new BluetoothScanCallback(mBluetoothType, mCurrentlyConnected);

        //////// 1. 비컨 스캔 시작
        mFoundBeaconHandler.sendEmptyMessage(Message_SEARCH_BEACON);
    }

    // 실제로 비컨 스캔을 여기서 시작(일반 스캔의 경우는 스캔 완료까지 걸리는 시간을 체크하지 못하므로 스캔체크 쓰레드로 따로 핸들링)
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Integer> {
        private BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask(BluetoothScanCallback callBack) {
            mCallBack = callBack;
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // Set before any scan starts, so the first results are kept. Once cancelAllDiscovery
            // clears it, every callback drops what it receives.
            isScanning = true;
            switch (mCallBack.getType()) {
                case NORMAL:
                    ULog.i("노멀타입 블루투스 디바이스 검색 개시");
                    // Checks the outer field, which is the same object passed in as mCallBack. The
                    // receiver is registered before startDiscovery so that no ACTION_FOUND
                    // broadcast is missed.
                    if (mBluetoothCallBack != null) {
                        ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                        IntentFilter intf = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        intf.addAction(BluetoothDevice.ACTION_UUID);
                        intf.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        intf.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        mContext.registerReceiver(mBluetoothCallBack.broadcastReceiver, intf);
                        scanAllBluetoothDevices();
                    }
                    break;

                case BLE:
                    ULog.i("BLE 타입 블루투스 디바이스 검색 개시");
                    scanAllBluetoothDevices(mCallBack.getLeScanCallback());
                    break;

                case NEW_BLE:
                    ULog.i("NEW_BLE 타입 블루투스 디바이스 검색 개시");
                    scanAllBluetoothDevices(mCallBack.getScanCallback());
                    break;
            }
            return 0;
        }
    }

    //////////////////////////////////// 비컨 필터링 이후 ///////////////////////////////////

    private void cancelAllDiscovery() {
        // Cleared first, so callbacks that arrive while the scan is being stopped add nothing to
        // the map.
        isScanning = false;

        switch (mBluetoothCallBack.getType()) {
            case NORMAL: // 미지원 디바이스(4.2)
                cancelDiscovery();
                // unregisterReceiver throws if the receiver is not registered, so a second
                // unregister ends up as a log line here.
                try {
                    mContext.unregisterReceiver(mBluetoothCallBack.broadcastReceiver);
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) {
                    ULog.i("[오류] 클래식 블루투스 스캔 브로드캐스트가 이미 등록해제되어있다.");
                }
                break;

            case BLE: // 4.3 이상
                cancelDiscovery(mBluetoothCallBack.getLeScanCallback());
                break;

            case NEW_BLE: // 5.0 이상
                cancelDiscovery(mBluetoothCallBack.getScanCallback());
                break;
        }

        // Runs on the handler thread right after the scan is stopped, so the map holds what this
        // round found.
        filteringScannedBeacons();
    }

    // 동일한 스캔아이템 필터링 후 사용메시지
    private void filteringScannedBeacons() {
        StringBuilder token = new StringBuilder("");
        ArrayList<String> arr = new ArrayList<>();
        // A Collections.synchronizedMap must be locked on the map itself while its keys are
        // iterated, or a callback writing at the same time could break the loop.
        synchronized (mCurrentlyConnected) {
            for (String key : mCurrentlyConnected.keySet()) {
                arr.add(key);
            }
        }

        // Joins the keys with ';' and no trailing separator. Keys B1, B2 and B3 give "B1;B2;B3",
        // one key gives just that key, and an empty map gives "". HashMap gives no fixed key
        // order.
        for (int i = 0; i < arr.size(); i++) {
            token.append(arr.get(i));
            if (i < arr.size() - 1) {
                token.append(";");
            }
        }

        // If no scanner could start, the map is still empty from procSearchBeaconForTest, so the
        // empty string is reported.
        requestBackgroundSearchAttend(token.toString());
    }

    /**
     * Only logs the values and shows a toast. The token itself is masked in both.
     */
    private void requestBackgroundSearchAttend(String token) {
        UserInformation userInformation = UserInformation.getInstance(mContext);
        UniversityInformation universityInformation = UniversityInformation.getInstance(mContext);

        // 토큰 값 자체는 로그에 남기지 않음
        ULog.e("서버로 전송할 Token : " + (TextUtils.isEmpty(userInformation.getToken()) ? "" : "***"));
        ULog.e("서버로 전송할 대학 코드 : " + universityInformation.getUniversityCode());
        ULog.e("서버로 전송할 비컨들 : " + token);

        String msgForTest = "서버로 전송되는 대학 코드 : " + universityInformation.getUniversityCode()
                + "\n\n"
                + "서버로 전송되는 비컨들 : " + token
                + "\n\n"
                + "서버로 전송되는 토큰 : " + (TextUtils.isEmpty(userInformation.getToken()) ? "" : "***");
        Toast.makeText(mContext, msgForTest, Toast.LENGTH_LONG).show();
    }

    //////////////////////////////////// 블루투스 스캔 컨트롤 ///////////////////////////////////

    private void cancelDiscovery() {
        // Cancels only while the adapter is on; with the adapter off there is no discovery to
        // cancel.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Shared by the handler thread, the AsyncTask and the scan callbacks; doInBackground sets it
     * true and cancelAllDiscovery sets it false.
     */
    private boolean isScanning;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void cancelDiscovery(BluetoothAdapter.LeScanCallback mCallBack) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            ULog.e("BLE 장치 검색 취소");
            mBluetoothAdapter.stopLeScan(mCallBack);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void cancelDiscovery(ScanCallback mCallBack) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            BluetoothLeScanner mScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mScanner != null) {
                ULog.e("NEW BLE 장치 검색 취소");
                mScanner.stopScan(mCallBack);
            }
        }
    }

    //////////////////////////////////// 블루투스 스캔 컨트롤 ///////////////////////////////////

    ///////////////////////////////////// 블루루투스 스캔 콜백 ////////////////////////////////////

    public class BluetoothScanCallback {
        public BluetoothAdapter.LeScanCallback getLeScanCallback() { return leScanCallback; }
        public ScanCallback getScanCallback() { return scanCallback; }

        /**
         * Only the field that matches type is built, so the other callbacks stay null; an unknown
         * type leaves all three null.
         */
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private ScanCallback scanCallback;
        private BroadcastReceiver broadcastReceiver;
        private BluetoothHelper.BluetoothType type;

        @SuppressLint("NewApi")
        public BluetoothScanCallback(BluetoothHelper.BluetoothType type,
                                     final Map<String, Pair<BluetoothDevice, Integer>> connectedDevice) {
            this.type = type;
            switch (type) {
                case NORMAL: // 4.2
                    ULog.i("normal, broadcast receiver 생성");
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Broadcasts that arrive after cancelAllDiscovery are ignored.
                            if (!isScanning) {
                                return;
                            }
                            ULog.i("normal bluetooth onReceive : " + intent.toString());
                            String action = intent.getAction();
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                                if (device != null) {
                                    String name = "";
                                    if (!TextUtils.isEmpty(device.getName())) {
                                        name = device.getName();
                                    }
                                    String mac = device.getAddress();

                                    // Unnamed devices are skipped because the name is the map key.
                                    // This path reads no RSSI from the broadcast, so -1 is stored
                                    // in its place.
                                    if (!TextUtils.isEmpty(name)) {
                                        name = CommonUtil.getStringOfLettersOrDigitsOnly(name);
                                        ULog.i("블루투스 장비 발견(NORMAL), name : " + name + " mac : " + mac);
                                        connectedDevice.put(name, new Pair<>(device, -1));
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE: // 4.3
                    ULog.i("bluetooth ble");
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                            if (device == null) {
                                return;
                            }
                            if (isScanning) {
                                String deviceName = device.getName();

                                // As in the classic path, only named devices are stored, keyed by
                                // the cleaned name, with the RSSI reported for this sighting.
                                if (!TextUtils.isEmpty(deviceName)) {
                                    deviceName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);
                                    ULog.i("블루투스 장비 발견(BLE) name : " + deviceName);
                                    connectedDevice.put(deviceName, new Pair<>(device, rssi));
                                }
                            }
                        }
                    };
                    break;
                case NEW_BLE: // 5.0
                    ULog.i("bluetooth ble_new");
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, final ScanResult result) {
                            super.onScanResult(callbackType, result);
                            if (result == null) {
                                return;
                            }
                            BluetoothDevice device = result.getDevice();
                            if (device == null) {
                                return;
                            }
                            if (isScanning) {
                                String deviceName = device.getName();
                                // The latest RSSI replaces any earlier one stored under the same
                                // name.
                                int rssi = result.getRssi();

                                if (!TextUtils.isEmpty(deviceName)) {
                                    deviceName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);
                                    ULog.i("블루투스 장비 발견(NEW_BLE) name : " + deviceName);
                                    connectedDevice.put(deviceName, new Pair<>(device, rssi));
                                }
                            }
                        }
                    };
                    break;
                default:
                    ULog.e("[오류] 알 수 없는 스캔 타입 검출.");
                    break;
            }
        }

        public BluetoothHelper.BluetoothType getType() {
            return type;
        }
    }

    ///////////////////////////////////// 블루루투스 스캔 콜백 ////////////////////////////////////

    //////////////////////////////////////// 블루투스 스캔 컨트롤 ////////////////////////////////////////

    @SuppressLint("NewApi")
    public ArrayList<BluetoothDevice> scanAllBluetoothDevices() {
        // With no callbacks, procBluetoothScan picks classic discovery; each BLE overload passes
        // its one callback and null for the other.
        return this.scanAllBluetoothDevices(null, null);
    }

    @SuppressLint("NewApi")
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(final ScanCallback callback) {
        return this.scanAllBluetoothDevices(null, callback);
    }

    @SuppressLint("NewApi")
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback callback) {
        return this.scanAllBluetoothDevices(callback, null);
    }

    @SuppressLint("NewApi")
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback mLeScanner, final ScanCallback scanCallback) {
        ULog.i("블루투스 기기 검색 개시");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
        procBluetoothScan(mBluetoothAdapter, mLeScanner, scanCallback);
        return mDevices;
    }

    @SuppressLint("NewApi")
    private void procBluetoothScan(BluetoothAdapter mBluetoothAdapter,
                                          BluetoothAdapter.LeScanCallback mLeScanner, final ScanCallback scanCallback) {
        // Posted before anything starts, so the stop and the result always follow 10 seconds
        // later, even when no scanner is available and nothing was started.
        mFoundBeaconHandler.sendEmptyMessageDelayed(Message_CANCEL_DISCOVERY, SCAN_BEACON_TIME_OUT_MS);
        if (mLeScanner == null && scanCallback == null) { // 미지원 기기
            ULog.i("startScan for ALL");
            mBluetoothAdapter.startDiscovery();
        } else if (scanCallback != null) { // 5.0 이상
            BluetoothLeScanner mScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mScanner != null) {
                ULog.i("startScan for 5.0+");

                // An empty filter list matches every advertisement, and a report delay of 0
                // delivers each result at once instead of in batches.
                ArrayList<ScanFilter> filters = new ArrayList<>();
                ScanSettings.Builder builder =
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                builder.setReportDelay(0);
                // These builder options exist only from API 23, so older devices keep the default
                // match settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                    builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }
                ScanSettings settings = builder.build();

                mScanner.startScan(filters, settings, scanCallback);
            } else {
                ULog.i("ie scanner is null");
            }
        } else if (mLeScanner != null) { // 4.3 ~ 5.0 미만
            ULog.i("startLeScan for 4.3+");
            // The legacy LE call, used when only a LeScanCallback is passed;
            // cancelDiscovery(LeScanCallback) stops it with the same callback.
            mBluetoothAdapter.startLeScan(mLeScanner);
        } else {
            ULog.i("unknown");
        }
    }
    //////////////////////////////////////// 블루투스 스캔 컨트롤 ////////////////////////////////////////
}
