/*
 * Shows the student's push notification preferences as a list of on/off switches, loads them from
 * the university server and posts edited values back. refreshList fetches viewUserPref.do, and
 * parsePushSetting rebuilds the shared mPushSettingItemArr that the adapter displays, while the
 * adapter's switches change those items in place. After a confirm dialog, the save button sends
 * each switch item's key and Y/N value to saveUserPref.do, and on success mSaveSuccessHandler
 * shows a dialog whose OK reloads the list. Both requests show a progress dialog that
 * dismissLoadingDialog closes, which also clears mProcessLock, and a rejected token sends the user
 * back to registration.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_gangdong.Adapter.PushSettingListAdapter;
import com.elvinex.attendance.ucheckplusstud_gangdong.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushSettingFragment extends BaseFragment {
    /**
     * The one list shared with the adapter and read by the save request. It is cleared and
     * refilled in place, never replaced, so the adapter built in bindEvent keeps seeing the
     * current items.
     */
    private ArrayList<PushSettingItem> mPushSettingItemArr = new ArrayList<>();
    private PushSettingListAdapter mPushSettingListAdapter;

    private RecyclerView mPushSettingLv;
    private Button mPushSaveBtn;
    private Button mPushCancelBtn;

    /**
     * Progress dialog of the request in flight. Each request overwrites it when started, and
     * dismissLoadingDialog closes it when the response or error arrives.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Set only by refreshList and cleared by dismissLoadingDialog, so a second refreshList while a
     * load is pending does nothing.
     */
    private boolean mProcessLock = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout's root layout parameters are not resolved
        // against the container. The view is returned for the framework to attach.
        View parent = inflater.inflate(R.layout.push_setting_fragment, null);
        bindEvent(parent);
        return parent;
    }

    /**
     * Finds the list and buttons, wires the adapter to mPushSettingItemArr and installs the
     * listeners. No data is loaded here, so the list stays empty until refreshList runs.
     */
    private void bindEvent(View parent) {
        mPushSettingLv = (RecyclerView) parent.findViewById(R.id.qna_article_recycler_list);
        mPushCancelBtn = (Button) parent.findViewById(R.id.push_setting_cancel_btn);
        mPushSaveBtn = (Button) parent.findViewById(R.id.push_setting_save_btn);
        mPushSettingListAdapter = new PushSettingListAdapter(mPushSettingItemArr, getContext());
        RecyclerView.ItemDecoration itemDecoration = new SimpleDividerItemDecoration(getContext());
        mPushSettingLv.addItemDecoration(itemDecoration);
        mPushSettingLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mPushSettingLv.setItemAnimator(new DefaultItemAnimator());
        mPushSettingLv.setAdapter(mPushSettingListAdapter);
        // Called by the adapter for a switch item. The item's current isYn decides whether the on
        // or off phrase is spoken.
        mPushSettingListAdapter.setOnPushSettingEventListener(new PushSettingListAdapter.OnPushSettingEventListener() {
            @Override
            public void onSwitchValueChanged(PushSettingSwitchItem item) {
                // Example: the item's title is formatted into the state-change phrase.
                // tts_push_item_state_on is appended when isYn is "Y" in any letter case,
                // otherwise the off phrase is appended, and the whole sentence is passed to say.
                StringBuilder sb = new StringBuilder(String.format(getString(R.string.tts_push_item_state_change), item.titleMsg));
                sb.append(getString(item.isYn.equalsIgnoreCase("Y") ? R.string.tts_push_item_state_on : R.string.tts_push_item_state_off));
                say(sb.toString());
            }
        });


        mPushSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation text goes to say as well as to the dialog. Nothing is sent
                // until the positive button is pressed, and the negative button only closes the
                // dialog.
                say(getString(R.string.push_save_confirm_msg));
                AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                dlg.setTitle(getString(R.string.dialog_tag));
                dlg.setMessage(getString(R.string.push_save_confirm_msg));
                dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSaveUserPref();
                    }
                });
                dlg.setNegativeButton(getString(R.string.cancel_btn), null);
                // Showing a dialog on a finishing activity is skipped, because its window is going
                // away.
                if (getActivity().isFinishing() == false) {
                    dlg.show();
                }
            }
        });
        mPushCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves unsaved switch changes behind by finishing the host activity
                // without any request.
                getActivity().finish();
            }
        });
    }

    /**
     * Posts the current switch values. Volley delivers the response to the listeners below on the
     * main thread, and success is handed on to mSaveSuccessHandler.
     */
    private void requestSaveUserPref() {
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String host = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        // The endpoint is built by appending a fixed path to the university base URL held by
        // UniversityInformation.
        String requestUrl = host + "/sacApp2/saveUserPref.do";

        Response.Listener<String> requestListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("requestSavePref : " + response.toString());
                    JSONObject responseObj = new JSONObject(response);

                    // optInt yields 0 when result is missing or not numeric, so a malformed reply
                    // takes the error branch. Result 1 is success, and 0 is an error whose code
                    // text is in value.
                    int result = responseObj.optInt("result");
                    switch (result) {
                        case 0:
                            String msg = responseObj.optString("value");
                            if (!TextUtils.isEmpty(msg)) {
                                // These two server messages end the session: tokenInvalidProc
                                // clears the stored user and leaves the screen instead of showing
                                // an error here.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    // Other codes are mapped to a user-facing message by
                                    // CommonUtil, then spoken and toasted. This break ends the
                                    // switch just as the one after the if would.
                                    String errorMessage = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    say(errorMessage);
                                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 사용자 환경설정 통신 실패 , result : " + result + " msg : " + msg.toString());
                                    break;
                                }
                            } else {
                                // A 0 result with an empty value has no code to map, so the
                                // generic network error is used.
                                String errorMessage = getString(R.string.network_error);
                                say(errorMessage);
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            // Success is reported through mSaveSuccessHandler rather than inline.
                            mSaveSuccessHandler.sendEmptyMessage(0);
                            break;
                        case 2:
                            // For result 2 the save shows nothing. Only the finally block runs and
                            // closes the progress dialog.
                            break;
                    }
                } catch (Exception e) {
                    // Invalid JSON or any other exception lands here. The message is only shown
                    // while the fragment is attached, since getString and getContext need a host.
                    ULog.e("[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                    if (isAdded()) {
                        say(getString(R.string.network_error));
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                } finally {
                    // finally makes the progress dialog close and the lock clear on every response
                    // path, including after tokenInvalidProc has already done both.
                    dismissLoadingDialog();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures and HTTP error statuses reported by Volley arrive here. The
                // message needs an attached fragment, but the dialog is closed in either case.
                if (isAdded()) {
                    String errorMessage = getString(R.string.network_error);
                    say(errorMessage);
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                dismissLoadingDialog();
            }
        };


        // Volley calls getParams when it builds the form body. The values sent are therefore those
        // in mPushSettingItemArr when the request is performed.
        StringRequest request = new StringRequest(Request.Method.POST, requestUrl, requestListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("token", UserInformation.getInstance(getContext()).getToken());


                if (mPushSettingItemArr != null) {
                    for (PushSettingItem item : mPushSettingItemArr) {
                        // Only switch items carry a key and value; other PushSettingItem kinds are
                        // skipped. Example: with all ten loaded, the body holds token plus ten
                        // pairs such as push_attend_yn=Y, and an item with an empty isYn is sent
                        // as N.
                        if (item instanceof PushSettingSwitchItem) {
                            PushSettingSwitchItem switchItem = (PushSettingSwitchItem) item;
                            parameters.put(switchItem.key, TextUtils.isEmpty(switchItem.isYn) ? "N" : switchItem.isYn);
                        }

                    }
                }
                return parameters;
            }
        };

        // mPolicy and mRequestQueue are inherited from BaseFragment. Adding the request starts it
        // asynchronously, and this method returns at once.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Fetches the stored preferences with only the token as a parameter. A result of 1 rebuilds
     * the list through parsePushSetting, and 2 speaks and toasts the no_data message.
     */
    private void requestUserPref() {
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String host = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        String requestUrl = host + "/sacApp2/viewUserPref.do";

        Response.Listener<String> requestListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("requestUserPref : " + response.toString());
                    JSONObject responseObj = new JSONObject(response);

                    int result = responseObj.optInt("result");
                    switch (result) {
                        case 0:
                            String msg = responseObj.optString("value");
                            if (!TextUtils.isEmpty(msg)) {
                                if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
                                    tokenInvalidProc();
                                } else {
                                    String errorMessage = CommonUtil.getResultMsgResFromResultString(msg, getContext());
                                    say(errorMessage);
                                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 사용자 환경설정 통신 실패 , result : " + result + " msg : " + msg.toString());
                                    break;
                                }
                            } else {
                                String errorMessage = getString(R.string.network_error);
                                say(errorMessage);
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:

                            // optJSONObject returns null when value is missing or not an object.
                            // In that case the list is left as it was.
                            JSONObject prefObj = responseObj.optJSONObject("value");
                            if (prefObj != null) {
                                ULog.e("value : " +prefObj.toString());
                                parsePushSetting(prefObj);
                            }

                            break;
                        case 2:

                            String errorMessage = getString(R.string.no_data);
                            say(errorMessage);
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            ULog.i("환경설정값이 하나도 없다.");
                            break;
                    }
                } catch (Exception e) {
                    ULog.e("[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                    // Unlike the save path, a parse failure here is only spoken, with no toast.
                    if (isAdded()) {
                        say(getString(R.string.network_error));
                    }
                } finally {
                    dismissLoadingDialog();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is closed before the attach check, so it is dismissed even
                // for a detached fragment.
                dismissLoadingDialog();
                // An error that arrives after the user left finds the fragment detached.
                if (!isAdded()) return;
                say(getString(R.string.unable_yet_warning));
                AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                // The dialog cannot be dismissed by the back key or an outside tap, so the user
                // must press OK, which leaves this screen.
                dlg.setCancelable(false);
                dlg.setTitle(getString(R.string.dialog_tag));
                dlg.setMessage(getString(R.string.unable_yet_warning));
                dlg.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                say(getString(R.string.ok));
                                Intent studIntent = new Intent(getContext(), AttendanceCheckActivity.class);
                                // CLEAR_TOP with SINGLE_TOP reuses an AttendanceCheckActivity
                                // already in the back stack and removes activities above it,
                                // instead of stacking a new one. This activity is then finished
                                // too.
                                studIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(studIntent);
                                getActivity().finish();
                            }
                        });
                if (!getActivity().isFinishing()) {
                    dlg.show();
                }
            }
        };


        StringRequest request = new StringRequest(Request.Method.POST, requestUrl, requestListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("token", UserInformation.getInstance(getContext()).getToken());
                return parameters;
            }
        };

        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Rebuilds the list from the settings object as ten switches in a fixed order. A key missing
     * from the object still produces a switch, set to N.
     */
    private void parsePushSetting(JSONObject jsonObject) {
        mPushSettingItemArr.clear();

        // Each pair ties a key, which the save request later sends back, to the raw string read
        // under that same key. optString gives an empty string for a missing key.
        Pair<String, String> pair_push_attend_yn = new Pair<>("push_attend_yn", jsonObject.optString("push_attend_yn"));
        Pair<String, String> pair_push_middle_yn = new Pair<>("push_middle_yn", jsonObject.optString("push_middle_yn"));
        Pair<String, String> pair_push_leave_yn = new Pair<>("push_leave_yn", jsonObject.optString("push_leave_yn"));
        Pair<String, String> pair_push_auth_yn = new Pair<>("push_auth_yn", jsonObject.optString("push_auth_yn"));
        Pair<String, String> pair_push_notify_yn = new Pair<>("push_notify_yn", jsonObject.optString("push_notify_yn"));
        Pair<String, String> pair_push_supplement_yn = new Pair<>("push_supplement_yn", jsonObject.optString("push_supplement_yn"));
        Pair<String, String> pair_push_objection_yn = new Pair<>("push_objection_yn", jsonObject.optString("push_objection_yn"));
        Pair<String, String> pair_push_change_plan_yn = new Pair<>("push_change_plan_yn", jsonObject.optString("push_change_plan_yn"));
        Pair<String, String> pair_push_caution_yn = new Pair<>("push_caution_yn", jsonObject.optString("push_caution_yn"));
        Pair<String, String> pair_push_etc_yn = new Pair<>("push_etc_yn", jsonObject.optString("push_etc_yn"));


        PushSettingSwitchItem item0 = new PushSettingSwitchItem();
        item0.type = 0;
        item0.key = pair_push_attend_yn.first;
        // Normalizes the value to exactly Y or N: "Y" or "y" gives Y, while an empty string, "N",
        // "1" or "true" give N. The same rule is repeated for each item below.
        item0.isYn = TextUtils.isEmpty(pair_push_attend_yn.second) ? "N" : (pair_push_attend_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item0.titleMsg = getString(R.string.push_attend_title_msg);
        item0.descriptionMsg = getString(R.string.push_attend_description_msg);

        PushSettingSwitchItem item1 = new PushSettingSwitchItem();
        item1.type = 0;
        item1.key = pair_push_middle_yn.first;
        item1.isYn = TextUtils.isEmpty(pair_push_middle_yn.second) ? "N" : (pair_push_middle_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item1.titleMsg = getString(R.string.push_middle_title_msg);
        item1.descriptionMsg = getString(R.string.push_middle_description_msg);

        PushSettingSwitchItem item2 = new PushSettingSwitchItem();
        item2.type = 0;
        item2.key = pair_push_leave_yn.first;
        item2.isYn = TextUtils.isEmpty(pair_push_leave_yn.second) ? "N" : (pair_push_leave_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item2.titleMsg = getString(R.string.push_leave_title_msg);
        item2.descriptionMsg = getString(R.string.push_leave_description_msg);

        PushSettingSwitchItem item3 = new PushSettingSwitchItem();
        item3.type = 0;
        item3.key = pair_push_auth_yn.first;
        item3.isYn = TextUtils.isEmpty(pair_push_auth_yn.second) ? "N" : (pair_push_auth_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item3.titleMsg = getString(R.string.push_auth_title_msg);
        item3.descriptionMsg = getString(R.string.push_auth_description_msg);

        PushSettingSwitchItem item4 = new PushSettingSwitchItem();
        item4.type = 0;
        item4.key = pair_push_notify_yn.first;
        item4.isYn = TextUtils.isEmpty(pair_push_notify_yn.second) ? "N" : (pair_push_notify_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item4.titleMsg = getString(R.string.push_notify_title_msg);
        item4.descriptionMsg = getString(R.string.push_notify_description_msg);

        PushSettingSwitchItem item5 = new PushSettingSwitchItem();
        item5.type = 0;
        item5.key = pair_push_supplement_yn.first;
        item5.isYn = TextUtils.isEmpty(pair_push_supplement_yn.second) ? "N" : (pair_push_supplement_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item5.titleMsg = getString(R.string.push_supplement_title_msg);
        item5.descriptionMsg = getString(R.string.push_supplement_description_msg);

        PushSettingSwitchItem item6 = new PushSettingSwitchItem();
        item6.type = 0;
        item6.key = pair_push_objection_yn.first;
        item6.isYn = TextUtils.isEmpty(pair_push_objection_yn.second) ? "N" : (pair_push_objection_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item6.titleMsg = getString(R.string.push_objection_title_msg);
        item6.descriptionMsg = getString(R.string.push_objection_description_msg);

        PushSettingSwitchItem item7 = new PushSettingSwitchItem();
        item7.type = 0;
        item7.key = pair_push_change_plan_yn.first;
        item7.isYn = TextUtils.isEmpty(pair_push_change_plan_yn.second) ? "N" : (pair_push_change_plan_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item7.titleMsg = getString(R.string.push_change_plan_title_msg);
        item7.descriptionMsg = getString(R.string.push_change_plan_description_msg);

        PushSettingSwitchItem item8 = new PushSettingSwitchItem();
        item8.type = 0;
        item8.key = pair_push_caution_yn.first;
        item8.isYn = TextUtils.isEmpty(pair_push_caution_yn.second) ? "N" : (pair_push_caution_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item8.titleMsg = getString(R.string.push_caution_title_msg);
        item8.descriptionMsg = getString(R.string.push_caution_description_msg);

        PushSettingSwitchItem item9 = new PushSettingSwitchItem();
        item9.type = 0;
        item9.key = pair_push_etc_yn.first;
        item9.isYn = TextUtils.isEmpty(pair_push_etc_yn.second) ? "N" : (pair_push_etc_yn.second.equalsIgnoreCase("Y") ? "Y" : "N");
        item9.titleMsg = getString(R.string.push_etc_title_msg);
        item9.descriptionMsg = getString(R.string.push_etc_description_msg);


        // The order of these adds sets the display order. The list was cleared at the start, so
        // repeated loads never duplicate entries.
        mPushSettingItemArr.add(item0);
        mPushSettingItemArr.add(item1);
        mPushSettingItemArr.add(item2);
        mPushSettingItemArr.add(item3);
        mPushSettingItemArr.add(item4);
        mPushSettingItemArr.add(item5);
        mPushSettingItemArr.add(item6);
        mPushSettingItemArr.add(item7);
        mPushSettingItemArr.add(item8);
        mPushSettingItemArr.add(item9);

        // A full refresh tells the adapter that the shared list changed in place.
        mPushSettingListAdapter.notifyDataSetChanged();
    }

    /**
     * Used by both requests and by tokenInvalidProc. Because isShowing is checked first, a second
     * call only clears the flag again.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mProcessLock = false;
    }

    /**
     * Entry point for loading. It needs bindEvent to have run, since it touches mPushSettingLv,
     * and the lock is set before the request so repeat calls are ignored until a response clears
     * it.
     */
    public void refreshList() {
        if (!mProcessLock) {
            mProcessLock = true;
            requestUserPref();
            // The same adapter is set again right after the request is queued, before any response
            // has arrived.
            mPushSettingLv.setAdapter(mPushSettingListAdapter);
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the fragment. Only message 0, sent by the save listener, is handled.
     */
    private Handler mSaveSuccessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A save answer that arrives after the user left is not shown.
                    if (!isAdded()) break;
                    say(getString(R.string.push_save_success_msg));
                    AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                    dlg.setTitle(getString(R.string.dialog_tag));
                    dlg.setMessage(getString(R.string.push_save_success_msg));
                    dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK reloads the settings from the server, so the list reflects what
                            // was stored.
                            refreshList();
                        }
                    });
                    if (getActivity().isFinishing() == false) {
                        dlg.show();
                    }

                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Clears stored user data and the last update date, then restarts at registration. NEW_TASK
     * with CLEAR_TASK leaves no earlier activity in the back stack to return to.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent changeActivity = new Intent(getContext(), RegistStudActivity.class);
        changeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(changeActivity);
        getActivity().finish();
    }

}
