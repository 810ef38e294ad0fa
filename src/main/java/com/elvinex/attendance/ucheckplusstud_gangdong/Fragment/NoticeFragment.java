/*
 * Loads the signed-in student's notice list from the university server and shows it in a
 * RecyclerView, or shows an empty-state layout instead. refreshList takes a boolean lock and calls
 * requestNoticeList, which opens a progress dialog and queues a Volley POST. The response callback
 * refills the list the adapter shares, sorts it newest first and posts a message to mNoticeHandler
 * to switch between list and empty view. dismissLoadingDialog runs at the end of every outcome and
 * releases the lock. A rejected token sends the user back to student registration.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Fragment;

import android.app.ProgressDialog;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.NoticeDetailActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Adapter.AttendanceNoticeListAdapter;
import com.elvinex.attendance.ucheckplusstud_gangdong.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_NoticeList.NoticeItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_NoticeList.NoticeRowItem;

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
 * Neither onCreate nor onCreateView loads data, so the list stays empty until refreshList is
 * called.
 */
public class NoticeFragment extends BaseFragment {

    private RecyclerView mNoticeLv;
    /**
     * The adapter is built on this same list object, so responses clear and refill it in place and
     * only need notifyDataSetChanged, never a new adapter.
     */
    private ArrayList<NoticeItem> mNoticeItemArr = new ArrayList<>();
    private AttendanceNoticeListAdapter mAttendanceNoticeAdapter;

    /**
     * Held so dismissLoadingDialog can close the dialog from the success, error or token-expiry
     * path.
     */
    private ProgressDialog mLoadingDialog;
    private RelativeLayout mEmptyResultRL;
    /*
    중복 요청 방지 잠금
     */
    private boolean mProcessLock;

    /**
     * Message 0 shows the list and 1 shows the empty layout; both refresh the adapter, so a
     * cleared list never leaves stale rows drawn.
     */
    private Handler mNoticeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    mNoticeLv.setVisibility(View.VISIBLE);
                    mEmptyResultRL.setVisibility(View.GONE);
                    mAttendanceNoticeAdapter.notifyDataSetChanged();
                    break;

                case 1:
                    mNoticeLv.setVisibility(View.GONE);
                    mEmptyResultRL.setVisibility(View.VISIBLE);
                    mAttendanceNoticeAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View rootView = inflater.inflate(R.layout.notice_fragment, null);
        bindEvent(rootView);
        return rootView;
    }

    private void bindEvent(View rootView) {
        mEmptyResultRL = (RelativeLayout) rootView.findViewById(R.id.qna_article_no_notices_rl);
        mNoticeLv = (RecyclerView) rootView.findViewById(R.id.qna_article_recycler_list);

        // Binds the adapter to mNoticeItemArr once; later refreshes reuse this instance.
        mAttendanceNoticeAdapter = new AttendanceNoticeListAdapter(mNoticeItemArr, getContext());
        mNoticeLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mNoticeLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mNoticeLv.setItemAnimator(new DefaultItemAnimator());
        mNoticeLv.setAdapter(mAttendanceNoticeAdapter);
        mAttendanceNoticeAdapter.setOnNoticeListEventListener(new AttendanceNoticeListAdapter.OnNoticeListEventListener() {
            @Override
            public void onListItemSelected(int position, int headerOrRow, NoticeItem item) {
                // Only NoticeRowItem entries open the detail screen; any other NoticeItem kind is
                // ignored on tap.
                if (item instanceof NoticeRowItem) {
                    NoticeRowItem row = (NoticeRowItem) item;

                    Intent intent = new Intent(getContext(), NoticeDetailActivity.class);
                    intent.putExtra("NOTICE_ROW_ITEM", row);
                    // With CLEAR_TOP and SINGLE_TOP, an existing NoticeDetailActivity at the top
                    // of the task is reused rather than stacked again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    // 서버에 공지사항 목록 요청한다.
    private void requestNoticeList() {
        // Opened before the request is queued; it stays up until dismissLoadingDialog runs from
        // one of the callbacks.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        // The request is asynchronous, so this method returns before either listener runs.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, universityUrl + "/sacApp2/notifyList.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responseNoticeList : " + response.toString());

                    JSONObject obj = new JSONObject(response);
                    // A missing or non-numeric result becomes 0 and goes down the error branch
                    // below.
                    int result = obj.optInt("result");

                    int unReadCount = 0;

                    switch (result) {
                        case 1:
                            JSONArray value = obj.optJSONArray("value");

                            // If value is absent the list is not cleared, so the previous items
                            // stay and are sorted and shown again.
                            if (value != null)
                            {
                                mNoticeItemArr.clear();

                                for (int i = 0; i < value.length(); i++) {
                                    JSONObject noticeJSONObj = value.optJSONObject(i);
                                    NoticeRowItem item = new NoticeRowItem();
                                    item.type = 0;
                                    item.notify_type = noticeJSONObj.optString("notify_type");
                                    item.notify_title = noticeJSONObj.optString("notify_title");
                                    item.file_yn = noticeJSONObj.optString("file_yn");
                                    item.notify_no = noticeJSONObj.optInt("notify_no");
                                    // optBoolean yields false when read_yn is missing, so such a
                                    // notice counts as unread.
                                    boolean isRead = noticeJSONObj.optBoolean("read_yn");
                                    item.read_yn = isRead ? 1 : 0;
                                    item.notify_date = noticeJSONObj.optString("notify_date");

                                    // For example, four notices with one read give unReadCount 3.
                                    if (item.read_yn != 1) {
                                        unReadCount += 1;
                                    }
                                    mNoticeItemArr.add(item);
                                }
                            }
                            /*
                            번호순으로 정렬
                             */
                            sortNoticeListItemWithNotifyNo(mNoticeItemArr);
                            /*
                            날짜순으로 정렬
                             */
                            sortNoticeListItemWithDate(mNoticeItemArr);
                            /*
                            아직 읽지않은 공지사항이 있으면 공지사항 탭 타이틀에 표시해준다.
                             */
                            if (unReadCount > 0) {
                                // The title is only changed when the host is a
                                // BaseFragmentActivity; with three unread it becomes the notice
                                // tag, a space, then the unread tag formatted with "3".
                                if (getActivity() instanceof BaseFragmentActivity) {
                                    ((BaseFragmentActivity) getActivity()).setBlueTitleBarText
                                            (
                                                    getString(R.string.its_notice_list_tag) + " " +
                                                            String.format(getString(R.string.notice_unread_count_tag), String.valueOf(unReadCount))
                                            );
                                }
                            } else {
                                if (getActivity() instanceof BaseFragmentActivity) {
                                    ((BaseFragmentActivity) getActivity()).setBlueTitleBarText(getString(R.string.its_notice_list_tag));
                                }
                            }
                            // Sent after sorting so the adapter redraws the final order in one
                            // refresh.
                            if (mNoticeItemArr.size() > 0) {
                                mNoticeHandler.sendEmptyMessage(0);
                            } else {
                                mNoticeHandler.sendEmptyMessage(1);
                            }

                            break;

                        // The server's "no notices" code shows a toast and the empty layout but
                        // leaves mNoticeItemArr as it was.
                        case 2: {
                            Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();

                            mNoticeHandler.sendEmptyMessage(1);

                            ULog.i("공지가 하나도 없다.");
                        }
                        break;

                        // In result 0, value holds an error key string rather than an array.
                        case 0: {
                            String msg = obj.optString("value");
                            if (!TextUtils.isEmpty(msg)) {

                                // 토큰 인증에 실패를 했을경우 처리를 해준다.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    // Token and phone mismatch errors both mean the stored login
                                    // is unusable, so both force re-registration.
                                    tokenInvalidProc();
                                } else {
                                    // Other error keys are turned into a user-facing message by
                                    // CommonUtil.
                                    String showMsg = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    Toast.makeText(getContext(), showMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 공지목록 통신 실패 , result : " + result + " msg : " + msg.toString());
                                }
                            } else {
                                // An error with no key is reported as a generic network error.
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    ULog.e("[오류] 공지사항 목록 예외 발생 : " + e.getMessage());
                } finally {
                    // Runs after every branch and after a parsing exception, so the dialog and the
                    // lock are released even when the JSON is malformed.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 화면을 떠난 뒤 도착한 오류면 프래그먼트가 떨어져 있어 문구를 보여주지 않는다.
                if (isAdded()) {
                    // Skipped when the fragment is detached, since getString and getContext need
                    // an attached fragment.
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                // Outside the isAdded check so the lock is released even when the fragment has
                // left the screen.
                dismissLoadingDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as POST form fields; the token identifies the student and the locale picks
                // the language of server messages.
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        // mPolicy and mRequestQueue are inherited from BaseFragment.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /*
    로딩 다이얼로그를 끈다.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        // Clearing the lock here is what lets the next refreshList call go through; every callback
        // path reaches this method.
        mProcessLock = false;
    }

    /*
    공지사항 목록을 새로고침한다.
     */
    public void refreshList() {
        // A call made while a request is in flight is dropped, not queued.
        if (!mProcessLock) {
            mProcessLock = true;
            requestNoticeList();
            // Runs before the response arrives, so it only re-attaches the adapter to the current
            // contents; new data arrives later through the handler.
            mNoticeLv.setAdapter(mAttendanceNoticeAdapter);
        }
    }

    /*
    토큰 만료 처리를 한다.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));

        // The finally block calls dismissLoadingDialog again afterwards; the isShowing check makes
        // the second call harmless.
        dismissLoadingDialog();

        // Clears the stored user data and the last update date so the next start has no saved
        // login to reuse.
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to
        // the logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // getActivity is not null-checked here, so this path assumes the fragment is still
        // attached.
        getActivity().finish();
    }

    /*
    공지사항 번호순 정렬한다.
     */
    private void sortNoticeListItemWithNotifyNo(ArrayList<NoticeItem> target) {
        // Empty or null input is left untouched.
        if (target == null || target.size() == 0) return;

        Collections.sort(target, new Comparator<NoticeItem>() {
            @Override
            public int compare(NoticeItem lhs, NoticeItem rhs) {
                if (lhs instanceof NoticeRowItem) {
                    if (rhs instanceof NoticeRowItem) {
                        NoticeRowItem l = (NoticeRowItem) lhs;
                        NoticeRowItem r = (NoticeRowItem) rhs;

                        int lId = l.notify_no;
                        int rId = r.notify_no;

                        // Higher notify_no sorts first, e.g. 3, 7, 5 becomes 7, 5, 3.
                        if (lId < rId) return 1;
                        else if (rId < lId) return -1;
                        else return 0;
                    }
                }
                // Any pair that is not two row items compares as equal and keeps its relative
                // order.
                return 0;
            }
        });
    }

    /*
    공지사항 날짜가 최신순으로 정렬되게 한다.
     */
    private void sortNoticeListItemWithDate(ArrayList<NoticeItem> target) {
        // Collections.sort is stable, so after the number sort, notices on the same day keep the
        // higher-number-first order. For example, if 7 and 3 share a day and 5 is newer, the
        // result is 5, 7, 3.
        if (target == null || target.size() == 0) return;

        Collections.sort(target, new Comparator<NoticeItem>() {
            @Override
            public int compare(NoticeItem lhs, NoticeItem rhs) {
                if (lhs instanceof NoticeRowItem) {
                    if (rhs instanceof NoticeRowItem) {
                        NoticeRowItem l = (NoticeRowItem) lhs;
                        NoticeRowItem r = (NoticeRowItem) rhs;

                        // A new formatter is made on each comparison; parse reads only the leading
                        // year-month-day, so any time part is ignored and same-day notices compare
                        // equal.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                        try {
                            Date lDate = sdf.parse(l.notify_date);
                            Date rDate = sdf.parse(r.notify_date);

                            // Reversed on purpose so later dates sort first.
                            if (lDate.before(rDate)) {
                                return 1;
                            } else if (rDate.before(lDate)) {
                                return -1;
                            } else return 0;
                        } catch (Exception e) {
                            // An unparsable date falls through to return 0, so that pair is
                            // treated as the same day.
                            ULog.e("[오류] 공지목록 아이템 날짜순 정렬 실패 : " + e.getMessage());
                        }
                    }
                }

                // Non-row items, or a failed parse, leave the pair in its current order.
                return 0;
            }
        });
    }
}
