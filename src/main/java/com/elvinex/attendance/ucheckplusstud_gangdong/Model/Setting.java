/*
 * Singleton over a private SharedPreferences file for device-level settings: the last Bluetooth
 * state, a Bluetooth MAC and the date of the last lecture-list fetch. getInstance rebuilds the
 * singleton when given a different application context. Writes use apply, so they take effect in
 * memory at once and reach disk asynchronously.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * 앱 설정 정보 (SharedPreferences 저장)
 */
public class Setting {
    private static final String PREF_NAME = "Setting";

    private static Setting mInstance;
    private final SharedPreferences mPref;
    private final Context mContext;

    private Setting(Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Setting getInstance(Context context) {
        // Compares application contexts so a stale instance tied to another context is replaced.
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new Setting(context);
        }
        return mInstance;
    }

    /**
     * 단말 식별값 (ANDROID_ID)
     */
    public String getAndroidID() {
        // Reads from system settings, not from this preferences file.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean getLastBluetoothState() {
        return mPref.getBoolean("last_bluetooth_state", false);
    }

    public void setLastBluetoothState(boolean isEnabled) {
        mPref.edit().putBoolean("last_bluetooth_state", isEnabled).apply();
    }

    public void setBluetoothMacAddress(String macAddress) {
        mPref.edit().putString("bluetooth_mac_address", macAddress).apply();
    }

    /**
     * 수업 목록을 마지막으로 받은 날짜 (yyyyMMdd)
     */
    public String getLastUpdateDate() {
        // Null means never fetched, which is also what clearAllLocalUserData stores.
        return mPref.getString("last_update_date", null);
    }

    public void setLastUpdateDate(String date) {
        // Passing null stores a null value, so the getter returns null again.
        mPref.edit().putString("last_update_date", date).apply();
    }
}
