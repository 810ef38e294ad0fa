package com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList;

/**
 * 수업 목록의 행
 */
public class LectureItem {
}
