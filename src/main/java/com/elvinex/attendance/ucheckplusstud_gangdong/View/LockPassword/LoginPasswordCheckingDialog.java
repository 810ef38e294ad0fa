/*
 * Shows a non-cancelable dialog with two panels: one registers a six-character lock password, and
 * the other checks an entered password against the stored one under a 30-second countdown.
 * Registration encrypts the password with AESHelper and stores the Base64 text through
 * UserInformation. The key is hashed from the UTF-8 text of IntroInformation's intro image bytes,
 * and the IV string comes from its intro image name. Checking rebuilds the same key and IV,
 * decrypts the stored value and compares it with the trimmed input. Outcomes reach the host
 * through OnAuthCodeEventListener: onReqCodeSuccess after storing, onAuthSuccess on a match or
 * ignore, and onFinishApp on timeout or a confirmed close. showInputDialog reveals the input panel
 * and starts the timer that a successful login later cancels.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.View.LockPassword;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud_gangdong.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog.BaseRequestableDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;

/**
 *
 * 인증코드 등록 또는 입력 다이얼로그
 * 잠금 패스워드 설정을 할때는 등록 다이얼로그를 사용한다.
 *
 */
public class LoginPasswordCheckingDialog extends BaseRequestableDialog {

    /**
     * Callbacks to the host. Every call site checks for a null listener first, so with no listener
     * set these events are simply dropped.
     */
    public interface OnAuthCodeEventListener {
        void onReqCodeSuccess();
        void onAuthSuccess();
        void onFinishApp();
    }

    /**
     * Countdown for the input panel; startTimer creates a new one on each call instead of reusing
     * it.
     */
    private CountDownTimer mTimer;
    /**
     * Set to 30000 ms in startTimer and used only as the countdown length; it is not updated as
     * time passes.
     */
    private long remainTime;
    /**
     * The two panels share one layout, and showInputDialog hides the request panel and shows the
     * input panel.
     */
    private LinearLayout mAuthRequestDialogLL;
    private LinearLayout mAuthInputDialogLL;

    private EditText mAuthInputEt;
    private TextView mAuthInputTimerTv;
    private Button mAuthRequestBtn;
    private Button mAuthClose1Btn;
    private Button mAuthLoginBtn;
    private Button mAuthClose2Btn;
    private Button mAuthIgnoreBtn;

    private OnAuthCodeEventListener mListener;
    private ProgressDialog mLoadingDialog;
    private Context mContext;
    /**
     * Registration fields holding the new password and its confirmation, compared in
     * saveLockPassword.
     */
    private EditText mPasswordCheckingEt;
    private EditText mPasswordCheckingConfirmEt;

    /**
     * The title must be removed before init calls setContentView, because requestWindowFeature is
     * honored only before content is set. setCancelable(false) keeps Back from dismissing the
     * dialog, so the buttons are the only way out.
     */
    public LoginPasswordCheckingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        mContext = context;
        init();
    }

    /**
     * Must be set for any outcome to reach the host; on timeout the local user data is still
     * cleared even without it.
     */
    public void setOnAuthCodeEventListener(OnAuthCodeEventListener listener) {
        mListener = listener;
    }

    /**
     * init - 초기화 작업 수행
     */
    private void init() {
        // Inflated with a null parent because setContentView attaches it to the dialog window.
        View contentLayout = LayoutInflater.from(getContext()).inflate(R.layout.login_password_checking_and_result_dialog, null);

        mAuthRequestDialogLL = contentLayout.findViewById(R.id.login_auth_request_dialog_ll);
        mAuthInputDialogLL = contentLayout.findViewById(R.id.login_auth_input_dialog_ll);
        mPasswordCheckingEt = contentLayout.findViewById(R.id.password_checking_input_et);
        mPasswordCheckingConfirmEt = contentLayout.findViewById(R.id.password_checking_confirm_input_et);
        mAuthInputEt = contentLayout.findViewById(R.id.login_auth_input_et);
        mAuthInputTimerTv = contentLayout.findViewById(R.id.login_auth_input_timer_tv);
        mAuthRequestBtn = contentLayout.findViewById(R.id.login_auth_request_btn);
        mAuthClose1Btn = contentLayout.findViewById(R.id.login_auth_close_btn);
        mAuthLoginBtn = contentLayout.findViewById(R.id.login_auth_login_btn);
        mAuthClose2Btn = contentLayout.findViewById(R.id.login_auth_close2_btn);
        mAuthIgnoreBtn = contentLayout.findViewById(R.id.login_auth_ignore_btn);

        // Hidden here, so the ignore handler bound in bindEvent runs only if the button is made
        // visible again.
        mAuthIgnoreBtn.setVisibility(View.GONE);

        setContentView(contentLayout);

        // Listeners are bound only after every view is looked up, since each handler reads these
        // fields.
        bindEvent();
    }

    /**
     * startTimer - 인증코드 입력 타이머 시작 (시간 초과 시 앱 종료)
     */
    private void startTimer() {
        // Each start begins again from a full 30 seconds.
        remainTime = 30000L;

        // A running timer is stopped first so that two countdowns never both reach onFinish;
        // calling showInputDialog again restarts the count.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mAuthInputTimerTv.setText("");
        }

        mTimer = new CountDownTimer(remainTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With 25000 ms left, second = 25 % 60 = 25 and minute = 0, shown as "0:25".
                // Seconds are not zero-padded, so 5 seconds shows as "0:5".
                int second = (int) ((millisUntilFinished/1000) % 60);
                int minute = (int) ((millisUntilFinished/(1000*60)) % 60);
                mAuthInputTimerTv.setText(String.format("%d:%d", minute, second));
            }

            @Override
            public void onFinish() {
                // 입력 시간 초과 시 로컬 사용자 데이터를 지우고 앱을 종료한다
                CommonUtil.clearAllLocalUserData(getContext());
                mAuthInputTimerTv.setText(getContext().getString(R.string.fingerprint_timeout));

                Toast.makeText(getContext(), getContext().getString(R.string.fingerprint_input_authcode_timeout), Toast.LENGTH_SHORT).show();
                if(mListener != null)
                    mListener.onFinishApp();

            }
        };

        mTimer.start();
    }

    /**
     * bindEvent - 이벤트 처리 (화면에서 버튼 등 클릭시)
     */
    private void bindEvent() {
        // Registration only logs the outcome here. Validation failures have already shown an alert
        // or toast in saveLockPassword, and success reaches the host through onReqCodeSuccess.
        mAuthRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(saveLockPassword()) {
                    ULog.e("잠금 비밀번호 등록 성공");
                }
                else {
                    ULog.e("잠금 비밀번호 등록 실패");
                }
            }
        });

        // Closing asks for confirmation first. Only OK ends the app through onFinishApp; Cancel
        // just dismisses the alert.
        mAuthClose1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
            builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(mListener!=null) mListener.onFinishApp();
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();

            }
        });

        mAuthLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input is trimmed before comparison, so leading and trailing spaces are ignored.
                String inputStr = mAuthInputEt.getText().toString().trim();
                if(!TextUtils.isEmpty(inputStr)) {
                    String encryptedPwd = UserInformation.getInstance(getContext()).getLockPassword();
                    // The key and IV must be built exactly as in saveLockPassword, or decrypting
                    // the stored value fails or yields a different string.
                    Key originalKey = AESHelper.makeHashKey(new String(IntroInformation.getInstance().getIntroImage(), Charset.forName("UTF-8")));
                    String inivector = new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));
                    // The stored value is the Base64 text written by saveLockPassword.
                    byte[] enmsgBytes = BaseEncoding.base64().decode(encryptedPwd);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if(AESHelper.decrypt(originalKey, inivector, enmsgBytes, baos)) {
                        String decryptPwd = new String(baos.toByteArray());
                        ULog.e("복호화 성공");

                        try {
                            baos.close();
                        }
                        catch(Exception e) {
                            ULog.e("출력 스트림 닫기 실패");
                        }

                        // On a match the countdown is cancelled before onAuthSuccess, so its
                        // onFinish cannot later clear user data and finish the app.
                        if(inputStr.equals(decryptPwd)) {
                            if(mListener != null) {
                                mTimer.cancel();
                                mListener.onAuthSuccess();
                            }
                        }
                        else {
                            // A wrong password neither ends the app nor resets the timer. The
                            // alert clears the input whether it is closed with OK or cancelled.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getContext().getString(R.string.dialog_tag));
                            builder.setMessage(getContext().getString(R.string.fingerprint_input_authcode_incorrect));
                            builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if(mAuthInputEt != null)
                                        mAuthInputEt.setText("");
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    if(mAuthInputEt != null)
                                        mAuthInputEt.setText("");
                                }
                            });
                            builder.show();
                        }
                    }
                    else {
                        // On decryption failure the input is kept and only a toast is shown, while
                        // the countdown keeps running.
                        ULog.e("복호화 실패");
                        Toast.makeText(getContext(), getContext().getString(R.string.fingerprint_input_authcode_failed), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // Empty or whitespace-only input is rejected before any decryption is tried.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(mContext.getString(R.string.dialog_tag));
                    builder.setMessage(mContext.getString(R.string.fingerprint_request_authcode_is_empty));
                    builder.setPositiveButton(mContext.getString(R.string.ok), null);
                    builder.show();
                }
            }
        });

        // Same confirmation as the registration close button. The countdown keeps running while
        // this alert is open.
        mAuthClose2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_request_cancel_finish_msg));
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(mListener!=null) mListener.onFinishApp();
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.cancel_btn), null);
                builder.show();
            }
        });

        // Reports success directly without checking any password.
        mAuthIgnoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) mListener.onAuthSuccess();
            }
        });

    }

    /**
     * 입력한 6자리 잠금 비밀번호를 확인 후 암호화하여 저장한다.
     *
     */
    private boolean saveLockPassword() {
        // Stays false unless encryption and storage both complete without an exception.
        boolean isSaved = false;
        // Both fields must be non-empty; otherwise the else branch shows a toast and returns
        // false.
        if(!TextUtils.isEmpty(mPasswordCheckingEt.getText().toString()) && !TextUtils.isEmpty(mPasswordCheckingConfirmEt.getText().toString())) {

            // 6글자 확인
            if(mPasswordCheckingEt.getText().toString().length() != 6) {
                // Only the first field's length is checked here. For "12345" this alert appears,
                // confirming it clears both fields, and false is returned. The confirmation
                // field's length follows from the equality check below.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getString(R.string.dialog_tag));
                builder.setMessage(getContext().getString(R.string.fingerprint_request_authcode_is_short));

                builder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        mPasswordCheckingEt.setText("");
                        mPasswordCheckingConfirmEt.setText("");
                    }
                });
                // Not cancelable, so the alert can be closed only through the button that clears
                // both fields.
                builder.setCancelable(false);
                builder.show();
                return false;
            }

            // 넣은 패스워드 항목이 일치하는지 확인
            if(!mPasswordCheckingEt.getText().toString().equals(mPasswordCheckingConfirmEt.getText().toString())) {
                // For example, "123456" against "123457" passes the length check but fails here,
                // and both fields keep their text.
                Toast.makeText(getContext(), getContext().getString(R.string.fingerprint_request_authcode_is_mismatch), Toast.LENGTH_SHORT).show();
                return false;
            }

            String msgStr = mPasswordCheckingEt.getText().toString();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // The password is encoded as UTF-8 bytes before encryption.
                baos.write(msgStr.getBytes(Charset.forName("UTF-8")));
                Key originalKey = AESHelper.makeHashKey(new String(IntroInformation.getInstance().getIntroImage(), Charset.forName("UTF-8")));
                String inivector = new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));

                byte[] msgBytes = baos.toByteArray();
                ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();

                if(AESHelper.encrypt(originalKey, inivector, msgBytes, encryptedStream)) {
                    // Base64 turns the ciphertext into storable text; the login button decodes it
                    // with the same encoding.
                    String encryptedMsg = BaseEncoding.base64().encode(encryptedStream.toByteArray());
                    ULog.e("암호화 성공");

                    // Stored before isSaved is set, so a true result means the value was handed to
                    // UserInformation.
                    UserInformation.getInstance(getContext()).setLockPassword(encryptedMsg);
                    encryptedStream.close();
                    isSaved = true;
                }
                else {
                    ULog.e("암호화 실패");
                }
            }
            catch(Exception e) {
                // Any exception from writing, key building or encryption leaves isSaved false, so
                // the method returns false and the listener is not called.
                ULog.e("암호화 실패1");
            }
            finally {
                // baos is closed whether or not encryption succeeded.
                try {
                    baos.close();
                }
                catch(Exception e) {
                    ULog.e("스트림 닫기 실패");
                }
            }

            // Reported only when the encrypted password was stored.
            if(isSaved && mListener != null) {
                mListener.onReqCodeSuccess();
            }
        }
        else {
            Toast.makeText(getContext(), getContext().getString(R.string.fingerprint_request_authcode_is_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        return isSaved;

    }

    /**
     * Call this before the login button is used, since a successful match cancels the timer
     * started here.
     */
    public void showInputDialog() {
        mAuthRequestDialogLL.setVisibility(View.GONE);
        mAuthInputDialogLL.setVisibility(View.VISIBLE);
        startTimer();
    }

}
