package com.elvinex.attendance.ucheckplusstud_gangdong.VO_NoticeList;

import java.io.Serializable;

/**
 * 공지사항 목록 항목, type은 RecyclerView의 view type
 */
public class NoticeItem implements Serializable {
    public int type;
}
