package com.elvinex.attendance.ucheckplusstud_gangdong.VO_PushSetting;

/**
 * 푸시 설정 스위치 행: 서버 키, 값("Y"/"N"), 제목과 설명
 */
public class PushSettingSwitchItem extends PushSettingItem {
    public String key;
    public String isYn;
    public String titleMsg;
    public String descriptionMsg;
}
