package com.elvinex.attendance.ucheckplusstud_gangdong.VO_QnaBoard;

import java.io.Serializable;

/**
 * Q&A 게시글, 글 보기 화면에 Intent로 넘긴다.
 */
public class QnaArticleRowItem implements Serializable {
    public int bbs_no;
}
