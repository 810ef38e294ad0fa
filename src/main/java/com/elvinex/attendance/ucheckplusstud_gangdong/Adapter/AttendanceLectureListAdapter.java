/*
 * Builds the lecture list rows: name, room, time span and the three attendance states. At most one
 * row, tracked by mOpenedPosition, shows its expanded attendance block. toggleAttendBlock changes
 * which row is open and redraws the list. The attendance buttons report a type from 1 to 4 to the
 * OnAttendEventListener, while the pop quiz and beacon test buttons start those screens
 * themselves. Rows whose item is not an AttendanceLectureItem are inflated but left unbound.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.PopQuizActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.TestBeaconActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.LectureItem;

import java.util.ArrayList;

/**
 * 수업 목록: 수업명, 강의실, 시간, 출석/중간출석/퇴실 상태
 * 열린 행의 출석 블럭에는 출석(1), 중간출석(2), 퇴실(3), 인증코드(4) 버튼과 팝퀴즈, 비컨 테스트 버튼이 있다.
 */
public class AttendanceLectureListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<LectureItem> mLectureItemArr;
    private OnAttendEventListener mListener;

    // 출석 블럭이 열린 행 (-1 : 없음)
    private int mOpenedPosition = -1;

    /**
     * onOpenAttendBlock fires when a row is opened; onRequestAttend fires when one of the four
     * attendance buttons is pressed.
     */
    public interface OnAttendEventListener {
        void onOpenAttendBlock(AttendanceLectureItem item);
        void onRequestAttend(int type, AttendanceLectureItem item);
    }

    public AttendanceLectureListAdapter(Context context, ArrayList<LectureItem> lectureItemArr) {
        mContext = context;
        mLectureItemArr = lectureItemArr;
    }

    public void setOnAttendEventListener(OnAttendEventListener listener) {
        mListener = listener;
    }

    /**
     * 누른 행의 출석 블럭을 열고 (다른 행은 닫힘), 열린 행이면 닫는다.
     */
    public void toggleAttendBlock(int position) {
        if (mOpenedPosition == position) {
            mOpenedPosition = -1;
        } else {
            mOpenedPosition = position;
            // The listener is told only when a row opens, not when it closes, and only for
            // attendance items.
            if (mListener != null && getItem(position) instanceof AttendanceLectureItem) {
                mListener.onOpenAttendBlock((AttendanceLectureItem) getItem(position));
            }
        }
        // Redraws every visible row so getView applies the new visibility.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLectureItemArr == null ? 0 : mLectureItemArr.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds or null check: positions are expected to come from the list itself.
        return mLectureItemArr.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.attendance_lecture_list_row, parent, false);
        }

        TextView nameTv = (TextView) convertView.findViewById(R.id.lecture_row_name_tv);
        TextView roomTv = (TextView) convertView.findViewById(R.id.lecture_row_room_tv);
        TextView timeTv = (TextView) convertView.findViewById(R.id.lecture_row_time_tv);
        TextView attendStateTv = (TextView) convertView.findViewById(R.id.lecture_row_state_attend_tv);
        TextView middleStateTv = (TextView) convertView.findViewById(R.id.lecture_row_state_middle_tv);
        TextView leaveStateTv = (TextView) convertView.findViewById(R.id.lecture_row_state_leave_tv);
        LinearLayout attendBlockLL = (LinearLayout) convertView.findViewById(R.id.lecture_row_attend_block_ll);

        // Rows for other LectureItem kinds are returned without any text or button listeners being
        // set.
        if (!(getItem(position) instanceof AttendanceLectureItem)) {
            return convertView;
        }
        final AttendanceLectureItem item = (AttendanceLectureItem) getItem(position);

        nameTv.setText(item.curriculum_nm);
        roomTv.setText(item.room_nm);
        timeTv.setText(item.start_time + " ~ " + item.end_time);
        // Each state is a code string, converted to a number by parseState and then to localized
        // text.
        attendStateTv.setText(mContext.getString(R.string.attendant_first_btn) + " : " + CommonUtil.getStringFromAttendCode(mContext, parseState(item.state_cd_attend)));
        middleStateTv.setText(mContext.getString(R.string.attendant_half_btn) + " : " + CommonUtil.getStringFromAttendCode(mContext, parseState(item.state_cd_middle)));
        leaveStateTv.setText(mContext.getString(R.string.attendant_end_btn) + " : " + CommonUtil.getStringFromAttendCode(mContext, parseState(item.state_cd_leave)));

        // Visibility is set on every bind because rows are recycled; a reused view from the open
        // row would otherwise stay expanded.
        attendBlockLL.setVisibility(position == mOpenedPosition ? View.VISIBLE : View.GONE);

        // Type numbers: 1 start, 2 middle, 3 leave, 4 auth code, passed unchanged to
        // onRequestAttend.
        bindAttendButton(convertView, R.id.lecture_row_attend_start_btn, 1, item);
        bindAttendButton(convertView, R.id.lecture_row_attend_middle_btn, 2, item);
        bindAttendButton(convertView, R.id.lecture_row_attend_end_btn, 3, item);
        bindAttendButton(convertView, R.id.lecture_row_attend_authcode_btn, 4, item);

        ((Button) convertView.findViewById(R.id.lecture_row_popquiz_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra keys "lecture_no" and "class_no" match the ones PopQuizActivity reads,
                // where -1 stands in for a missing value.
                Intent intent = new Intent(mContext, PopQuizActivity.class);
                intent.putExtra("lecture_no", item.lecture_no);
                intent.putExtra("class_no", item.class_no);
                mContext.startActivity(intent);
            }
        });

        ((Button) convertView.findViewById(R.id.lecture_row_test_beacon_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttendLectureViewingItem viewingItem = new AttendLectureViewingItem();
                // The beacon MAC and local-name lists are joined with ";" (["A","B"] becomes
                // "A;B"), the single-string form the viewing item carries.
                viewingItem.b_maddr = TextUtils.join(";", item.b_maddr);
                viewingItem.local_name_arr = TextUtils.join(";", item.local_name);

                Intent intent = new Intent(mContext, TestBeaconActivity.class);
                intent.putExtra("ATTEND_LECTURE_VIEWING_ITEM", viewingItem);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * mListener is read at click time, so a listener set after binding still receives the click;
     * with no listener the click is ignored.
     */
    private void bindAttendButton(View row, int buttonId, final int type, final AttendanceLectureItem item) {
        ((Button) row.findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRequestAttend(type, item);
                }
            }
        });
    }

    /**
     * 출결 코드 문자열, 값이 없으면 미출결(0)
     */
    private int parseState(String stateCd) {
        // Null, empty or any non-digit text, including a minus sign, gives 0; for example "2"
        // becomes 2 and "2a" becomes 0.
        if (TextUtils.isEmpty(stateCd) || !TextUtils.isDigitsOnly(stateCd)) {
            return 0;
        }
        return Integer.parseInt(stateCd);
    }
}
