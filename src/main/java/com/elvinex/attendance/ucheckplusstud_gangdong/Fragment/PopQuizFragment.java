/*
 * Shows a student's pop quiz memos for one lecture and class, fetched from the university server,
 * and sends new memos from the second page of a ViewFlipper. onCreateView calls bindEvent, which
 * wires the views and starts a list request at once; the response is parsed into ListPopQuizItem
 * entries, sorted by time, and handler message 0 redraws the list or the empty view. The add
 * button flips to the input page and reports that to a listener; after a successful save, the
 * confirm button of a dialog flips back. Both requests share mLoadingDialog, and their response
 * and error paths end in dismissLoadingDialog, which also releases mProcessLock, the guard that
 * refreshList sets. A token or phone error from either request clears the stored user data and
 * restarts at RegistStudActivity.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Adapter.PopQuizListAdapter;
import com.elvinex.attendance.ucheckplusstud_gangdong.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_PopQuiz.ListPopQuizItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_PopQuiz.PopQuizItem;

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
 * say, mRequestQueue and mPolicy are used here but not declared here; they are inherited from
 * BaseFragment.
 */
public class PopQuizFragment extends BaseFragment {

    /////////////////////////////// VALUABLES ///////////////////////////////
    private ArrayList<PopQuizItem> mPopQuizListItemArr = null;
    /**
     * Built in bindEvent on mPopQuizListItemArr. That list is never replaced afterward, only
     * cleared and refilled, and each change is followed by handler message 0, which calls
     * notifyDataSetChanged when the list is not empty.
     */
    private PopQuizListAdapter mPopQuizListAdapter = null;
    /////////////////////////////// WIDGETS ///////////////////////////////
    private ViewFlipper mViewFlipper = null;
    private RecyclerView mPopQuizLv = null;
    private RelativeLayout mPopQuizSelectRL = null;
    /**
     * Shown in place of the RecyclerView whenever the list is empty after a fetch, including after
     * a failed one.
     */
    private RelativeLayout mPopQuizEmptyRL = null;
    private EditText mPopQuizInsertEt = null;
    private Button mPopQuizInsertBtn = null;
    /**
     * Tapping it flips the ViewFlipper forward to the memo input page.
     */
    private RelativeLayout mPopQuizRegBtnRL = null;
    /////////////////////////////// OTHERS ///////////////////////////////
    private ProgressDialog mLoadingDialog = null;
    /**
     * May be null; when set, it hears the new flip state after every flip in either direction.
     */
    private OnViewFlipperStateListener mListener = null;
    ///////////////////////////// SESSIONS ///////////////////////////////
    private int mLectureNo;
    /**
     * Both numbers go to the server as lno and cno, and -1 in either stops every request. The
     * no-argument constructor leaves both at 0, which does not count as -1; a fragment that the
     * system recreates through it reads both back from its arguments in onCreate.
     */
    private int mClassNo;
    /**
     * True after the add button has called showNext and until restoreViewFilpper calls
     * showPrevious.
     */
    private boolean mIsFlipped = false;
    /**
     * Set only by refreshList and cleared only by dismissLoadingDialog; while it is set, further
     * refreshList calls do nothing.
     */
    private boolean mProcessLock = false;

    /////////////////////////////// HANDLER ///////////////////////////////

    private Handler mPopQuizHandler = new Handler() {
        // The only message is 0, sent after the list has been cleared or rebuilt. It switches
        // between the empty view and the list and scrolls back to the top entry.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mPopQuizListItemArr == null || mPopQuizListItemArr.size() == 0) {
                        mPopQuizEmptyRL.setVisibility(View.VISIBLE);
                        mPopQuizLv.setVisibility(View.GONE);
                    } else {
                        mPopQuizEmptyRL.setVisibility(View.GONE);
                        mPopQuizLv.setVisibility(View.VISIBLE);
                        // Only this branch notifies the adapter. When the list becomes empty, the
                        // RecyclerView is hidden instead, and the next non-empty message brings
                        // its rows up to date.
                        mPopQuizListAdapter.notifyDataSetChanged();
                        mPopQuizLv.scrollToPosition(0);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };




    /////////////////////////////// LIFE CYCLE ///////////////////////////////
    public PopQuizFragment() {
        //디폴트 생성자
    }

    /**
     * Stores the numbers both in the fields and in the arguments, so onCreate restores the same
     * values when the system recreates the fragment.
     */
    public PopQuizFragment(int mLectureNo, int mClassNo) {
        this.mLectureNo = mLectureNo;
        this.mClassNo = mClassNo;
        Bundle args = new Bundle();
        args.putInt("lecture_no", mLectureNo);
        args.putInt("class_no", mClassNo);
        setArguments(args);
    }

    /**
     * handled is true right after the flip to the input page and false right after the flip back.
     */
    public interface OnViewFlipperStateListener {
        public void OnFlipStateChange(boolean handled);
    }

    public void setOnViewFlipperStateListener(OnViewFlipperStateListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, so arguments without these keys set both
        // numbers to 0.
        if (getArguments() != null) {
            mLectureNo = getArguments().getInt("lecture_no");
            mClassNo = getArguments().getInt("class_no");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout_* attributes on the layout's root view are not
        // applied.
        View view = inflater.inflate(R.layout.popquiz_fragment, null);
        // bindEvent ends with setList, so every newly created view starts its own list fetch.
        bindEvent(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void bindEvent(View view) {
        // A fresh list for each view; the adapter below is built on this same list.
        mPopQuizListItemArr = new ArrayList<PopQuizItem>();
        mPopQuizListAdapter = new PopQuizListAdapter(getContext(), mPopQuizListItemArr);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.popquiz_viewflipper);
        mPopQuizLv = (RecyclerView) view.findViewById(R.id.popquiz_lv);
        mPopQuizSelectRL = (RelativeLayout) view.findViewById(R.id.popquiz_insert_rl);
        mPopQuizEmptyRL = (RelativeLayout) view.findViewById(R.id.popquiz_no_lecture_rl);
        mPopQuizInsertEt = (EditText) view.findViewById(R.id.popquiz_insert_et);
        mPopQuizInsertBtn = (Button) view.findViewById(R.id.popquiz_insert_btn);
        mPopQuizRegBtnRL = (RelativeLayout) view.findViewById(R.id.popquiz_add_btn_rl);

        mPopQuizLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mPopQuizLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mPopQuizLv.setItemAnimator(new DefaultItemAnimator());
        mPopQuizLv.setAdapter(mPopQuizListAdapter);

        mPopQuizListAdapter.setOnClickerListEventListener(new PopQuizListAdapter.OnClickerListEventListener() {
            @Override
            public void onListItemSelected(int item, int groupId, PopQuizItem mItem) {
                if (mItem != null) {
                    if (mItem instanceof ListPopQuizItem) {
                    }
                }
            }
        });

        mPopQuizRegBtnRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both animations are set before every showNext, so this flip always uses the push
                // animations.
                mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_view_push));
                mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_view_push));
                mViewFlipper.showNext();
                mIsFlipped = true;
                if(mListener != null) {
                    mListener.OnFlipStateChange(mIsFlipped);
                }
            }
        });

        mPopQuizInsertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String memo = mPopQuizInsertEt.getText().toString();
                // TextUtils.isEmpty rejects only null and "", so a memo of a single space is still
                // sent.
                if(!TextUtils.isEmpty(memo)) {
                    // Shown here rather than in requestSavePopQuiz, so every path there must end
                    // in dismissLoadingDialog.
                    mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.sending), getString(R.string.waiting));
                    mLoadingDialog.setCancelable(false);
                    requestSavePopQuiz(memo);
                } else {
                    say(getString(R.string.no_insert_data));
                    Toast.makeText(getContext(), getContext().getString(R.string.no_insert_data), Toast.LENGTH_SHORT).show();
                }
            }
        });

        setList();
    }

    /**
     * 뷰플립퍼가 다음 화면으로 넘어가 있다면 true를 리턴하고, 아니라면 false를 리턴한다.
     */
    public boolean getIsFlipped() {
        return mIsFlipped;
    }

    /**
     * Does nothing unless flipped, so two calls in a row run showPrevious once and notify the
     * listener once.
     */
    public void restoreViewFilpper() {
        if (mIsFlipped) {
            mViewFlipper.showPrevious();
            mIsFlipped = false;
            if(mListener != null)
                mListener.OnFlipStateChange(mIsFlipped);
        }
    }

    private void setList() {
        requestPopQuizList();
    }

    private void requestPopQuizList() {
        // Returns before any dialog is shown or any request is queued.
        if (mLectureNo == -1 || mClassNo == -1)
            return;

        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.waiting));
        // Read again on each call, so the request goes to whatever university URL is stored now,
        // with /sacApp2/popquizList.do appended.
        String ANDROID_UNIVERSITY_URL = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        final String API_POP_QUIZ_LIST = ANDROID_UNIVERSITY_URL + "/sacApp2/popquizList.do";
        StringRequest request = new StringRequest(Request.Method.POST, API_POP_QUIZ_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responsePopQuizList : " + response.toString());
                    // Cleared before the result is checked, so every answer, including an error,
                    // drops the entries from the last fetch; the handler is told at once, so the
                    // views never keep the old count.
                    mPopQuizListItemArr.clear();
                    mPopQuizHandler.sendEmptyMessage(0);
                    JSONObject json = new JSONObject(response);
                    // optInt gives 0 when "result" is missing or not a number, so such a reply
                    // falls into case 0. optString gives "" for a missing "value", and for an
                    // array value it gives the array's text.
                    int result = json.optInt("result");
                    String msg = json.optString("value");
                    // A result other than 0, 1 or 2 leaves the list cleared and only closes the
                    // dialog.
                    switch (result) {
                        case 0:
                            // An empty "value" has no server message to map, so a generic network
                            // error is shown.
                            if (TextUtils.isEmpty(msg)) {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            } else {
                                // These two codes, compared without case, end the session instead
                                // of showing a message.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    String errorMessage = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                    say(errorMessage);
                                    ULog.e("[오류] 팝퀴즈 데이터 전송 통신 실패 , result : " + result + " msg : " + msg);
                                }
                            }
                            break;
                        case 1:
                            // null when "value" is missing or is not a JSON array; the list then
                            // stays empty and only a log line is written.
                            JSONArray array = json.optJSONArray("value");
                            if(array != null) {
                                for(int i = 0; i < array.length(); i ++) {
                                    ListPopQuizItem item = new ListPopQuizItem();
                                    item.type = 0;
                                    // optJSONObject returns null for an element that is not an
                                    // object. The chained call then throws, and the catch below
                                    // reports a network error.
                                    item.lecture_time = array.optJSONObject(i).optString("lecture_time");
                                    item.lecture_memo = array.optJSONObject(i).optString("lecture_memo");
                                    mPopQuizListItemArr.add(item);
                                }
                                // Sorted before the second handler message, so the first redraw
                                // already shows the entries in time order.
                                sortPopQuizListItemWithTime(mPopQuizListItemArr);
                                mPopQuizHandler.sendEmptyMessage(0);
                            } else {
                                ULog.e("[오류] 팝퀴즈 데이터 전송 통신 실패 , result : " + result + " msg : " + msg);
                            }
                            break;
                        case 2:
                            // The list was already cleared and redrawn above; this message redraws
                            // the empty view again.
                            mPopQuizHandler.sendEmptyMessage(0);
                            break;
                    }

                    // Also reached after tokenInvalidProc, which has already dismissed the dialog;
                    // the isShowing check makes this second call harmless.
                    dismissLoadingDialog();
                } catch (Exception e) {
                    // getString needs the fragment to be attached, so the messages are skipped
                    // once it has been removed. The dialog is still dismissed.
                    if (isAdded()) {
                        say(getString(R.string.network_error));
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                dismissLoadingDialog();
            }
        }) {
            // Volley reads these when it builds the request body, so the token and numbers are the
            // values current at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLectureNo));
                params.put("cno", String.valueOf(mClassNo));
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        // mPolicy is the shared retry policy, so timeouts and retries are set outside this file.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Sorts in place by lecture_time, earliest first. For example, "09:05:00" comes before
     * "13:20:00". A null or empty list returns at once.
     */
    private void sortPopQuizListItemWithTime(ArrayList<PopQuizItem> mArray) {
        if(mArray == null || mArray.size() == 0)
            return;

        Collections.sort(mArray, new Comparator<PopQuizItem>() {
            @Override
            public int compare(PopQuizItem lhs, PopQuizItem rhs) {
                // Any pair that is not two ListPopQuizItem objects compares as equal.
                if (lhs instanceof ListPopQuizItem && rhs instanceof ListPopQuizItem) {
                    ListPopQuizItem left = (ListPopQuizItem) lhs;
                    ListPopQuizItem right = (ListPopQuizItem) rhs;
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    try {
                        // parse(String) only needs a leading time and ignores trailing text, so
                        // "09:05:00.0" parses. "09:05" throws, and that pair compares as equal.
                        Date leftDate = sdf.parse(left.lecture_time);
                        Date rightDate = sdf.parse(right.lecture_time);
                        if (leftDate.before(rightDate)) {
                            return -1;
                        }
                        if (rightDate.before(leftDate)) {
                            return 1;
                        }
                    } catch (Exception e) {
                        ULog.e("[오류] 팝퀴즈 강의시간대별 정렬 실패 : " + e.getMessage());
                        return 0;
                    }

                }
                return 0;
            }
        });
    }

    private void requestSavePopQuiz(final String memo) {
        if (mLectureNo == -1 || mClassNo == -1) {
            // The send button has already shown the loading dialog.
            dismissLoadingDialog();
            return;
        }

        String ANDROID_UNIVERSITY_URL = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        final String API_POP_QUIZ_SAVE = ANDROID_UNIVERSITY_URL + "/sacApp2/popquizSave.do";
        StringRequest request = new StringRequest(Request.Method.POST, API_POP_QUIZ_SAVE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responseSavePopQuiz : " + response.toString());
                    // Same reply format as the list request: an int "result" and a "value" that
                    // holds a message.
                    JSONObject json = new JSONObject(response);
                    int result = json.optInt("result");
                    String msg = json.optString("value");
                    switch (result) {
                        // Case 0 does not dismiss the dialog itself; the finally block does.
                        case 0:
                            if (TextUtils.isEmpty(msg)) {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            } else {
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    String errorMessage = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    say(errorMessage);
                                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 팝퀴즈 데이터 전송 통신 실패 , result : " + result + " msg : " + msg);
                                }
                            }
                            break;
                        case 1:
                            // Dismissed first, so the loading dialog is gone before the success
                            // dialog appears.
                            dismissLoadingDialog();
                            // Clears the input and hides the keyboard, so the next memo starts
                            // from an empty field.
                            mPopQuizInsertEt.setText("");
                            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPopQuizInsertEt.getWindowToken(), 0);
                            say(getString(R.string.success));
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.success));
                            // Not cancelable, so the dialog closes only through confirm, which
                            // flips back to the list page. Nothing in this path refetches the
                            // list; refreshList does that.
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    say(getString(R.string.confirm_btn));
                                    restoreViewFilpper();
                                }
                            });

                            // Skipped while the activity is finishing, because a dialog cannot be
                            // shown on a window that is closing.
                            if (!getActivity().isFinishing())
                                builder.show();
                            break;
                        case 2:
                            // Result 2 maps the server's "value" to a message and shows it; the
                            // dialog is closed by the finally block.
                            say(CommonUtil.getResultMsgResFromResultString(msg, getContext()));
                            Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(msg, getContext()), Toast.LENGTH_SHORT).show();
                            ULog.e("[오류] 팝퀴즈 데이터 전송 실패 : " + json.toString());
                            break;
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        say(getString(R.string.network_error));
                    }
                    // The finally block runs after this, so dismissLoadingDialog runs twice; the
                    // second call finds the dialog already closed.
                    dismissLoadingDialog();
                } finally {
                    // Runs on every outcome of the parse and the switch, so the loading dialog
                    // never outlives the reply.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                dismissLoadingDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The memo is sent exactly as typed, with the same token, numbers and locale as
                // the list request.
                params.put("lno", String.valueOf(mLectureNo));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("cno", String.valueOf(mClassNo));
                params.put("memo", memo);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);

    }
    /**
     * Dismisses the dialog, clears the stored user data and the last update date, then opens
     * RegistStudActivity in a new task that replaces the old one, and finishes this activity.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
    /**
     * The isShowing check makes repeated calls harmless, and the lock is released even when no
     * dialog was open.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
        mProcessLock = false;
    }

    /**
     * Skips the fetch while an earlier refresh still holds the lock; the first fetch from
     * bindEvent does not take the lock.
     */
    public void refreshList() {
        if (!mProcessLock) {
            mProcessLock = true;
            setList();
        }
    }
}
