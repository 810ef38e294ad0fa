/*
 * Keeps the beacon scan running in the background. On start it registers one wakeup alarm that
 * broadcasts ScanBeaconReceiver.ACTION_SCAN_BEACON every 30 seconds and a second that broadcasts
 * RestartReceiver.ACTION_RESTART every 10 seconds. Two flags record which alarm is registered, so
 * repeated start commands leave both alone. onDestroy cancels both alarms, and START_STICKY asks
 * the system to recreate the service if it is killed.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;

public class BackgroundAttendService extends Service {
    /**
     * Each manager is fetched again on every call of its alarm method, so it is null only before
     * the first call, and that first call skips the early cancel.
     */
    private AlarmManager mScanAlarmManager;
    private AlarmManager mRestartAlarmManager;
    /**
     * True while the scan alarm (mIsStarted) or the restart alarm (mIsRestartStarted) is
     * registered; only the two alarm methods set or clear them.
     */
    private boolean mIsStarted;
    private boolean mIsRestartStarted;

    /**
     * Intervals in milliseconds: 30000 between scan broadcasts, 10000 between restart broadcasts.
     */
    private final long SCAN_REPEAT_TIME  = 30 * 1000;
    private final long SERVICE_ALIVE_CHECK_TIME  = 10 * 1000;

    public BackgroundAttendService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ULog.e("서비스의 onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ULog.e("서비스의 onStartCommand");

        // A start while the service runs (RestartReceiver, the home screen) leaves the alarms that
        // are registered: called again, both methods would take their cancel branch.
        if (!mIsStarted) {
            scanBeaconAlarm(true);
        }
        if (!mIsRestartStarted) {
            registerRestartAlarm(true);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling both here stops this service from scheduling any further scan or restart
        // broadcast after it is destroyed.
        scanBeaconAlarm(false);
        registerRestartAlarm(false);

        ULog.e("서비스의 onDestroy");
    }

    public void scanBeaconAlarm(boolean isOn) {
        ULog.e("scanBeaconAlarm 호출됨, 활성상태 : " + isOn);
        Intent i = new Intent(this, ScanBeaconReceiver.class);
        i.setAction(ScanBeaconReceiver.ACTION_SCAN_BEACON);
        // Both methods use request code 0, but their intents name different receivers and actions,
        // so the PendingIntents differ and cancelling one leaves the other.
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
        if (mScanAlarmManager != null) {
            mScanAlarmManager.cancel(sender);
        }

        mScanAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Registers only when isOn is true and the alarm is not already on; every other call,
        // including isOn=true while started, cancels. The first broadcast comes about 1000 ms
        // after now on the elapsed-realtime clock, which keeps counting during sleep and wakes the
        // device.
        if (isOn && !mIsStarted) { // 알람 등록
            mIsStarted = true;
            mScanAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1000, // 처음에 오고 잠시 후 시작
                    SCAN_REPEAT_TIME,
                    sender);
        } else { // 알람 해지
            mScanAlarmManager.cancel(sender);
            mIsStarted = false;
        }
    }

    /**
     * Same register-or-cancel logic as scanBeaconAlarm, applied to the RestartReceiver broadcast
     * every 10000 ms.
     */
    public void registerRestartAlarm(boolean isOn) {
        ULog.e("registerRestartAlarm 호출됨, 활성상태 : " + isOn);
        Intent intent = new Intent(this, RestartReceiver.class);
        intent.setAction(RestartReceiver.ACTION_RESTART);
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        if (mRestartAlarmManager != null) {
            mRestartAlarmManager.cancel(sender);
        }

        mRestartAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        if (isOn && !mIsRestartStarted) { // 알람 등록
            mIsRestartStarted = true;
            mRestartAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1000,
                    SERVICE_ALIVE_CHECK_TIME,
                    sender);
        } else { // 알람 해지
            mRestartAlarmManager.cancel(sender);
            mIsRestartStarted = false;
        }
    }
}
