/*
 * Drawer row holding a label and the activity class it opens; the constructor sets type to the
 * adapter's row view type so the list renders it as a menu row.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.VO_DrawerList;

import com.elvinex.attendance.ucheckplusstud_gangdong.Adapter.DrawerListAdapter;

/**
 * 드로어 메뉴 행: 이름과 여는 화면
 */
public class ItemDrawerMenuItem extends DrawerMenuItem {
    public String itemName;
    public Class<?> targetActivity;

    public ItemDrawerMenuItem(String itemName, Class<?> targetActivity) {
        this.type = DrawerListAdapter.ITEM_ROW_TYPE;
        this.itemName = itemName;
        this.targetActivity = targetActivity;
    }
}
