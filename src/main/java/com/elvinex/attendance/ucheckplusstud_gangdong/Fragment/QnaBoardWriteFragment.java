/*
 * Shows a form for writing a new Q&A board post, with title and contents fields and save and
 * cancel buttons. Save needs both fields filled and a confirmation, then posts the text and the
 * stored user token to the university server through the request queue inherited from
 * BaseFragment. The numeric result in the JSON reply leads to one of three outcomes: a success
 * dialog that closes the activity, an error toast, or a token-failure path that clears the stored
 * user data and restarts at the registration screen. Cancel closes the screen at once when both
 * fields are empty and asks first otherwise. The loading dialog field is shared by the request and
 * all of its callbacks, so any of them can close it.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QnaBoardWriteFragment extends BaseFragment {

    /**
     * Created anew by each call to requestWriteNewQnaArticle and null before the first one; the
     * response, error and token-failure paths all check it before dismissing.
     */
    private ProgressDialog mLoadingDialog;

    private Button mWriteCancelBtn;
    private Button mWriteSaveBtn;
    private EditText mWriteContentsFormEt;
    private EditText mWriteTitleFormEt;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root view is not attached here; the fields below stay
        // null until bindEvent runs.
        View v = inflater.inflate(R.layout.qnaboard_write_fragment, null);

        // Must run before any click or close request, because the listeners and
        // openCloseConfirmDialog read the fields it assigns.
        bindEvent(v);

        return v;
    }

    /**
     * binding 및 event 바인딩 메소드
     */
    private void bindEvent(View v) {

        mWriteContentsFormEt = (EditText) v.findViewById(R.id.qna_board_write_contents_form_et);
        mWriteTitleFormEt = (EditText) v.findViewById(R.id.qna_board_write_title_form_et);
        mWriteCancelBtn = (Button) v.findViewById(R.id.qna_board_write_cancel_btn);
        mWriteSaveBtn = (Button) v.findViewById(R.id.qna_board_write_save_btn);

        mWriteSaveBtn.setOnClickListener(new View.OnClickListener() {

            // Both fields must be non-empty; TextUtils.isEmpty checks only length, so a title of
            // just spaces counts as filled in.
            @Override
            public void onClick(View v) {

                // 내용 체크
                if (!TextUtils.isEmpty(mWriteContentsFormEt.getText().toString()) && !TextUtils.isEmpty(mWriteTitleFormEt.getText().toString())) {

                    say(getString(R.string.qna_article_write_confirm_msg));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.qna_article_write_confirm_msg));
                    // Only this button sends the post; the negative button and a cancel just close
                    // the dialog and keep the typed text.
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //yes click
                            say(getString(R.string.ok));

                            //새로운 QNA 글쓰기를 요청한다.
                            requestWriteNewQnaArticle();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //no click
                            say(getString(R.string.cancel_btn));
                        }
                    });

                    // Runs when the dialog is closed with back or an outside tap, which is handled
                    // the same way as the negative button.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            //back click
                            say(getString(R.string.cancel_btn));
                        }
                    });

                    // Skips the dialog while the activity is already closing, so no window is
                    // opened on a screen that is going away.
                    if (!getActivity().isFinishing()) builder.show();

                } else {
                    //공백이 있다
                    say(getString(R.string.qna_article_write_no_input_warn));
                    // Reached when either field is empty, for example a title with no contents.
                    Toast.makeText(getContext(), getString(R.string.qna_article_write_no_input_warn), Toast.LENGTH_SHORT).show();
                }

            }
        });

        mWriteCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                say(getString(R.string.cancel_btn));
                // The confirmation only appears when something has been typed; see
                // openCloseConfirmDialog.
                openCloseConfirmDialog();
            }
        });

    }

    /**
     * 취소버튼을 눌렀을 때, 저장되지 않은 정보가 있을 경우엔
     * 데이터가 소실될 수 있다는 confirm dialog를 표시해준다.
     */
    public void openCloseConfirmDialog() {

        //작성데이터가 없다? 그냥 닫는다.
        if (TextUtils.isEmpty(mWriteContentsFormEt.getText().toString()) && TextUtils.isEmpty(mWriteTitleFormEt.getText().toString())) {
            // Both fields are empty, so nothing can be lost and the activity closes without
            // asking.
            getActivity().finish();

        } else {
            //그게 아니라면 데이터가 소실될 수 있다는 사실을 알리는 alert dialog창을 표시한다.
            say(getString(R.string.qna_article_write_data_will_be_lost_warn));

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.dialog_tag));
            builder.setMessage(getString(R.string.qna_article_write_data_will_be_lost_warn));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //yes click
                    getActivity().finish();
                }
            });

            // A null listener makes this button only dismiss the dialog, so the user stays on the
            // form with the text intact.
            builder.setNegativeButton(getString(R.string.cancel_btn), null);
            builder.show();
        }

    }

    /**************************************************************************
     * [######## 네트워크 처리 영역 START... ]
     **************************************************************************/

    /**
     * 새로운 QNA 글을 작성
     */
    private void requestWriteNewQnaArticle() {

        // Shown before the request is queued; each callback path below dismisses it.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));


        String url = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        // The path is added straight onto the base URL, so a base of ".../root" gives
        // ".../root/sacApp2/qnaWrite.do".
        url += "/sacApp2/qnaWrite.do";

        // Sent as a form POST whose body comes from getParams below.
        StringRequest request = new StringRequest(Request.Method.POST
                , url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    ULog.i("requestWriteNewQnaArticle : " + response.toString());

                    // A body that is not a JSON object throws here and goes to the catch block,
                    // which reports a network error.
                    JSONObject json = new JSONObject(response);
                    // optInt gives 0 when "result" is missing or not a number, so a reply like
                    // {"value":"x"} takes the case 0 branch. An unlisted value such as 3 matches
                    // no case, and then only the loading dialog is closed.
                    int result = json.optInt("result");

                    switch (result) {

                        //글쓰기 성공
                        case 1:

                            say(getString(R.string.qna_article_write_successfully));

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.qna_article_write_successfully));
                            // Not cancelable, so the confirm button is the only way out, and it
                            // closes the activity.
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    say(getString(R.string.confirm_btn));
                                    getActivity().finish();
                                }
                            });

                            if (!getActivity().isFinishing()) builder.show();

                            break;

                        //API 서버에서 실패 응답
                        case 0:
                            // optString gives an empty string when "value" is missing, which sends
                            // the flow to the generic network-error branch.
                            String returnMsg = json.optString("value");
                            if (!TextUtils.isEmpty(returnMsg)) {

                                // Either code, compared without regard to case, means the session
                                // is no longer accepted and the user must register again.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(returnMsg)
                                        || "error.api.incorrect_phone".equalsIgnoreCase(returnMsg)) {

                                    //토큰 인증 실패 혹은 단말정보가 변경되었습니다.
                                    tokenInvalidProc();

                                } else {
                                    //정의되지 않은 오류... 장애대응
                                    returnMsg = CommonUtil.getResultMsgResFromResultString(returnMsg, getContext());

                                    // Here returnMsg holds the text mapped by CommonUtil from the
                                    // server code, not the raw code.
                                    say(returnMsg);
                                    Toast.makeText(getContext(), returnMsg, Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                                // In this branch returnMsg is always empty, so the log shows only
                                // the result code.
                                ULog.e("[오류] 새 QNA 글쓰기 통신 실패 , result : " + result + " msg : " + returnMsg.toString());
                            }

                            break;


                        //글 저장 중 에러 발생
                        case 2:
                            say(getString(R.string.network_error));
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                            ULog.e("[오류] 이의신청 저장 통신 실패");
                            break;

                    }

                } catch (Exception e) {
                    ULog.e("[오류] 이의신청 저장 예외 발생 : " + e.getMessage());
                    // getString needs the fragment to be attached, so the message is skipped if
                    // the screen has already gone.
                    if (isAdded()) {
                        say(getString(R.string.network_error));
                    }
                } finally {
                    // Placed in finally so the loading dialog closes on every result, including
                    // unknown codes and parse exceptions.
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for timeouts, connection failures and HTTP error statuses once
                // the retries allowed by mPolicy are used up.
                if (isAdded()) {
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }

                // Same dismissal as in the success listener, because only one of the two listeners
                // runs for a request.
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {

                /**
                 * [데이터 파라미터]
                 * token                     사용자 토큰값
                 * bbsType                  게시판 구분
                 * bbsTitle                  게시물 제목
                 * bbsContents               게시물 내용
                 * locale                    현재단말 locale
                 **/

                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the request body, so the field values are
                // read at send time.
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                // Fixed board type that marks the post as a Q&A entry.
                params.put("bbsType", "qna");
                params.put("bbsTitle", mWriteTitleFormEt.getText().toString());
                params.put("bbsContents", mWriteContentsFormEt.getText().toString());
                // Lets the server choose the language of its replies.
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return params;
            }
        };

        // mPolicy and mRequestQueue come from BaseFragment and set the timeout and retry behavior
        // and where the request runs.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**************************************************************************
     * [######## 네트워크 처리 영역 END... ]
     **************************************************************************/


    /**
     * 토큰 인증 실패시에 처리하는 명령
     */
    private void tokenInvalidProc() {

        // Called from the response listener on the main thread, so the dialog and activity calls
        // below can run directly.
        say(getString(R.string.error_api_tokeninvalid));

        //다이얼로그 dismiss
        dismissLoadingDialog();

        //세팅 데이터 클리어
        UserInformation.getInstance(getContext()).clearData();
        // Together with clearData, this resets the stored state so the next start behaves like a
        // first launch.
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        //등록 화면으로 이동
        Intent goRegist = new Intent(getContext(), RegistStudActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the existing activities, so back cannot return
        // to this form after registration.
        goRegist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(goRegist);

        //현재 Activity 종료
        getActivity().finish();
    }

    /**
     * 로딩중 대화상자가 표시되고 있다면 dismiss 한다.
     */
    private void dismissLoadingDialog() {
        // Safe to call when no request has been made yet, since the null check covers a dialog
        // that was never shown.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
    }

}
