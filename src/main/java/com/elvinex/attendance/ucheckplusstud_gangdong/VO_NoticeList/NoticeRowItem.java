package com.elvinex.attendance.ucheckplusstud_gangdong.VO_NoticeList;

/**
 * 공지사항 목록의 행 (상세 화면에 "NOTICE_ROW_ITEM"으로 전달된다)
 */
public class NoticeRowItem extends NoticeItem {
    public int notify_no;
    public String notify_type;
    public String notify_title;
    public String notify_date;
    public String file_yn;
    /*
    1: 읽음, 0: 안 읽음
     */
    public int read_yn;
}
