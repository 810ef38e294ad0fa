/*
 * Sends the NFC reader's MAC, tag data and type from the launching intent to the university
 * server's nfcAttendCheck.do endpoint, along with the stored token, a root flag and the device
 * locale, then shows and speaks the outcome. onCreate and onNewIntent both pass their intent to
 * requestNfcAttending. That method resets the result views to an in-request state and queues the
 * POST. The response listener switches on the JSON result code and calls showAttendResult or
 * showFailedResult. Both fill the same five views. All requests share the one Volley queue, which
 * is built in onCreate and stopped in onDestroy.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * NFC 출석
 * IntroActivity 가 넘겨준 NFC 정보(MAC, 태그 데이터, 타입)를 서버로 보내고 출석 결과를 보여준다.
 * CLEAR_TOP|SINGLE_TOP 으로 열리므로 이 화면이 떠 있을 때의 새 태그는 onNewIntent 로 들어온다.
 */
public class NFCAttendanceActivity extends BaseFragmentActivity {

    private ImageView mResultIconIv;
    private TextView mLectureNameTv, mAttendTimeTv, mAttendStateTv, mAttendResultMsgTv;

    /**
     * Built in onCreate and used for every tag read while this screen is open; onDestroy stops it
     * before the activity is torn down.
     */
    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;
    /**
     * Each attempt waits 10 s for the socket, using Volley's default retry count and backoff
     * multiplier.
     */
    protected final int SOCKET_TIMEOUT = 10 * 1000;

    @Override
    protected void onDestroy() {
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_attendance);
        setBlueTitleBarText(getString(R.string.nfc_attendance_title));

        mResultIconIv = (ImageView) findViewById(R.id.nfc_attendance_result_iv);
        mLectureNameTv = (TextView) findViewById(R.id.nfc_attendance_result_lecture_nm_tv);
        mAttendTimeTv = (TextView) findViewById(R.id.nfc_attendance_result_time_tv);
        mAttendStateTv = (TextView) findViewById(R.id.nfc_attendance_result_state_tv);
        mAttendResultMsgTv = (TextView) findViewById(R.id.nfc_attendance_result_message_tv);

        mRequestQueue = Volley.newRequestQueue(getContext());
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The first tag arrives with the intent that opened the screen; later tags arrive through
        // onNewIntent.
        requestNfcAttending(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means any later getIntent call sees the newest tag, not the
        // one that first opened the screen.
        setIntent(intent);
        requestNfcAttending(intent);
    }

    /**
     * NFC 출석 서버 전송
     */
    private void requestNfcAttending(Intent intent) {
        // Any of the three extras may be missing; getParams sends a missing one as an empty
        // string.
        final String nfcMac = intent.getStringExtra("NFC_MAC");
        final String nfcTag = intent.getStringExtra("NFC_TAG");
        final String nfcType = intent.getStringExtra("NFC_TYPE");
        ULog.i("NFC 출석 요청, MAC : " + nfcMac + " TAG : " + nfcTag + " TYPE : " + nfcType);

        // Clears the previous result so the earlier lecture's name, time and state don't stay
        // visible while the new request is pending.
        mResultIconIv.setImageResource(R.drawable.check_gray);
        mLectureNameTv.setText("");
        mAttendTimeTv.setText("");
        mAttendStateTv.setText("");
        mAttendResultMsgTv.setText(getString(R.string.nfc_attendance_in_request));

        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        StringRequest request = new StringRequest(Request.Method.POST, universityUrl + "/sacApp2/nfcAttendCheck.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responseNfcAttending : " + response);
                    // An empty body updates nothing, so the in-request message stays on screen.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject obj = new JSONObject(response);

                        // optInt returns 0 when "result" is missing or not a number, so such a
                        // response takes the failure branch; any code other than 0, 1 or 2 leaves
                        // the views untouched.
                        switch (obj.optInt("result")) {
                            case 0:
                                // 실패
                                String errorString = obj.optString("value");
                                // When the server rejects the token, the stored user data is wiped
                                // and the registration screen opens in a new task with the old one
                                // cleared, so Back cannot return here.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(errorString)) {
                                    Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(errorString, getContext()), Toast.LENGTH_SHORT).show();
                                    UserInformation.getInstance(getContext()).clearData();
                                    Intent signupIntent = new Intent(getContext(), RegistStudActivity.class);
                                    signupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(signupIntent);
                                    finish();
                                } else {
                                    showFailedResult(obj.optString("curriculum_nm"), CommonUtil.getResultMsgResFromResultString(errorString, getContext()));
                                }
                                break;
                            case 1:
                                // 출석 성공: 홈 화면이 수업 목록을 다시 받도록 업데이트 날짜 clear
                                Setting.getInstance(getContext()).setLastUpdateDate(null);
                                // attend_type selects the icon and the state text, and "value" is
                                // a result code that is turned into a localized message.
                                showAttendResult(obj.optString("curriculum_nm"), obj.optInt("attend_type"), obj.optString("value"), obj.optString("attend_time"));
                                break;
                            case 2:
                                // 출석 실패
                                showFailedResult(obj.optString("curriculum_nm"), CommonUtil.getResultMsgResFromResultString(obj.optString("value"), getContext()));
                                break;
                        }
                    }
                } catch (Exception e) {
                    // JSON errors are only logged, so the in-request message stays on screen.
                    ULog.e("[오류] NFC 출석 응답 처리 실패 : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ULog.e("NFC 출석 네트워크 에러 : " + error.getMessage());
                // A network failure gives no lecture name, so the lecture field is left blank.
                showFailedResult("", getString(R.string.network_error));
            }
        }) {
            // Volley calls this when it builds the POST body, so the token is read at send time,
            // not when the request is queued.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("nfc_mac", nfcMac == null ? "" : nfcMac);
                params.put("nfc_tag", nfcTag == null ? "" : nfcTag);
                params.put("nfc_type", nfcType == null ? "" : nfcType);
                // Sends the root check result as "Y" or "N".
                params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };

        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * 출석 결과 표시 (수업명, 시간, 상태, 메시지, 아이콘) 후 음성 안내
     */
    private void showAttendResult(String lectureName, int attendResult, String resultCode, String attendTime) {
        // The icon and the state text both come from the same numeric attend_type.
        mResultIconIv.setImageResource(CommonUtil.getAttendResultIconRes(attendResult));

        mLectureNameTv.setText(lectureName);

        mAttendTimeTv.setText(CommonUtil.getAttendTimeText(attendTime));

        String attendState = CommonUtil.getStringFromAttendCode(getContext(), attendResult);
        String resultMessage = CommonUtil.getResultMsgResFromResultString(resultCode, getContext());

        mAttendStateTv.setText(attendState);
        // The leading newline puts the message on the line below the attendance state.
        mAttendResultMsgTv.setText("\n" + resultMessage);

        // The spoken text joins name, state and message with single spaces; with an empty lecture
        // name it starts with a space.
        say(lectureName + " " + attendState + " " + resultMessage);
    }

    /**
     * 실패 결과 표시 (시간은 현재 시각) 후 음성 안내
     */
    private void showFailedResult(String lectureName, String message) {
        mResultIconIv.setImageResource(R.drawable.x_red);
        mLectureNameTv.setText(lectureName);
        // A failure carries no server time, so the device clock at display time is shown,
        // formatted with the default locale and time zone.
        mAttendTimeTv.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        mAttendStateTv.setText(getString(R.string.error_failed_to_attendance));
        mAttendResultMsgTv.setText("\n" + message);

        say(getString(R.string.error_failed_to_attendance) + " " + message);
    }
}
