/*
 * Runs a two-step auth-code check in a non-cancelable dialog whose single layout holds a request
 * panel and an input panel, and showInputDialog switches from the first to the second. Every
 * request and submission goes through requestAuthCode, which POSTs the user token, device ID and
 * code to the university server. An empty code asks the server to issue a code and a non-empty one
 * asks it to verify that code. Result 1 is passed to OnAuthCodeEventListener, while account
 * errors, unknown errors or a missing server URL clear user data and restart at
 * RegistStudActivity. The context must be an Activity, because those paths cast it to one and
 * finish it.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginAuthCheckingDialog extends BaseRequestableDialog {
    /**
     * Kept apart from getContext() because requestAuthCode casts it to Activity to finish it and
     * uses it to start the registration screen.
     */
    private Context mContext;
    /**
     * The request panel and the input panel share one inflated view. Only their visibility
     * changes, and showInputDialog sets it.
     */
    private LinearLayout mAuthRequestDialogLL;
    private LinearLayout mAuthInputDialogLL;
    private EditText mAuthInputEt;
    private TextView mAuthInputTimerTv;
    private Button mAuthRequestBtn;
    private Button mAuthClose1Btn;
    private Button mAuthLoginBtn;
    private Button mAuthRequestRetryBtn;
    private Button mAuthClose2Btn;
    /**
     * Only one countdown may run at a time, since each one writes the same timer TextView;
     * startTimer cancels the previous one first.
     */
    private CountDownTimer mTimer;
    private OnAuthCodeEventListener mListener;
    /**
     * Reset to three minutes on every startTimer call and used only as the countdown length.
     */
    private long remainTime;
    /**
     * Created lazily on first use and then reused for every later request.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * The dialog never dismisses itself on these callbacks. onReqCodeSuccess fires when an
     * empty-code request returns result 1, onAuthSuccess when a submitted code returns result 1,
     * and onFinishApp when the user confirms either close button.
     */
    public interface OnAuthCodeEventListener {
        public void onReqCodeSuccess();
        public void onAuthSuccess();
        public void onFinishApp();
    }

    /**
     * Not cancelable, so the back key cannot dismiss it. init runs at construction and starts the
     * countdown at once, even before the input panel is shown.
     */
    public LoginAuthCheckingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        mContext = context;
        init();
    }

    /**
     * May stay null, and every call site checks it. Without a listener, a successful code request
     * also skips the timer restart.
     */
    public void setOnAuthCodeEventListener(OnAuthCodeEventListener listener) {
        mListener = listener;
    }

    private void init() {
        // Inflated with no parent, so the root view's layout params come only from setContentView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.login_auth_checking_and_result_dialog, null);
        mAuthRequestDialogLL = (LinearLayout)view.findViewById(R.id.login_auth_request_dialog_ll);
        mAuthInputDialogLL = (LinearLayout)view.findViewById(R.id.login_auth_input_dialog_ll);
        mAuthInputEt = (EditText)view.findViewById(R.id.login_auth_input_et);
        mAuthInputTimerTv = (TextView)view.findViewById(R.id.login_auth_input_timer_tv);
        mAuthRequestBtn = (Button)view.findViewById(R.id.login_auth_request_btn);
        mAuthClose1Btn = (Button)view.findViewById(R.id.login_auth_close_btn);
        mAuthLoginBtn = (Button)view.findViewById(R.id.login_auth_login_btn);
        mAuthRequestRetryBtn = (Button)view.findViewById(R.id.login_auth_request_retry_btn);
        mAuthClose2Btn = (Button)view.findViewById(R.id.login_auth_close2_btn);

        setContentView(view);
        bindEvent();
        startTimer();
    }

    /**
     * The three-minute countdown only updates the label. Expiry does not block the login button,
     * and the server decides whether a code has timed out.
     */
    private void startTimer() {
        remainTime = 3 * 60 * 1000;

        // Cancelling the old timer keeps two countdowns from overwriting each other's text after a
        // re-request.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mAuthInputTimerTv.setText("");
        }

        mTimer = new CountDownTimer(remainTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // No zero padding: at 125000 ms left, sec = 125 % 60 = 5 and min = 2, so the label
                // reads "2:5", not "2:05".
                int sec = (int)(millisUntilFinished / 1000) % 60;
                int min = (int)((millisUntilFinished / (1000 * 60)) % 60);
                mAuthInputTimerTv.setText(String.format("%d:%d", min, sec));
            }

            @Override
            public void onFinish() {
                // The label is the only thing changed when the countdown expires.
                mAuthInputTimerTv.setText(getContext().getString(R.string.fingerprint_timeout));
            }
        };

        mTimer.start();
    }

    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(mContext);
            // Not cancelable, so the user cannot act again until the response or error listener
            // dismisses it.
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setTitle(mContext.getResources().getString(R.string.loading));
            mLoadingDialog.setMessage(mContext.getResources().getString(R.string.system_in_request));
        }

        // The isShowing check avoids calling show twice when one request starts while another is
        // still pending.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        // Does nothing if no request has run yet or the dialog is already hidden.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void bindEvent() {
        // Asks for confirmation, then sends an empty code, which the server reads as a request to
        // issue a new code.
        mAuthRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_authcode_confirm_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingDialog();
                        requestAuthCode("");
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });

        // Confirms, then hands exit handling to the listener. With no listener set, confirming
        // does nothing and the dialog stays open.
        mAuthClose1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onFinishApp();
                        }
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });

        mAuthLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that input made only of spaces counts as empty and never reaches the
                // server.
                String code = mAuthInputEt.getText().toString().trim();

                if (TextUtils.isEmpty(code)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(mContext.getString(R.string.dialog_tag));
                    builder.setMessage(mContext.getString(R.string.fingerprint_request_authcode_is_empty));
                    builder.setPositiveButton(mContext.getString(R.string.ok), null);
                    builder.show();
                } else {
                    showLoadingDialog();
                    requestAuthCode(code);
                }
            }
        });

        // Clears the old input before requesting a new code, so a stale code cannot be submitted
        // against the new one.
        mAuthRequestRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_authcode_confirm_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mAuthInputEt != null) {
                            mAuthInputEt.setText("");
                        }
                        showLoadingDialog();
                        requestAuthCode("");
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });

        // Same confirm-then-onFinishApp flow as the first close button.
        mAuthClose2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onFinishApp();
                        }
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });
    }

    private void requestAuthCode(final String code) {
        // Without a server URL no request can be built, so the user is sent back to registration
        // instead.
        String current_url = UniversityInformation.getInstance(getContext()).getUniversityUrl();

        if (TextUtils.isEmpty(current_url)) {
            UserInformation.getInstance(getContext()).clearData();
            Intent intent = new Intent(getContext(), RegistStudActivity.class);
            // NEW_TASK with CLEAR_TASK makes the registration screen the only activity left in the
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
            dismissLoadingDialog();
            // Both the loading dialog and this dialog are dismissed before the Activity finishes,
            // so neither outlives its window.
            dismiss();
            ((Activity)mContext).finish();
            return;
        }

        // Volley sends the map from getParams as a form-encoded POST body to the university URL
        // plus this path.
        StringRequest request = new StringRequest(Request.Method.POST, current_url + "/sacApp2/authCode.do",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject responseObj = new JSONObject(response);
                        // Only results 0 and 1 are handled. Any other value, or a result 0 with an
                        // empty resultCd, changes nothing, and the finally block still hides the
                        // loading dialog.
                        switch (responseObj.optInt("result")) {
                            case 0:
                                String errorCode = responseObj.optString("resultCd");

                                if (!TextUtils.isEmpty(errorCode)) {
                                    // Token or phone mismatches mean the stored account is no
                                    // longer valid. The user data is cleared and the app restarts
                                    // at registration with a message that CommonUtil maps from the
                                    // code.
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(errorCode)
                                            || "error.api.incorrect_phone".equalsIgnoreCase(errorCode)) {
                                        dismiss();
                                        Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(errorCode, getContext()),
                                                Toast.LENGTH_SHORT).show();
                                        UserInformation.getInstance(getContext()).clearData();
                                        Intent intent = new Intent(getContext(), RegistStudActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mContext.startActivity(intent);
                                        ((Activity) mContext).finish();
                                    } else if ("error.api.auth_code_incorrect".equalsIgnoreCase(errorCode)) {
                                        // A wrong code keeps this dialog open. Whether the alert
                                        // is confirmed or cancelled, the input is cleared for
                                        // another try.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle(getContext().getString(R.string.dialog_tag));
                                        builder.setMessage(getContext().getString(R.string.fingerprint_input_authcode_incorrect));
                                        builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (mAuthInputEt != null) {
                                                    mAuthInputEt.setText("");
                                                }
                                            }
                                        });
                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                if (mAuthInputEt != null) {
                                                    mAuthInputEt.setText("");
                                                }
                                            }
                                        });
                                        builder.show();
                                    } else if ("error.api.auth_code_timeout".equalsIgnoreCase(errorCode)
                                            || "error.api.no_generated_auth_code".equalsIgnoreCase(errorCode)) {
                                        // An expired or never-issued code gets its own message and
                                        // cleared input, and the user can then request a new code
                                        // with the retry button.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle(getContext().getString(R.string.dialog_tag));
                                        builder.setMessage(getContext().getString(R.string.fingerprint_input_authcode_timeout));
                                        builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (mAuthInputEt != null) {
                                                    mAuthInputEt.setText("");
                                                }
                                            }
                                        });
                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                if (mAuthInputEt != null) {
                                                    mAuthInputEt.setText("");
                                                }
                                            }
                                        });
                                        builder.show();
                                    } else {
                                        // Any unrecognised error code is handled like a broken
                                        // session: a network error toast, cleared user data and a
                                        // restart at registration.
                                        dismiss();
                                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                        UserInformation.getInstance(getContext()).clearData();
                                        Intent intent = new Intent(getContext(), RegistStudActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mContext.startActivity(intent);
                                        ((Activity) mContext).finish();
                                    }
                                }
                                break;
                            case 1:
                                // The same response shape serves both operations, so the code this
                                // request was built with tells verification apart from issuing.
                                if (!TextUtils.isEmpty(code)) {
                                    //인증코드 입력 성공
                                    if (mListener != null) {
                                        mListener.onAuthSuccess();
                                    }
                                } else {
                                    //인증코드 요청 성공
                                    if (mListener != null) {
                                        // The countdown restarts from three minutes for the newly
                                        // issued code, but only when a listener is set.
                                        startTimer();
                                        mListener.onReqCodeSuccess();
                                    }
                                }

                                // Logged at error level for both success branches.
                                ULog.e("인증 코드 발급에 성공했습니다.");
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Reached when the body is not valid JSON or a handler throws, and it shows
                    // the same toast as a transport failure.
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } finally {
                    // Runs for every parsed or unparsable response. A bad body shows the network
                    // error toast, and the loading dialog never stays stuck on it.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Called once Volley gives up, after the timeout and retries from the base class
                // policy.
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley sends the request, so the token and device ID are read at that
                // moment, not when the request was created.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(mContext).getToken());
                params.put("mobile_addr", Setting.getInstance(mContext).getAndroidID());
                // A null code is sent as an empty string, which the server handles as a request to
                // issue a code.
                params.put("authCode", code == null ? "" : code);
                return params;
            }
        };

        // Uses the base class's shared policy: a 10-second timeout per attempt with Volley's
        // default retry count.
        request.setRetryPolicy(getRequestPolicy());
        // The base class starts this queue in onStart and stops it in onStop, so queued requests
        // run only while the dialog is shown.
        getRequestQueue().add(request);
    }

    /**
     * Only toggles panel visibility. It neither restarts the countdown nor clears the input field.
     */
    public void showInputDialog() {
        mAuthRequestDialogLL.setVisibility(View.GONE);
        mAuthInputDialogLL.setVisibility(View.VISIBLE);
    }
}
