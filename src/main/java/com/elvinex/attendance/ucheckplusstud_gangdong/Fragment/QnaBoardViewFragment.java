/*
 * Shows one Q&A board article with its reply tree and lets the user add, edit and delete replies
 * through the server at the stored university base URL. Creating the view binds the widgets and
 * calls refreshData, which posts to qnaContents.do. The JSON answer goes to makeView, which fills
 * the header and body and passes reply_data to makeReplyData; there getSortedReplyDataWithDepth
 * orders the replies into a depth-annotated list, and one row view is added per reply. Reply
 * writes, edits and deletes are posted by three request methods, started from the root reply
 * button or from a row view's listener, and the confirm button of each success dialog calls
 * refreshData, so the screen is rebuilt from the server instead of patched locally. refreshData
 * sets mProcessLock, and dismissLoadingDialog, which runs at the end of every request, clears it
 * again while closing the shared mLoadingDialog.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_QnaBoard.QnaArticleRowItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_QnaBoard.QnaReplyDataItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.View.ReplyCustomView.ReplyRowCustomView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the base fragment for mRequestQueue, mPolicy and say, which every request method here
 * uses.
 */
public class QnaBoardViewFragment extends BaseFragment {

    /**
     * The article opened from the list; only its bbs_no is read here, both to ask for the contents
     * and to address root replies.
     */
    private QnaArticleRowItem mQnaArticleRowItem ;

    // reply container
    private LinearLayout mReplyContainerLL;

    // Contents Views
    private TextView mBbsNoTv;
    private TextView mBbsTitleTv;
    /**
     * Holds the notice tag when notice_yn is Y and is emptied otherwise.
     */
    private TextView mNoticeYnTv;
    private TextView mUserNmTv;
    /**
     * Shows write_date reformatted, or stays empty when the value is missing or does not parse.
     */
    private TextView mWriteDateTv;

    /**
     * Reads the reply label followed by the reply count in parentheses, and the count is appended
     * only when reply_data is present.
     */
    private TextView mReplyCountLabelTv;

    /**
     * An EditText used to show the article body; makeView sets its text from bbs_contents.
     */
    private EditText mContentsEt;

    // reply write views
    private EditText mRootReplyWriteEt;
    private Button mRootReplyWriteBtn;

    /**
     * Shared by all four request methods; each new request replaces the reference, so
     * dismissLoadingDialog closes only the most recently shown dialog.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Set by refreshData and cleared by dismissLoadingDialog, so a second refresh while a contents
     * request is in flight is ignored.
     */
    private boolean mProcessLock = false;

    /**
     * Used when the system recreates the fragment; onCreate then restores the article from the
     * arguments.
     */
    public QnaBoardViewFragment(){

    }

    /**
     * The article is also written to the fragment arguments, so a fragment that the system
     * recreates through the no-argument constructor reads it back in onCreate.
     */
    public QnaBoardViewFragment(QnaArticleRowItem qnaArticleRowItem){
        this.mQnaArticleRowItem = qnaArticleRowItem;
        Bundle args = new Bundle();
        args.putSerializable("QNA_ARTICLE_ROW_ITEM", qnaArticleRowItem);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the article must arrive this way or through the one-argument constructor,
        // because requestQnaContents and the root reply button both read its bbs_no.
        if(getArguments() != null){
            mQnaArticleRowItem = (QnaArticleRowItem) getArguments().getSerializable("QNA_ARTICLE_ROW_ITEM");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.qnaboard_view_fragment, null);

        // Binding also starts the first load, since bindEvent ends with refreshData; the activity
        // is attached at this point, which refreshData needs for focus and keyboard handling.
        bindEvent(view);

        return view;
    }


    private void bindEvent(View view){
        mReplyContainerLL = (LinearLayout)view.findViewById(R.id.qna_article_reply_container_view_ll);

        mBbsNoTv = (TextView)view.findViewById(R.id.qna_article_bbs_no_view_tv);
        mBbsTitleTv = (TextView)view.findViewById(R.id.qna_article_bbs_title_view_tv);
        mNoticeYnTv = (TextView)view.findViewById(R.id.qna_article_is_notice_yn_view_tv);
        mUserNmTv = (TextView)view.findViewById(R.id.qna_article_write_user_nm_view_tv);
        mWriteDateTv = (TextView)view.findViewById(R.id.qna_article_write_date_view_tv);
        mReplyCountLabelTv = (TextView)view.findViewById(R.id.qna_article_reply_count_label_tv);
        mContentsEt = (EditText)view.findViewById(R.id.qna_article_write_contents_view_tv);

        mRootReplyWriteEt = (EditText)view.findViewById(R.id.qna_article_reply_root_et);
        mRootReplyWriteBtn = (Button)view.findViewById(R.id.qna_article_reply_root_send_btn);
        // Root replies: the text is checked, confirmed in a dialog, then posted with an empty
        // parent reply number.
        mRootReplyWriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String REPLY_CONTENTS = mRootReplyWriteEt.getText().toString();
                // TextUtils.isEmpty only catches null or zero length, so whitespace-only text
                // passes this check and is sent.
                if(TextUtils.isEmpty(REPLY_CONTENTS)){
                    Toast.makeText(getContext(), getContext().getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Dialog 띄워서 확인 한번 받자.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(getContext().getString(R.string.dialog_tag));
                dialogBuilder.setMessage(getContext().getString(R.string.qna_article_reply_confirm_new_re_reply));
                // Not cancelable, so only the two buttons close it; the negative button has no
                // listener and just dismisses.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 요청 - 댓글 보내기 요청 보내기
                        mRootReplyWriteEt.setText("");
                        // The field is cleared as soon as the user confirms, before the server
                        // answers; from then on the text exists only in the captured
                        // REPLY_CONTENTS.
                        requestReReply("qna", String.valueOf(mQnaArticleRowItem.bbs_no), "", REPLY_CONTENTS);
                    }
                });
                dialogBuilder.setNegativeButton(getContext().getString(R.string.cancel_btn), null);

                // A dialog is shown only while the activity is not finishing, so no window is
                // attached to a closing activity.
                if(!getActivity().isFinishing()){
                    dialogBuilder.show();
                }
            }
        });


        // First load of the article and its replies, placed after every view lookup so makeView
        // can write into the bound fields.
        refreshData();

    }

    /**
     * Posts a new reply to qnaWriteReply.do; parentReplyNo is empty for a root reply from the
     * button and is whatever number a row view passes when it raises onReplyReReply.
     */
    private void requestReReply(final String bbsType
            , final String bbsNo
            , final String parentReplyNo
            , final String replyContents){

        // ProgressDialog.show with three arguments gives a dialog the user cannot cancel, so it
        // stays up until dismissLoadingDialog runs in the response or error path.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress)
                , getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        // The base URL comes from the stored university information, and each endpoint here
        // appends its own path to it.
        final String REQUEST_URL = UniversityInformation.getInstance(getContext()).getUniversityUrl()
                + "/sacApp2/qnaWriteReply.do";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REQUEST_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final int RESULT_FAILED = 0;
                    final int RESULT_SUCCESSFULLY = 1;

                    ULog.i("requestReReply : " +  response.toString());

                    JSONObject responseObject = new JSONObject(response);

                    // optInt yields 0 when result is missing, so such an answer takes the failure
                    // branch; any value other than 0 or 1 matches no case and only closes the
                    // progress dialog through finally.
                    int result = responseObject.optInt("result");
                    switch (result){

                        case RESULT_FAILED:
                        {
                            String responseString = responseObject.optString("value");
                            final String ERROR_TOKEN_INVALID = "error.api.tokeninvalid";
                            final String ERROR_INCORRECT_PHONE = "error.api.incorrect_phone";

                            if(!TextUtils.isEmpty(responseString)){
                                // Either an invalid token or a phone mismatch signs the user out;
                                // the comparison ignores case.
                                if(ERROR_TOKEN_INVALID.equalsIgnoreCase(responseString) || ERROR_INCORRECT_PHONE.equalsIgnoreCase(responseString)){
                                    tokenInvalidProc();
                                }else{
                                    // Other codes are turned into a readable message by
                                    // CommonUtil, then shown through say and a toast and logged.
                                    String errorMsg = CommonUtil.getResultMsgResFromResultString(responseString, getContext());
                                    say(errorMsg);
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 새로운 리플 등록 통신 실패 , result : " + result + " msg : " + responseString.toString());
                                }
                            }else{
                                // An empty value falls back to the generic network error text.
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        // Success shows a confirmation whose only button reloads the article, so
                        // the new reply appears only after the full refresh.
                        case RESULT_SUCCESSFULLY:
                        {
                            /*
                             * 리플 작성 성공 , Dialog 띄우고 확인누르면 화면 refresh 처리한다.
                             */
                            say(getString(R.string.qna_article_reply_write_successfully));

                            // Dialog 띄워서 화면 refresh 하기
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                            dialogBuilder.setTitle(getString(R.string.dialog_tag));
                            dialogBuilder.setMessage(getString(R.string.qna_article_reply_write_successfully));
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    refreshData();
                                }
                            });
                            if(!getActivity().isFinishing()){
                                dialogBuilder.show();
                            }

                            break;
                        }

                    }
                }catch (Exception e){
                    // Reached, among other cases, when the body is not JSON; the message is shown
                    // only while the fragment is still attached, because getString needs an
                    // attached fragment.
                    ULog.e("[오류] Re Reply 예외 발생 : " + e.getMessage());
                    if(isAdded()){
                        say(getString(R.string.network_error));
                    }
                }finally {
                    // Runs on every path, so the progress dialog closes and mProcessLock is
                    // cleared even after a parse error.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley network failures land here; the user sees the error only while the
                // fragment is attached, but the dialog is closed either way.
                if(isAdded()){
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                dismissLoadingDialog();
            }
        }){

            @Override
            protected Map<String, String> getParams(){
                // Volley calls this when it builds the POST body, so the token sent is the one
                // stored at that moment, not when the request was created.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("bbsType", bbsType);
                params.put("bbsNo", bbsNo);
                params.put("parentReplyNo", parentReplyNo);
                params.put("replyContents", replyContents);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return params;
            }
        };

        // The retry policy and the queue come from the base fragment and are shared with the other
        // requests here.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Same flow as requestReReply against qnaModifyReply.do, sending the reply number and the
     * replacement text.
     */
    private void requestModifyReply(final String bbsType
            , final String bbsNo
            , final String replyNo
            , final String replyContents){

        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress)
                , getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        final String REQUEST_URL = UniversityInformation.getInstance(getContext()).getUniversityUrl()
                + "/sacApp2/qnaModifyReply.do";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REQUEST_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final int RESULT_FAILED = 0;
                    final int RESULT_SUCCESSFULLY = 1;

                    ULog.i("requestModifyReply : " +  response.toString());
                    JSONObject responseObject = new JSONObject(response);
                    int result = responseObject.optInt("result");
                    switch (result){

                        case RESULT_FAILED:
                        {
                            String responseString = responseObject.optString("value");
                            final String ERROR_TOKEN_INVALID = "error.api.tokeninvalid";
                            final String ERROR_INCORRECT_PHONE = "error.api.incorrect_phone";

                            if(!TextUtils.isEmpty(responseString)){
                                if(ERROR_TOKEN_INVALID.equalsIgnoreCase(responseString) || ERROR_INCORRECT_PHONE.equalsIgnoreCase(responseString)){
                                    tokenInvalidProc();
                                }else{
                                    String errorMsg = CommonUtil.getResultMsgResFromResultString(responseString, getContext());
                                    say(errorMsg);
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 리플 수정 통신 실패 , result : " + result + " msg : " + responseString.toString());
                                }
                            }else{
                                // In this request an empty failure value gives only the toast,
                                // without the say call the other requests make.
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }

                            break;
                        }

                        case RESULT_SUCCESSFULLY:
                        {
                            /*
                             * 수정 성공 , Dialog 띄우고 확인누르면 화면 refresh 처리한다.
                             */
                            say(getString(R.string.qna_article_reply_modified_successfully));

                            // Dialog 띄워서 화면 refresh 하기
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                            dialogBuilder.setTitle(getString(R.string.dialog_tag));
                            dialogBuilder.setMessage(getString(R.string.qna_article_reply_modified_successfully));
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    say(getString(R.string.confirm_btn));
                                    refreshData();
                                }
                            });

                            if(!getActivity().isFinishing()){
                                dialogBuilder.show();
                            }

                            break;
                        }

                    }
                }catch (Exception e){
                    ULog.e("[오류] Reply 수정 통신 예외 발생 : " + e.getMessage());
                    if(isAdded()){
                        say(getString(R.string.network_error));
                    }
                }finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isAdded()){
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                dismissLoadingDialog();
            }
        }){

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("bbsType", bbsType);
                params.put("bbsNo", bbsNo);
                params.put("replyNo", replyNo);
                params.put("replyContents", replyContents);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                ULog.e("modify reply : bbsType=" + bbsType + " bbsNo=" + bbsNo + " replyNo=" + replyNo);

                return params;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Same flow against qnaRemoveReply.do; only the reply number is sent, no text.
     */
    private void requestDeleteReply(final String bbsType
            , final String bbsNo
            , final String replyNo){

        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress)
                , getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        final String REQUEST_URL = UniversityInformation.getInstance(getContext()).getUniversityUrl()
                + "/sacApp2/qnaRemoveReply.do";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REQUEST_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final int RESULT_FAILED = 0;
                    final int RESULT_SUCCESSFULLY = 1;

                    ULog.i("requestDeleteReply : " +  response.toString());
                    JSONObject responseObject = new JSONObject(response);
                    int result = responseObject.optInt("result");
                    switch (result){

                        case RESULT_FAILED:
                        {
                            String responseString = responseObject.optString("value");
                            final String ERROR_TOKEN_INVALID = "error.api.tokeninvalid";
                            final String ERROR_INCORRECT_PHONE = "error.api.incorrect_phone";

                            if(!TextUtils.isEmpty(responseString)){
                                if(ERROR_TOKEN_INVALID.equalsIgnoreCase(responseString) || ERROR_INCORRECT_PHONE.equalsIgnoreCase(responseString)){
                                    tokenInvalidProc();
                                }else{
                                    String errorMsg = CommonUtil.getResultMsgResFromResultString(responseString, getContext());
                                    say(errorMsg);
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 리플 삭제 통신 실패 , result : " + result + " msg : " + responseString.toString());
                                }
                            }else{
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        case RESULT_SUCCESSFULLY:
                        {
                            /*
                             * 리플 삭제 성공 , Dialog 띄우고 확인누르면 화면 refresh 처리한다.
                             */
                            say(getString(R.string.qna_article_reply_deleted_successfully));

                            // Dialog 띄워서 화면 refresh 하기
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                            dialogBuilder.setTitle(getString(R.string.dialog_tag));
                            dialogBuilder.setMessage(getString(R.string.qna_article_reply_deleted_successfully));
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    refreshData();
                                }
                            });

                            if(!getActivity().isFinishing()){
                                dialogBuilder.show();
                            }

                            break;
                        }

                    }
                }catch (Exception e){
                    ULog.e("[오류] Reply 삭제 통신 예외 발생 : " + e.getMessage());
                    if(isAdded()){
                        say(getString(R.string.network_error));
                    }
                }finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isAdded()){
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                dismissLoadingDialog();
            }
        }){

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("bbsType", bbsType);
                params.put("bbsNo", bbsNo);
                params.put("replyNo", replyNo);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                ULog.e("delete reply : bbsType=" + bbsType + " bbsNo=" + bbsNo + " replyNo=" + replyNo);

                return params;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * <pre>
     *     Qna 게시판 글 내용을 요청한 후 받아온 값으로 화면을 구성한다.
     * </pre>
     */
    private void requestQnaContents(){
        // The dialog opens before the request is queued, and mProcessLock, already set by
        // refreshData, stays set until dismissLoadingDialog runs.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress)
                , getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        final String REQUEST_URL = UniversityInformation.getInstance(getContext()).getUniversityUrl()
                + "/sacApp2/qnaContents.do";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REQUEST_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final int RESULT_FAILED = 0;
                    final int RESULT_SUCCESSFULLY = 1;

                    ULog.i("requestQnaContents : " +  response.toString());
                    JSONObject responseObject = new JSONObject(response);
                    int result = responseObject.optInt("result");
                    switch (result){

                        case RESULT_FAILED:
                        {
                            String responseString = responseObject.optString("value");
                            final String ERROR_TOKEN_INVALID = "error.api.tokeninvalid";
                            final String ERROR_INCORRECT_PHONE = "error.api.incorrect_phone";

                            if(!TextUtils.isEmpty(responseString)){
                                if(ERROR_TOKEN_INVALID.equalsIgnoreCase(responseString) || ERROR_INCORRECT_PHONE.equalsIgnoreCase(responseString)){
                                    tokenInvalidProc();
                                }else{
                                    String errorMsg = CommonUtil.getResultMsgResFromResultString(responseString, getContext());
                                    say(errorMsg);
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] QNA 글목록 통신 실패 , result : " + result + " msg : " + responseString.toString());
                                }
                            }else{
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        case RESULT_SUCCESSFULLY:
                        {
                            // A success answer without a value object leaves the screen as it was.
                            JSONObject value = responseObject.optJSONObject("value");
                            if(value != null){
                                // view 구성하기
                                makeView(value);
                            }
                            break;
                        }

                    }
                }catch (Exception e){
                    ULog.e("[오류] 글 보기 예외 발생 : " + e.getMessage());
                    // A response that arrives after the user left finds the fragment detached.
                    if(isAdded()){
                        say(getString(R.string.network_error));
                    }
                }finally {
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isAdded()){
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                dismissLoadingDialog();
            }
        }){

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("bbsType", "qna");
                // This needs the article given to the one-argument constructor, or read back from
                // the arguments after the system recreated the fragment.
                params.put("bbsNo", String.valueOf(mQnaArticleRowItem.bbs_no));
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                return params;
            }
        };

        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);

    }

    /**
     * Rebuilds the whole screen from one contents answer; the reply container is emptied first, so
     * a refresh does not stack rows from earlier loads on top of the new ones.
     */
    private void makeView(JSONObject jsonObject){

        mReplyContainerLL.removeAllViews();

        mBbsNoTv.setText(jsonObject.optString("bbs_no"));
        mBbsTitleTv.setText(jsonObject.optString("bbs_title"));
        mUserNmTv.setText(jsonObject.optString("write_user_nm"));

        String noticeYn = jsonObject.optString("notice_yn");
        // Only Y, in any letter case, marks a notice; any other or missing value clears the tag.
        if(!TextUtils.isEmpty(noticeYn) && noticeYn.equalsIgnoreCase("Y")){
            mNoticeYnTv.setText(getString(R.string.qna_article_notice_tag));
        }else{
            mNoticeYnTv.setText("");
        }

        mContentsEt.setText(jsonObject.optString("bbs_contents"));

        // 작성날짜 : yyyyMMddHHmmss -> yyyy-MM-dd HH:mm:ss
        String writeDate = jsonObject.optString("write_date");
        // Only a non-empty, all-digit value is parsed; anything else, or a parse failure, leaves
        // the date blank.
        if(!TextUtils.isEmpty(writeDate) && TextUtils.isDigitsOnly(writeDate)){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = sdf.parse(writeDate);
                String convertDate;

                // The same formatter is reused: after parsing the 14-digit yyyyMMddHHmmss form the
                // pattern is switched, so the four year digits, month, day, hour, minute and
                // second come out separated by dashes, a space and colons.
                sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
                convertDate = sdf.format(date);

                mWriteDateTv.setText(convertDate);
            }catch (Exception e){
                mWriteDateTv.setText("");
            }
        }else{
            mWriteDateTv.setText("");
        }

        // The label is reset before the count is appended, so repeated refreshes do not add a
        // second count.
        mReplyCountLabelTv.setText(getString(R.string.qna_article_reply_label));

        // 리플 데이터 mReplyContainerLL 에 넣는다.
        try{
            // 리플 데이터를 변형한다. 변형 규칙
            // 1. top view 의 같은 Depth 는 parent_reply_no 가 -1 인것들이다. 이것들은 reply_no 의 순서대로 배열되야한다.
            // 2. 같은 과정으로 depth 가 증가된다. 같은 부모 번호를 가지고 있는 것중 가장 부모와 가까운 조상은 자기 자신의 바로 위에 위치해야한다.
            // 3. 위과정을 거쳐 모든 댓글이 같은 depth 끼리 정렬되었을때 가장 바로 아래에는 글 작성날짜가 빠른 위치로 가야한다.
            JSONArray replyData = jsonObject.optJSONArray("reply_data");
            // The article's bbs_no from the answer is stamped on every reply item built from this
            // array.
            int bbsNo = jsonObject.optInt("bbs_no");
            if(replyData != null){
                // The count is the raw length of reply_data, so every entry is counted whatever
                // its delete_yn value.
                mReplyCountLabelTv.append(" (" + replyData.length() + ")");
                makeReplyData(replyData, bbsNo);
            }
        }catch (Exception e){
            ULog.e("failed to parse reply_data");
        }

    }

    /**
     * Converts reply_data into items, orders them, and adds one row view per item in that order;
     * an exception partway leaves the rows added so far on screen and skips the rest.
     */
    private void makeReplyData(JSONArray replyDataArray, int bbsNo){
        ArrayList<QnaReplyDataItem> replyDatas = new ArrayList<>();
        try{
            for(int i=0; i < replyDataArray.length(); i++){
                QnaReplyDataItem qnaReplyDataItem = new QnaReplyDataItem();
                qnaReplyDataItem.bbsNo = bbsNo;
                qnaReplyDataItem.replyNo = replyDataArray.getJSONObject(i).optInt("reply_no");
                // A missing parent_reply_no becomes -1, which the sorter treats as a top-level
                // reply.
                qnaReplyDataItem.parent_reply_no = replyDataArray.getJSONObject(i).optInt("parent_reply_no", -1);
                qnaReplyDataItem.reply_contents = replyDataArray.getJSONObject(i).optString("reply_contents");
                qnaReplyDataItem.delete_yn = replyDataArray.getJSONObject(i).optString("delete_yn");
                qnaReplyDataItem.reply_write_user_nm = replyDataArray.getJSONObject(i).optString("reply_write_user_nm");
                qnaReplyDataItem.reply_write_date = replyDataArray.getJSONObject(i).optString("reply_write_date");
                qnaReplyDataItem.user_no = replyDataArray.getJSONObject(i).optString("user_no");

                replyDatas.add(qnaReplyDataItem);
            }

            // The returned list is in display order with depths set; placed items are removed from
            // replyDatas, so that list keeps only replies the sorter could not place.
            ArrayList<QnaReplyDataItem> sortedData = getSortedReplyDataWithDepth(replyDatas);

            for(int i=0; i < sortedData.size(); i++){
                // Each row reports its actions through the listener, which forwards to the
                // matching request method, and every success there ends in a full reload.
                ReplyRowCustomView replyRowView = new ReplyRowCustomView(getContext(), sortedData.get(i));
                replyRowView.setOnReplyEventListener(new ReplyRowCustomView.OnReplyEventListener() {
                    @Override
                    public void onReplyReReply(String bbsType, String bbsNo, String parentNo, String reReplyContents) {
                        requestReReply(bbsType, bbsNo, parentNo, reReplyContents);
                    }

                    @Override
                    public void onReplyModify(String bbsType, String bbsNo, String replyNo, String replyContents) {
                        requestModifyReply(bbsType, bbsNo, replyNo, replyContents);
                    }

                    @Override
                    public void onReplyDelete(String bbsType, String bbsNo, String replyNo) {
                        requestDeleteReply(bbsType, bbsNo, replyNo);
                    }
                });
                mReplyContainerLL.addView(replyRowView);
            }

        }catch (Exception e){
            ULog.e("failed to make reply data : " + e.getMessage());
        }
    }

    /**
     * Produces a pre-order list of the reply tree: each reply follows its parent and that parent's
     * earlier children, and siblings come in write-date order. Example: A(no 1, top, earliest),
     * B(no 2, parent 1), C(no 3, top), D(no 4, parent 1, latest) in date order; A is appended, B
     * goes after A at depth 1, C is appended, and D's insertion point starts after A, skips B
     * (depth 1 > 0) and stops at C (depth 0), giving A, B, D, C.
     */
    private ArrayList<QnaReplyDataItem> getSortedReplyDataWithDepth(ArrayList<QnaReplyDataItem> replyDataArray){
        ArrayList<QnaReplyDataItem> sortedData = new ArrayList<>();

        // Null or empty input returns an empty list.
        if(replyDataArray != null && replyDataArray.size() > 0){
            // TopView 에 해당될 애들 reply_no 를 우선 sort 한다.
            sortReplyDataWithReplyNo(replyDataArray);
            // sort 된 상태에서 글 작성날짜도 sort 한다. - 최종적으로 같은 depth 끼리는 글 작성날짜 빠른 것 기준으로 정렬된다.
            sortReplyDataWithWriteDate(replyDataArray);

            // The date sort is stable, so replies with equal dates keep the
            // highest-reply-number-first order from the first sort. The loop is capped at 1000
            // passes: a reply whose parent_reply_no matches no placed reply is never moved, so
            // with such a reply left the loop runs all 1000 passes and that reply is not in the
            // result.
            int countGuard = 1000;
            while(replyDataArray.size() > 0 && countGuard > 0){
                countGuard--;

                // 항목을 하나 옮길 때마다 처음부터 다시 확인한다.
                for(int i=0; i < replyDataArray.size(); i++){
                    // 최상위 리플은 depth 0 으로 바로 넣기
                    if(replyDataArray.get(i).parent_reply_no == -1){
                        // Top-level replies are appended at the end at depth 0; because the source
                        // is in date order, they appear earliest first.
                        replyDataArray.get(i).depth = 0;
                        sortedData.add(replyDataArray.get(i));
                        replyDataArray.remove(i);
                        // Setting i to -1 restarts the scan at index 0 after the increment, since
                        // the removal shifted the indexes and a reply skipped earlier may now find
                        // its parent placed.
                        i = -1;
                    }else{ // 아니라면
                        // sortedData 돌면서 i 의 parent_reply_no 와 같은 reply_no 가 있는지 확인해보기
                        for(int j=0; j < sortedData.size(); j++){
                            if(sortedData.get(j).replyNo == replyDataArray.get(i).parent_reply_no){
                                // 부모 찾은 것, sortedData.get(j) 의 depth 에서 + 1 해주고 sortedData.get(j + 1) 에 넣기
                                replyDataArray.get(i).depth = sortedData.get(j).depth + 1;
                                // 부모의 하위 댓글들 바로 뒤에 넣는다. 날짜순으로 옮기므로 형제끼리는 작성날짜 빠른 것이 위에 온다.
                                int insertAt = j + 1;
                                // Skips the parent's existing descendants, the run of following
                                // items deeper than the parent, so the new reply lands after its
                                // older siblings and their own subtrees.
                                while(insertAt < sortedData.size() && sortedData.get(insertAt).depth > sortedData.get(j).depth){
                                    insertAt++;
                                }
                                sortedData.add(insertAt, replyDataArray.get(i));
                                replyDataArray.remove(i);
                                i = -1;
                                break;
                            }
                        }
                    }

                    // 무한 루프 종료 조건 확인
                    if(replyDataArray.size() <= 0){
                        // Stops the scan as soon as every reply has been placed, which also ends
                        // the outer loop.
                        break;
                    }
                }
            }
        }

        // Replies that were never placed are missing here and remain in the caller's list.
        return sortedData;
    }

    /**
     * Orders by reply number, highest first: the comparator returns 1 when the first item's number
     * is smaller.
     */
    private void sortReplyDataWithReplyNo(ArrayList<QnaReplyDataItem> replyDatas){
        if(replyDatas != null && replyDatas.size() != 0){
            Collections.sort(replyDatas, new Comparator<QnaReplyDataItem>() {
                @Override
                public int compare(QnaReplyDataItem qnaReplyDataItem1, QnaReplyDataItem qnaReplyDataItem2) {
                    try{
                        if(qnaReplyDataItem1.replyNo < qnaReplyDataItem2.replyNo){
                            return 1;
                        }else if(qnaReplyDataItem2.replyNo < qnaReplyDataItem1.replyNo){
                            return -1;
                        }
                    }catch (Exception e){
                        ULog.e("list sort with reply_no compare failed : " + e.getMessage());
                    }

                    return 0;
                }
            });
        }
    }

    /**
     * Orders by reply_write_date, earliest first, parsing the 14-digit yyyyMMddHHmmss form; if
     * either date is null or fails to parse, the pair compares as equal.
     */
    private void sortReplyDataWithWriteDate(ArrayList<QnaReplyDataItem> replyDatas){
        if(replyDatas != null && replyDatas.size() != 0){
            Collections.sort(replyDatas, new Comparator<QnaReplyDataItem>() {
                @Override
                public int compare(QnaReplyDataItem qnaReplyDataItem1, QnaReplyDataItem qnaReplyDataItem2) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    try{
                        // 1 이면 더 나중 날짜, -1 이면 더 먼저 날짜, 0 이면 같으면 0
                        Date date1 = sdf.parse(qnaReplyDataItem1.reply_write_date);
                        Date date2 = sdf.parse(qnaReplyDataItem2.reply_write_date);

                        if(date1.before(date2)){
                            return -1;
                        }else if(date2.before(date1)){
                            return 1;
                        }
                    }catch (Exception e){
                        ULog.e("[오류] 리플 아이템 날짜순 정렬 실패 : " + e.getMessage());
                    }

                    return 0;
                }
            });
        }
    }

    private void sortReplyDataWithWriteDateSameDepth(ArrayList<QnaReplyDataItem> replyDatas){
        if(replyDatas != null && replyDatas.size() != 0){
            Collections.sort(replyDatas, new Comparator<QnaReplyDataItem>() {
                @Override
                public int compare(QnaReplyDataItem qnaReplyDataItem1, QnaReplyDataItem qnaReplyDataItem2) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    if(qnaReplyDataItem1.depth == qnaReplyDataItem2.depth){  // depth 가 같은 애들끼리만 정렬되게
                    try{
                        // 1 이면 더 나중 날짜, -1 이면 더 먼저 날짜, 0 이면 같으면 0
                        Date date1 = sdf.parse(qnaReplyDataItem1.reply_write_date);
                        Date date2 = sdf.parse(qnaReplyDataItem2.reply_write_date);

                        if(date1.before(date2)){
                            return -1;
                        }else if(date2.before(date1)){
                            return 1;
                        }
                    }catch (Exception e){
                        ULog.e("[오류] 리플 아이템 날짜순 정렬 실패 : " + e.getMessage());
                    }
                    }

                    return 0;
                }
            });
        }
    }


    /**
     * Closes the progress dialog if it is showing and releases mProcessLock in every case, making
     * it the shared last step of each request and of tokenInvalidProc.
     */
    private void dismissLoadingDialog(){
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        mProcessLock = false;
    }

    /**
     * Public so it can be called from outside the fragment; while the lock is held the call does
     * nothing and queues no request.
     */
    public void refreshData(){
        if(!mProcessLock){
            mProcessLock = true;

            // Hides the soft keyboard from whichever view currently has focus before the reload
            // starts.
            View view = getActivity().getCurrentFocus();
            if(view != null){
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            requestQnaContents();
        }
    }

    /**
     * Ends the session after the server rejects the token or phone: the stored user data and last
     * update date are cleared and the registration screen is opened.
     */
    private void tokenInvalidProc(){
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData(); // 사용자 정보 삭제
        Setting.getInstance(getContext()).setLastUpdateDate(null); // 업데이트 날짜 clear

        // 액티비티 종료 후 인증화면으로 이동
        Intent regist = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK starts the registration screen in a fresh task and removes the
        // existing activities, so back does not return to this board.
        regist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(regist);
        // The current activity is finished as well, after the new task has been started.
        getActivity().finish();
    }
}
