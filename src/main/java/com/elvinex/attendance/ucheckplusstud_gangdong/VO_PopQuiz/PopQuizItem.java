package com.elvinex.attendance.ucheckplusstud_gangdong.VO_PopQuiz;

/**
 * 팝퀴즈 리스트 항목, type 은 리스트의 뷰 타입 (PopQuizListAdapter.POPQUIZ_TYPE_ROW = 0)
 */
public class PopQuizItem {
    public int type;
}
