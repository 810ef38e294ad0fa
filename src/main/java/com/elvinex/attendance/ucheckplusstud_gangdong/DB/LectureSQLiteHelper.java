/*
 * Stores the lecture list downloaded from the server in one SQLite table and reads it back as
 * LectureItem objects. replaceLectureList swaps the whole table inside a transaction, using
 * insertLecture for each row. selectLectureList reads all rows or only today's, ordered by date
 * and then start time. updateAttendState writes one attendance result code into the state column
 * for the request type. The local_name and b_maddr lists are joined with a separator on write and
 * rebuilt with splitList on read.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.LectureItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 서버에서 받은 수업 목록 (lecture.sqlite)
 * local_name, b_maddr 목록은 ";"로 이어서 저장한다.
 */
public class LectureSQLiteHelper extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "lecture";
    /**
     * Lists survive the round trip only when their items hold no ";"; an item containing one comes
     * back as two items.
     */
    private static final String LIST_SEPARATOR = ";";

    public LectureSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lecture_no INTEGER, class_no INTEGER, cur_week INTEGER, lecture_type INTEGER, "
                + "lecture_date TEXT, curriculum_nm TEXT, room_cd TEXT, room_nm TEXT, "
                + "start_time TEXT, end_time TEXT, attend_use_yn TEXT, ap_type TEXT, out_check_yn TEXT, "
                + "attend_smin TEXT, attend_emin TEXT, later_min TEXT, out_smin TEXT, out_emin TEXT, "
                + "local_name TEXT, b_maddr TEXT, "
                + "state_cd_attend TEXT, state_cd_middle TEXT, state_cd_leave TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A schema version change discards every stored lecture, so the list has to be downloaded
        // again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * 저장된 수업을 모두 지우고 내려받은 수업 목록으로 바꾼다.
     */
    public void replaceLectureList(SQLiteDatabase db, List<AttendanceLectureItem> lectures) {
        // The delete and the inserts share one transaction. If any insert throws, endTransaction
        // runs without setTransactionSuccessful and the old rows stay.
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, null, null);
            for (AttendanceLectureItem item : lectures) {
                insertLecture(db, item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * insertOrThrow turns a failed insert into an exception, which replaceLectureList relies on to
     * roll back.
     */
    public void insertLecture(SQLiteDatabase db, AttendanceLectureItem item) {
        ContentValues values = new ContentValues();
        values.put("lecture_no", item.lecture_no);
        values.put("class_no", item.class_no);
        values.put("cur_week", item.cur_week);
        values.put("lecture_type", item.lecture_type);
        values.put("lecture_date", item.lecture_date);
        values.put("curriculum_nm", item.curriculum_nm);
        values.put("room_cd", item.room_cd);
        values.put("room_nm", item.room_nm);
        values.put("start_time", item.start_time);
        values.put("end_time", item.end_time);
        values.put("attend_use_yn", item.attend_use_yn);
        values.put("ap_type", item.ap_type);
        values.put("out_check_yn", item.out_check_yn);
        values.put("attend_smin", item.attend_smin);
        values.put("attend_emin", item.attend_emin);
        values.put("later_min", item.later_min);
        values.put("out_smin", item.out_smin);
        values.put("out_emin", item.out_emin);
        // Example: local_name ["A", "B"] is stored as "A;B", and an empty list is stored as an
        // empty string.
        values.put("local_name", TextUtils.join(LIST_SEPARATOR, item.local_name));
        values.put("b_maddr", TextUtils.join(LIST_SEPARATOR, item.b_maddr));
        values.put("state_cd_attend", item.state_cd_attend);
        values.put("state_cd_middle", item.state_cd_middle);
        values.put("state_cd_leave", item.state_cd_leave);
        db.insertOrThrow(TABLE_NAME, null, values);
    }

    /**
     * 수업 목록 (isAll 이 false 이면 오늘 수업만), 날짜와 시작 시간 순
     */
    public ArrayList<LectureItem> selectLectureList(SQLiteDatabase db, boolean isAll) {
        ArrayList<LectureItem> list = new ArrayList<>();

        String selection = null;
        String[] selectionArgs = null;
        // The today filter is an exact string compare, so it finds only rows whose lecture_date is
        // stored as eight digits: year, month, day.
        if (!isAll) {
            selection = "lecture_date = ?";
            selectionArgs = new String[]{new SimpleDateFormat("yyyyMMdd").format(new Date())};
        }

        // Both order columns are TEXT, so sorting is by character order, which matches time order
        // only for fixed-width values.
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, "lecture_date, start_time");
        try {
            while (cursor.moveToNext()) {
                // Rows are built as AttendanceLectureItem objects and returned in the LectureItem
                // list.
                AttendanceLectureItem item = new AttendanceLectureItem();
                item.lecture_no = cursor.getInt(cursor.getColumnIndex("lecture_no"));
                item.class_no = cursor.getInt(cursor.getColumnIndex("class_no"));
                item.cur_week = cursor.getInt(cursor.getColumnIndex("cur_week"));
                item.lecture_type = cursor.getInt(cursor.getColumnIndex("lecture_type"));
                item.lecture_date = cursor.getString(cursor.getColumnIndex("lecture_date"));
                item.curriculum_nm = cursor.getString(cursor.getColumnIndex("curriculum_nm"));
                item.room_cd = cursor.getString(cursor.getColumnIndex("room_cd"));
                item.room_nm = cursor.getString(cursor.getColumnIndex("room_nm"));
                item.start_time = cursor.getString(cursor.getColumnIndex("start_time"));
                item.end_time = cursor.getString(cursor.getColumnIndex("end_time"));
                item.attend_use_yn = cursor.getString(cursor.getColumnIndex("attend_use_yn"));
                item.ap_type = cursor.getString(cursor.getColumnIndex("ap_type"));
                item.out_check_yn = cursor.getString(cursor.getColumnIndex("out_check_yn"));
                item.attend_smin = cursor.getString(cursor.getColumnIndex("attend_smin"));
                item.attend_emin = cursor.getString(cursor.getColumnIndex("attend_emin"));
                item.later_min = cursor.getString(cursor.getColumnIndex("later_min"));
                item.out_smin = cursor.getString(cursor.getColumnIndex("out_smin"));
                item.out_emin = cursor.getString(cursor.getColumnIndex("out_emin"));
                // Reverses the join in insertLecture; an empty or null column gives an empty list.
                item.local_name = splitList(cursor.getString(cursor.getColumnIndex("local_name")));
                item.b_maddr = splitList(cursor.getString(cursor.getColumnIndex("b_maddr")));
                item.state_cd_attend = cursor.getString(cursor.getColumnIndex("state_cd_attend"));
                item.state_cd_middle = cursor.getString(cursor.getColumnIndex("state_cd_middle"));
                item.state_cd_leave = cursor.getString(cursor.getColumnIndex("state_cd_leave"));
                list.add(item);
            }
        } finally {
            // The cursor is closed even when reading a column throws.
            cursor.close();
        }

        return list;
    }

    /**
     * 출석 결과 기록: 1 출석, 2 중간출석, 3 퇴실, 4 인증코드 (출석 칸)
     */
    public void updateAttendState(SQLiteDatabase db, int lectureNo, int requestType, int stateCd, int classNo, int week) {
        // Example: requestType 4 writes into state_cd_attend, the same column as 1. Any type
        // outside 1 to 4 is logged, and nothing is written.
        String column;
        switch (requestType) {
            case 1:
            case 4:
                column = "state_cd_attend";
                break;
            case 2:
                column = "state_cd_middle";
                break;
            case 3:
                column = "state_cd_leave";
                break;
            default:
                ULog.e("출석 상태 DB 기록 실패, attendRequestType : " + requestType);
                return;
        }

        ContentValues values = new ContentValues();
        // The code is stored as text to match the TEXT column.
        values.put(column, String.valueOf(stateCd));
        // A row is identified by lecture number, class number and week together; if no row
        // matches, nothing changes.
        db.update(TABLE_NAME, values, "lecture_no = ? AND class_no = ? AND cur_week = ?",
                new String[]{String.valueOf(lectureNo), String.valueOf(classNo), String.valueOf(week)});
    }

    /**
     * ";"로 이어진 문자열을 목록으로 (빈 항목 제외)
     */
    public static ArrayList<String> splitList(String joined) {
        // Example: "A; ;B;" gives ["A", "B"], because parts are trimmed and blank ones are
        // dropped. A null or empty string gives an empty list.
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(joined)) {
            for (String part : Arrays.asList(joined.split(LIST_SEPARATOR))) {
                if (!TextUtils.isEmpty(part.trim())) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }
}
