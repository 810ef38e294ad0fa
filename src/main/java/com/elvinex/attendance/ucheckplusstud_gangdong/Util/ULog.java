/*
 * Thin wrappers that send info, error and debug messages to Android's Log under one fixed tag.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Util;

import android.util.Log;

/**
 * 로그 출력
 */
public class ULog {
    private static final String TAG = "ATTENDANCE";

    public static void i(String msg) { Log.i(TAG, msg); }
    public static void e(String msg) { Log.e(TAG, msg); }
    public static void d(String msg) { Log.d(TAG, msg); }
}
