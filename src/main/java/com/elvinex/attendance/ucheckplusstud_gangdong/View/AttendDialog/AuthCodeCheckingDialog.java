package com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog;

import android.content.Context;

import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.AttendanceLectureItem;

// SKELETON: to be written (issue 7)
public class AuthCodeCheckingDialog extends BaseRequestableDialog {
    private OnAttendResultListener mListener;

    public AuthCodeCheckingDialog(Context context, String title, AttendanceLectureItem lectureItem, int attendType) {
        super(context);
    }

    public void setOnAttendResultListener(OnAttendResultListener listener) {
        mListener = listener;
    }

    public interface OnAttendResultListener {
        void onAttendResult(int resultCode, String message);
        void onAttendProcFinish(int lectureNo, int requestType, int attendResult, int classNo, int week);
    }
}
