package com.elvinex.attendance.ucheckplusstud_gangdong.VO_TestBeaconInfo;

/**
 * 학교의 테스트 비컨 정보
 */
public class TestBeaconItem {
    public String mac_address;
    public String local_address;
}
