package com.elvinex.attendance.ucheckplusstud_gangdong.VO_DrawerList;

/**
 * 드로어 메뉴 항목, type은 RecyclerView의 view type
 */
public class DrawerMenuItem {
    public int type;
}
