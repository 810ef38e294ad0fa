/*
 * Shows a notice's title and date from the serialized NoticeRowItem extra, then posts the token,
 * notice number and locale to notifyContents.do and puts the returned text in the contents view.
 * requestNoticeContents opens a progress dialog before queuing the request. The success listener's
 * finally block, the error listener and tokenInvalidProc each close it through
 * dismissLoadingDialog. Result 1 fills the contents, 2 shows a no-data toast, and 0 either ends
 * the session or shows the translated server message. The Volley queue lives from onCreate to
 * onDestroy.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_NoticeList.NoticeRowItem;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 공지사항 상세 화면: 목록에서 받은 제목과 날짜를 보여주고 내용을 서버에 요청한다.
 * (내용을 요청하면 서버는 그 공지를 읽음으로 표시한다.)
 */
public class NoticeDetailActivity extends BaseFragmentActivity {

    private static final int SOCKET_TIMEOUT = 10 * 1000;

    private RequestQueue mRequestQueue;
    private RetryPolicy mPolicy;
    private ProgressDialog mLoadingDialog;

    private NoticeRowItem mNoticeRowItem;

    private TextView mTitleTv;
    private TextView mDateTv;
    private TextView mContentsTv;

    @Override
    protected void onDestroy() {
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail_activity);
        setBlueTitleBarText(getString(R.string.its_notice_list_tag));

        mRequestQueue = Volley.newRequestQueue(this);
        // The timeout is 10 s, with one retry and a backoff multiplier of 1.0. Volley adds timeout
        // × multiplier after a failure, so the retry waits 20 s.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f);

        mTitleTv = (TextView) findViewById(R.id.notice_detail_title_tv);
        mDateTv = (TextView) findViewById(R.id.notice_detail_date_tv);
        mContentsTv = (TextView) findViewById(R.id.notice_detail_contents_tv);

        // The extra must hold a NoticeRowItem: it supplies the title and date here and notify_no
        // later in getParams.
        mNoticeRowItem = (NoticeRowItem) getIntent().getSerializableExtra("NOTICE_ROW_ITEM");
        mTitleTv.setText(mNoticeRowItem.notify_title);
        mDateTv.setText(mNoticeRowItem.notify_date);

        requestNoticeContents();
    }

    // 서버에 공지사항 내용을 요청한다.
    private void requestNoticeContents() {
        // The dialog is shown before the request is queued; every listener path closes it.
        mLoadingDialog = ProgressDialog.show(this, getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String universityUrl = UniversityInformation.getInstance(this).getUniversityUrl();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, universityUrl + "/sacApp2/notifyContents.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responseNoticeContents : " + response);

                    // No empty check here: an empty or non-JSON body throws, is logged below, and
                    // the finally block still closes the dialog.
                    JSONObject obj = new JSONObject(response);
                    int result = obj.optInt("result");

                    switch (result) {
                        case 1: {
                            JSONObject value = obj.optJSONObject("value");
                            // A missing or non-object "value" leaves the contents view empty.
                            if (value != null) {
                                mContentsTv.setText(value.optString("notify_contents"));
                            }
                        }
                        break;

                        case 2:
                            Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            break;

                        case 0: {
                            String msg = obj.optString("value");
                            if (!TextUtils.isEmpty(msg)) {

                                // 토큰 인증에 실패를 했을경우 처리를 해준다.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    String showMsg = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    Toast.makeText(getContext(), showMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 공지내용 통신 실패 , result : " + result + " msg : " + msg);
                                }
                            } else {
                                // A result of 0 with no message is reported with the generic
                                // network error text.
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    ULog.e("[오류] 공지사항 내용 예외 발생 : " + e.getMessage());
                } finally {
                    // This also runs after tokenInvalidProc has already closed the dialog; the
                    // isShowing check makes the second call do nothing.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are both spoken and shown as a toast.
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {

            // Reads notify_no from the row item passed in by the list screen; Volley calls this
            // when it builds the body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("notify_no", String.valueOf(mNoticeRowItem.notify_no));
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /*
    로딩 다이얼로그를 끈다.
     */
    private void dismissLoadingDialog() {
        // The guard allows calls before the dialog exists and repeated calls after it is closed.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /*
    토큰 만료 처리를 한다.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));

        // Closes the dialog before finish() so it does not outlive the activity.
        dismissLoadingDialog();

        UserInformation.getInstance(getContext()).clearData();
        // Besides clearing the user data, this resets the last update date, the same reset the NFC
        // screen uses so the home screen reloads its class list.
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so registration becomes the only
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
