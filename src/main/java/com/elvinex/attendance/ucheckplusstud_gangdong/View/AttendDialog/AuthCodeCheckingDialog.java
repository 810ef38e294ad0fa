/*
 * Takes an authentication code for one lecture, sends it with an attendance request to the
 * university server, and shows the outcome without any beacon scan. The dialog uses one layout
 * with three scenes: input, progress and result. Pressing send with a non-empty code switches from
 * input to progress and calls requestAttending. Its Volley callbacks end in
 * completeAttendProcessing on success or in setPopupData on failure, and both switch to the result
 * scene. The optional OnAttendResultListener is told of each result that reaches those two
 * methods. The memo string built in the constructor is encrypted into the request's memo parameter
 * when getParams builds the body.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.AttendanceLectureItem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 인증코드 출석 다이얼로그
 *
 * 1. 수업과 인증코드 입력란을 보여 준다.
 * 2. 입력한 인증코드와 함께 출석 요청을 서버로 전송한다. (비컨 검색 없음)
 * 3. 결과(아이콘, 수업, 시간, 상태, 메시지)를 보여 주고 리스너로 알린다.
 */
public class AuthCodeCheckingDialog extends BaseRequestableDialog {

    private TextView                mTitleTv, mInputLectureNameTv, mLectureNameTv, mAttendTimeTv, mAttendStateTv, mAttendResultMsgTv;
    private LinearLayout            mInputSceneLL, mProgressSceneLL, mResultSceneLL;
    private EditText                mAuthCodeEt;
    private ImageView               mResultIconIv;
    private Button                  mSendBtn, mCancelBtn, mConfirmBtn;
    private String                  mTitle;
    /**
     * Supplies both the text shown on every scene (curriculum_nm) and most request parameters
     * (lecture_no, class_no, room_cd, cur_week, lecture_type), so it must be non-null before the
     * constructor builds mMemo.
     */
    private AttendanceLectureItem   mLectureItem;
    /**
     * Sent unchanged as attend_request_type and handed back as requestType in onAttendProcFinish.
     */
    private int                     mAttendType;
    private String                  mMemo;
    /**
     * Kept apart from getContext() because the token-error path starts the registration activity
     * from it and casts it to Activity to finish it.
     */
    private Context                 mContext;

    /**
     * Null until setOnAttendResultListener is called, and each callback checks for null, so
     * results that arrive before a listener is set are not reported.
     */
    private OnAttendResultListener  mListener;

    public AuthCodeCheckingDialog(Context context, String title, AttendanceLectureItem lectureItem, int attendType) {
        super(context);
        // requestWindowFeature has to run before setContentView, which init() calls last, or
        // Android throws; that is why it comes before init().
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext        = context;
        mTitle          = title;
        mAttendType     = attendType;
        mLectureItem    = lectureItem;

        // The memo is a plain concatenation with no separators, for example user ID "s1", Android
        // ID "ab", lecture_no 12 and class_no 3 give "s1ab123"; it is encrypted only later, inside
        // getParams.
        mMemo           = UserInformation.getInstance(getContext()).getUserID() + Setting.getInstance(getContext()).getAndroidID() + String.valueOf(mLectureItem.lecture_no) + String.valueOf(mLectureItem.class_no);

        this.init();
    }

    public void setOnAttendResultListener(OnAttendResultListener listener) {
        mListener = listener;
    }

    private void init() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.auth_code_checking_dialog, null);

        mTitleTv            = (TextView) layout.findViewById(R.id.auth_code_dialog_title_tv);
        mInputLectureNameTv = (TextView) layout.findViewById(R.id.auth_code_dialog_lecture_nm_tv);
        mAuthCodeEt         = (EditText) layout.findViewById(R.id.auth_code_dialog_input_et);
        mSendBtn            = (Button) layout.findViewById(R.id.auth_code_dialog_send_btn);
        mCancelBtn          = (Button) layout.findViewById(R.id.auth_code_dialog_cancel_btn);
        mInputSceneLL       = (LinearLayout) layout.findViewById(R.id.auth_code_dialog_input_ll);
        mProgressSceneLL    = (LinearLayout) layout.findViewById(R.id.auth_code_dialog_process_ll);
        mResultSceneLL      = (LinearLayout) layout.findViewById(R.id.auth_code_dialog_result_ll);
        mResultIconIv       = (ImageView) layout.findViewById(R.id.auth_code_dialog_result_iv);
        mLectureNameTv      = (TextView) layout.findViewById(R.id.auth_code_dialog_result_lecture_nm_tv);
        mAttendTimeTv       = (TextView) layout.findViewById(R.id.auth_code_dialog_result_time_tv);
        mAttendStateTv      = (TextView) layout.findViewById(R.id.auth_code_dialog_result_state_tv);
        mAttendResultMsgTv  = (TextView) layout.findViewById(R.id.auth_code_dialog_result_message_tv);
        mConfirmBtn         = (Button) layout.findViewById(R.id.auth_code_dialog_close_btn);

        // An empty or null title shows as an empty header rather than the text "null".
        mTitleTv.setText(TextUtils.isEmpty(mTitle) ? "" : mTitle);
        mInputLectureNameTv.setText(mLectureItem.curriculum_nm);

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming means a code made only of spaces counts as empty and never reaches the
                // server.
                String code = mAuthCodeEt.getText().toString().trim();

                // An empty code shows an alert and leaves the input scene in place, so the user
                // can type again.
                if (TextUtils.isEmpty(code)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(mContext.getString(R.string.dialog_tag));
                    builder.setMessage(mContext.getString(R.string.fingerprint_request_authcode_is_empty));
                    builder.setPositiveButton(mContext.getString(R.string.ok), null);
                    builder.show();
                } else {
                    // Switching to the progress scene before the call means the spinner is already
                    // up when the request goes out.
                    mInputSceneLL.setVisibility(View.GONE);
                    mProgressSceneLL.setVisibility(View.VISIBLE);
                    requestAttending(code);
                }
            }
        });

        // 취소는 상태를 바꾸지 않는다. (취소 리스너로 알림)
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Used on the result scene; a plain dismiss, unlike the cancel button, so the
                // cancel listener is not invoked.
                dismiss();
            }
        });

        this.setContentView(layout);
    }

    /**
     * 인증코드와 함께 출석 요청 서버 전송
     */
    private void requestAttending(final String authCode) {
        final String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();

        // Volley delivers both callbacks on the main thread by default, which is why they can
        // touch the views directly.
        StringRequest request = new StringRequest(Request.Method.POST, universityUrl + "/sacApp2/attendCheck.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responseAuthCodeAttending : " + response);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject obj = new JSONObject(response);

                        // optInt returns 0 when "result" is missing or not a number, so such a
                        // response takes the case 0 path.
                        switch (obj.optInt("result")) {
                            case 0:
                                // 실패
                                String errorstring = obj.optString("value");
                                if (!TextUtils.isEmpty(errorstring)) {
                                    // These two server values sign the user out: dismiss, a toast,
                                    // clearing stored user data, then opening registration in a
                                    // fresh task.
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(errorstring) || "error.api.incorrect_phone".equalsIgnoreCase(errorstring)) {
                                        dismiss();
                                        Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(errorstring, getContext()), Toast.LENGTH_SHORT).show();
                                        UserInformation.getInstance(getContext()).clearData();
                                        Intent sigupIntent = new Intent(getContext(), RegistStudActivity.class);
                                        // NEW_TASK with CLEAR_TASK drops the existing activity
                                        // stack, so Back cannot return to the attendance screens
                                        // after sign-out.
                                        sigupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mContext.startActivity(sigupIntent);
                                        ((Activity) mContext).finish();
                                    } else {
                                        // The state line is the failure text, a newline, then the
                                        // title in parentheses; with title "A" it ends "\n(A)",
                                        // and with no title it ends with the bare newline.
                                        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"), CommonUtil.getResultMsgResFromResultString(errorstring, getContext()));
                                    }
                                }
                                break;
                            case 1:
                                // 출석 성공
                                completeAttendProcessing(obj.optInt("attend_type"), obj.optString("value"), obj.optString("attend_time"));
                                break;
                            case 2:
                                // 출석 실패
                                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"), CommonUtil.getResultMsgResFromResultString(obj.optString("value"), getContext()));
                                break;
                        }
                    }
                } catch (Exception e) {
                    // A malformed JSON body is only logged, so the dialog keeps the scene it
                    // already had.
                    ULog.e("[오류] 인증코드 출석 응답 처리 실패 : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ULog.e("인증코드 출석 네트워크 에러 : " + error.getMessage());
                // The Volley error text is appended after "ErrorCode : "; a null message is
                // printed as "null" by string concatenation.
                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "(" + mTitle + ")"), getContext().getString(R.string.network_error) + "\nErrorCode : " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                String key;
                try {
                    // The AES key and the second encrypt argument both come from IntroInformation
                    // byte arrays decoded as UTF-8.
                    Key secretKey = AESHelper.makeKey(new String(IntroInformation.getInstance().getIntroImage2(), Charset.forName("UTF-8")));
                    ByteArrayOutputStream outAr = new ByteArrayOutputStream();
                    AESHelper.encrypt(secretKey, new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8")), mMemo.getBytes(Charset.forName("UTF-8")), outAr);

                    // Guava's base16 writes upper-case hex, so the memo parameter is twice as long
                    // as the ciphertext.
                    key = BaseEncoding.base16().encode(outAr.toByteArray());
                    outAr.close();
                } catch (Exception e) {
                    key = "1234567890abcdefghij";
                }

                params.put("lno", String.valueOf(mLectureItem.lecture_no));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("cno", String.valueOf(mLectureItem.class_no));
                params.put("memo", key);
                params.put("room_cd", mLectureItem.room_cd);
                params.put("lecture_week", String.valueOf(mLectureItem.cur_week));
                params.put("attend_request_type", String.valueOf(mAttendType));
                params.put("lecture_type", String.valueOf(mLectureItem.lecture_type));
                params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                params.put("err_date", "");
                params.put("auth_code", authCode);

                // If network info cannot be read, the parameter is left out and only a log line
                // records it; the request still goes out.
                try {
                    params.put("network_info", CommonUtil.getNetworkInfo(getContext()));
                } catch (Exception e) {
                    ULog.e("failed to found user network info");
                }

                return params;
            }
        };

        // The retry policy and request queue come from the BaseRequestableDialog base class.
        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);
    }

    /**
     * 출석 결과 처리
     */
    private void completeAttendProcessing(int attendResult, String resultCode, String attendTime) {
        showResultScene();

        mResultIconIv.setImageResource(CommonUtil.getAttendResultIconRes(attendResult));

        mLectureNameTv.setText(mLectureItem.curriculum_nm);

        mAttendTimeTv.setText(CommonUtil.getAttendTimeText(attendTime));

        // 결과 상태
        String attendState = CommonUtil.getStringFromAttendCode(getContext(), attendResult) + (TextUtils.isEmpty(mTitle) ? "" : " (" + mTitle + ")");

        // 결과 메시지
        String resultMessage = CommonUtil.getResultMsgResFromResultString(resultCode, getContext());

        mAttendStateTv.setText(attendState);
        // The leading newline gives a blank line between the state and the message, matching
        // setPopupData.
        mAttendResultMsgTv.setText("\n" + resultMessage);

        if (mListener != null) {
            mListener.onAttendResult(attendResult, mLectureItem.curriculum_nm + attendState + resultMessage);
            // Only the success path calls onAttendProcFinish, so a listener that refreshes lecture
            // state sees successful attempts only.
            mListener.onAttendProcFinish(mLectureItem.lecture_no, mAttendType, attendResult, mLectureItem.class_no, mLectureItem.cur_week);
        }
    }

    /**
     * 결과창에 데이터를 셋팅하며, 결과 내용을 콜백으로 보낸다.
     */
    private void setPopupData(int resIcon, String lectureNm, String state, String message) {
        showResultScene();

        mResultIconIv.setImageResource(resIcon);
        mLectureNameTv.setText(lectureNm);
        mAttendStateTv.setText(state);
        mAttendResultMsgTv.setText("\n" + message);
        mAttendTimeTv.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        if (mListener != null) {
            mListener.onAttendResult(-1, lectureNm + state + message);
        }
    }

    /**
     * Hides both the input and the progress scene, so it works whether it is reached from the
     * progress scene or directly.
     */
    private void showResultScene() {
        mInputSceneLL.setVisibility(View.GONE);
        mProgressSceneLL.setVisibility(View.GONE);
        mResultSceneLL.setVisibility(View.VISIBLE);
    }

    public interface OnAttendResultListener {
        void onAttendResult(int resultCode, String message);
        void onAttendProcFinish(int lectureNo, int requestType, int attendResult, int classNo, int week);
    }
}
