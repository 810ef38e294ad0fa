/*
 * A ListView that installs its own item click listener in each constructor, so tapping a row calls
 * toggleAttendBlock on the adapter for that position. Calling setOnItemClickListener from outside
 * replaces this listener, and the rows stop toggling.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.View.ExpandingListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Adapter.AttendanceLectureListAdapter;

/**
 * 누른 행의 출석 블럭(출석, 중간출석, 퇴실, 인증코드 버튼)을 열고 닫는 리스트뷰
 */
public class ExpandingListView extends ListView {

    public ExpandingListView(Context context) {
        super(context);
        init();
    }

    public ExpandingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With header or footer views, ListView.getAdapter returns a wrapping adapter, so
                // this check fails and taps do nothing; otherwise the raw position is passed
                // through.
                if (getAdapter() instanceof AttendanceLectureListAdapter) {
                    ((AttendanceLectureListAdapter) getAdapter()).toggleAttendBlock(position);
                }
            }
        });
    }
}
