package com.elvinex.attendance.ucheckplusstud_gangdong.VO_ObjectionCode;

/**
 * 이의신청 사유 스피너 항목
 */
public class ObjectionReasonSpinnerItem {
    public String objectionReasonString;
}
