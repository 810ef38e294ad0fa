package com.elvinex.attendance.ucheckplusstud_gangdong.VO_AttendViewingList;

import java.io.Serializable;

/**
 * 비컨 테스트에 넘기는 강의 정보, 강의실 비컨의 MAC 과 로컬네임을 ";" 로 이은 문자열
 */
public class AttendLectureViewingItem implements Serializable {
    public String b_maddr;
    public String local_name_arr;
}
