/*
 * Data holder for one lecture that can be attended: identifiers, week, room, date and times,
 * minute windows kept as strings, flags and state codes.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList;

import java.util.ArrayList;

/**
 * 출석할 수 있는 수업 (lectureList.do의 한 항목)
 */
public class AttendanceLectureItem extends LectureItem {
    public int lecture_no;
    public int class_no;
    public int cur_week;
    public int lecture_type;
    public String lecture_date;
    public String curriculum_nm;
    public String room_cd;
    public String room_nm;
    public String start_time;
    public String end_time;
    public String attend_use_yn;
    public String ap_type;
    public String out_check_yn;
    public String attend_smin;
    public String attend_emin;
    public String later_min;
    public String out_smin;
    public String out_emin;
    /**
     * Both lists start empty rather than null, so callers can iterate them without null checks.
     */
    public ArrayList<String> local_name = new ArrayList<>();
    public ArrayList<String> b_maddr = new ArrayList<>();
    public String state_cd_attend;
    public String state_cd_middle;
    public String state_cd_leave;
}
