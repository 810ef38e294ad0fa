/*
 * Collects a student number and password and posts them to registStud.do with the stored Android
 * ID, a root flag and the locale. On result 1 the returned token and user fields are stored in
 * UserInformation and the app restarts from IntroActivity in a fresh task. Any other result code
 * is turned into a message that is spoken and shown as a toast; network errors do the same with a
 * generic message. The button handler checks the input before calling requestRegistStudent.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

import java.util.HashMap;
import java.util.Map;

/**
 * 학생 등록 화면: 학번과 비밀번호를 단말 식별값과 함께 보내고, 성공하면 사용자 정보를 저장한 뒤 인트로부터 다시 시작한다.
 */
public class RegistStudActivity extends BaseFragmentActivity {

    private EditText mStudentNumberEt;
    private EditText mPasswordEt;
    private RequestQueue mRequestQueue;

    @Override
    protected void onDestroy() {
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_stud);
        setBlueTitleBarText(getString(R.string.regist_stud_title));

        mRequestQueue = Volley.newRequestQueue(this);
        mStudentNumberEt = (EditText) findViewById(R.id.regist_stud_number_et);
        mPasswordEt = (EditText) findViewById(R.id.regist_stud_password_et);
        Button registBtn = (Button) findViewById(R.id.regist_stud_btn);
        registBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The student number is trimmed but the password is not, so spaces in the password
                // are sent as typed.
                String studentNumber = mStudentNumberEt.getText().toString().trim();
                String password = mPasswordEt.getText().toString();
                // If either field is empty, a prompt is spoken and shown and no request is sent.
                if (TextUtils.isEmpty(studentNumber) || TextUtils.isEmpty(password)) {
                    say(getString(R.string.regist_stud_input_empty));
                    Toast.makeText(getContext(), getString(R.string.regist_stud_input_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                requestRegistStudent(studentNumber, password);
            }
        });
        // Announces the screen title aloud when it opens.
        say(getString(R.string.regist_stud_title));
    }

    private void requestRegistStudent(final String studentNumber, final String password) {
        String url = UniversityInformation.getInstance(this).getUniversityUrl() + "/sacApp2/registStud.do";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // optInt returns 0 when "result" is missing, so such a response takes the
                    // message branch.
                    if (obj.optInt("result") == 1) {
                        // getJSONObject throws if "value" is missing or not an object; the catch
                        // below only logs it, so nothing is stored and nothing is shown.
                        JSONObject userInfoObj = obj.getJSONObject("value");
                        UserInformation userInformation = UserInformation.getInstance(getContext());
                        userInformation.setToken(userInfoObj.optString("token"));
                        userInformation.setRole(userInfoObj.optString("role"));
                        userInformation.setUserID(userInfoObj.optString("user_id"));
                        userInformation.setsNumber(userInfoObj.optString("user_no"));
                        userInformation.setStudentName(userInfoObj.optString("user_nm"));
                        userInformation.setCarrierCheck(userInfoObj.optString("carrier_check"));
                        ULog.i("학생 등록 성공, 인트로부터 다시 시작");

                        // After the user data is stored, the task is cleared and the app restarts
                        // at the intro screen, so this screen and everything under it are gone.
                        Intent intent = new Intent(getContext(), IntroActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        String message = CommonUtil.getResultMsgResFromResultString(obj.optString("value"), getContext());
                        say(message);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    ULog.e("[오류] 학생 등록 응답 처리 실패 : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", studentNumber);
                params.put("password", password);
                // The Android ID stored in Setting is the device identifier sent with the
                // registration.
                params.put("mobile_addr", Setting.getInstance(getContext()).getAndroidID());
                params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        // 10 s timeout and zero retries, so each click sends the registration POST at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }
}
