package com.elvinex.attendance.ucheckplusstud_gangdong.VO_QnaBoard;

/**
 * Q&A 게시글의 댓글 하나 (qnaContents.do의 reply_data 항목), depth는 댓글 트리의 깊이
 */
public class QnaReplyDataItem {
    public int bbsNo;
    public int replyNo;
    public int parent_reply_no;
    public String reply_contents;
    public String delete_yn;
    public String reply_write_user_nm;
    public String reply_write_date;
    public String user_no;
    public int depth;
}
