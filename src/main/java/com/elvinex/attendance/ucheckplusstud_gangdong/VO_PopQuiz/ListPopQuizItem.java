package com.elvinex.attendance.ucheckplusstud_gangdong.VO_PopQuiz;

/**
 * 팝퀴즈 한 건 (입력 시각 HH:mm:ss, 메모)
 */
public class ListPopQuizItem extends PopQuizItem {
    public String lecture_time;
    public String lecture_memo;
}
