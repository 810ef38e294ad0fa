/*
 * Serializable record of one attendance attempt: lecture and class identifiers, student, room,
 * scanned signal values, two sets of beacon identifiers suffixed 40 and 30, and a rooted flag.
 * Numbers and flags from the beacon side are kept as strings.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.VO_AttendLog;

import java.io.Serializable;

/**
 * 출석 실패 시 기록하는 출석 시도 정보 (직렬화 후 암호화하여 log.sqlite에 저장)
 */
public class AttendanceLog implements Serializable {
    /**
     * A fixed value keeps stored records readable after compatible field changes; changing it
     * makes deserialization reject older bytes.
     */
    private static final long serialVersionUID = 1L;

    public int lecture_no;
    public int class_no;
    public int attend_request_type;
    public int lecture_type;
    public int lecture_week;
    public String student_no;
    public String date;
    public String curriculum_nm;
    public String room_cd;
    public String room_nm;
    public String ap_type;
    public String local_name;
    public String rssi;
    public String tx_power;
    public String bc_battery_life;
    public String bc_maddr40;
    public String bc_uuid40;
    public String bc_major40;
    public String bc_minor40;
    public String bc_maddr30;
    public String bc_uuid30;
    public String bc_major30;
    public String bc_minor30;
    public String isCorrectMAC;
    public String is_rooted;
}
