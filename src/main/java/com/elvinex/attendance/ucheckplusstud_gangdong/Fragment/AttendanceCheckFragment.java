/*
 * Shows a lecture list read from a local SQLite database in an expanding list, or an empty-state
 * layout when there are none, and scrolls to the lecture whose end time comes soonest after now.
 * When the list adapter reports a request, it opens an attendance or auth-code dialog. When that
 * dialog reports a finished check, setChangeAttendBtnState patches the matching in-memory item,
 * refreshes the adapter and writes the new state back to the database. setList needs the views
 * that onCreateView binds. The helper in mLectureDB is replaced by each load or update and closed
 * in onDestroyView.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_gangdong.Adapter.AttendanceLectureListAdapter;
import com.elvinex.attendance.ucheckplusstud_gangdong.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog.AttendanceCheckingDialog;
import com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog.AuthCodeCheckingDialog;
import com.elvinex.attendance.ucheckplusstud_gangdong.View.ExpandingListView.ExpandingListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AttendanceCheckFragment extends BaseFragment {

    private ExpandingListView mAttendanceLectureLv;
    private AttendanceLectureListAdapter mAttendanceLectureListAdapter;
    /**
     * Holds the helper from the latest setList or setChangeAttendBtnState call; onDestroyView
     * closes whichever one is current at that moment.
     */
    private LectureSQLiteHelper mLectureDB;

    //Lv
    private ArrayList<LectureItem> mAttendanceLectureListItemArr;

    // NoLecture
    private RelativeLayout mNoLectureRL;


    /**
     * Only defers to BaseFragment.onCreate, which builds the request queue and retry policy before
     * any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against
        // container; bindEvent then caches the views that setList and the adapter setup read.
        View view = inflater.inflate(R.layout.attendance_check_fragment, null);
        bindEvent(view);
        return view;
    }

    /**
     * Closing here releases the helper left by the last load or update, and nulling it makes a
     * repeated call skip the close.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mLectureDB != null) {
            mLectureDB.close();
            mLectureDB = null;
        }
    }

    /**
     * Only looks up the list and the empty-state layout; setList, getLectureCount and
     * initAttendanceLectureListAdapter read these fields, so they must run after onCreateView.
     */
    private void bindEvent(View view) {
        mAttendanceLectureLv = (ExpandingListView)view.findViewById(R.id.attendance_check_list);

        mNoLectureRL = (RelativeLayout)view.findViewById(R.id.attendance_no_lecture_rl);
    }

    /**
     * isAll goes straight to selectLectureList, where its meaning is decided. The method reads the
     * rows, closes the database, rebuilds the adapter, then shows either the list, scrolled to
     * calcNearListPosition's row, or the empty-state layout.
     */
    public void setList(boolean isAll){
        // sqlLite를 활용한 수업목록 셋팅
        mLectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        try {
            SQLiteDatabase db = mLectureDB.getReadableDatabase();
            mAttendanceLectureListItemArr = mLectureDB.selectLectureList(db, isAll);
            // The database is closed before the adapter is built, so the adapter and the scroll
            // position work only from the in-memory list.
            db.close();
            // The adapter is rebuilt even for an empty result, so its listener always refers to
            // the current list.
            initAttendanceLectureListAdapter();

            // A null result from selectLectureList would throw here and fall into the catch below
            // instead of showing the empty state.
            if(mAttendanceLectureListItemArr.size() == 0) {
                mAttendanceLectureLv.setVisibility(View.GONE);
                mNoLectureRL.setVisibility(View.VISIBLE);
            } else {
                mAttendanceLectureLv.setVisibility(View.VISIBLE);
                mNoLectureRL.setVisibility(View.GONE);

                // The index is one of the list's own positions, so it can be passed to
                // setSelection unchanged.
                int position = calcNearListPosition();
                mAttendanceLectureLv.setSelection(position);
            }

        } catch (Exception e) {
            // Any failure between opening the database and scrolling is logged and the helper
            // closed, and the views keep whatever visibility they had before.
            ULog.e("[오류] 수업목록 설정 실패 : " + e.getMessage());
            mLectureDB.close();
        }
    }

    /**
     * Returns 0 until both the views are bound and a list has been loaded; after that it returns
     * the row count, headers and other item kinds included.
     */
    public int getLectureCount(){
        if(mAttendanceLectureLv != null && mAttendanceLectureListItemArr != null){
            return mAttendanceLectureListItemArr.size();
        }
        return 0;
    }

    /**
     * Applies the state a finished dialog reports to every item with the same lecture, class
     * number and week, then stores it through updateAttendState. Example: requestType 2, stateCd 3
     * on lecture 10, class 1, week 5 sets state_cd_middle to "3" on each matching item.
     */
    private void setChangeAttendBtnState(int lectureNo, int requestType, int stateCd, int curClassNum, int curWeek){
        String attendTypeCheck = UserInformation.getInstance(getContext()).getNewUnivVersionUserYN();
        // An "N" flag, in any letter case, skips both the in-memory update and the database write.
        if(attendTypeCheck.equalsIgnoreCase("N")){
            return;
        }

        if(mAttendanceLectureListItemArr != null && mAttendanceLectureListItemArr.size() > 0) {
            for (int i = 0; i < mAttendanceLectureListItemArr.size(); i++) {
                if(mAttendanceLectureListItemArr.get(i) instanceof AttendanceLectureItem) {
                    AttendanceLectureItem item = (AttendanceLectureItem) mAttendanceLectureListItemArr.get(i);
                    // A match needs all three keys, so the same lecture in another class period or
                    // week is left alone. Every match is updated, not just the first.
                    if (item.lecture_no == lectureNo && item.class_no == curClassNum && item.cur_week == curWeek) {
                        // Types 1 and 4 both write state_cd_attend, because the auth-code request
                        // records the same field as the start check. Any other type is logged and
                        // changes no field.
                        switch (requestType) {
                            case 1:
                                item.state_cd_attend = String.valueOf(stateCd);
                                break;

                            case 2:
                                item.state_cd_middle = String.valueOf(stateCd);
                                break;

                            case 3:
                                item.state_cd_leave = String.valueOf(stateCd);
                                break;

                            case 4:
                                item.state_cd_attend = String.valueOf(stateCd);
                                break;

                            default:
                                ULog.e("출석 상태 기록 실패, attendRequestType : " + requestType);
                                break;
                        }

                        // Runs once for each matching item, and also when the type was unknown, so
                        // the list redraws even if nothing changed.
                        mAttendanceLectureListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // The write happens even when no in-memory item matched, and it replaces mLectureDB with a
        // new helper.
        mLectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        SQLiteDatabase db = mLectureDB.getWritableDatabase();
        // The raw request type is passed on; how it picks a column is decided inside the helper.
        mLectureDB.updateAttendState(db, lectureNo, requestType, stateCd, curClassNum, curWeek);
        db.close();
    }

    /**
     * Returns the index of the attendance item whose end time today is the soonest one still
     * ahead, or 0 when none is. Example: at 10:15 with end times "10:00", "10:50" and "12:00" at
     * indices 1, 2 and 3, index 1 has passed, index 2 is 35 minutes away and index 3 is 105
     * minutes away, so the result is 2.
     */
    private int calcNearListPosition() {
        int position = 0;

        if(mAttendanceLectureListItemArr != null && mAttendanceLectureListItemArr.size() > 0) {
            Calendar now_cal = Calendar.getInstance();
            now_cal.setTime(new Date());
            // Seconds are cleared here and on each end time, so both sides are compared at minute
            // precision.
            now_cal.set(Calendar.SECOND, 0);
            Date now = new Date(now_cal.getTimeInMillis());

            // 시간 비교 처리
            long nearestInterval = Long.MAX_VALUE;
            // Rows that are not AttendanceLectureItem are skipped. Because the test below is
            // strict, a tie keeps the earlier index.
            for (int j = 0; j < mAttendanceLectureListItemArr.size(); j++) {
                if(mAttendanceLectureListItemArr.get(j) instanceof AttendanceLectureItem) {
                    AttendanceLectureItem outItem = (AttendanceLectureItem) mAttendanceLectureListItemArr.get(j);

                    // Rows with no end time are never chosen. A missing minute part, or a part that
                    // is empty or not all digits, skips the row rather than failing.
                    if(!TextUtils.isEmpty(outItem.end_time) && outItem.end_time.split(":").length > 1) {
                        String _hour = outItem.end_time.split(":")[0];
                        String _minute = outItem.end_time.split(":")[1];

                        if(TextUtils.isEmpty(_hour) || !TextUtils.isDigitsOnly(_hour)){
                            continue;
                        }

                        if(TextUtils.isEmpty(_minute) || !TextUtils.isDigitsOnly(_minute)){
                            continue;
                        }

                        // The end time is set on today's date. Calendar is lenient by default, so
                        // an hour such as 25 rolls over into the next day instead of failing.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(outItem.end_time.split(":")[0]));
                        cal.set(Calendar.MINUTE, Integer.parseInt(outItem.end_time.split(":")[1]));
                        cal.set(Calendar.SECOND, 0);

                        Date comparedDate = new Date(cal.getTimeInMillis());

                        // End times equal to or before now are ignored, so a list where every
                        // lecture has ended falls back to position 0.
                        if (now.before(comparedDate)) {
                            long interval = comparedDate.getTime() - now.getTime();
                            if (interval < nearestInterval) {
                                nearestInterval = interval;
                                position = j;
                            }
                        }
                    }
                }
            }
        }

        return position;
    }

    /**
     * Builds a new adapter over the current list and wires its two events. Opening a block only
     * speaks, while an attendance request opens a dialog whose finish callback feeds
     * setChangeAttendBtnState. The adapter is attached last, so the listener is in place before
     * any row can fire.
     */
    private void initAttendanceLectureListAdapter() {
        mAttendanceLectureListAdapter = new AttendanceLectureListAdapter(getContext(), mAttendanceLectureListItemArr);
        mAttendanceLectureListAdapter.setOnAttendEventListener(new AttendanceLectureListAdapter.OnAttendEventListener() {
            @Override
            public void onOpenAttendBlock(AttendanceLectureItem item) {
                // The spoken text fills the curriculum name into a format resource.
                say(String.format(getResources().getString(R.string.tts_open_attend_block), item.curriculum_nm));
            }

            // Lecture types 3 and 6 are refused with speech and a toast before any dialog opens.
            // Types 1 to 3 open AttendanceCheckingDialog with the matching button label, and type
            // 4 opens the auth-code flow. Any other type does nothing, because the switch has no
            // default.
            @Override
            public void onRequestAttend(int attendRequetType, final AttendanceLectureItem item) {
                //type 1 : 출석 시작, 2 : 중간, 3 : 종료, 4 : 인증코드
                if(item.lecture_type == 3 || item.lecture_type == 6) {      //쉬는시도 제한
                    say(getString(R.string.cannot_attend_in_rest_tag));
                    Toast.makeText(getContext(), getString(R.string.cannot_attend_in_rest_tag), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shared by cases 1 to 3; each case creates its own instance.
                AttendanceCheckingDialog dialog;
                switch (attendRequetType){
                    case 1:
                        say(item.curriculum_nm + getResources().getString(R.string.tts_try_first_attend));
                        String firstBtnTxt = getString(R.string.attendant_first_btn);

                        dialog = new AttendanceCheckingDialog(getContext(), firstBtnTxt, item, attendRequetType);
                        // Not cancelable, so the back key and outside touches do not dismiss it;
                        // the dialog has to close itself.
                        dialog.setCancelable(false);
                        dialog.setOnAttendResultListener(new AttendanceCheckingDialog.OnAttendResultListener() {
                            @Override
                            public void onAttendResult(int resultCode, String stateMsg) {
                                say(stateMsg);
                            }

                            @Override
                            public void onAttendProcFinish(int lectureNo, int requestType, int stateCode, int curClassNum, int curWeek) {
                                ULog.d("출석체크 완료, lno : " + lectureNo + " attendType : " + stateCode);
                                // The request type reported by the dialog, not the one it was
                                // opened with, decides which state field setChangeAttendBtnState
                                // writes.
                                setChangeAttendBtnState(lectureNo, requestType ,stateCode, curClassNum, curWeek);
                            }
                        });
                        // The dialog is shown only while the hosting activity is not finishing.
                        if(!getActivity().isFinishing()  && !dialog.isShowing()){
                            dialog.show();
                        }
                        break;

                    case 2:
                        // Same flow as case 1, with the midway speech and button text.
                        say(item.curriculum_nm + getResources().getString(R.string.tts_try_half_attend));
                        String halfBtnTxt = getString(R.string.attendant_half_btn);

                        dialog = new AttendanceCheckingDialog(getContext(), halfBtnTxt, item, attendRequetType);
                        dialog.setCancelable(false);
                        dialog.setOnAttendResultListener(new AttendanceCheckingDialog.OnAttendResultListener() {
                            @Override
                            public void onAttendResult(int resultCode, String stateMsg) {
                                say(stateMsg);
                            }

                            @Override
                            public void onAttendProcFinish(int lectureNo, int requestType, int stateCode, int curClassNum, int curWeek) {
                                ULog.d("출석체크 완료, lno : " + lectureNo + " attendType : " + stateCode);
                                setChangeAttendBtnState(lectureNo, requestType ,stateCode, curClassNum, curWeek);
                            }
                        });
                        if(!getActivity().isFinishing()  && !dialog.isShowing()){
                            dialog.show();
                        }
                        break;

                    case 3:
                        // Same flow as case 1, with the ending speech and button text.
                        say(item.curriculum_nm + getResources().getString(R.string.tts_try_end_attend));
                        String finishBtnTxt = getString(R.string.attendant_end_btn);

                        dialog = new AttendanceCheckingDialog(getContext(), finishBtnTxt, item, attendRequetType);
                        dialog.setCancelable(false);
                        dialog.setOnAttendResultListener(new AttendanceCheckingDialog.OnAttendResultListener() {
                            @Override
                            public void onAttendResult(int resultCode, String stateMsg) {
                                say(stateMsg);
                            }

                            @Override
                            public void onAttendProcFinish(int lectureNo, int requestType, int stateCode, int curClassNum, int curWeek) {
                                ULog.d("출석체크 완료, lno : " + lectureNo + " attendType : " + stateCode);
                                setChangeAttendBtnState(lectureNo, requestType ,stateCode, curClassNum, curWeek);
                            }
                        });
                        if(!getActivity().isFinishing()  && !dialog.isShowing()){
                            dialog.show();
                        }
                        break;

                    case 4:
                        say(item.curriculum_nm + getResources().getString(R.string.tts_try_auth_attend));
                        // A "Y" flag, in any letter case, opens a three-button chooser: positive
                        // opens the auth-code dialog with request type 1, negative with 2 and
                        // neutral with 3. Any other value, empty included, opens it directly with
                        // type 4.
                        String proNativeYN = UniversityInformation.getInstance(getContext()).getProNativeYN();
                        if(!TextUtils.isEmpty(proNativeYN) && proNativeYN.equalsIgnoreCase("Y")){
                            ULog.e("Native 교수앱을 사용하는 학교이다.");

                            AlertDialog.Builder authDialog = new AlertDialog.Builder(getContext());
                            authDialog.setTitle(getString(R.string.attendant_authcode_btn));
                            authDialog.setMessage(getString(R.string.msg_select_auth_type));

                            authDialog.setPositiveButton(getString(R.string.auth_type_attend), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Built with request type 1, the start check, which
                                    // setChangeAttendBtnState maps to state_cd_attend if the
                                    // dialog reports it back.
                                    AuthCodeCheckingDialog dialog = new AuthCodeCheckingDialog(getContext(), getString(R.string.attendant_authcode_long_btn), item, 1);
                                    dialog.setOnAttendResultListener(new AuthCodeCheckingDialog.OnAttendResultListener() {
                                        @Override
                                        public void onAttendResult(int resultCode, String stateMsg) {
                                            say(stateMsg);
                                        }

                                        @Override
                                        public void onAttendProcFinish(int lectureNo, int requestType, int stateCode, int curClassNum, int curWeek) {
                                            ULog.d("출석체크 완료, lno : " + lectureNo + " attendType : " + stateCode);
                                            setChangeAttendBtnState(lectureNo, requestType, stateCode, curClassNum, curWeek);
                                        }
                                    });
                                    // Cancelling only speaks the OK string; no state is changed.
                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            say(getResources().getString(R.string.ok));
                                        }
                                    });
                                    if(!getActivity().isFinishing() && !dialog.isShowing()){
                                        dialog.show();
                                    }
                                }
                            });

                            authDialog.setNegativeButton(getString(R.string.auth_type_half), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Built with request type 2, which maps to state_cd_middle
                                    // when it is reported back.
                                    AuthCodeCheckingDialog dialog = new AuthCodeCheckingDialog(getContext(), getString(R.string.attendant_authcode_long_btn), item, 2);
                                    dialog.setOnAttendResultListener(new AuthCodeCheckingDialog.OnAttendResultListener() {
                                        @Override
                                        public void onAttendResult(int resultCode, String stateMsg) {
                                            say(stateMsg);
                                        }

                                        @Override
                                        public void onAttendProcFinish(int lectureNo, int requestType, int stateCode, int curClassNum, int curWeek) {
                                            ULog.d("중간출석체크 완료, lno : " + lectureNo + " attendType : " + stateCode);
                                            setChangeAttendBtnState(lectureNo, requestType, stateCode, curClassNum, curWeek);
                                        }
                                    });
                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            say(getResources().getString(R.string.ok));
                                        }
                                    });
                                    if(!getActivity().isFinishing() && !dialog.isShowing()){
                                        dialog.show();
                                    }
                                }
                            });

                            authDialog.setNeutralButton(getString(R.string.auth_type_end), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Built with request type 3, which maps to state_cd_leave when
                                    // it is reported back.
                                    AuthCodeCheckingDialog dialog = new AuthCodeCheckingDialog(getContext(), getString(R.string.attendant_authcode_long_btn), item, 3);
                                    dialog.setOnAttendResultListener(new AuthCodeCheckingDialog.OnAttendResultListener() {
                                        @Override
                                        public void onAttendResult(int resultCode, String stateMsg) {
                                            say(stateMsg);
                                        }

                                        @Override
                                        public void onAttendProcFinish(int lectureNo, int requestType, int stateCode, int curClassNum, int curWeek) {
                                            ULog.d("중간출석체크 완료, lno : " + lectureNo + " attendType : " + stateCode);
                                            setChangeAttendBtnState(lectureNo, requestType, stateCode, curClassNum, curWeek);
                                        }
                                    });
                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            say(getResources().getString(R.string.ok));
                                        }
                                    });
                                    if(!getActivity().isFinishing() && !dialog.isShowing()){
                                        dialog.show();
                                    }
                                }
                            });

                            // Unlike the other dialogs there is no isShowing check, because the
                            // builder creates a new dialog on each show.
                            if(!getActivity().isFinishing()){
                                authDialog.show();
                            }
                        }else {
                            ULog.e("Native 교수앱을 사용하는 학교가 아니다.");
                            // Type 4 is passed on unchanged; if the dialog reports 4,
                            // setChangeAttendBtnState stores it in state_cd_attend, as it does for
                            // type 1.
                            AuthCodeCheckingDialog authCodeDialog = new AuthCodeCheckingDialog(getContext(), getString(R.string.attendant_authcode_long_btn), item, attendRequetType);
                            authCodeDialog.setOnAttendResultListener(new AuthCodeCheckingDialog.OnAttendResultListener() {
                                @Override
                                public void onAttendResult(int resultCode, String stateMsg) {
                                    say(stateMsg);
                                }

                                @Override
                                public void onAttendProcFinish(int lectureNo, int requestType, int stateCode, int curClassNum, int curWeek) {
                                    ULog.d("출석체크 완료, lno : " + lectureNo + " attendType : " + stateCode);
                                    setChangeAttendBtnState(lectureNo, requestType ,stateCode, curClassNum, curWeek);
                                }
                            });
                            authCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    say(getResources().getString(R.string.ok));
                                }
                            });
                            if(!getActivity().isFinishing()  && !authCodeDialog.isShowing()){
                                authCodeDialog.show();
                            }
                        }
                        break;
                }
            }
        });
        mAttendanceLectureLv.setAdapter(mAttendanceLectureListAdapter);
    }

}
