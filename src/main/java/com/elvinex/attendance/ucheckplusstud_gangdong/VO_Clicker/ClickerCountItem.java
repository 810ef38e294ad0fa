package com.elvinex.attendance.ucheckplusstud_gangdong.VO_Clicker;

/**
 * 클리커 차수 (count 차) 와 선택 여부
 */
public class ClickerCountItem {
    public int count;
    public boolean isSelected;
}
