/*
 * onCreate chooses one login check and sets it up. A fingerprint check listens only between
 * onResume and onPause, while the two dialog checks run through listener callbacks. Every
 * successful path ends in openNextActivity, which always finishes this screen and starts
 * AttendanceCheckActivity only when the launching intent carries the HOME id. Choosing to leave
 * from a dialog finishes the screen without starting anything, and onDestroy dismisses any dialog
 * still showing.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog.LoginAuthCheckingDialog;
import com.elvinex.attendance.ucheckplusstud_gangdong.View.LockPassword.LoginPasswordCheckingDialog;

/**
 * 홈 화면 진입 전 로그인 확인
 * 1. 지문 센서와 등록된 지문이 있으면 지문 인증
 * 2. 없으면 학교의 인증코드 사용 여부(Y)에 따라 서버 인증코드
 * 3. 그 외에는 단말의 6자리 잠금 비밀번호 (없으면 등록부터)
 * 인증에 성공하면 NEXT_ACTIVITY_ID 가 가리키는 화면("HOME": 출석 화면)으로 이동한다.
 */
public class FingerPrintCheckActivity extends BaseFragmentActivity implements FingerprintUiHelper.Callback {

    /**
     * Non-null only on the fingerprint path; onResume and onPause use that to decide whether to
     * listen.
     */
    private FingerprintUiHelper mFingerprintUiHelper;
    private LoginAuthCheckingDialog mLoginAuthCheckingDialog;
    private LoginPasswordCheckingDialog mLoginPasswordCheckingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_check);
        disableDrawer();

        FingerprintManager fingerprintManager = null;
        // FingerprintManager exists from API 23 (M); on older versions the manager stays null and
        // a dialog is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = getSystemService(FingerprintManager.class);
        }

        // A sensor and at least one enrolled finger are both required; a sensor with no enrolled
        // finger falls back to a dialog.
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
            ULog.i("지문 센서 사용 가능, 지문 인증");
            mFingerprintUiHelper = new FingerprintUiHelper(fingerprintManager,
                    (ImageView) findViewById(R.id.fingerprint_check_icon_iv),
                    (TextView) findViewById(R.id.fingerprint_check_text_tv), this);
        } else {
            findViewById(R.id.fingerprint_check_ll).setVisibility(View.GONE);
            // Only Y, in any letter case, picks the server auth code; N, an empty value or null
            // picks the lock password.
            if ("Y".equalsIgnoreCase(UniversityInformation.getInstance(getContext()).getAuthcodeUseYN())) {
                ULog.i("지문 센서 없음, 인증코드 확인");
                openLoginAuthCheckingDialog();
            } else {
                ULog.i("지문 센서 없음, 잠금 비밀번호 확인");
                openLoginPasswordCheckingDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFingerprintUiHelper != null) {
            // Listening starts on every resume, so returning to the screen arms the sensor again.
            mFingerprintUiHelper.startListening(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFingerprintUiHelper != null) {
            // Stopping on pause releases the sensor while the screen is hidden.
            mFingerprintUiHelper.stopListening();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed is dismissed, so its window is not
        // left attached to a finished activity.
        if (mLoginAuthCheckingDialog != null && mLoginAuthCheckingDialog.isShowing()) {
            mLoginAuthCheckingDialog.dismiss();
        }
        if (mLoginPasswordCheckingDialog != null && mLoginPasswordCheckingDialog.isShowing()) {
            mLoginPasswordCheckingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onAuthenticated() {
        // FingerprintUiHelper calls this through the Callback interface once a finger is accepted.
        openNextActivity();
    }

    @Override
    public void onError() {
        // A failed read is only logged; the screen stays on the fingerprint check and offers no
        // dialog instead.
        ULog.e("지문 인식 실패");
    }

    private void openLoginAuthCheckingDialog() {
        mLoginAuthCheckingDialog = new LoginAuthCheckingDialog(this);
        mLoginAuthCheckingDialog.setOnAuthCodeEventListener(new LoginAuthCheckingDialog.OnAuthCodeEventListener() {
            @Override
            public void onReqCodeSuccess() {
                // Once the server has sent a code, the dialog switches to its input view.
                mLoginAuthCheckingDialog.showInputDialog();
            }

            @Override
            public void onAuthSuccess() {
                mLoginAuthCheckingDialog.dismiss();
                openNextActivity();
            }

            @Override
            public void onFinishApp() {
                mLoginAuthCheckingDialog.dismiss();
                // finish ends only this screen; nothing else is started.
                finish();
            }
        });
        mLoginAuthCheckingDialog.show();
    }

    private void openLoginPasswordCheckingDialog() {
        mLoginPasswordCheckingDialog = new LoginPasswordCheckingDialog(this);
        mLoginPasswordCheckingDialog.setOnAuthCodeEventListener(new LoginPasswordCheckingDialog.OnAuthCodeEventListener() {
            @Override
            public void onReqCodeSuccess() {
                // 잠금 비밀번호 등록 후 입력 화면으로
                mLoginPasswordCheckingDialog.showInputDialog();
            }

            @Override
            public void onAuthSuccess() {
                mLoginPasswordCheckingDialog.dismiss();
                openNextActivity();
            }

            @Override
            public void onFinishApp() {
                mLoginPasswordCheckingDialog.dismiss();
                finish();
            }
        });
        // show comes first, so the dialog is on screen before showInputDialog switches it. An
        // empty or missing lock password leaves it in its first view, from which onReqCodeSuccess
        // moves it on.
        mLoginPasswordCheckingDialog.show();

        // 등록된 잠금 비밀번호가 있으면 바로 입력 화면
        if (!TextUtils.isEmpty(UserInformation.getInstance(getContext()).getLockPassword())) {
            mLoginPasswordCheckingDialog.showInputDialog();
        }
    }

    private void openNextActivity() {
        String nextActivityId = getIntent().getStringExtra("NEXT_ACTIVITY_ID");
        // Any other or missing NEXT_ACTIVITY_ID starts nothing, and finish returns to whatever
        // screen lies below.
        if ("HOME".equals(nextActivityId)) {
            startActivity(new Intent(this, AttendanceCheckActivity.class));
        }
        finish();
    }
}
