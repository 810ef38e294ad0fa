package com.elvinex.attendance.ucheckplusstud_gangdong.VO_PushSetting;

/**
 * 푸시 설정 목록의 행, type은 RecyclerView의 view type
 */
public class PushSettingItem {
    public int type;
}
