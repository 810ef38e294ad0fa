/*
 * onCreate wraps the layout, attaches AttendanceCheckFragment at once and starts
 * BackgroundAttendService; every onResume then calls loadLectureList. Today's date string is
 * compared with Setting's last update date, and only a result of 1 or 2 stores the lectures in
 * lecture.sqlite and sets that date. After that, no further request is made that day. On every
 * path except a rejected token, the fragment then redraws from the stored list in the mode the
 * all-lectures toggle selects. A rejected token clears the user and sends the app back to
 * registration.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_gangdong.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Fragment.AttendanceCheckFragment;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Service.BackgroundAttendService;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.AttendanceLectureItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 홈 화면: 수업 목록 (AttendanceCheckFragment)
 * 오늘 받은 목록이 없으면 서버에서 수업 목록을 받아 lecture.sqlite에 저장한 뒤 보여준다.
 */
public class AttendanceCheckActivity extends BaseFragmentActivity {

    /**
     * Volley's DefaultRetryPolicy adds timeout times backoff on each retry, so with one retry and
     * backoff 1.0 the first try waits 10,000 ms and the second 20,000 ms.
     */
    private final int SOCKET_TIMEOUT = 10 * 1000;

    private AttendanceCheckFragment mAttendanceCheckFragment;
    private ToggleButton mShowAllTb;
    /**
     * One queue per activity, made in onCreate and stopped in onDestroy.
     */
    private RequestQueue mRequestQueue;

    @Override
    protected void onDestroy() {
        // Stops the dispatcher threads that Volley.newRequestQueue started for this activity.
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_check_activity);
        setBlueTitleBarText(getString(R.string.menu_attendance));

        mRequestQueue = Volley.newRequestQueue(this);

        mAttendanceCheckFragment = new AttendanceCheckFragment();
        // commitNow attaches the fragment synchronously, so it already exists when onResume calls
        // setList.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.attendance_check_fragment_fl, mAttendanceCheckFragment).commitNow();

        // 오늘 수업 / 전체 수업 전환
        mShowAllTb = (ToggleButton) findViewById(R.id.attendance_check_all_tb);
        mShowAllTb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching only redraws the fragment from stored data; no server request is made.
                mAttendanceCheckFragment.setList(isChecked);
            }
        });

        // 백그라운드 비컨 검색 서비스
        startService(new Intent(this, BackgroundAttendService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen, so a day change while the app was in the
        // background leads to a new request.
        loadLectureList();
    }

    /**
     * 오늘 이미 받은 목록이면 DB의 목록을, 아니면 서버에서 새로 받아 보여준다.
     */
    private void loadLectureList() {
        // The local date as eight digits, year then month then day. The stored date equals it only
        // on the same calendar day, and a null stored date never does.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (today.equals(Setting.getInstance(getContext()).getLastUpdateDate())) {
            mAttendanceCheckFragment.setList(mShowAllTb.isChecked());
        } else {
            requestLectureList(today);
        }
    }

    private void requestLectureList(final String today) {
        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();

        // Volley delivers both listeners on the main thread, so they may touch the views and the
        // fragment.
        StringRequest request = new StringRequest(Request.Method.POST, universityUrl + "/sacApp2/lectureList.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing or non-numeric result gives 0 and takes the error branch; a result
                    // other than 0, 1 or 2 matches no case and only redraws.
                    int result = obj.optInt("result");
                    switch (result) {
                        case 1:
                            // The date is set only after saving, so a save that throws leaves the
                            // date unchanged and the next resume asks again.
                            saveLectureList(obj.optJSONArray("value"));
                            Setting.getInstance(getContext()).setLastUpdateDate(today);
                            break;

                        case 2:
                            // 수업 없음
                            saveLectureList(null);
                            // Result 2 saves an empty list through saveLectureList(null) and still
                            // marks the day as fetched.
                            Setting.getInstance(getContext()).setLastUpdateDate(today);
                            break;

                        case 0:
                            String msg = obj.optString("value");
                            // Both messages mean the stored login no longer works; return skips
                            // the redraw because tokenInvalidProc finishes the activity.
                            if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                tokenInvalidProc();
                                return;
                            }
                            // Other error messages are mapped by CommonUtil to a text resource for
                            // the toast; the date is not set, so the next resume retries.
                            Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(msg, getContext()), Toast.LENGTH_SHORT).show();
                            ULog.e("[오류] 수업목록 통신 실패 , msg : " + msg);
                            break;
                    }
                } catch (Exception e) {
                    // Any parse or database failure is only logged, and the stored list is shown
                    // below.
                    ULog.e("[오류] 수업목록 처리 실패 : " + e.getMessage());
                }
                mAttendanceCheckFragment.setList(mShowAllTb.isChecked());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If TTS is not yet ready, BaseFragmentActivity holds the spoken message until it
                // is.
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                // 저장되어 있던 목록을 보여준다.
                mAttendanceCheckFragment.setList(mShowAllTb.isChecked());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body, so the token is read at
                // send time.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f));
        mRequestQueue.add(request);
    }

    /**
     * 받은 수업 목록으로 lecture.sqlite의 수업을 바꾼다.
     */
    private void saveLectureList(JSONArray value) {
        ArrayList<AttendanceLectureItem> lectures = new ArrayList<>();
        // A null array gives zero rounds and an empty list.
        for (int i = 0; value != null && i < value.length(); i++) {
            JSONObject o = value.optJSONObject(i);
            AttendanceLectureItem item = new AttendanceLectureItem();
            // org.json's opt getters return 0 for a missing number and an empty string for a
            // missing text, so a missing field does not throw.
            item.lecture_no = o.optInt("lecture_no");
            item.class_no = o.optInt("class_no");
            item.cur_week = o.optInt("cur_week");
            item.lecture_type = o.optInt("lecture_type");
            item.lecture_date = o.optString("lecture_date");
            item.curriculum_nm = o.optString("curriculum_nm");
            item.room_cd = o.optString("room_cd");
            item.room_nm = o.optString("room_nm");
            item.start_time = o.optString("start_time");
            item.end_time = o.optString("end_time");
            item.attend_use_yn = o.optString("attend_use_yn");
            item.ap_type = o.optString("ap_type");
            item.out_check_yn = o.optString("out_check_yn");
            item.attend_smin = o.optString("attend_smin");
            item.attend_emin = o.optString("attend_emin");
            item.later_min = o.optString("later_min");
            item.out_smin = o.optString("out_smin");
            item.out_emin = o.optString("out_emin");
            item.local_name = LectureSQLiteHelper.splitList(o.optString("local_name"));
            item.b_maddr = LectureSQLiteHelper.splitList(o.optString("b_maddr"));
            item.state_cd_attend = o.optString("state_cd_attend");
            item.state_cd_middle = o.optString("state_cd_middle");
            item.state_cd_leave = o.optString("state_cd_leave");
            lectures.add(item);
        }

        // The database version comes from the db_version string resource and must parse as an
        // integer; the helper and database are opened and closed on each save.
        LectureSQLiteHelper helper = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.replaceLectureList(db, lectures);
        db.close();
        helper.close();
        ULog.i("수업 목록 저장 : " + lectures.size());
    }

    /**
     * 토큰 만료: 사용자 정보와 수업 갱신 날짜를 지우고 학생 등록 화면으로
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));

        // Clearing the last update date makes the list download again after the next registration.
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the task, so Back from registration
        // cannot return to a screen of the rejected login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
