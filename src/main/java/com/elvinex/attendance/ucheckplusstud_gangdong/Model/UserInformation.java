/*
 * Singleton store for the registered student's values, such as token, IDs, name and lock password,
 * kept as strings in a private SharedPreferences file. Setters write through put with asynchronous
 * apply, and every getter defaults to "". clearData wipes the file; clearAllLocalUserData calls it
 * as part of removing local user data.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 등록된 학생 정보 (SharedPreferences 저장)
 */
public class UserInformation {
    private static final String PREF_NAME = "UserInformation";

    private static UserInformation mInstance;
    private final SharedPreferences mPref;
    private final Context mContext;

    private UserInformation(Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UserInformation getInstance(Context context) {
        // A different application context replaces the cached instance and its preferences handle.
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new UserInformation(context);
        }
        return mInstance;
    }

    private void put(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    public void clearData() {
        // Empties the whole file, so getToken and getUserID return "" afterwards.
        mPref.edit().clear().apply();
    }

    /**
     * "" means no token is stored.
     */
    public String getToken() { return mPref.getString("token", ""); }
    public void setToken(String token) { put("token", token); }

    public void setRole(String role) { put("role", role); }

    public String getUserID() { return mPref.getString("user_id", ""); }
    public void setUserID(String userID) { put("user_id", userID); }

    public String getsNumber() { return mPref.getString("s_number", ""); }
    public void setsNumber(String sNumber) { put("s_number", sNumber); }

    public String getStudentName() { return mPref.getString("student_name", ""); }
    public void setStudentName(String name) { put("student_name", name); }

    public void setCarrierCheck(String carrierCheck) { put("carrier_check", carrierCheck); }

    /**
     * 암호화되어 저장된 6자리 잠금 비밀번호 (Base64)
     */
    public String getLockPassword() { return mPref.getString("lock_password", ""); }
    /**
     * Stores the string as given; no encoding is done here.
     */
    public void setLockPassword(String lockPassword) { put("lock_password", lockPassword); }

    public String getNewUnivVersionUserYN() { return mPref.getString("new_univ_version_user_yn", ""); }
}
