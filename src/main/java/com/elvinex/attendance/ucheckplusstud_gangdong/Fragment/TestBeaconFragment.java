/*
 * Runs a timed Bluetooth beacon test for one lecture item and shows whether a listed beacon was
 * found. The scan mode is chosen once from the device's features (classic discovery, the older LE
 * scan, or the newer LE scanner). One BluetoothScanCallback holds the listener for that mode, and
 * every listener writes found devices into a shared synchronized map. From that map,
 * showCurrentDevices posts reports to mTestBeaconHandler, which compares MACs against the
 * semicolon-separated b_maddr list and switches to a result screen. The order is: the constructor
 * extends b_maddr, onCreateView builds the map and callback and queues the first search, a
 * 12-second timeout ends runs with no match, and onDestroy stops any scan.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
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
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_TestBeaconInfo.TestBeaconItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// 블루투스 비콘 검색 테스트 프래그먼트
public class TestBeaconFragment extends BaseFragment {

    /**
     * Set once in onCreateView and passed to the callback. The rest of the code branches on
     * mBluetoothCallBack.getType(), which holds the same value.
     */
    private BluetoothType mBluetoothType;
    // 블루투스 디바이스 스캔 콜백
    private BluetoothScanCallback mBluetoothCallBack;
    // 블루투스 기기 검색 중 현재 나와 연결되어있는 기기 리스트 저장용
    private Map<String, Pair<BluetoothDevice, Integer>> mCurrentlyConnected;

    /**
     * 12 * 1000 = 12000 ms. Each run posts a delayed TEST_BEACON_NOT_FOUND with this delay. Any
     * end screen removes that message before it fires.
     */
    private final long TEST_TIME_OUT_MS = 12*1000;         // 12초

    /**
     * The constructor appends to the fields of the object it is given, so the caller's item is
     * changed, not a separate copy.
     */
    private AttendLectureViewingItem mAttendLectureViewingItem;

    // UI
    private LinearLayout mTestBeaconReadyLL, mTestBeaconRunningLL;
    /**
     * Filled only when showReadyScreen ends a run with non-empty text.
     */
    private TextView mTestBeaconResultTv;
    private TextView mTestFoundListTv;
    private ImageView mTestResultIconIv;

    private ArrayList<FoundBluetoothDevices> mResultArr = new ArrayList<>();

    /**
     * With one test beacon whose MAC is CC:DD, b_maddr "AA:BB" becomes "AA:BB;CC:DD", and a null
     * b_maddr becomes ";CC:DD". Every test beacon's MAC is appended, not only the ones that are
     * missing.
     */
    @SuppressLint("ValidFragment")
    public TestBeaconFragment(AttendLectureViewingItem attendViewingItem, Context context) {
        this.mAttendLectureViewingItem = attendViewingItem;
        // Turning null into "" makes the append below give ";CC:DD" rather than "null;CC:DD".
        if(mAttendLectureViewingItem.b_maddr == null) {
            mAttendLectureViewingItem.b_maddr = "";
        }

        // The list is used without a null check, so it must be non-null here. The handler, by
        // contrast, checks getTestBeaconArr for null before using it.
        ArrayList<TestBeaconItem> testBeaconItems
                = UniversityInformation.getInstance(context).getTestBeaconArr();
        for(int i =0; i < testBeaconItems.size(); i++) {
            mAttendLectureViewingItem.b_maddr += ";" +testBeaconItems.get(i).mac_address;
            // local_name_arr gets no null guard. Java string concatenation turns a null into the
            // text "null", so a null value with one beacon named X becomes "null;X".
            mAttendLectureViewingItem.local_name_arr += ";" +testBeaconItems.get(i).local_address;
        }
        // Kept in the arguments too, so a fragment that the system recreates through the
        // no-argument constructor reads the item back in onCreate, without appending again.
        Bundle args = new Bundle();
        args.putSerializable("ATTEND_LECTURE_VIEWING_ITEM", mAttendLectureViewingItem);
        setArguments(args);
    }

    /**
     * Used when the system recreates the fragment. onCreate then takes the item from the arguments
     * the other constructor stored.
     */
    public TestBeaconFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            // After this line the field refers to whatever the arguments return. Without arguments
            // it keeps the constructor's value, or stays null after a no-argument creation.
            mAttendLectureViewingItem = (AttendLectureViewingItem) getArguments().getSerializable("ATTEND_LECTURE_VIEWING_ITEM");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent is null, so the view is not attached here. The fragment framework adds the
        // returned view to the container.
        View rootView = inflater.inflate(R.layout.test_beacon_fragment, null);
        // Must run before the search message below is handled, because procSearchBeaconForTest and
        // showReadyScreen use these views.
        bindEvent(rootView);

        // 블루투스 관련
        mCurrentlyConnected = Collections.synchronizedMap(new HashMap<String, Pair<BluetoothDevice, Integer>>());
        // getContext is available while the view is being created. With a null context the type
        // falls back to NORMAL.
        mBluetoothType = getBluetoothDeviceType(getContext());
        // 블루투스 스캔 콜백 생성
        mBluetoothCallBack = new BluetoothScanCallback(mBluetoothType, mCurrentlyConnected);
        // The search is queued rather than called directly. It therefore runs after onCreateView
        // returns, once the map, callback and views all exist.
        mTestBeaconHandler.sendEmptyMessage(TEST_BEACON_SEARCH);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // 프래그먼트 종료 전 BLE 검색루틴 종료
        cancelAllDiscovery();
        // cancelAllDiscovery runs before the superclass teardown. It reads mBluetoothCallBack,
        // which exists only after onCreateView.
        super.onDestroy();
    }

    /**
     * The ready and running layouts found here are the two panels that showReadyScreen switches
     * between.
     */
    private void bindEvent(View rootView) {
        // UI
        mTestBeaconReadyLL = (LinearLayout) rootView.findViewById(R.id.test_beacon_ready_ll);
        mTestBeaconRunningLL = (LinearLayout) rootView.findViewById(R.id.test_beacon_running_ll);
        mTestBeaconResultTv = (TextView) rootView.findViewById(R.id.test_beacon_result_tv);

        mTestFoundListTv = (TextView) rootView.findViewById(R.id.test_found_list_tv);
        mTestResultIconIv = (ImageView) rootView.findViewById(R.id.test_beacon_result_icon_iv);
    }

    /**
     * Starts one test run. It first drops any pending timeout, then either ends at once with the
     * not-supported screen or arms a new timeout, shows the running panel, empties the device map
     * and starts the scan off the main thread.
     */
    private void procSearchBeaconForTest() {
        // Without this, a timeout left over from an earlier run could end this run before its full
        // 12 seconds.
        mTestBeaconHandler.removeMessages(TEST_BEACON_NOT_FOUND);
        mResultArr.clear();
        // && binds tighter than ||, so this reads as (both empty) or (both the text "null"). Once
        // test beacons are configured, the constructor has already made b_maddr non-empty. A null
        // local_name_arr with MACs given is neither.
        if(TextUtils.isEmpty(mAttendLectureViewingItem.local_name_arr) && TextUtils.isEmpty(mAttendLectureViewingItem.b_maddr)
                || "null".equalsIgnoreCase(mAttendLectureViewingItem.local_name_arr) && "null".equalsIgnoreCase(mAttendLectureViewingItem.b_maddr)) {

            // 블루투스 비콘 mac 어드레스가 없으면 아예 지원이 안된다
            showReadyScreen(true, getString(R.string.attendance_check_not_support), R.drawable.x_red);

        } else {
            // The timeout is armed before the scan starts. If the scan never reports anything, for
            // example because no LE scanner is available, the run still ends with the not-found
            // screen.
            mTestBeaconHandler.sendEmptyMessageDelayed(TEST_BEACON_NOT_FOUND, TEST_TIME_OUT_MS);
            mTestFoundListTv.setText("");
            showReadyScreen(false, null , R.drawable.x_red);
            // Clearing the map means showCurrentDevices reports only devices seen in this run.
            mCurrentlyConnected.clear();
            // The three integers are ignored by doInBackground. The task only starts the scan and
            // returns 0. Found devices arrive later through the listener callbacks, not through
            // the task's result.
            new BeaconDiscoveryTask(mBluetoothCallBack).
                    execute(0, 0, 0);
        }
    }

    /**
     * isReady true means an end screen: the scan stops, the icon is set and any non-empty text is
     * spoken and shown. isReady false means only the running panel is shown, and resultStr and
     * resId are ignored.
     */
    private void showReadyScreen(boolean isReady, String resultStr, int resId) {
        if(isReady) {
            // Every end state (match, timeout, Bluetooth off, unsupported) goes through here, so
            // each one also stops scanning and unregisters the classic receiver.
            cancelAllDiscovery();
            mTestBeaconReadyLL.setVisibility(View.VISIBLE);
            mTestBeaconRunningLL.setVisibility(View.GONE);
            mTestResultIconIv.setImageResource(resId);

            // With null or empty text, the result TextView keeps whatever it showed before.
            if(!TextUtils.isEmpty(resultStr)) {
                say(resultStr);
                mTestBeaconResultTv.setText(resultStr);
            }

        } else {
            mTestBeaconReadyLL.setVisibility(View.GONE);
            mTestBeaconRunningLL.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("NewApi")
    private void showCurrentDevices(String batteryLevel, byte[] scanRecord) {
        // This posts one message for every entry in the map, not only the device that triggered
        // the call. Each scan callback therefore re-reports everything found so far in this run.
        // The keys are copied under the map's lock, as a callback on another thread may put or a
        // new run clear meanwhile; a key cleared since is skipped.
        Iterator<String> keys = new ArrayList<String>(mCurrentlyConnected.keySet()).iterator();

        while(keys.hasNext()) {
            // batteryLevel and scanRecord come from the one scan that triggered this call, but
            // they are set on every entry. Other devices' reports therefore carry the latest
            // device's uuid, major, minor and battery. In the LE modes each device sits under both
            // its MAC and its name, so it is reported twice per call.
            FoundBluetoothDevices foundBTDevices = new FoundBluetoothDevices();
            String key = keys.next();
            Pair<BluetoothDevice, Integer> value = mCurrentlyConnected.get(key);
            if(value == null) continue;
            foundBTDevices.localName = value.first.getName();
            // Classic discovery stores -1 as the RSSI, so those entries show "-1dB", and their
            // distance is computed from -1.
            foundBTDevices.rssi = value.second + "dB";
            foundBTDevices.distance = CommonUtil.getDistance(value.second);
            // This address is what the handler compares with b_maddr. An entry stored under the
            // name key still reports its device's real MAC.
            foundBTDevices.bluetoothMac = value.first.getAddress();
            // A null scanRecord gives an empty uuid, and major and minor of -1.
            foundBTDevices.uuid = (scanRecord != null) ? CommonUtil.parseBTUUIDFromScanRecord(scanRecord) : "";
            foundBTDevices.batteryLife = batteryLevel;
            foundBTDevices.major = (scanRecord != null) ? CommonUtil.parseBTMajorFromScanRecord(scanRecord) : -1;
            foundBTDevices.minor = (scanRecord != null) ? CommonUtil.parseBTMinorFromScanRecord(scanRecord) : -1;

            // 블루투스 기기 정보를 handler로 넘긴다.
            mTestBeaconHandler.sendMessage(Message.obtain(mTestBeaconHandler, BEACON_INFO_RECEIVED, foundBTDevices));
        }

    }

    /**
     * Called from every end screen and from onDestroy, so it can run more than once per run. Only
     * the listener that matches the type is stopped.
     */
    private void cancelAllDiscovery() {
        switch (mBluetoothCallBack.getType()) {
            case NORMAL:
                cancelDiscovery();
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. A null activity would throw here too, and the catch takes both, so
                // repeated calls only log.
                try {
                    // 리시버 등록해제
                    getActivity().unregisterReceiver(mBluetoothCallBack.broadcastReceiver);
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");

                } catch (Exception e) {
                    ULog.i("[오류] 클래식 블루투스 스캔 브로드캐스트가 이미 등록해제되어있다.");
                }
                break;
            case BLE:
                cancelDiscovery(mBluetoothCallBack.getLeScanCallback());
                break;
            case NEW_BLE:
                cancelDiscovery(mBluetoothCallBack.getScanCallback());
                break;
        }

    }

    /* 클래식 블루투스 스캔 종료 (일반 디바이스 모두) */
    private void cancelDiscovery() {
        // If there is no adapter, or Bluetooth is off, this does nothing.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null && btAdapter.isEnabled()) {
            btAdapter.cancelDiscovery();
        }
    }

    /* BLE 4.3+ 종료 */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void cancelDiscovery(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null && btAdapter.isEnabled()) {
            // It must be the same callback instance that startLeScan was given, or the scan keeps
            // running.
            btAdapter.stopLeScan(callback);
        }
    }

    /* BLE 5.0+ 이상 종료 */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void cancelDiscovery(ScanCallback callback) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null && btAdapter.isEnabled()) {
            BluetoothLeScanner bluetoothLeScanner = btAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off, so the stop is skipped in
            // that case.
            if(bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(callback);
            }
        }
    }

    /* BLE 5.0+ 일반 디바이스 모두*/
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(ScanCallback callBack) {
        // A non-null ScanCallback selects the newer LE scanner path in procBluetoothScan.
        return scanAllBluetoothDevices(null, callBack);
    }
    /* BLE 4.3 이상 디바이스 모두*/
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback callBack) {
        // A non-null LeScanCallback selects the older startLeScan path.
        return scanAllBluetoothDevices(callBack, null);
    }
    /* 일반 디바이스 모두 */
    public ArrayList<BluetoothDevice> scanAllBluetoothDevices() {
        // Both callbacks null selects classic discovery, whose results arrive through the
        // registered broadcast receiver.
        return scanAllBluetoothDevices(null, null);
    }

    /**
     * Starts the scan when the adapter exists and is enabled. Otherwise it posts the Bluetooth-off
     * message. The returned list is created empty and nothing here adds to it.
     */
    @SuppressLint("NewApi")
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback leScanCallback
            , ScanCallback scanCallback) {
        ULog.i("블루투스 기기 검색 개시");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();        //블루투스 장치 리스트

        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            ULog.i("블루투스 켜져 있음. 속행");
            procBluetoothScan(bluetoothAdapter, leScanCallback, scanCallback);

        } else {
            ULog.i("블루투스가 꺼져 있음.");
            // This is sent from the AsyncTask's worker thread. The handler handles it on its own
            // looper's thread, so the screen change does not run on the worker.
            mTestBeaconHandler.sendEmptyMessage(FAILED_TO_SEARCH_BLUETOOTH_OFFLINE);
        }

        return devices;
    }

    @SuppressLint("NewApi")
    private void procBluetoothScan(BluetoothAdapter bluetoothAdapter,
                                   BluetoothAdapter.LeScanCallback leScanCallback,
                                   ScanCallback scanCallback) {
        // The checks run in this order, so if both callbacks were given the newer scanner would
        // win. Each caller passes at most one.
        if (leScanCallback == null && scanCallback == null) {
            ULog.i("startScan for ALL");
            bluetoothAdapter.startDiscovery();

        } else if(scanCallback != null) {
            // 5.0+ 이상
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if(bluetoothLeScanner != null) {
                ULog.i("startScan for 5.0+");
                // With an empty filter list, every advertisement is reported. Matching against
                // b_maddr happens later, in the handler.
                ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
                ScanSettings.Builder settingBuilder = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                // A delay of 0 delivers each result at once, not in batches, so reports reach the
                // handler while the timeout is still running.
                settingBuilder.setReportDelay(0);

                // These three setters exist only from API 23. Together they ask for a callback on
                // every matching advertisement, not just the first sighting of a device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    settingBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                    settingBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    settingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }

                bluetoothLeScanner.startScan(scanFilters, settingBuilder.build(), scanCallback);
            } else {
                ULog.i("ie scanner is null");
            }

        } else if(leScanCallback != null) {
            ULog.i("startLeScan for 4.3+");
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            ULog.i("unknown");
        }
    }

    // 현재 디바이스가 4.3+ 인지 알려주는 함수
    private BluetoothType getBluetoothDeviceType(Context context) {
        if(context != null) {
            PackageManager packageManager = context.getPackageManager();
            if(packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? BluetoothType.NEW_BLE : BluetoothType.BLE;
            } else return BluetoothType.NORMAL;

        } else return BluetoothType.NORMAL;
    }

    public enum BluetoothType {
        NORMAL, BLE, NEW_BLE
    }

    // 태스크
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Integer> {
        private BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask(BluetoothScanCallback callBack) {
            this.mCallBack =  callBack;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            switch (mCallBack.getType()) {
                case NORMAL:
                    ULog.i("노멀타입 블루투스 디바이스 검색 개시");

                    // This tests the fragment's field, not the task's mCallBack.
                    // procSearchBeaconForTest passes that same field in, so both refer to one
                    // object.
                    if(mBluetoothCallBack != null) {
                        // 브로드캐스트 등록
                        ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                        // Only ACTION_FOUND is acted on in onReceive. The other three actions are
                        // received and just logged. The receiver is registered before discovery
                        // starts so no found event is missed.
                        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
                        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        // 리시버 등록
                        getActivity().registerReceiver(mBluetoothCallBack.broadcastReceiver, intentFilter);
                        // 등록 후 스캔 시작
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

    // 블루투스 기기를 스캔할 때 콜백이 될 리스너
    public class BluetoothScanCallback {
        private BroadcastReceiver broadcastReceiver;
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private ScanCallback scanCallback;
        private BluetoothType type;

        @SuppressLint("NewApi")
        public BluetoothScanCallback(BluetoothType type
                , final Map<String, Pair<BluetoothDevice, Integer>> connectedDevice) {
            this.type = type;
            switch (type) {
                case NORMAL:
                    ULog.i("normal, broadcast receiver 생성");
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            ULog.i("normal bluetooth onReceive : " + intent.toString());
                            final String action = intent.getAction();
                            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                ParcelUuid intentUUID = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);

                                if(device != null) {
                                    String localName = (!TextUtils.isEmpty(device.getName())) ? device.getName() : "";
                                    String mac = device.getAddress();
                                    String btClassString = "";
                                    if(btClass != null) {
                                        btClassString = (!TextUtils.isEmpty(btClass.toString())) ? btClass.toString() : "";
                                    }

                                    if(!TextUtils.isEmpty(mac)) {
                                        ULog.i("블루투스 장비 발견(NORMAL), name : " + localName + " mac : " + mac);
                                        // Classic discovery stores devices under their MAC only,
                                        // with -1 in place of an RSSI.
                                        connectedDevice.put(mac, new Pair<BluetoothDevice, Integer>(device, -1));
                                        // This 32-byte array is passed on only if converting the
                                        // UUID below throws. Every other branch replaces it.
                                        byte[] scanRecord = new byte[32];
                                        if(intentUUID != null){
                                            try{
                                                scanRecord = intentUUID.getUuid().toString().getBytes("UTF-8");
                                            } catch (Exception e) {
                                                ULog.e("[오류] convert uuid failed : " + e.getMessage());
                                            }
                                        } else if(!TextUtils.isEmpty(localName) && !TextUtils.isEmpty(btClassString)) {
                                            ULog.i("UUID가 존재하지 않아 Generate 한다.");
                                            scanRecord = CommonUtil.getGeneratedUUID(localName, btClassString, mac);
                                        } else {
                                            scanRecord = null;
                                        }
                                        // Classic discovery gives no battery value, so "-1" is
                                        // passed, the same text the newer LE path uses when there
                                        // is no service data.
                                        showCurrentDevices("-1", scanRecord);
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    ULog.i("bluetooth ble");
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device != null) {

                                String ble_name = device.getName();

                                // Devices with no name are skipped entirely, even if their MAC is
                                // in b_maddr, so an unnamed beacon can never count as found in
                                // this mode.
                                if (!TextUtils.isEmpty(ble_name)) {
                                    String filteredName = CommonUtil.getStringOfLettersOrDigitsOnly(ble_name);
                                    ULog.i("블루투스 장비 발견(BLE) name : " + filteredName);

                                    String bluetoothMac = device.getAddress();
                                    if(!TextUtils.isEmpty(bluetoothMac)) {
                                        connectedDevice.put(bluetoothMac, new Pair<BluetoothDevice, Integer>(device, rssi));
                                    }
                                    // 로컬 네임을 키값으로 사용한다.
                                    connectedDevice.put(filteredName, new Pair<BluetoothDevice, Integer>(device, rssi));
                                    showCurrentDevices("-1", scanRecord);
                                } else {
                                    ULog.i("이름없는 블루투스 장비 발견(BLE): " + device.toString());
                                }
                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    ULog.i("bluetooth ble_new");
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            // A null result is ignored before any field is read.
                            if(result == null) return;

                            BluetoothDevice device = result.getDevice();
                            if(device != null) {
                                byte[] scanRecord = result.getScanRecord().getBytes();
                                String ble_name = device.getName();
                                int rssi = result.getRssi();

                                if (!TextUtils.isEmpty(ble_name)) {
                                    // 로컬네임만을 사용하기 위해 알파벳 또는 숫자가 아닌것은 버린다.
                                    String filteredName = CommonUtil.getStringOfLettersOrDigitsOnly(ble_name);
                                    ULog.i("블루투스 장비 발견(NEW_BLE) name : " + filteredName);

                                    String bluetoothMac = device.getAddress();
                                    if(!TextUtils.isEmpty(bluetoothMac)) {
                                        connectedDevice.put(bluetoothMac, new Pair<BluetoothDevice, Integer>(device, rssi));
                                    }
                                    // As in the older LE path, the device is also kept under its
                                    // filtered name. A later device with the same filtered name
                                    // replaces this entry.
                                    connectedDevice.put(filteredName, new Pair<BluetoothDevice, Integer>(device, rssi));
                                    // 서비스 데이터의 첫 바이트를 배터리 값으로 넘긴다.
                                    byte[] serviceData = result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                                    int batteryLevel = -1;
                                    if(serviceData != null && serviceData.length > 0) {
                                        batteryLevel = serviceData[0];
                                    } else {
                                        // Logs the whole service-data map when this UUID has no
                                        // bytes. batteryLevel then stays -1.
                                        ULog.i("Service byte 가 없음. : " + result.getScanRecord().getServiceData().toString());
                                    }

                                    // String.valueOf(-1) is "-1", the same placeholder that the
                                    // other two modes pass.
                                    showCurrentDevices(String.valueOf(batteryLevel), scanRecord);

                                } else {
                                    ULog.i("이름없는 블루투스 장비 발견(NEW_BLE): " + device.toString());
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

        /**
         * Read by cancelAllDiscovery, BeaconDiscoveryTask and the handler to pick the path for
         * this mode.
         */
        public BluetoothType getType() {
            return this.type;
        }

        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return leScanCallback;
        }

        public ScanCallback getScanCallback() {
            return scanCallback;
        }
    }

    /**
     * Created with no Looper, so it is bound to the looper of the thread that constructs the
     * fragment. All screen changes and run starts go through it, so results posted from scan
     * threads are handled one at a time.
     */
    private Handler mTestBeaconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TEST_BEACON_SEARCH:
                    // The only TEST_BEACON_SEARCH here is sent from onCreateView. Each delivery
                    // starts a fresh run.
                    procSearchBeaconForTest();
                    break;
                case BEACON_INFO_RECEIVED:
                    // In every mode, a device counts as found only when its MAC equals one of the
                    // b_maddr entries, ignoring case. An extra line is added when that MAC is also
                    // one of the configured test beacons.
                    // A report still queued when the fragment is detached is dropped, since
                    // getString needs an attached fragment.
                    if(isAdded() && msg.obj instanceof FoundBluetoothDevices) {
                        FoundBluetoothDevices bluetoothDeviceInfo = (FoundBluetoothDevices) msg.obj;

                        // Both branches run the same MAC loop. They differ only when b_maddr is
                        // empty: here the unsupported-device message is posted, while the LE
                        // branch shows the not-exist screen directly.
                        if(mBluetoothCallBack.getType() == BluetoothType.NORMAL) { // 설치된 비콘 MAC 비교. MAC = 3.0+
                            if(!TextUtils.isEmpty(mAttendLectureViewingItem.b_maddr)) {
                                // split drops trailing empty strings. ";AA:BB" gives ["",
                                // "AA:BB"], while ";;" gives an empty array, which leads to the
                                // not-exist branch below.
                                String[] macArr = mAttendLectureViewingItem.b_maddr.split(";");

                                if(macArr != null && macArr.length > 0) {
                                    for(int i = 0; i < macArr.length; i++) {
                                        // equalsIgnoreCase returns false for a null MAC. The first
                                        // entry that matches ends the loop.
                                        if(macArr[i].equalsIgnoreCase(bluetoothDeviceInfo.bluetoothMac)) {
                                            StringBuilder message = new StringBuilder(getString(R.string.test_beacon_found_beacon_successfully));
                                            UniversityInformation universityInfo = UniversityInformation.getInstance(getContext());
                                            if(universityInfo.getTestBeaconArr() != null) {
                                                for(int j = 0; j < universityInfo.getTestBeaconArr().size(); j++) {
                                                    String testMac = universityInfo.getTestBeaconArr().get(j).mac_address;
                                                    if(!TextUtils.isEmpty(testMac) && testMac.equalsIgnoreCase(bluetoothDeviceInfo.bluetoothMac)) {
                                                        // 테스트 기기와 발견한 기기가 일치
                                                        message.append("\n" + getString(R.string.test_beacon_found_beacon_successfully_method));
                                                        break;
                                                    }
                                                }
                                            }

                                            // The timeout is removed before the success screen is
                                            // shown, so it cannot later replace that screen with
                                            // not-found.
                                            mTestBeaconHandler.removeMessages(TEST_BEACON_NOT_FOUND);
                                            showReadyScreen(true, message.toString(), R.drawable.check_green);
                                            // This break leaves only the for loop. A report that
                                            // matches nothing leaves the screen as it is, and the
                                            // run goes on until a match or the timeout.
                                            break;
                                        }
                                    }
                                } else {
                                    ULog.e("[오류] 파싱결과 설치된 비컨 맥 주소가 한 건도 발견되지 않았다.");
                                    showReadyScreen(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                                    // This break ends the whole BEACON_INFO_RECEIVED case.
                                    break;
                                }
                            } else {
                                ULog.e("[오류] 3.0 비컨 맥 주소가 한 건도 없다.");
                                // Routing through a message means the unsupported screen is shown
                                // by its own case, which checks isAdded first.
                                mTestBeaconHandler.sendEmptyMessage(NOT_SUPPORT_WITH_OLD_DEVICES);
                                break;
                            }

                        } else {
                            // The local names added to local_name_arr in the constructor are not
                            // used here. Only b_maddr is compared.
                            if(!TextUtils.isEmpty(mAttendLectureViewingItem.b_maddr)) {
                                String[] macArr = mAttendLectureViewingItem.b_maddr.split(";");

                                if(macArr != null && macArr.length > 0) {
                                    for(int i = 0; i < macArr.length; i++) {
                                        if(macArr[i].equalsIgnoreCase(bluetoothDeviceInfo.bluetoothMac)) {
                                            StringBuilder message = new StringBuilder(getString(R.string.test_beacon_found_beacon_successfully));
                                            UniversityInformation universityInfo = UniversityInformation.getInstance(getContext());
                                            if(universityInfo.getTestBeaconArr() != null) {
                                                for(int j = 0; j < universityInfo.getTestBeaconArr().size(); j++) {
                                                    String testMac = universityInfo.getTestBeaconArr().get(j).mac_address;
                                                    if(!TextUtils.isEmpty(testMac) && testMac.equalsIgnoreCase(bluetoothDeviceInfo.bluetoothMac)) {
                                                        // 테스트 기기와 발견한 기기가 일치
                                                        message.append("\n" + getString(R.string.test_beacon_found_beacon_successfully_method));
                                                        break;
                                                    }
                                                }
                                            }

                                            mTestBeaconHandler.removeMessages(TEST_BEACON_NOT_FOUND);
                                            showReadyScreen(true, message.toString(), R.drawable.check_green);
                                            break;
                                        }
                                    }
                                } else {
                                    ULog.e("[오류] 파싱결과 설치된 비컨 로컬네임이 한 건도 발견되지 않았다.");
                                    showReadyScreen(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                                    break;
                                }
                            }else {
                                ULog.e("[오류] 4.3+ 비컨 로컬네임이 한 건도 없다.");
                                // Shows the not-exist screen directly, with no message round trip,
                                // unlike the NORMAL branch.
                                showReadyScreen(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                            }
                        }



                    }
                    break;
                case TEST_BEACON_NOT_FOUND:
                    if(isAdded()) {
                        // Reached only if no end screen removed this message within 12 seconds.
                        // isAdded protects getString, which needs an attached fragment.
                        showReadyScreen(true, getString(R.string.test_beacon_not_found), R.drawable.x_red);
                        mTestBeaconHandler.removeMessages(TEST_BEACON_NOT_FOUND);
                    }
                    break;
                case FAILED_TO_SEARCH_BLUETOOTH_OFFLINE:
                    // Posted by scanAllBluetoothDevices when the adapter is missing or disabled.
                    // It also drops the pending timeout.
                    if(isAdded()) {
                        showReadyScreen(true, getString(R.string.error_failed_to_search_bluetooth_offline)
                                , R.drawable.x_red);
                        mTestBeaconHandler.removeMessages(TEST_BEACON_NOT_FOUND);
                    }
                    break;
                case NOT_SUPPORT_WITH_OLD_DEVICES:
                    // Posted only from the NORMAL branch, when b_maddr is empty.
                    if(isAdded()) {
                        showReadyScreen(true, getString(R.string.attendance_check_not_support_with_old_devices)
                                , R.drawable.x_red);
                        mTestBeaconHandler.removeMessages(TEST_BEACON_NOT_FOUND);
                    }
                    break;
            }
            // Handler's own handleMessage does nothing, so this call has no further effect.
            super.handleMessage(msg);
        }
    };

    /**
     * These five what-codes each pick one case in mTestBeaconHandler. They must stay distinct, or
     * one case would catch another's messages.
     */
    public static final int TEST_BEACON_SEARCH = 0;
    public static final int BEACON_INFO_RECEIVED = 1;
    public static final int TEST_BEACON_NOT_FOUND = 2;
    public static final int FAILED_TO_SEARCH_BLUETOOTH_OFFLINE = 3;
    public static final int NOT_SUPPORT_WITH_OLD_DEVICES = 4;
}
