/*
 * Singleton store for school settings, kept as strings in its own private SharedPreferences file.
 * Every setter goes through put, which applies asynchronously, and the string getters default to
 * an empty string, so callers must treat "" as unset. clearData wipes the whole file.
 * getTestBeaconArr rebuilds TestBeaconItem objects from a JSON array stored under one key.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvinex.attendance.ucheckplusstud_gangdong.VO_TestBeaconInfo.TestBeaconItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 대학 정보 (SharedPreferences 저장)
 */
public class UniversityInformation {
    private static final String PREF_NAME = "UniversityInformation";

    private static UniversityInformation mInstance;
    private final SharedPreferences mPref;
    private final Context mContext;

    private UniversityInformation(Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UniversityInformation getInstance(Context context) {
        // Same rule as the other stores: a new application context replaces the cached instance.
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new UniversityInformation(context);
        }
        return mInstance;
    }

    private void put(String key, String value) {
        // apply returns immediately, so a getter called right after sees the value even before it
        // reaches disk.
        mPref.edit().putString(key, value).apply();
    }

    public void clearData() {
        // Removes every key at once; afterwards each string getter returns "" and getTestBeaconArr
        // returns an empty list.
        mPref.edit().clear().apply();
    }

    /**
     * "" rather than null, so callers can compare without null checks.
     */
    public String getUniversityCode() { return mPref.getString("university_code", ""); }
    public void setUniversityCode(String code) { put("university_code", code); }

    public String getUniversityName() { return mPref.getString("university_name", ""); }
    public void setUniversityName(String name) { put("university_name", name); }

    public void setUniversityEName(String eName) { put("university_ename", eName); }

    public String getUniversityUrl() { return mPref.getString("university_url", ""); }
    public void setUniversityUrl(String url) { put("university_url", url); }

    public String getFingerprintUseYN() { return mPref.getString("fingerprint_use_yn", ""); }
    public void setFingerprintUseYN(String yn) { put("fingerprint_use_yn", yn); }

    public void setUniversityMobileOpenYn(String yn) { put("university_mobile_open_yn", yn); }

    public void setUniversityContacts(String contacts) { put("university_contacts", contacts); }

    public void setHomeUrl(String url) { put("home_url", url); }

    public String getAuthcodeUseYN() { return mPref.getString("authcode_use_yn", ""); }
    public void setAuthcodeUseYN(String yn) { put("authcode_use_yn", yn); }

    public void setUseKakaoContactsUrl(String url) { put("use_kakao_contacts_url", url); }

    public void setUseKakaoContactsYN(String yn) { put("use_kakao_contacts_yn", yn); }

    /**
     * 교수용 네이티브 앱 사용 학교 여부
     */
    public String getProNativeYN() { return mPref.getString("pro_native_yn", ""); }

    /**
     * 학교에 설치된 테스트 비컨 목록 (JSON 배열 [{"mac_address", "local_address"}]), 없으면 빈 목록
     */
    public ArrayList<TestBeaconItem> getTestBeaconArr() {
        ArrayList<TestBeaconItem> items = new ArrayList<>();
        try {
            // A missing key parses as "[]" and gives an empty list.
            JSONArray array = new JSONArray(mPref.getString("test_beacon_arr", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                TestBeaconItem item = new TestBeaconItem();
                // optString returns "" for a missing field instead of throwing, so partial entries
                // still produce an item.
                item.mac_address = obj.optString("mac_address");
                item.local_address = obj.optString("local_address");
                items.add(item);
            }
        } catch (Exception e) {
            // Drops items built before the parse error, so a malformed array gives an empty list
            // instead of a partial one.
            items.clear();
        }
        return items;
    }
}
