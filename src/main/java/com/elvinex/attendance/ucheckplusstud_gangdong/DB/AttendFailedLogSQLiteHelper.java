/*
 * Keeps failed attendance attempts as text rows in a single table, with each insert recording the
 * text and the time it was written. onUpgrade drops the table, so a version change loses the
 * stored logs.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 출석 요청이 네트워크 오류로 실패했을 때 남기는 암호화된 출석 시도 로그 (log.sqlite)
 */
public class AttendFailedLogSQLiteHelper extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "attend_failed_log";

    public AttendFailedLogSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT makes _id grow with each insert, so rows can be read back in insertion
        // order.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT NOT NULL, reg_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertLog(SQLiteDatabase db, String log) {
        ContentValues values = new ContentValues();
        values.put("log", log);
        // Local time as fourteen digits, from year down to second, so string order equals time
        // order.
        values.put("reg_date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        // Throws instead of returning -1 when the insert fails.
        db.insertOrThrow(TABLE_NAME, null, values);
    }
}
